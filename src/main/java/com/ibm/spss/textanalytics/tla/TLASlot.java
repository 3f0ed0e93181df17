/*
 * Holds the filling of one numbered slot. Only the term and type are exposed; the number and
 * offsets appear only in toString.
 */
package com.ibm.spss.textanalytics.tla;

/**
 * One slot of a TLA record: its number (from 1), the term and type that fill it and the offsets of
 * the term in the document (-1 when not known).
 */
public class TLASlot {
	private int slotNumber;
	private String term;
	private String type;
	private int beginOffset;
	private int endOffset;

	public TLASlot(int slotNumber, String term, String type, int beginOffset, int endOffset) {
		this.slotNumber = slotNumber;
		this.term = term;
		this.type = type;
		this.beginOffset = beginOffset;
		this.endOffset = endOffset;
	}

	public String getTerm() {
		return term;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		// Prints e.g. "TLASlot [1: apple, food, 4-9]", showing -1 for unknown offsets.
		return "TLASlot [" + slotNumber + ": " + term + ", " + type + ", " + beginOffset + "-" + endOffset + "]";
	}
}
