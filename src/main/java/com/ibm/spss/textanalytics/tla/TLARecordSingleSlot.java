/*
 * A record variant that keeps at most one slot, always numbered 1, and shows it through getSlots
 * as a list of zero or one element.
 */
package com.ibm.spss.textanalytics.tla;

import java.util.Collections;
import java.util.List;

/**
 * Record holding exactly one slot (a term pattern with a single term). Adding a slot replaces the
 * one already there.
 */
public class TLARecordSingleSlot extends TLARecord {
	private TLASlot slot = null;

	public TLARecordSingleSlot(String patternSetName, String name, String smatchedsegment, int beginOffset, int endOffset, String outputRank) {
		super(patternSetName, name, smatchedsegment, beginOffset, endOffset, outputRank);
	}

	public void addSlot(String sterm, String stype, int beginOffset, int endOffset) {
		// The slot number is fixed at 1. Any earlier slot is dropped, so calling this twice leaves
		// only the second term and type.
		slot = new TLASlot(1, sterm, stype, beginOffset, endOffset);
	}

	public List<TLASlot> getSlots() {
		// Before any addSlot the record has no slot, and an empty list is returned rather than
		// null.
		if (slot == null) {
			return Collections.<TLASlot>emptyList();
		}
		return Collections.singletonList(slot);
	}
}
