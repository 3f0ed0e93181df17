/*
 * Writes document-match records to a Lucene index in a directory under the storage path, which the
 * reader opens from the same "docMatch" name by default. One of the open methods must run before
 * writeCat or writeDesc, since they use the writer and analyzers it creates. Each call adds one
 * index document linking a docid to one category (with its path) or one descriptor (with a
 * descIsRule flag), plus its matched terms and TLs. Added documents are not committed until
 * commit, deleteAll or close runs.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.lucene.ListAnalyzer;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Implements {@link DocumentMatchWriter} for storing document-level information
 * using Lucene.
 */
public class DocumentMatchWriterLucene extends StorageManagerLucene implements DocumentMatchWriter
{
	private static final Logger log = Logger.getLogger(DocumentMatchWriterLucene.class);
	/**
	 * Joins each match set into the single stored string of its field; it is public, static and
	 * not final.
	 */
	public static char LIST_SEPARATOR_CHAR = ',';
	
	private Analyzer analyzer;
	private ListAnalyzer tlMatchesAnalyser;
	private ListAnalyzer termMatchesAnalyser;
	private IndexWriter writer = null;
	private String dirname = "docMatch";
	private DescriptorParser descriptorParser = new DescriptorParser();
	private static FieldType termVectorFieldType;
	
	// Need to store everything and with control over term vectors
	static
	{
		// Term vectors are stored so that the reader can list one document's matches with
		// getTermVector, and indexing lets it seek a term or TL across all documents.
		termVectorFieldType = new FieldType();
		termVectorFieldType.setIndexed(true);
		termVectorFieldType.setStored(true);
		termVectorFieldType.setTokenized(true);
		termVectorFieldType.setStoreTermVectors(true);
	}
	
	/**
	 * Constructor
	 * @param storagePath the storage path
	 * @throws StorageException 
	 */
	public DocumentMatchWriterLucene(String storagePath) throws StorageException
	{
		setStoragePath(storagePath);
	}
	
	/**
	 * Lets the index live in a directory other than the default "docMatch".
	 */
	public DocumentMatchWriterLucene(String storagePath, String dirname) throws StorageException
	{
		setStoragePath(storagePath);
		this.dirname = dirname;
	}

	@Override
	public void open(OpenMode openMode) throws StorageException
	{
		try
		{
			File dirPath = new File(getStoragePath() + File.separatorChar + dirname);
			Directory dir = FSDirectory.open(dirPath);

			tlMatchesAnalyser = new ListAnalyzer();
			termMatchesAnalyser = new ListAnalyzer();
			
			Map<String, Analyzer> analyzerPerField = new HashMap<String, Analyzer>();
			// Keyword analyzers keep ids, paths and descriptors as single tokens, so the reader's
			// seekExact must pass the exact full string.
			analyzerPerField.put("docid", new KeywordAnalyzer());
			analyzerPerField.put("catId", new KeywordAnalyzer());
			analyzerPerField.put("catPath", new KeywordAnalyzer());
			analyzerPerField.put("desc", new KeywordAnalyzer());
			analyzerPerField.put("matchTerms", termMatchesAnalyser);
			analyzerPerField.put("matchTLs", tlMatchesAnalyser);
			
			// Fields not in the map, such as descIsRule, also fall back to a keyword analyzer.
			PerFieldAnalyzerWrapper aWrapper = new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerPerField);
			IndexWriterConfig iwc = new IndexWriterConfig(LUCENE_VERSION, aWrapper);
			iwc.setOpenMode(openMode);
			writer = new IndexWriter(dir, iwc);
		}
		catch (IOException e)
		{
			throw new StorageException("Storage exception: " + e);
		}
	}

	@Override
	public void open() throws StorageException
	{
		// CREATE replaces any existing index in the directory; use openForAppend to keep earlier
		// records.
		open(OpenMode.CREATE);
	}
	
	@Override
	public void commit() throws StorageException
	{
		try
		{
			writer.commit();
		}
		catch (IOException e)
		{
			throw new StorageException("Storage exception: " + e);
		}
	}
	
	@Override
	public void openForAppend() throws StorageException
	{
		open(OpenMode.APPEND);
	}

	@Override
	public void close() throws StorageException
	{
		// A writer that was never opened is left alone instead of failing.
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e);
			}
		}
	}
	
	public void deleteAll() throws StorageException
	{
		try
		{
			writer.deleteAll();
			// Commits at once, so the emptied index is persisted without a separate commit call.
			writer.commit();
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
	}
	
	@Override
	public void writeCat(String catId, String catPath, String docId, Set<String> matchedTermStrings, Set<String> matchedTLStrings) throws StorageException
	{
		write(true, catId, catPath, docId, matchedTermStrings, matchedTLStrings);
	}

	@Override
	public void writeDesc(String desc, String docId, Set<String> matchedTermStrings, Set<String> matchedTLStrings) throws StorageException
	{
		write(false, desc, null, docId, matchedTermStrings, matchedTLStrings);
	}

	private void write(boolean isCat, String catOrDesc, String catPath, String docId, Set<String> matchedTermStrings, Set<String> matchedTLStrings) throws StorageException
	{
		Document doc = new Document();
		// Every record carries the docid, which the reader's per-document lookups seek on.
		doc.add(new StringField("docid", docId, Field.Store.YES));

		if (isCat)
		{
			doc.add(new StringField("catId", catOrDesc, Field.Store.YES));
			doc.add(new StringField("catPath", catPath, Field.Store.YES));
		}
		else
		{
			doc.add(new StringField("desc", catOrDesc, Field.Store.YES));

			try
			{
				// The rule flag is what the reader's getMatchStatus uses to choose IN_RULE or
				// IN_CATEGORY; if parsing fails, the error is logged and nothing is added for this
				// record.
				DescriptorExpr descriptorExpr = descriptorParser.parse(catOrDesc);
				String isCategoryRule = descriptorExpr.isCategoryRule() ? "true" : "false";
				doc.add(new StringField("descIsRule", isCategoryRule, Field.Store.YES));
			}
			catch (DescriptorParseException e)
			{
				log.error("Unable to parse descriptor/rule: " + catOrDesc);
				throw new StorageException(e);
			}
		}
		
		// matched terms
		if (matchedTermStrings == null)
			matchedTermStrings = Collections.emptySet();
		// A null set is treated as empty, so the field is still added, with an empty joined
		// string.
		String matchedTermStringsList = StringUtil.joinWithEscape(matchedTermStrings, LIST_SEPARATOR_CHAR);
		// The analyzer for matchTerms is a shared field, so it is given this call's set just
		// before the document is added; interleaved writes would share that state.
		termMatchesAnalyser.setValues(matchedTermStrings);
		doc.add(new Field("matchTerms", matchedTermStringsList, termVectorFieldType));

		// matched TLs
		if (matchedTLStrings == null)
			matchedTLStrings = Collections.emptySet();
		String matchedTLStringsList = StringUtil.joinWithEscape(matchedTLStrings, LIST_SEPARATOR_CHAR);
		tlMatchesAnalyser.setValues(matchedTLStrings);
		doc.add(new Field("matchTLs", matchedTLStringsList, termVectorFieldType));

		try
		{
			// The record becomes visible to a newly opened reader only after commit or close.
			writer.addDocument(doc);
		}
		catch (IOException e)
		{
			throw new StorageException("Unable to write:" + e);
		}
	}
}
