package com.ibm.spss.textanalytics;

import java.util.Properties;

/**
 * Represent the parameters to configure the search of top n most frequent names or type
 * 
 *
 */
public class TopMostFreqConfig 
{
	
	// type of search: for names or types
	private SearchKind searchKind;
	private SortOrder sortOrder;
	// sort kind 
	private SortKind sortKind;
	
	// minimum document frequency threshold
	private int minNbD;
	
	/**
	 * Maximum document frequency threshold; defaults to Integer.MAX_VALUE.
	 */
	private int maxNbD;
	
	// minimum term frequency threshold
	private int minNbOcc;
	
	/**
     * Term selection ordering kind
     */
	public static enum SortKind
	{
		BY_GLOBAL_FREQ,
		BY_DOC_FREQ,
		BY_IN_CATEGORY_OR_RULE,

		/**
		 *  by type then form.
		 */
		BY_TYPE, 
		BY_CONCEPT, 
		BY_TL_TYPE1, 
		BY_TL_TYPE2, 
		BY_TL_TYPE3, 
		BY_TL_TYPE4, 
		BY_TL_TYPE5, 
		BY_TL_TYPE6, 
		BY_TL_CONCEPT1, 
		BY_TL_CONCEPT2, 
		BY_TL_CONCEPT3, 
		BY_TL_CONCEPT4, 
		BY_TL_CONCEPT5, 
		BY_TL_CONCEPT6, 
		NONE
	}
	
	public static enum SortOrder
	{
		ASCENDING,
		DESCENDING,
		NONE	
	}

	public static enum SearchKind
	{
		// single terms e.g. "Julius", "Caesar"
		TERM, 
		// NE type e.g. "PERSON", "COMPANY"
		TYPE
	}
	
	/**
	 * Defaults are term search, global frequency sort, descending order, minimum thresholds 0 and
	 * maximum Integer.MAX_VALUE. Protected, so instances come from subclasses or this package.
	 */
	protected TopMostFreqConfig() 
	{
		super();
		setSearchKind(SearchKind.TERM);
		sortKind = SortKind.BY_GLOBAL_FREQ;
		sortOrder = SortOrder.DESCENDING;
		minNbD = 0;
		maxNbD = Integer.MAX_VALUE;
		minNbOcc = 0;
	}

	/**
	 * Set the kind of search
	 * @param searchKind search for terms or types
	 */
	public void setSearchKind(SearchKind searchKind) 
	{
		this.searchKind = searchKind;
	}

	public SearchKind getSearchKind() 
	{
		return this.searchKind;
	}

	public int getMaxNbD() 
	{
		return maxNbD;
	}

	public void setMaxNbD(int maxNbD) 
	{
		this.maxNbD = maxNbD;
	}

	public void setMinNbD(int docFreqThreshold) 
	{
		this.minNbD = docFreqThreshold;		
	}

	public int getMinNbD() 
	{
		return minNbD;
	}
	
	public void setMinNbOcc(int minNbOcc) 
	{
		this.minNbOcc = minNbOcc;		
	}

	public int getMinNbOcc() 
	{
		return minNbOcc;
	}

	public SortKind getSortKind()
	{
		return sortKind;
	}

	public void setSortKind(SortKind sortKind)
	{
		this.sortKind = sortKind;
	}

	
	public SortOrder getSortOrder() 
	{
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) 
	{
		this.sortOrder = sortOrder;
	}

	@Override
	public String toString() 
	{
		return "TopMostFreqConfig [searchKind=" + searchKind + ", sortOrder="
				+ sortOrder + ", sortKind=" + sortKind + ", minNbD=" + minNbD
				+ ", maxNbD=" + maxNbD + ", minNbOcc=" + minNbOcc + "]";
	}
	
	public void initFromProperties(Properties  props)
	{
		// Every key must be present and hold an exact enum name or integer. A missing key makes
		// valueOf throw NullPointerException or parseInt throw NumberFormatException. Fields
		// assigned before the failing line keep their new values.
		this.searchKind = SearchKind.valueOf(props.getProperty("searchKind"));
		this.sortKind = SortKind.valueOf(props.getProperty("sortKind"));
		this.sortOrder = SortOrder.valueOf(props.getProperty("sortOrder"));
		this.minNbD = Integer.parseInt(props.getProperty("minNbD"));
		this.maxNbD = Integer.parseInt(props.getProperty("maxNbD"));
		this.minNbOcc = Integer.parseInt(props.getProperty("minNbOcc"));
	}
	
	public Properties toProperties(Properties props)
	{
		// Writes the same six keys initFromProperties reads, using name() so valueOf parses them
		// back. Returns the given object.
		props.setProperty("searchKind", searchKind.name());
		props.setProperty("sortOrder", sortOrder.name());
		props.setProperty("sortKind", sortKind.name());
		props.setProperty("minNbD", Integer.toString(minNbD));
		props.setProperty("maxNbD", Integer.toString(maxNbD));
		props.setProperty("minNbOcc", Integer.toString(minNbOcc));
		
		return props;
	}
	
	

}
