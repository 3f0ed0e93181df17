package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * Normalizer for weight measures
 * 
 */
public class WeightMeasureNormalizer extends NonLingEntityNormalizer {
	  /** Value symbols by measure length, longest first */
	  private Map<Integer,List<ValueSymbol>> m_mapMeasures;
	  /** Container for symbols */
	  private List<String> m_lSymbols;
	  /** true once m_lSymbols is sorted */
	  private boolean m_bSorted;

	/**
	 * Constructor.
	 *
	 * @param sName  Name
	 * @param normalizers normalizers
	 * @param mapConfig mapConfig
	 */
	public WeightMeasureNormalizer(String sName, NonLingEntityNormalizers normalizers,
			SPSSMLRawBean mapConfig) {
		super(sName, normalizers, mapConfig);
		// Keys are measure lengths in reverse order, so iteration tries longer values first. With
		// values of length 8 and 2, every length-8 value is checked before any length-2 value.
		m_mapMeasures = new TreeMap<Integer,List<ValueSymbol>>(Collections.reverseOrder());
		m_lSymbols= new ArrayList<String>();
	}

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.NonLingEntityNormalizer#initialize(com.ibm.spss.textanalytics.Language)
	 */
	@Override
	public int initialize(Language language){
		int ret=0;
		// A repeat call for the same language returns at once without reloading the resources.
		if(m_bInitialized && m_language==language){
			return 0;
		}
		
		/// load resources and initialize class attributes
		m_mapMeasures.clear();
		m_lSymbols.clear();
		m_bSorted=false;
		m_bInitialized=false;
		if((ret=loadResource(language,m_sName)) >= 0){
			m_bInitialized = true;
			m_language = language;

		}
		return ret;
	}
	/**
	 * Orders longer strings first and breaks ties in reverse lexical order. For example, "g", "kg"
	 * and "lb" sort as "lb", "kg", "g".
	 */
	class StringLenComparator implements Comparator<String> {
	    public int compare(String s1, String s2) {
	      if (s1.length() < s2.length()) {
	        return 1;
	      } else if (s1.length() > s2.length()) {
	        return -1;
	      } else {
	        return s2.compareTo(s1);
	      }
	    }
	  }
	
	@Override
	/* 
	 * (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.NonLingEntityNormalizer#normalize(java.lang.String)
	 */
	String normalize(String sString) throws NonLingNormalizerException {
		// Sorted once, on first use, after loading has added all symbols. Longest first, a symbol
		// is tried before any shorter symbol it contains.
		if(!m_bSorted){
			Collections.sort(m_lSymbols, new StringLenComparator());
			m_bSorted=true;
		}
		// todo support Asian characters
		// todo add period ?
		/* find the measure unit: either a known measure value,
		 * or a known symbol,
		 * or the last word of the string
		 */
		int pos=0;
		boolean bFound=false;
		 
		// start with the longest measures
		String sMeasure="";
		for(Integer key : m_mapMeasures.keySet()){
			List<ValueSymbol> valueSymbols = m_mapMeasures.get(key);

			for(ValueSymbol valueSymbol : valueSymbols) {
				if((pos=sString.indexOf(valueSymbol.sValue)) != -1 ){
					sMeasure = valueSymbol.sSymbol;
					// The key is the length of the matched value, so exactly that value is cut
					// out. For "5 kilo" with value "kilo" at position 2 of length 4, characters 2
					// to 6 are removed.
					sString = StringUtil.erase(sString, pos, pos+key.intValue());
					bFound=true;
					break;
				}
			}
			if (bFound) break;
		} 
		if(!bFound){
			/// try to find the symbol; only the first symbol found is considered
			for(String sSymbol: m_lSymbols){
				if((pos=sString.indexOf(sSymbol)) != -1){
					// must be followed by "." or blank or hyphen etc 
					if(pos+sSymbol.length() >= sString.length()
					|| !Character.isLetter(sString.charAt(pos+sSymbol.length()))){
						sMeasure = sSymbol;
						sString = StringUtil.erase(sString, pos, pos+sSymbol.length());
						bFound=true;
					}
					// The search stops at the first symbol found even when it is rejected, so
					// shorter symbols are then not tried.
					break;
				}
			}
		}
		if(!bFound){
			/// take the last word as the measure
			if((pos=StringUtil.find_last_of(sString," ")) == -1){
				// Reached when no value, symbol or blank is present, so a single word cannot be
				// normalized.
				throw (new NonLingNormalizerException("Time can't be normalized"));
			}
			sMeasure = sString.substring(pos+1);
			sString =  StringUtil.erase(sString, pos);
		}
		
		/// use digit extractor
		DigitNormalizer digitNormalizer= (DigitNormalizer) m_normalizers.getNormalizer("Digit");
		if((digitNormalizer.initialize(m_language)) >= 0){
			sString=digitNormalizer.normalize(sString);
		}
		else throw (new NonLingNormalizerException("Time can't be normalized"));
		
		// The symbol is appended directly after the normalized digits, with no separator.
		sString += sMeasure;
		return	sString;
	}
	/**
	 * Manage a resource line
	 * @param sLine Line to be managed
	 * @return  0
	 */
	@Override
	int manageResourceLine(String sLine) {
		// The first field is the symbol, and every field, including the symbol itself, is
		// registered as a value for it. "kg:kilo gram" maps "kg", "kilo gram" and "kilo-gram" to
		// "kg".
		String [] lSymbols = sLine.split(":");
		m_lSymbols.add(lSymbols[0]);
		for(int i=0;i < lSymbols.length;i++){
			String sMeasure=lSymbols[i];
			if(!m_mapMeasures.containsKey(sMeasure.length()))
			{
				List<ValueSymbol> newValueSymbols = new ArrayList<ValueSymbol>();
				
				m_mapMeasures.put(sMeasure.length(),newValueSymbols);
			}
			List<ValueSymbol> valueSymbols = m_mapMeasures.get(sMeasure.length());
			
			valueSymbols.add(new ValueSymbol(sMeasure,lSymbols[0]));
			String sHyphenMeasure=sMeasure;
			sHyphenMeasure = sHyphenMeasure.replaceAll(" ","-");
			
			// Only values containing blanks get an extra hyphenated variant.
			if(!sHyphenMeasure.equalsIgnoreCase(sMeasure)){
				if(!m_mapMeasures.containsKey(sHyphenMeasure.length())){
					List<ValueSymbol> newValueSymbols = new ArrayList<ValueSymbol>();
					
					m_mapMeasures.put(sHyphenMeasure.length(),newValueSymbols);
				}
				List<ValueSymbol> hyphenValueSymbols = m_mapMeasures.get(sHyphenMeasure.length());
				hyphenValueSymbols.add(new ValueSymbol(sHyphenMeasure,lSymbols[0]));
			}
		}
		return 0;
	}

}
