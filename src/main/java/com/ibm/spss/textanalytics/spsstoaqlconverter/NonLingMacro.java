/*
 * Name and value pair; both are set once by the constructor, and no setters exist.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

/**
 * A non linguistic entity macro: each $(name) reference in an entity regexp is replaced by the
 * macro value.
 */
public class NonLingMacro {

	private String name;
	private String value;

	public NonLingMacro(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
