package com.ibm.spss.textanalytics.synorules;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.grouping.mr.WordLink;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SynoRulesManager {

	/**
	 * This class contain the result of the application of all the rules on a form (or concept)
	 *
	 */
	public class SynoRuleResult{
		
		public String form;
		
		/**
		 * Set when the final form starts with "!", i.e. when it begins with a word from a "!"
		 * target.
		 */
		public boolean isFullySubstitued = false;
		
		// store the number of rules applied on the form
		public int nbRulesApplied = 0;
	
		// store the next offset to apply the rules from form
		public int offset = 0;
		
		// store the start offset of the substitution applied
		public int offset_start = 0;
		// store the end offset of the substitution applied
		public int offset_end;
		
		// store the set of rules already applied to avoid applying twice the same rule at the same offset
		public Map<Integer, Set<SynoRule>> mapOffsetToRulesAlreadyApplied = new HashMap<Integer,Set<SynoRule>>();

		// check if the offset is already applied to avoid looping twice on the same offset
		boolean isAlreadyApplied(int offset) {
			// True when any rule has been recorded at the offset, whichever rule it was.
			Set<SynoRule> lSynoRulesAlreadyApplied = mapOffsetToRulesAlreadyApplied.get(offset);
			if (lSynoRulesAlreadyApplied == null) {
				return false;
			}
			else{
				return true;
			}
		}

		// check if the given rule is already applied at the offset
		boolean isAlreadyApplied(int offset, SynoRule synoRule) {
			Set<SynoRule> lSynoRulesAlreadyApplied = mapOffsetToRulesAlreadyApplied.get(offset);
			if (lSynoRulesAlreadyApplied == null) {
				return false;
			}
			else {
				if (lSynoRulesAlreadyApplied.contains(synoRule)) {
					return true;
				}
				else {
					return false;
				}
			}
		}

		// record the rule as applied at the offset
		void addSynoRuleApplied(int offset, SynoRule synoRule) {
			Set<SynoRule> synoRules = mapOffsetToRulesAlreadyApplied.get(offset);
			if(synoRules == null){
				synoRules = new HashSet<SynoRule>();
				synoRules.add(synoRule);
				mapOffsetToRulesAlreadyApplied.put(offset, synoRules);
			}
			else{
				synoRules.add(synoRule);
			}
		}

		
		
	}

	
	private final static Logger log = Logger.getLogger(SynoRulesManager.class);

	
	private String lang;
	
	private SynoRuleWordManager synoRuleWordManager = new SynoRuleWordManager();
	
	private Set<String> follows;
	private Set<String> targets;
	
	
	
	private TermNormalizer termNormalizer;

	
	public static void main(String[] args) {

		

		BufferedReader stream;

		try {
			stream = new BufferedReader(new InputStreamReader(new FileInputStream("V:\\TMWBServer\\BigData\\LinguisticResources\\UnderDev\\English\\IT_2\\IT_New__(English).xml"), "UTF-8"));
			SPSSMLRawBean bean = new SPSSMLRawBean();
			SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
			xercesReader.readSPSSML(stream , bean);

			
			SynoRulesManager mySynoRulesManager = new SynoRulesManager();
			
			// load the normalizer without any component links
			Dictionary myDictionary = new Dictionary(Language.en);
			TermNormalizer myTermNormalizer = new TermNormalizer(myDictionary);
			Iterable<WordLink> componentLinks = new ArrayList <WordLink>();
			myTermNormalizer.load(componentLinks);
			
			
			mySynoRulesManager.initFromSPSSML(bean, myTermNormalizer);

			mySynoRulesManager.applySynoRules();

			

		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GrouperException e) {
			e.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}

		
		
	}



	
	public void initFromSPSSML(SPSSMLRawBean bean, TermNormalizer termNormalizer) throws GrouperException{
		setLang(bean.getLang());
		
		// Must be set before getSynoRulesFromSPSSML, which builds the lemma rules with it.
		this.termNormalizer = termNormalizer;
		
		List<SynoRule> lSynoRules = getSynoRulesFromSPSSML(bean);
		
		log.info("Number of Synonym Rules loaded from SPSSML: " + lSynoRules.size());
		
		// With a null normalizer no rule is indexed, so applySynoRules finds no candidates;
		// targets and follows are still filled.
		if(termNormalizer != null){
			synoRuleWordManager.initFromSynoRules(lSynoRules);
		}
		
		setTargets(getTargets(lSynoRules));
		
		setFollows(getFollows(lSynoRules)); 
		
	}
	
	/**
	 * Call initFromSPSSML first: targets and follows are only created there.
	 */
	public void addSimpleRule(String source, String target){
		
		// the rule is applied on the exact match only
		SynoRule rule = new SynoRule(source, target); 
		synoRuleWordManager.addSynoRule(rule);
		
		targets.add(rule.getTarget());
		
		// Stores the source after the "!" and anchor markers were stripped.
		follows.add(rule.getSource()); 
		
		
	}
	
	
	private void applySynoRules() throws IOException {

		ConceptsManager conceptsManager = new ConceptsManager();
		
		conceptsManager.addConcept("swma 1 yr");
		
		System.err.println("Number of extracted concepts: " + conceptsManager.getNbConcepts());
		
		Date start = new Date();

		applySynoRules(conceptsManager);

		System.out.println("Overall time to apply synonym rules: " + TimeUtil.getElapsedTime(start));
		

		// output the synonyms.txt 
		String path = "synonyms.txt";

		BufferedWriter synofile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));

		conceptsManager.computeFollowTerms();
		
		int nblead = 0;
		for (Concept concept : conceptsManager.getConcepts()) {
			if (concept.isLeadterm()) {
				nblead++;
				synofile.write(concept.toString());
				System.out.println(concept.toString());
		
			}
		}
		

		synofile.close();
		
		System.err.println("Number of leadterms: " + nblead);


	}

	private void applySynoRules(ConceptsManager conceptsManager) {

		for (Concept concept : conceptsManager.getConcepts()) {

			SynoRuleResult result = applySynoRules(concept.getForm());

			if (result.form != null) {
				// result.form is set on every return of applySynoRules(String), so each concept
				// gets a leadterm form, possibly its own.
				conceptsManager.setLeadterm(concept, result.form);
			}
		}

	}


	public SynoRuleResult applySynoRules(String concept) {


		SynoRuleResult result = new SynoRuleResult();

		String current = concept;
		
		String previous = "";
		// Runs passes until one leaves the text unchanged (ignoring case) or six rules have been
		// applied. Each pass applies at most one rule, so the cap also ends chains such as a->b,
		// b->a.
		while (!current.equalsIgnoreCase(previous) && result.nbRulesApplied < 6) {
			previous = current;
			// Each pass rescans from the start, while the offset history kept in result persists
			// across passes.
			result.offset = 0;
			current = applySynoRules(current, result);
		}
		
		if (current.startsWith("!")) {
			result.isFullySubstitued = true;
		}
		// Removes every "!" marker that targets added to their words.
		current = current.replace("!", "");
		
		result.form = current;

		return result;
	}


	/**
	 * Apply the rules on the concept 
	 * First apply the rules on the exact match
	 * Second apply the rules on the lemma
	 * @param concept
	 * @param result 
	 * @return synonym
	 */
	public String applySynoRules(String concept, SynoRuleResult result){

		// Lemma rules are tried only when no exact-match rule applied in this call.
		int nbRulesApplied = result.nbRulesApplied;
		
		
		String syno = applySynoRulesOnExactMatch(concept, result);
		
		if(nbRulesApplied == result.nbRulesApplied){
			
			return applySynoRulesOnLemma(concept, result);
			
		}
		else{
			return syno;
		}
		
	}
	

	/**
	 * Apply the rules on the exact match
	 * @param concept
	 * @param result 
	 * @return synonym
	 */
	private String applySynoRulesOnExactMatch(String concept, SynoRuleResult result) {

		return applySynoRulesOnForm(concept, result, false);	
		
	}
	

	/**
	 * Apply the rules on the lemmatised form
	 * Note: if a rule is applied on a word then the rules will not be applied on the lemma of this word
	 * @param concept
	 * @param result 
	 * @return synonym
	 */
	private String applySynoRulesOnLemma(String concept, SynoRuleResult result) {

		// A fresh result is used below so that offsets refer to the lemma string; its history is
		// merged into result at the end.
		if(termNormalizer == null){
			return concept;
		}
		String lemma = termNormalizer.lemmatiseFromDictionary(concept);

		// Process the substitution the form after the next offset
		SynoRuleResult myLemmaResult = new SynoRuleResult();
		int nbRulesApplied = myLemmaResult.nbRulesApplied;
		String form = applySynoRulesOnForm(lemma, myLemmaResult, true);
		
		// check if a rule has been applied
		if(nbRulesApplied == myLemmaResult.nbRulesApplied){
			// return the initial concept
			return concept;
		}


		String sresult = "";
		String[] wordsConcept = concept.split(" ");
		String[] wordsLemma = lemma.split(" ");
		
		// If lemmatising changed the word count the words cannot be aligned, so the rewritten
		// lemma is returned as is, with unchanged words left lemmatised.
		if(wordsConcept.length != wordsLemma.length){
			
			log.warn("applySynoRulesOnLemma unexpected length: lemma=" + lemma + " concept=" + concept + " offset_start="+ myLemmaResult.offset_start +" offset="+ myLemmaResult.offset +" form=" + form);
			
			// add the number of substitution applied
			result.nbRulesApplied += myLemmaResult.nbRulesApplied;
			
			// return the transformed concept
			return form;
			
					
		}
		
		
		// store the current offset
		int currentOffset = 0;
		// Word offsets assume words separated by exactly one space: each word adds its length plus
		// 1. Example: concept "managers of retail", lemma "manager of retail" and rule
		// manager->boss give offset_start 0, offset 4, offset_end 7, and the result "boss of
		// retail".
		int iword = 0;
		// update the words from the ori form before the first words changed from substitution 
		while(currentOffset < myLemmaResult.offset_start && iword < wordsLemma.length && iword < wordsLemma.length){
			if(!sresult.isEmpty()){
				sresult += " ";
			}
			sresult += wordsConcept[iword];
			
			currentOffset += wordsLemma[iword].length(); 
			currentOffset++;
			iword++;
			
		}
		

		
		// handle the first Word changed from substitution
		if(!sresult.isEmpty()){
			sresult += " ";
		}
		// The substituted text comes from the rewritten lemma; the surrounding words keep their
		// original surface form.
		sresult += form.substring(myLemmaResult.offset_start, myLemmaResult.offset);
		
		
		// iterate to the last word changed of the lemma
		while(currentOffset < myLemmaResult.offset_end && iword < wordsLemma.length){
			// Skips the lemma words covered by the replaced span.
			currentOffset += wordsLemma[iword].length(); 
			currentOffset++;
			iword++;
		}
		
		// concat the left Part of the words
		while(iword < wordsConcept.length){
			if(!sresult.isEmpty()){
				sresult += " ";
			}
			sresult += wordsConcept[iword];
			iword++;
		}

		
		// add the number of substitution applied
		result.nbRulesApplied += myLemmaResult.nbRulesApplied;
		// update the offset
		result.offset = myLemmaResult.nbRulesApplied;
		
		// add the rules application 
		result.mapOffsetToRulesAlreadyApplied.putAll(myLemmaResult.mapOffsetToRulesAlreadyApplied);

		
		// return the transformed concept
		return sresult;

	}
	
	
	/**
	 * Apply the rules on the form until one of them is applied
	 * @param form
	 * @param result 
	 * @param onLemma
	 * @return synonym
	 */
	private String applySynoRulesOnForm(String form, SynoRuleResult result, boolean onLemma){

		String current = form;
		
		List<SynoRule> lRulesWithWord = synoRuleWordManager.applySynoRules(current,onLemma);

		if (lRulesWithWord != null) {
			int nbRulesApplied = result.nbRulesApplied;
			
			// Candidates come longest source first; the pass stops at the first rule that
			// substitutes.
			for (SynoRule synoRule : lRulesWithWord) {

				// Apply this RE only ...
				current = applySynoRule(synoRule, current, result);

				// check if a substitution has been applied 
				if(nbRulesApplied != result.nbRulesApplied){
					break;
				}
				
			}

			
		}
		
		return current;
		
	}


	
	
	/**
	 * Apply one synonym rule to the concept (Phrase)
	 * 
	 * @param synoRule
	 * @param concept (String) 
	 * @param result
	 * @return the concept after substitution
	 */
	private String applySynoRule(SynoRule synoRule, String concept, SynoRuleResult result) {
		
		Pattern pattern = synoRule.getPattern();
		
		// Nothing is left to match past the end of the text.
		if(result.offset >= concept.length()){
			return concept;
		}
		
		// matches() gates on the whole remainder from offset; find() then reruns on it to read the
		// group positions.
		Matcher matcher = pattern.matcher(concept.substring(result.offset));

		// select the first matching group 
		
		if (matcher.matches()) {
			
			matcher.reset(concept.substring(result.offset));
			matcher.find();
			
			
			
			String target = synoRule.getTarget();
			// Marks each target word with "!", e.g. "!retail manager" becomes "!retail !manager";
			// applySynoRules(String) strips the markers at the end.
			if(target.startsWith("!")){
				target = target.replace(" ", " !");
			}
			
				
			// Takes the first capture group that took part in the match, falling back to the last
			// group; the pattern must have at least one group.
			int igroup=1;
			while(igroup < matcher.groupCount()){
				
				if(matcher.group(igroup) != null){
					break;
				}
				
				igroup++;
				
			}
			
			// check if the occurence has already been replaced by a rule to avoid recursive call
			if (result.isAlreadyApplied(result.offset + matcher.start(igroup))) {
				// do not replace the group with the target as it has been already done
				// update the offset
				result.offset = result.offset + matcher.start(igroup) + target.length();
				// The counter is not incremented, so the pass goes on to the next rule from the
				// new offset.
				return concept;
			}
			
			

			// Example: "old motor cycle" at offset 0, with group "motor cycle" (4..15) and target
			// "motorbike", becomes "old motorbike", and offset then becomes 13.
			concept = concept.substring(0, result.offset + matcher.start(igroup)) + target	+ concept.substring(result.offset + matcher.end(igroup));
			
			// save to avoid looping twice on the same offset
			result.addSynoRuleApplied(result.offset + matcher.start(igroup),synoRule);
			
			// update the start offset where the substitution has been applied
			result.offset_start = result.offset + matcher.start(igroup) ;
			// update the end offset where the substitution has been applied
			result.offset_end = result.offset + matcher.end(igroup) ;
			// update the offset
			result.offset = result.offset_start + target.length();
			

			// increase the number of substitution rules applied
			result.nbRulesApplied++;
		}
		return concept;
	}


	/**
	 * Get the synonymns from the SPSSML Raw Bean  
	 * 
	 * @param bean
	 * @return
	 */
	public List<SynoRule> getSynoRulesFromSPSSML(SPSSMLRawBean bean) {
		
		setLang(bean.getLang());

		List<SynoRule> lSynoRules = new ArrayList<SynoRule>();
		
		for (Object textServiceObj : bean.getTextServices()) {
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			// only the Extractor text service
			if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {
				// Loop on LexGroups with the SYNONYM_TERMS role
				for (Object lexGroupObj : textServiceBean.getLexGroups()) {
					SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean) lexGroupObj;
					if (lexGroupBean.getRole().equalsIgnoreCase("SYNONYM_TERMS")) {
						// Loop on Terms <TM>, the first one is the target
						boolean first = true;
						String target = null;
						String source = null;
						for (Object termObj : lexGroupBean.getTms()) {
							SPSSMLTermBean termBean = (SPSSMLTermBean) termObj;
							if (first) {
								target = termBean.getF();
								first = false;
							} else {
								source = termBean.getF();

								// apply the rule on the exact match
								SynoRule newSynoRuleExactMatch = new SynoRule(null, source, target);
								lSynoRules.add(newSynoRuleExactMatch);
								
								if(isRecursive(source, target)){
									// add a recursive rule to avoid the synoRule to be matched by its own result
									// ie: Retail Manager -> Retail Account Manager  
									// apply the rule on the exact match
									SynoRule recursiveSynoRuleExactMatch = new SynoRule(null, target, target);
									lSynoRules.add(recursiveSynoRuleExactMatch);
								}
								
								
								
								// apply the rule on the lemma
								SynoRule newSynoRule = new SynoRule(termNormalizer, source, target);
								// check if the regexp of the exact match and the lemma are different to avoid adding twice the same rule.
								if(!newSynoRule.getSourceRegExp().equals(newSynoRuleExactMatch.getSourceRegExp())){
									lSynoRules.add(newSynoRule);
								}							}
						}
					}
				}
			}
		}

		return lSynoRules;

	}
	
	/**
	 *  Check if the rule is recursive
	 *  A rule is recursive if the target has more words than the source
	 *  and one of the source words is also a word of the target.
	 *  
	 * @param source
	 * @param target
	 * @return true if the rule is recursive
	 */
	private boolean isRecursive(String source, String target) {
		
		String[] sourceWords = source.split(" ");
		String[] targetWords = target.split(" ");

		// if the target is not longer than the source then the source can't be matched in the target
		if(targetWords.length <= sourceWords.length){
			return false;
		}

		
		// Example: for "retail manager" and "retail account manager", 3 > 2 words and "retail" is
		// shared, so the result is true.
		Set<String> ltargetWords = new HashSet<String>(Arrays.asList(targetWords));
		List<String> lsourceWords = Arrays.asList(sourceWords);
		
		for (String sourceWord : lsourceWords) {
			if(ltargetWords.contains(sourceWord)){
				return true;
			}
		}
		
		return false;
	}


	/**
	 * Get the list of targets  
	 * 
	 * @param lSynoRules
	 * @return list of targets
	 */
	private Set<String> getTargets(List<SynoRule> lSynoRules) { 

		Set<String> s = new HashSet<String>();
		
		for (SynoRule rule : lSynoRules) {
			// Targets keep any leading "!" marker; duplicates collapse in the set.
			s.add(rule.getTarget());
		}

		return s;	}
	
	/**
	 * Get the list of follows  
	 * 
	 * @param lSynoRules
	 * @return list of follows
	 */
	private Set<String> getFollows(List<SynoRule> lSynoRules) { 

		Set<String> s = new HashSet<String>();
		
		for (SynoRule rule : lSynoRules) {
			// Sources here already have the "!" and anchor markers stripped.
			s.add(rule.getSource());
		}

		return s;	}
	


	

	private void setTargets(Set<String> targets) {
		this.targets = targets;
	}
	
	public Set<String> getTargets() {
		return targets;
	}
	
	private void setFollows(Set<String> follows) {
		this.follows = follows;
	}
	
	public Set<String> getFollows() {
		return follows;
	}


	public String getLang() {
		return lang;
	}


	private void setLang(String lang) {
		this.lang = lang;
	}

	
	

}
