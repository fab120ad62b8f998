/*
 * Holds one configuration option as an ORMLite table row that points to its parent
 * CarConfiguration. Callers fill it through setters and read it through getters. encrypt and
 * decrypt rewrite the title, description, image URL and availability in place through the shared
 * CipherUtils instance, so each encrypt must be matched by one decrypt before the plain values are
 * read again. Equality and hashing look only at the category.
 */
package uk.co.daldazo.myvw.model.cars;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import uk.co.daldazo.myvw.crypto.CipherUtils;
import uk.co.daldazo.myvw.model.VWEncryptor;

@DatabaseTable
public class ConfigurationOption implements VWEncryptor {

	/**
	 * ORMLite assigns this id when the row is inserted, so it stays 0 until then.
	 */
	@DatabaseField(generatedId=true)
	private int _id;

	@DatabaseField
	private String category;

	@DatabaseField
	private String configuredCarId;

	/**
	 * ORMLite stores only the parent's id in this column, creates the parent when this option is
	 * created, and refreshes it on load through at most three nested levels.
	 */
	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	CarConfiguration carConfiguration;

	// Not persisted; marks the first option of a category
	private boolean isCategoryHeadline;
	
	//The price to add this option to the base model.
	@DatabaseField
	private int price;
	
	@DatabaseField
	private String description;
	
	//Whether or not the configuration option is a "key feature".
	@DatabaseField
	private boolean keyFeature;
	
	@DatabaseField
	private String title;
	
	@DatabaseField
	private String code;

	@DatabaseField
	private String imageUrl;
	
	@DatabaseField
	private String group;
	
	@DatabaseField
	private String availability;
	
	public ConfigurationOption() {
		
	}
	
	public void setAvailability(String availability) {
		this.availability = availability;
	}
	
	public void setCarConfiguration(CarConfiguration carConfiguration) {
		this.carConfiguration = carConfiguration;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setCategoryHeadline(boolean isCategoryHeadline) {
		this.isCategoryHeadline = isCategoryHeadline;
	}
	
	public void setCode(String code) {
		this.code = code;
	}

	public void setConfiguredCarId(String configuredCarId) {
		this.configuredCarId = configuredCarId;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setGroup(String group) {
		this.group = group;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public void setKeyFeature(boolean isKeyFeature) {
		this.keyFeature = isKeyFeature;
	}
	
	public void setPrice(int price) {
		this.price = price;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void set_id(int _id) {
		this._id = _id;
	}
	
	public int get_id() {
		return this._id;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public String getImageUrl() {
		return this.imageUrl;
	}
	
	public String getAvailability() {
		return this.availability;
	}
	
	public String getGroup() {
		return this.group;
	}
	
	public String getConfiguredCarId() {
		return this.configuredCarId;
	}

	public int getPrice() {
		return this.price;
	}
	
	public boolean isKeyFeature() {
		return this.keyFeature;
	}
	
	public CarConfiguration getCarConfiguration() {
		return this.carConfiguration;
	}

	public String getCategory() {
		return this.category;
	}
	
	public boolean isCategoryHeadline() {
		return this.isCategoryHeadline;
	}

	@Override
	public void encrypt() {
		// Only these four strings are encrypted; category, code, group, configuredCarId, price and
		// the flags are stored as given.
		CipherUtils cipherUtils = CipherUtils.getInstance();
		
		this.setTitle(cipherUtils.encrypt(this.getTitle()));
		this.setDescription(cipherUtils.encrypt(this.getDescription()));
		this.setImageUrl(cipherUtils.encrypt(this.getImageUrl()));
		this.setAvailability(cipherUtils.encrypt(this.getAvailability()));
	}

	@Override
	public void decrypt() {
		// Must touch exactly the same fields as encrypt, or a round trip would leave some values
		// still encrypted.
		CipherUtils cipherUtils = CipherUtils.getInstance();

		this.setTitle(cipherUtils.decrypt(this.getTitle()));
		this.setDescription(cipherUtils.decrypt(this.getDescription()));
		this.setImageUrl(cipherUtils.decrypt(this.getImageUrl()));
		this.setAvailability(cipherUtils.decrypt(this.getAvailability()));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing exact classes means a subclass instance never equals a ConfigurationOption.
		if (o == null || getClass() != o.getClass()) return false;

		ConfigurationOption that = (ConfigurationOption) o;

		// Options match when both categories are equal or both are null, whatever their titles or
		// prices, so a HashSet keeps one option per category.
		return !(this.category != null ? !this.category.equals(that.category) : that.category != null);
	}

	@Override
	public int hashCode() {
		// Kept in step with equals: a null category hashes to 0, like any other null-category
		// option.
		return this.category != null ? this.category.hashCode() : 0;
	}
}
