/*
 * Describes one payment option identified by a slug, with display texts, a native screen name and
 * web links. The slug constructor loads every field from stored settings through DBController,
 * using the slug as the group and each field name as the property. The setters change only this
 * in-memory object and write nothing back.
 */
package com.Belvonex.main.model;

import com.Belvonex.main.utils.DBController;

public class Payment {
	private String slug;
	private String active;
	private String iconTitle;
	private String iconDescription;
	private String nativeScreen;
	private String webLink;
	private String findShopsLink;

	/**
	 * Leaves every field null, including slug.
	 */
	public Payment(){

	}

	/**
	 * Makes six separate getSettingProperty calls on the DBController singleton, each keyed by the
	 * slug and a field name; for example, (slug, "webLink") fills webLink.
	 */
	public Payment(String slug){
		this.slug=slug;
		active= DBController.getInstance().getSettingProperty(slug,"active");
		iconTitle=DBController.getInstance().getSettingProperty(slug,"iconTitle");
		iconDescription=DBController.getInstance().getSettingProperty(slug,"iconDescription");
		nativeScreen=DBController.getInstance().getSettingProperty(slug,"nativeScreen");
		webLink=DBController.getInstance().getSettingProperty(slug,"webLink");
		findShopsLink=DBController.getInstance().getSettingProperty(slug,"findShopsLink");
	}

	public String getSlug() {
		return slug;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getIconTitle() {
		return iconTitle;
	}

	public void setIconTitle(String iconTitle) {
		this.iconTitle = iconTitle;
	}

	public String getIconDescription() {
		return iconDescription;
	}

	public void setIconDescription(String iconDescription) {
		this.iconDescription = iconDescription;
	}

	public String getNativeScreen() {
		return nativeScreen;
	}

	public void setNativeScreen(String nativeScreen) {
		this.nativeScreen = nativeScreen;
	}

	public String getWebLink() {
		return webLink;
	}

	public void setWebLink(String webLink) {
		this.webLink = webLink;
	}

	public String getFindShopsLink() {
		return findShopsLink;
	}

	public void setFindShopsLink(String findShopsLink) {
		this.findShopsLink = findShopsLink;
	}
}
