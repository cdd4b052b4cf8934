package com.renrora.android.engine;

/**
 * One labelled value of the user's profile list.
 */
public class Field {
	private String label;
	private String value;

	public Field(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
