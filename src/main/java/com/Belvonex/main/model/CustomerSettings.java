/*
 * Plain holder for a customer's account settings, each kept as a string with its own getter and
 * setter. The fields cover auto top-up, free credits, callback, Wi-Fi and local calls, a referral
 * id and a SIP username. It has no logic of its own: values are stored and returned exactly as
 * given.
 */
package com.Belvonex.main.model;

public class CustomerSettings {
    String autoTopup;
    String freeCredits;
    String callbackCalls;
    String wifiCalls;
    String referId;
    String sipUsername;
    /**
     * Unlike the other fields, this one is private, so other classes in the package reach it only
     * through its accessors.
     */
    private String localCalls;

    public String getAutoTopup() {
        return autoTopup;
    }

    public void setAutoTopup(String autoTopup) {
        this.autoTopup = autoTopup;
    }

    public String getCallbackCalls() {
        return callbackCalls;
    }

    public void setCallbackCalls(String callbackCalls) {
        this.callbackCalls = callbackCalls;
    }

    public String getWifiCalls() {
        return wifiCalls;
    }

    public void setWifiCalls(String wifiCalls) {
        this.wifiCalls = wifiCalls;
    }

    public String getReferId() {
        return referId;
    }

    public void setReferId(String referId) {
        this.referId = referId;
    }

    public String getFreeCredits() {
        return freeCredits;
    }

    public void setFreeCredits(String freeCredits) {
        this.freeCredits = freeCredits;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public void setSipUsername(String sipUsername) {
        this.sipUsername = sipUsername;
    }

    public void setLocalCalls(String localCalls) {
        this.localCalls = localCalls;
    }

    public String getLocalCalls() {
        return localCalls;
    }
}
