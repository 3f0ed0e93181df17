/*
 * Indexes synonym rules by each word of their source, or of their lemma for rules that are not
 * exact-match, so the words of a concept select the candidate rules to try. Words with a leading
 * or trailing asterisk are also kept as wildcard keys, matched by prefix, suffix or substring at
 * lookup time. Lookups return candidates without repeats, longest source first.
 */
package com.ibm.spss.textanalytics.synorules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SynoRuleWordManager {
	
	private Map<String, SynoRuleWord> mapSynoRuleWord = new HashMap<String,SynoRuleWord>();

	private List<String> lPrefix = new ArrayList<String>();
	private List<String> lSuffix = new ArrayList<String>();
	private List<String> lPrefixAndSuffix = new ArrayList<String>();


	
	public void initFromSynoRules(List<SynoRule> lSynoRules){
		
		for (SynoRule synoRule : lSynoRules) {
			addSynoRule(synoRule);
		}
		
	}
	
	
	public void addSynoRule(SynoRule synoRule) {

		String[] words;
		if(synoRule.isExactMatch()){
			words = synoRule.getSourceWords();
		}
		else{
			words = synoRule.getLemmaWords();
		}
		
		for (String word : words) {
			

			// If a word repeats within one source, the same rule is added to that entry again.
			if(mapSynoRuleWord.containsKey(word)){
				SynoRuleWord synoRuleWord = mapSynoRuleWord.get(word);
				synoRuleWord.addSynoRule(synoRule);
			}
			else{
				SynoRuleWord nSynoRuleFirstWord = new SynoRuleWord(word, synoRule);
				mapSynoRuleWord.put(word, nSynoRuleFirstWord);
			}
			
			// prefix
			if(word.endsWith("*")){
				// A key such as "motor*" is stored whole, and its stem is cut off at lookup. A
				// lone "*" goes into both the prefix and suffix lists.
				lPrefix.add(word);
			}

			// suffix
			if(word.startsWith("*")){
				lSuffix.add(word);
			}

			// both prefix and suffix
			if(word.length() > 1 && word.startsWith("*") && word.endsWith("*")){
				lPrefixAndSuffix.add(word);
			}


		}
		
	}


	public List<SynoRule> applySynoRules(String concept, boolean onLemma) {

		String[] words = concept.split(" ");

		Set<SynoRule> lSynoRules = new HashSet<SynoRule>();
		for (String word : words) {

			if (mapSynoRuleWord.containsKey(word)) {
				lSynoRules.addAll(mapSynoRuleWord.get(word).getlSynoRulesWithFirstWord(onLemma));
			}
			
			for (String prefix : lPrefix) {
				// Stripping the asterisk from "motor*" gives "motor", which "motorcycle" starts
				// with. A lone "*" gives an empty stem that every word matches.
				String s = prefix.substring(0, prefix.length() - 1);
				if(word.startsWith(s)){
					lSynoRules.addAll(mapSynoRuleWord.get(prefix).getlSynoRulesWithFirstWord(onLemma));
				}
			}

			for (String suffix : lSuffix) {
				String s = suffix.substring(1);
				if(word.endsWith(s)){
					lSynoRules.addAll(mapSynoRuleWord.get(suffix).getlSynoRulesWithFirstWord(onLemma));
				}
			}

			for (String prefixAndSuffix : lPrefixAndSuffix) {
				System.out.println(prefixAndSuffix);
				String s = prefixAndSuffix.substring(1, prefixAndSuffix.length() - 1);
				if(word.contains(s)){
					lSynoRules.addAll(mapSynoRuleWord.get(prefixAndSuffix).getlSynoRulesWithFirstWord(onLemma));
				}
			}

		}


		// The set has already dropped rules reached through several words. compareTo then puts
		// longer sources first and orders equal lengths alphabetically.
		List<SynoRule> list = new ArrayList<SynoRule>(lSynoRules);
		Collections.sort(list);
		
		
		return list;

	}
	
	
	
}
