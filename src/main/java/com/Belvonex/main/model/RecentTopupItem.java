package com.Belvonex.main.model;

import android.net.Uri;

/**
 * A past top-up or gift card, read by Gson from the "data" of GET_RECENT_TOPUP and
 * GET_RECENT_CARDS. Name, phone, country, phone type and image are not in the reply; they are
 * filled from the matching device contact.
 */
public class RecentTopupItem {

    /**
     * Gson fills these six fields by name. amount stays the reply's string.
     */
    private String destination;
    private String pin;
    // "yyyy-MM-dd HH:mm:ss"
    private String dateCreate;
    private String networkName;
    private String isoCode;
    private String amount;

    /**
     * These five fields are not in the reply. They stay null (mobile false) until the setters copy
     * them from a contact.
     */
    private String name;
    private String phone;
    private String countryIso;
    private boolean mobile;
    private String image;

    public String getDestination() {
        return destination;
    }

    public String getPin() {
        return pin;
    }

    public String getDateCreate() {
        return dateCreate;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getAmount() {
        return amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    public boolean isMobile() {
        return mobile;
    }

    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }

    /**
     * The image is kept as a string and parsed on each call. A null image gives null rather than a
     * Uri.
     */
    public Uri getImage() {
        return image == null ? null : Uri.parse(image);
    }

    public void setImage(String image) {
        this.image = image;
    }
}
