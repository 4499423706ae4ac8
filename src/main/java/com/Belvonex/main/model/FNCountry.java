/*
 * Gson-mapped country entry whose short JSON keys n, p, ic and mcc fill the name, prefix, ISO code
 * and mcc fields. It has getters only, so its values come solely from deserialization.
 */
package com.Belvonex.main.model;

import com.google.gson.annotations.SerializedName;

public class FNCountry {

    @SerializedName("n")
    private String name;
    @SerializedName("p")
    private String prefix;
    @SerializedName("ic")
    private String countryIso;
    @SerializedName("mcc")
    private String mcc;

    public String getCountryIso() {
        return countryIso;
    }

    public String getMcc() {
        return mcc;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }
}
