/*
 * Holds one named TLA macro and turns its rule text into AQL. getTlaSubExprs splits the value into
 * an ordered list of TlaSubExpr entries and caches it in tlaSubExpr until setValue clears it.
 * generateAql, isSimpleViewSequence and getDependencies all read that cached list, so the
 * availableTypes set passed on the first successful parse decides how $ references are split for
 * every later call. generateAql writes either a union of the referenced views or an extract
 * pattern over sentences, and getDependencies reports the referenced names that are used to order
 * macros.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TlaMacro {

	/**
	 * The macro name
	 */
	private String name;
	
	/**
	 * the macro rule expression value 
	 */
	private String value;
	
	/**
	 * array of SubExression for the macro parsed from the value string 
	 */
	ArrayList<TlaSubExpr> tlaSubExpr = new  ArrayList<TlaSubExpr>();
	
	/**
	 * get the macro name
	 * @return name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * set the macro name
	 * @param name name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * get the macro value
	 * @return value
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * set the macro value
	 * @param value value to set
	 */
	public void setValue(String value) {
		this.value = value;
		// Dropping the parsed entries makes the next getTlaSubExprs call parse the new value.
		this.tlaSubExpr = new  ArrayList<TlaSubExpr>();
	}
	
	/**
	 * parse the macro value to create a set of SubExression 
	 * @param availableTypes types that a $ reference may name
	 * @return an array of sub expression for the macro
	 */
	ArrayList<TlaSubExpr> getTlaSubExprs(Set<String> availableTypes) {
		
		// A non-empty cache is returned as is, so a different availableTypes set has no effect
		// after the first successful parse. An empty value is parsed again on every call and
		// yields an empty list. A value never set throws NullPointerException on the next check.
		if ( tlaSubExpr.size() > 0 )
			return tlaSubExpr;
		
		if (  getValue().length() == 0 )
			return this.tlaSubExpr;
		
		// A value of exactly "-" or "@" becomes a single entry without scanning.
		if ( getValue().compareToIgnoreCase("-") == 0 )
		{
			addTlaSubExpr ( getValue() );
			return this.tlaSubExpr;
		}
		
		if ( getValue().compareToIgnoreCase("@") == 0 )
		{
			addTlaSubExpr ("@");
			return this.tlaSubExpr;
		}
		
		// syntax collects operator characters and everything inside braces, and termTypeMacro
		// collects a plain word or a $ reference, spaces included. Each special character flushes
		// one or both buffers, so entries keep the order of the value.
		StringBuffer syntax=new StringBuffer();
		StringBuffer termTypeMacro=new StringBuffer();
		boolean bWordGap = false;
		
		for (int i=0; i < getValue().length(); i++)
		{
			char ch = getValue().charAt(i);
			
			switch ( ch )
			{
				case ' ' :
				{
					boolean bspaceConsumed = false;
					// Example with availableTypes holding "Person Name" and value "$Person Name
					// ok". At i=7 the buffer is "$Person", and the lookup returns "$Person Name".
					// i grows by 12-7-1=4 to 11, and the loop increment lands on the space at 12.
					// That space then goes to syntax because the buffer was cleared.
					if (termTypeMacro.length() != 0 && termTypeMacro.charAt(0) == '$') 
					{
						// check if we get token type, concept type or macro name
						String type = getLonguestValidType (termTypeMacro.toString(), i, getValue(),  availableTypes );
						
						if ( type == null)
							addTlaSubExpr ( termTypeMacro.toString() );
						else {
							addTlaSubExpr (type);
							if (type.length()>termTypeMacro.length())
							{
								// skip the characters already consumed by the longer type
								i+=type.length()-termTypeMacro.length() - 1;
								bspaceConsumed = true;
							}
						}
						termTypeMacro.delete(0, termTypeMacro.length());
						
					}
					// A space not swallowed by a longer type joins an unfinished word, so "big
					// dog" stays one entry. Otherwise it goes to syntax.
					if ( bspaceConsumed == false)
					{
						if (termTypeMacro.length() != 0)
							termTypeMacro.append(' ');
						else
							syntax.append(' ');
					}
					break;
				}
				case '@' :
				{
					if (termTypeMacro.length() != 0)
					{
						addTlaSubExpr ( termTypeMacro.toString() );
						termTypeMacro.delete(0, termTypeMacro.length());
					}
					if (syntax.length() != 0)
					{
						addTlaSubExpr ( syntax.toString() );
						syntax.delete(0, syntax.length());
					}
					addTlaSubExpr("@");
					break;
				
				}
				case '$' : 
				{	
					//Type or concept
					addTlaSubExpr (syntax.toString());
					syntax.delete(0, syntax.length());
					termTypeMacro.append(ch);
					break; 
				}	
				case '{' :
				{
					// Until the next '}', plain characters go into syntax (see the default case)
					// instead of starting a word.
					bWordGap = true;
					syntax.append(ch);
					break;
				}
				case '!' :
				{
					syntax.append(ch);
					break;
				}
				case '|' :
				case '(' :
				case ')' :
				{
					if (termTypeMacro.length() != 0)
					{
						addTlaSubExpr ( termTypeMacro.toString() );
						termTypeMacro.delete(0, termTypeMacro.length());
					}
					if (syntax.length() != 0)
					{
						addTlaSubExpr( syntax.toString() );
						syntax.delete(0, syntax.length());
					}
					syntax.append(ch);
					break;
				}
				case '?' :
				{
					// Unlike the '|', '(' and ')' case, pending syntax is flushed before the
					// pending word.
					if (syntax.length() != 0)
					{
						addTlaSubExpr( syntax.toString() );
						syntax.delete(0, syntax.length());
					}
					if (termTypeMacro.length() != 0)
					{
						addTlaSubExpr ( termTypeMacro.toString() );
						termTypeMacro.delete(0, termTypeMacro.length());
					}
					syntax.append(ch);
					break;
				}
				case '}' :
				{
					syntax.append(ch);
					bWordGap = false;
					break;
				}
				default :
				{
					if (bWordGap)
					{
						syntax.append(ch);
						break;
					}
					if (syntax.length() != 0)
					{
						addTlaSubExpr ( syntax.toString() );
						syntax.delete(0,syntax.length());
					}
					termTypeMacro.append(ch);
					break;
				}
			} 
		}
		// Whatever remains is flushed, word before syntax.
		if (termTypeMacro.length() != 0)
			addTlaSubExpr ( termTypeMacro.toString() );
		if (syntax.length() != 0)
			addTlaSubExpr ( syntax.toString() );
		
		// break in sequence mono word when derived from word sequence
		ArrayList<TlaSubExpr> tlaSubExpr2 = new  ArrayList<TlaSubExpr>();
		String word = "" ;
		
		for ( TlaSubExpr subexpr : tlaSubExpr )
		{
			if ( subexpr.isWord() && subexpr.getValue().contains(" ") )
			{
				word = subexpr.getValue();
				continue;
			}
			else if (  !word.isEmpty() && subexpr.getValue().equalsIgnoreCase("?") )
			{	
				String[] ltoken = word.split(" ");
				
				for ( String token : ltoken ) 
				{
					TlaSubExpr nsubExpr = new TlaSubExpr();
					nsubExpr.setValue(token,null);
					tlaSubExpr2.add(nsubExpr);
				}
				word="";
			}
			else if(  !word.isEmpty() )
			{
				TlaSubExpr nsubExpr = new TlaSubExpr();
				nsubExpr.setValue(word, null);
				tlaSubExpr2.add(nsubExpr);
				word="";
			}
			
			tlaSubExpr2.add(subexpr);
		}
		// A multi-word entry at the very end is kept whole.
		if ( !word.isEmpty() )
		{
			TlaSubExpr nsubExpr = new TlaSubExpr();
			nsubExpr.setValue(word, null);
			tlaSubExpr2.add(nsubExpr);
		}
		tlaSubExpr.clear();
		tlaSubExpr.addAll(tlaSubExpr2);
		
		return tlaSubExpr;
	}
	
	/**
	 * Extends prefix with the characters of value from pos on. At each space and at the first stop
	 * character, it tests the text minus its first character against availableTypes, keeping the
	 * longest match. It returns at that stop character or at the end of value, and null when
	 * nothing matched. Text after the last boundary is never tested.
	 */
	public static String getLonguestValidType ( String prefix, int pos, String value, Set<String> availableTypes) {
		
		StringBuffer text = new StringBuffer();
		text.append(prefix);
		String validType = null;
		for ( int i = pos ;i < value.length(); i++)
		{
			switch ( value.charAt(i) )
			{
				case  ' ' :
						if ( availableTypes.contains(text.substring(1)) )
							validType = text.toString();
						break;
				case '@' :
				case '$' :
				case '{' :
				case '!' :
				case '|' :
				case '(' :
				case ')' :
				case '?' :
				case '}' :
					if ( availableTypes.contains(text.substring(1)) )
						validType = text.toString();
					return validType;
					
				default :
					break;
			}
			text.append(value.charAt(i));
		}
		return validType;
	}
	
	private void addTlaSubExpr ( String svalue ) {
		// A lone space adds one space entry. Any other string is stored trimmed, with an extra
		// space entry when it ends in a space, so "big " gives "big" then " ". An empty string
		// still adds an entry with an empty value.
		if ( !svalue.equalsIgnoreCase(" "))
		{
			TlaSubExpr subExpr = new TlaSubExpr();
			subExpr.setValue(svalue.trim(),null);
			tlaSubExpr.add(subExpr);
		}
		
		if ( svalue.endsWith(" ") )
		{
			TlaSubExpr subExpr = new TlaSubExpr();
			subExpr.setValue(" ",null);
			tlaSubExpr.add(subExpr);
		}
	}
	
	
	void generateAql (BufferedWriter aql, String lang, Set<String> availableTypes) {
		
		ArrayList<TlaSubExpr> lsubexpr  = getTlaSubExprs(availableTypes);
		try 
		{
			aql.write("create view "+ConverterUtil.sanitizeName(getName())+"_"+lang+" as");
			aql.newLine();
			
			// When every entry is a token or a reference, the view is a union with one select per
			// reference. Each select is wrapped in parentheses only when the list holds more than
			// three entries.
			if ( isSimpleViewSequence(availableTypes) )
			{
				boolean first =true;
				for ( TlaSubExpr subexpr : lsubexpr )
				{
					if ( subexpr.isRef() )
					{
						if (!first)
						{
							aql.newLine();
							aql.write("union all");
							aql.newLine();
						}
						
						if (lsubexpr.size()>3)
							aql.write("(");
						aql.write("select X.typeName as typeName, X.concept as concept ");
						aql.newLine();
						// The reference's first character, the $, is dropped to get the view name,
						// which gets the same language suffix as this view.
						aql.write("from "+ConverterUtil.sanitizeName(subexpr.getValue().substring(1))+"_"+lang+" X");
						if (lsubexpr.size()>3)
							aql.write(")");
						first=false;
					}
				}
				aql.write(";");
				aql.newLine();
			} else 
			{
				aql.write("select '"+getName()+"' as typeName, X.concept as concept ");
				aql.newLine();
				aql.write("from (");
				aql.newLine();
				aql.write("   extract pattern");
				aql.newLine();
				
				// pattern definition
				aql.write("   ");
				// References are numbered Ref1, Ref2 and so on in list order, and each "@" gets
				// its own Tok alias. The from clause below must repeat the same numbering.
				int nbRef = 1;
				int nbTokViewRequired = 0;
				for ( TlaSubExpr subexpr : lsubexpr )
				{
					if ( subexpr.isRef() )
					{
						aql.write("<Ref"+nbRef+".concept>");
						nbRef++;
					} else if ( subexpr.getValue().equalsIgnoreCase("@") ) {
						nbTokViewRequired += 1;
						aql.write("<Tok"+Integer.toString(nbTokViewRequired)+".match>");
					} else {	
						aql.write(subexpr.toAql());
					}
				}
				aql.newLine();
				
				// return clause
				aql.write("   return group 0 as concept");
				aql.newLine();
				
				// from clause
				aql.write("   from ");
				// With one reference and one "@", nbRef ends at 2 and the clause reads "X_en Ref1,
				// Tok Tok1, Sentences D". With neither, it is just "Sentences D".
				nbRef = 1;
				for ( TlaSubExpr subexpr : lsubexpr )
				{
					if ( subexpr.isRef() )
					{
						if ( nbRef > 1 )
							aql.write(", ");
						aql.write(ConverterUtil.sanitizeName(subexpr.getValue().substring(1))+"_"+lang+" Ref"+nbRef);
						nbRef++;
					}
				}
				
				// define Tok views if required
				for (int iTokViewRequired = 0; iTokViewRequired  < nbTokViewRequired; iTokViewRequired++ )
				{
					if ( nbRef > 1 ||  iTokViewRequired > 0 )
						aql.write(", ");
					aql.write("Tok Tok"+Integer.toString(iTokViewRequired+1)); 
				}
				if ( nbRef > 1 || nbTokViewRequired > 0)
					aql.write(", ");
				aql.write("Sentences D) X");
				aql.newLine();
				aql.write("consolidate on X.concept;");
				aql.newLine();
			}
			aql.newLine();
			aql.write("export view "+ConverterUtil.sanitizeName(getName())+"_"+lang+";");
			aql.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private boolean isSimpleViewSequence (Set<String> availableTypes) {
		
		ArrayList<TlaSubExpr> lsubexpr  = getTlaSubExprs(availableTypes);
	
		for ( TlaSubExpr subexpr : lsubexpr )
		{
			// An empty entry list also counts as simple and yields a view with no select.
			if ( ! subexpr.isToken() && ! subexpr.isRef() )
				return false;
		}
		return true;
	}
	
	public Set<String> getDependencies (Set<String> availableTypes) {
		Set<String> result = new HashSet<String>();
		
		ArrayList<TlaSubExpr> lsubexpr  = getTlaSubExprs(availableTypes);
	
		for ( TlaSubExpr subexpr : lsubexpr )
		{
			// Every reference is reported, whether it names a macro or a type. The manager keeps
			// only names that match macros.
			if ( subexpr.isRef() )
				result.add(subexpr.getValue().substring(1));
		}
		
		return result;
	}
}
