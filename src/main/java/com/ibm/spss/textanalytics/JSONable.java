package com.ibm.spss.textanalytics;

/**
 * An object that can be written to JSON and built back from it. The JSON object form is a
 * com.ibm.json.java.JSONObject (or JSONArray); the text form is its serialization.
 */
public interface JSONable {

	/**
	 * @return the compact JSON text of this object
	 */
	public String toJSON();

	/**
	 * @return the JSON object form of this object (usually a JSONObject)
	 */
	public Object toJSONObject();

	/**
	 * Builds a new object of the implementing class from a JSON object form.
	 * @param json the JSON object form, as returned by toJSONObject or read by the JSON parser
	 * @return the new object
	 */
	public JSONable fromJSON(Object json);
}
