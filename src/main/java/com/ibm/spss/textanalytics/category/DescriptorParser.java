/*
 * Parses descriptor rules such as "[t1 + t2] | (a & !b)" into a DescriptorExpr tree with a
 * table-driven operator-precedence parser. Tokenizer splits the rule into terms and operator
 * codes. parse pushes each term straight onto the expression stack. For each operator, parse looks
 * up parseTable with the operator on top of the operator stack, then shifts, reduces, accepts or
 * throws. Reducing pops operands and builds OR, AND, NOT or SEQUENCE nodes, and a closing square
 * bracket wraps the bracket's content in a TL node. Static helpers build parenthesised OR and AND
 * strings, and main parses sample rules.
 */
package com.ibm.spss.textanalytics.category;

import java.util.Collection;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Parser for binary expression based descriptor expressions
 * 
 */

public class DescriptorParser {

	@SuppressWarnings("unused")
	final static Logger logger = Logger.getLogger(DescriptorParser.class);

	/*
	 * If preserveBackslash is true
	 * backslashes (\) are preserved in the result string.
	 * If preserveBackslash is false, the parser will consume backslashes,
	 * for example to escape symbols, leaving the escaped symbols to the result string.
	 * The default is false.
	 */
	public boolean preserveBackslash = false;

	// operator codes
	private static final Integer OrOp=0;
	/**
	 * Each operator code also serves as a row and column index into parseTable, so the values must
	 * stay in the table's column order.
	 */
	private static final Integer AndOp=1;
	private static final Integer NotOp=2;
	
	private static final Integer LeftParen=3;
	private static final Integer RightParen=4;
	private static final Integer LeftSquareBracket=5;
	private static final Integer RightSquareBracket=6;
	private static final Integer SeqOp=7;
	private static final Integer EosOp=8;
	
	// codes for parser states
	private static int S = 0;
	/**
	 * In parse, S pushes the incoming operator and reads the next token. R reduces the top
	 * operator without consuming the token, so the same token is checked again against the new
	 * top.
	 */
	private static int R = 1;
	private static int E = 2; // Parse error
	private static int A = 3; // Accept

	/**
	 * Error codes start at 11, so they never clash with S, R, E or A (0 to 3).
	 */
	private static int E1 = 11; // Mising right parenthesis
	private static int E2 = 12; // Missing operator
	private static int E3 = 13; // Unbalanced right parenthesis
	private static int E4 = 14; // Unbalanced right square bracket
	private static int E5 = 15; // Mising right square bracket
	private static int E6 = 16; // AND not allowed in SEQ
	private static int E7 = 17; // Sequence operator can only occurr within square brackets
	private static int E8 = 18; // [] not allowed in a TL expression
	private static int E9 = 19; // [] not allowed in a sequence
	private static int E10 = 20; // [] not allowed in a TL
	private static int E11 = 21; // ! operator not allowed after !

	/**
	 * The row is the operator on top of the stack and the column is the incoming token. For
	 * example, with '|' on top and '&' arriving, [0][1] is S, so "a | b & c" builds OR(a, AND(b,
	 * c)). With '|' on top and '|' arriving, [0][0] is R, which makes OR left-associative. The EOS
	 * row is the stack's bottom sentinel, and only EOS meeting EOS accepts.
	 */
	static int[][] parseTable = new int[][] {
	// OR AND NOT ( ) [ ] + EOS		
		{R,S,S,S,R,S,R,S,R},	// or 0
		{R,R,S,S,R,S,R,E6,R},	// and 1
		{R,R,E11,S,R,S,R,R,R},	// not 2
		{S,S,S,S,S,S,R,S,E1},	// ( 3
		{R,R,R,E2,R,E2,R,R,R},	// ) 4
		{S,S,S,S,R,E8,S,S,E5},	// [ 5
		{R,R,R,E2,R,E2,E10,R,R},// ] 6
		{R,E6,S,S,R,E9,R,R,R},	// + 7
		{S,S,S,S,E3,S,E4,E7,A},	// eos 8
	};
	
	/**
	* This class stores a token.
	 */
	class Token {
		/** String representation of the token. */
		String val = null;
		/** Type of operator. */
		int op = -1;

		/**
		 * A token holds either term text or an operator code; op stays -1 for terms, and that is
		 * what isOp and isVal test.
		 */
		Token(String val) {
			this.val = val;
		}

		Token(int op) {
			this.op = op;
		}

		boolean isOp() {
			return op != -1;
		}

		boolean isVal() {
			return val != null;
		}

		@Override
		public String toString() {
			return "Token [val=" + val + ", op=" + op + "]";
		}
	}
	
	/**
	 * Scans rule with index i, which persists between calls. Each nextToken call returns one
	 * operator, one term, or EosOp once i reaches the end, and it keeps returning EosOp on later
	 * calls.
	 */
	class Tokenizer {
		String rule;
		int i=0;
		Tokenizer(String rule){
			this.rule = rule;
		}

		Token nextToken(){
			StringBuffer buf = new StringBuffer(32);
			while(i<rule.length()){
				char c = rule.charAt(i);
				int token = -1;
				switch (c) {
				case '(':
					token = LeftParen;
					break;
				case ')':
					token = RightParen;
					break;
				case '[':
					token = LeftSquareBracket;
					break;
				case ']':
					token = RightSquareBracket;
					break;
				case '&':
					token = AndOp;
					break;
				case '|':
					token = OrOp;
					break;
				case '+':
					token = SeqOp;
					break;
				case '!':
					token = NotOp;
					break;
				// Only the space character is skipped between tokens; any other character starts a
				// term.
				case ' ':
					i++;
					break;
				default:
					buf.delete(0, buf.length());
					// A term runs up to the next operator character or the end, so inner spaces
					// stay in it: "custard pie " becomes "custard pie" after the trim below.
					while(c != '&' && c != '|' && c != '!' && c != '(' && c != ')' && c != '[' && c != ']' && c != '+' && i < rule.length()){
						// A backslash makes the next character literal, even an operator
						// character. A backslash at the very end is dropped.
						if (c == '\\') {
							i++;
							if (i > rule.length()-1) {
								break;
							}
							if (preserveBackslash) {
								buf.append('\\');
							}
							buf.append(rule.charAt(i));
						} else {
							buf.append(c);
						}
						i++;
						// When i reaches the end, c keeps its last value and the loop's length
						// check ends the term.
						if(i<rule.length()){
							c = rule.charAt(i);
						}
					}
					return new Token( buf.toString().trim());
				}
				if(token != -1){
					i++;
					return new Token( token);
				}
			}
			return i==rule.length()? new Token( EosOp):null;
		}
	}

	/**
	 * Both stacks are instance state shared by every parse on this parser. parse clears them
	 * first, so one parser must not run two parses at once.
	 */
	private Stack<Integer> operators = new Stack<Integer>();
	private Stack<DescriptorExpr> expressions = new Stack<DescriptorExpr>();

	/**
	 * A value containing '<' becomes a TYPE with its first and last characters stripped, so
	 * "<person>" gives "person"; a '*' anywhere in it is rejected. Any other value becomes a TERM.
	 */
	private void createTermTypeExpression(String val) throws DescriptorParseException {
		if(val.indexOf('<') >= 0) {
			if (val.startsWith("*") || val.endsWith("*")) {
				throw new DescriptorParseException("Type cannot be followed or preceeded by wildcards");
			}
			String typeName = val.substring(1, val.length()-1);
			if(val.contains("*")) {
				throw new DescriptorParseException("Typename cannot contain wildcards");
			}
			expressions.push(new DescriptorExpr(DescriptorExpr.ExprType.TYPE, typeName));	
		} else {
			expressions.push( new DescriptorExpr(DescriptorExpr.ExprType.TERM, val));
		}
	}
	
	/**
	 * Runs when ']' is shifted and wraps the bracket's single expression. It rejects the
	 * expression if it holds a TL, or if it is an AND that holds a SEQUENCE.
	 */
	private void createTLExpression() throws DescriptorParseException {
		if (expressions.size()<1) {
			throw new DescriptorParseException("TL requires an argument");
		}
		DescriptorExpr E = expressions.pop();
		if (E.contains(DescriptorExpr.ExprType.TL)) {
			throw new DescriptorParseException("TL not allowed in TL");
		}
		if (E.isAND() == true) {
			if (E.contains(DescriptorExpr.ExprType.SEQUENCE)) {
				throw new DescriptorParseException("AND not allowed in TL with SEQ ");
			}
		}
		
		expressions.push(new DescriptorExpr(DescriptorExpr.ExprType.TL, E, null));
	}

	private void createOrExpression() throws DescriptorParseException {
		if (expressions.size()<2) {
			throw new DescriptorParseException("OR requires at least 2 arguments");
		}
		// The right operand is on top, so it is popped first; this keeps "a | b" as OR(a, b).
		DescriptorExpr e2 = expressions.pop();
		DescriptorExpr e1 = expressions.pop();
		expressions.push(new DescriptorExpr(DescriptorExpr.ExprType.OR, e1, e2));
	}
	
	private void createAndExpression() throws DescriptorParseException {
		if (expressions.size()<2) {
			throw new DescriptorParseException("AND requires at least 2 arguments");
		}
		DescriptorExpr e2 = expressions.pop();
		DescriptorExpr e1 = expressions.pop();
		expressions.push(new DescriptorExpr(DescriptorExpr.ExprType.AND, e1, e2));
	}
	
	private void createSeqExpression() throws DescriptorParseException {
		if (expressions.size()<2) {
			throw new DescriptorParseException("SEQ requires at least 2 arguments");
		}
		DescriptorExpr e2 = expressions.pop();
		DescriptorExpr e1 = expressions.pop();
		// Reduction happens bottom-up, so "[(t1 & t2) + t3]" fails here once the AND built inside
		// the parentheses becomes a sequence operand.
		if (e2.contains(DescriptorExpr.ExprType.AND) || e1.contains(DescriptorExpr.ExprType.AND)) {
			throw new DescriptorParseException("AND not allowed in SEQ");
		}
		expressions.push(new DescriptorExpr(DescriptorExpr.ExprType.SEQUENCE, e1, e2));
	}
	
	private void createNotExpression() throws DescriptorParseException {
		if(expressions.isEmpty()) {
			throw new DescriptorParseException("NOT requires an argument");
		}
		DescriptorExpr E1 = expressions.pop();
		expressions.push(new DescriptorExpr(DescriptorExpr.ExprType.NOT, E1, null));
	}

	/**
	 * Builds the node for the top operator, then pops that operator. For a closing bracket or
	 * parenthesis it pops twice: first the closer, then the matching opener beneath it. The token
	 * argument is not used.
	 */
	private void Reduce(int token) throws DescriptorParseException {
		// pop operator
		Integer op = operators.peek();
		if (op == OrOp) {
			createOrExpression();
		} else if (op == AndOp) {
			createAndExpression();
		} else if (op == NotOp) {
			createNotExpression();
		} else if (op == SeqOp){
			createSeqExpression();
		} else if(op == RightSquareBracket){
			operators.pop();
		} else if(op == RightParen){
			operators.pop();
		}
		operators.pop(); // pop operator 
	}

	private void error(String string){
		System.err.println(string);
	}

	/**
	 * Throws DescriptorParseException with the message for the first error state reached or for a
	 * missing operand. It returns null when the rule yields no expression, for example for "".
	 */
	public DescriptorExpr parse(String rule) throws DescriptorParseException {
		operators.clear();
		// EosOp stays at the bottom as a sentinel, so peek always has a row to look up until
		// acceptance.
		operators.push(EosOp);
		expressions.clear();
		
		assert rule.equals(rule.trim());
		Tokenizer tok = new Tokenizer(rule);
		
		Token Tc = tok.nextToken(); // pick first token
		int state;
		while(Tc != null){
			if(Tc.isVal()){
				// query term
				createTermTypeExpression(Tc.val);
				Tc = tok.nextToken(); // next token	
			}
			else{
				int op = Tc.op;
				state = parseTable[operators.peek()][op];
				if(state == S){
					operators.push(op);
					// Tracing "[t1 + t2]": ']' meets '+', so R builds SEQ(t1, t2). Then ']' meets
					// '[', so S pushes ']' and wraps the result as TL. At EOS, R pops ']' and '['.
					if(Tc.op == RightSquareBracket){
						createTLExpression();
					}
					Tc = tok.nextToken(); // next token	
				}else if(state == R){
					Reduce(op);
				}else if(state == A){
					// Accept returns the top expression only; an empty rule accepts with an empty
					// stack.
					if (expressions.isEmpty()) {
						return null;
					} else {
						return expressions.peek();
					}
				}else if(state == E){
					throw new DescriptorParseException("Parse error");
				}else if(state == E1){
					throw new DescriptorParseException("Mising right parenthesis");
				}else if(state == E2){
					throw new DescriptorParseException("Missing operator");
				}else if(state == E3){
					throw new DescriptorParseException("Unbalanced right parenthesis");
				}else if(state == E4){
					throw new DescriptorParseException("Unbalanced right square bracket");
				}else if(state == E5){
					throw new DescriptorParseException("Mising right square bracket");
				}else if(state == E6){
					throw new DescriptorParseException("AND not allowed in SEQ");
				}else if(state == E7){
					throw new DescriptorParseException("+ can only occur with a TL expression (square brackets)");
				}else if(state == E8){
					throw new DescriptorParseException("[] not allowed in a a TL expression (square brackets)");
				}else if(state == E9){
					throw new DescriptorParseException("[] not allowed in a sequence");
				}else if(state == E10){
					throw new DescriptorParseException("[] not allowed in a TL");
				}else if(state == E11){
					throw new DescriptorParseException("! operator not allowed after !");
				}
			}
		}
		if (expressions.size()==0) {
			return null;
		} else  {
			return expressions.peek();
		}
	}
	
	public boolean isPreserveBackslash() {
		return preserveBackslash;
	}


	public void setPreserveBackslash(boolean preserveBackslash) {
		this.preserveBackslash = preserveBackslash;
	}


	/**
	 * 
	 * Makes an OR string from a collection items
	 * 
	 * @param items
	 * @return the OR string
	 */
	public static String makeORString(Collection<String> items) {
		return makeOPString('|',items);
	}
	
	/**
	 * 
	 * Makes an AND string from a collection items
	 * 
	 * @param items
	 * @return the AND string
	 */
	public static String makeANDString(Collection<String> items) {
		return makeOPString('&',items);
	}	

	/**
	 * 
	 * Makes an OR/AND string from a collection items
	 * 
	 * @param c the operator character
	 * @param items
	 * @return the OR/AND string
	 */
	private static String makeOPString(char c, Collection<String> items) {
		// Items are joined as they are, without escaping; ["a","b"] with '|' gives "(a|b)", and an
		// empty collection gives "()".
		StringBuilder sb=new StringBuilder();
		sb.append('(');
		int nb=0;
		for (String equTL:items){
			if (nb++ > 0){
				sb.append(c);
			}
			sb.append(equTL);
		}
		sb.append(')');
		
		return sb.toString();
	}

	/**
	 * Prints a sample rule of main with its parse (descriptor and Lisp forms), or with its parse
	 * error.
	 */
	private static void parseAndPrint(String rule) {
		try {
			// A fresh parser per rule keeps preserveBackslash at its default of false.
			DescriptorExpr res = new DescriptorParser().parse(rule);
			System.out.println(rule + "\t=> " + res + (res == null ? "" : "\t" + res.toStringAsLisp()));
		} catch (DescriptorParseException e) {
			System.out.println(rule + "\t=> error: " + e.getMessage());
		}
	}

	public static void main(String[] args) {
		// The first samples are expected to fail. For example, in "a | " the EOS token reduces '|'
		// with one operand, which raises "OR requires at least 2 arguments".
		String error="[";
		parseAndPrint(error);
		error="]";
		parseAndPrint(error);
		error="(";
		parseAndPrint(error);
		error=")";
		parseAndPrint(error);
		error="a & ";
		parseAndPrint(error);
		error="a | ";
		parseAndPrint(error);
		error="[t1 + t2 & t3]";
		parseAndPrint(error);
		error="[t1 & t2 + t3]";
		parseAndPrint(error);
		error="a + b";
		parseAndPrint(error);
		error="[t1  t2 +]";
		parseAndPrint(error);
		error="[+ t1  t2]";
		parseAndPrint(error);
		error="[+]";
		parseAndPrint(error);
		error="[+|]";
		parseAndPrint(error);
		error="[t1 + (t2&t3)]";
		parseAndPrint(error);
		error="[(t1 & t2) + t3 + t4]";
		parseAndPrint(error);
		error="[t1 + !(t2 & t3)]";
		parseAndPrint(error);
		String error_TODO="[.]";
		error_TODO="[. + t1]";
		// The following samples are mostly well-formed rules covering terms, types, negation,
		// brackets and sequences.
		String rule = "t";
		parseAndPrint(rule);
		rule = "(t)";
		parseAndPrint(rule);
		rule = "(!t)";
		parseAndPrint(rule);
		rule = "(<type>)";
		parseAndPrint(rule);
		rule = "t1 | t2";
		parseAndPrint(rule);
		rule = "(t1 | t2)";
		parseAndPrint(rule);
		rule = "(t1 & t2)";
		parseAndPrint(rule);
		rule = "(t1 & (t2))";
		parseAndPrint(rule);
		rule = "(t1 | (t2))";
		parseAndPrint(rule);
		rule = "(t1 & t2 | t3)";
		parseAndPrint(rule);
		rule = "(t1 & t2 & !t3)";
		parseAndPrint(rule);
		rule = "(t1 & (t2 & t3))";
		parseAndPrint(rule);
		rule = "((t1 & t2) & t3)";
		parseAndPrint(rule);
		rule = "(t1 | t2 | t3)";
		parseAndPrint(rule);
		rule = "[t1 | t2 | t3]";
		parseAndPrint(rule);
		rule = "(t1 | t2 & t3)";
		parseAndPrint(rule);
		rule = "((t1 | t2) & t3)";
		parseAndPrint(rule);
		rule = "([t1 | t2] & t3)";
		parseAndPrint(rule);
		rule = "[t]";
		parseAndPrint(rule);
		rule = "([t])";
		parseAndPrint(rule);
		rule = "[t + .]";
		parseAndPrint(rule);
		rule = "[!t]";
		parseAndPrint(rule);
		rule = "[<type>]";
		parseAndPrint(rule);
		rule = "[(t)]";
		parseAndPrint(rule);
		rule = "[(<type>)]";
		parseAndPrint(rule);
		rule = "[t1 + <>]";
		parseAndPrint(rule);
		rule = "[t1 | t2]";
		parseAndPrint(rule);
		rule = "([t1 | t2])";
		parseAndPrint(rule);
		rule = "[t1 & t2]";
		parseAndPrint(rule);
		rule = "([t1 & t2])";
		parseAndPrint(rule);
		rule = "([t1 & t2])";
		parseAndPrint(rule);
		rule = "([t1 & !t2])";
		parseAndPrint(rule);
		rule = "[t1 & !(* t2* * )]";
		parseAndPrint(rule);
		rule = "[t1 & !* t2* *]";
		parseAndPrint(rule);
		rule = "[t1 & (!* t2* *)]";
		parseAndPrint(rule);
		rule = "(!t1 & t2 1 t3)";
		parseAndPrint(rule);
		rule = "(t1 & !t2 & t3)";
		parseAndPrint(rule);
		rule = "[t1 & !t2 & t3]";
		parseAndPrint(rule);
		rule = "[t1 & !t2 & t3]";
		parseAndPrint(rule);
		rule = "t1 | [t2 & t3]";	
		parseAndPrint(rule);
		rule = "(t1 | [t2 & t3])";
		parseAndPrint(rule);
		
		rule = "[t1 + t2]";
		parseAndPrint(rule);
		rule = "[t1 + t2 + t3]";
		parseAndPrint(rule);
		rule = "[<y1> + <y2>]";
		parseAndPrint(rule);
		rule = "([t1 + t2])";
		parseAndPrint(rule);
		rule = "[t1 + !t2]";
		parseAndPrint(rule);
		rule = "[t1 + !t2 + t3]";
		parseAndPrint(rule);
		rule = "[t1 + !(t2|t3)]";
		parseAndPrint(rule);
		rule = "[t1 + (t2 + t3)]";
		parseAndPrint(rule);
		rule = "[a + b]";
		parseAndPrint(rule);
		rule = "[a + .]";
		parseAndPrint(rule);
		rule = "[a + <>]";
		parseAndPrint(rule);
		
		rule = "t1 &| t2";
		parseAndPrint(rule);
		rule = "t2 & !(t1)";
		parseAndPrint(rule);
		// The escaped '&' is kept in the term, so "apple&ginger pie" is a single term.
		rule = "[apple\\&ginger pie|(cream & !custard pie )] & (something|nothing| anything)";		
		parseAndPrint(rule);
		String rule2="[apple\\&ginger pie|(cream & !custard pie )] & (something|nothing| anything)";		
		// Each sample above is parsed as it is set; this last one is parsed below.
		rule="[t1+t2]";

		// The last rule is printed in both forms, and a parse error goes to standard error.
		DescriptorParser parser = new DescriptorParser();
		try {
			DescriptorExpr res = parser.parse(rule);
			if (res != null) {
				System.out.println(res);
				System.out.println(res.toStringAsLisp());
			}
		} catch (DescriptorParseException e) {
			System.err.println(e);
		}
	}
}
