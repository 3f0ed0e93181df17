package com.ibm.spss.textanalytics.catbuilder.json;

import com.ibm.json.java.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A base class for all JSON category objects that may contain errors.
 *
 */
public class JSONErrors extends JSONPaging {

	static final String JSON_ERRORs_ATTRIBUTE = "errors";

	public JSONArray getErrors(){
		return (JSONArray) this.get(JSON_ERRORs_ATTRIBUTE);
	}

	/**
	 * Checks for errors.
	 * @return True if there are errors, false if not.
	 */
	public boolean hasErrors(){
		// An absent array and an empty array both count as no errors.
		JSONArray errors = getErrors();
		return (errors != null && !errors.isEmpty());
	}

	/**
	 * Created on first use, so objects without errors serialize without the "errors" key.
	 */
	public JSONArray getOrCreateErrors(){
		JSONArray errors = getErrors();
		if (errors == null){
			errors = new JSONArray();
			this.put(JSON_ERRORs_ATTRIBUTE, errors);
		}
		return errors;
	}

	/**
	 * Retrieves the list of category errors.
	 * @return A list of category errors.
	 */
	public List<JSONError> getErrorsAsList(){
		// Returns a fresh list. Each element must be a JSONError or the cast throws.
		List<JSONError> errorList = new ArrayList<JSONError>();
		JSONArray errors = getErrors();
		if (errors == null)
			return errorList;
		for (Object error : errors)
			errorList.add((JSONError) error);
		return errorList;
	}

	public void addError(JSONError error){
		getOrCreateErrors().add(error);
	}

	public void addErrors(JSONArray errors){
		getOrCreateErrors().addAll(errors);
	}

	/**
	 * Returns a "pretty-print'ed" version of this JSONErrors instance.
	 * @return A "pretty-print'ed" version of this JSONErrors instance.
	 */
	public String prettyPrint() {
		try {
			return this.serialize(true);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

}
