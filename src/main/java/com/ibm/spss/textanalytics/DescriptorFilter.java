package com.ibm.spss.textanalytics;

/**
 * A filter on descriptors (terms), used to drop terms from the top-most-frequent listings.
 */
public interface DescriptorFilter {

	/**
	 * @param descriptor a descriptor (term)
	 * @return true if the descriptor is kept
	 */
	public boolean isValid(String descriptor);
}
