package com.ibm.spss.textanalytics.catbuilder.json;

import com.ibm.json.java.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A class for representing a list of category tree structures in JSON form.
 *
 */
public class JSONCategoryTrees extends JSONErrors {

        static final String JSON_CATS_CATEGORIES_ATTRIBUTE = "categories";

        public JSONCategoryTrees() {
                super();
        }

        /**
         * Copies the elements into a new array in the collection's iteration order.
         */
        public JSONCategoryTrees(Collection<JSONCategoryTree> categories) {
                super();
                JSONArray jsonArray = new JSONArray();
                jsonArray.addAll(categories);
                this.put(JSON_CATS_CATEGORIES_ATTRIBUTE, jsonArray);
        }

	public JSONArray getCategories() {
		return (JSONArray) this.get(JSON_CATS_CATEGORIES_ATTRIBUTE);
	}

	/**
	 * Returns a list of the category tree structures.
	 * @return A list of the category tree structures.
	 */
	public List<JSONCategoryTree> getCategoriesAsList() {
		// Each element must be a JSONCategoryTree or the cast throws ClassCastException. An absent
		// key gives an empty list.
		List<JSONCategoryTree> categories = new ArrayList<JSONCategoryTree>();
		JSONArray jsonArray = getCategories();
		if (jsonArray == null)
			return categories;

		for (Object obj : jsonArray)
			categories.add((JSONCategoryTree) obj);
		return categories;
	}

	/**
	 * Created on first use, so an empty list serializes without the key.
	 */
	private JSONArray getOrCreateCategories() {
		JSONArray categories = getCategories();
		if (categories == null){
			categories = new JSONArray();
			this.put(JSON_CATS_CATEGORIES_ATTRIBUTE, categories);
		}
		return categories;
	}

    /**
     * Adds a category tree structure to the list.
     * @param category The category to add.
     */
	public void addCategory(JSONCategory category){
		// Only JSONCategoryTree instances can be read back through getCategoriesAsList, whose cast
		// requires them.
		getOrCreateCategories().add(category);
	}

}
