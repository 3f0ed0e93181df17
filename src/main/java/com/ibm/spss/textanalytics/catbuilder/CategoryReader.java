package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.StorageException;

import java.util.Iterator;
import java.util.List;

/**
 * Interface for reading information about categories.
 */
public interface CategoryReader {

	/**
	 * Open storage reader.
	 *
	 * @throws StorageException
	 */
	void open() throws StorageException;

	/**
	 * Close storage reader.
	 *
	 * @throws StorageException
	 */
	void close() throws StorageException;

	/**
	 * Test if a descriptor is a descriptor of a category.
	 *
	 * @param anchor     the anchor.
	 * @param descriptor The descriptor.
	 * @return true if descriptor a descriptor of some category
	 * @throws StorageException
	 */
	@Deprecated
	boolean isDescriptor(Anchor anchor, String descriptor) throws StorageException;

	/**
	 * Test if a concept is in a category in the model
	 *
	 * @param concept The concept.
	 * @return true if concept is in any category
	 * @throws StorageException
	 */
	boolean isInCategory(String concept) throws StorageException;

	/**
	 * Test if a concept is in a rule category in the model
	 *
	 * @param concept The concept.
	 * @return true if concept is in a rule category
	 * @throws StorageException
	 */
	boolean isInRule(String concept) throws StorageException;

	/**
	 * Return the path of category named {@code name}.
	 *
	 * @param name name of category
	 * @return the path of category named {@code name}
	 * @throws StorageException
	 */
	String getCategoryPath(String name) throws StorageException;

	/**
	 * Returns all categories.
	 *
	 * @return all categories.
	 */
	Iterator<CategoryInfo> getCategories() throws StorageException;

	/**
	 * Get a minimal category identity (its ID and name).
	 *
	 * @param name category name
	 * @return the category identification
	 */
	CategoryInfo getCategoryIdentity(String name) throws StorageException;

	/**
	 * @return the {@link CategoryInfo} instance named {@code name}.
	 */
	CategoryInfo getCategory(String name) throws StorageException;

	/**
	 * Get the category tree of a category.
	 * <p>
	 * A Category tree is made up of {@link CategoryInfo} objects.
	 * All of the category fields will not necessarily get explicit
	 * values.
	 *
	 * @return the Category tree.
	 * @throws StorageException
	 */
	CategoryInfo getCategoryTree(String categoryName, CategoryConfig config)
			throws StorageException;

	/**
	 * Return the subcategory of the given category named {@code subcat}.
	 *
	 * @param category the category name.
	 * @param subcat   the search category
	 * @return the subcategory of category named {@code subcat}.
	 * @throws StorageException
	 */
	CategoryInfo getSubcatNamed(String category, String subcat) throws StorageException;

	/**
	 * Get the names of all direct subcategories of category {@code categoryName}
	 *
	 * @param categoryName the category name.
	 * @return the names of all direct subcategories of category {@code categoryName}
	 * @throws StorageException
	 */
	List<String> getSubcategoryNames(String categoryName) throws StorageException;

	/**
	 * Utility method to get just the names of categories,
	 * rather than going through an {@code Iterator<CategoryInfo>}
	 * construction to accomplish the same.
	 *
	 * @return Iterator<String>
	 */
	Iterator<String> getCategoryNames() throws StorageException;

	/**
	 * Options for getCategoryTree. By default every field is shown, sorted by name ascending, with
	 * no depth limit.
	 */
	class CategoryConfig {

		public CategoryConfig() {
		}

		public enum SortField {
			/**
			 * NONE leaves the sort field unset.
			 */
			name, code, nbDescriptorsR, nbDescriptorsGenR, nbDocs, nbDocsR, NONE
		}

		public enum SortOrder {
			ascending, descending
		}

		public SortField sortField = SortField.name;
		public SortOrder sortOrder = SortOrder.ascending;
		/**
		 * MAX_VALUE means the depth of the tree is not limited.
		 */
		public int maxSubcategoryDepth = Integer.MAX_VALUE;
		/**
		 * The show flags pick which CategoryInfo fields receive values. All of them default to
		 * true.
		 */
		public boolean showDescriptors = true;
		public boolean showId = true;
		public boolean showParentId = true;
		public boolean showNbDescriptors = true;
		public boolean showNbDescriptorsR = true;
		public boolean showSubcatIds = true;
		public boolean showSubcats = true;
		public boolean showNbSubcats = true;
		public boolean showNbSubcatsR = true;
		public boolean showNbAnnotationsR = true;
		public boolean showNbCodesR = true;
	}
}
