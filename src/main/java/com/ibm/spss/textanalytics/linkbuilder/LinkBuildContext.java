/*
 * Gathers what the link builders share for one repository and language: an extraction reader
 * pointed at the repository, the reader and writer of its "link" store, the language's dictionary
 * and a parameter object holding the language. The store objects and the dictionary are created on
 * first request. The second constructor derives everything from a category builder context,
 * copying its allowed types and reusing its link writer. Nothing is opened here, so callers open
 * and close the readers and writers themselves.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.grouping.Dictionaries;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.linkbuilder.api.LinkBuilderAPI;

/**
 * Context of the link builders: the repository and its extraction reader, the term link store
 * ("link"), the dictionary of the language and the link parameters. The link-building side of
 * catbuilder.mr.CategoryBuildContext.
 */
public class LinkBuildContext {

	private String repository;
	private Language language;
	private ExtractionReaderLucene extractionReader;
	private LinkReader termLinkReader = null;
	private LinkWriter termLinkWriter = null;
	private Dictionary dictionary = null;
	private LinkBuilderAPI.LinkParams params = new LinkBuilderAPI.LinkParams();
	/**
	 * Holds "Unknown" unless replaced through the setter.
	 */
	private String unknownTypeName = "Unknown";

	public LinkBuildContext(String repository, Language language) throws StorageException {
		this.repository = repository;
		this.language = language;
		// The parameters carry the same language as the context.
		params.setLanguage(language);
		extractionReader = new ExtractionReaderLucene();
		// The reader only gets its storage path here; it is not opened.
		extractionReader.setStoragePath(repository);
	}

	/**
	 * The link-building context of a legacy category build: same repository, language, allowed
	 * types and link writer.
	 */
	public LinkBuildContext(CategoryBuilderContext context) throws StorageException {
		this(context.getStorageDir(), context.getLanguage());
		// The category context's allowed type names are added into this context's own parameter
		// set.
		params.getAllowedTypeNames().addAll(context.getCategoryParams().getAllowedTypeNames());
		// With the category context's writer set, getTermLinkWriter returns it instead of creating
		// a store writer; a null writer still falls back to creating one.
		termLinkWriter = context.getLinkWriter();
	}

	public String getRepository() {
		return repository;
	}

	public Language getLanguage() {
		return language;
	}

	public ExtractionReader getExtractionReader() {
		return extractionReader;
	}

	public LinkBuilderAPI.LinkParams getParams() {
		return params;
	}

	public String getUnknownTypeName() {
		return unknownTypeName;
	}

	public void setUnknownTypeName(String unknownTypeName) {
		this.unknownTypeName = unknownTypeName;
	}

	/**
	 * @return the reader of the repository's "link" store (not opened)
	 */
	public LinkReader getTermLinkReader() throws StorageException {
		if (termLinkReader == null)
			termLinkReader = new LinkReaderLucene(repository, "link");
		return termLinkReader;
	}

	/**
	 * @return the writer of the repository's "link" store, unless another one was set (not opened)
	 */
	public LinkWriter getTermLinkWriter() throws StorageException {
		if (termLinkWriter == null)
			termLinkWriter = new LinkWriterLucene(repository, "link");
		return termLinkWriter;
	}

	public void setTermLinkWriter(LinkWriter termLinkWriter) {
		this.termLinkWriter = termLinkWriter;
	}

	/**
	 * @return the dictionary of the language, loaded on first use
	 */
	public Dictionary getDictionary() throws LinkBuilderException {
		if (dictionary == null) {
			try {
				// Loaded at most once per context. A GrouperException is rethrown wrapped in
				// LinkBuilderException, and because the field then stays null, the next call tries
				// the load again.
				dictionary = new Dictionaries().get(language);
			} catch (GrouperException e) {
				throw new LinkBuilderException(e);
			}
		}
		return dictionary;
	}

	public void setDictionary(Dictionary dictionary) {
		// Setting a dictionary before the first getDictionary call means none is loaded from
		// Dictionaries.
		this.dictionary = dictionary;
	}
}
