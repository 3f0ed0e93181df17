/*
 * Extends the lead-term index writer with a permuterms field that holds every rotation of the lead
 * form plus a # marker, written to the permuterm directory. This lets prefix, suffix and infix
 * patterns be searched as wildcards on single tokens. open adds the field to the shared document
 * after the base fields exist. indexOneDoc fills the base fields, then the rotations, then adds
 * the document.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;

import java.io.IOException;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;

public class LeadTermPermutermWriterLucene  extends LeadTermMappingWriterLucene {
	
	Field fieldPermuterm = null;
	

	public LeadTermPermutermWriterLucene() {
		// Set before open, so the index goes to the permuterm subdirectory instead of the base
		// one.
		dirName = LEADERM_PERMUTERM_INDEX.DIR_NAME;
	}

	@Override
	public void open() throws IOException{
		super.open();		
		
		analyzerPerField.put("permuterms", new WhitespaceAnalyzer(StorageManagerLucene.LUCENE_VERSION));
		
		FieldType permuTermFieldType = new FieldType(TextField.TYPE_STORED);
		permuTermFieldType.setIndexed(true);
		permuTermFieldType.setStored(true);
		permuTermFieldType.setTokenized(true);
		// Unlike the base fields, the rotations keep no term vectors.
		permuTermFieldType.setStoreTermVectors(false); 

		fieldPermuterm = new Field("permuterms", "", permuTermFieldType);
		doc.add(fieldPermuterm);	
	}

	

	@Override
	public void indexOneDoc(LeadTermInfo leadTermInfo) {
		super.indexOneDocSetUp(leadTermInfo);
		String leadForm = leadTermInfo.getLeadform();
		String permutedTerms = generatePermuTerms(leadForm); 
		
		fieldPermuterm.setStringValue(permutedTerms);
	
		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static char PERMUTERM_START_MARKER = '#';
	public static char PERMUTERM_WORD_SEPARATOR = '_';
	
	/**
	 * A form of n characters yields n+1 rotations joined by spaces; ab c gives ab_c# b_c#a _c#ab
	 * c#ab_ #ab_c. Spaces inside the form become _, so splitting on spaces recovers each rotation,
	 * and an empty form gives just #.
	 */
	public static String generatePermuTerms(String term) {
		StringBuilder sb = new StringBuilder();
		String paddedTerm = term + PERMUTERM_START_MARKER;
		for (int i = 0; i < paddedTerm.length(); i++) {
            String permuTerm = getPermuTermAt(paddedTerm, i);          
            if (i > 0) sb.append(' ');
            sb.append(permuTerm);          
        }
		return sb.toString();
	}
 
    private static String getPermuTermAt(String term, int pos) {
        char[] pbuf = new char[term.length()];
        int curr = pos;
        for (int i = 0; i < pbuf.length; i++) {
            // Spaces and hyphens both become _, so pine-apple and pine apple index the same
            // rotations.
            char c = term.charAt(curr);
            
            if(c == ' ' || c =='-')
           	 c = PERMUTERM_WORD_SEPARATOR; // replace word separator
            
            pbuf[i] = c;
            curr++;
            // Wrapping back to index 0 makes the copy a full rotation of the padded term.
            if (curr == term.length()) curr = 0;
        }
        return new String(pbuf);
    }
    
    public static void main(String[] args) {
    	 System.out.println(generatePermuTerms("pineapple cake"));
  
	}

}
