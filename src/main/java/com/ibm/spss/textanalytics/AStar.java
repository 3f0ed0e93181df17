/*
 * Lists where a star attached to a word matches extra characters. NEITHER marks a plain word with
 * no character-level wildcard.
 */
package com.ibm.spss.textanalytics;

/**
 * Character-level wildcard of a word: a "*" attached to the word that stands for zero or more
 * characters inside that word, before it (LEFT, "*word"), after it (RIGHT, "word*"), on both
 * sides (BOTH, "*word*") or on neither side.
 */
public enum AStar {
	NEITHER,
	/** "*word" */
	LEFT,
	/** "word*" */
	RIGHT,
	/** "*word*" */
	BOTH
}
