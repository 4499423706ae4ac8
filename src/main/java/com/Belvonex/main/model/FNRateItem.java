/*
 * Realm-persisted calling rate for one dialing prefix, filled by Gson from short JSON keys (p, r,
 * d, iso, lc, wf, cb). The prefix is the primary key, so Realm keeps at most one row per prefix.
 * The local, internet and callback rate getters return "0" when no value was stored, while getRate
 * and getDesc return null in that case.
 */
package com.Belvonex.main.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class FNRateItem extends RealmObject
{
    @SerializedName("iso")
    private String countryIso;
	
	@SerializedName("lc")	
    private String localRate;

    @SerializedName("wf")
    private String inetRate;

    @SerializedName("cb")
    private String cbRate;

    @SerializedName("p")
	@PrimaryKey
    private String prefix;
	
	@SerializedName("countryName")
    private String countryName;
	
	@SerializedName("r")
    private String rate;
	
	@SerializedName("d")
    private String desc;

	public FNRateItem() {
	}
	
	public String getCountryIso() {
		return countryIso;
	}
	
	public String getLocalRate() {	    
		return localRate!=null? localRate : "0";
	}

    public String getInetRate() {
        return inetRate!=null?inetRate : "0";
    }

    public String getCbRate(){
        return cbRate!=null?cbRate : "0";
    }
	
	public String getPrefix() {
		return prefix;
	}
	
	public String getDesc() {
		return desc;
	}
	
	public String getCountryName() {
		return countryName;
	}
	
	public String getRate() {
		return rate;
	}
}
