/*
 * Declares Realm accessor pairs for a rate record whose eight fields, including each rate, are all
 * strings. The Realm-generated proxy implements them, so managed rate objects are read from and
 * written to the database.
 */
package io.realm;

public interface FNRateItemRealmProxyInterface {
    public String realmGet$cbRate();
    public String realmGet$countryIso();
    public String realmGet$countryName();
    public String realmGet$desc();
    public String realmGet$inetRate();
    public String realmGet$localRate();
    public String realmGet$prefix();
    public String realmGet$rate();
    public void realmSet$cbRate(String value);
    public void realmSet$countryIso(String value);
    public void realmSet$countryName(String value);
    public void realmSet$desc(String value);
    public void realmSet$inetRate(String value);
    public void realmSet$localRate(String value);
    public void realmSet$prefix(String value);
    public void realmSet$rate(String value);
}
