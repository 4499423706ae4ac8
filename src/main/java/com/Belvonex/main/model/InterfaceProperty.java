/*
 * Realm row storing one string setting under two names: cls groups the settings and property names
 * one setting within that group. Values are only stored and returned here, and no primary key is
 * declared, so the same cls/property pair can appear more than once.
 */
package com.Belvonex.main.model;

import io.realm.RealmObject;

public class InterfaceProperty extends RealmObject
{
	private String cls;
	
	private String property;
	
	private String value;
	
	public InterfaceProperty(){}
	
	public InterfaceProperty(String cls, String property, String value) {
		super();
		this.cls = cls;
		this.property = property;
		this.value = value;
	}

	public String getCls() {
		return cls;
	}

	public void setCls(String cls) {
		this.cls = cls;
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
