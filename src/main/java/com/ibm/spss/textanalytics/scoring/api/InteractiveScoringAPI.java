/*
 * Declares the interactive scoring operations and the JSON-serializable value types they exchange:
 * a scoring configuration, overall document counts, per-category match counts arranged as a tree,
 * and a sort setting for the web table. Each nested type follows one pattern: a constructor reads
 * a JSONObject, fromJSON builds a new instance through that constructor, toJSONObject writes the
 * same keys back, and toJSON serializes that object unformatted. Missing keys keep the field
 * defaults, so partial JSON is accepted. The sort setting can also round-trip through
 * java.util.Properties.
 */
package com.ibm.spss.textanalytics.scoring.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.scoring.CategoryWebTableRow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public interface InteractiveScoringAPI {

	/**
	 * Score a category file.
	 * 
	 * @param category
	 *            filename to score
	 * @param scoreConfig
	 *            scoring configuration point
	 * @param docsFolder
	 *            location of the documents to score
	 * @return {@link ScoreCategoriesResult}
	 * @throws InteractiveScoringAPIException
	 */
	public ScoreCategoriesResult scoreCategories(String category, ScoreConfig scoreConfig, String docsFolder) throws InteractiveScoringAPIException;

	public int getNbDocuments();

	/**
	 * Get the subtree that comprises the category categoryId and its descendants. It includes category and subcategory Ids and the number of
	 * documents that match the category
	 */
	public List<CatScoreInfoTree> getCategoryScoresFromIds(String categoryId, Collection<String> descriptors) throws InteractiveScoringAPIException;

	/**
	 * Get the subtree that comprises the category categoryId and its descendants. It includes category and subcategory Ids and the number of
	 * documents that match the category
	 */
	public List<CatScoreInfoTree> getCategoryScoresFromTrees(String categoryId, List<CategoryInfo> descriptors) throws InteractiveScoringAPIException;

	/**
	 * Get data for the "web table" of category or descriptor counts/overlaps. Given a category Id and descriptor Ids, returns the co-occurrence
	 * counts of descendant category descriptors. If descriptorIds is null/empty, return the co-occurrence counts of all first-level categories.
	 */
	public PagedResult<CategoryWebTableRow> getCategoryWebInfoForDescriptors(String base, CategoryWebTableSortConfig sortConfig,
			String categoryId, List<String> descriptorIds, int page,
			int pageSize) throws InteractiveScoringAPIException;

	/**
	 * Get data for the "web table" of category or descriptor counts/overlaps. Given category Ids, returns the co-occurrence counts of descendant
	 * category descriptors. If categoryIds is null, return the co-occurrence counts of all first-level categories.
	 */
	public PagedResult<CategoryWebTableRow> getCategoryWebInfoForCategories(String base, CategoryWebTableSortConfig sortConfig,
			List<String> categoryIds, int page, int pageSize) throws InteractiveScoringAPIException;

	/**
	 * Config for the interactive scoring services.
	 */
	public static class ScoreConfig extends CategoryBuilderAPI.ExportCategoriesConfig implements JSONable {
		/**
		 * Defaults to English only. When the JSON holds a "moduleLanguages" array, that array
		 * replaces this default entirely rather than adding to it.
		 */
		private String[] moduleLanguages = new String[] { "en" };
		private boolean calculateRelevance = false;
		
		public ScoreConfig() {
		}

		/**
		 * Inherited export fields are read by the superclass first. Array elements are cast to
		 * String. calculateRelevance is read as a string, so only "true" in any letter case gives
		 * true; "false", "yes" or any other text give false, and a missing key keeps false.
		 */
		public ScoreConfig(JSONObject obj) {
			super(obj);
			
			@SuppressWarnings("unchecked")
			JSONArray moduleLanguages = (JSONArray)obj.get("moduleLanguages");
			if( moduleLanguages != null ) {
				this.moduleLanguages = new String[moduleLanguages.size()];
				for( int i = 0 ; i < moduleLanguages.size() ; i++ ) {
					this.moduleLanguages[i] = (String)moduleLanguages.get(i);
				}
			}
			String value = (String)obj.get("calculateRelevance");
			if( value != null ) {
				calculateRelevance = Boolean.parseBoolean(value);
			}
		}

		/**
		 * Leaves the receiver untouched and returns a new instance built from the given object.
		 */
		@Override
		public JSONable fromJSON(Object json) {
			return new ScoreConfig((JSONObject)json);
		}

		/**
		 * If serialization throws IOException, the stack trace is printed and an empty string is
		 * returned; the other types in this interface return null in that case.
		 */
		@Override
		public String toJSON() {
			boolean formatted = false;
			try {
				JSONObject obj = (JSONObject)toJSONObject();
				return obj.serialize(formatted);
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}			
		}

		@Override
		public Object toJSONObject() {
			// Starts from the superclass object so the inherited export fields are kept. The array
			// is filled after it is put, which works because the object holds the array itself.
			// The boolean is written as a string to match how the constructor reads it.
			JSONObject json = (JSONObject)super.toJSONObject();
			JSONArray array = new JSONArray();
			json.put("moduleLanguages", array);
			for( int i = 0 ; i < moduleLanguages.length ; i++ ) {
				array.add(moduleLanguages[i]);
			}
			json.put("calculateRelevance", Boolean.toString(calculateRelevance));
			return json;
		}
		
		/**
		 * Stores the caller's array reference, and the getter returns it too, so changing that
		 * array later changes this configuration.
		 */
		public void setModuleLanguages(String[] langCodes) {
			moduleLanguages = langCodes;
		}

		public String[] getModuleLanguages() {
			return moduleLanguages;
		}
		
		public boolean isCalculateRelevance() {
			return calculateRelevance;
		}
		
		public void setCalculateRelevance(boolean calculateRelevance) {
			this.calculateRelevance = calculateRelevance;
		}
	}

	/**
	 * All three counts default to 0 and are plain ints.
	 */
	public static class ScoreCategoriesResult implements JSONable {
		int nbDocuments = 0;
		int nbDocumentsUncategorized = 0;
		int nbDocumentsWithoutExtractedConcepts = 0;

		/**
		 * Default Ctor
		 */
		public ScoreCategoriesResult() {
		}

		/**
		 * Each count is optional. A present value is cast to Long and narrowed with intValue, so a
		 * count above Integer.MAX_VALUE wraps around.
		 */
		public ScoreCategoriesResult(JSONObject obj) {
			Object nbDocuments = obj.get("nbDocuments");
			if( nbDocuments != null ) {
				this.nbDocuments = ((Long)nbDocuments).intValue();
			}
			Object nbDocumentsUncategorized = obj.get("nbDocumentsUncategorized");
			if( nbDocumentsUncategorized != null ) {
				this.nbDocumentsUncategorized = ((Long)nbDocumentsUncategorized).intValue();
			}
			Object nbDocumentsWithoutExtractedConcepts = obj.get("nbDocumentsWithoutExtractedConcepts");
			if( nbDocumentsWithoutExtractedConcepts != null ) {
				this.nbDocumentsWithoutExtractedConcepts = ((Long)nbDocumentsWithoutExtractedConcepts).intValue();
			}
		}

		public int getNbDocuments() {
			return nbDocuments;
		}

		public int getNbDocumentsUncategorized() {
			return nbDocumentsUncategorized;
		}

		public int getNbDocumentsWithoutExtractedConcepts() {
			return nbDocumentsWithoutExtractedConcepts;
		}

		@Override
		public JSONable fromJSON(Object json) {
			return new ScoreCategoriesResult((JSONObject)json);
		}

		@Override
		public String toJSON() {
			// Returns null if serialization throws IOException.
			boolean formatted = false;
			try {
				JSONObject obj = (JSONObject)toJSONObject();
				return obj.serialize(formatted);
			} catch (IOException e) {
				e.printStackTrace();
			}			
			return null;
		}

		@Override
		public Object toJSONObject() {
			// Writes the counts as ints; the constructor casts whatever the parser gives back for
			// them to Long.
			JSONObject json = new JSONObject();
			json.put("nbDocumentsUncategorized", nbDocumentsUncategorized);
			json.put("nbDocumentsWithoutExtractedConcepts", nbDocumentsWithoutExtractedConcepts);
			json.put("nbDocuments", nbDocuments);
			return json;
		}
		
	}

	/**
	 * catId stays null until it is read from JSON, whereas catName defaults to an empty string;
	 * the two counts default to 0.
	 */
	public static class CatScoreInfo implements JSONable {
		protected String catId = null;
		protected String catName = "";
		protected int nbMatches = 0;
		protected int nbMatchesR = 0;

		/**
		 * Ctor
		 */
		public CatScoreInfo() {
		}

		/**
		 * 
		 * @return id of this category
		 */
		public String getId() {
			return catId;
		}

		/**
		 * 
		 * @return name of this category
		 */
		public String getName() {
			return catName;
		}

		public int getNbMatches() {
			return nbMatches;
		}

		public int getNbMatchesR() {
			return nbMatchesR;
		}
		
		/**
		 * Ctor
		 */
		public CatScoreInfo(JSONObject obj) {
			// Every key is optional and absent keys keep the defaults; counts are cast to Long and
			// narrowed to int.
			Object nbMatches = obj.get("nbMatches");
			if( nbMatches != null ) {
				this.nbMatches = ((Long)nbMatches).intValue();
			}
			
			Object nbMatchesR = obj.get("nbMatchesR");
			if( nbMatchesR != null ) {
				this.nbMatchesR = ((Long)nbMatchesR).intValue();
			}
			
			Object catId = obj.get("catId");
			if( catId != null ) {
				this.catId = (String)catId;
			}
			
			Object catName = obj.get("catName");
			if( catName != null ) {
				this.catName = (String)catName;
			}
		}

		@Override
		public JSONable fromJSON(Object json) {
			// Builds a CatScoreInfoTree, the subclass, so the descriptor and subcategory keys are
			// read as well.
			return new CatScoreInfoTree((JSONObject)json);
		}

		@Override
		public String toJSON() {
			boolean formatted = false;
			try {
				JSONObject obj = (JSONObject)toJSONObject();
				return obj.serialize(formatted);
			} catch (IOException e) {
				e.printStackTrace();
			}			
			return null;
		}

		@Override
		public Object toJSONObject() {
			JSONObject json = new JSONObject();
			// catId is left out when null, and the constructor then leaves it null, so a null id
			// survives a round trip.
			if( catId != null ) {
				json.put("catId", catId);
			}
			json.put("catName", catName);
			json.put("nbMatches", nbMatches);
			json.put("nbMatchesR", nbMatchesR);
			return json;
		}
	}

	/**
	 * A category node holding descriptor names, per-descriptor match counts and child nodes; each
	 * list is created lazily on its first add.
	 */
	public static class CatScoreInfoTree extends CatScoreInfo {
		/**
		 * Kept separately from descriptors; nothing in this class ties the two lists to the same
		 * length or order.
		 */
		List<Integer> nbDescriptorMatches = null;
		List<String> descriptors = null;
		List<CatScoreInfoTree> subcats = null; // null until populated with
												// addSubcat

		/**
		 * Default Ctor
		 */
		public CatScoreInfoTree() {
		}
		
		@Override
		public String toString() {
			return "CatScoreInfoTreeImpl [nbMatches=" + nbMatches + ", nbMatchesR=" + nbMatchesR + ", nbDescriptorMatches=" + nbDescriptorMatches + ", catId="
					+ catId + ", catName=" + catName + ", descriptors=" + descriptors + ", subcats=" + subcats + "]";
		}

		/**
		 * Recurses through the "subcats" array, building each child with this same constructor, so
		 * a JSON tree of any depth is rebuilt node by node.
		 */
		public CatScoreInfoTree(JSONObject obj) {
			super(obj);
			@SuppressWarnings("unchecked")
			JSONArray nbDescriptorMatches = (JSONArray)obj.get("nbDescriptorMatches");
			if (nbDescriptorMatches != null) {
				for (Object nbDescriptors : nbDescriptorMatches) {
					addDescriptorNbMatches(((Long) nbDescriptors).intValue());
				}
			}
			@SuppressWarnings("unchecked")
			JSONArray descriptors = (JSONArray)obj.get("descriptors");
			if (descriptors != null) {
				for (Object descriptor : descriptors) {
					addDescriptor((String) descriptor);
				}
			}
			@SuppressWarnings("unchecked")
			JSONArray subcats = (JSONArray)obj.get("subcats");
			if (subcats != null) {
				for (Object subcat : subcats) {
					CatScoreInfoTree subcatScore = new CatScoreInfoTree((JSONObject)subcat);
					addSubcat(subcatScore);
				}
			}
		}

		/**
		 * 
		 * @return a (possibly empty) list of descriptors directly defining the category.
		 */
		public List<String> getDescriptors() {
			// While no descriptor has been added, returns the immutable shared empty list. After
			// that, returns the live internal list, which callers can modify.
			if (descriptors == null) {
				return Collections.emptyList();
			} else {
				return descriptors;
			}
		}

		/**
		 * Add new descriptors to this category
		 */
		public void addDescriptor(String descriptor) {
			if (descriptors == null) {
				descriptors = new ArrayList<>();
			}
			descriptors.add(descriptor);
		}

		/**
		 * Set descriptors WITHOUT nbDescriptorMatches.
		 */
		public void setDescriptors(List<String> descriptors) {
			// Replaces the list reference as given; null is allowed, and getDescriptors then
			// reports an empty list.
			this.descriptors = descriptors;
		}

		/**
		 * Return the list of immediate subcategories
		 */
		public List<? extends CatScoreInfoTree> getSubcats() {
			if (subcats == null) {
				return Collections.emptyList();
			} else {
				return subcats;
			}
		}

		/**
		 * Add a new subcategory to this category
		 */
		public boolean addSubcat(CatScoreInfoTree subcat) {
			// Returns the result of List.add on an ArrayList, which is true.
			if (subcats == null) {
				subcats = new ArrayList<>();

			}
			return subcats.add(subcat);

		}

		public List<Integer> getDescriptorNbMatches() {
			// Same null handling as getDescriptors: an immutable empty list until the first count
			// is added.
			return nbDescriptorMatches == null ? Collections.<Integer> emptyList() : nbDescriptorMatches;
		}

		public void addDescriptorNbMatches(int nbMatches) {
			if (nbDescriptorMatches == null) {
				nbDescriptorMatches = new ArrayList<Integer>();
			}
			nbDescriptorMatches.add(nbMatches);
		}

		@Override
		public JSONable fromJSON(Object json) {
			return new CatScoreInfoTree((JSONObject)json);
		}

		@Override
		public String toJSON() {
			boolean formatted = false;
			try {
				JSONObject obj = (JSONObject)toJSONObject();
				return obj.serialize(formatted);
			} catch (IOException e) {
				e.printStackTrace();
			}			
			return null;
		}

		@Override
		public Object toJSONObject() {
			// The descriptors and nbDescriptorMatches arrays are always written, empty when unset.
			// The subcats key is written only when there are children, and each child is
			// serialized by a recursive call.
			JSONObject json = (JSONObject)super.toJSONObject();
			JSONArray array = new JSONArray();
			json.put("descriptors", array);
			for (String descriptor : getDescriptors()) {
				array.add(descriptor);
			}
			array = new JSONArray();
			json.put("nbDescriptorMatches", array);
			for (Integer nbDescriptorMatch : getDescriptorNbMatches()) {
				array.add(nbDescriptorMatch);
			}
			if (!getSubcats().isEmpty()) {
				array = new JSONArray();
				json.put("subcats", array);
				for (CatScoreInfoTree subcat : getSubcats()) {
					array.add(subcat.toJSONObject());
				}
			}
			return json;
		}

	}

	/**
	 * Defaults to sorting by shared document count, descending.
	 */
	public static class CategoryWebTableSortConfig implements JSONable {
		
		public enum SortFieldParamValue {
			nbSharedDocs, category1, category2, NONE,
		};
		public enum SortOrderParamValue {
			ascending, descending,
		};
		SortFieldParamValue sortField = SortFieldParamValue.nbSharedDocs;
		SortOrderParamValue sortOrder = SortOrderParamValue.descending;

		public CategoryWebTableSortConfig() {
		}
		
		public CategoryWebTableSortConfig(JSONObject obj) {
			Object sortField = obj.get("sortField");
			if( sortField != null ) {
				// valueOf is case-sensitive and throws IllegalArgumentException for any name that
				// is not a constant, for example "Ascending".
				this.sortField = SortFieldParamValue.valueOf((String)sortField);
			}
			Object sortOrder = obj.get("sortOrder");
			if( sortOrder != null ) {
				this.sortOrder = SortOrderParamValue.valueOf((String)sortOrder);
			}
		}
		
		/**
		 * Ctor
		 */
		public CategoryWebTableSortConfig(Properties props) {
			// Uses the same keys and enum-name rules as the JSON constructor; a missing property
			// keeps the default.
			String value = props.getProperty("sortField");
			if( value != null ) {
				sortField = SortFieldParamValue.valueOf(value);
			}
			value = props.getProperty("sortOrder");
			if( value != null ) {
				sortOrder = SortOrderParamValue.valueOf(value);
			}
		}

		/**
		 * Copy ctor
		 */
		CategoryWebTableSortConfig(CategoryWebTableSortConfig config) {
			// Copies both enum values; enums are immutable, so the two configurations stay
			// independent.
			sortField = config.sortField;
			sortOrder = config.sortOrder;
		}

		/**
		 * Properties representation of this configuration point
		 */
		public Properties toProperties() {
			// Writes the enum names, which the Properties constructor accepts back unchanged.
			Properties props = new Properties();
			props.setProperty("sortField", sortField.toString());
			props.setProperty("sortOrder", sortOrder.toString());
			return props;
		}

		@Override
		public JSONable fromJSON(Object json) {
			return new CategoryWebTableSortConfig((JSONObject)json);
		}

		@Override
		public Object toJSONObject() {
			// The keys match those read by the JSON constructor, so a round trip keeps both
			// settings.
			JSONObject json = new JSONObject();
			json.put("sortField", sortField.toString());
			json.put("sortOrder", sortOrder.toString());
			return json;
		}

		@Override
		public String toJSON() {
			boolean formatted = false;
			try {
				JSONObject obj = (JSONObject)toJSONObject();
				return obj.serialize(formatted);
			} catch (IOException e) {
				e.printStackTrace();
			}			
			return null;
		}

		public SortFieldParamValue getSortField() {
			return sortField;
		}
		
		public void setSortField(SortFieldParamValue sortField) {
			this.sortField = sortField;
		}
		
		public SortOrderParamValue getSortOrder() {
			return sortOrder;
		}

		public void setSortOrder(SortOrderParamValue sortOrder) {
			this.sortOrder = sortOrder;
		}
	}

}
