/*
 * Declares Realm accessors for a record holding a string property and a string value.
 */
package io.realm;

public interface GeneralPropertyRealmProxyInterface {
    public String realmGet$property();
    public String realmGet$value();
    public void realmSet$property(String value);
    public void realmSet$value(String value);
}
