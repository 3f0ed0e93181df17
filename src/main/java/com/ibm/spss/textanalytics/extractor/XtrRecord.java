/*
 * Holds one extracted concept occurrence: its text, type, lead, language, character offsets,
 * occurrence count and keys. Records are filled either field by field through setters or in one go
 * by init from CSV text fields. toCsv writes them back in the same column order that init reads.
 * The copy constructor lets a caller keep a snapshot of a record that is being reused. Offsets
 * start at -1 and the count at 0 until set.
 */
package com.ibm.spss.textanalytics.extractor;

public class XtrRecord implements XtrRecordApi{
	private String concept;
	private int nbOccs=0;
	private String typeName;
	private String lead;
	private boolean isFullySubstitued;
	/**
	 * primaryKey backs both getKey and setKey; secondaryKey is kept separately and is not written
	 * by toCsv.
	 */
	private String primaryKey;
	private String secondaryKey;
	private String lang;
	/**
	 * -1 marks an offset that has not been set yet; init and the setters overwrite it.
	 */
	private int offsetBegin=-1;
	private int offsetEnd=-1;
	private boolean isInflected=false;


	public XtrRecord() {
	}

	/**
	 * copy constructor
	 * @param copy record to be copied
	 */
	public XtrRecord(XtrRecord copy){
		// Every field is copied, so later init or setter calls on the source do not change this
		// copy; String references are shared.
		this.concept = copy.concept;
		this.nbOccs = copy.nbOccs;
		this.typeName = copy.typeName;
		this.lead = copy.lead;
		this.isFullySubstitued = copy.isFullySubstitued;
		this.primaryKey = copy.primaryKey;
		this.secondaryKey = copy.secondaryKey;
		this.lang = copy.lang;
		this.offsetBegin = copy.offsetBegin;
		this.offsetEnd = copy.offsetEnd;
		this.isInflected = copy.isInflected;

	}

	/**
	 * Parses the numeric fields from text; isFullySubstitued is true only when its text parses to
	 * exactly 1, so "0", "2" or "-1" all give false.
	 */
	public void init(String concept, String offsetBegin, String offsetEnd, String lang, String nbOccs, String typeName , String lead, String isFullySubstitued){
		try{
			this.concept = concept;
			this.typeName = typeName;
			this.lead = lead;
			// Parsing runs in order, so on a NumberFormatException the fields already assigned
			// keep their new values and the later ones keep their old ones; e.g. offsetBegin "x"
			// leaves concept, typeName, lead, nbOccs and lang updated but both offsets unchanged.
			this.isFullySubstitued = Integer.parseInt(isFullySubstitued) == 1;
			// Clearing the key here keeps a reused record from carrying a key over from the
			// previous row; a caller sets it afterwards with setKey.
			this.primaryKey = null;
			this.nbOccs=Integer.parseInt(nbOccs);

			this.lang = lang;
			this.offsetBegin = Integer.parseInt(offsetBegin);
			this.offsetEnd = Integer.parseInt(offsetEnd);
		}
		catch(NumberFormatException e) 
		{
			// The error is only reported on standard error; the method returns normally and the
			// caller cannot tell the record is partly filled.
			String s = concept+","+offsetBegin+","+offsetEnd+","+lang+","+nbOccs+","+typeName+","+(lead==null?"":lead)+","+isFullySubstitued;
			System.err.println("XtrRecord format error: "+s);
		}
	}


	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getConcept()
	 */
	@Override
	public String getConcept() {
		return concept;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getNbOccs()
	 */
	@Override
	public synchronized int getNbOccs() {
		return nbOccs;
	}

	/**
	 * @deprecated
	 * @param nbOccs new number of occurrences
	 */
	@Deprecated
	public synchronized void setNbOccs(int nbOccs) {
		this.nbOccs = nbOccs;
	}

	/**
	 * Synchronized, like getNbOccs, so concurrent increments on a shared record are not lost.
	 */
	public synchronized void incrementNbOccs() {
		this.nbOccs++;
	}

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getTypeName()
	 */
	@Override
	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getLead()
	 */
	@Override
	public String getLead() {
		return lead;
	}

	public void setLead(String lead) {
		this.lead = lead;
	}

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#isFullySubstitued()
	 */
	@Override
	public boolean isFullySubstitued() {
		return isFullySubstitued;
	}

	public void setFullySubstitued(boolean isFullySubstitued) {
		this.isFullySubstitued = isFullySubstitued;
	}
	public String toCsv()
	{
		// Columns follow init's parameter order: concept, offsetBegin, offsetEnd, lang, nbOccs,
		// typeName, lead, and isFullySubstitued as 1 or 0; each value is wrapped in double quotes
		// as it stands, and a null lead becomes an empty string.
		String result = "\""+concept+"\",\""+offsetBegin+"\",\""+offsetEnd+"\",\""+lang+"\",\""+nbOccs+"\",\""+typeName+"\",\""+(lead==null?"":lead)+"\",\""+(isFullySubstitued?"1":"0")+"\"";
		// The key adds a ninth column only when set, so a record without a key gives 8 columns.
		if(primaryKey != null)	result += ",\""+primaryKey+"\"";
		return result;
	}

	public void incrementNbOccs(int n) {
		this.nbOccs+=n;
	}
	/**
	 * setKey and getKey are aliases for the primary key.
	 */
	public void setKey(String key)
	{
		setPrimaryKey(key);
	}

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getKey()
	 */
	@Override
	public String getKey() {
		return getPrimaryKey();
	}

	public void setPrimaryKey(String key)
	{
		primaryKey = key;
	}
	public String getPrimaryKey()
	{
		return primaryKey;
	}
	public void setSecondaryKey(String key)
	{
		secondaryKey = key;
	}
	public String getSecondaryKey()
	{
		return secondaryKey;
	}


	public void setLang(String lang) {
		this.lang = lang;
	}


	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getLang()
	 */
	@Override
	public String getLang() {
		return lang;
	}

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getOffsetBegin()
	 */
	@Override
	public int getOffsetBegin() {
		return offsetBegin;
	}

	public void setOffsetBegin(int offsetBegin) {
		this.offsetBegin = offsetBegin;
	}

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getOffsetEnd()
	 */
	@Override
	public int getOffsetEnd() {
		return offsetEnd;
	}

	public void setOffsetEnd(int offsetEnd) {
		this.offsetEnd = offsetEnd;
	}

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#isInflected()
	 */
	@Override
	public boolean isInflected() {
		return isInflected;
	}

	public void setInflected(boolean isInflected) {
		this.isInflected = isInflected;
	}
	
	
}
