package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.wildcard.WildcardTermDescriptor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Generalizer_MR {

	Dictionary dictionary=null;
	
	public Generalizer_MR(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	/***
	 * builds a list of (tab-separated) records, for every term in terms;
	 * each record is of the form:
	 * <pre>
	 * 
	 * KEY\tRIGHT_TERM\tLEFT_TERM\tTYPE
	 * 
	 *  </pre>
	 * In each original term, for every right sub-term of the original term,
	 * there is a record with the first component of that right sub-term as the key;
	 * the other part of the original term is inserted into LEFT_TERM.
	 * 
	 * @param terms list of terms to be (right-)rotated
	 * @param types list of types parallel to terms (optional)
	 * @return list of tab-separated records of the form
	 * described above
	 */
	public List<String> map_1(List<String>terms, List<String> types) {
		List<String> records = new ArrayList<String>();
		for (int i=0; i < terms.size(); i++) {
			String term = terms.get(i);
			String type = "Unknown";
			// When types is given, it must be at least as long as terms. A null or empty list
			// gives every term the type Unknown.
			if (types!=null && !types.isEmpty()) {
				type = types.get(i);
			}
			rotateTerm(term, type, null, records);
		}
		return records;
	}

	/***
	 * given a key that is the right-substring of strings in 
	 * the list values, appends them to outputRecords,
	 * until a value that corresponds to a cycle is found.
	 * 
	 * @param genTerm key that is a substring of all elements in values
	 * @param values list of flag\tmatches values; a NEVER flag
	 * corresponds to a cycle and stops the processing
	 * @param outputRecords list containing genTerm wrapped by its wildcard,
	 * followed by the matches
	 * @return number of non-generalized terms encountered
	 */
	private int reduce_2(String genTerm, List<String> values,
			List<String> outputRecords) {
		int nbNonGeneralizedTerms = 0;
		for (String value: values) {
			String[] fields = value.split("\t");
			String flag = fields[0];
			String matches = fields[1];
			// The caller sorts whole records, so for one key the flags arrive in alphabetical
			// order. A NEVER value therefore also drops every value sorting after it, such as
			// RIGHT.
			if (flag.contains("NEVER")) {
				// break if term is contained 
				break;
			}
			String completelyGeneralTerm = WStar.wrap(
					WStar.valueOf(flag), genTerm);
			outputRecords.add(completelyGeneralTerm+"\t"+matches);
			if (flag.equals("NEITHER")) {
				nbNonGeneralizedTerms++;
			}
		}
		return nbNonGeneralizedTerms;
	}

	/**
	 * records have the form
	 * first comp of remainder\tremainder\tprefix\ttype
	 * prefix is empty for the unrotated term
	 * 
	 */
	void rotateTerm(String term, String type, String flag, 
			List<String> records) {
		List<String> comps = dictionary.tokenize(term);
		// There is one record per token. A three-token term yields three records keyed by its
		// first, second and third token, and only the first record has an empty prefix.
		for (int i=0; i < comps.size(); i++) {
			List<String> remainder = comps.subList(i, comps.size());
			List<String> prefix = comps.subList(0, i);
			// An empty prefix marks the unrotated term, and reduce_1 relies on this to tell terms
			// from rotations.
			String prefixFlag = prefix.isEmpty() ? "" : StringUtil.join(prefix);
			String remainderStr = StringUtil.join(remainder, " ");
			String key = remainder.get(0);
			String record = key+"\t"+remainderStr+"\t"+prefixFlag+"\t"+type;
			records.add(record);
		}
	}

	/**
	 * generalizes a list of right-shifted term permutations,
	 * returning a list of potentially smaller, generalized lists
	 * for each of them, indicating if the terms are generalizable
	 * by having a complete, partial or simple wildcard attached;
	 * all duplicates are ignored
	 * 
	 * @param values list of right-shifted term permutations,
	 * of the form suffix\tprefix\ttype,
	 * all of them with the same first component
	 * @param generalTermsOnly true if only generalizable terms are to be considered,
	 * such as "WHO NOT *" or "* DOESN'T WORK"
	 * 
	 * @return a List of tab-separated Strings with the form:
	 * <generalized form>\t[WStar toString() value]\t[set of terms 
	 * covered by generalized form]
 	 */
	private List<String> reduce_1(List<String> values, boolean generalTermsOnly) {
		// Sorting puts a suffix before its right-extensions, since tab sorts before space
		// ("b\t..." before "b c\t..."). For an equal suffix, the unrotated term comes before its
		// rotations because its prefix is empty.
		Collections.sort(values);
		String generalTermForm = "";
		String generalTermType = "";
		WStar generalTermStar = WStar.NEITHER;
		Set<String> generalTermMatches = new HashSet<String>();
		List<String> output = new ArrayList<String>();
		for (String value:values) {
			String[] fields = value.split("\t");
			String suffix = fields[0];
			String prefix = fields[1];
			// split drops trailing empty strings, so an empty type would leave fields[2] missing.
			String type = fields[2];
			// Only the unrotated term has an empty prefix.
			boolean isTerm = prefix.isEmpty();
			String completeTerm = isTerm ? suffix : prefix+" "+suffix;
			// self-match doesn't make a term "general"
			List<String> generalTermComps = dictionary.tokenize(generalTermForm);
			List<String> termComps = dictionary.tokenize(suffix);
			int nbGeneralTermComps = generalTermComps.size();
			int nbTermComps = termComps.size();
			if (isTerm) {
				if (generalTermForm.isEmpty()) {
					generalTermForm = suffix;
					generalTermType = type;
					generalTermMatches.add(suffix);
					continue;
				}
			} else if (generalTermForm.isEmpty() || !type.equals(generalTermType)) {
				// if not a term, must match type of general term;
				// detect cycles or spurious equalities
				continue;
			} else if (nbTermComps > nbGeneralTermComps ||
					suffix.equals(generalTermForm)) {
				// cycle detected or spurious equality
				if (generalTermStar==WStar.NEITHER) {
					generalTermStar = WStar.LEFT;
				} else if (generalTermStar==WStar.RIGHT) {
					generalTermStar = WStar.BOTH;
				}
				output.add(completeTerm+"\t"+"NEVER"+"\t"+"[]");
				generalTermMatches.add(completeTerm);
			}
			// The star only grows: NEITHER becomes RIGHT or LEFT, and a star that already has one
			// side becomes BOTH when the other side is found.
			if (WildcardTermDescriptor.rightExtends(termComps, generalTermComps)) {
				// test if suffix wildcards generalTerm-if so, need to update suffix
				// to a RIGHT or BOTH wildcard
				if (generalTermStar==WStar.NEITHER) {
					generalTermStar = WStar.RIGHT;
				} else if (generalTermStar==WStar.LEFT) {
					generalTermStar = WStar.BOTH;
				}
				generalTermMatches.add(completeTerm);
			} else if (isTerm && type.equals(generalTermType)) {
				// Inside the loop, a finished form is emitted unless it has no wildcard
				// and generalTermsOnly is set.
				if (! (generalTermsOnly && generalTermStar==WStar.NEITHER)) {
					// record previous generalTerm
					String rule = generalTermForm+"\t"+generalTermStar+"\t"+generalTermMatches;
					output.add(rule);
				}
				// start building a new generalTerm
				generalTermForm = suffix;
				generalTermStar = WStar.NEITHER;
				generalTermMatches = new HashSet<String>();
				generalTermMatches.add(suffix);
			}
		}
		// handle last term
		if (!generalTermForm.isEmpty()) {
			// The last form is kept even with NEITHER, unless generalTermsOnly is set.
			if (! (generalTermsOnly && 
			generalTermStar==WStar.NEITHER)) {
				String rule = generalTermForm+"\t"+generalTermStar+"\t"+generalTermMatches;
				output.add(rule);
			}
		}
		return output;
	}

	/** 
	 * shuffles and reduces the records output by 
	 * reduce_1, in order to find whether the
	 * original terms contain a partial wildcard that
	 * can be assigned a complete wildcard
	 * 
	 * @param generalizedTermRecords list of tab-separated strings with
	 * elements:
	 * <partially generalized term>\t<wild card position>\t[list of 
	 * terms from which the generalized term originated]
	 * @param outputRecords output set of generalized records, of the form
	 * <completely generalized term>\t[list of terms]
	 * @return number of non-generalized terms (i.e., 
	 * those with a NEITHER flag)
	 */
	private int shuffleAndReduce_2(List<String> generalizedTermRecords, 
			List<String> outputRecords) {
		Collections.sort(generalizedTermRecords);
		System.out.println(generalizedTermRecords);
		List<String> values = new ArrayList<String>();
		String lastTerm = "";
		int nbNonGeneralizedTerms = 0;
		for (String genTermRecord: generalizedTermRecords) {
			String[] fields = genTermRecord.split("\t");
			String genTerm = fields[0];
			String flag = fields[1];
			String matches = fields[2];
			// Records arrive sorted, so equal generalized terms are adjacent, and the group is
			// reduced when the term changes.
			if (!lastTerm.equals(genTerm) && !lastTerm.isEmpty()) {
				nbNonGeneralizedTerms += reduce_2(lastTerm,values,outputRecords);
				values = new ArrayList<String>();
			} 
			values.add(flag+"\t"+matches);
			lastTerm = genTerm;
		}
		// handle last set of terms
		if (!values.isEmpty()) {
			nbNonGeneralizedTerms += reduce_2(lastTerm, values, outputRecords);
		}
		return nbNonGeneralizedTerms;
	}

	public void testGeneralize(String extractionFileName, boolean generalTermsOnly) {
		String[] sampleTerms = {"a b", "c d", "e f"};
		String[] sampleTypes = {"U", "U", "U"};
		List<String> terms = null;
		List<String> types = null;
		if (extractionFileName!=null && !extractionFileName.isEmpty()) {
			terms = new ArrayList<String>();
			types = new ArrayList<String>();
			try { 
				BufferedReader input = new BufferedReader(new FileReader(extractionFileName)); 
				String line = null; 
				while ((line = input.readLine()) != null) { 
					String[] fields = line.split("\t");
					String term = fields[0];
					// Each extraction line needs at least five tab-separated fields, with the term
					// first and the type fifth. A shorter line throws
					// ArrayIndexOutOfBoundsException, which the IOException handler does not
					// catch.
					String type = fields[4];
					if (!term.isEmpty()) {
						terms.add(term);
						types.add(type);
					}
				}
				input.close(); 
			} catch (IOException ex) { 
				ex.printStackTrace(); 
			} 

		} else {
			terms = Arrays.asList(sampleTerms);
			types = Arrays.asList(sampleTypes);
		}
		List<String> records = map_1(terms, types);
		// Sorting groups records by their first field, the key, so each reduce_1 call sees all
		// rotations that share a first component.
		Collections.sort(records);
		System.out.println(records);
		List<String> valuesToReduce = new ArrayList<String>();
		List<String> step1reduceResults = new ArrayList<String>();
		String prevFirstComp = "";
		for (String record:records) {
			// record format: FIRST_COMPONENT\tSUFFIX\tPREFIX\tTYPE
			String[] fields = record.split("\t");
			String firstComponent = fields[0];
			String suffix = fields[1];
			String prefix = fields[2];
			String type = fields[3];
			if (!(firstComponent.equals(prevFirstComp))&& !prevFirstComp.isEmpty()) {
				step1reduceResults.addAll(reduce_1(valuesToReduce,generalTermsOnly));
				valuesToReduce = new ArrayList<String>();
			}
			prevFirstComp = firstComponent;
			valuesToReduce.add(suffix+"\t"+prefix+"\t"+type);
		}

		// Reduce the last group.
		if (!valuesToReduce.isEmpty()) {
			step1reduceResults.addAll(reduce_1(valuesToReduce,generalTermsOnly));
		}
		List<String> step2reduceResults = new ArrayList<String>();
		int nbNonGeneralizedTerms = 
				shuffleAndReduce_2(step1reduceResults,step2reduceResults);
		System.out.println(step2reduceResults);
		System.out.println("Nb Generalized Terms: "+step2reduceResults.size());
		if (!generalTermsOnly) {
			System.out.println("Nb Non-Generalized Terms: " +nbNonGeneralizedTerms);
		}
	}

	
	
	public static void main(String[] args) throws GrouperException {
		String musicSurveyExtractionOpinions = "C:\\Documents and Settings\\jsample" + 
		"\\workspace\\CategoryBuilder\\test_data\\" +
		"music_survey\\music_survey_q1_Opinions.txt";
		String extraction = musicSurveyExtractionOpinions;
		Generalizer_MR generalizer = new Generalizer_MR(
				new Dictionary(Language.en));
		// With extraction set to null, the built-in sample terms are used instead of the file.
		extraction = null;
		boolean generalTermsOnly = true;
		generalizer.testGeneralize(extraction,generalTermsOnly);
	}
}
