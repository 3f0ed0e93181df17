/*
 * Holds only the concept, type, lead and character offsets of an extracted concept, filled in one
 * call to init from text fields. The other read methods return fixed values: no occurrences, not
 * substituted, not inflected, and a null key and language. Callers that need those values must use
 * a full XtrRecord.
 */
package com.ibm.spss.textanalytics.extractor;

/**
 * Lightweight record holding only concept, type, lead and offsets
 */
public class XtrRecordLight  implements XtrRecordApi{

	private String concept;
	    private String typeName;
		private String lead;
		private int offsetBegin;
		private int offsetEnd;

		/**
		 * Text fields are stored as given; only the two offsets are parsed.
		 */
		public void init(String concept, String offsetBegin, String offsetEnd, String typeName , String lead){
			
			this.concept = concept;
			this.typeName = typeName;
			this.lead = lead;
			try{
				// If offsetBegin fails to parse, neither offset is updated; if only offsetEnd
				// fails, offsetBegin already holds the new value. A new object then keeps offsets
				// of 0, unlike XtrRecord's -1.
				this.offsetBegin = Integer.parseInt(offsetBegin);
				this.offsetEnd = Integer.parseInt(offsetEnd);
			}
			catch(NumberFormatException e) 
			{
				String s = concept+","+offsetBegin+","+offsetEnd+","+typeName+","+(lead==null?"":lead);
				// The failure is only printed to standard error; init still returns normally.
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

		/* (non-Javadoc)
		 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getNbOccs()
		 */
		@Override
		public int getNbOccs() {
			// Always 0, because this record does not count occurrences.
			return 0;
		}


		/* (non-Javadoc)
		 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getTypeName()
		 */
		@Override
		public String getTypeName() {
			return typeName;
		}
		/* (non-Javadoc)
		 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getLead()
		 */
		@Override
		public String getLead() {
			return lead;
		}

		/* (non-Javadoc)
		 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#isFullySubstitued()
		 */
		@Override
		public boolean isFullySubstitued() {
			return false;
		}

		/* (non-Javadoc)
		 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getKey()
		 */
		@Override
		public String getKey() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getLang()
		 */
		@Override
		public String getLang() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getOffsetBegin()
		 */
		@Override
		public int getOffsetBegin() {
			return offsetBegin;
		}

		/* (non-Javadoc)
		 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#getOffsetEnd()
		 */
		@Override
		public int getOffsetEnd() {
			return offsetEnd;
		}

		/* (non-Javadoc)
		 * @see com.ibm.spss.textanalytics.extractor.XtrRecordApi#isInflected()
		 */
		@Override
		public boolean isInflected() {
			return false;
		}

}
