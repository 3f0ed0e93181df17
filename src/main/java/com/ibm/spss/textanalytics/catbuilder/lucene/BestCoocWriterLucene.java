/*
 * Builds the bestcooc Lucene index that BestCoocReaderLucene reads: one document per lead term,
 * holding the term as one exact keyword and its best co-occurrents as tokens with term vectors.
 * open must run before indexOneDoc, because it creates both the writer and the shared list
 * analyzer that indexOneDoc loads with each term's co-occurrents just before adding the document.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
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

public class BestCoocWriterLucene extends StorageManagerLucene  {

	private IndexWriter writer = null;
	private ListAnalyzer listAnalyser = null;

	public BestCoocWriterLucene(String sblocation) throws StorageException {
		setStoragePath(sblocation);
	}
	
	
	public void open() throws IOException {

		// The subfolder name must match the one BestCoocReaderLucene.open uses, or the reader will
		// not find this index.
		Directory dir = FSDirectory.open(new File(getStoragePath()+ File.separatorChar + "bestcooc"));
	     listAnalyser = new com.ibm.spss.textanalytics.lucene.ListAnalyzer();
		Map<String,Analyzer> analyzerPerField = new HashMap<String,Analyzer>();
		// Only coocs goes through the list analyzer; any other analyzed field falls back to
		// KeywordAnalyzer, which keeps the whole value as a single token.
		analyzerPerField.put("coocs", listAnalyser);
		
		PerFieldAnalyzerWrapper aWrapper =
	            new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerPerField);
		IndexWriterConfig iwc = new IndexWriterConfig(LUCENE_VERSION, aWrapper);
		// CREATE replaces any index already in the folder, so each open starts from an empty
		// bestcooc index.
		iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		
		writer = new IndexWriter(dir, iwc);

	}

	public void close() throws IOException {
		writer.close();
	}


	public void indexOneDoc(String leadTermForm, List<String>bestCoocs){
		// make a new, empty document
		Document doc = new Document();
		
	
		// to separate the terms in the field
		listAnalyser.setValues(bestCoocs);
		
		// the name of a term is a field of the doc, becasue one doc per term in index
		doc.add(new StringField("term", leadTermForm, Field.Store.YES));

		// Stored text is switched off, but term vectors are kept, because
		// BestCoocReaderLucene.getCoocs rebuilds each co-occurrent list from the term vector of
		// this field.
		FieldType fieldType = new FieldType(TextField.TYPE_STORED);
		fieldType.setIndexed(true);
		fieldType.setStored(false);
		fieldType.setTokenized(true);
		fieldType.setStoreTermVectors(true);
		
		// the tokens of this field come from the list analyzer, not from the value
		doc.add(new Field("coocs","",fieldType));
		
		// write document
		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	

}
