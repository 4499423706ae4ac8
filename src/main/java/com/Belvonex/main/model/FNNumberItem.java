/*
 * Plain holder for one number entry: a key/value pair, a destination number and a flag marking
 * mail entries, all in public mutable fields.
 */
package com.Belvonex.main.model;

public class FNNumberItem {

	public String key;
	public String value;
	public String dstNum;
	public boolean isMail;
	
	public FNNumberItem(String key,String value, String dstNum, boolean isMail) {
		super();
		this.key = key;
		this.value = value;
		this.isMail = isMail;
        this.dstNum = dstNum;
	}
}
