/*
 * Realm-persisted record of a contact or call entry: phone, name, picture URI string, country,
 * call mode, call time and direction. Equality and hashing are built from the phone, the reported
 * call mode and the income flag. Natural ordering sorts by call time with later times first.
 */
package com.Belvonex.main.model;

import android.net.Uri;

import com.Belvonex.main.Const;

import io.realm.RealmObject;

public class ContactItem extends RealmObject implements Comparable {

    public String DSD;
    String phone;
    String name;
    /**
     * Stored as a string; getImage and setImage(Uri) convert to and from Uri.
     */
    String image;
    String index;
    String countryIso;
    int callMode;
    long callTime;
    boolean isIncome;
    boolean isMobile;
    int BloxId;

    public ContactItem() {
    }

    /**
     * Copies every field except BloxId, which stays 0; the image goes through a Uri and back to a
     * string.
     */
    public ContactItem(ContactItem currentContact) {
        setName(currentContact.getName());
        setPhone(currentContact.getPhone());
        if (currentContact.getImage() != null)
            setImage(currentContact.getImage().toString());
        setIndex(currentContact.getIndex());
        setCountryIso(currentContact.getCountryIso());
        setDSD(currentContact.getDSD());
        setCallTime(currentContact.getCallTime());
        setIncome(currentContact.isIncome());
        setCallMode(currentContact.getCallMode());
        setMobile(currentContact.isMobile());
    }

    public int getBloxId() {
        return BloxId;
    }

    public void setBloxId(int bloxId) {
        BloxId = bloxId;
    }

    public boolean isMobile() {
        return isMobile;
    }

    public void setMobile(boolean mobile) {
        isMobile = mobile;
    }

    public String getDSD() {
        return DSD;
    }

    public void setDSD(String DSD) {
        this.DSD = DSD;
    }

    /**
     * Modes are folded on read, so hashCode and equals see local, callback and Wi-Fi calls as the
     * same mode.
     */
    public int getCallMode() {
        if (callMode == Const.LOCAL_CALL_MODE || callMode == Const.CALLBACK_CALL_MODE)
            return Const.WIFI_CALL_MODE; // modes 100 and 102 are reported as 101
        return callMode;
    }

    public void setCallMode(int callMode) {
        this.callMode = callMode;
    }

    public boolean isIncome() {
        return isIncome;
    }

    public void setIncome(boolean income) {
        isIncome = income;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public long getCallTime() {
        return callTime;
    }

    public void setCallTime(long callTime) {
        this.callTime = callTime;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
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

    public String getRawPhone() {
        // Keeps only digits: "+1 (234) 56-78" gives "1234578"; a null phone gives an empty string.
        return (phone == null) ? "" : phone.replaceAll("[^\\d]", "");
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Uri getImage() {
        return image == null ? null : Uri.parse(image);
    }

    public void setImage(Uri image) {
        // Needs a non-null Uri, unlike the String overload, which stores null as given.
        this.image = image.toString();
    }

    public String getCountryIso() {
        return countryIso;
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    @Override
    public int hashCode() {
        // Concatenates phone, reported mode and income flag, for example "555" + 101 + true gives
        // "555101true", and hashes that string.
        return (getPhone() + getCallMode() + isIncome()).hashCode();
    }

    @Override
    public boolean equals(Object ci) {
        // Equality compares only those hashes, so name, image and call time play no part.
        return hashCode() == ci.hashCode();
    }

    @Override
    public int compareTo(Object another) {
        try {
            // Compares the other item's time against this one's, giving descending order; an
            // argument that is not a ContactItem fails the cast and yields 0.
            return Long.valueOf(((ContactItem) another).getCallTime()).compareTo(getCallTime());
        } catch (Exception e) {
            return 0;
        }
    }

    public String getSection() {
        // The section letter is the upper-cased first character, so name must be non-null and
        // non-empty.
        return "" + Character.toUpperCase(name.charAt(0));
    }
}
