/*
 * Collects the settings of one non linguistic entity type through setters and addRegExp.
 * getValidRegExps filters the regexps by their own valid flags. The entity's valid flag is
 * separate and starts false, so it must be set on its own. getTypeName and getName both return the
 * name given at construction.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.util.ArrayList;
import java.util.List;

/**
 * A non linguistic entity type (Date, Currency, Weights-Measures, ...): its regexps, its case and
 * accent sensitivity and the part of speech given to its matches. An entity is not valid until
 * one of its regexps has been checked to compile.
 */
public class NonLingEntity {

	private String name;
	private boolean caseSensitive = false;
	private boolean accentSensitive = false;
	/**
	 * Empty, not null, until setPos is called.
	 */
	private String pos = "";
	private boolean valid = false;
	/**
	 * Regexps in the order they were added; repeated names or texts are all kept.
	 */
	private List<NonLingEntityRegExp> lRegExps = new ArrayList<NonLingEntityRegExp>();

	public NonLingEntity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The type name given to the matches is the entity name, as the normalizers expect it.
	 */
	public String getTypeName() {
		return name;
	}

	/**
	 * A name usable as an AQL view name, for example "Weights-Measures" in "en" gives
	 * "Weights_Measures_en".
	 */
	public String getNameForView(String lang) {
		return ConverterUtil.sanitizeName(name) + "_" + lang;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public void setAccentSensitive(boolean accentSensitive) {
		this.accentSensitive = accentSensitive;
	}

	/**
	 * Each regexp starts valid, as NonLingEntityRegExp sets it.
	 */
	public void addRegExp(String name, String regexp) {
		lRegExps.add(new NonLingEntityRegExp(name, regexp));
	}

	public List<NonLingEntityRegExp> getRegExps() {
		// The entity's own list, so anything added to it through this getter changes the entity.
		return lRegExps;
	}

	/**
	 * the regexps not marked invalid, in their order
	 */
	public List<NonLingEntityRegExp> getValidRegExps() {
		// A new list on every call holding the same regexp objects; a regexp marked invalid
		// afterwards drops out of the next result, not this one.
		List<NonLingEntityRegExp> result = new ArrayList<NonLingEntityRegExp>();
		for (NonLingEntityRegExp regexp : lRegExps) {
			if (regexp.isValid()) {
				result.add(regexp);
			}
		}
		return result;
	}

	public String getPos() {
		return pos;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
