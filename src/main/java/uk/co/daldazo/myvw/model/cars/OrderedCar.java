package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import uk.co.daldazo.myvw.model.MobileAlert;

/**
 * A POJO for a currently owned car where the car is currently ordered
 * and delivery details are known.
 */
@DatabaseTable
public class OrderedCar extends CurrentCar {
	
	/** A statement describing the lead time for delivery. */
	@DatabaseField
	private String deliveryLeadTimeStatement;

	/**
	 * A statement describing the delivery phase.
	 */
	@DatabaseField
	private String deliveryPhaseStatement;
	
	/** The type of the delivery phase. */
	@DatabaseField
	private String deliveryPhaseType;

	/**
	 * Stored as given. encrypt() does not transform media.
	 */
	@DatabaseField
	private String media;

	/** The OrderedCar specific field used to persist the MobileAlerts*/
	@DatabaseField(foreign = true, foreignAutoCreate=true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel = 3)
	private MobileAlert mobileAlert;
	
	/** The order number for the car. */
	@DatabaseField
	private String orderNumber;

	/**
	 * Typed as OrderedCarDetails, not CarDetails. setCarDetails() enforces that type before
	 * assigning.
	 */
	@DatabaseField(foreign = true, foreignAutoCreate=true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel = 3)
	private OrderedCarDetails carDetails;
    
	/**
	 * Instantiates a new ordered car.
	 */
	public OrderedCar() {
		
	}
	
	
	/**
	 * Sets the delivery lead time statement.
	 *
	 * @param deliveryLeadTimeStatement the new delivery lead time statement
	 */
	public void setDeliveryLeadTimeStatement(String deliveryLeadTimeStatement) {
		this.deliveryLeadTimeStatement = deliveryLeadTimeStatement;
	}
	
	
	/**
	 * Sets the delivery phase statement.
	 *
	 * @param deliveryPhaseStatement the new delivery phase statement
	 */
	public void setDeliveryPhaseStatement(String deliveryPhaseStatement) {
		this.deliveryPhaseStatement = deliveryPhaseStatement;
	}
	
	
	/**
	 * Sets the delivery phase type.
	 *
	 * @param deliveryPhaseType the new delivery phase type
	 */
	public void setDeliveryPhaseType(String deliveryPhaseType) {
		this.deliveryPhaseType = deliveryPhaseType;
	}

	
	/**
	 * Set the media field.
	 *
	 * @param media the new media field
	 */
	public void setMedia(String media) {
		this.media = media;
	}
	
	
	/**
	 * Sets the association to the MobileAlert Entity
	 *
	 * @param mobileAlert the new mobile alert
	 */
	public void setMobileAlert(MobileAlert mobileAlert) {
		this.mobileAlert = mobileAlert;
	}
	
	/**
	 * Sets the delivery order number.
	 *
	 * @param orderNumber the new order number
	 */
	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}
	
	
	/**
	 * Gets the order number.
	 *
	 * @return the order number
	 */
	public String getOrderNumber() {
		return this.orderNumber;
	}
	
	
	/**
	 * Gets the delivery lead time statement.
	 *
	 * @return the delivery lead time statement
	 */
	public String getDeliveryLeadTimeStatement() {
		return this.deliveryLeadTimeStatement;
	}
	
	
	/**
	 * Gets the delivery phase type.
	 *
	 * @return the delivery phase type
	 */
	public String getDeliveryPhaseType() {
		return this.deliveryPhaseType;
	}
	
	
	/**
	 * Gets the delivery phase statement.
	 *
	 * @return the delivery phase statement
	 */
	public String getDeliveryPhaseStatement() {
		return this.deliveryPhaseStatement;
	}
	
	
	/**
	 * Gets the association with the mobileAlert Entity
	 *
	 * @return the MobileAlert entity object, if exists, else null
	 */
	public MobileAlert getMobileAlert() {
		return this.mobileAlert;
	}


	/**
	 * Covariant override, so callers get OrderedCarDetails without a cast.
	 */
	@Override
	public OrderedCarDetails getCarDetails() {
		return this.carDetails;
	}
	
	/**
	 * Gets the media field.
	 *
	 * @return the media field
	 */
	public String getMedia() {
		return media;
	}

	@Override
	public void setCarDetails(CarDetails carDetails) {
		// A null argument also fails this check, so null throws IllegalArgumentException instead
		// of clearing the details.
		if(!(carDetails instanceof OrderedCarDetails)) {
			throw new IllegalArgumentException("OrderedCar require OrderedCarDetails!");
		}
		this.carDetails = (OrderedCarDetails) carDetails;
	}
	
	
	/**
	 * CurrentCar handles the inherited fields and the retailer. Only carDetails is added here.
	 * Delivery statements, orderNumber, media and mobileAlert stay as stored.
	 */
	@Override
	public void encrypt() {
		super.encrypt();
		
		// Details are optional. When present they are encrypted in place.
		if(this.carDetails != null) {
			this.carDetails.encrypt();
		}
	}

	@Override
	public void decrypt() {
		super.decrypt();
		
		if(this.carDetails != null) {
			this.carDetails.decrypt();
		}
	}
}
