/*
 * Declares the accessors that every pattern-match record offers, so callers can fill and read a
 * record without knowing whether it keeps one slot or many.
 */
package com.ibm.spss.textanalytics.tla;

import java.util.List;

/**
 * Read and write API of one pattern match (TLA record): its name, matched segment, offsets and
 * slots. TLARecord implements the common part, its subclasses the slots.
 */
public interface TLARecordApi {

	public void setName(String name);

	public String getName();

	public void setMatchedSegment(String segment);

	public String getMatchedSegment();

	/**
	 * Offsets are character positions of the matched segment in the document text.
	 */
	public void setOffsetBegin(int beginOffset);

	public int getOffsetBegin();

	public void setOffsetEnd(int endOffset);

	public int getOffsetEnd();

	/**
	 * Adds one slot (term and type, with the offsets of the term, -1 when not known).
	 */
	public void addSlot(String sterm, String stype, int beginOffset, int endOffset);

	/**
	 * Slots in the order they were added.
	 */
	public List<TLASlot> getSlots();
}
