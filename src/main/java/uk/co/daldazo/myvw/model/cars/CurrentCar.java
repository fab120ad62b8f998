package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.field.DatabaseField;

import uk.co.daldazo.myvw.crypto.CipherUtils;

/**
 * A car that's currently owned and
 * associated with a customer's My VW account.
 *
 */
public abstract class CurrentCar extends Car {
	
	/**
	 * The name of the leasing company from which this car
	 * is leased.
	 */
	@DatabaseField
	private String companyCarLeasedFrom;
	
	/** The retailer from which the car was purchased. */
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel = 3)
	private Retailer retailer;
	
	/** Whether or not the car is currently financed. */
	@DatabaseField
	private boolean financed;
	
	/**
	 * The current ownership status of the car.
	 */
	@DatabaseField
	private String ownership;
	
	/**
	 * The type of purchase for the car.
	 */
	@DatabaseField
	private String purchaseType;

	/**
	 * Stored as given. encrypt() does not transform the dealer number.
	 */
	@DatabaseField
	private String dealerNo;
	
	/**
	 * Instantiates a new current car.
	 */
	public CurrentCar() {
		
	}
	
	
	/**
	 * Sets the name of the leasing company from which this car is leased.
	 *
	 * @param name the name of the leasing company
	 */
	public void setCompanyCarLeasedFrom(String name) {
		this.companyCarLeasedFrom = name;
	}
	
	
	/**
	 * Set the dealer number.
	 *
	 * @param dealerNo the new dealer number
	 */
	public void setDealerNo(String dealerNo) {
		this.dealerNo = dealerNo;
	}
	
	
	/**
	 * Sets whether the car is financed.
	 *
	 * @param isFinanced whether the car is financed
	 */
	public void setFinanced(boolean isFinanced) {
		this.financed = isFinanced;
	}
	
	
	/**
	 * Sets the ownership.
	 *
	 * @param ownership the new ownership
	 */
	public void setOwnership(String ownership) {
		this.ownership = ownership;
	}
	
	
	/**
	 * Sets the purchase type.
	 *
	 * @param purchaseType the new purchase type
	 */
	public void setPurchaseType(String purchaseType) {
		this.purchaseType = purchaseType;
	}
	
	
	/**
	 * Sets the retailer.
	 *
	 * @param retailer the new retailer
	 */
	public void setRetailer(Retailer retailer) {
		this.retailer = retailer;
	}
	
	
	/**
	 * Get the leased company name or null
	 *
	 * @return leased company name or null
	 */
	public String getCompanyCarLeasedFrom() {
		return this.companyCarLeasedFrom;
	}
	
	
	/**
	 * Gets the ownership type.
	 *
	 * @return the ownership
	 */
	public String getOwnership() {
		return this.ownership;
	}
	
	
	/**
	 * Gets the purchase type.
	 *
	 * @return the purchase type
	 */
	public String getPurchaseType() {
		return this.purchaseType;
	}
	
	
	/**
	 * Gets the financed state of the car.
	 *
	 * @return the financed indicator, false for not financed or true for financed
	 */
	public boolean isFinanced() {
		return this.financed;
	}
	
	
	/**
	 * Gets the retailer
	 *
	 * @return The retailer
	 */
	public Retailer getRetailer() {
		return this.retailer;
	}
	
	
	/**
	 * Gets the dealer number.
	 *
	 * @return the dealer number
	 */
	public String getDealerNo() {
		return this.dealerNo;
	}
	
	/**
	 * Sets the specific data for the current car.
	 *
	 * @param carDetails The details.
	 */
	public abstract void setCarDetails(CarDetails carDetails);
	
	/**
	 * Gets the specific car details for the current car.
	 *
	 * @return the car details
	 */
	public abstract CarDetails getCarDetails();
	
	/**
	 * After Car's handling, only the leasing company name and images are encrypted here.
	 * Ownership, purchaseType, dealerNo and financed stay as stored. Subclasses extend this with
	 * their own details.
	 */
	@Override
	public void encrypt() {
		super.encrypt();		

		CipherUtils cipherUtils = CipherUtils.getInstance();
		setCompanyCarLeasedFrom(cipherUtils.encrypt(getCompanyCarLeasedFrom()));

		// Encrypt section
		setImages(cipherUtils.encrypt(getImages()));
	
		// The retailer is optional and is encrypted in place. Any other holder of the same
		// Retailer instance sees the change.
		if(this.retailer != null) {
			this.retailer.encrypt();
		}
	}

	/**
	 * Must match encrypt() field for field, including the retailer, so a round trip restores every
	 * value once.
	 */
	@Override
	public void decrypt() {
		super.decrypt();		

		CipherUtils cipherUtils = CipherUtils.getInstance();
		setCompanyCarLeasedFrom(cipherUtils.decrypt(getCompanyCarLeasedFrom()));
		
		// Decrypt section
		setImages(cipherUtils.decrypt(getImages()));
		
		if(this.retailer != null) {
			this.retailer.decrypt();
		}
	}
}
