/*
 * Describes one service option identified by an id, with display texts, native screens and web
 * links for normal and repeat payments, plus outgoing-SMS settings. The id constructor loads every
 * field from DBController's stored settings, keyed by the id and the field name. Only getActive
 * supplies a default; the other getters return whatever was loaded.
 */
package com.Belvonex.main.model;

import com.Belvonex.main.utils.DBController;

public class ServicesSettings {
	String id;
	String active;
	String iconTitle;
	String iconDescription;
	String nativeScreen;
	String webLink;
	String repeatPaymentNativeScreen;
	String repeatPaymentWebLink;
	String outgoingSMS;
	String smsPrice;
	
	/**
	 * Leaves all fields null, so getActive then reports "0".
	 */
	public ServicesSettings(){};

	/**
	 * Runs nine getSettingProperty lookups on the DBController singleton, one per field, each
	 * keyed by the id and the field name; for example, (id, "smsPrice") fills smsPrice.
	 */
	public ServicesSettings(String id){
		this.id=id;

		active= DBController.getInstance()
				.getSettingProperty(id,"active");
		
		iconTitle=DBController.getInstance()
				.getSettingProperty(id,"iconTitle");
		
		iconDescription=DBController.getInstance()
				.getSettingProperty(id,"iconDescription");
		
		nativeScreen=DBController.getInstance()
				.getSettingProperty(id,"nativeScreen");
		
		webLink=DBController.getInstance()
				.getSettingProperty(id,"webLink");

		repeatPaymentNativeScreen=DBController.getInstance()
				.getSettingProperty(id,"repeatPaymentNativeScreen");

		repeatPaymentWebLink=DBController.getInstance()
				.getSettingProperty(id,"repeatPaymentWebLink");

        outgoingSMS=DBController.getInstance()
                .getSettingProperty(id,"outgoingSMS");

		smsPrice=DBController.getInstance()
				.getSettingProperty(id,"smsPrice");

	}

	/**
	 * Returns "0" when no active value was loaded, so callers comparing the string never get null.
	 */
	public String getActive() {
		return active !=null? active : "0";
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

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getRepeatPaymentNativeScreen() {
		return repeatPaymentNativeScreen;
	}

	public void setRepeatPaymentNativeScreen(String repeatPaymentNativeScreen) {
		this.repeatPaymentNativeScreen = repeatPaymentNativeScreen;
	}

	public String getRepeatPaymentWebLink() {
		return repeatPaymentWebLink;
	}

	public void setRepeatPaymentWebLink(String repeatPaymentWebLink) {
		this.repeatPaymentWebLink = repeatPaymentWebLink;
	}

	/**
	 * Unlike the other fields, outgoingSMS and smsPrice have no setters, so outside this package
	 * their values come only from the id constructor.
	 */
	public String getOutgoingSMS() {
		return outgoingSMS;
	}

	public String getSmsPrice() {
		return smsPrice;
	}
}
