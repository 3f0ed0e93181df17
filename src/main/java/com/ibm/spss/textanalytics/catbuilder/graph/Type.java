/*
 * Holds a type's name and its settings; the color starts unset and use starts allowed. Equality
 * and hash go by name only, so two objects with the same name act as one key even when their
 * settings differ.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

/**
 * A term type (e.g. Unknown, Location) as named in the extraction and in SPSSML, with its display
 * color and whether building may use it. Equality is by name.
 */
public class Type {

	private String name;
	private String color = null;
	private boolean allowed = true;

	public Type(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// getClass is used rather than instanceof, so a TextLinkType never equals a plain Type of
		// the same name.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Type other = (Type) obj;
		return name == null ? other.name == null : name.equals(other.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
