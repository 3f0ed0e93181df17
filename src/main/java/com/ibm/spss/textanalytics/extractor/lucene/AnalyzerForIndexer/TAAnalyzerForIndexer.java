/*
 * Builds Lucene token streams for indexing from pre-parsed extraction records instead of the field
 * text. createComponents pairs a TATokenizer source with a PreParsedXtrRecordStream, which gets
 * the current record iterator and the index name. setXtrRecords supplies the records and also
 * updates the stream that already exists, because Lucene may reuse components rather than call
 * createComponents again.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForIndexer;

import com.ibm.spss.textanalytics.extractor.XtrRecordApi;

import java.io.Reader;
import java.util.Iterator;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.util.Version;

public class TAAnalyzerForIndexer extends Analyzer {

	private Iterator<XtrRecordApi> xtrRecords = null;
	private PreParsedXtrRecordStream xtrRecordStream = null;
	private String typeIndex = null;

	public TAAnalyzerForIndexer(Version matchVersion, String indexName) {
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

	public void setXtrRecords(Iterator<XtrRecordApi> xtrRecords) {
		this.xtrRecords = xtrRecords;
		if (xtrRecordStream != null)
			xtrRecordStream.setXtrRecords(xtrRecords);
	}

}
