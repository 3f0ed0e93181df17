package com.ibm.spss.textanalytics.catbuilder;

/**
 * A boolean rule that the subcategories made by Category.makeSubCategories would have to satisfy.
 * The builder passes none (null): it has no members.
 */
public class BoolExpr {
}
