/*
 * Stores one car's service plan through ORMLite and checks whether it has run out. encrypt and
 * decrypt rewrite the product and both date strings in place using the shared CipherUtils
 * instance. isServicePlanExpired parses the dates as yyyy-MM-dd, so it only gives a real answer
 * once they have been decrypted.
 */
package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.model.VWEncryptor;

/**
 * Service plan entity class that has a getter and setter for each of its fields. Annotations are
 * used to indicate the primary key and the fields stored in the DB. The implementation is made for
 * two methods from the VWEncryptor interface.
 */
@DatabaseTable
public class ServicePlan implements VWEncryptor {
    /**
     * Both stored date strings must match this pattern, or isServicePlanExpired reports the plan
     * as expired.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    @DatabaseField(generatedId = true)
    public int _id;
    @DatabaseField
    public String carId;
    @DatabaseField
    private String startDate;
    @DatabaseField
    private String endDate;
    @DatabaseField
    private String product;
    /**
     * This field has no DatabaseField annotation, so it is not persisted with the other columns.
     */
    private int contractLength;

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setContractLength(int contractLength) {
        this.contractLength = contractLength;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getProduct() {
        return this.product;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public String getEndDate() {
        return this.endDate;
    }

    public int get_id() {
        return this._id;
    }

    public String getCarId() {
        return carId;
    }

    public int getContractLength() { return this.contractLength; }

    @Override
    public void encrypt() {
        CipherUtils cipherUtils = CipherUtils.getInstance();

        // Each field is replaced by its own ciphertext, so calling encrypt twice encrypts it
        // twice, and only one decrypt must follow each encrypt.
        setProduct(cipherUtils.encrypt(getProduct()));
        setStartDate(cipherUtils.encrypt(getStartDate()));
        setEndDate(cipherUtils.encrypt(getEndDate()));
    }

    @Override
    public void decrypt() {
        CipherUtils cipherUtils = CipherUtils.getInstance();

        setProduct(cipherUtils.decrypt(getProduct()));
        setStartDate(cipherUtils.decrypt(getStartDate()));
        setEndDate(cipherUtils.decrypt(getEndDate()));
    }

    public boolean isServicePlanExpired() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        try {
            // If the start date cannot be parsed, the plan still counts as expired, even though
            // the check only compares end with today.
            Date start = sdf.parse(getStartDate());
            Date end = sdf.parse(getEndDate());
            Date today = new Date();

            Calendar cstart = Calendar.getInstance();
            cstart.setTime(start);

            Calendar cend = Calendar.getInstance();
            cend.setTime(end);

            Calendar ctoday = Calendar.getInstance();
            ctoday.setTime(today);

            // Whole months remaining between today and the end date
            int yearDiff = cend.get(Calendar.YEAR) - ctoday.get(Calendar.YEAR);
            int monthDiff = cend.get(Calendar.MONTH) - ctoday.get(Calendar.MONTH);
            // For an end in March of next year with today in November, this gives 1 * 12 + (2 -
            // 10) = 4 months left.
            monthDiff += yearDiff * 12;

            // In the end month itself, the plan is expired only after today's day passes the end
            // day, so it is still valid on the end day.
            if (monthDiff == 0) {
                // the end date falls in this month: days remain until its day
                return cend.get(Calendar.DAY_OF_MONTH) < ctoday.get(Calendar.DAY_OF_MONTH);
            }
            return (monthDiff > 0) ? false : true;

        } catch (ParseException e) {
            // A parse failure falls through to the final return, so unreadable dates count as
            // expired.
            e.printStackTrace();
        }
        return true;
    }
}
