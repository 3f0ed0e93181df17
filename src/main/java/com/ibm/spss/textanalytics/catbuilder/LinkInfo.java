/*
 * Holds one weighted link between a source term and a target term, with optional term types, a
 * link type, an integer value and a link count. It converts the link to and from JSON, a compact
 * "<source,value,target>" triple string and an SPSSML link bean. The JSON constructor and
 * toJSONObject use the same seven keys, so toJSON output can be read back through fromJSON; the
 * triple form keeps only the two terms and the value. Static helpers collect sorted, deduplicated
 * term sets from a collection of links, and BY_DESCENDING_VALUE orders links by value.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.LinkType;
import com.qualara.rosetta.spssml.SPSSMLTermLinkBean;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class LinkInfo implements JSONable, Serializable {

    private static final long serialVersionUID = 1L;

	private String sourceTerm;
	private String sourceType;
	private String targetTerm;
	private String targetType;
	/**
	 * Link weight; it is the only number kept in the triple and SPSSML forms, and the primary sort
	 * key of BY_DESCENDING_VALUE.
	 */
	private int iValue;
	/**
	 * A negative count is left out of the JSON object, so reading that JSON back yields 0.
	 */
	private int nbLinks;
	private LinkType linkType;

	/**
	 * Leaves all reference fields null and both int fields 0.
	 */
	public LinkInfo() {
		super();
	}

	public LinkInfo(String sourceTerm, String sourceType, LinkType linkType, int value, int nbLinks, String targetTerm, String targetType) {
		this.sourceTerm = sourceTerm;
		this.sourceType = sourceType;
		this.linkType = linkType;
		this.iValue = value;
		this.nbLinks = nbLinks;
		this.targetTerm = targetTerm;
		this.targetType = targetType;
	}

	/**
	 * Create a LinkInfo with a source term, a link type, and a target term.
	 */
	public LinkInfo(String sourceTerm1, LinkType linkType, String targetTerm2) {
		super();
        this.sourceTerm = sourceTerm1;
        this.targetTerm = targetTerm2;
        this.linkType = linkType;
	}

	/**
	 * Used by fromTriple; link type and both term types stay null and nbLinks stays 0.
	 */
	public LinkInfo(String sourceTerm1, int iValue1, String targetTerm2) {
        this.sourceTerm = sourceTerm1;
        this.targetTerm = targetTerm2;
        this.iValue = iValue1;
    }

	public LinkInfo(String sourceTerm1, LinkType linkType1, int iValue1, int nbLinks, String targetTerm2) {
		super();
        this.sourceTerm = sourceTerm1;
        this.targetTerm = targetTerm2;
        this.iValue = iValue1;
        this.nbLinks = nbLinks;
        this.linkType = linkType1;
	}

	/**
	 * Each key is optional, and a missing or null value keeps the field default. Numeric values
	 * must arrive as Long objects or the cast throws ClassCastException, and linkType must be an
	 * exact enum constant name for valueOf.
	 */
	public LinkInfo(JSONObject obj) {
	    super();
	    Object term = obj.get("sourceTerm");
	    if( term != null ) {
	        this.sourceTerm = (String)term;
	    }
        term = obj.get("sourceType");
        if( term != null ) {
            this.sourceType = (String)term;
        }
        term = obj.get("linkType");
        if( term != null ) {
            this.linkType = LinkType.valueOf((String)term);
        }
        term = obj.get("targetTerm");
        if( term != null ) {
            this.targetTerm = (String)term;
        }
        term = obj.get("targetType");
        if( term != null ) {
            this.targetType = (String)term;
        }
        term = obj.get("nbLinks");
        if( term != null ) {
            this.nbLinks = ((Long)term).intValue();
        }
        term = obj.get("iValue");
        if( term != null ) {
            this.iValue = ((Long)term).intValue();
        }
	}

	public void setiValue(int value) {
		this.iValue = value;
	}

	public String getSourceTerm() {
		return sourceTerm;
	}

	public String getTargetTerm() {
		return targetTerm;
	}

	public int getiValue() {
		return iValue;
	}

	public int getNbLinks() {
		return nbLinks;
	}

	public LinkType getLinkType() {
		return linkType;
	}

    public String getSourceType()
    {
        return sourceType;
    }

    public String getTargetType()
    {
        return targetType;
    }


    public String toTriple() {
	    return "<" + sourceTerm + "," + iValue + "," + targetTerm + ">";
	}

	/**
	 * Puts the lexicographically smaller term first so a link and its reverse give the same
	 * string: source "zoo", target "ant", value 2 gives "<ant,2,zoo>".
	 */
	public String toTripleSorted() {
		return sourceTerm.compareTo(targetTerm)<0? "<" + sourceTerm + "," + iValue + "," + targetTerm + ">" : "<" + targetTerm + "," + iValue + "," + sourceTerm + ">";
	}

    /** Encode this LinkInfo as a SPSSMLTermLinkBean */
	public SPSSMLTermLinkBean toSpssml() {
	    // The bean always receives -1 as its support argument; nbLinks, link type and both term
	    // types are not carried over.
	    int support = -1;
        return new SPSSMLTermLinkBean(sourceTerm, targetTerm, getiValue(), support);
    }

    /**
     * Reverses toTriple: trims, drops the first and last characters, and splits on a comma plus
     * any spaces, so "<a, 3,b>" yields tokens "a", "3", "b". Terms must not contain commas, and
     * the middle token must parse as an int or NumberFormatException is thrown.
     */
    public static LinkInfo fromTriple(String triple) {
	    triple = triple.trim();
	    triple = triple.substring(1, triple.length()-1);
	    if( triple.contains(">") ) {
	        int debug = 1;
	    }
	    String[] tokens = triple.split(",[ ]*");
	    return new LinkInfo(tokens[0], Integer.parseInt(tokens[1]), tokens[2]);
	}

	/**
	 * The TreeSet returns the terms sorted with duplicates merged, so a term shared by several
	 * links appears once.
	 */
	public static Set<String> getTermsFromLinks(Collection<LinkInfo> links) {
		TreeSet<String> terms = new TreeSet<String>();
		for (LinkInfo linkInfo : links) {
			terms.add(linkInfo.getSourceTerm());
			terms.add(linkInfo.getTargetTerm());
		}
		return terms;
	}

	public static Set<String> getSourceTermsFromLinks(Collection<LinkInfo> links)
	{
		TreeSet<String> terms = new TreeSet<String>();
		for (LinkInfo linkInfo : links) 
		{
			terms.add(linkInfo.getSourceTerm());
		}
		return terms;
	}

	public static Set<String> getTargetTermsFromLinks(Collection<LinkInfo> links)
	{
		TreeSet<String> terms = new TreeSet<String>();
		for (LinkInfo linkInfo : links) 
		{
			terms.add(linkInfo.getTargetTerm());
		}
		return terms;
	}

    @Override
    public String toString() {
        return "LinkInfo [sourceTerm=" + sourceTerm + ", sourceType=" + sourceType + ", targetTerm=" + targetTerm
                + ", targetType=" + targetType + ", iValue=" + iValue + ", nbLinks=" + nbLinks
                + ", linkType=" + linkType + "]";
    }

    @Override
   	public int hashCode() {
   		// Combines the same seven fields that equals compares, so equal links always hash alike.
   		final int prime = 31;
   		int result = 1;
   		result = prime * result + iValue;
   		result = prime * result + ((linkType == null) ? 0 : linkType.hashCode());
   		result = prime * result + nbLinks;
   		result = prime * result + ((sourceTerm == null) ? 0 : sourceTerm.hashCode());
   		result = prime * result + ((sourceType == null) ? 0 : sourceType.hashCode());
   		result = prime * result + ((targetTerm == null) ? 0 : targetTerm.hashCode());
   		result = prime * result + ((targetType == null) ? 0 : targetType.hashCode());
   		return result;
   	}

     @Override
   	public boolean equals(Object obj) {
   		if (this == obj)
   			return true;
   		if (obj == null)
   			return false;
   		// Requires an exact class match, so a subclass instance never equals a plain LinkInfo.
   		if (getClass() != obj.getClass())
   			return false;
   		LinkInfo other = (LinkInfo) obj;
   		if (iValue != other.iValue)
   			return false;
   		if (linkType != other.linkType)
   			return false;
   		if (nbLinks != other.nbLinks)
   			return false;
   		if (sourceTerm == null) {
   			if (other.sourceTerm != null)
   				return false;
   		} else if (!sourceTerm.equals(other.sourceTerm))
   			return false;
   		if (sourceType == null) {
   			if (other.sourceType != null)
   				return false;
   		} else if (!sourceType.equals(other.sourceType))
   			return false;
   		if (targetTerm == null) {
   			if (other.targetTerm != null)
   				return false;
   		} else if (!targetTerm.equals(other.targetTerm))
   			return false;
   		if (targetType == null) {
   			if (other.targetType != null)
   				return false;
   		} else if (!targetType.equals(other.targetType))
   			return false;
   		return true;
   	}

    /** For sorting */
    public static final Comparator<LinkInfo> BY_DESCENDING_VALUE = new Comparator<LinkInfo>() {
        @Override
        public int compare(LinkInfo t1, LinkInfo t2) {
            if( t1.iValue < t2.iValue ) {
                return 1;
            }
            else if( t1.iValue > t2.iValue ) {
                return -1;
            }
            else {
                return t1.sourceTerm.compareTo(t2.sourceTerm);
            }
        }
    };

    @Override
    public JSONable fromJSON(Object json)
    {
        return new LinkInfo((JSONObject)json);
    }

    @Override
    public String toJSON()
    {
        boolean formatted = false;
        // Any IOException from serialization is printed and null is returned instead of a string.
        try {
            JSONObject obj = (JSONObject)toJSONObject();
            return obj.serialize(formatted);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("sourceTerm", sourceTerm);
        json.put("sourceType", sourceType);
        // The link type is written with toString and read back with valueOf, so the two must
        // produce the same text for a round trip.
        json.put("linkType", linkType == null ? null : linkType.toString());
        json.put("targetTerm", targetTerm);
        json.put("targetType", targetType);
        if( nbLinks >= 0 ) { // negative means not used
            json.put("nbLinks", nbLinks);
        }
        json.put("iValue", iValue);
        return json;
    }

}
