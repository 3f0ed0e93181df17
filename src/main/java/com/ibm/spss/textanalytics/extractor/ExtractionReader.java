package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.tla.TLAReader;

import java.util.Iterator;
import java.util.List;

/**
 * The interface containing the read API to decouple the concrete 
 * implementations.
 */
public interface ExtractionReader  
{
	// open and close methods
	public void open() throws StorageException;
	/**
	 * Read methods work on an opened storage. The tests call setStoragePath before open. The
	 * methods that return counts return -1 for a term or type not in the dictionary. The
	 * single-term info lookups return null instead.
	 */
	public boolean isOpen();
	/**
	 * Ends reading. Afterwards open must be called again before any other read method.
	 */
	public void close() throws StorageException;

	/** Gets the TLA reader that contains topology definition. Not null if topology has been defined.
	 * @return the TLA reader that contains topology definition. Not null if topology has been defined.
	 */
	public TLAReader getTLAReader();

	/**
	 * Gets an iterator over a ordered set of terms
	 * extracted .
	 * The set includes all lead and follow terms sorted alphabetically.
	 * @return an iterator over a ordered set of extracted lead terms.
	 */
	public Iterator<String> getTerms() throws StorageException ;

	/**
	 * Gets an iterator over to the extracted terms (both lead and follow terms) 
	 * @return an iterator over to the extracted terms (both lead and follow terms) 
	 */
	public Iterator<TermInfo> getExtractedTermInfos() throws StorageException; 

	/**
	 * Gets the type of the specified lead term extracted
	 * by all extractors
	 * @param leadTerm the term text
	 * @return the type of the specified lead term
	 */
	public String getLeadTermType(String leadTerm) throws StorageException ;

	/**
	 * Gets an iterator over an ordered set of lead terms wrapped in  the TermInfoLT object
	 * sorted in decreasing order of their frequencies
	 * any of the requested extractors
	 * @return an iterator over an ordered set of lead terms wrapped in  the TermInfoLT object
	 * sorted in decreasing order of their frequencies
	 */
	public Iterator<TermInfo> getLeadTermInfos() throws StorageException ;

	/**
	 * Gets an iterator over an set of lead terms wrapped in  the TermInfoLT object
	 * sorted in the original lead term order in doc
	 * any of the requested extractors in a specific doc
	 * @return a iterator over an set of lead terms wrapped in  the TermInfoLT object
	 * sorted in the original lead term order in doc
	 */

	public Iterator<TermInfo> getLeadTermInfosByDocInOriginalOrder(int doc) throws StorageException;

	/**
	 * Gets an iterator over an ordered set of follow terms sorted alphabetically
	 * @return an iterator over an ordered set of follow terms
	 */
	public Iterator<String> getFollowTerms() throws StorageException; 
	
	/**
	 * Gets an iterator over an ordered set of follow terms wrapped in the TermInfoFT object sorted  
	 * in decreasing order of their frequencies.
	 * @return an iterator over an set of follow terms wrapped in the TermInfoFT object sorted  
	 * in decreasing order of their frequencies.
	 */
	public Iterator<TermInfo> getFollowTermInfos()throws StorageException;
	
	/**
	 * Gets computed informations regarding the specified
	 * lead term or null if not in the dictionnary
	 * @param leadTerm the lead term
	 * @return computed informations regarding the specified
	 * lead term or null if not in the dictionnary
	 */
	public TermInfo getLeadTermInfo(String leadTerm) throws StorageException;
	
	/**
	 * Gets computed informations regarding the specified
	 * followterm or null if not in the dictionnary
	 * @param followTerm the followTerm
	 * @return  the computed informations regarding the specified
	 * followterm or null if not in the dictionnary
	 */
	public TermInfo getFollowTermInfo(String followTerm) throws StorageException;
	
	/**
	 * Gets the type of the specified term or null if not in the dictionnary
	 * @param term the specified term
	 * @return the type of the specified term or null if not in the dictionnary
	 */
	public String getTermType(String term) throws StorageException;
	
	/**
	 * Informs if the specified string is a lead term or not
	 * @param term the specified term
	 * @return true if the specified string is a lead term
	 */
	public boolean isLeadTerm(String term) throws StorageException;
	
	/**
	 * Informs if the specified string is a type or not
	 * @param typename the specified type
	 * @return true if the specified string is a type 
	 */
	public boolean isType(String typename) throws StorageException;

	// methods related to ExtractedTerm and LeadTerm
	/**
	 * Gets the lead term given a term such that the term is considered contained in
	 * the lead term.
	 * This method takes linguistic variations into account. 
	 * @param term the passed term
	 * @return the lead term given a term such that the term is considered contained in
	 * the lead term or null
	 */
	public String getLeadTerm(String term)  throws StorageException;

	/**
	 * Gets the number of  documents containing exactly the passed lead term 
	 * The passed lead term has to be exactly in the SystemDictionary (same case and 
	 * same spaces). Returns -1 if the term is not in the dictionary.
	 * @param leadTerm a lead term
	 * @return the number of terms extracted in  documents containing exactly the passed lead term or -1
	 */
	public int getLeadTermNbDoc(String leadTerm) throws StorageException ;

	/**
	 * Get the total number of exrtrarcted terms in document
	 * @param leadTerm a lead term
	 * @return the total number of exrtrarcted terms in document
	 */
	public long getLeadTermNbOcc(String leadTerm) throws StorageException;

	/**
	 * Gets the follow terms associated to the passed lead term
	 * @param leadTerm the passed lead term
	 * @return the follow terms associated to the passed lead term
	 */
	public List<String> getFollowTerms(String leadTerm) throws StorageException ;
	
	/**
	 * Gets the number of documents in which the specified follow term occurs
	 * @param followTerm the follow term
	 * @return the number of documents in which the specified follow term occurs
	 */
	public int getFollowTermNbDoc(String followTerm) throws StorageException ;

	/**
	 * Gets the number of documents in which at least one lead term associated with the passed follow
	 * term occurs
	 * The passed lead term has to be exactly in the SystemDictionary. Returns -1 if the term is not
	 * in the dictionary 
	 * @param followTerm a  follow term
	 * @return  the number of documents in which at least one lead term associated with the passed follow
	 * term occurs or -1
	 */
	public int getLeadtermNbDocs(String followTerm) throws StorageException ;

	/**
	 * Returns the number of occurrences of the passed term
	 * Returns -1 if the term is not in the dictionary.
	 * This method is useful for testing purpose and is not optimized on 
	 * performance point of view. It scans sequentially the index.
	 * @param term the passed term
     * @return the number of occurrences of the passed  term in the document collection or -1
	 */
	public long getTermNbOcc(String term) throws StorageException ;

	
	/** Returns the number of documents containing at least one term of the passed type
	 * Returns -1 if the type is not  in dictionary
	 * @param type the type of term
	 * @return Returns the number of documents containing at least one term of the passed type or -1
	 */
	public int getTypeNbDoc(String type) throws StorageException ;

	/**
	 * Gets the cumulated number of occurrences of terms of the passed type within all
	 * document 
	 * of terms of the passed type or -1 if passed type is not in dictionary
	 * @param type the paresed term expressed by type
     * @return the cumulated number of occurrences of terms of the passed type or -1
	 */
	public long getTypeNbOcc(String type) throws StorageException ;

	/**
	 * Gets an iterator over the set of types (in upper case) containing
	 * at least one  term
	 * @return an iterator over the set of types (in upper case) containing
	 * at lest one term
	 */
	public Iterator<String> getTypes() throws StorageException ; 

	/**
	 * Gets an iterator over all lead terms of passed type
	 * @param type the passed type in upper case
	 * @return an iterator over all lead terms of passed type
	 */
	public Iterator<String> getLeadTermsByType(String type) throws StorageException ;

	/**
	 * Gets the number of documents in which the passed term occurs
	 * @param term the passed term
	 * @return the number of documents in which the pass term occurs
	 */
	public int getTermCumulNbDoc(String term) throws StorageException; 

	/**
	 * Returns the number of terms extracted. Returns only distinct terms
	 */
	public long getNbTerms() throws StorageException ;

	/**
	 * Returns the number of distinct types
	 */
	public long getNbTypes() throws StorageException ;

	/**
	 * Returns the number of distinct lead terms
	 */
	public long getNbLeadTerms() throws StorageException;

	/**
	 * Returns the number of distinct follow terms
	 */
	public long getNbFollowTerms() throws StorageException;
	
	/**
	 * Returns the number of document in the collection.
	 * Computes this number using the extractedterm field
	 * @return the number of document in the collection.
	 */
	public int getTermNbDoc();

	/**
	 * Returns the size of the lead term vocabulary
	 */
	public int getLeadTermNbDoc();

	/**
	 * Returns the number of lead/follow groups
	 */
	public int getNbLeadFollowGroups();

	/**
	 * Sets the storage path in read mode
	 * @param storagePath the path to the storage set in read mode
	 * @throws StorageException when a problem occurs while openning storage. 
	 */
	public void setStoragePath(String storagePath) throws StorageException;

	/**
	 * Returns term and type pairs for the lead terms that match the descriptor expression. The
	 * separator is passed through with the expression.
	 */
	public List<LeadTermMappingReaderLucene.TermTypePair> getLeadTermsMatching(DescriptorExpr descExpr, String separator) throws StorageException ;
}
