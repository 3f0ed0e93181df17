/*
 * Splits text into lines for BreakIterator users. setText scans the text once and stores every
 * boundary in a sorted array. first, last, next, previous, following and preceding then only move
 * an index through that array. That index, current, is shared by all navigation calls and is an
 * array position, not a text offset.
 */
package com.ibm.spss.textanalytics;

import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * Break iterators that the JDK does not offer: the paragraph instance breaks the text after
 * each line terminator ("\n", "\r\n", "\r" or the paragraph separator U+2029), so every line is
 * one text unit. It serves the PARAGRAPH and LINE text units.
 */
public class ExtendedBreakIterator extends BreakIterator {

	/**
	 * Starts with an empty text and the single boundary 0, so first, current and checkOffset work
	 * before setText is called.
	 */
	private CharacterIterator text = new StringCharacterIterator("");
	/** Sorted boundaries: the start of the text, the position after each terminator, the end. */
	private int[] boundaries = new int[] { 0 };
	/** Index of the current boundary in boundaries. */
	private int current = 0;

	protected ExtendedBreakIterator() {
	}

	/**
	 * @return a new iterator over paragraphs (lines)
	 */
	public static BreakIterator getParagraphInstance() {
		return new ExtendedBreakIterator();
	}

	@Override
	public void setText(CharacterIterator newText) {
		this.text = newText;
		List<Integer> list = new ArrayList<Integer>();
		int begin = newText.getBeginIndex();
		int end = newText.getEndIndex();
		list.add(begin);
		// Positions are the iterator's own indices, so boundaries are offsets between begin and
		// end, not counted from 0.
		for (char c = newText.setIndex(begin); c != CharacterIterator.DONE; c = newText.next()) {
			int pos = newText.getIndex();
			if (c == '\r') {
				// For "\r\n" the index stays on the "\n", so the pair gives one boundary after it;
				// a lone "\r" steps back. Example: "ab\r\ncd" (0 to 6) gives boundaries [0, 4, 6].
				if (newText.next() != '\n')
					newText.previous();
				pos = newText.getIndex();
			} else if (c != '\n' && c != '\u2029') {
				continue;
			}
			// A terminator as the last character would give end, which is added once below.
			if (pos + 1 < end)
				list.add(pos + 1);
		}
		// An empty text keeps only [begin], so next returns DONE at once.
		if (end > begin)
			list.add(end);
		boundaries = new int[list.size()];
		for (int i = 0; i < boundaries.length; i++)
			boundaries[i] = list.get(i);
		current = 0;
		// The scan moved the caller's iterator, so it is put back at the start.
		newText.setIndex(begin);
	}

	@Override
	public CharacterIterator getText() {
		return text;
	}

	@Override
	public int first() {
		current = 0;
		return boundaries[current];
	}

	@Override
	public int last() {
		current = boundaries.length - 1;
		return boundaries[current];
	}

	@Override
	public int next(int n) {
		// A negative n moves backwards. Past the first or last boundary the result is DONE and
		// current stays at that end.
		int result = current();
		while (n > 0) {
			result = next();
			n--;
		}
		while (n < 0) {
			result = previous();
			n++;
		}
		return result;
	}

	@Override
	public int next() {
		if (current >= boundaries.length - 1)
			return DONE;
		current++;
		return boundaries[current];
	}

	@Override
	public int previous() {
		if (current <= 0)
			return DONE;
		current--;
		return boundaries[current];
	}

	@Override
	public int following(int offset) {
		checkOffset(offset);
		// Finds the first boundary strictly after offset. If there is none, current moves to the
		// last boundary and DONE is returned.
		for (int i = 0; i < boundaries.length; i++) {
			if (boundaries[i] > offset) {
				current = i;
				return boundaries[i];
			}
		}
		current = boundaries.length - 1;
		return DONE;
	}

	@Override
	public int preceding(int offset) {
		checkOffset(offset);
		// Finds the last boundary strictly before offset. If there is none, current moves to the
		// first boundary.
		for (int i = boundaries.length - 1; i >= 0; i--) {
			if (boundaries[i] < offset) {
				current = i;
				return boundaries[i];
			}
		}
		current = 0;
		return DONE;
	}

	@Override
	public int current() {
		return boundaries[current];
	}

	private void checkOffset(int offset) {
		// An offset equal to the end index is accepted.
		if (offset < text.getBeginIndex() || offset > text.getEndIndex())
			throw new IllegalArgumentException("offset out of bounds");
	}
}
