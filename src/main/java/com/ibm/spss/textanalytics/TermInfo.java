package com.ibm.spss.textanalytics;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Information about a document term or concept - concept form, concept type, follow terms etc. 
 * 
 */
public class TermInfo implements JSONable, Comparable<TermInfo>
{
	// term form 
	protected String form;
	
	// term document frequency
	protected int docFreq;

	// term frequency
	protected long termFreq;
	
	// term type or concept type if this is a concept
	protected String type;
	private List<String> followTerms;
	private int startOffset;
	private int endOffset;
   	private boolean descriptor;
   	private boolean inCategoryRule;
   	
    /**
     * Shared collator at PRIMARY strength, so comparisons ignore case and accents: "resume" and
     * "Résumé" compare equal.
     */
    private static Collator usCollator = Collator.getInstance(Locale.US);
	static
	{
		usCollator.setStrength(Collator.PRIMARY);
	}
	
	/**
	 * Leaves followTerms null and type null; getFollowTerms still returns an empty list.
	 */
	public TermInfo() 
	{
	}

	/**
	 * Constructor
	 * @param form term form
	 * @param type term type 
	 * @param docFreq the document frequency
	 * @param termFreq the term frequency within the document
	 */
	public TermInfo(String form, String type, int docFreq, long termFreq) 
	{
		super();
		this.form =  form;
		this.type = type;
		this.docFreq = docFreq;
		setTermFreq(termFreq);
		followTerms = new ArrayList<String>();
	}
	
	/**
	 * Constructor
	 * @param form term form 
	 * @param type term type 
	 * @param docFreq the document frequency
	 * @param termFreq the term frequency within the document
	 * @param followTerms a list of follow terms
	 */
	public TermInfo(String form, String type, int docFreq, long termFreq, List<String> followTerms) 
	{
		super();
		this.form = form;
		this.type = type;
		this.docFreq = docFreq;
		setTermFreq(termFreq);
		// The caller's list is stored as given, so later changes to it show up in this term.
		this.followTerms = followTerms;
	}
	
	/**
	 * Constructor
	 * @param form term form 
	 * @param type term type 
	 * @param docFreq the document frequency
	 * @param termFreq the term frequency within the document
	 * @param startOffset the start character offset of the text containing the term
	 * @param endOffset the end character offset of the text containing the term
	 */
	public TermInfo(String form, String type, int docFreq, long termFreq, int startOffset, int endOffset) 
	{
		super();
		this.form = form;
		this.type = type;
		this.docFreq = docFreq;
		setTermFreq(termFreq);
		this.followTerms = new ArrayList<String>();
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/** Constructor used for de-serialization
	 */
	public TermInfo(JSONObject obj) 
	{
		// JSON numbers are read as Long and narrowed to int with intValue(); a missing key leaves
		// its field at the default. Type is assigned directly, so a missing key leaves it null
		// rather than "Unknown".
		Object val;
		if((val = obj.get("form")) != null)
			this.form = (String)val;
		if((val = obj.get("type")) != null)
			this.type = (String)val;
		if((val = obj.get("docFreq")) != null)
			this.docFreq = ((Long)val).intValue();
		if((val = obj.get("termFreq")) != null)
			this.termFreq = ((Long)val);
		// A missing key leaves followTerms null. toJSONObject omits the key for an empty list, so
		// an empty list comes back as null.
		JSONArray array = (JSONArray)obj.get("followTerms");
		if(array != null)
		{
			List<String> l = new ArrayList<String>();
			for(Object follow : array)
				l.add((String)follow);

			this.setFollowTerms(l);
		}
		if((val = obj.get("startOffset")) != null)
			this.startOffset = ((Long)val).intValue();
		if((val = obj.get("endOffset")) != null)
			this.endOffset = ((Long)val).intValue();
		if((val = obj.get("descriptor")) != null)
			this.descriptor = (Boolean)val;
		if((val = obj.get("inCategoryRule")) != null)
			this.inCategoryRule = (Boolean)val;
	}

	public boolean isDescriptor() 
	{
		return descriptor;
	}

	public void setDescriptor(boolean descriptor) 
	{
		this.descriptor = descriptor;
	}

	public boolean isInCategoryRule() 
	{
		return inCategoryRule;
	}

	public void setInCategoryRule(boolean inCategoryRule) 
	{
		this.inCategoryRule = inCategoryRule;
	}

	public String getForm() {
		return form;
	}
	
	/**
	 * Set the concept or term form
	 * @param form
	 */
	public void setForm(String form) 
	{
		this.form = form;
	}

	public void setType(String type) 
	{
		// Null becomes "Unknown" only here; the constructors store type as given.
		if (type == null) 
		{
			this.type = "Unknown";
		} 
		else 
		{
			this.type = type;
		}
	}

	public String getType() 
	{
		return type;
	}

	// Accessors
	
	public int getDocFreq() {
		return docFreq;
	}

	public void setDocFreq(int docFreq) {
		this.docFreq = docFreq;
	}

	public void setTermFreq(long termFreq)
	{
		this.termFreq = termFreq;
	}

	public long getTermFreq()
	{
		return termFreq;
	}
	
	public int getStartOffset()
	{
		return startOffset;
	}

	public void setStartOffset(int startOffset)
	{
		this.startOffset = startOffset;
	}

	public int getEndOffset()
	{
		return endOffset;
	}

	public void setEndOffset(int endOffset)
	{
		this.endOffset = endOffset;
	}

	/**
	 * 
	 * @return returns the follow terms or an empty list if there aren't any
	 */
	public List<String> getFollowTerms()
	{
   		// Returns the stored list itself, so callers can modify it. The empty fallback is
   		// immutable.
   		if(followTerms == null)
		{
			return Collections.emptyList();
		}
		else
		{
			return followTerms;
		}
			
	}

	public void setFollowTerms(List<String> followTerms)
	{
		this.followTerms = followTerms;
	}

	@Override
	public String toString() 
	{
		return "TermInfo [form=" + form + ", docFreq=" + docFreq
				+ ", termFreq=" + termFreq + ", type=" + type + ", followTerms=" + followTerms
				+ ", startOffset=" + startOffset + ", endOffset=" + endOffset
				+ ", descriptor=" + descriptor
				+ ", inCategoryRule=" + inCategoryRule + "]";
	}

	// Comparator useful to compare structured types
	public static Comparator<TermInfo> TermFreqComparator = new Comparator<TermInfo>() 
	{
	   	// Ascending term frequency. Ties order by form in reverse lexical order, or by type in
	   	// reverse when form is null or empty. Example: freq 3 sorts before freq 5; "cat" sorts
	   	// before "apple" at equal freq.
	   	public int compare(TermInfo term1, TermInfo term2) 
	   	{
	   		int diff;
	   		
	   		diff = (int) (term1.termFreq - term2.termFreq);
	   		
	   		if(diff != 0)
	   		{
	   			return diff;
	   		}
	   		else
	   		{
				if(term1.form != null && !term1.form.isEmpty())
				{
					 return term2.form.compareTo(term1.form);
				}
				else
				{
					return term2.type.compareTo(term1.type);
				}
	   		}
	   	}
	   	
	};

	// Comparator useful to compare structured types
	public static Comparator<TermInfo> DocFreqComparator = new Comparator<TermInfo>() 
	{
	   	// Same ordering as TermFreqComparator, applied to document frequency.
	   	public int compare(TermInfo term1, TermInfo term2) 
	   	{
	   		int diff;
	   		
	   		diff = term1.docFreq - term2.docFreq;
	   		
	   		if(diff != 0)
	   		{
	   			return diff;
	   		}
	   		else
	   		{
				if(term1.form != null && !term1.form.isEmpty())
				{
					 return term2.form.compareTo(term1.form);
				}
				else
				{
					return term2.type.compareTo(term1.type);
				}
	   		}
	   	}
	   	
	};
	
	// Comparator useful to sort by type then by alphabetical order of concepts
	public static Comparator<TermInfo> TypeComparator = new Comparator<TermInfo>() 
	{
		public int compare(TermInfo term1, TermInfo term2) 
		{
		   	// Type first, then form, both through the primary-strength collator, so case-only
		   	// differences tie.
		   	int diff = usCollator.compare(term1.getType(), term2.getType());
		   	
		   	if(diff != 0)
		   	{
		   		return diff;
		   	}
		   	else
		   	{
		   		return usCollator.compare(term1.getForm(), term2.getForm());
		   	}
		}
	};
	
	// Comparator useful to sort by alphabetical order of concepts then by descending document frequency
	public static Comparator<TermInfo> ConceptComparator = new Comparator<TermInfo>() 
	{
		public int compare(TermInfo term1, TermInfo term2) 
		{
		   	// Form through the collator. Equal forms fall back to descending document frequency,
		   	// so docFreq 9 sorts before 4.
		   	int diff = usCollator.compare(term1.getForm(), term2.getForm());
		   	
		   	if(diff != 0)
		   	{
		   		return diff;
		   	}
		   	else
		   	{
				return (term2.docFreq - term1.docFreq);
		   	}
		}
	};
	
	public static Comparator<TermInfo> InCategoryComparator = new Comparator<TermInfo>() 
	{
		// Each term scores 0 to 2, one point for descriptor and one for inCategoryRule. Higher
		// scores sort first; ties use plain case-sensitive form order. Example: both flags (2)
		// sort before rule only (1), which sorts before neither (0).
		public int compare(TermInfo term1, TermInfo term2) 
		{
			int val1 = term1.isDescriptor()? 1 : 0;
			
			val1 += term1.isInCategoryRule()? 1 : 0;
			
			int val2 = term2.isDescriptor()? 1 : 0;
			
			val2 += term2.isInCategoryRule()? 1 : 0;
			
		   	int valDiff = val2 - val1;
		   	
		   	if(valDiff != 0)
		   	{
		   		return valDiff;
		   	}
		   	else
		   	{
		   		return term1.getForm().compareTo(term2.getForm());
		   	}
		}
	};
	
	public static Comparator<TermInfo> StartOffsetComparator = new Comparator<TermInfo>() 
	{
		// Ascending start offset, i.e. text order.
		public int compare(TermInfo term1, TermInfo term2) 
		{
	   		return term1.startOffset - term2.startOffset;
		}
	};

	// default implementation: sort by descending document frequency
	public int compareTo(TermInfo o) 
	{
		// Descending document frequency. Ties use ascending form, the reverse of
		// DocFreqComparator's tie order, or type when form is null or empty.
		int diff;
		
   		diff = o.docFreq - this.docFreq;
   		
   		if(diff != 0)
   		{
   			return diff;
   		}
   		else
   		{
			if(this.form != null && !this.form.isEmpty())
			{
				 return this.form.compareTo(o.form);
			}
			else
			{
				return this.type.compareTo(o.type);
			}
   		}

	}

	@Override
	public JSONable fromJSON(Object json) 
	{
		return new TermInfo((JSONObject)json);
	}

	public String toJSON() 
	{
		// Compact single-line JSON.
		boolean formatted = false;
		
		try
		{
			JSONObject obj = (JSONObject)this.toJSONObject();
			return obj.serialize(formatted);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			// A serialization failure is printed and null is returned; no exception reaches the
			// caller.
			return null;
		}
	}

	public Object toJSONObject() 
	{
		JSONObject json = new JSONObject();

		json.put("form", this.form);
		// Ints are written here; the JSON constructor expects these numbers back as Long.
		json.put("docFreq", this.docFreq);
		json.put("termFreq", this.termFreq);
		json.put("type", this.type);
		
		// Null or empty follow-term lists are left out of the output.
		if(followTerms != null && !followTerms.isEmpty())
		{
			JSONArray array = new JSONArray();
			
			json.put("followTerms", array);
			
			for(String follow : followTerms)
				array.add(follow);
		}
		
		json.put("startOffset", this.startOffset);
		json.put("endOffset", this.endOffset);
		json.put("descriptor", this.descriptor);
		json.put("inCategoryRule", this.inCategoryRule);

		return json;
	}

	

	
}
