/*
 * Holds one markup insertion point (its kind, side, value, offset, payload and hit flag) and
 * orders such points for insertion into a text. Only the hit flag can change after construction.
 * compareTo breaks offset ties first by side and then by a rank that puts concepts first.
 */
package com.ibm.spss.textanalytics.tla;

/**
 * One point of markup to insert in a document text: the begin or the end of a pattern, a hit or a
 * concept, at a character offset.
 * <p>
 * The markup is inserted into one buffer in the natural order of MatchInfo, so that order runs
 * from the highest offset down (an insertion never moves an offset still to come). At one offset,
 * the begins come before the ends, so the end tag of what closes there lands before the begin tag
 * of what opens there; among begins, a concept comes before a pattern, so the pattern span
 * encloses the concept span.
 */
public class MatchInfo implements Comparable<MatchInfo> {

	/**
	 * MATCH_PATTERN_NO_NAME has no rank of its own in compareTo, so it ties with MATCH_PATTERN.
	 */
	public static enum KindOfMatch {MATCH_PATTERN_NO_NAME, MATCH_CONCEPT, MATCH_PATTERN};

	public static enum KindOfOffset {OFFSET_BEGIN, OFFSET_END};

	private KindOfMatch kindOfMatch;
	private KindOfOffset kindOfOffset;
	private String value;
	private int offset;
	private String payload;
	/**
	 * The only field that can change after construction, through setHit; toString marks it with "
	 * (hit)".
	 */
	private boolean hit;

	public MatchInfo(KindOfMatch kindOfMatch, KindOfOffset kindOfOffset, String value, int offset, String payload, boolean hit) {
		this.kindOfMatch = kindOfMatch;
		this.kindOfOffset = kindOfOffset;
		this.value = value;
		this.offset = offset;
		this.payload = payload;
		this.hit = hit;
	}

	public KindOfMatch getKindOfMatch() {
		return kindOfMatch;
	}

	public KindOfOffset getKindOfOffset() {
		return kindOfOffset;
	}

	public String getValue() {
		return value;
	}

	public int getOffset() {
		return offset;
	}

	public String getPayload() {
		return payload;
	}

	public boolean isHit() {
		return hit;
	}

	public void setHit(boolean hit) {
		this.hit = hit;
	}

	@Override
	public int compareTo(MatchInfo other) {
		if (offset != other.offset) {
			// A higher offset sorts first. For offsets 12 and 5 this returns -1 for the 12, so the
			// markup at 5 goes in while the text before it is still unshifted.
			return offset > other.offset ? -1 : 1;
		}
		if (kindOfOffset != other.kindOfOffset) {
			return kindOfOffset == KindOfOffset.OFFSET_BEGIN ? -1 : 1;
		}
		// This rank also orders ends. At one offset a concept end sorts before a pattern end, and
		// two non-concept kinds on the same side compare equal (0).
		int rank = kindOfMatch == KindOfMatch.MATCH_CONCEPT ? 0 : 1;
		int otherRank = other.kindOfMatch == KindOfMatch.MATCH_CONCEPT ? 0 : 1;
		return rank - otherRank;
	}

	@Override
	public String toString() {
		return kindOfMatch + " " + kindOfOffset + " " + offset + " " + value + (hit ? " (hit)" : "");
	}
}
