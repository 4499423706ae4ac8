/*
 * Declares Realm accessors for a user record with an int id and a string login and name.
 */
package io.realm;

public interface IMUserRealmProxyInterface {
    public int realmGet$id();
    public String realmGet$login();
    public String realmGet$name();
    public void realmSet$id(int value);
    public void realmSet$login(String value);
    public void realmSet$name(String value);
}
