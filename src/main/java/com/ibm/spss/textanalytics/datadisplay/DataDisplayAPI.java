package com.ibm.spss.textanalytics.datadisplay;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * API for displaying Documents associated to Categories and/or Descriptors (concepts,
 * externals, Lead-terms, types and facets) 
 * by using the {@link ExtractionIndices}
 * <p>
 * The data returned is displayed into the Category Builder's Document View aka DDV
 * <p>  
 * Based on {@link ExtractionIndexSearcherLucene}
 *
 */
public interface DataDisplayAPI {
	
	/**
	 * Special ID for the "All Documents" category in the extraction indices
	 */
	public static final String ALLDOCUMENTS_CATEGORY_ID = "__ROOT__";
	/**
	 * The path for the "All Documents" category in the extraction indices
	 */
	public static final String ALLDOCUMENTS_CATEGORY_PATH = "";
	/**
	 * Special ID for the "uncategorized documents" category in the extraction indices
	 */
	public static final String UNCATEGORIZED_CATEGORY_ID = "__UNCAT__";
	/**
	 * The path for the "uncategorized documents" category in the extraction indices
	 */
	public static final String UNCATEGORIZED_CATEGORY_PATH = "__UNCAT__";
	/**
	 * Special ID for the "no-concepts extracted categories" in the extraction indices
	 */
	public static final String NOCONCEPTSEXTRACTED_CATEGORY_ID = "__NOCON__";
	/**
	 * The path for the "no-concepts extracted categories" in the extraction indices
	 */
	public static final String NOCONCEPTSEXTRACTED_CATEGORY_PATH = "__NOCON__";
	
	/**
	 * Table View options for the Data display window
	 *
	 */
	public static class DataDisplaySortConfig {
		/**
		 * These constant names are written out by toProperties and toJSONObject and read back with
		 * valueOf, so renaming one breaks configs that were already saved.
		 */
		public static enum Order {ascending,descending};
		/**
		 * NONE is the default and stands for no sort field; the other names are persisted the same
		 * way as Order.
		 */
		public static enum Field {document,documentUserId,category,nbCategory,relevance,NONE};
		
		/**
		 * Defaults apply to a no-arg config and to any key missing from a Properties source.
		 */
		Field sortField = Field.NONE;
		Order sortOrder = Order.descending;
				
		public Field getSortField() {
			return sortField;
		}
		public void setSortField(Field sortField) {
			this.sortField = sortField;
		}
		public Order getSortOrder() {
			return sortOrder;
		}
		public void setSortOrder(Order sortOrder) {
			this.sortOrder = sortOrder;
		}
		
	}
	/**
	 * General configuration options for the Data display window
	 *
	 */
	public static class DataDisplayConfig extends DataDisplaySortConfig implements JSONable {
		/**
		 * Persisted by name just like the sort enums. OR is the default, and isOR tests for it.
		 */
		public static enum Operator {OR,AND};
		
		/**
		 * Both flags default to true, and operator defaults to OR.
		 */
		boolean showCategories = true;
		boolean showRelevance = true;
		Operator operator = Operator.OR;
		
		/**
		 * Keeps every field default: OR, both flags on, no sort field, descending.
		 */
		public DataDisplayConfig() {}
		
		public boolean isShowCategories() {
			return showCategories;
		}
		public void setShowCategories(boolean showCategories) {
			this.showCategories = showCategories;
		}
		public Operator getOperator() {
			return operator;
		}
		public boolean isOR() {
			return (operator==Operator.OR);
		}
		public void setOperator(Operator operator) {
			this.operator = operator;
		}
		
		public boolean isShowRelevance() {
			return showRelevance;
		}
		public void setShowRelevance(boolean showRelevance) {
			this.showRelevance = showRelevance;
		}
		
		
		/**
		 * Only keys that are present override the defaults. An unknown enum name throws
		 * IllegalArgumentException from valueOf. Any boolean text other than "true", ignoring
		 * case, becomes false.
		 */
		public DataDisplayConfig(Properties props) {

			String value = props.getProperty("operator");
			if (value!=null) {
				operator = Operator.valueOf(value);
			}
			
			value = props.getProperty("showCategories");
			if (value!=null) {
				showCategories = Boolean.parseBoolean(value);
			}
			value = props.getProperty("showRelevance");
			if (value!=null) {
				showRelevance = Boolean.parseBoolean(value);
			}
			
			value = props.getProperty("sortField");
			if (value!=null) {
				sortField = Field.valueOf(value);
			}
			value = props.getProperty("sortOrder");
			if (value!=null) {
				sortOrder = Order.valueOf(value);
			}
						
		}
		
		/**
		 * Unlike the Properties constructor, every key is required here. A missing operator,
		 * sortField or sortOrder makes valueOf throw, and a missing flag parses as false. Values
		 * must be JSON strings, as toJSONObject writes them; a JSON boolean would fail the String
		 * cast.
		 */
		public DataDisplayConfig(JSONObject props) {		
			operator = Operator.valueOf((String)props.get("operator"));
			showCategories = Boolean.parseBoolean((String)props.get("showCategories"));
			showRelevance = Boolean.parseBoolean((String)props.get("showRelevance"));
			sortField = Field.valueOf((String)props.get("sortField"));
			sortOrder = Order.valueOf((String)props.get("sortOrder"));
		}
		
		/**
		 * Writes the same five keys that the Properties constructor reads, so the result
		 * round-trips through it.
		 */
		public Properties toProperties() {
			Properties props = new Properties();
			props.setProperty( "operator", operator.toString());
			props.setProperty( "showCategories", Boolean.toString(showCategories));
			props.setProperty( "showRelevance", Boolean.toString(showRelevance));
			
			props.setProperty( "sortField", sortField.toString());
			props.setProperty( "sortOrder", sortOrder.toString());
								
			return props;
		}
		
		@Override
		public JSONable fromJSON(Object json) {
			// Ignores this instance and builds a new config from the given JSONObject.
			return new DataDisplayConfig((JSONObject) json);
		}
	    
		@Override
		public String toJSON() {
			// Callers get null if serialization throws; the stack trace is only printed.
			JSONObject json = (JSONObject) this.toJSONObject();
			try {
				return json.serialize(false);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public Object toJSONObject() {
			JSONObject props = new JSONObject();
		 
			// Booleans are stored as strings because the JSON constructor casts each value to
			// String before parsing it.
			props.put( "showCategories", Boolean.toString(showCategories));
			props.put( "showRelevance", Boolean.toString(showRelevance));
			props.put( "operator", operator.toString());
			
			props.put( "sortField", sortField.toString());
			props.put( "sortOrder", sortOrder.toString());
								
			return props;
		}
		
	}
	
	/**
	 * Get the pageNum <==> [1..n] determined by ResultPage, documents on all the categories listed and their ancestors 
	 * if requested using ResultConfig</br>
	 * aka. <b>"DDV on Entire Categories"</b>
	 * @param config for Data Display and Table View
	 * @param indexReader of the LeadTerm index to update the categoryCount {@link CatTermGroupDisplay#createCategoryCountMap}</br>
	 *  Can be null then the LeadTerm index won't be updated.
	 * @return fists page of results in a PagedResult
	 * @throws DataDisplayAPIException 
	 */
	PagedResult<DocInfoWithCats> getMatchingDocInfoForCategories(String repository, DataDisplayConfig config, List<String> categoryIds, int _pageNum, int _perPage, ExtractionIndexReaderLucene indexReader) throws DataDisplayAPIException;

	/**
	 * Get the pageNum <==> [1..n] determined by ResultPage, documents on all the descriptor(s) listed and their ancestors 
	 * if requested using ResultConfig</br>
	 * aka. <b>DDV on partial Categories</b>
	 * @param config for Data Display and Table View
	 * @return first page of results in a PagedResult        
	 * @throws DataDisplayAPIException 
	 */
	PagedResult<DocInfoWithCats> getMatchingDocInfoForDescriptors(String repository, DataDisplayConfig config, String descriptorType, List<String> inputElements, int _pageNum, int _perPage, ExtractionIndexReaderLucene indexReader) throws DataDisplayAPIException;

	/**
	 * Get the pageNum <==> [1..n] determined by ResultPage, documents on all the terms listed and their ancestors 
	 * if requested using ResultConfig</br>
	 * aka. <b>DDV on concepts</b>
	 * @param config for Data Display and Table View
	 * @return first page of results in a PagedResult        
	 * @throws DataDisplayAPIException 
	 */
	PagedResult<DocInfoWithCats> getMatchingDocInfoForTerms(String repository, DataDisplayConfig config, Collection<String> term_uids, int _pageNum, int _perPage) throws DataDisplayAPIException;

	/**
	 * Get the pageNum <==> [1..n] determined by ResultPage, documents on all the types listed and their ancestors 
	 * if requested using ResultConfig</br>
	 * aka. <b>DDV on partial Categories</b>
	 * @param config for Data Display and Table View
	 * @return first page of results in a PagedResult        
	 * @throws DataDisplayAPIException 
	 */
	PagedResult<DocInfoWithCats> getMatchingDocInfoForTypes(String repository, DataDisplayConfig config, Collection<String> typesList, int _pageNum, int _perPage) throws DataDisplayAPIException;

	/**
	 * Get the pageNum <==> [1..n] determined by ResultPage, documents on all the Lead-terms listed and their ancestors 
	 * if requested using ResultConfig</br>
	 * aka. <b>DDV on concepts</b>
	 * @param config for Data Display and Table View
	 * @return first page of results in a PagedResult        
	 * @throws DataDisplayAPIException 
	 */
	PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTerms(String repository, DataDisplayConfig config, Collection<String> term_uids, int _pageNum, int _perPage) throws DataDisplayAPIException;

	/**
	 * Get the pageNum <==> [1..n] determined by ResultPage, documents on all the Lead-types listed and their ancestors 
	 * if requested using ResultConfig</br>
	 * aka. <b>DDV on concepts</b>
	 * @param config for Data Display and Table View
	 * @return first page of results in a PagedResult        
	 * @throws DataDisplayAPIException 
	 */
	PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTypes(String repository, DataDisplayConfig config, Collection<String> typesList, int _pageNum, int _perPage) throws DataDisplayAPIException;

	/**
	 * Get the document text for one document on the category specifed.
	 * @param selectedCatUIDs
	 * @return the doc text
	 * @throws DataDisplayAPIException 
	 */
	String getDocumentTextForCategories(String repository, List<String> selectedCatUIDs, int DocIdx) throws DataDisplayAPIException;

	/**
	 * Get the document text for one document on the partial categories specified.
	 * @param DocIdx
	 * @param selectedTLUIDs
	 * @return doc text
	 * @throws DataDisplayAPIException 
	 */
	String getDocumentTextForDescriptors(String repository, List<String> selectedTLUIDs, int DocIdx) throws DataDisplayAPIException;

	/**
	 * Get the document text for one document on the partial categories specified.
	 * @param selectedTLUIDs
	 * @param docidx
	 * @return the doc text
	 * @throws DataDisplayAPIException 
	 */
	String getDocumentTextForTerms(String repository, List<String> selectedTLUIDs, int docidx) throws DataDisplayAPIException;

	/**
	 * Get the document text for one document on the partial categories specified.
	 * @param selectedTLUIDs
	 * @param DocIdx
	 * @return the doc text
	 * @throws DataDisplayAPIException 
	 */
	String getDocumentTextForTypes(String repository, List<String> selectedTLUIDs, int DocIdx) throws DataDisplayAPIException;

	/**
	 * Get the document text for one document on the partial categories specified.
	 * @param selectedTLUIDs
	 * @param DocIdx
	 * @return the doc text
	 * @throws DataDisplayAPIException 
	 */
	String getDocumentTextForTLTerms(String repository, List<String> selectedTLUIDs, int DocIdx) throws DataDisplayAPIException;
	
	/**
	 * Get the document text for one document on the partial categories specified.
	 * @param selectedTLUIDs
	 * @param DocIdx
	 * @return the doc text
	 * @throws DataDisplayAPIException 
	 */
	String getDocumentTextForTLTypes(String repository, List<String> selectedTLUIDs, int DocIdx) throws DataDisplayAPIException;
	
	
}
