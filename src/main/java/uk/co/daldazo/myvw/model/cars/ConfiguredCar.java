package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import uk.co.daldazo.myvw.crypto.CipherUtils;

/**
 * Defines a configured car.
 */
@DatabaseTable
public class ConfiguredCar extends Car {

	/**
	 * The configuration field when using the ConfiguredCar for
	 * persisting CarConfiguration's to the database.
	 */
	@DatabaseField(foreign = true, foreignAutoCreate=true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel = 4)
	private CarConfiguration configuration;
	
	/**
	 * The configuration field when using the ConfiguredCar for
	 * persisting ConfigurationDerivatives to the database.
	 */
	@DatabaseField(foreign = true, foreignAutoCreate=true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel = 4)
	private ConfigurationDerivative derivative;
	
	/**
	 * Is this a configured car invalid?
	 */
	@DatabaseField
	private boolean isInvalid;

	/**
	 * Is this a configured car unavailable?
	 */
	@DatabaseField
	private boolean isUnavailable;

	/** The trim of this configured model */
	@DatabaseField
	private String trim;
	
	/** Upholstery value of this configured model */
	@DatabaseField
	private String upholstery;

	/** Name of this configured model */
	@DatabaseField
	private String name;

	/** Paint option for this configured model */
	@DatabaseField
	private String paint;
	
	/** URL for the configured model's brochure */
	@DatabaseField
	private String brochureUrl;
	
	/** The price of this configured model */
	@DatabaseField
	private int price;
	
	/** The derivative id */
	@DatabaseField
	private String derivativeId;
	
	/** The options list */
	@DatabaseField
	private String options;
	
	/** The short-link url for sharing this model */
	@DatabaseField
	private String shortLink;
	
	/** The key for the front of the exterior */
	public final static String EXTERIOR_FRONT = "exterior-front";
	/** The key for the side of the exterior */
	public final static String EXTERIOR_SIDE = "exterior-side";
	/** The key for the rear of the exterior */
	public final static String EXTERIOR_REAR = "exterior-rear";
	/** The key for the front of the interior */
	public final static String INTERIOR_FRONT = "interior-front";
	/** The key for the side of the interior */
	public final static String INTERIOR_SIDE = "interior-side";
	/** The key for the rear of the interior */
	public final static String INTERIOR_REAR = "interior-rear";
	
	

	/**
	 * Instantiates a new configured car.
	 */
	public ConfiguredCar() {
		
	}
	
	
	/**
	 * Set the ConfigurationBrochureUrl.
	 *
	 * @param brochureUrl The brochureUrl
	 */
	public void setBrochureUrl(String brochureUrl) {
		this.brochureUrl = brochureUrl;
	}
	
	
	/**
	 * Set the configuration.
	 *
	 * @param configuration the new configuration
	 */
	public void setConfiguration(CarConfiguration configuration) {
		this.configuration = configuration;
	}
	
	
	/**
	 * Set the derivative.
	 *
	 * @param derivative the new derivative
	 */
	public void setDerivative(ConfigurationDerivative derivative) {
		this.derivative = derivative;
	}
	
	
	/**
	 * Set the derivative id.
	 *
	 * @param derivativeId the new derivative id
	 */
	public void setDerivativeId(String derivativeId) {
		this.derivativeId = derivativeId;
	}
	
	
	/**
	 * Sets whether the car is invalid
	 *
	 * @param isInvalid The boolean for invalid or not
	 */
	public void setInvalid(boolean isInvalid) {
		this.isInvalid = isInvalid;
	}
	
	
	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	
	/**
	 * Sets the options.
	 *
	 * @param options the new options
	 */
	public void setOptions(String options) {
		this.options = options;
	}
	
	
	/**
	 * Sets the paint.
	 *
	 * @param paint the new paint
	 */
	public void setPaint(String paint) {
		this.paint = paint;
	}
	
	
	/**
	 * Sets the price.
	 *
	 * @param price the new price
	 */
	public void setPrice(int price) {
		this.price = price;
	}
	
	
	/**
	 * Sets the short link.
	 *
	 * @param shortLink the new short link
	 */
	public void setShortLink(String shortLink) {
		this.shortLink = shortLink;
	}
	
	
	/**
	 * Sets the trim.
	 *
	 * @param trim the new trim
	 */
	public void setTrim(String trim) {
		this.trim = trim;
	}
	
	
	/**
	 * Set the Unavailable field.
	 *
	 * @param isUnavailable is the configured car unavailable
	 */
	public void setUnavailable(boolean isUnavailable) {
		this.isUnavailable = isUnavailable;
	}
	
	
	/**
	 * Sets the upholstery value of the configured car
	 *
	 * @param upholstery the upholstery of the car
	 */
	public void setUpholstery(String upholstery) {
		this.upholstery = upholstery;
	}
	
	
	/**
	 * Gets the upholstery type of the configured car.
	 *
	 * @return upholstery
	 */
	public String getUpholstery() {
		return this.upholstery;
	}
	
	/**
	 * Gets the name of the car.
	 *
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Gets the paint.
	 *
	 * @return the paint
	 */
	public String getPaint() {
		return this.paint;
	}
	
	/**
	 * Gets the price of the car.
	 *
	 * @return the price
	 */
	public int getPrice() {
		return this.price;
	}
	
	/**
	 * Gets the derivative id.
	 *
	 * @return the derivative id
	 */
	public String getDerivativeId() {
		return this.derivativeId;
	}
	
	/**
	 * Gets the trim of the car.
	 *
	 * @return the trim
	 */
	public String getTrim() {
		return this.trim;
	}
	
	/**
	 * Gets the option string.
	 *
	 * @return the options
	 */

	public String getOptions() {
		return this.options;
	}
	
	/**
	 * Gets shortlink.
	 *
	 * @return the shortlink
	 */
	public String getShortLink() {
		return this.shortLink;
	}
	
	
	/**
	 * Gets the brochureUrl
	 *
	 * @return the url to the brochure
	 */
	public String getBrochureUrl() {
		return this.brochureUrl;
	}
	
	
	/**
	 * Is the ConfiguredCar invalid?
	 *
	 * @return invalidity of the car or not
	 */
	public boolean isInvalid() {
		return this.isInvalid;
	}
	
	
	/**
	 * Is the ConfiguredCar unavailable?
	 *
	 * @return the Unavailabilty of the car or not
	 */
	public boolean isUnavailable() {
		return this.isUnavailable;
	}
	
	/**
	 * Gets the configuration of the car
	 *
	 * @return The configuraton Object
	 */
	public CarConfiguration getConfiguration() {
		return this.configuration;
	}
	
	
	/**
	 * Gets the configuration Derivative of the car
	 *
	 * @return The derivative Object
	 */
	public ConfigurationDerivative getDerivative() {
		return this.derivative;
	}
	
	
	/**
	 * Car's own handling runs first. Model, name and paint are then encrypted here. Trim,
	 * upholstery, brochureUrl, options, shortLink, derivativeId and price are left as stored.
	 */
	@Override
	public void encrypt() {
		super.encrypt();		
		
		CipherUtils cipherUtils = CipherUtils.getInstance();
		this.setModel(cipherUtils.encrypt(this.getModel()));
		this.setName(cipherUtils.encrypt(this.getName()));
		this.setPaint(cipherUtils.encrypt(this.getPaint()));
		
		// Depending on what is being persisted, only one of configuration or derivative may be
		// set, so each is checked for null. The nested objects are changed in place, so any other
		// holder of the same instance sees the encrypted values.
		if(this.configuration != null) {
			this.configuration.encrypt();
		}
		if(this.derivative != null) {
			this.derivative.encrypt();
		}
	}

	/**
	 * Mirrors encrypt() field for field, including the nested configuration and derivative. Add or
	 * remove fields in both methods together, or a save and load round trip returns mixed plain
	 * and encrypted text.
	 */
	@Override
	public void decrypt() {
		super.decrypt();		
		
		CipherUtils cipherUtils = CipherUtils.getInstance();
		// Model comes from Car and is transformed here in addition to whatever super.decrypt()
		// does. Keep this in step with encrypt(), so both apply the same number of passes.
		this.setModel(cipherUtils.decrypt(this.getModel()));
		this.setName(cipherUtils.decrypt(this.getName()));
		this.setPaint(cipherUtils.decrypt(this.getPaint()));
		
		if(this.configuration != null) {
			this.configuration.decrypt();
		}
		if(this.derivative != null) {
			this.derivative.decrypt();
		}
	}
}
