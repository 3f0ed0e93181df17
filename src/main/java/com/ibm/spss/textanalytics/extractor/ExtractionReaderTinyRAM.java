package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene.TermTypePair;
import com.ibm.spss.textanalytics.tla.TLAReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * In-memory reader over a list of LeadFollow entries, filled from a built-in sample or a CSV file.
 * Lookups are linear scans, and for a repeated lead the first entry wins except in
 * getLeadTermNbDoc.
 */
public class ExtractionReaderTinyRAM implements ExtractionReader {
	
	// Class stores key info as defined for TermInfo in a compact format
	// so that the main class can store a list of these.
	private class LeadFollow {
		String lead=null; // Lead term
		String type="Unknown";
		List<String> follows = new ArrayList<String>(); // List of follows for this lead term
		/**
		 * Every constructor overwrites this default; the form that takes a type always sets 1.
		 */
		int nbDocs=-1; // No. of docs for the lead term
		
		LeadFollow(String lead, int nbDocs, String[] follows) {
			this.lead = lead;
			this.nbDocs = nbDocs;
			for (int i=0; i<follows.length; i++)
				this.follows.add(follows[i]);
		}
		
		/**
		 * Used by addLeadFollow, so every entry added through it counts as one document.
		 */
		LeadFollow(String lead, String type, String[] follows) {
			this.lead = lead;
			this.type = type;
			this.nbDocs = 1;
			for (int i=0; i<follows.length; i++)
				this.follows.add(follows[i]);
		}
		
		LeadFollow(String lead, String[] follows) {
			this(lead, 1, follows);
		}
		
		LeadFollow(String lead) {
			this(lead, 1, new String[0]);
		}

		// Get the follow terms
		List<String> getFollows() {
			return this.follows;
		}
	}

	// Minimal implementation of TermInfo for this Reader
	// No data may be available for properties other than form, type and docFreq
	private static class TinyTermInfo extends TermInfo {
		/**
		 * termFreq is passed as -1 by this reader and cannot be read back, because getTermFreq()
		 * throws.
		 */
		public TinyTermInfo(String concept, String type, int docFreq, int termFreq) {
			super(concept, type, docFreq, termFreq);
		}
		
		// Get the form of the term
		@Override
		public String getForm() {
			return form;
		}

		// Returns the document frequency, i.e the number of documents this term appeared in
		@Override
		public int getDocFreq() {
			return docFreq;
		}

		@Override
		public long getTermFreq() {
			throw new UnsupportedOperationException();
		}
	}
	
	private List<LeadFollow> leadFollows = new ArrayList<LeadFollow>();
	
	public ExtractionReaderTinyRAM() {
		// Fills the reader with the fixed fruit sample used when no CSV is given.
		createDefaultExtraction();
	}
	
	public ExtractionReaderTinyRAM(File csvFile) throws IOException {
		this.loadCSV(csvFile);
	}
	
	public void createDefaultExtraction() {
		this.addLeadFollow("fruit", "Unknown", "fruits");
		this.addLeadFollow("apple", "Unknown", "apples");
		this.addLeadFollow("apple pie", "Unknown", "apple pies");
		this.addLeadFollow("baked apple pie", "Unknown", "baked apple pies");
		// No varargs given, so this lead has an empty follow list.
		this.addLeadFollow("cinammon apple pie", "Unknown");
		this.addLeadFollow("cooking apple", "Unknown", "cooking apples");
		this.addLeadFollow("dessert apple", "Unknown", "dessert apples");
		this.addLeadFollow("pear", "Unknown", "pears");
		this.addLeadFollow("pear tree", "Unknown");
		this.addLeadFollow("tinned pears", "Unknown");
	}
	
	public void addLeadFollow(String lead, String type, String ...follows) {
		leadFollows.add(new LeadFollow(lead, type, follows));
	}
	
	// A simplistic CSV loader/"parser"
	public void loadCSV(File file) throws IOException {
		// A buffer of about 10 MB, so large files are read in few chunks.
		int buffsize = 10240000;
		BufferedReader rdr = new BufferedReader(new FileReader(file), buffsize);
		String line = "";
		while ((line = rdr.readLine()) != null) {
			// Splits on a comma plus any following spaces: "apple, Unknown, apples" gives
			// ["apple","Unknown","apples"]. Quoted commas are not recognised.
			String[] fields = line.split(", *");
			// Lines with fewer than two fields are skipped without notice.
			if (fields.length >= 2) { // Have lead and type but maybe not follows
				this.addLeadFollow(fields[0], fields[1], 
						Arrays.copyOfRange(fields, 2, fields.length)); // Adds a new LeadFollow object
			}
		}
		rdr.close();
 	}
 	
	// Return an iterator pointing at list of lead terms
	public Iterator<String> getLeadTerms() {
		List<String> leads = new ArrayList<String>();
		for (LeadFollow lf : leadFollows)
			leads.add(lf.lead);
		return leads.iterator();		
	}

	// Return an iterator pointing at list of lead TermInfos
	@Override
	public Iterator<TermInfo> getLeadTermInfos() {
		List<TermInfo> leadInfos = new ArrayList<TermInfo>();
		for (LeadFollow lf : leadFollows)
			leadInfos.add(new TinyTermInfo(lf.lead, lf.type, lf.nbDocs, -1));
		return leadInfos.iterator();
	}
	
	@Override
	public Iterator<TermInfo> getExtractedTermInfos() throws StorageException {
		// This implementation does not support concept extraction
		return null;
	}

	// Return an iterator pointing at list of ALL follow terms
	@Override
	public Iterator<String> getFollowTerms() {
		List<String> follows = new ArrayList<String>();
		for (LeadFollow lf : leadFollows)
			follows.addAll(lf.follows);
		return follows.iterator();		
	}

	// Return an iterator pointing at list of follow TermInfos
	@Override
	public Iterator<TermInfo> getFollowTermInfos() {
		List<TermInfo> followInfos = new ArrayList<TermInfo>();
		for (LeadFollow lf : leadFollows) {
			for (String follow : lf.follows) {
				int followNbDoc = 1;
                // Follow terms carry no stored data, so each gets type "Unknown" and a doc count
                // of 1.
                followInfos.add(new TinyTermInfo(follow, "Unknown", followNbDoc, -1));
			}
		}
		return followInfos.iterator();
	}
	
	// Return true if leadTermForm is a leadTerm
	@Override
	public boolean isLeadTerm(String leadTermForm) {
		for (LeadFollow lf : leadFollows) {
			if (lf.lead.equals(leadTermForm))
				return true;
		}
		return false;
	}
	
	// If followTerm is a follow term for any LeadFollow object return lead
	// Because of implementation this can only be the lead paired with the first occurrence of followTerm
	@Override
	public String getLeadTerm(String followTerm) {
		for (LeadFollow lf : leadFollows) {
			if (lf.getFollows().contains(followTerm))
				return lf.lead;
		}
		return null;
	}
	
	// Returns number of lead-term occurrences (i.e. DocFreq)
	// A lead term may be in many LeadFollow structures so 
	// return the TOTAL over them.
	@Override
	public int getLeadTermNbDoc(String leadTermForm) {
		int nbDocs = 0;
		for (LeadFollow lf : leadFollows)
			if (lf.lead.equals(leadTermForm))
				nbDocs += lf.nbDocs;
		return nbDocs;
	}
	
	// Returns follow terms for this lead term
	@Override
	public List<String> getFollowTerms(String leadTerm) throws StorageException {
		for (LeadFollow lf : leadFollows) {
			if (lf.lead.equals(leadTerm))
				return lf.getFollows();
		}
		// A new empty list for an unknown lead, never null.
		return new ArrayList<String>();
	}
	
	// Nothing to close
	@Override
	public void close() throws StorageException {
		
	}

	// Nothing to open
	@Override
	public void open() {
		
	}

	@Override
	public TermInfo getLeadTermInfo(String leadTermForm) {
		for (LeadFollow lf : leadFollows) {
			if (lf.lead.equals(leadTermForm))
				return new TinyTermInfo(lf.lead, lf.type, lf.nbDocs, -1);
		}
		return null;
	}

	// Follow-term infos are not available
	@Override
	public TermInfo getFollowTermInfo(String followTermForm) {
		return null;
	}

	@Override
	public String getTermType(String term) {
		return null;
	}

	@Override
	public long getLeadTermNbOcc(String termForm) {
		return 0;
	}

	@Override
	public int getFollowTermNbDoc(String followTermForm) {
		return 0;
	}

	@Override
	public long getTermNbOcc(String termForm) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public long getNbTypes() throws StorageException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public long getNbLeadTerms() throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public TLAReader getTLAReader() {
		return null;
	}

	@Override
	public String getLeadTermType(String leadTerm) throws StorageException {
		for (LeadFollow lf : leadFollows) {
			if (lf.lead.equals(leadTerm))
				return lf.type;
		}
		return null;
	}
	
	@Override
	public Iterator<TermInfo> getLeadTermInfosByDocInOriginalOrder(int idoc) throws StorageException {
		return null;
	}
	
	@Override
	public void setStoragePath(String storagePath) throws StorageException {
		// Not required
	}
	
	@Override
	public boolean isOpen() {
		// Reports false even after open(), since open() does nothing.
		return false;
	}

	@Override
	public Iterator<String> getLeadTermsByType(String typeName) throws StorageException {
		return null;
	}

	@Override
	public Iterator<String> getTerms() throws StorageException {
		return null;
	}

	// We don't keep a list of all terms for all LeadFollow structures
	@Override
	public long getNbFollowTerms() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int getLeadTermNbDoc() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getNbLeadFollowGroups() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTermNbDoc() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getNbTerms() throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTermCumulNbDoc(String leadTerm) {
		throw new UnsupportedOperationException();
	}

	// We don't keep a table indexed by lead term of occurrences of follow terms
	@Override
	public int getLeadtermNbDocs(String termForm) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTypeNbDoc(String typeName) {
		throw new UnsupportedOperationException();
	}

	// We don't keep a table indexed by type of occurrences of the term
	@Override
	public long getTypeNbOcc(String typeName) {
		throw new UnsupportedOperationException();
	}

	// We don't keep a table indexed by type of occurrences of the term
	@Override
	public Iterator<String> getTypes() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<TermTypePair> getLeadTermsMatching(DescriptorExpr wildcardDescriptor, String typeName) throws StorageException {
		// Always null here; callers must handle a null result.
		return null;
	}

	@Override
	public boolean isType(String typeName) throws StorageException {
		// No type is ever recognised, even ones set through addLeadFollow.
		return false;
	}
}
