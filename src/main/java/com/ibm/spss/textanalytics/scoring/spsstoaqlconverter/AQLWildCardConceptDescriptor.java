/*
 * Matches a wildcard concept against extracted concepts. getWildCardLeadFollowTerms scans the
 * taxonomy's lead terms and keeps those that contain the literal concept and match the compiled
 * wildcard pattern, each followed by its follow terms. getAQLDefinition turns that list into an Or
 * of lowercase Equals tests in a view over concepts.Final_Concepts. AQLSlot calls the same static
 * method for wildcard slots inside TLAs, so both paths expand identically.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.ibm.spss.textanalytics.utils.WildCardUtils;
import com.ibm.spss.textanalytics.wildcard.WildcardTermDescriptor;
import com.qualara.rosetta.spssml.SPSSMLWildCardDescriptorBean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AQLWildCardConceptDescriptor extends AQLBaseDescriptor {
	
	public AQLWildCardConceptDescriptor(TaxonomyManager taxonomyManager, SPSSMLWildCardDescriptorBean descriptor) {
		// Plain string concatenation is used, so concept "bank", aStar "END" and a null wStar give
		// the id "bank_A_END_W_null".
		super(taxonomyManager, descriptor.getS() + "_A_" + descriptor.getAStar() + "_W_" + descriptor.getWStar());
		concept = descriptor.getS();
		aStar = descriptor.getAStar();
		wStar = descriptor.getWStar();
		viewName = TaxonomyManager.createViewName("bd_wconcept_" + id + "_" + baseDescriptorId++);
	}
	
	@Override
    public List<String> getAQLDefinition() {
		List<String> results = new ArrayList<String>();
		results.add("-- Descriptor: " + id + " Wildcard Concept: " + concept + " aStar: " + aStar + " wStar: " + wStar);
		results.add("create view " + viewName);
		results.add("as");
		results.add("select Count(X.concept) as occ");
	    if (taxonomyManager.getScoringParameter().isInteractiveScoring()) {
	        results.add(", List(ToLowerCase(GetText(X.concept))) as match");
		}
	    results.add("from concepts.Final_Concepts X");

        ArrayList<String> lWildCardLeadFollowTerms = getWildCardLeadFollowTerms(taxonomyManager, concept, aStar, wStar);
        // Or() cannot be built from an empty list, so a single Equals test stands in when nothing
        // matched.
        if (lWildCardLeadFollowTerms.size() == 0) {
        	results.add("where Equals('', GetText(X.concept))");
        }
        else {
        	results.add("where Or(");
        	int ii = 1;
        	for (String s: lWildCardLeadFollowTerms) {
        	    // Every term except the last gets a trailing comma. For example, terms [a, b, c]
        	    // produce three tab-indented Equals lines, and only c has no comma.
        	    if (ii < lWildCardLeadFollowTerms.size())
        	    	results.add("\tEquals('" + TaxonomyManager.escapeColumn(s) +"', ToLowerCase(GetText(X.concept))),");
        	    else
        	    	results.add("\tEquals('" + TaxonomyManager.escapeColumn(s) +"', ToLowerCase(GetText(X.concept)))");
        	    ii += 1;
        	}
        	results.add(")");
        }
	    results.add(";");
	    results.add("-- output view " + viewName + ";");
	    return results;
    }
	
    /**
     * Returns an empty list, never null, when no lead term qualifies. Each matching lead term is
     * followed directly by its follow terms in taxonomy order, and duplicates are not removed.
     */
    public static ArrayList<String> getWildCardLeadFollowTerms(TaxonomyManager taxonomyManager, String concept, String aStar, String wStar) {
		Pattern pattern = getWildCardPattern(concept, aStar, wStar);
		ArrayList<String> lWildCardLeadFollowTerms = new ArrayList<String>();
		for (String leadterm : taxonomyManager.getLeadTerms()) {
			// This case-sensitive substring check is a cheap filter: the regex is only tried on
			// lead terms that already contain the concept text.
			if (leadterm.indexOf(concept) >= 0) {
				Matcher matcher = pattern.matcher(leadterm);
				// find() accepts a match anywhere in the lead term; only anchors inside the
				// generated regex restrict it to the whole term.
				if (matcher.find()) {
					lWildCardLeadFollowTerms.add(leadterm);
					// A null list means the lead term has no follow terms.
					ArrayList<String> lLeadFollowterms = taxonomyManager.getLeadFollowTerms(leadterm);
					if (lLeadFollowterms != null)
						for (String followterm: lLeadFollowterms)
						    lWildCardLeadFollowTerms.add(followterm);
				}
			}
		}
		return lWildCardLeadFollowTerms;
	}
    
    /**
     * Builds the wildcard regular expression by hand; getWildCardPattern is the variant in use.
     * @param concept Wildcarded concept
     * @param aStar in-word star position (START, END, START_AND_END)
     * @param wStar word-boundary star position (START, END, START_AND_END)
     * @return Pattern used by wildcarding.
     */
    private static Pattern getWildCardPattern_old(String concept, String aStar, String wStar) {
        // aStar places ".*" inside the group and wStar chooses the anchors. For concept "bank",
        // aStar END and a null wStar, the result is "^(bank.*)$"; with wStar START it is
        // "\b(bank.*)$".
        String aRegExp = concept;
        if (aStar != null) {
            if (aStar.compareToIgnoreCase("START") == 0)
                aRegExp = ".*" + concept;
            else if (aStar.compareToIgnoreCase("END") == 0)
                aRegExp = concept + ".*";
            else if (aStar.compareToIgnoreCase("START_AND_END") == 0)
                aRegExp = ".*" + concept + ".*";
        }
        String wRegExp = "^(" + aRegExp + ")$";
        if (wStar != null) {
            if (wStar.compareToIgnoreCase("START") == 0)
                wRegExp = "\\b(" + aRegExp + ")$";
            else if (wStar.compareToIgnoreCase("END") == 0)
                wRegExp = "^(" + aRegExp + ")\\b";
            else if (wStar.compareToIgnoreCase("START_AND_END") == 0)
                wRegExp = "\\b(" + aRegExp + ")\\b";
        }
        Pattern pattern = Pattern.compile(wRegExp);
        return pattern;
    }

    private static Pattern getWildCardPattern(String concept, String aStar, String wStar) {
        String starredForm = 
            WildcardTermDescriptor.makeStarredFormFromSPSSML(concept, (aStar == null) ? "" : aStar, (wStar == null) ? "" : wStar);
        String regexp = WildCardUtils.wildCard2Regex(starredForm);
        Pattern pattern = Pattern.compile(regexp);
        return pattern;
    }
	/**
	 * Copied from the descriptor in the constructor and reused by getAQLDefinition for both the
	 * header comment and the term expansion.
	 */
	private String concept;
	private String aStar;
	private String wStar;
}
