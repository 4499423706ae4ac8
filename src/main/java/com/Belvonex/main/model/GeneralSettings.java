/*
 * Holds application-wide SIP, tunnel, codec, currency and feature settings that Gson reads from
 * JSON: annotated fields use the given keys, and the rest map by field name. Most members are
 * plain getters and setters, with three exceptions. setAppName also writes the shared static
 * Const.appName, getSipUserName reads from Const.customerSettings instead of its own field, and
 * getSip and getTunnel build "host:port" strings.
 */
package com.Belvonex.main.model;

import com.Belvonex.main.Const;
import com.google.gson.annotations.SerializedName;

public class GeneralSettings {

    public GeneralSettings() {
    }

    private String appName;

     /**
      * Integer setting that is only stored and returned; nothing in this class interprets its
      * value.
      */
     private int sipEncoding;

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
    @SerializedName("sipCodec")
    private String sipCodec;
    @SerializedName("currencySymbol")
    private String currencySymbol;
    @SerializedName("currencyIsoCode")
    private String currencyIsoCode;
    /**
     * The fields from here down carry no annotation, so Gson matches them to JSON keys with the
     * same names.
     */
    private String toRealm;
    private String sipUserName;
    private String protocol;
    /**
     * Feature switches are kept as strings; no parsing happens here, so callers decide how to read
     * them.
     */
    private String callbackCalls;
    private String wifiCalls;
    private String localCalls;
    private String clearDSD;
    private String paymentLink;

    public String getAppName() {
        return appName;
    }

    /**
     * Besides updating this object, copies the name into the static Const.appName so other code
     * sees it; a later call on any GeneralSettings instance overwrites that shared value.
     */
    public void setAppName(String appName) {
        this.appName = appName;
        Const.appName = appName;
    }

    public int getSipEncoding() {
        return sipEncoding;
    }

    public void setSipEncoding(int sipEncoding) {
        this.sipEncoding = sipEncoding;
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

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getCurrencyIsoCode() {
        return currencyIsoCode;
    }

    public String getSip() {
        return sipServerIP + ":" + sipPort;
    }

    public String getTunnel() {
        return sipTunnelIP.isEmpty()? "" : sipTunnelIP + ":" + sipTunnelPort;
    }

    public String getSipCodec() {
        return sipCodec;
    }

    public void setSipServerIP(String sipServerIP) {
        this.sipServerIP = sipServerIP;
    }



    public void setSipRealm(String sipRealm) {
        this.sipRealm = sipRealm;
    }

    public void setSipPort(String sipPort) {
        this.sipPort = sipPort;
    }

    public void setSipTunnelIP(String sipTunnelIP) {
        this.sipTunnelIP = sipTunnelIP;
    }

    public void setSipTunnelPort(String sipTunnelPort) {
        this.sipTunnelPort = sipTunnelPort;
    }

    public void setSipTunnelKey(String sipTunnelKey) {
        this.sipTunnelKey = sipTunnelKey;
    }



    public void setSipTunnelPrefix(String sipTunnelPrefix) {
        this.sipTunnelPrefix = sipTunnelPrefix;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public void setCurrencyIsoCode(String currencyIsoCode) {
        this.currencyIsoCode = currencyIsoCode;
    }


    public void setSipCodec(String sipCodec) {
        this.sipCodec = sipCodec;
    }


    public void setToRealm(String toRealm) {
        this.toRealm = toRealm;
    }

    public String getToRealm() {
        return toRealm;
    }

    /**
     * Stores into sipUserName, which getSipUserName does not read.
     */
    public void setSipUserName(String sipUserName) {
        this.sipUserName = sipUserName;
    }

    /**
     * Reads the username from the shared Const.customerSettings on each call, so the result
     * follows that object and ignores setSipUserName.
     */
    public String getSipUserName(){
        return Const.customerSettings.getSipUsername();
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setCallbackCalls(String callbackCalls) {
        this.callbackCalls = callbackCalls;
    }

    public String getCallbackCalls() {
        return callbackCalls;
    }

    public void setWifiCalls(String wifiCalls) {
        this.wifiCalls = wifiCalls;
    }

    public String getWifiCalls() {
        return wifiCalls;
    }

    public void setLocalCalls(String localCalls) {
        this.localCalls = localCalls;
    }

    public String getLocalCalls() {
        return localCalls;
    }

    public void setClearDSD(String clearDSD) {
        this.clearDSD = clearDSD;
    }

    public String getClearDSD() {
        return clearDSD;
    }

    public void setPaymentLink(String paymentLink) {
        this.paymentLink = paymentLink;
    }

    public String getPaymentLink() {
        return paymentLink;
    }
}
