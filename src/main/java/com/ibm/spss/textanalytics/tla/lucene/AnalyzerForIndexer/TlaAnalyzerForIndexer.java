/*
 * Analyzer that serves tokens from an iterator of TLA records instead of the field text.
 * createComponents pairs the placeholder TATokenizer on the reader with a PreParsedTlaRecordStream
 * built from the current records and the index name given at construction. Records set before that
 * call go into the new stream; records set afterwards are forwarded to the last stream created.
 */
package com.ibm.spss.textanalytics.tla.lucene.AnalyzerForIndexer;

import com.ibm.spss.textanalytics.tla.TLARecord;

import java.io.Reader;
import java.util.Iterator;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.util.Version;

public class TlaAnalyzerForIndexer extends Analyzer {

	private Iterator<TLARecord> tlaRecords = null;
	private PreParsedTlaRecordStream tlaRecordStream = null;
	private String typeIndex = null;
	
	public TlaAnalyzerForIndexer(Version matchVersion, String indexName) {
		super();
		this.typeIndex = indexName; 
	}

	@Override
	protected TokenStreamComponents createComponents(String fieldName,
			Reader reader) {
		Tokenizer source = new TATokenizer(reader);
		// Each call replaces the kept reference, so setTlaRecords and getTotalElemIndexed reach
		// only the most recently created stream.
		tlaRecordStream = new PreParsedTlaRecordStream(tlaRecords, typeIndex );
		TokenStream result = tlaRecordStream;
		return new TokenStreamComponents(source, result);

	}
	

	public void setTlaRecords(Iterator<TLARecord> tlaRecords) {
		this.tlaRecords = tlaRecords;
		if (tlaRecordStream != null){
			tlaRecordStream.setTlaRecords(tlaRecords);
		}
	}
	
	public long getTotalElemIndexed(){
		// Call only after createComponents has run, since tlaRecordStream is null until then.
		return tlaRecordStream.getTotalElemIndexed();
	}


}
