/*
 * Builds one Lucene index, named by indexName, from extracted documents. open() uses a Directory
 * given through setDirectory or creates one, then starts an IndexWriter with the per-index
 * analyzer. indexOneDoc() is called once per document, and close() ends the writer. A single
 * Document with a docid field and a content field is built once and refilled on every call, so
 * calls must not overlap. Other indexes can be folded in through the merge methods, and an
 * in-memory index can be exported as bytes by serialize().
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForIndexer.XtrAnalyzerForIndexer;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * StorageIndexer for concrete XtractionAdapter based on Lucene.
 *
 */
public class ExtractionIndexWriterLucene implements ExtractionWriter 
{
	private StorageManagerLucene parent = null;
	private String indexName = null; 
	private Directory directory = null;
	private IndexWriter writer = null;
	private XtrAnalyzerForIndexer analyzer = null;
	private FieldType fieldTypeContent = null;
	/**
	 * Running sum of the analyzer's counts over every indexOneDoc call; nothing here resets it.
	 */
	private long totalElemIndexed = 0L;
	/**
	 * Built once in the constructor and refilled for each document instead of being rebuilt.
	 */
	private Document doc = null;
	private Field fieldDocId = null;
	private Field fieldContent = null;

	public ExtractionIndexWriterLucene( StorageManagerLucene parent, String indexName)
	{
		this.parent = parent;
		this.indexName = indexName;
		fieldTypeContent = new FieldType();
		fieldTypeContent.setIndexOptions(FieldInfo.IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);	
		fieldTypeContent.setIndexed(true);
		// Content text is kept retrievable only for indexes named extractedterm or leadterm, in
		// any letter case; other indexes keep only postings and term vectors.
		if (indexName.equalsIgnoreCase("extractedterm") || indexName.equalsIgnoreCase("leadterm") )
		{
			fieldTypeContent.setStored(true);
		}
		else
		{
			fieldTypeContent.setStored(false);
		}
		fieldTypeContent.setTokenized(true);
		// Term vectors with positions, offsets and payloads are stored for every index name, so
		// term data can be read back per document.
		fieldTypeContent.setStoreTermVectorPayloads(true);
		fieldTypeContent.setStoreTermVectors(true);
		fieldTypeContent.setStoreTermVectorPositions(true);
		fieldTypeContent.setStoreTermVectorOffsets(true);

		doc = new org.apache.lucene.document.Document();
		// Uses the stock stored text type, so docid gets no term vectors.
		fieldDocId = new Field("docid","",TextField.TYPE_STORED); //no term vector for docId
		fieldContent = new Field("content","",fieldTypeContent);
		doc.add(fieldDocId);
		doc.add(fieldContent);
	}
	
	/**
	 * A directory set before open() is used as is, and it also makes delete() do nothing.
	 */
	public void setDirectory(Directory directory)
	{
		this.directory = directory;
	}

	public void open() throws IOException 
	{
		// configure directory
		if (directory==null)
		{
			if (parent.isStorageInMemoryMode())
				directory = new RAMDirectorySerializable();
			else
				directory = FSDirectory.open(new File(parent.getStoragePath() + File.separatorChar + indexName));
		}

		// configure analyzer
		analyzer = new XtrAnalyzerForIndexer(StorageManagerLucene.LUCENE_VERSION, indexName);

		//create an index writer
		IndexWriterConfig iwc = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION,analyzer);
		// CREATE discards any index already in the directory, so opening again starts from empty.
		iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		writer = new IndexWriter(directory, iwc);
	}

	/**
	 * Only the writer is closed; the directory stays open for getDirectory() and serialize().
	 */
	public void close() throws IOException 
	{
		// close writer
		if (writer!=null)
			writer.close();
	}

	/**
	 * Removes storagePath/indexName from disk only while no directory is held and storage is on
	 * disk; once open() has assigned a directory, this does nothing.
	 */
	public void delete() throws IOException 
	{
		if(directory == null && !parent.isStorageInMemoryMode()) 
			FileUtils.deletePath(parent.getStoragePath() + File.separatorChar + indexName, true);
	}

	public void indexOneDoc(XtrResult xtrResult , String docId, String docContent) throws IOException
	{
		//update analyzer for each doc
		Iterator<XtrRecordApi> xtrRecords = xtrResult.getXtrRecords();
		// Must come before addDocument, because the analyzer tokenizes the content during
		// addDocument using these records.
		analyzer.setXtrRecords(xtrRecords);

		//index current document
		fieldDocId.setStringValue(docId);
		// Overwrites the previous document's values in the shared fields before adding.
		fieldContent.setStringValue(docContent);
		writer.addDocument(doc) ;
		// Read only after addDocument, once the analysis of this document has run.
		totalElemIndexed += analyzer.getTotalElemIndexed();
	}

	public byte[] serialize() throws StorageException
	{
		// Only in-memory directories can be exported; a file-system directory yields null.
		if (directory instanceof RAMDirectorySerializable)
		{
			try
			{
				return ((RAMDirectorySerializable)(directory)).toBytes();
			}
			catch(IOException e)
			{
				throw new StorageException("error when merging Term Index\n caused by " + e);
			}
		}
		else
		{
			return null;
		}
	}

	public void merge(byte[] bytes) throws StorageException 
	{
		// Expects bytes produced by serialize() and a writer already opened by open().
		RAMDirectorySerializable ramdir = new RAMDirectorySerializable(bytes);
		try 
		{
			writer.addIndexes(ramdir);
		} 
		catch (IOException e) 
		{
			throw new StorageException("error when merging Term Index\n caused by " + e);
		}
	}

	public void merge(String repositoryPath) throws StorageException 
	{
		try 
		{
			// The source is the same index name under another repository root; it is closed after
			// its segments are added.
			Directory dirToMerge = FSDirectory.open(new File(repositoryPath + File.separatorChar + indexName) );
			writer.addIndexes(dirToMerge) ;
			dirToMerge.close();
		} 
		catch (IOException e) 
		{
			throw new StorageException("error when merging Term Index\n caused by " + e);
		}
	}

	public void merge(org.apache.lucene.store.Directory directory) throws StorageException 
	{
		try 
		{
			writer.addIndexes(directory);
			// Closes the caller's directory once its segments are added, so the caller must not
			// reuse it.
			directory.close();
		} 
		catch (IOException e) 
		{
			throw new StorageException("error when merging Term Index\n caused by " + e);
		}
	}

	public long getTotalElemIndexed()
	{
		return totalElemIndexed;
	}
	
	public Directory getDirectory()
	{
		return directory;
	}
}
