/*
 * Holds one piece of a pattern string and sorts it by its first characters into a token, a word, a
 * macro reference or a type reference. toAql uses that classification to render the piece as an
 * AQL fragment. isOrExpr, isSequence and getNbParenthizedSubExpr inspect the raw text. Instances
 * order by their raw value.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.util.Set;

public class TlaSubExpr implements Comparable<Object>{

	private String value;

	/**
	 * Casts without checking, so comparing with any other type throws ClassCastException.
	 */
	public int compareTo(Object o) {
		TlaSubExpr p = (TlaSubExpr) o;
		return this.getValue().compareTo(p.getValue());
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value, Set<String> availableTypes) {
		this.value = value;
	}
	
	public boolean isToken(){
		if( getValue().startsWith("|") )
			return true;
		if( getValue().startsWith("(") )
			return true;
		if( getValue().startsWith(")") )
			return true;
		if( getValue().startsWith("?") )
			return true;
		return false;
	}
	
	// Assumptions : 
	// starts with alpha-numeric except if starts with '&' '+' '!' 
	// Word can't be user-dict reference
	public boolean isWord(){
		if( getValue()==null || getValue().length()==0 )
			return false;
		// Digits count as word starts too, so "42" is rendered as the quoted literal '42'.
		if ( Character.isLetterOrDigit(getValue().charAt(0)))
			return true;
		if( getValue().charAt(0)=='&')
			return true;
		if( getValue().charAt(0)=='+')
			return true;
		if( getValue().charAt(0)=='!')
			return true;
		return false;
	}
	
	public boolean	isMacroRef(){
		if( getValue().startsWith("$m") )
			return true;
		return false;
	}
	
	public boolean isTypeRef(){
		
		// The macro check runs first, so "$mFoo" is a macro reference and "$Person" is a type
		// reference.
		if( isMacroRef() )
			return false;
		if( getValue().startsWith("$") ){
			return true;
		}
		return false;
	}
	public boolean isRef(){
		if (isMacroRef() || isTypeRef()){
			return true;
		}
		return false;
	}

	public String toString(){
		return value;
	}

	/**
	 * The checks run in a fixed order, and the first match wins. Because isRef also accepts macro
	 * references, "$mX" becomes "<mX_en.concept>", the same as "$Person" becoming
	 * "<Person_en.concept>". A word such as it's becomes 'it\'s'.
	 */
	public String toAql() {
		
		if( getValue().equalsIgnoreCase("{1}") )
			return "";
		if( getValue().equalsIgnoreCase("@") )
			return "<Tok.match>" ;
		
		if( isToken() ){
			return ConverterUtil.sanitizePattern(getValue());
		}
		if (isWord()){
			return "'"+getValue().replace("'", "\\'")+"'";
		}
		if (isRef()){
			return "<"+getValue().substring(1)+"_en.concept>";
		}
				
		return getValue();
	}

	public boolean isOrExpr() {
		if ( getValue().indexOf("|")>=0)
			return true;
		return false;
	}

	public int getNbParenthizedSubExpr(){
		// Counts the "(" characters after the first one. Example: "(a(b)(c)" gives the substring
		// "a(b)(c)", which splits into three parts, so the result is 2.
		return ( getValue().substring(1).split("\\(").length -1 );
	}
	
	public boolean isSequence() {
		return getValue().contains(" ");
	}
	
	
}
