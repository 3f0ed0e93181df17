package com.ibm.spss.textanalytics;

import com.ibm.spss.textanalytics.extractor.NonLingRecord;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.tla.TLARecord;

import java.util.Iterator;

/**<p>
 * Class containing the extraction information for an input text. The API provides access to
 * extraction result information for various types of elements including tokens and entities.
 * Access to that information is provided by the following methods
 * 
 * <dl>
 * <dt>{@link #getTokenRecords()} </dt> <dd>to get iterator over token records </dd> 
 * <dt>{@link #getXtrRecords()} </dt> <dd>to get iterator over standard "advanced" linguistic enitied </dd>
 * <dt>{@link #getNonLingRecords()} </dt> <dd>to get iterator over items like numbers, currencies and phones</dd>
 * <dt>{@link #getTLARecords()} </dt><dd> to get iterator over the Terms, Lemmas and Acronyms extracted from
 *                                        the text</dd>
 * <dt>{@link #getTLAConcepts()} </dt><dd> to get iterator over per normalized term information </dd>
 * </dl>
 * 
 * Additional, overall extraction results can be retrieved by invoking the class {@link #getDocSummary()}.
 * 
 */
public interface XtrResult 
{
	
	/**
	 * Per-document sentence statistics held in public mutable fields.
	 */
	public static class DocSummary
	{
		public int nbSentences = 0;
		public int nbVerySmallSentences = 0;
		public int nbVeryBigSentences = 0;
		public int maxLen = 0;
		/**
		 * Starts at Integer.MAX_VALUE so any real length becomes the minimum. An untouched summary
		 * reports MAX_VALUE, not 0.
		 */
		public int minLen = Integer.MAX_VALUE;
		public int avgLen = 0;
	}
	
	// accessors for different type of extracted info
	
	/**
	 * Return an iterator over information for separate tokens found in the source text.
	 * Each record contains the linguistic information for one token. 
	 * @return an iterator over information for separate tokens
	 */
	public Iterator<String> getTokenRecords();

	/** return iterator over "concept"  information for recognized linguistic entities  */
	public Iterator<XtrRecordApi> getXtrRecords(); 


 	/** return iterator over "concept"  information for recognized Terms, Lemmas and Acronyms of type
 	 * abbreviation, code, CAS Number, chemical formula, unit concept,The elements of the list can 
 	 * be used to perform a mapping between the Terminology rules and the "concept" information 
 	 * provided through {@link #getXtrRecords} */
	public Iterator<TLARecord> getTLARecords();

	/** return iterator over "concept"  information for recognized Terms, Lemmas and Acronyms of type
 	 * abbreviation, code, CAS Number, chemical formula, unit concept*/
	public Iterator<XtrRecordApi> getTLAConcepts();

	/** return iterator over "concept"  information for non-linguistic (numbers, currencies and phones) entities*/
	public Iterator<NonLingRecord> getNonLingRecords();
	
	/**
	 * Returns an iterator over sentence records as strings.
	 */
	public Iterator<String> getSentenceRecords();
	
	/**
	 * Returns overall extraction statistics for the document.
	 */
	public DocSummary getDocSummary();
}
