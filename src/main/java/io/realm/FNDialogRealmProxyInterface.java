/*
 * Declares Realm accessor pairs for a dialog record: strings for ids, names and text, a long date,
 * int counts and types, and a boolean flag. The generated Realm proxy implements them, so managed
 * dialog objects are read and written through the database.
 */
package io.realm;

public interface FNDialogRealmProxyInterface {
    public String realmGet$countryIso();
    public long realmGet$date();
    public String realmGet$id();
    public String realmGet$imgUri();
    public boolean realmGet$isGroup();
    public String realmGet$lastMsg();
    public int realmGet$msgCount();
    public int realmGet$msgType();
    public String realmGet$name();
    /**
     * occupants is held as one string rather than as a list.
     */
    public String realmGet$occupants();
    public void realmSet$countryIso(String value);
    public void realmSet$date(long value);
    public void realmSet$id(String value);
    public void realmSet$imgUri(String value);
    public void realmSet$isGroup(boolean value);
    public void realmSet$lastMsg(String value);
    public void realmSet$msgCount(int value);
    public void realmSet$msgType(int value);
    public void realmSet$name(String value);
    public void realmSet$occupants(String value);
}
