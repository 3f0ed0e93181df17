/*
 * Prepares query text for search: StandardTokenizer splits it, LowerCaseFilter lowercases each
 * token, and TATokenFilter then processes the lowercased tokens using a ConceptMap. One ConceptMap
 * is created per analyzer and shared by every token stream it builds.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForQueryParser;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.util.Version;

public class TAAnalyzerForQueryParser extends Analyzer{

	private Version matchVersion;
	private ConceptMap conceptMap = new ConceptMap();
	
	public TAAnalyzerForQueryParser(Version matchVersion, String typeIndex){
		this.matchVersion = matchVersion;
	}
	
	@Override
	protected TokenStreamComponents createComponents(String fieldName,
			Reader reader) {
		  // The tokenizer is returned as the source so Lucene can give it a new Reader when it
		  // reuses these components.
		  Tokenizer tokenizer = new StandardTokenizer(matchVersion, reader);		
		  TokenStream filter = new LowerCaseFilter(matchVersion, tokenizer);
		  filter = new TATokenFilter(filter, conceptMap);
		  
		  return new TokenStreamComponents(tokenizer, filter);
	}

}
