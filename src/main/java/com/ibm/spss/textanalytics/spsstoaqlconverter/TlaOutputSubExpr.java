package com.ibm.spss.textanalytics.spsstoaqlconverter;

// Output token subexpression
public class TlaOutputSubExpr {
	
	// value for the output sub expression
	private String value;
	
	// get the output token sub expression value 
	public String getValue() { return value; }
	
	// set the output token sub expression value
	public void setValue(String value) { this.value = value; }
	
	// check if the output token sub expression is of the form #n
	public boolean isRefToSubExprType() {
		// The whole value must be '#' followed by one or more digits, for example "#3".
		if ( getValue().matches("^#[0-9]+$") ) 
			return true;
		return false;
	}
	
	// check if the output token sub expression is of the form $n
	public boolean isRefToSubExprValue() {
		if ( getValue().matches("^\\$[0-9]+$") ) 
			return true;
		return false;
	}
	
	// check if the output token sub expression is a single word
	public boolean isSimpleWord() {
		// No '$', '#' or space may appear anywhere, and the empty string does not match.
		if ( getValue().matches("^[^\\$# ]+$") ) 
			return true;
		return false;
	}
	
	// check if the output token sub expression is several space separated words or span refs
	public boolean isSeveralSpansExprValue() 
	{
		// Consecutive spaces produce an empty part, which fails both checks. "big $1" is accepted.
		String[] parts = getValue().split(" ");
		if ( parts.length < 2)
			return false;
		
		for ( String s : parts )
		{
			TlaOutputSubExpr subexp = new TlaOutputSubExpr();
			subexp.setValue(s);
			if ( !subexp.isSimpleWord() && !subexp.isRefToSubExprValue() )
				return false;
		}
		return true;
	}		
	
	// check if the output token sub expression is a word suffixed by a span ref
	public boolean isWordAndSpanExprValue() {
		// The word part may contain spaces but no '$' or '#'. "new york $2" matches, "$1 $2" does
		// not.
		if ( getValue().matches("^[^\\$#]+ \\$[0-9]+") ) 
			return true;
		return false;
	}
	
	// get the tla group number used in output token subexpression
	// this method is called when the #n syntax is used which is directly referring to the nth TlaSubExpr 
	// in the TLA pattern; only the first digit after the prefix is read
	public int getTlaGroupPosition () { 
		// "#12" yields 1.
		return Integer.parseInt(getValue().substring(1,2));
	}
	
}
