/*
 * Holds the flags that steer conversion to AQL and, optionally, two snapshots of extraction
 * settings read from SPSSML streams. Callers set the flags through the constructor or setters.
 * Once setOrigSpssml and setChangedSpssml have both been called, hasChanged compares one named
 * parameter between the two snapshots.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.ibm.spss.spssml.ExtractionSettingsHelper;
import com.qualara.rosetta.spssml.SPSSMLHelperException;

import java.io.InputStream;

public class ConverterSettings {
	String[] languages;
	boolean convertTLA;
	boolean typingEnabled;
	boolean extractNonLing;
	boolean extractUniterms;
	boolean useUppercaseAlgo;
	boolean accomodatePunctuationError;
	
	/**
	 * Both stay null until the matching set...Spssml call; while either one is null, hasChanged
	 * reports every parameter as changed.
	 */
	ExtractionSettingsHelper origXtrSettingsHelper = null;
	ExtractionSettingsHelper changedXtrSettingsHelper = null;
	
	/**
	 * The useNonLing argument is stored as extractNonLing.
	 */
	public ConverterSettings(String[] languages,
							 boolean convertTLA,
							 boolean typingEnabled,
							 boolean useNonLing,
							 boolean extractUniterms,
							 boolean useUppercaseAlgo,
							 boolean accomodatePunctuationError) {
		this.languages = languages;
		this.convertTLA = convertTLA;
		this.typingEnabled = typingEnabled;
		this.extractNonLing = useNonLing;
		this.extractUniterms = extractUniterms;
		this.useUppercaseAlgo = useUppercaseAlgo;
		this.accomodatePunctuationError = accomodatePunctuationError;
	}
	
	/**
	 * Turns every flag on and leaves languages null until setLanguages is called.
	 */
	public ConverterSettings() {
		this.convertTLA = true;
		this.typingEnabled = true;
		this.extractNonLing = true;
		this.extractUniterms = true;
		this.useUppercaseAlgo = true;
		this.accomodatePunctuationError = true;
	}

	public String[] getLanguages() {
		return languages;
	}

	public void setLanguages(String[] languages) {
		this.languages = languages;
	}
	
	public boolean isConvertTLA() {
		return convertTLA;
	}
	
	public void setConvertTLA(boolean convertTLA) {
		this.convertTLA = convertTLA;
	}
	
	public boolean isTypingEnabled() {
		return typingEnabled;
	}
	
	public void setTypingEnabled(boolean typingEnabled) {
		this.typingEnabled = typingEnabled;
	}
	
	public boolean isExtractNonLing() {
		return extractNonLing;
	}
	
	public void setExtractNonLing(boolean useNonLing) {
		this.extractNonLing = useNonLing;
	}
	
	public boolean isExtractUniterms() {
		return extractUniterms;
	}
	
	public void setExtractUniterms(boolean extractUniterms) {
		this.extractUniterms = extractUniterms;
	}
	
	public boolean isUseUppercaseAlgo() {
		return useUppercaseAlgo;
	}
	
	public void setUseUppercaseAlgo(boolean useUppercaseAlgo) {
		this.useUppercaseAlgo = useUppercaseAlgo;
	}
	
	public boolean isAccomodatePunctuationError() {
		return accomodatePunctuationError;
	}
	
	public void setAccomodatePunctuationError(boolean accomodatePunctuationError) {
		this.accomodatePunctuationError = accomodatePunctuationError;
	}
	
	/**
	 * Each call builds a fresh helper and loads it from the stream, replacing any earlier
	 * snapshot.
	 */
	public void setOrigSpssml(InputStream spssmlInputStream) 
			throws SPSSMLHelperException {
		origXtrSettingsHelper = new ExtractionSettingsHelper(); 
		origXtrSettingsHelper.loadFromSpssml(spssmlInputStream);
	}
	
	/**
	 * Fills the second snapshot, which hasChanged compares against the first.
	 */
	public void setChangedSpssml(InputStream spssmlInputStream) 
			throws SPSSMLHelperException {
		changedXtrSettingsHelper = new ExtractionSettingsHelper(); 
		changedXtrSettingsHelper.loadFromSpssml(spssmlInputStream);
	}
	
	/**
	 * Returns false only when both snapshots are loaded and the parameter is either absent from
	 * both or has equal string values in both; e.g. "a" against "a" gives false, and null against
	 * "a" gives true.
	 */
	public boolean hasChanged(ExtractionSettingsHelper.ParamName paramName) {
		if (changedXtrSettingsHelper == null || origXtrSettingsHelper == null) {
			return true;
		}
		String origParam = origXtrSettingsHelper.getParam(paramName);
		String changedParam = changedXtrSettingsHelper.getParam(paramName);
		
		if (origParam == null && changedParam == null) {
			return false;
		}
		if (origParam == null || changedParam == null) {
			return true;
		}

		if (origParam.equals(changedParam)) {
			return false;
		}
		else {
			return true;
		}
	}
}
