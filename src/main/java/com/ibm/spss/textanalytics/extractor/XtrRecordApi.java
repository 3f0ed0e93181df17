/*
 * Read-only view of an extracted concept record, with a comparator ordering records by start
 * offset.
 */
package com.ibm.spss.textanalytics.extractor;

import java.util.Comparator;

/**
 * Read access to an extracted record
 */
public interface XtrRecordApi {

	public static Comparator<XtrRecordApi> BY_ASCENDING_OFFSETS = new Comparator<XtrRecordApi>() {

		@Override
		public int compare(XtrRecordApi t1, XtrRecordApi t2) {
			// Only offsetBegin is compared; records starting at the same offset compare equal.
			return t1.getOffsetBegin() - t2.getOffsetBegin();
		}
	};

	public String getConcept();

	public int getNbOccs();

	public String getTypeName();

	public String getLead();

	public boolean isFullySubstitued();

	public String getKey();

	public String getLang();

	public int getOffsetBegin();

	public int getOffsetEnd();

	public boolean isInflected();

}
