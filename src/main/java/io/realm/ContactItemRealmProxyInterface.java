/*
 * Declares the Realm accessor pairs for a contact record with eleven fields of int, long, boolean
 * and String type. Realm's generated proxy class implements these methods, so reading or writing a
 * managed object goes through the database rather than plain Java fields.
 */
package io.realm;

/**
 * Each realmGet$ method has a matching realmSet$ method that takes the same type.
 */
public interface ContactItemRealmProxyInterface {
    public int realmGet$BloxId();
    public String realmGet$DSD();
    public int realmGet$callMode();
    public long realmGet$callTime();
    public String realmGet$countryIso();
    public String realmGet$image();
    public String realmGet$index();
    public boolean realmGet$isIncome();
    public boolean realmGet$isMobile();
    public String realmGet$name();
    public String realmGet$phone();
    public void realmSet$BloxId(int value);
    public void realmSet$DSD(String value);
    public void realmSet$callMode(int value);
    public void realmSet$callTime(long value);
    public void realmSet$countryIso(String value);
    public void realmSet$image(String value);
    public void realmSet$index(String value);
    public void realmSet$isIncome(boolean value);
    public void realmSet$isMobile(boolean value);
    public void realmSet$name(String value);
    public void realmSet$phone(String value);
}
