/*
 * Holds one pattern match found in a document: the pattern set and pattern names, the matched
 * text, its begin and end offsets and an output rank. The slots come from the subclass through
 * getSlots(). The pattern builders walk those slots in order, skip any slot whose type is "null"
 * in any letter case, and join the rest into one string.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.Comparator;

public abstract class TLARecord implements TLARecordApi {
	
	/**
   * Compare TLARecord based on their offset. 
   */
	public static final Comparator<TLARecord> BY_ASCENDING_OFFSETS = new Comparator<TLARecord>() {
    public int compare(TLARecord t1, TLARecord t2) {
    	return t1.getOffsetBegin() - t2.getOffsetBegin();
    }
  };
	
	
  
  private String patternSetName;
  private String name;
  private String matchedSegment;
  private int beginOffset;
  private int endOffset;
  private String outputRank;

  public TLARecord(String patternSetName, String name, String smatchedsegment, int beginOffset, int endOffset, String outputRank) {
  	// Each value goes through its public setter, so a subclass that overrides a setter has it
  	// called during construction.
  	setPatternSetName(patternSetName);
  	setName(name);
  	setMatchedSegment(smatchedsegment);
  	setOffsetBegin(beginOffset);
  	setOffsetEnd(endOffset);
  	setOutputRank(outputRank);
  }
  
  public String getPatternSetName() {
		return patternSetName;
	}

	public void setPatternSetName(String patternSetName) {
		this.patternSetName = patternSetName;
	}

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.tla.TLARecordApi#setName()
	 */
	public void setName(String name) {
  	this.name = name;
  }

  /* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.tla.TLARecordApi#getName()
	 */
  public String getName() {
    return name;
  }

  /* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.tla.TLARecordApi#setMatchedSegment()
	 */
  public void setMatchedSegment(String segment) {
    matchedSegment = segment;
  }

  /* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.tla.TLARecordApi#getMatchedSegment()
	 */
  public String getMatchedSegment() {
    return matchedSegment;
  }

  /* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.tla.TLARecordApi#setOffsetBegin()
	 */
  public void setOffsetBegin(int beginOffset) {
    this.beginOffset = beginOffset;
  }

  /* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.tla.TLARecordApi#getOffsetBegin()
	 */
  public int getOffsetBegin() {
    return beginOffset;
  }

  /* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.tla.TLARecordApi#setOffsetEnd()
	 */
  public void setOffsetEnd(int endOffset) {
    this.endOffset = endOffset;
  }

  /**
   * @return the outputRank
   */
  public String getOutputRank() {
    return outputRank;
  }

  /**
   * @param outputRank the outputRank to set
   */
  public void setOutputRank(String outputRank) {
    this.outputRank = outputRank;
  }

  /* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.tla.TLARecordApi#getOffsetEnd()
	 */
  public int getOffsetEnd() {
    return endOffset;
  }

  
  /**
   * Joins the kept slot types with "_+_"; slot types Person, null, Location give
   * "Person_+_Location", and no kept slot gives the empty string.
   */
  public String getTypePattern() {
  	String result = "";
  	for (TLASlot slot : getSlots()) {
  		if (!slot.getType().equalsIgnoreCase("null")) {
  			if (!result.isEmpty()) {
  				result += "_+_";
  			}
  			result += slot.getType();
  		}
  	}
  	return result;
  }
  
  /**
   * Same walk as getTypePattern, filtering on the slot type but emitting the slot term, so the two
   * strings line up slot for slot.
   */
  public String getTermPattern() {
  	String result = "";
  	for (TLASlot slot : getSlots()) {
  		if (!slot.getType().equalsIgnoreCase("null")) {
  			if (!result.isEmpty()) {
  				result += "_+_";
  			}
  			result += slot.getTerm();
  		}
  	}
  	return result;
  }
  
  /**
   * Escaped terms are joined by '+' inside brackets, and a lone kept term gets "+." added: terms a
   * and b give "[a+b]", a single term a gives "[a+.]", and none gives "[]".
   */
  public String getFancyTermPattern_v2() {
  	StringBuilder sb = new StringBuilder();
  	sb.append('[');
  	int nbNonNullSlots = 0;
  	for (TLASlot slot : getSlots()) {
  		if (!slot.getType().equalsIgnoreCase("null")) {
  			// Length 1 means only the opening bracket has been written, so no separator goes
  			// before the first term.
  			if (sb.length() != 1) {
  				sb.append('+');
  			}
  			sb.append(StringUtil.escape(slot.getTerm(), TLAInfo.CHARS_TO_ESCAPE));
  			nbNonNullSlots++;
  		}
  	}
  	if (nbNonNullSlots == 1) {
  		sb.append("+.");
  	}	
  	sb.append(']');
  	return sb.toString();
  }
  
}
