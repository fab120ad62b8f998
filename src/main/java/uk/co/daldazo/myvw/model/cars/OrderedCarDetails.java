package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import uk.co.daldazo.myvw.crypto.CipherUtils;

/**
 * Details persisted for an ordered car, adding colour and upholstery to the CarDetails fields.
 */
@DatabaseTable
public class OrderedCarDetails extends CarDetails {

	/** The exterior color of the car. */
	@DatabaseField
	private String colour;
	
	/** The type of interior. */
	@DatabaseField
	private String upholstery;
	
	/** Instantiates a new ordered car details object. */
	public OrderedCarDetails() {
		
	}
	
	
	/**
	 * Sets the colour.
	 *
	 * @param colour the new colour
	 */
	public void setColour(String colour) {
		this.colour = colour;
	}
	
	
	/**
	 * Sets the cars interior.
	 *
	 * @param upholstery the new upholstery
	 */
	public void setUpholstery(String upholstery) {
		this.upholstery = upholstery;
	}
	
	
	/**
	 * The car's exterior colour.
	 *
	 * @return the colour
	 */
	public String getColour() {
		return this.colour;
	}
	
	
	/**
	 * The car's interior.
	 *
	 * @return the car's interior
	 */
	public String getUpholstery() {
		return this.upholstery;
	}


	/**
	 * CarDetails fields are encrypted first, then colour and upholstery. decrypt() must touch the
	 * same fields, or values are left scrambled.
	 */
	@Override
	public void encrypt() {
		super.encrypt();

		CipherUtils cipherUtils = CipherUtils.getInstance();
		setColour(cipherUtils.encrypt(getColour()));
		setUpholstery(cipherUtils.encrypt(getUpholstery()));
	}


	@Override
	public void decrypt() {
		super.decrypt();

		CipherUtils cipherUtils = CipherUtils.getInstance();
		setColour(cipherUtils.decrypt(getColour()));
		setUpholstery(cipherUtils.decrypt(getUpholstery()));
	}
}
