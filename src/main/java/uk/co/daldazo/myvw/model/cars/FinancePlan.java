package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.model.VWEncryptor;

/**
 * A POJO for holding information about a user's finance plan.
 *
 */
@DatabaseTable
public class FinancePlan implements VWEncryptor {

	/**
	 * Both _id and carId are public, so they can be written directly without the setters. _id is
	 * assigned by the database when the row is created.
	 */
	@DatabaseField(generatedId=true)
    public int _id;

	/** The car id associated with the finance plan. */
	@DatabaseField
	public String carId;
	
	/** The product description (i.e., its name) of the finance plan. */
    @DatabaseField
    private String productDescription;
    
    /** A date string for when the finance plan starts. */
    @DatabaseField
    private String startDate;
    
    /** A date string for when the finance plan ends. */
    @DatabaseField
    private String endDate;
    
    /** Whether or not the finance plan is coming to an end. */
    @DatabaseField
    private boolean isFinanceEndOfContractApproaching;
    
    /** Whether or not the value of the finance plan paid off is equal to the retail price of the car. */
    @DatabaseField
    private boolean isFinanceParityReached;
    
    /**
     * Instantiates a new finance plan.
     */
    public FinancePlan() {
    	
    }
    
    
    
    /**
     * Sets the associated car id.
     *
     * @param carId the new associated car id
     */
    public void setCarId(String carId) {
        this.carId = carId;
    }
    
    
    /**
     * Sets the end date.
     *
     * @param endDate the new end date
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
    
    
    /**
     * Sets whether the finance is approaching it's end date.
     *
     * @param endOfContract whether the finance is approaching its end date
     */
    public void setFinanceEndOfContractApproaching(boolean endOfContract) {
        this.isFinanceEndOfContractApproaching = endOfContract;
    }
    
    
    /**
     * Sets the flag for if the paid off parts equal the retail price of the car.
     *
     * @param financeParityReached whether paid off parts equals retail price of car
     */
    public void setFinanceParityReached(boolean financeParityReached) {
        this.isFinanceParityReached = financeParityReached;
    }
    
    
    /**
     * Sets the product description.
     *
     * @param productDescription the new product description
     */
    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }
    
    /**
     * Sets the start date.
     *
     * @param startDate the new start date
     */
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
    
    
    /**
     * Set the _id.
     *
     * @param id the new _id
     */
    public void set_id(int id) {
    	this._id = id;
    }
    
    
    /**
     * Get the _id.
     *
     * @return the _id
     */
    public int get_id() {
    	return this._id;
    }
    
    /**
     * Gets the product description.
     *
     * @return Product description as a string
     */
    public String getProductDescription() {
        return productDescription;
    }
    
    
    /**
     * Gets the start date.
     *
     * @return the start date
     */
    public String getStartDate() {
        return startDate;
    }
    
    
    /**
     * Gets the end date.
     *
     * @return the end date
     */
    public String getEndDate() {
        return endDate;
    }
    
    
    /**
     * Gets the associated Car Id.
     *
     * @return the associated car id
     */
    public String getCarId() {
        return carId;
    }
    
    
    /**
     * Gets the is finance approaching end date.
     *
     * @return the is finance approaching end date
     */
    public boolean isFinanceEndOfContractApproaching() {
        return isFinanceEndOfContractApproaching;
    }
    
    
    /**
     * Gets the is finance reaching retail price.
     *
     * @return the is finance reaching retail price
     */
    public boolean isFinanceParityReached() {
        return isFinanceParityReached;
    }



	/**
	 * Only the description and the two date strings are encrypted. carId and the two flags stay as
	 * stored, so rows can still be looked up by carId.
	 */
	@Override
	public void encrypt() {
		CipherUtils cipherUtils = CipherUtils.getInstance();
		
		setProductDescription(cipherUtils.encrypt(getProductDescription()));
		// While encrypted, the date columns hold ciphertext. A database query or sort on startDate
		// or endDate by plain date text will not match.
		setStartDate(cipherUtils.encrypt(getStartDate()));
		setEndDate(cipherUtils.encrypt(getEndDate()));
	}



	/**
	 * Mirrors encrypt(). A second call without a matching encrypt() would decrypt values that are
	 * already plain.
	 */
	@Override
	public void decrypt() {
		CipherUtils cipherUtils = CipherUtils.getInstance();
		
		setProductDescription(cipherUtils.decrypt(getProductDescription()));
		setStartDate(cipherUtils.decrypt(getStartDate()));
		setEndDate(cipherUtils.decrypt(getEndDate()));
	}
}
