package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Normalize strings containing one or several currencies.
 */
public class CurrencyNormalizer extends NonLingEntityNormalizer {

	//List of known currency symbols (first part of each resource line)
	List<String> m_lSymbols = new ArrayList<String>();	
	//Map of known currency value/abbrev-ish sorted by length, longest first
	Map<Integer, List<ValueSymbol>> m_mapCurrencies = new TreeMap<Integer, List<ValueSymbol>>(Collections.reverseOrder());

	public CurrencyNormalizer(String sName, NonLingEntityNormalizers normalizers, SPSSMLRawBean bean) {
		super(sName, normalizers, bean);
	}

	/**
	 * Loads the resource only on first use or when the language changes; a negative loader result
	 * is returned and the normalizer stays uninitialized.
	 */
	public int initialize(Language language) {
		int ret = 0;
		
		if (m_bInitialized && (m_language == language))// no need for reinit
			return 0;
		if ((ret = loadResource(language, m_sName)) < 0)
			return ret;
		m_bInitialized = true;
		m_language = language;
		return ret;
	}
	
	/**
	 * Splits the currency from the amount, normalizes the amount with the Digit normalizer and
	 * joins them again. Tries in order a known value, a known symbol, the text after the last
	 * blank, then the text after the first character that is not a digit, comma or dot; throws if
	 * none applies.
	 */
	String normalize(String sString) throws NonLingNormalizerException {
		int pos = 0;
		boolean bFound = false;
		boolean bSupposed = false; //true if currency is supposed, not explicitly retrieved
		String sCurrency = "";
		
		//First search currency value or abbrev.-like unknown in string
		for (Integer valueLen : m_mapCurrencies.keySet()) { //reversely sorted by value 's length
			List<ValueSymbol> valueSymbols = m_mapCurrencies.get(valueLen);
			for (ValueSymbol valueSymbol : valueSymbols) {
				// Longer values are tried first, so a value containing a shorter one wins.
				pos = sString.indexOf(valueSymbol.sValue);
				if (pos == -1)
					continue;
				// In French, cent or cents at the end of the string, or together with centime, is
				// not taken as the currency.
				if (m_language == Language.fr && (valueSymbol.sValue.equalsIgnoreCase("cent") || valueSymbol.sValue.equalsIgnoreCase("cents"))
								&& ((pos + valueSymbol.sValue.length()) == sString.length() || sString.indexOf("centime") != -1)) //special case in french
					bFound = false;
				else if ((pos > 0 && Character.isLetter(sString.charAt(pos - 1)))
							|| (pos + valueSymbol.sValue.length()) < sString.length() && Character.isLetter(sString.charAt(pos + valueSymbol.sValue.length()))) //it is part of a word
					bFound = false;
				else {
					sCurrency = valueSymbol.sSymbol;
					// The map key is the length of sValue, so this erases exactly the matched
					// value.
					sString = StringUtil.erase(sString, pos, pos + valueLen);
					bFound = true;
				}
				// Only the first value of this length found in the string is considered; if it was
				// rejected, the search goes on with shorter values.
				break;
			}
			if (bFound)
				break;
		}
		//If still not found, search symbol in string (only the first symbol present is considered)
		if (!bFound) {
			for (String symbol : m_lSymbols) {
				pos = sString.indexOf(symbol);
				if (pos == -1)
					continue;
				// A symbol directly followed by a letter is rejected, and no later symbol is
				// tried.
				if ((pos + 1) >= sString.length() || !Character.isLetter(sString.charAt(pos + 1))) {
					sCurrency = symbol;
					sString = StringUtil.erase(sString, pos, pos + symbol.length());
					bFound = true;
				}
				break;
			}
		}
		//If still not found, use string after a blank
		if (!bFound && (pos = sString.lastIndexOf(' ')) != -1) {
			sCurrency = sString.substring(pos + 1);
			sString = StringUtil.erase(sString, pos);
			bFound = true;
			bSupposed = true;
		}
		//If still not found, use string after first non digit or dot
		if (!bFound) {
			if ((pos = StringUtil.find_first_not_of(sString, "0123456789,.")) == -1) //didn't find non digit in whole string
				throw new NonLingNormalizerException("Currency can't be normalized");
			if (pos == 0) //string doesn't start with a digit
				throw new NonLingNormalizerException("Currency cant be normalized");
			{
				// A currency longer than one character gets a leading blank.
				if (sString.substring(pos).length() > 1)//is't a blank needed between digit and currency
					sCurrency = " ";
				sCurrency = sCurrency + sString.substring(pos);	
				sString = StringUtil.erase(sString, pos);	
				bFound = true;	
				bSupposed = true;
			}
		}

		//All digits should have been extracted here, lets normalize it
		DigitNormalizer digitNormalizer = (DigitNormalizer) m_normalizers.getNormalizer("Digit");
		if (digitNormalizer.initialize(m_language) < 0)
			throw new NonLingNormalizerException("Currency cant be normalized");
		sString = digitNormalizer.normalize(sString);

		// English puts an explicitly found currency before the amount, as in $12; otherwise it
		// goes after, with a blank only when longer than three characters.
		if (m_language == Language.en && bSupposed == false)
			sString = sCurrency + sString;
		else if (sCurrency.length() <= 3)//abbreviation-like
			sString = sString + sCurrency;
		else
			sString = sString + " " + sCurrency;

		return sString;
	}

	/**
	 * Line format is symbol:value:value. Each value maps to the symbol and is grouped by its
	 * length, e.g. $:dollar:dollars files dollar under 6 and dollars under 7.
	 */
	int manageResourceLine(String sLine) {
		String[] parts = sLine.split(":");
		boolean first = true;
		for (String symbol : parts) {
			if (first) { /* First part in line is the symbol */
				m_lSymbols.add(symbol);
				first = false;
				continue;
			}
			if (m_mapCurrencies.containsKey(symbol.length()) == false) {
				List<ValueSymbol> lValueSymbols = new ArrayList<ValueSymbol>();
				m_mapCurrencies.put(symbol.length(), lValueSymbols);
			}
			List<ValueSymbol> lValueSymbols = m_mapCurrencies.get(symbol.length());
			lValueSymbols.add(new ValueSymbol(symbol, parts[0]));
		}
		return 0;
	}
}
