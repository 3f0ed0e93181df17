package com.ibm.spss.textanalytics.lucene;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * 
 * An Analyzer used by Lucene to get the next token from a List of 
 * String values. New <code>values</code> should be set 
 * by calling <code>setValues</code>. Each value generates a single 
 * token.
 *  
 *
 */
public class ListAnalyzer extends Analyzer {
	
	
	/**
	 * empty constructor, values should be set by calling  <code>setValues</code>
	 * 
	 */
	public ListAnalyzer() {
	
	}

	/**
	 * @param values, set the the values to be tokenized by this analyzer
	 */
	ListAnalyzer(List<String>values) {
		this.values = values;
	}

	List<String> values = new ArrayList<String>();
	

	/**
	 * Only the tokenizer from the latest createComponents call is kept, so setValues can pass new
	 * values to it.
	 */
	ListTokenizer tokenizer;
	
	/**
	 * Creates a <code>TokenStream</code> on the given <code>Reader</code>.
	 */
	@Override
	protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
		
		tokenizer = new ListTokenizer(reader,this.values);
		return new TokenStreamComponents(tokenizer);
	}
	
	
	/**
	 * set the values used for the next tokenization
	 * @param values set the values used for the next tokenization
	 */
	public void setValues(Collection<String>values) {
		// Fills the existing list in place; when the list came from the constructor, the caller's
		// list changes too.
		this.values.clear();
		this.values.addAll(values);
		if(tokenizer != null){
			// The tokenizer keeps its own copy and offset, so it has to be refreshed explicitly
			// for the next tokenization.
			tokenizer.setValues(values);
		}
		
	}

	/**
	 * add a value to the list of values to be returned by this analyzer
	 * @param value the value to add to the list of values to be returned by this analyzer
	 */
	void addValue(String value) {
		// Unlike setValues, this does not reach an already created tokenizer.
		this.values.add(value);
	}

}
