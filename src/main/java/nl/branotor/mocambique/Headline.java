/*
 * Holds one list entry as plain string fields filled through setters. The type field decides which
 * row class the adapter builds for the entry, and the fragment uses "default" as a placeholder
 * value. Because it implements Serializable, instances can be written with Java object
 * serialization.
 */
package nl.branotor.mocambique;

import java.io.Serializable;

public class Headline implements Serializable {

	private String sourceId;
	private String title;
	/**
	 * Compared case-insensitively against fixed strings in the adapter and fragment; any other
	 * value, including "default", gives a standard headline row.
	 */
	private String type;
	private String link;
	/**
	 * The value "default", in any letter case, makes HeadlineRow hide the image.
	 */
	private String imageUrl;
	private String date;
	private String sourceName;

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
}
