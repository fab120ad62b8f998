package uk.co.daldazo.myvw.model.cars;

import android.view.View;

/**
 * Display model only. It has no database annotations and is never persisted. The isSection,
 * isNote, isLink and isDownload flags decide what kind of row this is, and each constructor sets a
 * different combination.
 */
public class ConfiguredOption  {
	private String title;
	private String description;
	private String imagePath;
	private int imageResource;
	private int price;
	private boolean isSection, isNote, isLink;
	private boolean  isDownload;

	/**
	 * May be null for rows built without the link constructor.
	 */
	private View.OnClickListener clickListener;
	
	
	/**
	 * Set the clickListener.
	 *
	 * @param clickListener the new clickListener
	 */
	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	
	/**
	 * Set the description.
	 *
	 * @param description the new description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	
	/**
	 * Set the isDownload flag.
	 *
	 * @param flag the new isDownload flag
	 */
	public void setDownload(boolean flag) {
		this.isDownload = flag;
	}
	
	
	/**
	 * Set the image path.
	 *
	 * @param imagePath the new image path
	 */
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	
	/**
	 * Set the image resource.
	 *
	 * @param imageResource the new image resource
	 */
	public void setImageResource(int imageResource) {
		// Stays 0 unless set. imagePath is a separate image source that is never derived from
		// this.
		this.imageResource = imageResource;
	}

	/**
	 * Sets the link.
	 *
	 * @param isLink the new link
	 */
	public void setLink(boolean isLink) {
		this.isLink = isLink;
	}

	
	/**
	 * Sets the note.
	 *
	 * @param isNote the new note
	 */
	public void setNote(boolean isNote) {
		this.isNote = isNote;
	}
	
	
	/**
	 * Set the price of ths option.
	 *
	 * @param price the new price
	 */
	public void setPrice(int price) {
		this.price = price;
	}
	
	
	/**
	 * Set whether this is a section.
	 *
	 * @param isSection is this a section
	 */
	public void setSection(boolean isSection) {
		this.isSection = isSection;
	}


	/**
	 * Sets the title.
	 *
	 * @param title the new title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	
	/**
	 * Get the title.
	 *
	 * @return the title
	 */
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Gets the image path.
	 *
	 * @return the image path
	 */
	public String getImagePath() {
		return this.imagePath;
	}
	
	
	/**
	 * Gets the image resource id
	 *
	 * @return the image resource id
	 */
	public int getImageResource() {
		return this.imageResource;
	}
	
	
	/**
	 * Gets the price.
	 *
	 * @return the price
	 */
	public int getPrice() {
		return this.price;
	}
	
	
	/**
	 * Is a section?
	 *
	 * @return section or not
	 */
	public boolean isSection() {
		return this.isSection;
	}
	
	
	/**
	 * Isnote.
	 *
	 * @return true, if is note
	 */
	public boolean isNote() {
		return this.isNote;
	}
	
	
	/**
	 * Is a link?
	 *
	 * @return link or not
	 */
	public boolean isLink() {
		return this.isLink;
	}
	
	
	/**
	 * Checks if is download.
	 *
	 * @return true, if is download
	 */
	public boolean isDownload() {
		return this.isDownload;
	}
	
	
	/**
	 * Gets the click listener.
	 *
	 * @return the clickListener
	 */
	public View.OnClickListener getClickListener() {
		return clickListener;
	}
	
	/**
	 * Use this for a section heading.
	 *
	 * @param title the new section title
	 */
	public ConfiguredOption(String title) {
		// Section heading. The explicit false values match the field defaults, and isLink stays
		// false.
		this.title = title;
		this.isSection = true;
		this.isNote = false;
		this.isDownload = false;
	}
	
	
	/**
	 * Use this for an option with a title and a description.
	 *
	 * @param title the new section title
	 * @param description the desc
	 */
	
	public ConfiguredOption(String title, String description) {
		// Plain option. Every flag stays false, and price and imageResource stay 0.
		this.title = title;
		this.description = description;
	}
	
	
	/**
	 * Use this for a link.
	 *
	 * @param title the new section title
	 * @param isDownload can you download?
	 * @param clickListener what to do
	 */
	public ConfiguredOption(String title, boolean isDownload, View.OnClickListener clickListener) {
		// Link row. isSection and isNote stay false, so a row is never both a link and a section.
		this.title = title;
		this.isLink = true;
		this.isDownload = isDownload;
		this.clickListener = clickListener;
	}
	
	
	/**
	 * Instantiates a new configured option.
	 *
	 * @param title the new section title
	 * @param description the note or desc
	 * @param imagePath the image path
	 * @param price the price
	 * @param isSection is a section
	 */
	public ConfiguredOption(String title, String description, String imagePath, int price, boolean isSection) {
		// isLink and isNote stay false here. A price is set only through this constructor or
		// setPrice().
		this.title = title;
		this.description = description;
		this.imagePath = imagePath;
		this.price = price;
		this.isSection = isSection;
	}
	
	
	/**
	 * Instantiates a new configured option.
	 *
	 * @param title the new section title
	 * @param isSection is a section
	 * @param isNote is a note
	 */
	public ConfiguredOption(String title, boolean isSection, boolean isNote) {
		// Passing true for both flags yields a row marked as both a section and a note.
		// Description and imagePath are null, so callers rendering them must handle null.
		this.title = title;
		this.description = null;
		this.imagePath = null;
		this.price = 0;
		this.isSection = isSection;
		this.isNote = isNote;
	}
}
