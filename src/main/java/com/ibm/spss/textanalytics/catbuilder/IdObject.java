package com.ibm.spss.textanalytics.catbuilder;

/**
 * Base class for objects with an internal ID.
 */
public class IdObject {
	
	private int internalID;
	
	public int getInternalID() {
		return internalID;
	}

	public void setInternalID(int internalID) {
		this.internalID = internalID;
	}

	/**
	 * Creates a key from the given prefix and ID.
	 * 
	 * @param prefix
	 *            key prefix; "o_" is used if null or empty
	 * @param iId
	 *            the ID appended to the prefix
	 * @return the key.
	 */
	String createKey(String prefix, int iId) {
		// For example, ("c_", 12) gives "c_12", and both null and "" with 7 give "o_7".
		String key;
		if (prefix == null || prefix.isEmpty()) {
			key = "o_";
		} else {
			key = prefix;
		}
		key = key + Integer.toString(iId);
		return key;
	}
		
}
