/*
 * JUnit 4 tests for DescriptorParser, which turns descriptor rule strings into DescriptorExpr
 * trees. Each test feeds rule text through parse and then checks one of several things: that the
 * rule is accepted or rejected, that toString or toStringAsLisp gives an exact canonical form, or
 * that a query or transform on the tree (term and TL counts, redundancy reduction, equality, rule
 * classification, SPSSML output) gives the expected result. The parseAndCheck overloads,
 * checkRuleSyntax and parseRule turn parse exceptions into assertion failures. The parser field is
 * the one piece of shared state, and one test replaces it with a reconfigured instance.
 */
package com.ibm.spss.textanalytics.category;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DescriptorParserTest {

	/**
	 * JUnit 4 builds a new test-class instance for each test method, so every test starts with a
	 * fresh parser even though one test reassigns this field.
	 */
	private DescriptorParser parser = new DescriptorParser();
	
	/**
	 * Runs before every test but does nothing; all per-test state comes from the field initializer
	 * above.
	 */
	@Before
	public void setUp() throws Exception {
	}

	// Simple rules that should parse
	@Test
	public final void testParse_Syntax() {
		
		// Each rule must parse to a non-null tree. Together they cover bare and negated terms,
		// type references in angle brackets, leading and trailing asterisks (attached or separated
		// by a space), OR and AND with parentheses, bracketed groups, and + sequences whose
		// elements include '.', '<>', negations and OR groups. Compare "[t1 + !(t2|t3)]", which is
		// accepted here, with "[t1 + !(t2 & t3)]", which must fail below.
		checkRuleSyntax(new String[]{"t", "!t", "(t)", "(!t)","<y>", "(<y>)", "!<y>","(!<y>)",
				"*term", "*term*", "term*", "* term*", "* term* *", "* *term*", "term* *", "* *term* *",
				"t1 | t2", "(t1 | t2)", "(t1 & t2)", "(t1 & (t2))", "(t1 | (t2))",
				"!t1", "!(t1 & t2)", "!(!t1 & t2)",
				"(t1 | t2 | t3)", "(t1 | t2 & t3)", "((t1 | t2) & t3)", "([t1 | t2] & t3)",
				"(t1 & t2 & !t3)", "(t1 & (t2 & t3))", "((t1 & t2) & t3)",
				
				"[t]", "([t])", "[t + .]", "[!t]", "![t]", "[<type>]", "[(t)]", "[(<type>)]", 
				"[t1 + <>]", "[t1 + <Type>]",
				"[t1 | t2]", "([t1 | t2])", "[t1 & t2]", "([t1 & t2])", "(![t1 & t2])", "([t1 & !t2])", 
				"[t1 & !(* t2* * )]", "[t1 & !* t2* *]", "[t1 & (!* t2* *)]",
				"[t1 | t2 | t3]", "(!t1 & t2 & t3)", "(t1 & !t2 & t3)", "[t1 & !t2 & t3]",
				"[t1 & !t2 & t3]",
				"[<Unknown> + like + <>]",
				
				"t1 | [t2 & t3]", "(t1 | [t2 & t3])", "[t2 & t3] | t1", "[t2 & t3] & t1",
				
				"[t1 + t2]", "[t1 + .]", "[t1 + <>]", "[t1 + t2 + t3]", "[<y1> + <y2>]",
				"([t1 + t2])", "[(t1 | t2) + t3]", "[ t1 + (t2 | t3)]", "[t1 + (t2 + t3)]", 
				"[t1 + !t2]", "[t1 + !t2 + t3]", "[t1 + !(t2|t3)]",
				
				"[$1 than+personal cassette player]"				
				});
		
	}
	
	// simple fails
	@Test
	public final void testParse_SyntaxErrors() {
		
		
		// Every rule here must be rejected. They include unbalanced brackets, bare or doubled
		// operators, double negation, asterisks on type references, + outside brackets or with a
		// missing operand, an AND group as a sequence operand, + and & at the same bracket level,
		// and brackets nested inside brackets.
		String[] errors = new String[]{"[", "]", "(", ")", "(t))", "&", "|", "!","a & ", "& a ", 
				"| a", "a | ",
				"a & & ",
				"t1 & | t2", "t1 | & t2",
				"a | |",
				"!!t2",
				"*<type>", "*<type>*", "* <type>", "<type> *",
				"<type> * & t", "t1 & * <type>",
				"<type*>", "<* type>",
				"+",
				"a + b",
				"[t1  t2 +]",
				"[+ t1  t2]",
				"[t1 + + t2]",
				"[+]", "[+|]", "[+ t]", "[t +]", "[++]",
				
				"[t1 + (t2&t3)]",
				"[(t1 & t2) + t3 + t4]",
				
				"[t1 + !(t2 & t3)]",
				
				"[t1 + t2 & t3]",
				"[t1 & t2 + t3]",
				
				"[[]]", "[[t1]]", "[[t1 + t2]]",
				"[t1 + [t2 + t3]]", "[[t1 + t2] + t3]",
				"[t1 + [t2 | t3]]", "[[t1 + t2] & t3]",
				"[t1 & [t2 | t3]]",
				"[t2 | [t1] | t3]"
				
		};
		
		
		String error_TODO = "[.]";
		
		error_TODO = "[. + t1]";
		
		// Assert.fail throws AssertionError, which the DescriptorParseException handler does not
		// catch, so a rule that parses without error fails the test and stops the loop.
		for ( String error : errors ) {
			try {
				parser.parse(error);
				Assert.fail("Failed to catch syntax error: " + error);
			}
			catch (DescriptorParseException e) {
			}
		}
	
		
	}
	
	
	/**
	 * Spaces around + inside brackets are dropped in the canonical form while " | " and " & " keep
	 * one space each, so "[apple +good]" prints as "[apple+good]".
	 */
	@Test
	public final void testParse_TL_Basic() {
		
		// HashMap iteration order is unspecified, so each entry must be checkable on its own
		// without relying on the order of the others.
		Map<String, String> rule2expected = new HashMap<String, String>();
		
		
		// expect exact match
		
		rule2expected.put("[apple +good]",
		"[apple+good]");
		rule2expected.put("[(musicals | music | musician) & (interest | interesting)]",
		"[(musicals | music | musician) & (interest | interesting)]");
	
	
		parseAndCheck(rule2expected);
		
		
	}

	/**
	 * The array holds rule and expected form in alternating slots. The body's i++ plus the
	 * header's i++ steps two slots per pass, and the bound length-1 drops an unpaired trailing
	 * element. With length 5: i=0 checks slots 0 and 1, i=2 checks slots 2 and 3, and i=4 stops
	 * the loop, so slot 4 is never read.
	 */
	private void parseAndCheck(String[] pairs) {
		for (int i = 0; i < pairs.length-1; i++) {
			String rule = pairs[i];
			i++;
			String expected = pairs[i];
			parseAndCheck(rule, expected);
		}

	}

	private void parseAndCheck(Map<String, String> rule2expected) {
		for (Map.Entry<String,String> pair : rule2expected.entrySet()  ) {
			String inputRule = pair.getKey();
			String expectedForm = pair.getValue();
			parseAndCheck(inputRule, expectedForm);		
		}

	}

	/**
	 * Exact string comparison against toString, so any change to spacing or parentheses in the
	 * printer breaks the callers. A parse exception is reported with the rule text but without the
	 * exception's own message.
	 */
	private void parseAndCheck(String inputRule, String expectedForm) {
		try {
			DescriptorExpr res = parser.parse(inputRule);
			if ( res == null  )  {
				Assert.fail("Missing parse result for rule: " + inputRule );
			}
			System.out.println(res); // for debug
			
			if ( ! res.toString().equals(expectedForm) ) {	
				Assert.fail("Expected:"+expectedForm+" Found:"+res.toString() + "  for rule:" + inputRule);
			}
		} catch (DescriptorParseException e) {	
			Assert.fail("Unexpected parse exception with rule: " + inputRule );
		}
	}

	
	/**
	 * The first parse only prints its result, and a parse exception is printed instead of failing
	 * the test. The assertions come from the map below.
	 */
	@Test
	public final void testParse_TL_Complex() {
		
		String rule = "[ <Billing> + <>] & !([ <Billing> & ( <Negative> | "
				+ " <NegativeAttitude> | " + " <NegativeBudget> | "
				+ " <NegativeCompetence> | " + " <NegativeFeeling> | "
				+ " <NegativeFunctioning> | " + " <NegativeRecommendation> | "
				+ " <Positive> | " + " <PositiveAttitude> | "
				+ " <PositiveBudget> | " + " <PositiveCompetence> | "
				+ " <PositiveFeeling> | " + " <PositiveFunctioning> | "
				+ " <PositiveRecommendation> | " + " <Contextual> | "
				+ " <Uncertain> " + ")] " + ")";
		
		try {			
			DescriptorExpr res = parser.parse(rule);
			System.out.println(res);
		}  catch (DescriptorParseException e) {
			e.printStackTrace();
		}
		
		Map<String, String> rule2expected = new HashMap<String, String>();
		
		// Checks whitespace normalisation inside a negated OR: "|  <Writing> |  <Picture>  )" must
		// come back as "| <Writing> | <Picture>)".
		rule2expected
				.put("[not fresh* * & !(* idea * | * message * | * story * | * concept * |  <Writing> |  <Picture>  )]",
						"[not fresh* * & !(* idea * | * message * | * story * | * concept * | <Writing> | <Picture>)]");

		parseAndCheck(rule2expected);
	}

	
	@Test
	public final void testParse_TL_Defect_71836() {
		
			// A parenthesised group with one element prints without its parentheses: "(
			// <Negative>)" becomes "<Negative>" inside "[<Budget> & <Negative>]".
			try {
				String ruleSimple = "[ <Budget> + <>] & !([ <Budget> & ( <Negative>)])";
				
				Assert.assertTrue(parser.parse(ruleSimple).toString()
					.equals("[<Budget>+<>] & !([<Budget> & <Negative>])"));
				
				
				
				String rule = "[ <Budget> + <>] & !([ <Budget> & ( <Negative> |  <NegativeAttitude> |  <NegativeBudget> |  <NegativeCompetence> |  <NegativeFeeling> |  <NegativeFunctioning> |  <NegativeRecommendation> |  <Positive> |  <PositiveAttitude> |  <PositiveBudget> |  <PositiveCompetence> |  <PositiveFeeling> |  <PositiveFunctioning> |  <PositiveRecommendation> |  <Contextual> |  <Uncertain> )])";
				
				System.out.println(parser.parse(rule));
				
				String parsedRule = parser.parse(rule).toString();
				
				Assert.assertTrue(parsedRule.equals("[<Budget>+<>] & !([<Budget> & (<Negative> | <NegativeAttitude> | <NegativeBudget> | <NegativeCompetence> | <NegativeFeeling> | <NegativeFunctioning> | <NegativeRecommendation> | <Positive> | <PositiveAttitude> | <PositiveBudget> | <PositiveCompetence> | <PositiveFeeling> | <PositiveFunctioning> | <PositiveRecommendation> | <Contextual> | <Uncertain>)])"));	
				
				// Parsing the canonical output again must reproduce it unchanged, so the printed
				// form has to be valid parser input and a fixed point of parse followed by
				// toString.
				String reparsedRule = parser.parse(parsedRule).toString();
				
				Assert.assertTrue(reparsedRule.equals("[<Budget>+<>] & !([<Budget> & (<Negative> | <NegativeAttitude> | <NegativeBudget> | <NegativeCompetence> | <NegativeFeeling> | <NegativeFunctioning> | <NegativeRecommendation> | <Positive> | <PositiveAttitude> | <PositiveBudget> | <PositiveCompetence> | <PositiveFeeling> | <PositiveFunctioning> | <PositiveRecommendation> | <Contextual> | <Uncertain>)])"));	
				
				
		}  catch (DescriptorParseException e) {
			Assert.fail(e.toString());
		}
	}
	
	@Test
	public final void testParse_TL_Complex_NOT() {
		String rule = "[ <Billing> + <>] & !([ <Billing> & ( <Negative> | "
				+ " <NegativeAttitude> | " + " <NegativeBudget> | "
				+ " <NegativeCompetence> | " + " <NegativeFeeling> | "
				+ " <NegativeFunctioning> | " + " <NegativeRecommendation> | "
				+ " <Positive> | " + " <PositiveAttitude> | "
				+ " <PositiveBudget> | " + " <PositiveCompetence> | "
				+ " <PositiveFeeling> | " + " <PositiveFunctioning> | "
				+ " <PositiveRecommendation> | " + " <Contextual> | "
				+ " <Uncertain> " + ")] " + ")";
		try {
			// A new parser with backslash preservation replaces the field for the rest of this
			// test only. The test prints the infix and Lisp forms and re-parses its own output,
			// but it asserts nothing, and exceptions are only printed.
			parser = new DescriptorParser();
			parser.setPreserveBackslash(true);
			DescriptorExpr res = parser.parse(rule);
			System.out.println(res);
			System.out.println(res.toStringAsLisp());
			res = parser.parse(res.toString());//try reparsing
			System.out.println(res);
		} catch (DescriptorParseException e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	
	// Test method for {@link com.ibm.spss.textanalytics.category.DescriptorExpr#getNegatedTermsinTL(boolean)}.
	
	@Test
	public final void test_getNegatedTermsInTLR() {
		// Initialised here so that the catch block can report whichever rule was assigned last
		// before the failure.
		String rule = "";
		try {
			rule = "[not fresh* * & !(* idea * | * message * | * story * | * concept * |  <Writing> |  <Picture>  )]";
			DescriptorExpr res = parser.parse(rule);
			// With argument true, the six negated alternatives count as 4: the four asterisk terms
			// are counted and the two type references are not.
			Assert.assertTrue(res.getNegatedTermsinTL(true).size() == 4);
			
			rule = "[lies & !( no )]";
			res = parser.parse(rule);
			Assert.assertTrue(res.getNegatedTermsinTL(true).size() == 1);
			
			rule = "[ <Color> & ( <Negative> |  <NegativeFeeling> ) & !(disappointing |  dislike |  not attractive |  not fresh |  not effective )]";
			res = parser.parse(rule);
			// A negated multiword term such as "not attractive" counts as a single entry, giving
			// five for five alternatives.
			Assert.assertTrue(res.getNegatedTermsinTL(true).size() == 5);
			
			
			rule = "[( <Process> |  <Insurance> ) & ( declined |  repudiated |  rejected |  excluded ) & !( not satisfied ) & !( <Reason> ) & !(* liability * ) & !(* cover* * )]";
			res = parser.parse(rule);
			// Four separate negations appear, but only three are counted: "not satisfied", "*
			// liability *" and "* cover* *". The type reference <Reason> is left out.
			Assert.assertTrue(res.getNegatedTermsinTL(true).size() == 3);
			
		
		}	catch (DescriptorParseException e) {	
			Assert.fail("Unexpected parse exception with rule: " + rule );
		}
	}

	@Test
	public final void testParse_ECM00159418() {
		
		// The double space before & collapses to one in the canonical form.
		String rule = "* music *  & !(* videos)";
		String expected = "* music * & !(* videos)";
		
		try {
			DescriptorExpr res = parser.parse(rule);
			if ( res == null  )  {
				Assert.fail("Missing parse result for rule: " + rule );
			}			
			if ( ! res.toString().equals(expected) ) {	
				Assert.fail("Expected:"+expected+" Found:"+res.toString() + "  for rule:" + rule);
			}
		} catch (DescriptorParseException e) {	
			Assert.fail("Unexpected parse exception with rule: " + rule );
		}
		
		
		// Each rule has two free-standing asterisks on one side of a term. The syntax test accepts
		// one free-standing asterisk plus one attached to the word (as in "* *term* *"), but these
		// must be rejected.
		String[] errors = new String[]{"* music * * & !(* videos)", "* music * * * & !(* videos)", "* * music* * & !(* videos)"
				
		};
		
		for ( String error : errors ) {
			try {
				DescriptorExpr res = parser.parse(error);
				Assert.fail("Failed to catch  syntax error (ECM00159418): " + error + " Found: "+res);
			}
			catch (DescriptorParseException e) {
			}
		}
		
		
		
	}
	
	
	
	
	@Test
	public final void testParse_AND_in_Term() {
		// The Java literal is m \& m. The backslash keeps & as part of the term instead of an AND
		// operator. The test prints the tree, the SPSSML and the collected terms, and asserts only
		// that parsing succeeds with a result.
		String term = "m \\& m"; 
		
		try {
			String rule = term;
		DescriptorExpr res = parser.parse(rule);
		if ( res == null  )  {
			Assert.fail("Missing parse result for rule: " + rule );
		}
		System.out.println(res.toString());
		// A fresh context collects the term and type references met while toSPSSML_v17 builds the
		// markup; getTerms then shows what was recorded.
		DescriptorExpr.TermAndTypeReferencesWithIds xmlContext = new DescriptorExpr.TermAndTypeReferencesWithIds();
		System.out.println(res.toSPSSML_v17(xmlContext));
		System.out.println(xmlContext.getTerms());
	
	
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: " + term );
		}
	
		
	}
	
	@Test
	public final void testParse_Type_Descriptors() {
		// Type references must come back unchanged. Negation keeps its parentheses in the output,
		// so "!(<MyType>)" stays as written.
		String descriptor = "<MyType>";
		
		try {
			DescriptorExpr res = parser.parse(descriptor);
			if ( res == null  )  {
				Assert.fail("Missing parse result for rule: " + descriptor );
			}	
			System.out.println(res.toString());			
			Assert.assertTrue(res.toString().equals(descriptor));
			
			descriptor = "<MyType> & <YourType>";
			res = parser.parse(descriptor);
			System.out.println(res.toString());			
			Assert.assertTrue(res.toString().equals(descriptor));
			
			descriptor = "!(<MyType> & <YourType>)";
			res = parser.parse(descriptor);
			System.out.println(res.toString());			
			Assert.assertTrue(res.toString().equals(descriptor));
			
			descriptor = "!(<MyType>)";
			res = parser.parse(descriptor);
			System.out.println(res.toString());			
			Assert.assertTrue(res.toString().equals("!(<MyType>)"));
			
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: " + descriptor );
		}
	}
	
	
	@Test
	public final void testParse_DoubleQuotes_in_Term() {
		// The Java literal puts one double-quote character inside the term; the test only checks
		// that parsing succeeds and prints the results.
		String term = "don\"t like room"; 
		
		try {
			String rule = term;
		DescriptorExpr res = parser.parse(rule);
		if ( res == null  )  {
			Assert.fail("Missing parse result for rule: " + rule );
		}
		System.out.println(res.toString());
		DescriptorExpr.TermAndTypeReferencesWithIds xmlContext = new DescriptorExpr.TermAndTypeReferencesWithIds();
		System.out.println(res.toSPSSML_v17(xmlContext));
		System.out.println(xmlContext.getTerms());
	
	
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: " + term );
		}
	
		
	}
	
	
	
	@Test
	public final void testParse_DoubleSingleQuotes_in_Term() {
		// Two consecutive single quotes inside a term; the test checks parsing only.
		String term = "don''t like room"; 
		
		try {
			String rule = term;
		DescriptorExpr res = parser.parse(rule);
		if ( res == null  )  {
			Assert.fail("Missing parse result for rule: " + rule );
		}
		System.out.println(res.toString());
		DescriptorExpr.TermAndTypeReferencesWithIds xmlContext = new DescriptorExpr.TermAndTypeReferencesWithIds();
		System.out.println(res.toSPSSML_v17(xmlContext));
		System.out.println(xmlContext.getTerms());
	
	
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: " + term );
		}
	
		
	}
	
	
	
	@Test
	public final void testParse_OR_in_Term() {
		
		
		// The backslash-escaped | must stay inside one term instead of splitting it into an OR.
		String term = "apple\\|orange"; 
		
		
		try {
			String rule = term;
		DescriptorExpr res = parser.parse(rule);
		if ( res == null  )  {
			Assert.fail("Missing parse result for rule: " + rule );
		}
		System.out.println(res.toString());
		DescriptorExpr.TermAndTypeReferencesWithIds xmlContext = new DescriptorExpr.TermAndTypeReferencesWithIds();
		System.out.println(res.toSPSSML_v17(xmlContext));
		System.out.println(xmlContext.getTerms());
	
	
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: " + term );
		}
	
		
	}
	@Test
	public final void testParse_NOT_in_Term() {
		
		
		// The backslash-escaped ! must stay inside the term instead of becoming a negation.
		String term = "apple\\!orange"; 
		
		
		try {
			String rule = term;
		DescriptorExpr res = parser.parse(rule);
		if ( res == null  )  {
			Assert.fail("Missing parse result for rule: " + rule );
		}
		System.out.println(res.toString());
		DescriptorExpr.TermAndTypeReferencesWithIds xmlContext = new DescriptorExpr.TermAndTypeReferencesWithIds();
		System.out.println(res.toSPSSML_v17(xmlContext));
		System.out.println(xmlContext.getTerms());
	
	
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected parse exception with rule: " + term );
		}
	
		
	}

	
	@Test
	public final void testParse_ECM00152787() {
		
		// these are all understood to have unbraked TLs
		String[] errors = new String[]{"[ <Unknown> + like & whatever ]", "[(<Unknown> + like) & whatever ]", 
				"[whatever & (<Unknown> + like) ]", "[(<Unknown> + like + <>) &(<Unknown>) ]"
				
		};
		
		for ( String error : errors ) {
			try {
				DescriptorExpr res = parser.parse(error);
				System.out.println(res.toStringAsLisp());
				
				Assert.fail("Failed to catch  syntax error (ECM00159418): " + error + " Found: "+res);
			}
			catch (DescriptorParseException e) {
			}
		}
		
		
	}
	
	@Test 
	public final void testParse_TL_literal() {
		// Here + appears outside brackets. Results and exceptions are both printed, so the test
		// records the parser's behaviour without asserting either outcome.
		String[] oks = new String[] { "capacity+good", "storage capacity+good"  };
		for ( String ok : oks) {
			System.out.println(ok);
			try {
				DescriptorExpr res = parser.parse(ok);
				System.out.println(res.toString());
			} catch (DescriptorParseException e) {
				System.out.println(e);
			}	
		}

	}

	
	
	

	@Test
	public final void testParse_ResultAsLisp() {
		
		
		// Nested operators of the same kind flatten: "t1 | t2 | (t3 | t4)" gives one OR with four
		// children, and all three groupings of t1 + t2 + t3 give one SEQUENCE. Inside brackets, +
		// binds tighter than |, so "[t1 | t2 + t3]" becomes (OR t1 (SEQUENCE t2 t3)).
		String[] pairs = new String[] { "t1 | t2 | (t3 | t4)" , "(OR t1 t2 t3 t4)",
													"t1 | t2 | (t3 & t4)" , "(OR t1 t2 (AND t3 t4))",
													"[t1 + t2 + t3]", "(TL (SEQUENCE t1 t2 t3))",
													"[t1 + (t2 + t3)]", "(TL (SEQUENCE t1 t2 t3))",
													"[(t1 + t2) + t3]", "(TL (SEQUENCE t1 t2 t3))",
													"[t1 | t2 + t3]", "(TL (OR t1 (SEQUENCE t2 t3)))",
													"![t1 | t2]", "(NOT (TL (OR t1 t2)))"
			};
		
		// Steps two slots per pass, in the same way as the String[] parseAndCheck.
		for (int i = 0; i < pairs.length-1; i++) {
			String rule = pairs[i];
			i++;
			String expected = pairs[i];
		
		try {
			
			DescriptorExpr res = parser.parse(rule);
			if ( res == null  )  {
				Assert.fail("Missing parse result for rule: " + rule );
			}
			
			if ( ! res.toStringAsLisp().equals(expected) ) {	
				Assert.fail("Expected:"+expected+" Found:"+res.toStringAsLisp() + "  for rule:" + rule);
			}
		} catch (DescriptorParseException e) {	
			Assert.fail("Unexpected parse exception with rule: " + rule );
		}	
		}

	}
	
	

	
	@Test
	public final void testParse_Result() {
		
		// Redundant parentheses around a same-operator group are removed, while parentheses around
		// a different operator, as in (t3 & t4), are kept. Negation is always printed with
		// parentheses, so "!t1 & t2" becomes "!(t1) & t2" and "![t1 | t2]" becomes "!([t1 | t2])".
		String[] pairs = new String[] { "t1 | t2 | (t3 & t4)" , "t1 | t2 | (t3 & t4)",
				"t1 | t2 | t3 | t4" , "t1 | t2 | t3 | t4",
				"t1 | t2 | (t3 | t4)" , "t1 | t2 | t3 | t4",
				"(t1 | t2) | (t3 | t4)" , "t1 | t2 | t3 | t4",
				
				"[t1 + t2 + t3]", "[t1+t2+t3]",
				"[t1 + (t2 + t3)]", "[t1+t2+t3]",
				"[(t1 + t2) + t3]", "[t1+t2+t3]", 
				
				"!t1 & t2", "!(t1) & t2",
				"t1 & !(t2)", "t1 & !(t2)",
				"t1 & !(t2|t3)", "t1 & !(t2 | t3)",
				"![t1 | t2]", "!([t1 | t2])",
				
				"[t + .]", "[t+.]",
				 "[music + !(<Positive>)]", "[music+!(<Positive>)]",
				"[music + !(<Positive> | <Negative>)]", "[music+!(<Positive> | <Negative>)]"
		};
		
		parseAndCheck(pairs);

	}




	/**
	 * The first rejected rule ends the loop. The local rule variable holds the rule in progress so
	 * that the failure message can name it.
	 */
	private boolean checkRuleSyntax(String[] rules) {
		String rule = null;
		try {
			for (String r : rules) {
				rule = r;
				DescriptorExpr res = parser.parse(rule);
				Assert.assertTrue(res != null);
			}
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected Exception on rule: " + rule);
		}
		return false;
	}
	
	/**
	 * Assert.fail throws, so the null starting value is returned only if parse itself returns null
	 * without throwing.
	 */
	private DescriptorExpr parseRule(String rule) {
		DescriptorExpr res = null;
		try {
			res = parser.parse(rule);
		} catch (DescriptorParseException e) {
			Assert.fail("Unexpected Exception on rule: " + rule);
		}
		return res;	
	}




	@Test
	public final void test_getTLsR() {

		// Counts bracketed groups through OR and AND nesting: one for "[a+b]" and three for the
		// second rule. A negated OR inside brackets adds no further group.
		DescriptorExpr res = parseRule("[a+b]");
		Assert.assertTrue(res.getTLsR().size() == 1);

		
		res = parseRule("[a+b] | ([c+d+e] & [f+g])");
		Assert.assertTrue(res.getTLsR().size() == 3);
				
		res = parseRule("[a & !(b | c | d)]");
		Assert.assertTrue(res.getTLsR().size() == 1);
	
	}

	
	@Test
	public final void test_getTermsR() {
		
		
		DescriptorExpr res = parseRule("a");
		boolean alsoIncludeWildcards = false;
		// With false, type references and asterisk terms are left out, while a negated term still
		// counts, so "<T> & !a" gives 1.
		Assert.assertTrue(res.getTermsR(alsoIncludeWildcards).size() == 1);
					
		res = parseRule("<T> & !a");
		Assert.assertTrue(res.getTermsR(alsoIncludeWildcards).size() == 1);
		
		
		res = parseRule("[a+b]");
		Assert.assertTrue(res.getTermsR(alsoIncludeWildcards).size() == 2);
				
		res = parseRule("[a+b] | ([c+d+e] & [f+g])");
		// All seven terms across the three bracketed groups are counted: a, b, c, d, e, f and g.
		Assert.assertTrue(res.getTermsR(alsoIncludeWildcards).size() == 7);
				
		res = parseRule("[* wildCard * +b]");
		Assert.assertTrue(res.getTermsR(alsoIncludeWildcards).size() == 1);
	
		// The same tree gives 1 with false and 2 with true, because only true includes "* wildCard
		// *".
		Assert.assertTrue(res.getTermsR(true).size() == 2);
		
	}




	@Test
	public final void test_factorizeTL_R() {
	
		DescriptorExpr res = null;
		
		res = parseRule(  "([food + tasty] | [food + good] | [food + well-prepared])");
		System.out.println(res);
		// factorizeTL_R changes the tree in place. Each case only prints before and after:
		// alternatives sharing a plain first element, sharing a wildcard first element, or
		// identical to each other.
		res.factorizeTL_R();
		System.out.println(res);

		res = parseRule(  "([* food * + tasty] | [* food * + good])");
		System.out.println(res);
		res.factorizeTL_R();
		System.out.println(res);
		
		res = parseRule(  "([* food * + <Positive>] | [* food * + <Positive>])");
		System.out.println(res);
		res.factorizeTL_R();
		System.out.println(res);
		
	}




	@Test
	public final void test_isEquivalentTo() {
		
		DescriptorExpr exp1 = parseRule("food");
		DescriptorExpr exp2 = parseRule("food");		
		// Two trees parsed separately from the same text must count as equivalent, for a term, a
		// type and a bracketed AND.
		Assert.assertTrue(exp1.isEquivalentTo(exp2));

		exp1 = parseRule("<Negative>");
		exp2 = parseRule("<Negative>");		
		Assert.assertTrue(exp1.isEquivalentTo(exp2));
		
		exp1 = parseRule("[food & <Negative>]");
		exp2 = parseRule("[food & <Negative>]");		
		Assert.assertTrue(exp1.isEquivalentTo(exp2));
	}




	@Test
	public final void test_reduceRedundancyR() {
		
		DescriptorExpr res = null;
		
		// OR only
		res = parseRule("([food + <Negative>] | [food + <Negative>] | [food + <Negative>])");
		res.reduceRedundancyR();
		Assert.assertTrue(res.toString().equals("[food+<Negative>]"));
		
		
		
		res = parseRule("[(* grill * & <Negative>)] | [(* grill * & <Negative>)] | [* grill *+would be helpful] | [(* grill * & <Negative>)] | [(* grill * & <Positive>)] | [(* grill * & <Negative>)]");
		res.reduceRedundancyR();
		// The survivors appear in the order of each one's last occurrence in the input: helpful at
		// position 3, Positive at 5, Negative at 6. The inner parentheses of the bracketed ANDs
		// are also dropped. The exact string comparison pins both details.
		Assert.assertTrue(res.toString().equals("[* grill *+would be helpful] | [* grill * & <Positive>] | [* grill * & <Negative>]"));
	
		
	}




	@Test
	public final void test_replaceLeafByBranch() {
		
		// With firstOnly set, each call replaces at most the first matching leaf. The leaf to find
		// is passed as a separately parsed tree, so matching is by value and not by identity. The
		// test only prints the result.
		boolean firstOnly = true;
				
		
		DescriptorExpr res = parseRule("fruit & vegetable");
		
		DescriptorExpr fruits = parseRule("apple | orange ");
		DescriptorExpr vegetables = parseRule("carrot | parsnip ");
		
		res.replaceLeafByBranch(parseRule("fruit"), fruits, firstOnly);
		System.out.println(res);
		
		res.replaceLeafByBranch(parseRule("vegetable"), vegetables, firstOnly);
		System.out.println(res);
	}




	@Test
	public final void test_equality() {
		
		Set<DescriptorExpr> exprs = new HashSet<DescriptorExpr>();

		// A HashSet ends with one element only if both parses give equal hashCode values and
		// equals returns true.
		exprs.add(parseRule("food *"));
		exprs.add(parseRule("food *"));		
		Assert.assertTrue(exprs.size()==1);

		Assert.assertTrue(parseRule("food *").equals(parseRule("food *")));
		
	}




	@Test
	public final void test_isCategoryRule() {

		// Positives
		Assert.assertTrue(parseRule("food* *").isCategoryRule());
		// Plain OR and AND combinations, negations and single-element bracket groups count as
		// category rules. So do sequences that mix a term with a wildcard or with type references.
		Assert.assertTrue(parseRule("!(<Unknown>)").isCategoryRule());
		Assert.assertTrue(parseRule("!(food)").isCategoryRule());
		Assert.assertTrue(parseRule("!(food | drink)").isCategoryRule());
		Assert.assertTrue(parseRule("(food | drink)").isCategoryRule());
		Assert.assertTrue(parseRule("(food & drink)").isCategoryRule());
		Assert.assertTrue(parseRule("food & drink").isCategoryRule());
		Assert.assertTrue(parseRule("food | drink").isCategoryRule());
		Assert.assertTrue(parseRule("[food]").isCategoryRule());
		Assert.assertTrue(parseRule("[<Unknown>&<Positive>]").isCategoryRule());
		Assert.assertTrue(parseRule("[!(<Positive>)]").isCategoryRule());
		Assert.assertTrue(parseRule("[meal&good]").isCategoryRule());
		Assert.assertTrue(parseRule("[meal+<Unknown>+<Positive>]").isCategoryRule());
		Assert.assertTrue(parseRule("[food* *+ good]").isCategoryRule());
		
		//Negatives
		Assert.assertFalse(parseRule("[food+.]").isCategoryRule());
		Assert.assertFalse(parseRule("[food+good]").isCategoryRule());
		Assert.assertFalse(parseRule("[food+good]").isCategoryRule());
		Assert.assertFalse(parseRule("[<Unknown>+<Unknown>+<Positive>]").isCategoryRule());
		Assert.assertFalse(parseRule("[food+good]").isCategoryRule());
		Assert.assertFalse(parseRule("[food+meal+good]").isCategoryRule());
		Assert.assertFalse(parseRule("food").isCategoryRule());
		Assert.assertFalse(parseRule("<Unknown>").isCategoryRule());
		
	
	}
	
	@Test
	public final void test_isTermPattern() {

		// Only + sequences of plain terms or '.' qualify. Any type reference, an asterisk term, an
		// & group or a single-element bracket makes the result false.
		Assert.assertTrue(parseRule("[food+.]").isTermPattern());
		Assert.assertTrue(parseRule("[food+meal+good]").isTermPattern());
		
		Assert.assertFalse(parseRule("[<Unknown>+<Unknown>+<Positive>]").isTermPattern());
		Assert.assertFalse(parseRule("[food+<Unknown>+<Positive>]").isTermPattern());
		Assert.assertFalse(parseRule("[meal&good]").isTermPattern());
		Assert.assertFalse(parseRule("[food]").isTermPattern());
		Assert.assertFalse(parseRule("[food* *+ good]").isTermPattern());
		
	}
	
	@Test
	public final void test_isWildCard() {
		
		// An asterisk at either end counts, whether attached to the word or separated by a space.
		// A multiword term without an asterisk does not count.
		Assert.assertTrue(parseRule("* food *").isWildCard());
		Assert.assertTrue(parseRule("food *").isWildCard());
		Assert.assertTrue(parseRule("* food").isWildCard());
		
		Assert.assertTrue(parseRule("* food* *").isWildCard());
		Assert.assertTrue(parseRule("* food*").isWildCard());
		Assert.assertTrue(parseRule("food*").isWildCard());
		Assert.assertTrue(parseRule("*food*").isWildCard());
		Assert.assertTrue(parseRule("*food").isWildCard());
		Assert.assertTrue(parseRule("food* *").isWildCard());
		
		
		Assert.assertFalse(parseRule("food").isWildCard());
		
		Assert.assertFalse(parseRule("cooked food").isWildCard());
		
	
	
	}
		
	@Test
	public final void test_toSpssml_V17() {
				
		// The context is shared by all six calls below. Descriptor ids keep counting across calls,
		// two per call (desc1 and desc2, then desc3 and desc4, up to desc12), so the assertions
		// depend on this call order. food and tasty are added first and become t1 and t2.
		DescriptorExpr.TermAndTypeReferencesWithIds context = new DescriptorExpr.TermAndTypeReferencesWithIds();
		context.addTerm("food");
		context.addTerm("tasty");
		
		// A single-element bracket is emitted as TL wrapping AND, and food maps to the
		// pre-registered t1.
		Assert.assertTrue(parseRule("[food]").toSPSSML_v17(context).equals("<descriptors id=\"desc1\" op=\"TL\"><descriptors id=\"desc2\" op=\"AND\"><td t=\"t1\"/></descriptors></descriptors>"));

		// A + sequence becomes SEQUENCE, and '.' adds no child element, so only t1 appears.
		Assert.assertTrue(parseRule("[food+.]").toSPSSML_v17(context).equals("<descriptors id=\"desc3\" op=\"TL\"><descriptors id=\"desc4\" op=\"SEQUENCE\"><td t=\"t1\"/></descriptors></descriptors>"));
		// An asterisk term is emitted as an sd element holding its text and the position of its
		// asterisk, not as a td reference.
		Assert.assertTrue(parseRule("[food *]").toSPSSML_v17(context).equals("<descriptors id=\"desc5\" op=\"TL\"><descriptors id=\"desc6\" op=\"AND\"><sd s=\"food\" wStar=\"END\"/></descriptors></descriptors>"));
		Assert.assertTrue(parseRule("[<Food>]").toSPSSML_v17(context).equals("<descriptors id=\"desc7\" op=\"TL\"><descriptors id=\"desc8\" op=\"AND\"><yd y=\"y1\"/></descriptors></descriptors>"));
		// <Food> was registered as y1 by the previous call and is reused here. '<>' adds no child,
		// just as '.' does for terms.
		Assert.assertTrue(parseRule("[<Food>+<>]").toSPSSML_v17(context).equals("<descriptors id=\"desc9\" op=\"TL\"><descriptors id=\"desc10\" op=\"SEQUENCE\"><yd y=\"y1\"/></descriptors></descriptors>"));
		Assert.assertTrue(parseRule("[food+tasty]").toSPSSML_v17(context).equals("<descriptors id=\"desc11\" op=\"TL\"><descriptors id=\"desc12\" op=\"SEQUENCE\"><td t=\"t1\"/><td t=\"t2\"/></descriptors></descriptors>"));
	}
	

}
