/*
 * Analyzer whose tokens come from a list of strings instead of the field text. createComponents
 * puts a LeadTermMappingStream over the current values on a TATokenizer source, and setValues also
 * updates that stream so reused components see the new list.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping;

import java.io.Reader;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;

public class AnalyzerForLeadTermMapping extends Analyzer {
	LeadTermMappingStream leadtermMappingStream = null;
	List<String> values = null;
	@Override
	protected TokenStreamComponents createComponents(String fieldName,
			Reader reader) {
		Tokenizer source = new TATokenizer(reader);
		leadtermMappingStream = new LeadTermMappingStream(values);
		TokenStream result = leadtermMappingStream;

		return new TokenStreamComponents(source, result);
	};
	
	public void setValues(List<String> values){
		this.values = values;
		if (leadtermMappingStream != null)
			leadtermMappingStream.setValues(values);
	}

}
