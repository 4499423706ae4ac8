/*
 * Declares Realm accessor pairs for a settings record whose nine fields are all strings, covering
 * currency and SIP connection values. Realm's generated proxy implements them so that a managed
 * settings object is persisted through the database.
 */
package io.realm;

public interface FNInterfaceSettingsRealmProxyInterface {
    public String realmGet$currencyIsoCode();
    public String realmGet$currencySymbol();
    /**
     * Port values here are strings, not integers, so any numeric use needs parsing.
     */
    public String realmGet$sipPort();
    public String realmGet$sipRealm();
    public String realmGet$sipServerIP();
    public String realmGet$sipTunnelIP();
    public String realmGet$sipTunnelKey();
    public String realmGet$sipTunnelPort();
    public String realmGet$sipTunnelPrefix();
    public void realmSet$currencyIsoCode(String value);
    public void realmSet$currencySymbol(String value);
    public void realmSet$sipPort(String value);
    public void realmSet$sipRealm(String value);
    public void realmSet$sipServerIP(String value);
    public void realmSet$sipTunnelIP(String value);
    public void realmSet$sipTunnelKey(String value);
    public void realmSet$sipTunnelPort(String value);
    public void realmSet$sipTunnelPrefix(String value);
}
