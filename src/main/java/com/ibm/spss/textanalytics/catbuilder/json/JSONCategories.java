package com.ibm.spss.textanalytics.catbuilder.json;

import com.ibm.json.java.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A class for representing a list of categories in JSON form.
 * This list can be rooted or not depending on the type of category tree structure selected for the application.
 * For a rooted category tree structure, the root node is included at the start of the category list. This root node represents the top level of the 
 * category tree structure, but is not really a category. The category tree structure itself is formed using the "subcatIds" attribute of each
 * category, which references child categories by id.  
 *
 */
public class JSONCategories extends JSONErrors {

        /**
         * Key under which the category array is stored and serialized.
         */
        static final String JSON_CATS_CATEGORIES_ATTRIBUTE = "categories";

        public JSONCategories() {
                super();
        }

        /**
         * Copies the elements into a new array in the collection's iteration order. For a rooted
         * tree the root must come first in that order.
         */
        public JSONCategories(Collection<JSONCategory> categories) {
                super();
                JSONArray jsonArray = new JSONArray();
                jsonArray.addAll(categories);
                this.put(JSON_CATS_CATEGORIES_ATTRIBUTE, jsonArray);
        }

        /**
         * Returns all categories as a JSONArray.
         * For a rooted category tree structure, the root node is included at the start of the category list.
         * 
         * @return All categories as a JSONArray.
         */
        public JSONArray getCategories() {
                return (JSONArray) this.get(JSON_CATS_CATEGORIES_ATTRIBUTE);
        }

    /**
     * Returns all categories as a list.
     * For a rooted category tree structure, the root node is included at the start of the category list.
     * @return All categories as a list.
     */
        public List<JSONCategory> getCategoriesAsList() {
                // Returns a fresh list, so adding to it or removing from it leaves this object
                // unchanged. Each element must be a JSONCategory or the cast throws. An absent key
                // gives an empty list.
                List<JSONCategory> categories = new ArrayList<JSONCategory>();
                JSONArray jsonArray = getCategories();
                if (jsonArray == null)
                        return categories;

                for (Object obj : jsonArray)
                        categories.add((JSONCategory) obj);
                return categories;
        }

        /**
         * The key is written only on first use, so an object with no categories serializes without
         * it.
         */
        public JSONArray getOrCreateCategories() {
                JSONArray categories = getCategories();
                if (categories == null){
                        categories = new JSONArray();
                        this.put(JSON_CATS_CATEGORIES_ATTRIBUTE, categories);
                }
                return categories;
        }

    /**
     * Adds a category to the list of categories.
     * For a rooted category tree structure, the root node should be added first.
     * @param category The category to add.
     */
        public void addCategory(JSONCategory category){
                getOrCreateCategories().add(category);
        }
        
}
