/*
 * Declares the link-building parameters as a class nested in an otherwise empty interface;
 * LinkParams inherits every category-building parameter and adds only the type-identity switch.
 */
package com.ibm.spss.textanalytics.linkbuilder.api;

import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;

/**
 * The link-building API. Its parameters are those of category building (allowed type names,
 * maximum steps...) plus the link-building options.
 */
public interface LinkBuilderAPI {

	/**
	 * Parameters of the link builders: the category parameters they share with category building,
	 * plus whether a generic and its specific must have the same type.
	 */
	public static class LinkParams extends CategoryBuilderAPI.CategoryParams {

		/**
		 * Off by default: isEnforceTypeIdentity returns false until setEnforceTypeIdentity(true)
		 * is called.
		 */
		private boolean bEnforceTypeIdentity = false;

		public LinkParams() {
			super();
		}

		/**
		 * @return true when inclusion links are made only between terms of the same type
		 */
		public boolean isEnforceTypeIdentity() {
			return bEnforceTypeIdentity;
		}

		public void setEnforceTypeIdentity(boolean enforceTypeIdentity) {
			this.bEnforceTypeIdentity = enforceTypeIdentity;
		}
	}
}
