/*
 * Wraps each token group that a Lucene Highlighter marks in an HTML span whose title and class
 * come from the term's type. The group's tokens are joined with spaces into one phrase. If the
 * queried field is "type", the phrase is itself the type; otherwise the reader looks up its
 * lead-term type. Groups with a positive total score get "AndHit" appended to the class.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;

import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.TokenGroup;

/**
 * This class provides a formatter that can be passed into a Lucene Highlighter to take control 
 * of exactly how the highlighted text is formatted in returned HTML.  For each highlighted term 
 * the formatter looks up its type with a reader in Lucene and adds it to the returned HTML.
 */
public class ExtractionHighlightFormatter implements Formatter {

	/**
	 * Must be non-null, because highlightTerm calls equals on it to choose between using the
	 * phrase directly and a reader lookup.
	 */
	private String indexName = "";					// Field within Lucene that is being queried
	/**
	 * Consulted only when indexName is not "type", so it may be left null for that field.
	 */
	private ExtractionReaderLucene extractionReader = null;		// Previously created reader

	/**
	 * Constructor, takes in the name of the field to be retrieved and the reader to be used to look up term types.
	 * 
	 * @param indexName Field within Lucene that is being queried
	 * @param extractionReader Previously created ExtractionReader 
	 */
	public ExtractionHighlightFormatter(String indexName, ExtractionReaderLucene extractionReader) {
		this.indexName = indexName;
		this.extractionReader = extractionReader;
	}

	/**  
	 * Takes in the original text as well as a group of tokens created by the Analyser, and returns the same text, 
	 * surrounded by an HTML span stating title and class.  The class is the type of the term, with "AndHit" 
	 * appended when the token group has a positive score. 
	 * 
	 * @param 	originalText 	(String) Original text fragment to return as part of the search.
	 * @param 	tokenGroup		(TokenGroup) The tokenGroup returned from Lucene from which we can retrieve the values and score.
	 * @return 					(String) The new HTML to display the fragment and associated data.
	 */
	public String highlightTerm(String originalText, TokenGroup tokenGroup) {
		String name = "";
				
		// There may be more than one token in this group, in which case go through and concatenate them into a full phrase
		for (int i=0;i<tokenGroup.getNumTokens();i++) {
			// A separator goes before every token except the first, so the tokens "big" and "data"
			// become "big data".
			if (name.length()>0) name = name + " ";
			name = name + tokenGroup.getToken(i);
		}

		// Stays null if the lookup throws; escapeAttribute then renders it as the text "null"
		// through String.valueOf.
		String type = null;
		if (this.indexName.equals("type")) {
			type = name;
		} else {
			try {
			// Otherwise look up the type of the term
				type = this.extractionReader.getLeadTermType(name);
			} catch (StorageException e) { e.printStackTrace(); } 
		}

		String escapedType = escapeAttribute(type);
		StringBuffer returnBuffer = new StringBuffer();
		returnBuffer.append("<span title=\"" + escapedType + " - " + escapeAttribute(name) + "\" class=\"" + escapedType);
		// For example, type "Person" with a score above zero gives the class "PersonAndHit", while
		// a score of zero gives just "Person".
		if (tokenGroup.getTotalScore()>0.0f) {
			returnBuffer.append("AndHit");
		}
		returnBuffer.append("\">");
		returnBuffer.append(originalText);
		returnBuffer.append("</span>");
		return(returnBuffer.toString());

	}

	// Escapes characters that would break out of a double-quoted HTML attribute value
	private static String escapeAttribute(String value) {
		// The ampersand is replaced first, so the entities produced by the later replacements are
		// not escaped a second time.
		return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
