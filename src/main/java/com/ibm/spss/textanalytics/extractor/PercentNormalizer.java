/*
 * Turns a percentage expression into the digit normalizer's output followed by a percent symbol.
 * Resource lines loaded for the language give a symbol first and then its word forms. normalize
 * strips trailing hyphens and removes the first word form it finds, or else the first symbol it
 * finds. It passes the rest to the "Digit" normalizer from the shared registry and appends the
 * symbol.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PercentNormalizer extends NonLingEntityNormalizer {
    /**
     * Maps each word form to the symbol at the start of its resource line. The reversed ordering
     * iterates keys in descending string order, so a key is always tried before any key that is a
     * prefix of it, e.g. "percent" before "per".
     */
    private Map<String, String> m_mapPercents = new TreeMap<String, String>(Collections.reverseOrder());
    /**
     * Holds the first field of each resource line, in load order; these are searched only when no
     * word form matches.
     */
    private List<String> m_lSymbols = new ArrayList<String>();

	public PercentNormalizer(String name, NonLingEntityNormalizers normalizers, SPSSMLRawBean bean) {
		super(name, normalizers, bean);
	}
	
    @Override
    public int initialize(Language language) {
        int ret = 0;
        // Skips reloading only when already initialized for this same language; a different
        // language calls loadResource again.
        if (m_bInitialized && m_language == language)
            return 0;

        // The flags are set only on a non-negative load, so a failed load is tried again on the
        // next call.
        if ((ret = loadResource(language, m_sName)) >= 0) {
            m_bInitialized = true;
            m_language = language;
        }
            
        return ret;
    }

	@Override
	String normalize(String sString) throws NonLingNormalizerException {
		int pos = 0;
		boolean bFound = false;
		String sPercent = "";
		
		// Trailing hyphens go first, so "50%--" is searched as "50%".
		sString = sString.replaceAll("-+$", "");
		
		// The first key found wins, and only its first occurrence is erased.
		for (String cKey : m_mapPercents.keySet()) {
			if ((pos = sString.indexOf(cKey)) != -1) {
				sPercent = m_mapPercents.get(cKey);
				sString = StringUtil.erase(sString, pos, pos + cKey.length());
				bFound = true;
				break;
			}
		}
		
		if (!bFound) {
            for (String cSymbol : m_lSymbols) {
                if ((pos = sString.indexOf(cSymbol)) != -1) {
                    sPercent = cSymbol;
                    sString = StringUtil.erase(sString, pos, pos + cSymbol.length());
                    bFound = true;
                    break;
                }
            }			
		}

		if (!bFound)
		    throw new NonLingNormalizerException("Percent cant be normalized");
		
		// The cast depends on the registry storing a DigitNormalizer under "Digit".
		DigitNormalizer digitNormalizer = (DigitNormalizer) m_normalizers.getNormalizer("Digit");
		if(digitNormalizer.initialize(m_language) >= 0){
			sString =  digitNormalizer.normalize(sString, true);
		} else {
			throw new NonLingNormalizerException("Percent cant be normalized");
		}
		
		// The symbol is appended directly, with no space, after whatever the digit normalizer
		// returned.
		sString = sString + sPercent;
		
		return sString;
	}
	
	@Override
	int manageResourceLine(String sLine) {
		// A line such as "%:percent:pct" adds "%" to the symbol list and maps both "percent" and
		// "pct" to "%"; a line without a colon only adds a symbol.
		String[] lSymbols = sLine.split(":");
		boolean first = true;
		
		for (String cSymbol : lSymbols) {
			if (first) {
				first = false;
				m_lSymbols.add(cSymbol);
			} else
				m_mapPercents.put(cSymbol, lSymbols[0]);
		}
		
		return 0;
	}
}
