/*
 * Holds an output expression and its number as plain strings set through setters; the default
 * constructor leaves both null until they are set.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

/**
 * One output clause of a TLA pattern: the output expression (for example "$1\t#1") and its
 * number, which names the output view of the pattern ("..._output<num>").
 */
public class TlaOutput {

	/**
	 * the output expression
	 */
	private String value;

	/**
	 * the output number ("1", "2", ... or "_gap")
	 */
	private String num;

	/**
	 * get the output expression
	 * @return value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * set the output expression
	 * @param value value to set
	 */
	public void setValue(String value) {
		// Stored without any check; any string, null included, is accepted.
		this.value = value;
	}

	/**
	 * get the output number
	 * @return num
	 */
	public String getNum() {
		return num;
	}

	/**
	 * set the output number
	 * @param num num to set
	 */
	public void setNum(String num) {
		this.num = num;
	}
}
