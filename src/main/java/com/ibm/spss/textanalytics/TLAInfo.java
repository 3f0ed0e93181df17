/*
 * Holds one match record: a term pattern and a type pattern whose slots are joined by "_+_",
 * document and global frequencies, text offsets, two flags, and parallel lists of per-slot terms
 * and types. The static split helpers turn patterns into those lists. The getNth accessors fill
 * the lists from the patterns on first use, and the formatters and comparators read them. Records
 * convert to and from com.ibm.json JSONObject instances. Several comparators order records by
 * frequency, offset, flag score or collated slot text, and the natural order is descending
 * document frequency.
 */
package com.ibm.spss.textanalytics;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.utils.JSONUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class TLAInfo implements JSONable, Comparable<TLAInfo> {
	public static String TERM_SEPARATOR = "_+_";
	public static String TYPE_SEPARATOR = "_+_";
	/**
	 * Pattern.quote makes String.split match the separator literally; unquoted, "_+_" would be a
	 * regex meaning two or more underscores.
	 */
	public static String TYPE_SEPARATOR_RE = Pattern.quote(TYPE_SEPARATOR);
	public static String TERM_SEPARATOR_RE = Pattern.quote(TERM_SEPARATOR);		
	
	protected int docid;  // Document ID
	protected String userdocid;
	protected String patternSetName;
	protected String name;
	protected String termPattern;
	protected String typePattern;
	protected int docFreq;
	protected long globalFreq;
	protected String text;
	/**
	 * terms and types are parallel: index i of each describes slot i+1, and addSlot,
	 * toTlaNodeString and the slot comparators rely on that pairing.
	 */
	protected List<String> terms = new ArrayList<String>();
	protected List<String> types = new ArrayList<String>();
	protected int startOffset;
	protected int endOffset;
	/**
	 * Only read by StartOffsetComparator as a tie-breaker; it is not written to or read from JSON.
	 */
	protected int outputRank;
	private boolean descriptor;
	private boolean inCategoryRule;

	public TLAInfo() {
		
	}

	/**
	 * terms and types stay empty here; getNthTermFromTermPattern and getNthTypeFromTypePattern
	 * parse them from the patterns on first use.
	 */
	public TLAInfo(String termPattern, String typePattern, int docfreq, long globalfreq) {
		this.termPattern = termPattern;
		this.typePattern = typePattern;
		this.docFreq = docfreq;
		this.globalFreq = globalfreq;
	}
	
	/**
	 * Reads only the keys checked below; any absent key leaves the field default (0, null, false
	 * or an empty list). Integers go through JSONUtils.getInt, but globalFreq is cast straight to
	 * Long, so that value must arrive as a Long.
	 */
	public TLAInfo(JSONObject obj) {
		Object docid = obj.get("docid");
		if (docid != null) {
			this.docid = JSONUtils.getInt(obj, "docid");
		}
		Object patternSetName = obj.get("patternSetName");
		if (patternSetName != null)
			this.patternSetName = (String)patternSetName;
		Object name = obj.get("name");
		if (name != null)
			this.name = (String)name;
		Object termPattern = obj.get("termPattern");
		if (termPattern != null) {
			this.termPattern = (String)termPattern;
		}
		Object typePattern = obj.get("typePattern");
		if (typePattern != null) {
			this.typePattern = (String)typePattern;
		}
		Object docFreq = obj.get("docFreq");
		if (docFreq != null) {
			this.docFreq = JSONUtils.getInt(obj, "docFreq");
		}
		Object globalFreq = obj.get("globalFreq");
		if (globalFreq != null) {
			this.globalFreq = (Long)globalFreq;
		}
		Object startOffset = obj.get("startOffset");
		if (startOffset != null)
			this.startOffset = JSONUtils.getInt(obj,"startOffset");
		Object endOffset = obj.get("endOffset");
		if (endOffset != null)
			this.endOffset = JSONUtils.getInt(obj,"endOffset");
		// Each array element is cast to String and appended in order, so slot i+1 is element i.
		JSONArray termsArray = (JSONArray)obj.get("terms");
		if (termsArray != null) {
			for (Object term : termsArray) {
				this.terms.add((String)term);
			}
		}	
		JSONArray typesArray = (JSONArray)obj.get("types");
		if (typesArray != null) {
			for (Object type : typesArray) {
				this.types.add((String)type);
			}
		}	
		Object descriptor = obj.get("descriptor");
		if (descriptor != null)
			this.descriptor = (Boolean)descriptor;
		Object inCategoryRule = obj.get("inCategoryRule");
		if (inCategoryRule != null)
			this.inCategoryRule = (Boolean)inCategoryRule;
	}
	
	/**
	 * Replaces the whole terms list with the parsed slots, discarding anything added through
	 * addSlot.
	 */
	public void addTermsFromTermPattern(String termPattern) {
		terms = TLAInfo.getTermsFromTermPattern(termPattern);
	}

	public void addTypesFromTypePattern(String typePattern) {
		types = TLAInfo.getTypesFromTypePattern(typePattern);
	}
	
	/**
	 * Appends to both lists together so slot indexes stay paired.
	 */
	public void addSlot(String sterm, String stype) {
		terms.add(sterm);
		types.add(stype);
	}
	
	/**
	 * Splits getTypePattern(), which turns a null pattern into the empty string; for example
	 * "person_+_location" gives [person, location].
	 */
	public List<String> getTypesFromTypePattern() {
		List<String> typeNames = new ArrayList<String>();
		String typePattern = getTypePattern();
		for (String typeName : typePattern.split(TYPE_SEPARATOR_RE)) {
			typeNames.add(typeName);
		}
		return typeNames;
	}
	
	public List<String> getTermsFromTermPattern() {
		List<String> termNames = new ArrayList<String>();
		String termPattern = getTermPattern();
		if (termPattern == null) {
			return termNames;
		}
		for (String termName : termPattern.split(TERM_SEPARATOR_RE)) {
			termNames.add(termName);
		}
		return termNames;
	}
	
	/**
	 * nth is 1-based and must be at least 1: slot 1 is terms.get(0). An empty list is first
	 * refilled from termPattern. A slot past the end or a null entry yields "", so with terms [a,
	 * b] and nth 3 the result is "".
	 */
	public String getNthTermFromTermPattern(int nth) {
		if (terms.isEmpty()) {
			setTermsFromTermPattern();
		}
		if (nth > terms.size()) {
			return "";
		}
		String nthTerm = terms.get(nth-1);
		if (nthTerm == null) {
			nthTerm = "";
		}
		return nthTerm;
	}
	
	public String getNthTypeFromTypePattern(int nth) {
		if (types.isEmpty()) {
			setTypesFromTypePattern();
		}
		if (nth > types.size()) 
			return "";
		String nthTerm = types.get(nth-1);
		if (nthTerm == null) {
			nthTerm = "";
		}
		return nthTerm;
	}
	
	/**
	 * Overwrites terms rather than merging, so slots added through addSlot are lost.
	 */
	public void setTermsFromTermPattern() {
		terms = getTermsFromTermPattern();
	}
	
	public void setTypesFromTypePattern() {
		types = getTypesFromTypePattern();
	}
	
	/**
	 * A null or empty pattern gives an empty list. String.split drops trailing empty strings, so
	 * "a_+_b_+_" gives [a, b], while "a_+__+_b" keeps the empty middle slot as "".
	 */
	public static List<String> getTermsFromTermPattern(String termPattern) {
		List<String> termNames = new ArrayList<String>();
		if (termPattern == null || termPattern.isEmpty()) {
			return termNames;
		}
		for (String termName : termPattern.split(TERM_SEPARATOR_RE)) {
			termNames.add(termName);
		}
		return termNames;
	}
	
	public static List<String> getTypesFromTypePattern(String typePattern) {
		List<String> typeNames = new ArrayList<String>();
		if (typePattern == null || typePattern.isEmpty()) {
			return typeNames;
		}
		for (String typeName : typePattern.split(TYPE_SEPARATOR_RE)) {
			typeNames.add(typeName);
		}
		return typeNames;
	}

	public List<String> getTerms() { return terms; }
	public List<String> getTypes() { return types; }
	public String getPatternSetName() { return patternSetName; }
	public void setPatternSetName(String patternSetName) { this.patternSetName = patternSetName; }	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }	
	public int getDocId() { return docid; }
	public void setDocId(int docid) { this.docid = docid; }
	public String getUserDocId() { return userdocid; }
	public void setUserDocId(String userdocid) { this.userdocid = userdocid; }
	public String getTermPattern() { return termPattern==null?"":termPattern; }
	public void setTermPattern(String termPattern) { this.termPattern = termPattern; }
	public int getStartOffset() { return startOffset; }
	public void setStartOffset(int startOffset) { this.startOffset = startOffset; }
	public int getEndOffset() { return endOffset; }
	public void setEndOffset(int endOffset) { this.endOffset = endOffset; }
	public int getOutputRank() { return outputRank; }
	public void setOutputRank(int outputRank) { this.outputRank = outputRank; }
	public boolean isDescriptor() { return descriptor; }
	public void setDescriptor(boolean descriptor) { this.descriptor = descriptor; }
	public boolean isInCategoryRule() { return inCategoryRule; }
	public void setInCategoryRule(boolean inCategoryRule) { this.inCategoryRule = inCategoryRule; }
	
	/**
	 * Joins terms with "+". A null or "null" entry in slot 1 or 2 prints as ".". From slot 3 on,
	 * such an entry switches output to the trailing buffer, whose text is returned only if a real
	 * term follows it there. For example, [a, null, b] gives "a+.+b" and [a, b, null] gives "a+b".
	 */
	public String getFancyTermPattern() {
		StringBuilder leading = new StringBuilder();
		StringBuilder trailing = new StringBuilder();
		StringBuilder sb = leading;
		boolean showTrailing = false;
		int i = 1;
		for (String ltForm : terms) {
			if (ltForm == null || ltForm.equals("null")) {
				ltForm = "null";
				if (i <= 2) {
					ltForm = ".";
				}
				else {
					sb = trailing;
				}
			}
			else if (sb == trailing) {
				showTrailing = true;
			}
			if (sb.length() > 0) {
				sb.append("+");
				
			}
			sb.append(ltForm);
			i++;
		}
		if (showTrailing && trailing.length() > 0) {
			return leading.toString()+ trailing.toString();
		}
		else {
			return leading.toString();
		}
	}
	
	/**
	 * Passed to StringUtil.escape for each term in getFancyTermPattern_v2.
	 */
	public static String CHARS_TO_ESCAPE = "!&|+";
	/**
	 * Wraps the escaped terms in brackets, joined by '+'. A one-term list gets "+." appended so it
	 * still shows two slots, and an empty list gives "[]".
	 */
	public String getFancyTermPattern_v2() {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		int i=0;
		for (String term : terms) {
			if (i++ > 0) {
				sb.append('+');
			}
			sb.append(StringUtil.escape(term, CHARS_TO_ESCAPE));
		}
		if (terms.size() == 1) {
			sb.append("+.");
		}
		sb.append(']');
		return sb.toString();
	}
	
	/**
	 * Works like getFancyTermPattern, but each entry is wrapped in angle brackets, and a null in
	 * slot 1 or 2 becomes "<>" before wrapping. For example, [person, null] gives "<person>+<<>>".
	 */
	public String getFancyTypePattern() {
		StringBuilder leading = new StringBuilder();
		StringBuilder trailing = new StringBuilder();
		StringBuilder sb = leading;
		boolean showTrailing = false;
		int i = 1;
		for (String ltForm : types) {
			if (ltForm == null || ltForm.equals("null")) {
				ltForm = "null";
				if (i <= 2) {
					ltForm = "<>";
				}
				else {
					sb = trailing;
				}
			}
			else if (sb == trailing) {
				showTrailing = true;
			}
			if (sb.length() > 0) {
				sb.append("+");
				
			}
			sb.append("<" + ltForm + ">");
			i++;
		}
		if (showTrailing && trailing.length() > 0) {
			return leading.toString()+ trailing.toString();
		}
		else {
			return leading.toString();
		}
	}

	public String getTypePattern() { return typePattern==null?"":typePattern; }
	public void setTypePattern(String typePattern) { this.typePattern = typePattern; }
	public long getGlobalFreq() { return globalFreq; }
	public void setGlobalFreq(long freq) { globalFreq = freq; }
	public int getDocFreq() { return docFreq; }
	public void setDocFreq(int freq) { docFreq = freq; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	
	@Override
	public String toString() {
		// The raw termPattern field, not the getter, decides the form: with no term pattern only
		// the type pattern is shown.
		String result;
		if (termPattern!=null)
			result = getTermPattern()+" ("+getTypePattern()+")";
		else
			result = getTypePattern();
		result += (" DocFreq="+getDocFreq()+" GlobalFreq="+getGlobalFreq());
		result += (" IsDescriptor="+isDescriptor()+" IsInCategoryRule="+isInCategoryRule());
		return result;
	}
	
	/**
	 * Emits tab-separated term and type pairs per slot, then pads with "Null" pairs up to six
	 * slots. Two slots, for example, add four padding pairs, and every field ends with a tab.
	 * types needs at least as many entries as terms. The pattern set name and user doc id are
	 * appended only when name is set.
	 */
	public String toTlaNodeString() {
		String result = "";
		for (int i=0; i < terms.size(); i++) {
			result += terms.get(i); result += "\t"; result += types.get(i); result += "\t";
		}
		for (int i=terms.size(); i < 6; i++) { result += "Null"; result += "\t"; result += "Null"; result += "\t"; }
		if (getName() != null) {
			result += (getPatternSetName()+"/"+getName()); result += "\t";
			result += getUserDocId();
		}
		return result;
	}
	
	/**
	 * comparator to sort by TLA freq
	 */
	public static Comparator<TLAInfo> TlaFreqComparator = new Comparator<TLAInfo> () {
		@Override
		public int compare(TLAInfo tla1, TLAInfo tla2) {
			// Ascending global frequency; ties compare tla2's pattern to tla1's, so patterns come
			// in reverse order. The term pattern is used when tla1 has one, and then tla2 must
			// have one too.
			int freqDiff = (int)(tla1.globalFreq - tla2.globalFreq);
			if (tla1.termPattern!=null)
				return freqDiff != 0 ? freqDiff : tla2.termPattern.compareTo(tla1.termPattern);
			else
				return freqDiff != 0 ? freqDiff : tla2.typePattern.compareTo(tla1.typePattern);
		}
	};
	
	public static Comparator<TLAInfo> DocFreqComparator = new Comparator<TLAInfo> () {
		@Override
		public int compare(TLAInfo tla1, TLAInfo tla2) {
			// Ascending document frequency with the same reversed pattern tie-break as
			// TlaFreqComparator.
			int freqDiff = tla1.docFreq - tla2.docFreq;
			if (tla1.termPattern!=null)
				return freqDiff != 0 ? freqDiff : tla2.termPattern.compareTo(tla1.termPattern);
			else
				return freqDiff != 0 ? freqDiff : tla2.typePattern.compareTo(tla1.typePattern);
		}
	};
	
	public static Comparator<TLAInfo> StartOffsetComparator = new Comparator<TLAInfo> () {
		@Override
		public int compare(TLAInfo tla1, TLAInfo tla2) {
			// Ascending start offset; records at the same offset go by ascending outputRank.
			if (tla1.startOffset == tla2.startOffset)
				return tla1.outputRank - tla2.outputRank;
			else
				return tla1.startOffset - tla2.startOffset;
		}
	};
	
	public static Comparator<TLAInfo> InCategoryComparator = new Comparator<TLAInfo> () {
		@Override
		public int compare(TLAInfo tlaInfo1, TLAInfo tlaInfo2) {
			// Scores each record 0 to 2, one point per flag. Higher scores sort first: a record
			// with only descriptor (1) against one with both flags (2) gives 2 - 1 = 1, so the
			// first record goes later. Equal scores fall back to ascending document frequency.
			int val1 = tlaInfo1.isDescriptor() ? 1 : 0;
			val1 += tlaInfo1.isInCategoryRule() ? 1 : 0;
			int val2 = tlaInfo2.isDescriptor() ? 1 : 0;
			val2 += tlaInfo2.isInCategoryRule() ? 1 : 0;
			int valDiff = val2 - val1;
			if (valDiff != 0)
				return valDiff;
			return tlaInfo1.getDocFreq() - tlaInfo2.getDocFreq();
		}
	};
	
	private static Collator usCollator = Collator.getInstance(Locale.US);
	static {
		// Shared by ConceptComparator and TypeComparator for slot-text comparison.
		usCollator.setStrength(Collator.PRIMARY); // ignore case differences and diacritics
	} 
	
	/**
	 * Sorts by one 1-based term slot, compared with the primary-strength collator, so "Apple" and
	 * "apple" tie there. Ties then fall to exact termPattern order, then typePattern order, then
	 * descending document frequency. Comparing fills an empty terms list on each record as a side
	 * effect.
	 */
	public static class ConceptComparator implements Comparator<TLAInfo> {
		int nthSlot = 1;
		
		public ConceptComparator(int nthSlot) {
			this.nthSlot = nthSlot;
		}
		public int getNthSlot() { return nthSlot; }
		public void setNthSlot(int nthSlot) { this.nthSlot = nthSlot; }

		@Override
		public int compare(TLAInfo tlaInfo1, TLAInfo tlaInfo2) {
			int diff = usCollator.compare(tlaInfo1.getNthTermFromTermPattern(nthSlot), tlaInfo2.getNthTermFromTermPattern(nthSlot));
			if (diff != 0)
				return diff;
			diff = tlaInfo1.getTermPattern().compareTo(tlaInfo2.getTermPattern());
			if (diff != 0)
				return diff;
			diff = tlaInfo1.getTypePattern().compareTo(tlaInfo2.getTypePattern());
			if (diff != 0)
				return diff;
			return tlaInfo2.docFreq - tlaInfo1.docFreq;	// Note: reversed so high freq first
		}
	};
	
	/**
	 * Same scheme as ConceptComparator but on the nth type slot, with no term-pattern step before
	 * the type-pattern and frequency tie-breaks.
	 */
	public static class TypeComparator implements Comparator<TLAInfo> {
		int nthSlot = 1;
		
		public TypeComparator(int nthSlot) {
			this.nthSlot = nthSlot;
		}
		public int getNthSlot() { return nthSlot; }
		public void setNthSlot(int nthSlot) { this.nthSlot = nthSlot; }

		@Override
		public int compare(TLAInfo tlaInfo1, TLAInfo tlaInfo2) {
			int diff = usCollator.compare(tlaInfo1.getNthTypeFromTypePattern(nthSlot), tlaInfo2.getNthTypeFromTypePattern(nthSlot));
			if (diff != 0)
				return diff;
			diff = tlaInfo1.getTypePattern().compareTo(tlaInfo2.getTypePattern());
			if (diff != 0)
				return diff;
			return tlaInfo2.docFreq - tlaInfo1.docFreq;	// Note: reversed so high freq first
		}
	};
	
	/**
	 * default ordering will sort by descending doc freq
	 */
	@Override
	public int compareTo(TLAInfo o) {
		// Subtracting this from o gives descending order: this.docFreq 5 against o.docFreq 8 gives
		// 3, so this sorts after o. Equal frequencies compare patterns in reverse, with the term
		// pattern chosen whenever this one is non-null.
		int freqDiff = o.docFreq - this.docFreq;
		if (this.termPattern!=null)
			return freqDiff != 0 ? freqDiff : o.termPattern.compareTo(this.termPattern);
		else
			return freqDiff != 0 ? freqDiff : o.typePattern.compareTo(this.typePattern);
	}

	@Override
	public JSONable fromJSON(Object json) {
		TLAInfo tla = new TLAInfo((JSONObject)json);
		return tla;
	}

	@Override
	public String toJSON() {
		// Serializes compactly; an IOException is printed and the method returns null.
		boolean formatted = false;
		try {
			JSONObject obj = (JSONObject)toJSONObject();
	        return obj.serialize(formatted);
		}
		catch (IOException ioex) {
			ioex.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("docid", docid);
		json.put("patternSetName", patternSetName);
		json.put("name", name);
		json.put("termPattern", termPattern);
		json.put("typePattern", typePattern);
		json.put("docFreq", docFreq);
		json.put("globalFreq", globalFreq);
		json.put("startOffset", startOffset);
		json.put("endOffset", endOffset);
		json.put("text", text);
		json.put("typePattern", typePattern);
		if (!terms.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("terms", array);
			for (String term : terms) {
				array.add(term);
			}
		}
		if (!types.isEmpty()) {
			JSONArray array = new JSONArray();
			json.put("types", array);
			for (String type : types) {
				array.add(type);
			}
		}
		json.put("descriptor", descriptor);
		json.put("inCategoryRule", inCategoryRule);
		return json;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((termPattern == null) ? 0 : termPattern.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result + ((typePattern == null) ? 0 : typePattern.hashCode());
		result = prime * result + (descriptor ? 1231 : 1237);
		result = prime * result + docFreq;
		result = prime * result + docid;
		result = prime * result + endOffset;
		result = prime * result + (int) (globalFreq ^ (globalFreq >>> 32));
		result = prime * result + (inCategoryRule ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + outputRank;
		result = prime * result + ((patternSetName == null) ? 0 : patternSetName.hashCode());
		result = prime * result + startOffset;
		result = prime * result + ((userdocid == null) ? 0 : userdocid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so an instance of a subclass never equals a plain
		// TLAInfo.
		if (getClass() != obj.getClass())
			return false;
		TLAInfo other = (TLAInfo) obj;
		if (termPattern == null) {
			if (other.termPattern != null)
				return false;
		}
		else if (!termPattern.equals(other.termPattern))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		}
		else if (!text.equals(other.text))
			return false;
		if (typePattern == null) {
			if (other.typePattern != null)
				return false;
		}
		else if (!typePattern.equals(other.typePattern))
			return false;
		if (descriptor != other.descriptor)
			return false;
		if (docFreq != other.docFreq)
			return false;
		if (docid != other.docid)
			return false;
		if (endOffset != other.endOffset)
			return false;
		if (globalFreq != other.globalFreq)
			return false;
		if (inCategoryRule != other.inCategoryRule)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		if (outputRank != other.outputRank)
			return false;
		if (patternSetName == null) {
			if (other.patternSetName != null)
				return false;
		}
		else if (!patternSetName.equals(other.patternSetName))
			return false;
		if (startOffset != other.startOffset)
			return false;
		if (userdocid == null) {
			if (other.userdocid != null)
				return false;
		}
		else if (!userdocid.equals(other.userdocid))
			return false;
		return true;
	}
}
