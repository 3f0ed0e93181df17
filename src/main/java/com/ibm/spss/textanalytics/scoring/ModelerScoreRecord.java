/*
 * Holds the values of one row as strings; the constructor keeps the list it is given, and
 * getFields returns that same list without copying it.
 */
package com.ibm.spss.textanalytics.scoring;

import java.util.List;

/**
 * One output row of a Modeler score result; its values follow the order of
 * {@link ModelerScoreResult#getDataModel(SPSSScoringParameter)}.
 */
public class ModelerScoreRecord {

	private List<String> fields;

	public ModelerScoreRecord(List<String> fields) {
		// The list is stored as given, so later changes by the caller show in getFields.
		this.fields = fields;
	}

	public List<String> getFields() {
		return fields;
	}
}
