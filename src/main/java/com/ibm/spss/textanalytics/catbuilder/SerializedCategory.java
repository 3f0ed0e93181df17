/*
 * Immutable value holding one built category tree as a string, together with its top term, that
 * term's type and a descriptor count, as the serialized category store writes and reads them.
 * toCategoryInfo turns such a string back into a CategoryInfo through CategoryInfo.deserialize,
 * passing its IO and descriptor parse errors on to the caller.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.category.DescriptorParseException;

import java.io.IOException;

/**
 * A built category tree, kept in JSON form (see {@link AbstractCategory#toJSON()}) together
 * with the top term it was built from.
 */
public class SerializedCategory {

	private final String topTerm;
	private final String topTermType;
	/**
	 * Carried through storage unchanged; the writer stores it as a stored-only numeric field.
	 */
	private final int nbDescriptorsR;
	private final String serializedCategoryTree;

	public SerializedCategory(String topTerm, String topTermType, int nbDescriptorsR, String serializedCategoryTree) {
		this.topTerm = topTerm;
		this.topTermType = topTermType;
		this.nbDescriptorsR = nbDescriptorsR;
		this.serializedCategoryTree = serializedCategoryTree;
	}

	public String getTopTerm() {
		return topTerm;
	}

	public String getTopTermType() {
		return topTermType;
	}

	public int getNbDescriptorsR() {
		return nbDescriptorsR;
	}

	public String getSerializedCategoryTree() {
		return serializedCategoryTree;
	}

	/**
	 * Reads a serialized category tree.
	 */
	public static CategoryInfo toCategoryInfo(String serializedCategoryTree) throws IOException, DescriptorParseException {
		return CategoryInfo.deserialize(serializedCategoryTree);
	}
}
