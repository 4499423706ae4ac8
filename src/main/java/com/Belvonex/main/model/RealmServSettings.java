/*
 * Realm row with the same cls/property/value string triple as InterfaceProperty, stored as a
 * separate Realm class so the two sets of rows stay apart. Values are only stored and returned
 * here, and no primary key is declared.
 */
package com.Belvonex.main.model;

import io.realm.RealmObject;

public class RealmServSettings extends RealmObject
{
	private String cls;
	
	private String property;
	
	private String value;

	public RealmServSettings() {
	}
	
	public RealmServSettings(String cls, String property, String value) {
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
