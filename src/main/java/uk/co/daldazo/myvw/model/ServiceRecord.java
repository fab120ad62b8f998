/*
 * Stores one service history entry for a car as an ORMLite row, with a generated integer key, a
 * car id string, a foreign link to the OwnedCar row, and name, date, dealer number and service
 * type text. encrypt and decrypt rewrite those four text fields in place through the shared
 * CipherUtils instance, so an object holds one form or the other depending on which ran last.
 * carId, car, belongsToOwner and _id are never transformed.
 */
package uk.co.daldazo.myvw.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.builder.ToStringBuilder;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.model.cars.OwnedCar;

@DatabaseTable
public class ServiceRecord implements VWEncryptor {
    /**
     * ORMLite assigns this key when the row is created, so it stays 0 on a new object until then.
     */
    @DatabaseField(generatedId = true)
    public int _id;
    @DatabaseField
    private String carId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String serviceDate;

    @Override
    public void encrypt() {
        // Each field is replaced by its cipher text one at a time, and decrypt lists the same four
        // fields, so a field added to one method must be added to the other to keep them
        // symmetric.
        CipherUtils cryptoUtils = CipherUtils.getInstance();
        String encryptedName = cryptoUtils.encrypt(getName());
        setName(encryptedName);
        String encryptedDate = cryptoUtils.encrypt(getServiceDate());
        setServiceDate(encryptedDate);
        String encryptedDealer = cryptoUtils.encrypt(getDealerNo());
        setDealerNo(encryptedDealer);
        String encryptedType = cryptoUtils.encrypt(getServiceType());
        setServiceType(encryptedType);
    }

    @Override
    public void decrypt() {
        CipherUtils cryptoUtils = CipherUtils.getInstance();
        String dName = cryptoUtils.decrypt(getName());
        setName(dName);
        String dDate = cryptoUtils.decrypt(getServiceDate());
        setServiceDate(dDate);
        String dDealer = cryptoUtils.decrypt(getDealerNo());
        setDealerNo(dDealer);
        String dType = cryptoUtils.decrypt(getServiceType());
        setServiceType(dType);
    }

    public void setBelongsToOwner(boolean belongsToOwner) {
        this.belongsToOwner = belongsToOwner;
    }

    public void setCar(OwnedCar car) {
        this.car = car;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setDealerNo(String dealerNo) {
        this.dealerNo = dealerNo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setServiceDate(String serviceDate) {
        this.serviceDate = serviceDate;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    /**
     * On create, ORMLite also inserts the referenced OwnedCar if its id is unset, and on query it
     * loads the car's own fields instead of only its id.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private OwnedCar car;

    @DatabaseField
    private String dealerNo;

    @DatabaseField
    private String serviceType;

    @DatabaseField
    private boolean belongsToOwner;

    public String getDealerNo() {
        return dealerNo;
    }

    public String getName() {
        return name;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServiceDate() {
        return serviceDate;
    }

    public boolean isBelongsToOwner() {
        return belongsToOwner;
    }

    public int get_id() {
        return _id;
    }

    public OwnedCar getCar() {
        return car;
    }

    public String getCarId() {
        return carId;
    }

    @Override
    public String toString() {
        // Reflection prints every field in its current form, so cipher text appears when this is
        // called after encrypt.
        return ToStringBuilder.reflectionToString(this);
    }
}
