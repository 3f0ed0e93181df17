/*
 * Indexing analyzer that builds a PreParsedXtrRecordStream over the current record iterator on a
 * TATokenizer source, instead of tokenizing the field text. It also reports how many elements that
 * stream has indexed.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForIndexer;

import com.ibm.spss.textanalytics.extractor.XtrRecordApi;

import java.io.Reader;
import java.util.Iterator;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.util.Version;

public class XtrAnalyzerForIndexer extends Analyzer {

	private Iterator<XtrRecordApi> xtrRecords = null;
	private PreParsedXtrRecordStream xtrRecordStream = null;
	private String typeIndex = null;

	public XtrAnalyzerForIndexer(Version matchVersion, String indexName) {
		typeIndex = indexName;
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName,
			Reader reader) {
		Tokenizer source = new TATokenizer(reader);
		xtrRecordStream = new PreParsedXtrRecordStream(xtrRecords, typeIndex);
		TokenStream result = xtrRecordStream;

		return new TokenStreamComponents(source, result);
	}

	/**
	 * Lucene can reuse the components built by createComponents, so the new iterator is pushed
	 * into the existing stream. Before the first call it is only stored, and createComponents
	 * picks it up.
	 */
	public void setXtrRecords(Iterator<XtrRecordApi> xtrRecords) {
		this.xtrRecords = xtrRecords;
		if (xtrRecordStream != null)
			xtrRecordStream.setXtrRecords(xtrRecords);
	}
	
	/**
	 * Reads the count from the stream built by the latest createComponents call, so at least one
	 * analysis must have run first.
	 */
	public long getTotalElemIndexed(){
		return xtrRecordStream.getTotalElemIndexed();
	}

}
