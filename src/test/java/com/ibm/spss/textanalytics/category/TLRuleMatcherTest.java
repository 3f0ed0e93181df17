/*
 * Exercises TLRuleMatcher's bracketed rule matching against term and type patterns, using a fixed
 * type provider so that type rules can resolve plain terms. Most tests call the two-string match,
 * which parses both sides and compares one rule to one pattern directly. The last test registers
 * rules with addRule and then checks a pattern against every stored rule. Each test runs on a
 * fresh matcher built in setUp.
 */
package com.ibm.spss.textanalytics.category;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class TLRuleMatcherTest {
  
  /**
   * Maps each a-, b-, c- and d-prefixed term to its capital type; any other term gets no type.
   * addTypeName and clear do nothing, so the table never changes whatever the matcher asks.
   */
  class TestTypeProvider implements TLRuleMatcher.TypeProvider {

    Map<String, String> term2type = new HashMap<String, String>();
    
    TestTypeProvider() {
      
      term2type.put("a", "A");
      term2type.put("a1", "A");
      term2type.put("a2", "A");
      term2type.put("a3", "A");
      
      term2type.put("b", "B");
      term2type.put("b1", "B");
      term2type.put("b2", "B");
      
      term2type.put("c", "C");
      term2type.put("c1", "C");
      term2type.put("c2", "C");
      
      term2type.put("d", "D");
    }
    
    /**
     * {@inheritDoc}
     */
    public String getTypeName(String term) {
    	return term2type.get(term);
    }
    /**
     * {@inheritDoc}
     */
    public String addTypeName(String term, String typeName) {
    	return null;
    }
    /**
     * {@inheritDoc}
     */
    public void clear() {
    	
    }

    
  }

  /**
   * Rebuilt before each test, so rules added in one test never reach another.
   */
  TLRuleMatcher matcher = null;
  
  @Before
  public void setUp() throws Exception {
    TLRuleMatcher.TypeProvider tp = new TestTypeProvider();
    matcher = new TLRuleMatcher(tp);
  }

  @Test
  public final void test_SatifiedByTermPattern() {
    
    try {
      assertTrue(matcher.match("[a+.]", "[a+.]")); 
      assertFalse(matcher.match("[a+.]", "[a+b]"));
      
      assertTrue(matcher.match("[a]", "[a]"));
      assertFalse(matcher.match("[a]", "[b]"));

      // A single-leaf rule against a sequence passes when any token equals it: neither b nor c is
      // a, so this fails.
      assertFalse(matcher.match("[a]", "[b + c]"));
      assertTrue(matcher.match("[a]", "[a + b]"));
      assertTrue(matcher.match("[a]", "[b + a]"));
      
      assertTrue(matcher.match("[(a | b)]", "[a]"));
      assertTrue(matcher.match("[(a | b)]", "[b]"));
      assertTrue(matcher.match("[(a | b)]", "[a + c]"));
      assertTrue(matcher.match("[(a | b)]", "[b + c]"));
      assertTrue(matcher.match("[(a | b)]", "[a + b]"));
      assertFalse(matcher.match("[(a | b)]", "[c + d]"));

      
      // NOT(a) against d: the inner leaf a does not match d, so the negation succeeds.
      assertTrue(matcher.match("[!(a)]", "[d]"));
      assertTrue(matcher.match("[!(a)]", "[b + c]"));
      
      assertTrue(matcher.match("[!(a | d)]", "[something]"));
      assertFalse(matcher.match("[!(a | d)]", "[d]"));
      assertTrue(matcher.match("[!(a | d)]", "[something+else]"));
      // A top-level negation of an OR checks every token, so d alone makes it fail.
      assertFalse(matcher.match("[!(a | d)]", "[d+something]"));
      
      assertTrue(matcher.match("[a + b]", "[a + b]"));
      // A + rule compares tokens by position and requires equal counts, so order and length both
      // matter.
      assertFalse(matcher.match("[a + b]", "[b + a]"));
      assertFalse(matcher.match("[a + b]", "[a]"));
      assertFalse(matcher.match("[a + b]", "[b]"));
      assertFalse(matcher.match("[a + b]", "[a + b + c]"));
      assertTrue(matcher.match("[a + (b | c)]", "[a + c]"));
      assertTrue(matcher.match("[a + (b | c)]", "[a + b]"));

      assertTrue(matcher.match("[( a | b) + c]", "[a + c]"));
      assertTrue(matcher.match("[( a | b) + c]", "[b + c]"));
      
      assertTrue(matcher.match("[a + !(b | c)]", "[a + d]"));
      assertTrue(matcher.match("[!(a | b) + !(c | d)]", "[e + f]"));
      // Each negation is checked at its own position: c fails (a|b) and a fails (c|d), so both
      // hold.
      assertTrue(matcher.match("[!(a | b) + !(c | d)]", "[c + a]"));
      assertFalse(matcher.match("[a + !(b | c)]", "[a+b]"));
      
      // An & rule needs every part to match some token, in any order and with extra tokens
      // allowed.
      assertTrue(matcher.match("[a & b]", "[a + b]"));
      assertTrue(matcher.match("[b & a]", "[a + b]"));
      assertTrue(matcher.match("[a & b]", "[c + a + b]"));
      assertTrue(matcher.match("[a & b]", "[b + c + a]"));
      // An & rule always fails against a single-token pattern.
      assertFalse(matcher.match("[a & b]", "[a]"));
      assertTrue(matcher.match("[a & (p1|p2)]", "[a + p1]"));
      
      assertTrue(matcher.match("[(a | b) & ( c | d)]", "[a + c]"));
      assertTrue(matcher.match("[(a | b) & ( c | d)]", "[a + x + c]"));
      assertTrue(matcher.match("[(a | b) & ( c | d)]", "[c + x + b]"));

      assertTrue(matcher.match("[(a | b) & !(c | d)]", "[a + e]"));
      assertTrue(matcher.match("[(a | b) & !(c | d)]", "[e + a]"));
      
    } catch (DescriptorParseException e) {
      fail(e.toString());
    }
  }
  
  @Test
  public final void test_TLRuleWithTypesSatifiedByTermPattern() {
    
    try {
      // The type rule resolves the term d through the provider to D, which differs from A, so the
      // negation holds.
      assertTrue(matcher.match("[!(<A>)]", "[d]"));
      assertTrue(matcher.match("[!(<A>)]", "[b + c]"));
      assertTrue(matcher.match("[(a | <B>) & ( <C> | d)]", "[a + c]"));
      
    } catch (DescriptorParseException e) {
      fail(e.toString());
    }

  }

  @Test
  public final void test_SatifiedByTypePattern() {
    
    new DescriptorParser();
    
    try {
      assertTrue(matcher.match("[<A>]", "[<A>]"));

      // The type token <A> equals the rule's type, so the negation fails.
      assertFalse(matcher.match("[!(<A>)]", "[<A> + <B>]"));
      assertTrue(matcher.match("[!(<A>)]", "[<C> + <B>]"));
      
      assertTrue(matcher.match("[<A> + <B>]", "[<A> + <B>]"));
      assertTrue(matcher.match("[<B> & <A>]", "[<A> + <B>]"));
      // <E> is a type token, compared by its value alone, so it needs no entry in the provider.
      assertTrue(matcher.match("[(<A> | <B>) & !(<C> | <D>)]", "[<A> + <E>]"));
      
    } catch (Exception e) {
      fail(e.toString());
    }

  }

  @Test
  public final void test_matchPatterns() {
    
    try {
      assertTrue(matcher.match("[a+b]", "[a+b]"));
      assertTrue(matcher.match("[<A>+<B>]", "[<A>+<B>]"));
    } catch (DescriptorParseException e) {
      fail(e.toString());
    }

  }

  
  @Test
  public final void test_Wildcards() {

    try {
      assertTrue(matcher.match("[a* * & b]", "[a + b]"));
      assertTrue(matcher.match("[a* * & b]", "[apple pie + b]"));
      assertFalse(matcher.match("[a* * & b]", "[c + b]"));
      
      assertTrue(matcher.match("[*b]", "[a + b]"));
      assertTrue(matcher.match("[*b]", "[a + bbb]"));
      assertTrue(matcher.match("[*b*]", "[a + bbb]"));
      assertTrue(matcher.match("[*b*]", "[a + abc]"));
      // Because matchWildCard uses Matcher.matches, the whole token must fit the wildcard; a
      // one-word wildcard is expected not to fit these two-word tokens, while the two-word
      // wildcard below does.
      assertFalse(matcher.match("[*b*]", "[a + abc abd]"));
      assertFalse(matcher.match("[*b*]", "[a + abd abc]"));
      assertTrue(matcher.match("[* *b*]", "[a + abc abc]"));
    } catch (DescriptorParseException e) {
      fail(e.toString());
    }

  }
  
  @Test
  public final void test_Rules() {

    try {
      // Adding the same rule twice cannot change any result, since match returns true as soon as
      // any stored rule matches.
      matcher.addRule("[a* * & b]");
      matcher.addRule("[a* * & b]");
      matcher.addRule("[<B> & <A>]");
      assertTrue(matcher.match("[a + b]"));
      // Satisfied by the <B> & <A> rule: b1 and a1 get their types from the test provider's fixed
      // table.
      assertTrue(matcher.match("[b1 + a1]"));
      assertTrue(matcher.match("[<A> + <B> + <C>]"));
      // A single-token pattern can satisfy neither stored & rule.
      assertFalse(matcher.match("[<A>]"));
    } catch (DescriptorParseException e) {
      fail(e.toString());
    }

  }

  

}
