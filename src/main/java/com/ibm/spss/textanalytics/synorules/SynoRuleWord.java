/*
 * Groups the synonym rules indexed under one word into two lists, so a lookup can ask for
 * exact-match rules alone or for every rule. Exact-match rules go into both lists, and lemma rules
 * go into the lemma list only.
 */
package com.ibm.spss.textanalytics.synorules;

import java.util.ArrayList;
import java.util.List;

/**
 * List of Synonyms rules with the same first word
 * 
 */
public class SynoRuleWord {

	private String firstWord = null;
	private List<SynoRule> lSynoRulesWithFirstWordOnExactMatch = new ArrayList<SynoRule>();
	private List<SynoRule> lSynoRulesWithFirstWordOnLemma = new ArrayList<SynoRule>();
	
	public SynoRuleWord(String firstWord, SynoRule synoRule) {
		this.firstWord = firstWord;
		addSynoRule(synoRule);
	}

	public String getFirstWord() {
		return firstWord;
	}

	public void setFirstWord(String firstWord) {
		this.firstWord = firstWord;
	}

	/**
	 * Passing true returns every rule added, while false returns only the exact-match ones.
	 */
	public List<SynoRule> getlSynoRulesWithFirstWord(boolean onLemma) {
		if(onLemma){
			return lSynoRulesWithFirstWordOnLemma;
		}
		else{
			return lSynoRulesWithFirstWordOnExactMatch;
		}
	}

	
	public void addSynoRule(SynoRule synoRule) {
		if (synoRule.isExactMatch()) {
			lSynoRulesWithFirstWordOnExactMatch.add(synoRule);
		}
		lSynoRulesWithFirstWordOnLemma.add(synoRule);
	}

	

}
