/*
 * Keeps a tree of categories in a Lucene index in the "category" subdirectory of a repository. It
 * creates, moves, flattens, merges and deletes categories, and computes counts over whole
 * subtrees. Each category record holds its parent id and the ids of its subcategories, so every
 * change to the structure rewrites both the child and the parent records it affects. Instance
 * methods use the shared reader and writer fields, so the store must first be opened with
 * createReaderWriter (or createWriter, then createReader). Failures go through error(), which
 * logs, closes the reader and throws CategoryAPIException.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryReader;
import com.ibm.spss.textanalytics.catbuilder.CategoryStoreUIDGenerator;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategory;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategoryReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class CategoryStoreTools {
	static final Logger logger = Logger.getLogger(CategoryStoreTools.class);
	
	/**
	 * The field is not final, but the pattern below reads its value only once, when the class is
	 * initialised, so changing it later does not change the pattern.
	 */
	public static String NEW_CAT_NAME  = "New Category";
	
	
	// matches a new category name, optionally followed by a number
	
	protected static String NEW_CATEGORY_NAME_PATTERN_STR = NEW_CAT_NAME + "\\s*(\\d*)";
	/**
	 * The group captures the digits after the name: "New Category 12" gives "12", and "New
	 * Category" gives an empty group.
	 */
	protected static Pattern NEW_CATEGORY_NAME_PATTERN;
	static{
		NEW_CATEGORY_NAME_PATTERN = Pattern.compile(NEW_CATEGORY_NAME_PATTERN_STR);
	}
	

	/**
	 * Null until createWriter runs, and set back to null by close(), so the next createWriter
	 * builds a new writer.
	 */
	protected CategoryWriterLucene writer;
	/**
	 * Shares the writer's IndexWriter when createReader runs after createWriter.
	 */
	protected CategoryReaderLucene reader;
	
	/**
	 * mkdirs also creates any missing parent directories. A path that already exists is accepted
	 * without further checks.
	 */
	public void ensureRepositoryExists(String storageDir) throws StorageException{
		File path = new File(storageDir);
		if(!path.exists()){
			if(!path.mkdirs()){
				throw new StorageException("Couldn't create directory: " + storageDir);
			}
		}
	}
	
	/**
	 * For repository "/data/repo" this checks "/data/repo/category". If that directory is missing
	 * it returns false without opening Lucene, and an IOException from the check becomes a
	 * StorageException.
	 */
	public static boolean categoryStoreIndexExists(String repository) throws StorageException{
		File dirPath = new File(repository + File.separatorChar + "category");
		if(!dirPath.exists()){
			return false;
		}
		try {
			Directory directory = FSDirectory.open(dirPath);
			return DirectoryReader.indexExists(directory);
		} catch (IOException e) {
			throw new StorageException("error while looking for index at " + dirPath + " : " + e);
		}	
	}
	
	/**
	 * Only the directory is made here. The index and its root record are created by
	 * createReaderWriter.
	 */
	public void ensureCategoryStoreExists(String storageDir) throws StorageException{
		ensureRepositoryExists(storageDir);
	}
	
	
	/**
	 * Does nothing if a writer already exists; in that case openMode is ignored and the existing
	 * writer keeps the mode it was opened with.
	 */
	public void createWriter(String storageDir, IndexWriterConfig.OpenMode openMode) throws StorageException{
        if (writer == null){
            writer = new CategoryWriterLucene(storageDir);
            writer.open(openMode);
        }
	}
	
	/**
	 * If there is no index, it either throws or builds a new one in CREATE mode, writes the root
	 * category and commits it, so the reader opened next can find "__ROOT__". The openMode
	 * argument is used only when an index already exists.
	 */
	public void createReaderWriter(String storageDir, IndexWriterConfig.OpenMode openMode, boolean createStoreIfNecessary) throws StorageException{
		if(!categoryStoreIndexExists(storageDir)){
			if(!createStoreIfNecessary){
				throw new StorageException("No Category Store index at in specified directory: " + storageDir);
			}
			else{
				ensureCategoryStoreExists(storageDir);
				createWriter(storageDir, IndexWriterConfig.OpenMode.CREATE);
				writer.createRootCategory();
				writer.commit();
			}
		}
		else{
			createWriter(storageDir, openMode);
		}
		// The reader is opened last so that it is tied to the writer created just above.
		createReader(storageDir);
	}
	
	public void createReader(String storageDir) throws StorageException{
        if (reader == null){
            reader = new CategoryReaderLucene(storageDir);
        }
    	// open() runs on every call, even when the reader object is reused. With a writer, the
    	// reader also sees the writer's changes not yet committed.
    	reader.open(writer == null ? null : writer.getIndexWriter());
	}
	
	/**
	 * Returns false if closing either one fails; the fields are then left unchanged.
	 */
	public boolean close(){
		try {
			if(reader != null){
				reader.close();	
			}
			if(writer != null){
				writer.close();
			}
			reader = null;
			writer = null;
			return true;
		} catch (StorageException e) {
			logger.error("Unable to close category store : " + e);
		}
		return false;
	}
	
	
	/**
	 * After the commit, forceMergeDeletes clears deleted documents out of the index. The writer
	 * must be open.
	 */
	public void commit() throws CategoryAPIException {
		try {
			writer.getIndexWriter().commit();
			writer.getIndexWriter().forceMergeDeletes();
		} catch (IOException e) {
			error("Unable to commit: " + e.getMessage());
		}
	}

	/**
	 * Converts the API config into a reader config and passes currentDepth through unchanged. A
	 * StorageException ends in error(), which throws, so a null is never returned because of a
	 * failure.
	 */
	protected CategoryInfo categoryTreeContents(String catUID, CategoryBuilderAPI.GetCategoriesConfig config, int currentDepth) throws CategoryAPIException{
		CategoryReader.CategoryConfig treeConfig = config.toReaderConfig();
		CategoryInfo cat = null;
		try {
			cat = reader.getCategoryTree(catUID, treeConfig, currentDepth);
		} catch (StorageException e) {
			error("Category retrieval error: " + e.getMessage());
		}
		return cat;
	}
	
	/**
	 * Same as above, but it starts from a category document that has already been loaded instead
	 * of from an id.
	 */
	protected CategoryInfo categoryTreeContents(CategoryReaderLucene.Doc_DocId doc_docId, CategoryBuilderAPI.GetCategoriesConfig config, int currentDepth) throws CategoryAPIException{
		CategoryReader.CategoryConfig treeConfig = config.toReaderConfig();
		CategoryInfo cat = null;
		try {
			cat = reader.getCategoryTree(doc_docId, treeConfig, currentDepth);
		} catch (StorageException e) {
			error("Category retrieval error: " + e.getMessage());
		}
		return cat;
	}

	
	/**
	 * The root is the fixed id "__ROOT__". A null argument throws NullPointerException.
	 */
	public static boolean isRootId(String catUID) {
		return catUID.equals("__ROOT__");
	}
	
	
	/**
	 * Always marks cat as not found and returns true. The assert runs only when assertions are
	 * enabled.
	 */
	protected boolean isNotFound(CategoryInfo cat)
			throws CategoryAPIException {
		String catUID = cat.getId();
		assert catUID != null && !catUID.isEmpty();
		logger.error("Category with id " + catUID + " not found");
		cat.setError(AbstractCategory.Error.CATEGORY_NOT_FOUND);
		return true;
	}

	/**
	 * Always throws, through error().
	 */
	protected void errorCategoryNotFound(String catUID)
			throws CategoryAPIException {
		String msg = "Category with id " + catUID + " not found";
		error(msg);
	}


	/**
	 * Closes the reader but not the writer, and ignores any failure to close. It always ends by
	 * throwing, so code placed after a call to it does not run.
	 */
	protected void error(String msg) throws CategoryAPIException {
		logger.error(msg);
		try {
			if (reader != null)
				reader.close();
		} catch (StorageException closeE) {
			// ignored; the original error is reported below
		}
		throw new CategoryAPIException(msg);
	}

	/**
	 * Returns the category only when its parent is the root; otherwise it returns null.
	 */
	protected CategoryInfo getTopLevelCat(String catUID) throws StorageException {
		CategoryInfo cat = reader.getCategory(catUID);
		if(isRootId(cat.getParentId())){
			return cat;
		}
		else{
			return null;
		}
	}
	
	
	/**
	 * Uses the tree's own parent id, whereas writeOrUpdateCategoryTree below looks up the parent
	 * record first.
	 */
	protected void updateCategoryTree(AbstractCategory categoryTree) throws CategoryAPIException {
		assert categoryTree.getId() != null;
		try {
			writer.writeOrUpdateCategoryTree(categoryTree, categoryTree.getParentId());
		} catch (StorageException e) {
			error(e.getMessage());
		}
	}

	protected void writeOrUpdateCategoryTree(AbstractCategory categoryTree, String parentCategoryId) throws CategoryAPIException {
		try {
			CategoryInfo parentCat = reader.getCategory(parentCategoryId);
			writer.writeOrUpdateCategoryTree(categoryTree, parentCat);
		} catch (StorageException e) {
			error(e.getMessage());
		}
	}
	
	/**
	 * A null or empty parent is treated as the root. The clash is reported as a return value, with
	 * null meaning no clash, instead of as an exception.
	 */
	protected AbstractCategory.Error checkForNameClash(String parentId, String categoryName) throws StorageException {
		if(parentId == null || parentId.isEmpty()){
			parentId = "__ROOT__";
		}
		if(reader.hasSubcategoryName(parentId, categoryName)){
			logger.error("Parent category already has subcategory with name: " + categoryName);
			return AbstractCategory.Error.DUPLICATE_CATEGORY_NAME;
		}
		return null;
	}
	
	/**
	 * Sets the error on cat itself, so the caller can return or keep cat with the reason attached.
	 */
	protected boolean hasMissingNameError(CategoryInfo cat) throws StorageException {
		String name = cat.getName();
		if(name == null || name.isEmpty()){
			cat.setError(AbstractCategory.Error.MISSING_CATEGORY_NAME);
			logger.error("Missing category name: " + cat.getId());
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Unlike checkForNameClash, a sibling with the same id does not count. For example, if
	 * category A named "x" under P is checked again with the same name, the match is A itself and
	 * the result is false.
	 */
	public boolean hasNameClash(CategoryInfo cat) throws StorageException {
		String parentId = cat.getParentId();
		if(parentId == null || parentId.isEmpty()){
			parentId = "__ROOT__";
		}
		CategoryInfo subcat = reader.getSubcategoryWithName(parentId, cat.getName());
		if(subcat != null && !subcat.getId().equals(cat.getId())){ 
			logger.error("Parent category already has subcategory with name: " + cat.getName());
			cat.setError(AbstractCategory.Error.DUPLICATE_CATEGORY_NAME);
			return true;
		}
		else{
			return false;
		}
	}

	
	/**
	 * When the parent is missing, the error is set on cat and null is returned instead of
	 * throwing.
	 */
	protected CategoryInfo getParentCategory(CategoryInfo cat) throws StorageException {
		String parentId = cat.getParentId();
		if(parentId == null || parentId.isEmpty()){
			parentId = "__ROOT__";
		}
		CategoryInfo parentCat = reader.getCategory(parentId);
		if(parentCat == null){
			logger.error("Parent category  " + parentId + " for category " + cat.getName() + " does not exist");
			cat.setError(AbstractCategory.Error.PARENT_CATEGORY_NOT_FOUND);
			return null;
		}
		return parentCat;
	}
	
	
	/**
	 * The checks run in this order: parent exists, name present, then the optional clash check.
	 * The first one that fails returns the unsaved cat with its error set, and nothing is written.
	 */
	protected CategoryInfo createCategory(String name, boolean checkForNameClash, String parentId, String label, String code,
			String annotation, List<String> descriptors) throws CategoryAPIException {
		
		String newId = CategoryStoreUIDGenerator.makeUID();
		CategoryInfo cat = new CategoryInfo();
		List<String> subcatIds = null;

		
		try {
			if(parentId == null || parentId.isEmpty()){
				parentId = "__ROOT__";
			}
			// Replaces the placeholder made above. The new category starts with no subcategories.
			cat = new CategoryInfo(newId, name, parentId, annotation, descriptors, subcatIds);
			
			CategoryInfo parentCat = getParentCategory(cat);
			if(parentCat == null){
				return cat;
			}
			
			if(hasMissingNameError(cat)){
				return cat;
			}
			
			if(checkForNameClash && hasNameClash(cat)){
				return cat;
			}

			// Null descriptors count as 0. The subcategory count is always 0 here, because
			// subcatIds stays null.
			cat.setNbDescriptors(descriptors == null ? 0 : descriptors.size());
			cat.setNbSubcats(subcatIds == null ? 0 : subcatIds.size());
			// The child is written before the parent's list of subcategory ids is updated to
			// include it.
			writer.write(cat);
			
			parentCat.addSubcatId(cat.getId());
			writer.update(parentCat);
			
		} catch (StorageException e) {
			error("Unable to create the category:" + e.getMessage());
		}
		return cat;
	}

	/**
	 * Walks the subtree depth first and gathers descriptors into topCat. Level 0 copies its
	 * identity from the starting document; deeper levels are only added to catIdsToDelete. For
	 * example, with A, its child B and B's child C, topCat takes A's name, id and parent, plus the
	 * descriptors of A, B and C, and the delete set becomes {B, C}. Nothing is written to the
	 * index here, and a missing document is skipped.
	 */
	protected void flatten(String catUID, CategoryInfo topCat, int level, Set<String> catIdsToDelete) throws CategoryAPIException {
		try {
			CategoryReaderLucene.Doc_DocId doc_docId = reader.getCategoryDoc(catUID);
			if(doc_docId != null) {
				Document doc = doc_docId.doc;
				int docId = doc_docId.docId;
				if(level == 0){
					String name = doc.get("name");
					topCat.setName(name);
					topCat.setId(doc.get("id"));
					topCat.setParentId(doc.get("parentId"));
				}
				else{
					catIdsToDelete.add(catUID);
				}
				for(String descriptor: reader.getDescriptors(doc_docId.doc)){
					topCat.addDescriptor(descriptor);
				}

				List<String> subcatIds = reader.getSubcatIds(doc_docId.doc);
				for (String subcatId: subcatIds){
					flatten(subcatId, topCat, level+1, catIdsToDelete);
				}
				
			}
		} catch (StorageException e) {
			error("Unable to delete:" + e.getMessage());
		}
		
	}
	
	/**
	 * Only categories that fail are added to the result, each as a placeholder CategoryInfo
	 * carrying the error, so an empty list means every category was moved. A null target means the
	 * root, but an empty string is used as it is.
	 */
	protected List<CategoryInfo> move(List<String> catUIDs, String targetParentUID) throws StorageException {
		List<CategoryInfo> movedCats = new ArrayList<CategoryInfo>();
		
		if(targetParentUID == null){
			targetParentUID = "__ROOT__";
		}
		
		CategoryInfo parentAfterMove = reader.getCategory(targetParentUID);
		if(parentAfterMove == null){
			logger.error("Category with id " + targetParentUID + " not found");
			CategoryInfo cat = new CategoryInfo();
			cat.setError(AbstractCategory.Error.PARENT_CATEGORY_NOT_FOUND);
			movedCats.add(cat);
			return movedCats;
		}
		// Groups the ids to remove by their old parent, so each old parent is read and rewritten
		// once after the loop. For example, moving A and B out of P gives {P: {A, B}}.
		Map<String, Set<String>> parentBeforeMoveIds2subcatIds = new HashMap<String, Set<String>>();
		
        for (String catUID : catUIDs)
        {
        	CategoryInfo cat = reader.getCategory(catUID);
        	if(cat == null){
        		logger.error("Category with id " + catUID + " not found");
        		cat = new CategoryInfo();
        		cat.setError(AbstractCategory.Error.CATEGORY_NOT_FOUND);
        		movedCats.add(cat);
        		continue;
        	}
        	// This check does not exclude the category itself, unlike hasNameClash.
        	AbstractCategory.Error duplicateNameError =  checkForNameClash(targetParentUID, cat.getName());
    		if(duplicateNameError != null){
    			logger.error("Can't move category " + cat.getName() + ".  It has same name as an existing category in parent category " + parentAfterMove.getName());
    			cat = new CategoryInfo();
    			cat.setError(duplicateNameError);
    			movedCats.add(cat);
    		}
    		else{
	        	String parentBeforeMoveUID = cat.getParentId();
	        	if(parentBeforeMoveUID != null){
	        		Set<String> subcatIdsToRemove = parentBeforeMoveIds2subcatIds.get(parentBeforeMoveUID);
	        		if(subcatIdsToRemove == null){
	        			subcatIdsToRemove = new HashSet<String>();
	        			parentBeforeMoveIds2subcatIds.put(parentBeforeMoveUID, subcatIdsToRemove);
	        		}
	        		subcatIdsToRemove.add(catUID);
	        	}
	        	cat.setParentId(targetParentUID);
	    		writer.update(cat);
	    		parentAfterMove.addSubcatId(cat.getId());
    		}
		}
        
   		// The target parent is written once, after all of its new subcategory ids have been added.
   		writer.update(parentAfterMove);
		for (String parentIdBeforeMove: parentBeforeMoveIds2subcatIds.keySet()){
			Set<String> subcatsToRemove = parentBeforeMoveIds2subcatIds.get(parentIdBeforeMove);
			CategoryInfo parentBeforeMove = reader.getCategory(parentIdBeforeMove);
			
			for(String subcatIdToRemove: subcatsToRemove){
				parentBeforeMove.removeSubcatId(subcatIdToRemove);
			}
			writer.update(parentBeforeMove);
		}
		return movedCats;
	}
	
	/**
	 * The not-found cases go through errorCategoryNotFound, which throws, so they end in a
	 * CategoryAPIException. A move is done in three steps: remove the id from the old parent,
	 * rewrite the child, then add the id to the new parent.
	 */
	protected CategoryInfo move(String catUID, String targetParentUID) throws CategoryAPIException {
		CategoryInfo cat = null;
		try {
			cat = reader.getCategory(catUID);
			if(cat == null){
				errorCategoryNotFound(catUID);
				cat = new CategoryInfo();
				cat.setError(AbstractCategory.Error.CATEGORY_NOT_FOUND);
				return cat;
			}
			
			String parentIdBeforeMove = cat.getParentId();
			
			CategoryInfo parentAfterMove = reader.getCategory(targetParentUID);
			if(parentAfterMove == null){
				errorCategoryNotFound(targetParentUID);
				cat = new CategoryInfo();
				cat.setError(AbstractCategory.Error.PARENT_CATEGORY_NOT_FOUND);
				return cat;
			}
			
            AbstractCategory.Error duplicateNameError = checkForNameClash(targetParentUID, cat.getName());
    		if(duplicateNameError != null){
    			logger.error("Can't move category " + cat.getName() + ".  It has same name as an existing category in parent category " + parentAfterMove.getName());
    			cat = new CategoryInfo();
    			cat.setError(duplicateNameError);
    			return cat;
    		}
			
			// A category with a null parent has no old parent record to update.
			if(parentIdBeforeMove != null){
				CategoryInfo parentBeforeMove = reader.getCategory(parentIdBeforeMove);
				parentBeforeMove.removeSubcatId(catUID);
				writer.update(parentBeforeMove);
			}
			
			cat.setParentId(targetParentUID);
			writer.update(cat);
			
			parentAfterMove.addSubcatId(cat.getId());
			writer.update(parentAfterMove);
			
		} catch (StorageException e) {
			error("Unable to move categories: " + e.getMessage());
			// unreachable
		}
		return cat;
	}
	
    /**
     * Computes the counts after visiting the children. nbDescriptors is the number of terms in
     * this document's "descriptors" term vector, so repeated terms count once. nbDescriptorsR adds
     * the counts of all descendants: for example, A with 2 descriptors and a child B with 3 gives
     * A a total of 5. Returns null if catUID has no document.
     */
    protected CategoryInfo computeStatisticsR(String catUID) throws StorageException {
    	try {
			CategoryReaderLucene.Doc_DocId doc_docId = reader.getCategoryDoc(catUID);
			if(doc_docId == null){
				return null;
			}
	    	CategoryInfo cat = reader.getCategoryIdentity(doc_docId.doc);
	    	
	    	Terms descriptors = reader.getIndexReader().getTermVector(doc_docId.docId, "descriptors");
	    	int nbDescriptors = 0;
	    	if(descriptors != null){
	    		nbDescriptors = (int) descriptors.size();
	    	}
	    	
	    	int nbSubcats = 0;
	    	int nbSubcatsR = 0;
	    	int nbDescriptorsR = nbDescriptors;
	    	Terms subCatIds = reader.getIndexReader().getTermVector(doc_docId.docId, "subcatIds");
	    	if(subCatIds != null){
		    	// Each term in the "subcatIds" vector is the id of a child, which is visited
		    	// recursively.
		    	TermsEnum subCatIdsIt = subCatIds.iterator(null);
		    	BytesRef subCatId;
	    		while ((subCatId = subCatIdsIt.next()) != null) {
        			CategoryInfo subcat = computeStatisticsR(subCatId.utf8ToString());
        			nbSubcats++;
        			nbDescriptorsR += subcat.getNbDescriptorsR();
        			nbSubcatsR += subcat.getNbSubcatsR();
	    		}
	    	}
	    	cat.setNbDescriptorsR(nbDescriptorsR);
			cat.setNbDescriptors(nbDescriptors);
	    	cat.setNbSubcats(nbSubcats);
			cat.setNbSubcatsR(nbSubcatsR);
	
	    	return cat;
    	}
        catch (IOException e)
        {
            throw new StorageException(e);
        }
	}

	/**
	 * Reads the tree from the fixed root id, starting at depth 0.
	 */
	public CategoryInfo getRootCategory(CategoryBuilderAPI.GetCategoriesConfig config) throws CategoryAPIException {
		return categoryTreeContents("__ROOT__", config, 0);
	}


	/**
	 * Opens the store, creating it if needed, and always closes it in the finally block.
	 * Categories that fail the name checks are skipped, but they stay in the returned list with
	 * their error set. The parent is updated once, after the loop.
	 */
	protected List<CategoryInfo> createCategoriesWithSameParent(String repository,
			String parentId,
			List<CategoryInfo> categoriesToCreate) throws CategoryAPIException {

		if(parentId.isEmpty()){
			parentId = "__ROOT__";
		}
		try {
			createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
			
			// get parent
			CategoryInfo parentCat = reader.getCategory(parentId);
			if(parentCat == null){
				errorCategoryNotFound(parentId);
				return Collections.emptyList();
			}
			
			for(CategoryInfo cat: categoriesToCreate){
				if(hasMissingNameError(cat)){
					continue;
				}
				if(hasNameClash(cat)){
					continue;
				}
				writer.writeOrUpdateCategoryTree(cat, parentId);
				parentCat.addSubcatId(cat.getId());
			}
			
			writer.update(parentCat);
			
		} catch (StorageException e) {
			error("Unable to create categories:" + e.getMessage());
			return categoriesToCreate;
		}
		finally{
			close();
		}
		return categoriesToCreate;
	}
	
	
	/**
	 * Requires the reader and writer to be open. It reads serialized trees in order and stops
	 * after getMaxTopLevelCats trees have been stored. A tree whose name matches an existing
	 * subcategory of startCategory is either skipped, which does not count toward the limit, or
	 * merged with that subcategory, whose old tree is then queued for deletion.
	 */
	public CategoryBuilderAPI.BuildCategoriesResult writeSerializedCategoriesToCategoryStore(String repository, CategoryBuilderAPI.CategoryParams params, CategoryInfo startCategory) throws CategoryAPIException{
		assert startCategory.getId() != null;
		String startCategoryId = startCategory.getId();
		int nbCatsStored = 0;
		try{
			SerializedCategoryReader serializedCategoryReader = new SerializedCategoryReader(repository);
			serializedCategoryReader.open();		
			Iterator<SerializedCategory> it = serializedCategoryReader.iterator();
			int nbTopLevelCats = 0;
			List<String> categoryTreesToDelete = new ArrayList<String>();
			while(it.hasNext() && nbTopLevelCats < params.getMaxTopLevelCats()){
				SerializedCategory serializedCategory = it.next();
				Category_MR categoryTree = Category_MR.deserialize(serializedCategory.getSerializedCategoryTree());
				String categoryName = categoryTree.getName();

				CategoryInfo existingCategory = reader.getSubcatNamed(startCategory.getId(), categoryName);
				if(existingCategory != null){
					if(!params.isMergeCategories()){
						continue;
					}
					else{
						CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig();
						CategoryInfo existingCategoryTree = categoryTreeContents(existingCategory.getId(), config, 0);
						Category_MR existingCategoryTree_MR = new Category_MR(existingCategoryTree);
						categoryTree.merge(existingCategoryTree_MR, params);
						categoryTreesToDelete.add(existingCategoryTree_MR.getId());
					}
				}
				addAnnotationsR(params, categoryTree);
				writer.writeOrUpdateCategoryTree(categoryTree, startCategoryId);
				startCategory.addSubcatId(categoryTree.getId());
				// Counts the tree's root plus all of its descendants. For example, a tree with 3
				// descendants adds 4 here and 1 to nbTopLevelCats.
				nbCatsStored += categoryTree.calculateNbSubcatsR() + 1;

				nbTopLevelCats++;		
			}
			writer.update(startCategory);

			serializedCategoryReader.close();
			// Old trees are deleted only after the merged trees and startCategory have been
			// written. Each deleteCategory call reopens the store and closes it, so the store is
			// closed afterwards if any tree was merged.
			for(String catId: categoryTreesToDelete){
				deleteCategory(repository, catId);
			}
			return new CategoryBuilderAPI.BuildCategoriesResult(nbTopLevelCats, nbCatsStored);

		}
		catch(StorageException e){
			throw new CategoryAPIException(e);
		}
		catch(IOException e){
			throw new CategoryAPIException(e);
		}
		catch(DescriptorParseException e){
			throw new CategoryAPIException(e);
		} catch (CategoryBuilderException e) {
			throw new CategoryAPIException(e);
		}
	}
	
	/**
	 * Text for annotations; addAnnotationsR puts the current date in front of it.
	 */
	public static String createCategoriesByLinguisticsAnnoation_en = "Created from Create Categories By Linguistics";
	public static String createCategoriesByFrequency_en = "Created from Create Categories By Frequency";
	
	/**
	 * The frequency flag decides which text is used. The result is passed to setAnnotationR on the
	 * tree.
	 */
	private void addAnnotationsR(CategoryBuilderAPI.CategoryParams params, Category_MR categoryTree) {
		String dateString = TimeUtil.getCurrentDate();
		String annotation = null; 
		if(params.createCategoriesByFrequency()){
			annotation = dateString + " " + createCategoriesByFrequency_en;  
		}
		else{
			annotation = dateString + " " + createCategoriesByLinguisticsAnnoation_en;  
		}
		categoryTree.setAnnotationR(annotation);
	}
	
	
	/**
	 * Opens in APPEND mode; if a writer is already open, that writer is reused and its mode is
	 * kept. It removes the id from the parent's list, deletes every descendant, then deletes the
	 * category itself, and always closes the store. If catUID has no document, nothing is changed.
	 */
	protected void deleteCategory(String repository, String catUID) throws CategoryAPIException {
		try {
			createReaderWriter(repository, IndexWriterConfig.OpenMode.APPEND, true);
		
	    	
	    	CategoryReaderLucene.Doc_DocId doc_DocId = reader.getCategoryDoc(catUID);
	    	
	    	if(doc_DocId != null){

	    		CategoryInfo cat = reader.getCategoryIdentity(doc_DocId.doc);
	    		
	    		
	    		// delete reference to self in parent
	    		String parentId = cat.getParentId();
	    		if(parentId != null){
		    		CategoryInfo parent = reader.getCategory(parentId);
		    		parent.removeSubcatId(catUID);
		    		writer.update(parent);
	    		}
	    		

	    		// delete self and subcategories
	    		List<String> subcatIds = reader.getSubcatIdsR(doc_DocId);
	    		for (String subcatId: subcatIds){
		    		writer.delete(subcatId);
	    		}
	    		writer.delete(catUID);
	    		
	    		
	    	}
			
		} catch (IOException e) {
			error("Unable to delete:" + e.getMessage());
		} catch (StorageException e) {
			error("Unable to delete:" + e.getMessage());
		}
		finally{
			close();
		}
		
	}
	
}
