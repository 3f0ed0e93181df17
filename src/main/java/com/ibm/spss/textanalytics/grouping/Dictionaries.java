/*
 * Keeps one Dictionary per Language in an EnumMap, building it and loading its go words on the
 * first get for that language.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.Language;

import java.util.EnumMap;
import java.util.Map;

/**
 * The dictionaries of the languages in use, each loaded (with its go words) on first request.
 */
public class Dictionaries {

	private Map<Language, Dictionary> dictionaries = new EnumMap<Language, Dictionary>(Language.class);

	public Dictionaries() {
	}

	/**
	 * Synchronized, so concurrent first calls for one language build only one Dictionary; it is
	 * cached only after loadGoWords succeeds, so a failed load is retried next call.
	 */
	public synchronized Dictionary get(Language language) throws GrouperException {
		Dictionary dictionary = dictionaries.get(language);
		if (dictionary == null) {
			dictionary = new Dictionary(language);
			dictionary.loadGoWords();
			dictionaries.put(language, dictionary);
		}
		return dictionary;
	}
}
