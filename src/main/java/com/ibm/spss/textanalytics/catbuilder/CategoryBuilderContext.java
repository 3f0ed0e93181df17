/*
 * Holds everything a legacy category build shares: parameters, the extraction reader, the
 * repository's link stores, the language dictionary, the term graph, the category tree and the
 * output SPSSML. The constructors wire a reader and, when a storage directory is known, attach the
 * link writer to the term graph. Link stores and the dictionary are made lazily on first use and
 * can be replaced by setters. Categories can be preloaded from an SPSSML file and marked
 * unchanged. They are written back as one lexGroup after building.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.grouping.Dictionaries;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.TermComponentReader;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.log4j.Logger;

/**
 * Context of the legacy (graph-based) category builder: the SPSSML parameters, the extraction
 * reader and the link store of the repository (storage dir, store "link"), the dictionary of the
 * language, the term graph, the categories and the output SPSSML. The same role and member names
 * as catbuilder.mr.CategoryBuildContext for the map/reduce builder (getSpssmlBean,
 * writeToSpssmlString, getInputTypes, getDictionary...), with the legacy parameter class.
 */
public class CategoryBuilderContext {

	static final Logger logger = Logger.getLogger(CategoryBuilderContext.class);

	public static final String LINK_STORE_NAME = "link";

	private Language language = Language.en;
	private String storageDir = null;
	private ExtractionReader extractionReader = null;
	private TermComponentReader termComponentReader = null;
	private CategoryBuilderParams params = new CategoryBuilderParams();
	private LinkReader linkReader = null;
	private LinkWriter linkWriter = null;
	private Dictionary dictionary = null;
	private TermGraph termGraph = new TermGraph();
	private Categories categories = new Categories();
	private SPSSMLRawBean spssmlBean = null;
	/**
	 * Name of the type given to terms whose type is unknown; getUnknownType creates it in the
	 * graph's types on demand.
	 */
	private String unknownTypeName = "Unknown";

	/**
	 * A context on the repository: its extraction reader and its link store.
	 */
	public CategoryBuilderContext(String storageDir) throws StorageException, CategoryBuilderException {
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(storageDir);
		this.extractionReader = reader;
		// Runs after the term graph field is initialized, so the graph gets the repository's link
		// writer at once.
		setStorageDir(storageDir);
	}

	public CategoryBuilderContext(Language language, String storageDir) throws StorageException {
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(storageDir);
		this.extractionReader = reader;
		this.language = language;
		setStorageDir(storageDir);
	}

	/**
	 * The storage dir is the one of the extraction reader, when it has one.
	 */
	public CategoryBuilderContext(Language language, ExtractionReader extractionReader, TermComponentReader termComponentReader) {
		this.language = language;
		this.extractionReader = extractionReader;
		this.termComponentReader = termComponentReader;
		// Only Lucene-backed readers expose a path; with any other reader the storage dir stays
		// null and no link writer is attached.
		if (extractionReader instanceof StorageManagerLucene)
			setStorageDir(((StorageManagerLucene) extractionReader).getStoragePath());
	}

	public CategoryBuilderContext(Language language, ExtractionReader extractionReader, TermComponentReader termComponentReader,
			String paramsFile) throws CategoryBuilderException {
		this(language, extractionReader, termComponentReader);
		// Replaces the default parameters made by the field initializer.
		params = new CategoryBuilderParams(paramsFile);
	}

	public CategoryBuilderContext(Language language, ExtractionReader extractionReader, TermComponentReader termComponentReader,
			String paramsFile, String categoriesSpssmlFile) throws CategoryBuilderException, StorageException {
		this(language, extractionReader, termComponentReader, paramsFile);
		// Loaded after the parameters; a null or empty file name means no preloaded categories.
		if (categoriesSpssmlFile != null && !categoriesSpssmlFile.isEmpty())
			loadCategoriesFromSpssml(categoriesSpssmlFile);
	}

	// ///////////////////////////////////
	// Parameters
	// ///////////////////////////////////

	/**
	 * Loads the SPSSML parameters (types and CLASSIFIER params), replacing the current ones.
	 */
	public void setParams(InputStream spssmlParams) throws CategoryBuilderException {
		// Replaces the whole parameter object, so any CategoryParams or ClusterParams fetched
		// earlier no longer reflect the context.
		params = new CategoryBuilderParams(spssmlParams);
	}

	public CategoryBuilderParams getParams() {
		return params;
	}

	public CategoryBuilderParams.CategoryParams getCategoryParams() {
		return params.category;
	}

	public CategoryBuilderParams.ClusterParams getClusterParams() {
		return params.cluster;
	}

	public Types getInputTypes() {
		return params.inputTypes;
	}

	// ///////////////////////////////////
	// Stores and resources
	// ///////////////////////////////////

	public String getStorageDir() {
		return storageDir;
	}

	/**
	 * Sets the repository; its link store is read and written from then on.
	 */
	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
		// Drops cached stores, including ones injected by setLinkReader or setLinkWriter, so they
		// are remade for the new directory.
		linkReader = null;
		linkWriter = null;
		attachLinkWriter();
	}

	/**
	 * The term graph writes its links (TermGraph.writeLinks) to the repository's link store.
	 */
	private void attachLinkWriter() {
		if (storageDir == null)
			return;
		try {
			termGraph.setLinkWriter(getLinkWriter());
		} catch (StorageException e) {
			// Failure is only logged; the build goes on without the graph writing links to this
			// store.
			logger.error("No link store for the term graph in " + storageDir, e);
		}
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public ExtractionReader getExtractionReader() {
		return extractionReader;
	}

	public TermComponentReader getTermComponentReader() {
		return termComponentReader;
	}

	/**
	 * @return the reader of the repository's link store, made on first use (not opened)
	 */
	public LinkReader getLinkReader() throws StorageException {
		if (linkReader == null)
			linkReader = new LinkReaderLucene(storageDir, LINK_STORE_NAME);
		return linkReader;
	}

	public void setLinkReader(LinkReader linkReader) {
		this.linkReader = linkReader;
	}

	/**
	 * @return the writer of the repository's link store, made on first use (not opened)
	 */
	public LinkWriter getLinkWriter() throws StorageException {
		if (linkWriter == null)
			linkWriter = new LinkWriterLucene(storageDir, LINK_STORE_NAME);
		return linkWriter;
	}

	public void setLinkWriter(LinkWriter linkWriter) {
		this.linkWriter = linkWriter;
	}

	/**
	 * @return the dictionary of the language, loaded on first use
	 */
	public Dictionary getDictionary() throws GrouperException {
		if (dictionary == null)
			dictionary = new Dictionaries().get(language);
		return dictionary;
	}

	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	// ///////////////////////////////////
	// Term graph and categories
	// ///////////////////////////////////

	public TermGraph getTermGraph() {
		return termGraph;
	}

	public void setTermGraph(TermGraph termGraph) {
		this.termGraph = termGraph;
		// A graph that already has a link writer keeps it; otherwise it gets the repository's
		// writer when a storage dir is set.
		if (termGraph.getLinkWriter() == null)
			attachLinkWriter();
	}

	public String getUnknownTypeName() {
		return unknownTypeName;
	}

	/**
	 * @return the type of the terms of no known type, in the term graph's types
	 */
	public Type getUnknownType() {
		return termGraph.getTypes().getOrCreate(unknownTypeName);
	}

	public Categories getCategories() {
		return categories;
	}

	/**
	 * Reads the categories of an SPSSML file (its TAXONOMY lexGroups) under the root.
	 */
	public void loadCategoriesFromSpssml(String spssmlFile) throws StorageException {
		SPSSMLRawBean bean = new SPSSMLRawBean();
		// BOMInputStream strips a leading byte-order mark so the XML reader sees UTF-8 text from
		// the first character; the reader is closed either way.
		try (Reader reader = new InputStreamReader(new BOMInputStream(new FileInputStream(spssmlFile)), "UTF-8")) {
			new SPSSMLXercesReader().readSPSSML(reader, bean);
		} catch (IOException e) {
			// Read and parse errors both surface as StorageException.
			throw new StorageException(e);
		} catch (SPSSMLHelperException e) {
			throw new StorageException(e);
		}
		// Every lexGroup of every text model is read, and categories are appended under the
		// existing root, so loading twice duplicates them.
		for (SPSSMLTextModelBean textModel : bean.getTextModels()) {
			for (SPSSMLLexGroupBean lexGroup : textModel.getLexGroups()) {
				for (SPSSMLCategoryBean catBean : lexGroup.getCategories())
					loadCategory(categories.getRoot(), catBean);
			}
		}
	}

	private static void loadCategory(Category parent, SPSSMLCategoryBean catBean) {
		Category cat = parent.createChild(catBean.getName());
		if (!catBean.getDescriptorss().isEmpty()) {
			// Only the first descriptors element is read. A top-level OR gives one descriptor per
			// branch; any other operator keeps the whole expression as one descriptor.
			SPSSMLDescriptorsBean top = catBean.getDescriptorss().get(0);
			if (top.getOp().equals("OR")) {
				for (String descriptor : top.toUserForms())
					cat.addDescriptor(descriptor);
			} else {
				cat.addDescriptor(top.toUserForm());
			}
		}
		// Marked after its descriptors are added: while still NEW, those adds do not flip the
		// status to MODIFIED. Subcategories are loaded after the mark.
		cat.setLoaded();
		for (SPSSMLCategoryBean subCatBean : catBean.getCategorys())
			loadCategory(cat, subCatBean);
	}

	// ///////////////////////////////////
	// SPSSML output
	// ///////////////////////////////////

	/**
	 * @return the output SPSSML, made with one text model on first use
	 */
	public SPSSMLRawBean getSpssmlBean() {
		if (spssmlBean == null) {
			spssmlBean = new SPSSMLRawBean();
			// Starts with one empty text model, so callers can fill the first one.
			spssmlBean.addTextModel(new SPSSMLTextModelBean());
		}
		return spssmlBean;
	}

	public String writeToSpssmlString() {
		StringBuffer buf = new StringBuffer();
		getSpssmlBean().write(buf);
		return buf.toString();
	}

	/**
	 * @param setTimes unused: the SPSSML category beans carry no time of their own here
	 * @param setDisplayLabel unused: likewise for labels
	 * @return a TAXONOMY lexGroup with the top categories (and their subcategories)
	 */
	public SPSSMLLexGroupBean writeCategoriesToSpssml(boolean setTimes, boolean setDisplayLabel) {
		SPSSMLLexGroupBean lexGroup = SPSSMLLexGroupBean.createCategoryLexGroupBeanInstance();
		// The root itself is left out; each top category brings its whole subtree.
		for (Category cat : categories.getRoot().getChildren())
			lexGroup.addCategory(cat.getHelperImage());
		return lexGroup;
	}

	public String writeCategoriesToSpssmlString(boolean setTimes, boolean setDisplayLabel) {
		StringBuffer buf = new StringBuffer();
		writeCategoriesToSpssml(setTimes, setDisplayLabel).write(buf);
		return buf.toString();
	}
}
