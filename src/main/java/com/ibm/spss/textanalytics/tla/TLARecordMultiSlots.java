/*
 * Stores any number of slots for a record, in the order they are added.
 */
package com.ibm.spss.textanalytics.tla;

import java.util.ArrayList;
import java.util.List;

public class TLARecordMultiSlots extends TLARecord {
	List<TLASlot> lslots = new ArrayList<TLASlot>();
	
	public TLARecordMultiSlots(String patternSetName, String name, String smatchedsegment, int beginOffset, int endOffset, String outputRank) {
		super(patternSetName, name, smatchedsegment, beginOffset, endOffset, outputRank);
	}
	
	public void addSlot(String sterm, String stype, int beginOffset, int endOffset) {
		// The slot number is the list size plus one, so slots are numbered 1, 2, 3 in the order
		// they are added.
		lslots.add(new TLASlot(lslots.size() + 1, sterm, stype, beginOffset, endOffset));
	}
	
	public List<TLASlot> getSlots() {
		return lslots;
	}
}
