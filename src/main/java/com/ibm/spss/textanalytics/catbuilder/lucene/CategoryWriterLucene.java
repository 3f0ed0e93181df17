package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryStoreUIDGenerator;
import com.ibm.spss.textanalytics.catbuilder.CategoryWriter;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.lucene.ListAnalyzer;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Lucene implementation of CategoryStore writer.
 * 
 * This store relies on Lucene indexing engine to save Category definitions in an internal file-base.
 *
 */
public class CategoryWriterLucene extends StorageManagerLucene implements CategoryWriter {

	/**
	 * Lucene writer handle
	 */
	private IndexWriter writer;
	
	/**
	 * Separator char to use in listing some string fields
	 */
	public static final char LIST_SEPARATOR_CHAR = ',';
	
	/**
	 * Lucene per-document analysers
	 */
	private ListAnalyzer literalsAnalyser, ruleLiteralsAnalyser, wildCardAnalyser;

	
	/**
	 * Lucene's fieldtype to mark a field to be probed by listing its values (used to search literals)
	 */
	private static FieldType termVectorFieldType = new FieldType();
	static {
		// Term vectors are stored so the literal values of one document can be listed back from
		// that document alone.
		termVectorFieldType.setIndexed(true);
		termVectorFieldType.setStored(true);
		termVectorFieldType.setTokenized(true);
		termVectorFieldType.setStoreTermVectors(true);
	}
	
	/**
	 * Used only when a category carries no parsed descriptor expressions.
	 */
	private DescriptorParser descriptorParser = new DescriptorParser();
	
	/**
	 * Constructor for the category store using Lucene to save a Category structure.
	 * The underlying Lucene directory is created on top of the folder specified
	 * in the Category store path /Store root/category
	 * The directory is initialised along the open() call.
	 * @param storePath path for the store root.
	 */
	public CategoryWriterLucene(String storePath) throws StorageException {
		super();
		setStoragePath(storePath);
		this.writer = null;
	}
	
	public IndexWriter getIndexWriter() {
		return this.writer;
	}
	
	
	@Override
	public void open() throws StorageException {
		// CREATE discards any index already present in the category folder.
		open(IndexWriterConfig.OpenMode.CREATE);
	}
	
	/**
	 * The category index always lives in the "category" subfolder of the store root.
	 */
	File makeDirPath() {
		File dirPath = new File(getStoragePath() + File.separatorChar +  "category");
		return dirPath;
	}

	/**
	 * True only if the category folder exists and holds a file whose name starts with "segment"; a
	 * missing folder gives false.
	 */
	public boolean hasSegmentFiles() {
		File dirPath = makeDirPath();
		if (dirPath.exists() && dirPath.isDirectory()) {
			for (String fileName : dirPath.list()) {
				if (fileName.startsWith("segment")) {
					return true;
				}	
			}
			return false;
		} else {
			return false;
		}
	}
	/**
	 * Open the store for write with specified open mode.
	 * @param openMode Lucene open mode used for the index writer
	 * @throws StorageException
	 */
	public void open (IndexWriterConfig.OpenMode openMode) throws StorageException {
		try {
			File dirPath = makeDirPath();
			Directory dir = FSDirectory.open(dirPath);

			// These three analysers are kept as fields because writeLiterals loads them with one
			// document's values just before that document is indexed.
			this.literalsAnalyser = new ListAnalyzer();
			this.ruleLiteralsAnalyser = new ListAnalyzer();
			this.wildCardAnalyser = new ListAnalyzer();
			Map<String,Analyzer> analyzerPerField= new HashMap<String, Analyzer>();
			// Keyword analysis keeps each of these values as one exact term, so Term("id", ...)
			// lookups in update and delete match whole ids.
			analyzerPerField.put("name", new KeywordAnalyzer());
			analyzerPerField.put("id", new KeywordAnalyzer());
			analyzerPerField.put("parentId", new KeywordAnalyzer());
			analyzerPerField.put("annotation", new KeywordAnalyzer());
			analyzerPerField.put("creationTime", new KeywordAnalyzer());
			analyzerPerField.put("modificationTime",new KeywordAnalyzer());
			analyzerPerField.put("label", new KeywordAnalyzer());
			analyzerPerField.put("code", new KeywordAnalyzer());
			// Descriptors are split into words so single words inside them can be searched.
			analyzerPerField.put("descriptors", new StandardAnalyzer(Version.LUCENE_47));
			analyzerPerField.put("subcatIds", new KeywordAnalyzer());
			analyzerPerField.put("literals", this.literalsAnalyser);
			analyzerPerField.put("ruleLiterals", this.ruleLiteralsAnalyser);
			analyzerPerField.put("wildcards", this.wildCardAnalyser);
			// Fields not listed here fall back to keyword analysis.
			PerFieldAnalyzerWrapper aWrapper = new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerPerField);

			IndexWriterConfig iwc = new IndexWriterConfig(LUCENE_VERSION, aWrapper);
			iwc.setOpenMode(openMode);
			this.writer = new IndexWriter(dir, iwc);
		} catch (java.io.IOException e) {
			throw new StorageException ("Storage exception: " + e);
		}
	}

	@Override
	public void close() throws StorageException {
		// Does nothing if open() was never called.
		if (this.writer != null) {
			try {
				this.writer.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e);
			}
		}
	}
	
	public void write (AbstractCategory category) throws StorageException {
		// Marked before the document is built, so whatever this sets is captured in the stored
		// fields.
		category.setNewlyCreated();
		Document doc = createCategoryDoc(category);
		try {
			// Adds without checking the id, so writing the same id twice leaves two documents; use
			// update to replace. Nothing is visible to readers until commit().
			this.writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e);
		}
	}

	/**
	 * The parent must already have an id. It is rewritten only when the subtree id was not yet in
	 * its subcat list.
	 */
	public void writeOrUpdateCategoryTree (AbstractCategory categoryTree, AbstractCategory parentCategory) throws StorageException{
		// Update the subcat list with ID provided by upper layers (MUST be set)
		String parentCategoryId = parentCategory.getId();
		assert parentCategoryId != null;
		writeOrUpdateCategoryTree (categoryTree, parentCategoryId);
		if (parentCategory.addSubcatIdIfNotPresent(categoryTree.getId())) {
			update (parentCategory);
		}
	}

	/**
	 * No id: a new UID is made and the category is added. Id with the create flag: added and the
	 * flag is cleared. Otherwise the stored document with that id is replaced.
	 */
	public AbstractCategory writeOrUpdateCategoryTree(AbstractCategory cat, String parentId) throws StorageException {
		String id = cat.getId();
		boolean create = false;
		
		/* assign a new ID for category being written or check that an ID is present */
		if (id == null || id.isEmpty()) {
			id = CategoryStoreUIDGenerator.makeUID();
			cat.setId(id);
			create = true;
			// A category that had no id cannot have stored children yet.
			assert cat.getSubcatIds().isEmpty();
		} else if (cat.isCreateMe()) {
			create = true;
			cat.setCreateMe(false);
		} else {
			create = false;   // update
		}
		
		// Add/check the link to parent(s) and children
		String parentId2 = cat.getParentId();
		// An existing parent id is kept and must agree with the one passed in.
		if (parentId2 == null || parentId2.isEmpty()) {
			cat.setParentId(parentId);
		} else {
			assert (parentId == null || parentId.equals(parentId2));
		}
		
		// set parent Id for subcats and add them to the
		// subcat  Id list
		for (AbstractCategory subcat : cat.getSubcats()) {
			// Children get their ids before the parent is written, so the parent's subcatIds field
			// already lists them. New children are flagged so the recursive call adds them instead
			// of updating.
			String subCatId = subcat.getId();
			if (subCatId == null || subCatId.isEmpty()) {
				subCatId = CategoryStoreUIDGenerator.makeUID();
				subcat.setId(subCatId); 
				subcat.setCreateMe(true);
			}
			subcat.setParentId(id);
			cat.addSubcatIdIfNotPresent(subCatId);
		}
		
		// The parent is written before its children.
		if (create) {
			// Write the node with complete list of subcats to index
			write(cat);
		} else {
			update(cat);
		}
		// call write recursively
		for (AbstractCategory subcat : cat.getSubcats()) {
			writeOrUpdateCategoryTree(subcat, cat.getId());
		}
		return cat;
	}
	
	public AbstractCategory update(AbstractCategory cat) throws StorageException {
		// Replaces every document whose id term matches; if none matches, the new document is
		// simply added.
		assert cat.getId() != null && !cat.getId().isEmpty();
		cat.setModified();
		Document replacementDoc = createCategoryDoc (cat);
		try {
			this.writer.updateDocument(new Term("id", cat.getId()), replacementDoc);
			return cat;
		} catch (IOException e) {
			throw new StorageException("Unable to update: " + e);
		}
	}

	public CategoryInfo createRootCategory() throws StorageException {
		// The root always uses the fixed id "__ROOT__".
		CategoryInfo cat = new CategoryInfo("__ROOT__", "RootCategory", null, null, null, null);
		cat.setNbDescriptors(0);
		cat.setNbSubcats(0);
		write(cat);
		return cat;
	}
	
	/**
	 * Commit and flush to disk all accumulated category objects into storage.
	 * Call it to finalize the write operations.
	 */
	public void commit() throws StorageException {
		try {
			this.writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	/**
	 * Traverse a Category tree writing out each node.
	 * @param category
	 */
	void writeRecursive (CategoryInfo category) throws StorageException {
		// Pre-order traversal that only adds: no ids are assigned and no parent links are set.
		write (category);
		for (CategoryInfo subcat : category.getSubcats()) {
			writeRecursive (subcat);
		}
	}
	
	/**
	 * Create a Lucene document for the input category by populating a predfined set of fields
	 * @param category current category
	 * @return a Lucene document
	 */
	public Document createCategoryDoc (AbstractCategory category) throws StorageException {
		Document doc = new Document();
		// Name and id are always added, so both must be set; the other string fields are added
		// only when non-empty.
		doc.add(new StringField("name", category.getName(), Field.Store.YES));
		doc.add(new StringField("id", category.getId(), Field.Store.YES));
		String parentId = category.getParentId();
		if (parentId != null && !parentId.isEmpty()) {
			doc.add(new StringField("parentId", parentId, Field.Store.YES));
		}
		String annotation = category.getAnnotation();
		if (annotation != null && !annotation.isEmpty()) {
			doc.add(new StringField("annotation", annotation, Field.Store.YES)); 
		}
		String label = category.getLabel();
		if (label != null && !label.isEmpty()) {
			doc.add(new StringField("label", label, Field.Store.YES));
		}
		String code = category.getCode();
		if (code != null && !code.isEmpty()) {
			doc.add(new StringField("code", code, Field.Store.YES));
		}
		long creationTime = category.getCreationTime();
		doc.add(new LongField("creationTime", creationTime, Field.Store.YES));

		long modificationTime = category.getModificationTime();
		doc.add(new LongField("modificationTime", modificationTime, Field.Store.YES));

		// A negative count means not stored.
		int nbDescriptorsGenR = category.getNbDescriptorsGenR();
		if (nbDescriptorsGenR >= 0) {
			doc.add(new StringField("nbDescriptorsGenR", Integer.toString(nbDescriptorsGenR), Field.Store.YES));
		}
		List<String> descs = category.getDescriptors();
		// Joined with ',' into one value, e.g. ["a", "b"] gives "a,b".
		String content = StringUtil.joinWithEscape(descs, LIST_SEPARATOR_CHAR);
		doc.add(new TextField("descriptors", content, Field.Store.YES));
		// Write values for literals, ruleliterals and wildcards
		writeLiterals (category, doc);
		List<String> subcatIds = category.getSubcatIds();
		// Stored as a single untokenized term such as "c1,c2", so it only matches the full list,
		// not one child id.
		doc.add(new StringField ("subcatIds", StringUtil.joinWithEscape(subcatIds, LIST_SEPARATOR_CHAR), Field.Store.YES));
		return doc;
	}

	/**
	 * Split literals, rule literals and wildcards occuring in descriptors into 3 specific fields:
	 * 'literals', 'ruleLiterals' and 'wildcards'
	 * @param category description
	 * @param doc Lucene Document under construction
	 */
	private void writeLiterals (AbstractCategory category, Document doc) throws StorageException {
		// Pre-parsed expressions are used as they are. Otherwise empty descriptor strings are
		// skipped, and any parse failure aborts the whole document with a StorageException.
		List<DescriptorExpr> descriptorExpressions = category.getDescriptorExprs();
		if (descriptorExpressions == null) {
			// No parsed expressions available: parse the descriptor strings
			descriptorExpressions = new ArrayList<DescriptorExpr>(category.getDescriptors().size());
			for (String descriptor : category.getDescriptors()) {
				if (descriptor.isEmpty()) {
					continue;
				} 
				try {
					DescriptorExpr descriptorExpr = this.descriptorParser.parse(descriptor);
					descriptorExpressions.add(descriptorExpr);
				} catch (DescriptorParseException e) {
					throw new StorageException(e);
				}
			}
		}
		writeLiterals (descriptorExpressions, doc);
	}

	private void writeLiterals (List<DescriptorExpr> descriptorExpressions, Document doc) {
		if (descriptorExpressions != null) {
			// Sets drop duplicate values across descriptors.
			Set<String> literals = new HashSet<String>(descriptorExpressions.size());
			Set<String> ruleLiterals = new HashSet<String>(descriptorExpressions.size());
			Set<String> wildCards = new HashSet<String>(descriptorExpressions.size());
			for (DescriptorExpr descriptorExpr : descriptorExpressions) {
				if (descriptorExpr == null) {
					boolean debug  = true;
					continue;
				}
				// A text link ([a & b], [a + b]) is no literal: its members are rule literals below.
				// Collect wildcards, if any under TextNode Expression
				List<DescriptorExpr> wildCardExprs = descriptorExpr.getWildCardsR();
				if (wildCardExprs != null && !wildCardExprs.isEmpty()) {
					for (DescriptorExpr wildCardExpr : wildCardExprs) {
						wildCards.add(wildCardExpr.toString());
					}
				}
				// A plain non-wildcard leaf is a literal. A wildcard leaf or a compound expression
				// adds its term and type leaves to the rule literals.
				if (descriptorExpr.isLeaf() && !descriptorExpr.isWildCard()) {
					literals.add(descriptorExpr.toString());
				} else {
					Set<String> termLeaves = new HashSet<String>();
					Set<String> typeLeaves = new HashSet<String>();
					descriptorExpr.getLeavesByKindR(termLeaves, typeLeaves, true);
					ruleLiterals.addAll(termLeaves);
					ruleLiterals.addAll(typeLeaves);
				}
			}
			// Add a stored designated field
			this.literalsAnalyser.setValues(literals);
			Field field = new Field("literals", "", termVectorFieldType);
			doc.add(field);
			
			this.ruleLiteralsAnalyser.setValues(ruleLiterals);
			field = new Field("ruleLiterals", "", termVectorFieldType);
			doc.add(field);
			
			this.wildCardAnalyser.setValues(wildCards);
			field = new Field("wildcards", "", termVectorFieldType);
			doc.add(field);
		}
		

	}

	@Override
	public void delete (String catUID) throws StorageException {
		try {
			// Commits at once, unlike write and update, which wait for commit().
			this.writer.deleteDocuments(new Term("id", catUID));
			this.writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	public void deleteAll () throws StorageException {
		try {
			// Removes every category and commits at once.
			this.writer.deleteAll();
			this.writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

}
