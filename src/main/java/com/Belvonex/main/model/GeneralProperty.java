/*
 * Realm row storing one named setting as a string property/value pair; the two-argument
 * constructor stores its key argument as property. No primary key is declared, so the same
 * property name can be stored more than once.
 */
package com.Belvonex.main.model;

import io.realm.RealmObject;

public class GeneralProperty extends RealmObject
{
    private String property;
    
    private String value;
	
	public GeneralProperty(){}
	
	public GeneralProperty(String key, String value) {
		super();
		this.property = key;
		this.value = value;
	}
	
	public String getProperty() {
		return property;
	}
	
	public void setProperty(String property) {
		this.property = property;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
}
