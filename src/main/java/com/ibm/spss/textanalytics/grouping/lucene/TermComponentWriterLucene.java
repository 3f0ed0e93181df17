/*
 * Builds the "term2components" index that TermComponentReaderLucene reads: open() creates a fresh
 * index, write() adds one document per term form with its components, and close() closes the
 * writer. open() must come before any write(), because it creates both the writer and the
 * ListAnalyzer that write() feeds. In memory mode the index goes to a RAMDirectory, while the
 * reader only opens the on-disk directory.
 */
package com.ibm.spss.textanalytics.grouping.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.grouping.TermComponentWriter;
import com.ibm.spss.textanalytics.lucene.ListAnalyzer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

public class TermComponentWriterLucene extends StorageManagerLucene implements TermComponentWriter  {

	private ListAnalyzer analyzer;
	
	/**
	 * The writer stays null until open() succeeds, so close() does nothing if open() was never
	 * called or failed.
	 */
	private IndexWriter writer = null;
	
	/**
	 * @param storagePath
	 */
	public TermComponentWriterLucene(String storagePath) throws StorageException {
		super();
		File file = new File(storagePath);
		// Creates the storage directory and any missing parents up front; the result of mkdirs is
		// not checked.
		file.mkdirs();
		this.setStoragePath(storagePath);
	}
	
	/* non-Javadoc
	 * @see com.ibm.spss.textanalytics.grouping.TermComponentWriter#open()
	 */
	@Override
	public void open() throws StorageException {
		
		IndexWriterConfig iwc;

		Directory dir;
		try {
			// An index kept in a RAMDirectory exists only in this process and is not visible to
			// the reader, which opens the directory on disk.
			if(isStorageInMemoryMode()) {
				dir = new RAMDirectory();
			}
			else {
				File dirPath = new File(this.getStoragePath() + File.separatorChar + "term2components");
    			dir = FSDirectory.open(dirPath);    			
			}
			analyzer = new ListAnalyzer();
			
			Map<String, Analyzer> analyzerPerField = new HashMap<String, Analyzer>();
			analyzerPerField.put("termform", new KeywordAnalyzer()); 
			// Only the "components" field goes through the list analyzer; every other field falls
			// back to KeywordAnalyzer.
			analyzerPerField.put("components", analyzer);

			PerFieldAnalyzerWrapper aWrapper =
			  new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerPerField);

			iwc = new IndexWriterConfig(LUCENE_VERSION, aWrapper);
			// CREATE mode replaces any existing index at this location instead of adding to it.
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			
			writer = new IndexWriter(dir, iwc);
		}
		catch (IOException ex) {
			throw new StorageException("Storage exception: " + ex);
		}
		
	}
	
	/* non-Javadoc
	 * @see com.ibm.spss.textanalytics.grouping.TermComponentWriter#close()
	 */
	@Override
	public void close() throws StorageException {

		if(writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e);
			}
		}

	}
	
	/* non-Javadoc
	 * @see com.ibm.spss.textanalytics.grouping.TermComponentWriter#write(java.lang.String, java.util.List)
	 */
	@Override
	public void write(String termForm, List<String> normalizedComponents) throws StorageException {
				
		// The list analyzer is shared across calls, and each call sets its values before the
		// document is added.
		Document doc = new Document();  	
        
		// We use Lucene list analyzer
		analyzer.setValues(normalizedComponents);
        
		// termform is a string field
        doc.add(new StringField("termform",	termForm,	Field.Store.YES));  
        
		// components are produced with a list analyzer, with term vectors
        
        FieldType fieldType = new FieldType(TextField.TYPE_STORED); // TODO it's already a stored field?
        fieldType.setIndexed(true);
        fieldType.setStored(true);
        fieldType.setTokenized(true);
        // Term vectors are required by the reader, which lists a document's components and
        // compares their count in getTermFormsHaving.
        fieldType.setStoreTermVectors(true);
        // The field text is empty, and the component values are passed to the list analyzer
        // through setValues above.
        doc.add(new Field("components", "", fieldType));        
        
        try {
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e);
		}
        
	}
	
}
