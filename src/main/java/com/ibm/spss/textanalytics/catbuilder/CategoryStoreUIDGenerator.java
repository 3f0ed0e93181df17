/*
 * Gives each category a random UUID string, made only of hexadecimal digits and hyphens.
 */
package com.ibm.spss.textanalytics.catbuilder;

import java.util.UUID;

/**
 * Makes the unique ids of the categories of a category store. The ids hold neither ','
 * nor '\\', since they are joined with ',' in the subcategory lists.
 */
public class CategoryStoreUIDGenerator {

	public static String makeUID() {
		return UUID.randomUUID().toString();
	}
}
