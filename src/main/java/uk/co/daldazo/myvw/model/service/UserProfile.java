/*
 * Holds one user's personal profile as a mutable bean that ORMLite maps to a local table, with the
 * annotated subset of fields becoming columns. Instances come either from the no-argument
 * constructor and setters, which is the path ORMLite takes when reading rows, or from the nested
 * builder, which collects values and hands all 36 of them to the full constructor in one call.
 * clone() reuses that builder path to produce an independent copy. encrypt() and decrypt() rewrite
 * 18 of the string fields in place through the shared CipherUtils instance, so the object holds
 * plain or transformed values depending on which was last called, and nothing in the object
 * records which.
 */
package uk.co.daldazo.myvw.model.service;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.model.VWEncryptor;

/**
 * Model of the user profile, stored locally through ORMLite.
 * Only the fields annotated with DatabaseField are persisted; 
 * encrypt() and decrypt() convert a subset of them in place.
 */
@DatabaseTable
public class UserProfile implements  VWEncryptor, Cloneable {

	/**
	 * ORMLite assigns this when a new row is created, because generatedId is set; a builder that
	 * never calls _id() passes 0, the int default. It is public and also exposed through get_id
	 * and set_id, so code can change it without going through either.
	 */
	@DatabaseField(generatedId=true)
	public int _id;
		
	/**
	 * This is in the encrypt()/decrypt() list, as is every persisted string from here down to
	 * preferredContact except status and addressType.
	 */
	@DatabaseField
	private String myVWuuid;
	
	@DatabaseField
	private String vwIduuid;
	
	@DatabaseField
	private String email;	
	
	@DatabaseField
	private String title;	
	
	@DatabaseField
	private String firstName;	
	
	@DatabaseField
	private String surname;	
	
	@DatabaseField
	private String retailerId;
	

	/**
	 * It has no DatabaseField annotation, so a profile read back from the table carries null here
	 * until it is set again; clone() and the builder still copy it.
	 */
	private String signupSource;
	
	/**
	 * This is a column, but it is not passed through encrypt() or decrypt(), so it keeps its value
	 * across both calls.
	 */
	@DatabaseField
	private String status;	
	
	/**
	 * Like signupSource, this is not a column, so a value set here lives only in memory and in
	 * copies made by clone().
	 */
	private String dateCreated;
	
	@DatabaseField
	private String houseNumber;	
	
	@DatabaseField
	private String street;	
	
	@DatabaseField
	private String street2;	
	
	@DatabaseField
	private String city;
	
	@DatabaseField
	private String county;
	
	/**
	 * This is persisted, but encrypt() and decrypt() leave it untouched, unlike the address fields
	 * around it.
	 */
	@DatabaseField
	private String addressType;
	
	@DatabaseField
	private String postcode;
	
	@DatabaseField
	private String phoneType;
	
	@DatabaseField
	private String phone;		
	
	@DatabaseField
	private String mobile;
	
	@DatabaseField
	private String workPhone;
	
	@DatabaseField
	private String preferredContact;	
	
	//Opt-in flags, not persisted
	private boolean optInEmail;
	
	private boolean optInPhone;
	
	private boolean optInText;
	
	private boolean optInPost;
	
	private boolean optInThirdParty;
	
	/**
	 * This is not persisted, and neither are hasChildren, numberOfChildren, hasPets and
	 * nextPurchase below; they sit among the persisted dateOfBirth, futureCar and futureCarUse, so
	 * check the annotation, not the position, before relying on a value surviving a database round
	 * trip.
	 */
	private String maritalStatus;

	/**
	 * This is a column, but it is outside the encrypt()/decrypt() list, so it keeps its value
	 * through both calls.
	 */
	@DatabaseField
	private String dateOfBirth;
	
	private String hasChildren;
	
	private String numberOfChildren;
	
	private String hasPets;
	
	private String nextPurchase;
	
	/**
	 * futureCar and futureCarUse are both columns that encrypt() and decrypt() leave as they are.
	 */
	@DatabaseField
	private String futureCar;
	@DatabaseField
	private String futureCarUse;
	
	
	//Allowed setters
	public void setAddressType(String addressType) {
		this.addressType = addressType;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public void setCounty(String county) {
		this.county = county;
	}
	
	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}
	
	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}
	
	public void setEmail(String email) {
		// encrypt() and decrypt() write their results back through setters like this one, so any
		// check added to a listed setter would also run on transformed values.
		this.email = email;
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public void setFutureCar(String futureCar) {
		this.futureCar = futureCar;
	}
	
	public void setFutureCarUse(String futureCarUse) {
		this.futureCarUse = futureCarUse;
	}
	
	public void setHasChildren(String hasChildren) {
		this.hasChildren = hasChildren;
	}
	
	public void setHasPets(String hasPets) {
		this.hasPets = hasPets;
	}
	
	public void setHouseNumber(String houseNumber) {
		this.houseNumber = houseNumber;
	}
	
	public void setMaritalStatus(String maritalStatus) {
		this.maritalStatus = maritalStatus;
	}
	
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	
	public void setMyVWuuid(String myVWuuid) {
		this.myVWuuid = myVWuuid;
	}
	
	public void setNextPurchase(String nextPurchase) {
		this.nextPurchase = nextPurchase;
	}
	
	public void setNumberOfChildren(String numberOfChildren) {
		this.numberOfChildren = numberOfChildren;
	}
	
	public void setOptInEmail(boolean optInEmail) {
		this.optInEmail = optInEmail;
	}
	
	public void setOptInPhone(boolean optInPhone) {
		this.optInPhone = optInPhone;
	}
	
	public void setOptInPost(boolean optInPost) {
		this.optInPost = optInPost;
	}
	
	public void setOptInText(boolean optInText) {
		this.optInText = optInText;
	}
	
	public void setOptInThirdParty(boolean optInThirdParty) {
		this.optInThirdParty = optInThirdParty;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}
	
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
	
	public void setPreferredContact(String preferredContact) {
		this.preferredContact = preferredContact;
	}
	
	public void setRetailerId(String retailerId) {
		this.retailerId = retailerId;
	}
	
	public void setSignupSource(String signupSource) {
		this.signupSource = signupSource;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setStreet(String street) {
		this.street = street;
	}
	
	public void setStreet2(String street2) {
		this.street2 = street2;
	}
	
	public void setSurname(String surname) {
		this.surname = surname;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setVwIduuid(String vwIduuid) {
		this.vwIduuid = vwIduuid;
	}
	
	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}
	
	public void set_id(int _id) {
		// ORMLite finds rows for update and delete by the generated id, so changing it on a loaded
		// object points those operations at a different row.
		this._id = _id;
	}

	/**
	 * Returns a new builder for UserProfile instances.
	 * 
	 * @return - an instance of a UserProfileBuilder
	 */
	public static UserProfileBuilder builder() {
		// Each call returns a fresh builder whose fields start at null, false and 0, and any value
		// left unset reaches the constructor with that default.
		return new UserProfileBuilder();
	}
	
    /**
     * It buffers one value per UserProfile field and has one chained setter per field, each
     * returning the same builder, so calls can come in any order; only build() creates a profile.
     * The builder keeps its values after build(), so a second build() makes another profile with
     * the same values plus any later changes.
     */
    public static class UserProfileBuilder {
    	
        private String addressType;
    	
        private String city;
        
        private String county;
        
        private String dateCreated;
        
        private String dateOfBirth;
        
        private String email;
        
        private String firstName;
        
        private String futureCar;
        
        private String futureCarUse;
        
        private String hasChildren;
        
        private String hasPets;
        
        private String houseNumber;
        
        private String maritalStatus;
        
        private String mobile;
        
        private String myVWuuid;
        
        private String nextPurchase;
        
        private String numberOfChildren;
        
        private boolean optInEmail;
        
        private boolean optInPhone;
        
        private boolean optInPost;
        
        private boolean optInText;
        
        private boolean optInThirdParty;
        
        private String phone;
        
        private String phoneType;
        
        private String postcode;
        
        private String preferredContact;
        
        private String retailerId;
        
        private String signupSource;
        
        private String status;
        
        private String street;
        
        private String street2;
        
        private String surname;
        
        private String title;
        
        private String vwIduuid;
        
        private String workPhone;
        
        /**
         * The constructor is package-private, so code outside this package gets a builder only
         * through UserProfile.builder().
         */
        UserProfileBuilder() {}
        
        /**
         * It is declared after the constructor, unlike the other buffered fields, but it is set
         * through _id() like them and passed first to the constructor.
         */
        private int _id;
    	
    	public UserProfileBuilder _id(int id) {
    		this._id = id;
    		return this;
    	}

        public UserProfileBuilder addressType(String addressType) {
            this.addressType = addressType;
            return this;
        }
    	
        public UserProfile build() {
            // The buffered values go in by position, in the constructor's parameter order. Since
            // 30 of the 36 parameters are Strings, a swapped argument still compiles and silently
            // stores a value in the wrong field. Instances built from one builder share the same
            // String references, which cannot change because Strings are immutable.
            return new UserProfile(_id, myVWuuid, vwIduuid, email, title, firstName, surname, retailerId, signupSource, status, dateCreated, houseNumber, street, street2, city, county, addressType, postcode, phoneType, phone, mobile, workPhone, preferredContact, optInEmail, optInPhone, optInText, optInPost, optInThirdParty, maritalStatus, dateOfBirth, hasChildren, numberOfChildren, hasPets, nextPurchase, futureCar, futureCarUse);
        }

        public UserProfileBuilder city(String city) {
            this.city = city;
            return this;
        }
        
        public UserProfileBuilder county(String county) {
            this.county = county;
            return this;
        }
        
        public UserProfileBuilder dateCreated(String dateCreated) {
            this.dateCreated = dateCreated;
            return this;
        }
        
        public UserProfileBuilder dateOfBirth(String dateOfBirth) {
            this.dateOfBirth = dateOfBirth;
            return this;
        }
        
        public UserProfileBuilder email(String email) {
            this.email = email;
            return this;
        }
        
        public UserProfileBuilder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }
        
        public UserProfileBuilder futureCar(String futureCar) {
            this.futureCar = futureCar;
            return this;
        }
        
        public UserProfileBuilder futureCarUse(String futureCarUse) {
            this.futureCarUse = futureCarUse;
            return this;
        }
        
        public UserProfileBuilder hasChildren(String hasChildren) {
            this.hasChildren = hasChildren;
            return this;
        }
        
        public UserProfileBuilder hasPets(String hasPets) {
            this.hasPets = hasPets;
            return this;
        }
        
        public UserProfileBuilder houseNumber(String houseNumber) {
            this.houseNumber = houseNumber;
            return this;
        }
        
        public UserProfileBuilder maritalStatus(String maritalStatus) {
            this.maritalStatus = maritalStatus;
            return this;
        }
        
        public UserProfileBuilder mobile(String mobile) {
            this.mobile = mobile;
            return this;
        }
        
        public UserProfileBuilder myVWuuid(String myVWuuid) {
            this.myVWuuid = myVWuuid;
            return this;
        }
        
        public UserProfileBuilder nextPurchase(String nextPurchase) {
            this.nextPurchase = nextPurchase;
            return this;
        }
        
        public UserProfileBuilder numberOfChildren(String numberOfChildren) {
            this.numberOfChildren = numberOfChildren;
            return this;
        }
        
        public UserProfileBuilder optInEmail(boolean optInEmail) {
            this.optInEmail = optInEmail;
            return this;
        }
        
        public UserProfileBuilder optInPhone(boolean optInPhone) {
            this.optInPhone = optInPhone;
            return this;
        }
        
        public UserProfileBuilder optInPost(boolean optInPost) {
            this.optInPost = optInPost;
            return this;
        }
        
        public UserProfileBuilder optInText(boolean optInText) {
            this.optInText = optInText;
            return this;
        }
        
        public UserProfileBuilder optInThirdParty(boolean optInThirdParty) {
            this.optInThirdParty = optInThirdParty;
            return this;
        }
        
        public UserProfileBuilder phone(String phone) {
            this.phone = phone;
            return this;
        }
        
        public UserProfileBuilder phoneType(String phoneType) {
            this.phoneType = phoneType;
            return this;
        }
        
        public UserProfileBuilder postcode(String postcode) {
            this.postcode = postcode;
            return this;
        }
        
        public UserProfileBuilder preferredContact(String preferredContact) {
            this.preferredContact = preferredContact;
            return this;
        }
        
        public UserProfileBuilder retailerId(String retailerId) {
            this.retailerId = retailerId;
            return this;
        }
        
        public UserProfileBuilder signupSource(String signupSource) {
            this.signupSource = signupSource;
            return this;
        }
        
        public UserProfileBuilder status(String status) {
            this.status = status;
            return this;
        }
        
        public UserProfileBuilder street(String street) {
            this.street = street;
            return this;
        }
        
        public UserProfileBuilder street2(String street2) {
            this.street2 = street2;
            return this;
        }
        
        public UserProfileBuilder surname(String surname) {
            this.surname = surname;
            return this;
        }
        
        public UserProfileBuilder title(String title) {
            this.title = title;
            return this;
        }

        public UserProfileBuilder vwIduuid(String vwIduuid) {
            this.vwIduuid = vwIduuid;
            return this;
        }

        public UserProfileBuilder workPhone(String workPhone) {
            this.workPhone = workPhone;
            return this;
        }

        @Override
        public String toString() {
            // It lists every buffered value in the constructor's order, and string concatenation
            // renders an unset String as "null".
            return "UserProfile.UserProfileBuilder(_id=" + this._id + ", myVWuuid=" + 
            		this.myVWuuid + ", vwIduuid=" + this.vwIduuid + 
            		", email=" + this.email + ", title=" + this.title + 
            		", firstName=" + this.firstName + ", surname=" + this.surname + 
            		", retailerId=" + this.retailerId + ", signupSource=" + this.signupSource + 
            		", status=" + this.status + ", dateCreated=" + this.dateCreated + 
            		", houseNumber=" + this.houseNumber + ", street=" + this.street + 
            		", street2=" + this.street2 + ", city=" + this.city + ", county=" + 
            		this.county + ", addressType=" + this.addressType + ", postcode=" + 
            		this.postcode + ", phoneType=" + this.phoneType + ", phone=" + 
            		this.phone + ", mobile=" + this.mobile + ", workPhone=" + 
            		this.workPhone + ", preferredContact=" + this.preferredContact + 
            		", optInEmail=" + this.optInEmail + ", optInPhone=" + 
            		this.optInPhone + ", optInText=" + this.optInText + ", optInPost=" + 
            		this.optInPost + ", optInThirdParty=" + this.optInThirdParty + 
            		", maritalStatus=" + this.maritalStatus + ", dateOfBirth=" + 
            		this.dateOfBirth + ", hasChildren=" + this.hasChildren + 
            		", numberOfChildren=" + this.numberOfChildren + ", hasPets=" + 
            		this.hasPets + ", nextPurchase=" + this.nextPurchase + 
            		", futureCar=" + this.futureCar + ", futureCarUse=" +
            		this.futureCarUse + ")";
        }
    }
	
	
	/**
	 * ORMLite needs this constructor: it creates instances with no arguments and then fills in
	 * only the annotated fields when reading rows, so the other fields keep their defaults.
	 */
	public UserProfile()
	{}
	
	
	/**
	 * Each argument is assigned to the field of the same name with no checks, so every String may
	 * be null; build() relies on this parameter order.
	 */
	public UserProfile(int _id, String myVWuuid,
			String vwIduuid, String email, String title, String firstName,
			String surname, String retailerId, String signupSource,
			String status, String dateCreated, String houseNumber,
			String street, String street2, String city, String county,
			String addressType, String postcode, String phoneType,
			String phone, String mobile, String workPhone,
			String preferredContact, boolean optInEmail, boolean optInPhone,
			boolean optInText, boolean optInPost, boolean optInThirdParty,
			String maritalStatus, String dateOfBirth, String hasChildren,
			String numberOfChildren, String hasPets,
			String nextPurchase, String futureCar, String futureCarUse) {
		
		this._id = _id;
		this.myVWuuid = myVWuuid;
		this.vwIduuid = vwIduuid;
		this.email = email;
		this.title = title;
		this.firstName = firstName;
		this.surname = surname;
		this.retailerId = retailerId;
		this.signupSource = signupSource;
		this.status = status;
		this.dateCreated = dateCreated;
		this.houseNumber = houseNumber;
		this.street = street;
		this.street2 = street2;
		this.city = city;
		this.county = county;
		this.addressType = addressType;
		this.postcode = postcode;
		this.phoneType = phoneType;
		this.phone = phone;
		this.mobile = mobile;
		this.workPhone = workPhone;
		this.preferredContact = preferredContact;
		this.optInEmail = optInEmail;
		this.optInPhone = optInPhone;
		this.optInText = optInText;
		this.optInPost = optInPost;
		this.optInThirdParty = optInThirdParty;
		this.maritalStatus = maritalStatus;
		this.dateOfBirth = dateOfBirth;
		this.hasChildren = hasChildren;
		this.numberOfChildren = numberOfChildren;
		this.hasPets = hasPets;
		this.nextPurchase = nextPurchase;
		this.futureCar = futureCar;
		this.futureCarUse = futureCarUse;
	}

	public int get_id() {
		return _id;
	}

	public String getMyVWuuid() {
		return myVWuuid;
	}


	public String getVwIduuid() {
		return vwIduuid;
	}


	public String getEmail() {
		return email;
	}


	public String getTitle() {
		return title;
	}


	public String getFirstName() {
		return firstName;
	}


	public String getSurname() {
		return surname;
	}


	public String getRetailerId() {
		return retailerId;
	}


	public String getSignupSource() {
		return signupSource;
	}


	public String getStatus() {
		return status;
	}


	public String getDateCreated() {
		return dateCreated;
	}


	public String getHouseNumber() {
		return houseNumber;
	}


	public String getStreet() {
		return street;
	}


	public String getStreet2() {
		return street2;
	}


	public String getCity() {
		return city;
	}


	public String getCounty() {
		return county;
	}


	public String getAddressType() {
		return addressType;
	}


	public String getPostcode() {
		return postcode;
	}


	public String getPhoneType() {
		return phoneType;
	}


	public String getPhone() {
		return phone;
	}


	public String getMobile() {
		return mobile;
	}

	public String getWorkPhone() {
		return workPhone;
	}


	public String getPreferredContact() {
		return preferredContact;
	}


	/**
	 * The five opt-in getters report only what was set since construction; a profile read from the
	 * table always yields false here, because none of these flags is a column.
	 */
	public boolean isOptInEmail() {
		return optInEmail;
	}


	public boolean isOptInPhone() {
		return optInPhone;
	}


	public boolean isOptInText() {
		return optInText;
	}


	public boolean isOptInPost() {
		return optInPost;
	}


	public boolean isOptInThirdParty() {
		return optInThirdParty;
	}


	public String getMaritalStatus() {
		return maritalStatus;
	}


	public String getDateOfBirth() {
		return dateOfBirth;
	}


	public String getHasChildren() {
		return hasChildren;
	}


	public String getNumberOfChildren() {
		return numberOfChildren;
	}


	public String getHasPets() {
		return hasPets;
	}


	public String getNextPurchase() {
		return nextPurchase;
	}

	public String getFutureCar() {
		return futureCar;
	}
	
	public String getFutureCarUse() {
		return futureCarUse;
	}

	@Override
	public UserProfile clone() {
		// The copy is built through the builder rather than Object.clone(), so nothing relies on
		// the Cloneable marker and no CloneNotSupportedException can arise; all 36 fields are
		// copied, including _id and the unpersisted ones. Because encrypt() replaces field
		// references through setters, copy = p.clone(); copy.encrypt() changes copy.getEmail()
		// while p.getEmail() returns the same value as before.
		UserProfile clone=UserProfile.builder()
				.myVWuuid(myVWuuid)
				.vwIduuid(vwIduuid)
				._id(_id)
				.title(title)
				.email(email)
				.firstName(firstName)
				.surname(surname)
				.retailerId(retailerId)
				.city(city)
				.signupSource(signupSource)
				.status(status)
				.dateCreated(dateCreated)
				.houseNumber(houseNumber)
				.street(street)
				.street2(street2)
				.county(county)
				.addressType(addressType)
				.postcode(postcode)
				.phoneType(phoneType)
				.phone(phone)
				.mobile(mobile)
				.workPhone(workPhone)
				.preferredContact(preferredContact)
				.optInEmail(optInEmail)
				.optInPhone(optInPhone)
				.optInPost(optInPost)
				.optInThirdParty(optInThirdParty)
				.optInText(optInText)
				.maritalStatus(maritalStatus)
				.dateOfBirth(dateOfBirth)
				.hasChildren(hasChildren)
				.numberOfChildren(numberOfChildren)
				.hasPets(hasPets)
				.nextPurchase(nextPurchase)
				.futureCar(futureCar)
				.futureCarUse(futureCarUse)
				.build();
		// A field added to UserProfile also needs a builder setter, a constructor parameter and a
		// step in the chain above; without them the copy gets that field's default.
		return clone;
		
	}
	
	/**
	 * Encrypts the selected string fields of this instance in place.
	 */
	@Override
	public void encrypt() {
		// One instance is fetched per call and used for all 18 fields. Each line reads the current
		// value through the getter and writes the result back through the setter, so exactly the
		// listed fields change. Nothing marks the object as transformed, and calling encrypt()
		// again passes the already-encrypted values back through cipherUtils.encrypt.
		CipherUtils cipherUtils = CipherUtils.getInstance();
		// No field is checked for null before the call, so an unset field is handed to
		// cipherUtils.encrypt as null.
		setMyVWuuid(cipherUtils.encrypt(getMyVWuuid()));
		setVwIduuid(cipherUtils.encrypt(getVwIduuid()));
		setEmail(cipherUtils.encrypt(getEmail()));
		setTitle(cipherUtils.encrypt(getTitle()));
		setFirstName(cipherUtils.encrypt(getFirstName()));
		setSurname(cipherUtils.encrypt(getSurname()));
		setRetailerId(cipherUtils.encrypt(getRetailerId()));
		setHouseNumber(cipherUtils.encrypt(getHouseNumber()));
		setStreet(cipherUtils.encrypt(getStreet()));
		setStreet2(cipherUtils.encrypt(getStreet2()));
		setCity(cipherUtils.encrypt(getCity()));
		setCounty(cipherUtils.encrypt(getCounty()));
		setPostcode(cipherUtils.encrypt(getPostcode()));
		setPhoneType(cipherUtils.encrypt(getPhoneType()));
		setPhone(cipherUtils.encrypt(getPhone()));
		setMobile(cipherUtils.encrypt(getMobile()));
		setWorkPhone(cipherUtils.encrypt(getWorkPhone()));
		setPreferredContact(cipherUtils.encrypt(getPreferredContact()));
	}
	
	/**
	 * Decrypts the fields handled by encrypt() in place.
	 */
	@Override
	public void decrypt() {
		// This must cover the same 18 fields as encrypt(), in any order, since each line handles
		// one field; a field listed in only one of the two methods would come back still
		// transformed, or transformed when it should not be.
		CipherUtils cipherUtils = CipherUtils.getInstance();
		setMyVWuuid(cipherUtils.decrypt(getMyVWuuid()));
		setVwIduuid(cipherUtils.decrypt(getVwIduuid()));
		setEmail(cipherUtils.decrypt(getEmail()));
		setTitle(cipherUtils.decrypt(getTitle()));
		setFirstName(cipherUtils.decrypt(getFirstName()));
		setSurname(cipherUtils.decrypt(getSurname()));
		setRetailerId(cipherUtils.decrypt(getRetailerId()));
		setHouseNumber(cipherUtils.decrypt(getHouseNumber()));
		setStreet(cipherUtils.decrypt(getStreet()));
		setStreet2(cipherUtils.decrypt(getStreet2()));
		setCity(cipherUtils.decrypt(getCity()));
		setCounty(cipherUtils.decrypt(getCounty()));
		setPostcode(cipherUtils.decrypt(getPostcode()));
		setPhoneType(cipherUtils.decrypt(getPhoneType()));
		setPhone(cipherUtils.decrypt(getPhone()));
		setMobile(cipherUtils.decrypt(getMobile()));
		setWorkPhone(cipherUtils.decrypt(getWorkPhone()));
		// preferredContact is the last of the 18. The persisted columns status, addressType,
		// dateOfBirth, futureCar and futureCarUse, and every unpersisted field, keep the values
		// they had before the call.
		setPreferredContact(cipherUtils.decrypt(getPreferredContact()));
	}
	
	

}
