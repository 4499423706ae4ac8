/*
 * Models an online/offline status response that Gson maps from JSON: two int flags at the top
 * level and a nested Data holding two lists of phone entries plus an app-update flag. Each list
 * entry carries one phone number read from the short JSON key "p". The outer list getters and
 * setters reach through data, so they rely on data having been filled first.
 */
package com.Belvonex.main.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FNOnline {
    private Data data;
    int getBalance;
    int needUpdate;

    public Data getData() {
        return data;
    }

    /**
     * The getter and setter names differ (getUpdateBalance and setGetBalance), but both use the
     * same getBalance field.
     */
    public int getUpdateBalance() {
        return getBalance;
    }

    public void setGetBalance(int getBalance) {
        this.getBalance = getBalance;
    }

    public ArrayList<OnlineItem> getOnline() {
        return data.online;
    }

    /**
     * Replaces the list inside the existing Data object; nothing here creates Data, so this relies
     * on data already being set, for example by deserialization.
     */
    public void setOnline(ArrayList<OnlineItem> online) {
        this.data.online = online;
    }

    public ArrayList<OnlineItem> getOffline() {
        return data.offline;
    }

    public void setOffline(ArrayList<OnlineItem> offline) {
        this.data.offline = offline;
    }

    public int getNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(int needUpdate) {
        this.needUpdate = needUpdate;
    }


    public static class Data {
        ArrayList<OnlineItem> online;
        ArrayList<OnlineItem> offline;
        int needAppUpdate;

        public int getNeedAppUpdate() {
            return needAppUpdate;
        }

        public void setNeedAppUpdate(int needAppUpdate) {
            this.needAppUpdate = needAppUpdate;
        }
    }

    public static class OnlineItem {
        @SerializedName("p")
        String phone;

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }
}
