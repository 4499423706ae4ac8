/*
 * Holds SIP server, tunnel and currency settings as a Realm-persisted object whose fields Gson
 * fills from JSON keys matching the field names. Only getters are exposed, so values come from
 * deserialization or Realm, not from code in this class. getSip and getTunnel join a host and a
 * port into one "host:port" string for callers.
 */
package com.Belvonex.main.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class FNInterfaceSettings extends RealmObject {

    public FNInterfaceSettings() {

    }

    public String getSipServerIP() {
        return sipServerIP;
    }

    public String getSipRealm() {
        return sipRealm;
    }

    public String getSipPort() {
        return sipPort;
    }

    public String getSipTunnelIP() {
        return sipTunnelIP;
    }

    public String getSipTunnelPort() {
        return sipTunnelPort;
    }

    public String getSipTunnelKey() {
        return sipTunnelKey;
    }

    public String getSipTunnelPrefix() {
        return sipTunnelPrefix;
    }

    @SerializedName("sipServerIP")
    private String sipServerIP;
    @SerializedName("sipRealm")
    private String sipRealm;
    @SerializedName("sipPort")
    private String sipPort;
    @SerializedName("sipTunnelIP")
    private String sipTunnelIP;
    @SerializedName("sipTunnelPort")
    private String sipTunnelPort;
    @SerializedName("sipTunnelKey")
    private String sipTunnelKey;
    @SerializedName("sipTunnelPrefix")
    private String sipTunnelPrefix;
    @SerializedName("currencySymbol")
    private String currencySymbol;
    @SerializedName("currencyIsoCode")
    private String currencyIsoCode;

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getCurrencyIsoCode() {
        return currencyIsoCode;
    }

    public String getSip() {
        return sipServerIP + ":" + sipPort;
    }

    /**
     * There is no empty check here, unlike GeneralSettings.getTunnel, so an empty tunnel IP yields
     * ":" followed by the port.
     */
    public String getTunnel() {
        return sipTunnelIP + ":" + sipTunnelPort;
    }

}
