/*
 * Tests the term-pattern syntax used by WildcardTermDescriptor, where a standalone "*" token
 * stands for extra whole words before or after the fixed words, and a "*" glued to a word stands
 * for extra characters at that end of the word. The tests cover the static relation classifiers,
 * which return a MatchRelation for two pattern strings, and the instance predicate
 * isMoreGeneralThan. They also cover equals, which the set-based findMostGeneralDescriptors
 * results depend on, and matches, which checks a pattern against a concrete term. Each test builds
 * its own descriptors from literal strings and shares no state with the others, so the tests can
 * run in any order.
 */
package com.ibm.spss.textanalytics.wildcard;

import com.ibm.spss.textanalytics.AStar;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.wildcard.WildcardTermDescriptor.MatchRelation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Assertions compare MatchRelation values with == rather than equals, which works because enum
 * constants are singletons; a failing case reports only an assertion failure, not the actual
 * relation returned.
 */
public class WildcardTermDescriptorTest {

	@Before
	public void setUp() throws Exception {
	}
	
	/**
	 * The relation is read from the first argument's side: INCLUDES means the first pattern
	 * matches every term the second one does, INCLUDED_BY is the reverse, OVERLAPS means some
	 * terms match both but neither covers the other, DISJOINT means no term matches both, and
	 * EQUALS means the patterns are identical.
	 */
	@Test
	public final void test_hasSimpleTermMatchRelation() {
		// "* apple *" needs the word apple somewhere, and the bare term "pie" has no such word, so
		// no term can satisfy both.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple *", "pie") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple *", "apple") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie *", "* apple pie *") == WildcardTermDescriptor.MatchRelation.EQUALS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple pie", "apple pie") == WildcardTermDescriptor.MatchRelation.EQUALS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation(" apple pie *", " apple pie *") == WildcardTermDescriptor.MatchRelation.EQUALS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie ", "* apple pie ") == WildcardTermDescriptor.MatchRelation.EQUALS );
		
		// The glued star lets the first pattern accept "apple" or any longer word starting with it
		// in that slot, so every term of the second pattern is also a term of the first.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple* pie ", "* apple pie ") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		// Each side widens a different word: "x apple pie" matches both, "x apples pie" only the
		// first, and "x apple pies" only the second, which gives OVERLAPS rather than inclusion.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple* pie ", "* apple pie* ") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		
		// Both patterns fix the word after apple, and "pie" versus "tart" can never be the same
		// word, so the sets share nothing.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie *", "* apple tart *") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		// The expected INCLUDES treats the trailing space after "apple pie" as insignificant,
		// since "* apple pie" with zero leading words covers the exact term.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie", "apple pie ") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		// "apple pie" matches both, "hot apple pie" only the first and "apple pie crust" only the
		// second, so neither side contains the other.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie", "apple pie * ") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple pie *", "* apple pie ") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple pie *", "* apple pie *") == WildcardTermDescriptor.MatchRelation.INCLUDED_BY );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie", "* apple pie *") == WildcardTermDescriptor.MatchRelation.INCLUDED_BY );
		// Glued stars on the second side let apple take suffixes and pie take prefixes, so every
		// term ending in "apple pie" falls inside it.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie", "* apple* *pie *") == WildcardTermDescriptor.MatchRelation.INCLUDED_BY );
		// "apple pie" fits both; "apple mudpie" fits only the first, because "*pie" accepts
		// prefixes on the last word, and "apple pie crust" fits only the second.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple *pie", "* apple pie *") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple pie", "* apple pie *") == WildcardTermDescriptor.MatchRelation.INCLUDED_BY );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple pie", "apple pie *") == WildcardTermDescriptor.MatchRelation.INCLUDED_BY );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple pie", "* apple pie") == WildcardTermDescriptor.MatchRelation.INCLUDED_BY );
		// A word-level star on both ends means any term containing the word apple qualifies, which
		// includes every term containing "apple pie".
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple *", "* apple pie *") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		// Every term of the first pattern ends in the word apple and every term of the second ends
		// in pie, so the last word rules out any shared term.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple", "* apple pie") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		// The glued star only widens apple in the second pattern; its last word is still exactly
		// pie, so the sets stay apart.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple", "* apple* pie") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple *", "apple pie *") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		// With no stars a pattern stands for exactly one term, and "apple" and "apple pie" differ
		// in word count.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple", "apple pie") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple", "crab apple") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple", "crab* apple") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* *apple", "crab apple") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		
		// "crab apple" fits both; "crab apple pie" fits only the second and "old apple" only the
		// first.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple", "crab apple *") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple*", "crab apple *") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple", "crab *apple *") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple", "* crab *apple *") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		// The second pattern requires "crab apple" at the end, which is one particular way of
		// ending in apple.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple", "* crab apple") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		
		// A bare single word can't match any pattern that needs a second word after it, whatever
		// stars that pattern adds.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple", "apple* pie") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple", "apple pie *") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple", "* apple* pie") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple", "* apple  pie *") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple", "crab apple") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple", "crab apple *") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple", "* crab apple *") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		
		// A trailing word star accepts "apple" followed by any words, and "apple pie" is one of
		// them.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple *", "apple pie") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		// "apple pie" fits both; "apple tart" only the first and "hot apple pie" only the second.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple *", "* apple pie") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple *", "* apple pie *") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple *", "* apple* pie *") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		// The glued star in "*apple" widens the first word but still requires the term to start
		// with it, so leading words allowed on the other side escape it.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("*apple *", "* apple pie *") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple", "* apple pie *") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple *", "apple pie *") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple *", "apple pie") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* pie *", "apple pie") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple *", "apple pie *") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple *", "* apple pie") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple *", "* apple pie *") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple *", "apple *pie") == WildcardTermDescriptor.MatchRelation.INCLUDES );
		
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie *", "* apple *") == WildcardTermDescriptor.MatchRelation.INCLUDED_BY );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie *", "* pie *") == WildcardTermDescriptor.MatchRelation.INCLUDED_BY );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie *", "* apple") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		// "apple pie" satisfies both, while "hot apple pie" fits only the first and "apple tart"
		// only the second.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie *", "apple *") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie *", "apple") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		// The second pattern is a single word containing apple, but the first needs at least the
		// two words apple and pie, so no term matches both.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie *", "*apple*") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie *", "pie") == WildcardTermDescriptor.MatchRelation.DISJOINT );

		
		// Exact patterns with different word counts share no term.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple pie", "apple") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple pie", "pie") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple pie", "* pie") == WildcardTermDescriptor.MatchRelation.INCLUDED_BY );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple pie", "apple *") == WildcardTermDescriptor.MatchRelation.INCLUDED_BY );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple pie *", "apple *") == WildcardTermDescriptor.MatchRelation.INCLUDED_BY );
		// The last words, pie and apple, differ and neither side widens them, so the patterns are
		// disjoint.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie", "* apple") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple pie *", "* apple") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple pie *", "* apple") == WildcardTermDescriptor.MatchRelation.DISJOINT );
		// "apple pie" matches both, but "apple pie crust" fits only the first and "hot pie" only
		// the second.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("apple pie *", "* pie") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie", "apple *") == WildcardTermDescriptor.MatchRelation.OVERLAPS );
		// Both patterns end in pie, and the first also fixes apple just before it, so its terms
		// are a subset of the second's.
		Assert.assertTrue(WildcardTermDescriptor.hasSimpleTermMatchRelation("* apple pie", "* pie") == WildcardTermDescriptor.MatchRelation.INCLUDED_BY );
	}
	
	@Test
	public final void test_isMoreGeneral_WSTAR_1() {
		// Word stars here can stand for zero words, so "* pie *" covers the bare term "pie" as
		// well as terms with words on either side.
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("pie")) );
		// The argument lacks the word pie, so the receiver can't cover it.
		Assert.assertFalse((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("apple")) );
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("apple pie")) );
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("pie tin")) );
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("apple pie tin")) );
		Assert.assertTrue((new WildcardTermDescriptor("apple pie *")).isMoreGeneralThan(new WildcardTermDescriptor("apple pie")) );
	}
	
	/**
	 * Here the argument also carries word stars, so the receiver has to cover its open ends too.
	 */
	@Test
	public final void test_isMoreGeneral_WSTAR_2() {		
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("* pie")) );
		Assert.assertFalse((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("* apple")) );
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("pie *")) );
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("apple pie *")) );
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("* apple pie")) );
		// "apple *" admits terms like "apple tart" with no pie, so "* pie *" does not cover it.
		Assert.assertFalse((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("apple *")) );
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("pie tin *")) );
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("* pie tin")) );
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("* pie tin *")) );
	}
	
	/**
	 * Patterns with extra fixed words before pie are narrower than ones that only require pie in
	 * the same position.
	 */
	@Test
	public final void test_isMoreGeneral_WSTAR_3() {
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("apple pie *")) );
		Assert.assertTrue((new WildcardTermDescriptor("* pie")).isMoreGeneralThan(new WildcardTermDescriptor("* apple pie")) );
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("* apple pie")) );
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("* apple pie *")) );
	}
	
	/**
	 * Character-level stars: a pattern is more general when each glued star side it has is a
	 * superset of the other's, word for word.
	 */
	@Test
	public final void test_isMoreGeneral_ASTAR() {
		// A word with stars on both sides accepts the word with stars on one side or none.
		Assert.assertTrue((new WildcardTermDescriptor("*apple*")).isMoreGeneralThan(new WildcardTermDescriptor("apple*")) );
		Assert.assertTrue((new WildcardTermDescriptor("*apple*")).isMoreGeneralThan(new WildcardTermDescriptor("*apple")) );
		
		// With the same number of words, each word of the receiver must cover the word at the same
		// position in the argument.
		Assert.assertTrue(new WildcardTermDescriptor("*apple* *pie*").isMoreGeneralThan(new WildcardTermDescriptor("*apple *pie")));
		Assert.assertTrue(new WildcardTermDescriptor("*apple* *pie*").isMoreGeneralThan(new WildcardTermDescriptor("*apple pie*")));
		Assert.assertTrue(new WildcardTermDescriptor("*apple* *pie*").isMoreGeneralThan(new WildcardTermDescriptor("*apple *pie*")));
		Assert.assertTrue(new WildcardTermDescriptor("*apple* *pie*").isMoreGeneralThan(new WildcardTermDescriptor("apple* *pie")));

		// The receiver only needs the word apple somewhere, so a pattern starting with apple
		// qualifies whatever follows it.
		Assert.assertTrue(new WildcardTermDescriptor("* apple *").isMoreGeneralThan(new WildcardTermDescriptor("apple pie*")));
		Assert.assertTrue(new WildcardTermDescriptor("* apple *").isMoreGeneralThan(new WildcardTermDescriptor("apple pie")));
		
		// Any word ending in, starting with or containing "apple" also contains "app", so "*app*"
		// covers all three forms.
		Assert.assertTrue((new WildcardTermDescriptor("*app*")).isMoreGeneralThan(new WildcardTermDescriptor("*apple")) );
		Assert.assertTrue((new WildcardTermDescriptor("*app*")).isMoreGeneralThan(new WildcardTermDescriptor("apple*")) );
		Assert.assertTrue((new WildcardTermDescriptor("*app*")).isMoreGeneralThan(new WildcardTermDescriptor("*apple*")) );
		// Every word containing "apple" contains the letter p, so "*p*" is more general.
		Assert.assertTrue((new WildcardTermDescriptor("*p*")).isMoreGeneralThan(new WildcardTermDescriptor("*apple*")) );
	}
	
	/**
	 * Word stars and glued stars combined: the receiver's fixed word must appear exactly,
	 * unchanged, somewhere in every term of the argument.
	 */
	@Test
	public final void test_isMoreGeneral_ASTAR_WSTAR() {
		Assert.assertTrue(new WildcardTermDescriptor("* apple *").isMoreGeneralThan(new WildcardTermDescriptor("apple *pie*")));
		Assert.assertTrue(new WildcardTermDescriptor("* apple *").isMoreGeneralThan(new WildcardTermDescriptor("apple *pie* *")));
		// In "*apple* pie *" the word pie stays exact, so "* pie *" still covers it even though
		// the neighbouring word is widened.
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("*apple* pie *")) );
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).isMoreGeneralThan(new WildcardTermDescriptor("* *apple* pie *")) );
	}
	
	/**
	 * Cases where the receiver fails to cover the argument, including equal or merely overlapping
	 * patterns.
	 */
	@Test
	public final void test_isMoreGeneral_FALSE() {
		// The argument allows leading words such as "hot apple pie", which the receiver cannot
		// match because it must start with apple.
		Assert.assertFalse(new WildcardTermDescriptor("apple pie*").isMoreGeneralThan(new WildcardTermDescriptor("* apple pie*")) );
		Assert.assertFalse(new WildcardTermDescriptor("apple pie*").isMoreGeneralThan(new WildcardTermDescriptor("* apple *")) );
		// Each pattern opens on a different side, so each accepts terms the other rejects.
		Assert.assertFalse(new WildcardTermDescriptor("* apple").isMoreGeneralThan(new WildcardTermDescriptor("apple *")) );		
		
		// An identical pattern is not more general than itself.
		Assert.assertFalse(new WildcardTermDescriptor("* apple *").isMoreGeneralThan(new WildcardTermDescriptor("* apple *")) );
		// "*apple*" matches single words like "pineapple", which "* apple *" rejects because it
		// needs the exact word apple.
		Assert.assertFalse(new WildcardTermDescriptor("* apple *").isMoreGeneralThan(new WildcardTermDescriptor("*apple*")) );
		// A suffix star and a prefix star accept different words ("apples" versus "crabapple"), so
		// neither direction holds.
		Assert.assertFalse(new WildcardTermDescriptor("apple*").isMoreGeneralThan(new WildcardTermDescriptor("*apple")) );
		Assert.assertFalse(new WildcardTermDescriptor("*apple").isMoreGeneralThan(new WildcardTermDescriptor("apple*")) );
	}
	
	/**
	 * hasTermMatchRelation is checked separately per relation, using glued and word stars
	 * together.
	 */
	@Test
	public final void test_matchRelation_INCLUDES() {
		Assert.assertTrue(MatchRelation.INCLUDES == WildcardTermDescriptor.hasTermMatchRelation("* apple *", "apple *"));
		// The first pattern lets apple take a suffix and adds trailing words, both optional, so
		// the exact "apple pie" is inside it.
		Assert.assertTrue(MatchRelation.INCLUDES == WildcardTermDescriptor.hasTermMatchRelation("apple* pie *", "apple pie"));
		Assert.assertTrue(MatchRelation.INCLUDES == WildcardTermDescriptor.hasTermMatchRelation("apple* pie*", "apple pie"));
		Assert.assertTrue(MatchRelation.INCLUDES == WildcardTermDescriptor.hasTermMatchRelation("* pie", "apple pie"));
		Assert.assertTrue(MatchRelation.INCLUDES == WildcardTermDescriptor.hasTermMatchRelation("* pie", "apple* pie"));
		Assert.assertTrue(MatchRelation.INCLUDES == WildcardTermDescriptor.hasTermMatchRelation("* pie *", "apple pie"));
		Assert.assertTrue(MatchRelation.INCLUDES == WildcardTermDescriptor.hasTermMatchRelation("* apple pie", "apple pie"));
		Assert.assertTrue(MatchRelation.INCLUDES == WildcardTermDescriptor.hasTermMatchRelation("* apple *", "apple *"));
		Assert.assertTrue(MatchRelation.INCLUDES == WildcardTermDescriptor.hasTermMatchRelation("* apple *", "* apple"));
		// Any word containing apple contains p, so the single-word "*p*" includes "*apple*".
		Assert.assertTrue(MatchRelation.INCLUDES == WildcardTermDescriptor.hasTermMatchRelation("*p*", "*apple*"));
		Assert.assertTrue(MatchRelation.INCLUDES == WildcardTermDescriptor.hasTermMatchRelation("*apple*", "apple*"));
		Assert.assertTrue(MatchRelation.INCLUDES == WildcardTermDescriptor.hasTermMatchRelation("*apple*", "*apple"));
		// Both patterns fix pie as a whole word, and the second's terms all contain it.
		Assert.assertTrue(MatchRelation.INCLUDES == WildcardTermDescriptor.hasTermMatchRelation("* pie *", "* apple pie *"));
	}
	
	/**
	 * In each case some term fits both patterns, and each pattern also accepts a term the other
	 * rejects.
	 */
	@Test
	public final void test_matchRelation_OVERLAPS() {
		// The word "pie" fits both, "mudpie" only the first and "pies" only the second.
		Assert.assertTrue(MatchRelation.OVERLAPS == WildcardTermDescriptor.hasTermMatchRelation("*pie", "pie*"));
		Assert.assertTrue(MatchRelation.OVERLAPS == WildcardTermDescriptor.hasTermMatchRelation("apple pie*", "*apple pie"));
		Assert.assertTrue(MatchRelation.OVERLAPS == WildcardTermDescriptor.hasTermMatchRelation("* pie", "pie *"));
		Assert.assertTrue(MatchRelation.OVERLAPS == WildcardTermDescriptor.hasTermMatchRelation("* pie*", "*pie *"));
		Assert.assertTrue(MatchRelation.OVERLAPS == WildcardTermDescriptor.hasTermMatchRelation("* pie*", "apple *pie"));
		// "pie" fits both, "pies" only the single-word second pattern and "apple pie" only the
		// first.
		Assert.assertTrue(MatchRelation.OVERLAPS == WildcardTermDescriptor.hasTermMatchRelation("* pie *", "*pie*"));
	}
	
	
	@Test
	public final void test_matchRelation_INCLUDED_BY() {
		Assert.assertTrue(MatchRelation.INCLUDED_BY == WildcardTermDescriptor.hasTermMatchRelation("apple pie", "apple pie*"));
		Assert.assertTrue(MatchRelation.INCLUDED_BY == WildcardTermDescriptor.hasTermMatchRelation("pie", "* pie"));
		Assert.assertTrue(MatchRelation.INCLUDED_BY == WildcardTermDescriptor.hasTermMatchRelation("apple pie", "apple *"));
		Assert.assertTrue(MatchRelation.INCLUDED_BY == WildcardTermDescriptor.hasTermMatchRelation("apple pie", "*apple *"));
		// The trailing space after "* apple " is treated as insignificant here, so the first side
		// acts as "* apple", which "* apple *" covers.
		Assert.assertTrue(MatchRelation.INCLUDED_BY == WildcardTermDescriptor.hasTermMatchRelation("* apple ", "* apple *"));
		Assert.assertTrue(MatchRelation.INCLUDED_BY == WildcardTermDescriptor.hasTermMatchRelation("apple *", "* apple *"));
		Assert.assertTrue(MatchRelation.INCLUDED_BY == WildcardTermDescriptor.hasTermMatchRelation("*apple*", "*p*"));
		Assert.assertTrue(MatchRelation.INCLUDED_BY == WildcardTermDescriptor.hasTermMatchRelation("apple*", "*p*"));
		Assert.assertTrue(MatchRelation.INCLUDED_BY == WildcardTermDescriptor.hasTermMatchRelation("apple*", "*apple*"));	
		// A term ending in "raspberry pie" contains the word pie, so it is inside "* pie *".
		Assert.assertTrue(MatchRelation.INCLUDED_BY == WildcardTermDescriptor.hasTermMatchRelation("* raspberry pie", "* pie *"));
	}
	
	@Test
	public final void test_matchRelation_DISJOINT() {
		Assert.assertTrue(MatchRelation.DISJOINT == WildcardTermDescriptor.hasTermMatchRelation("apple", "pie"));
		Assert.assertTrue(MatchRelation.DISJOINT == WildcardTermDescriptor.hasTermMatchRelation("*apple", "pie*"));
		Assert.assertTrue(MatchRelation.DISJOINT == WildcardTermDescriptor.hasTermMatchRelation("*apple", "*pie*"));
		Assert.assertTrue(MatchRelation.DISJOINT == WildcardTermDescriptor.hasTermMatchRelation("*apple*", "*pie*"));
		// Both patterns are exact and differ in their second word, so they share no term.
		Assert.assertTrue(MatchRelation.DISJOINT == WildcardTermDescriptor.hasTermMatchRelation("apple pie", "apple cart"));
	}
	
	/**
	 * Identical patterns give EQUALS for word stars on one or both sides.
	 */
	@Test
	public final void test_matchRelation_EQUALS() {
		Assert.assertTrue(MatchRelation.EQUALS == WildcardTermDescriptor.hasTermMatchRelation("* pie", "* pie"));
		Assert.assertTrue(MatchRelation.EQUALS == WildcardTermDescriptor.hasTermMatchRelation("* pie *", "* pie *"));
		Assert.assertTrue(MatchRelation.EQUALS == WildcardTermDescriptor.hasTermMatchRelation("pie *", "pie *"));
	}
	
	/**
	 * Equality compares the parsed pattern, not the source text.
	 */
	@Test
	public final void test_Equality() {
		Assert.assertTrue((new WildcardTermDescriptor("*a*")).equals(new WildcardTermDescriptor("*a*")));
		// Parsing "*a*" must give the same descriptor as building "a" with glued stars on both
		// sides and no word stars, which ties the string syntax to the AStar and WStar values.
		Assert.assertTrue((new WildcardTermDescriptor("*a*")).equals(new WildcardTermDescriptor("a", AStar.BOTH, WStar.NEITHER)));
		// The same word with a different glued star side is a different descriptor.
		Assert.assertFalse((new WildcardTermDescriptor("*a")).equals(new WildcardTermDescriptor("*a*")));
		Assert.assertTrue((new WildcardTermDescriptor("*apple pie")).equals(new WildcardTermDescriptor("*apple pie")));
	}
	
	/**
	 * findMostGeneralDescriptors keeps the descriptors in the list that no other entry in the list
	 * is more general than.
	 */
	@Test
	public final void test_findMostGeneral() {
		List<WildcardTermDescriptor> wtl = new ArrayList<WildcardTermDescriptor>();
		// Of the ten inputs, "apple pie*", "apple *", "* apple pie*" and "* apple" fall under "*
		// apple *". "*apple", "apple*" and "*apple*" fall under "*p*". Nothing in the list covers
		// "* *apple", so three remain.
		wtl.add(new WildcardTermDescriptor("apple pie*"));
		wtl.add(new WildcardTermDescriptor("apple *"));
		wtl.add(new WildcardTermDescriptor("* apple *"));
		wtl.add(new WildcardTermDescriptor("* apple pie*"));
		wtl.add(new WildcardTermDescriptor("* apple"));
		wtl.add(new WildcardTermDescriptor("*apple"));
		wtl.add(new WildcardTermDescriptor("apple*"));
		wtl.add(new WildcardTermDescriptor("*apple*"));
		wtl.add(new WildcardTermDescriptor("*p*"));
		wtl.add(new WildcardTermDescriptor("* *apple"));
		
		Set<WildcardTermDescriptor> mostGeneral = WildcardTermDescriptor.findMostGeneralDescriptors(wtl, Language.en);
		// Set.contains relies on equals (and on hashCode if the set is hash-based), so these
		// checks use freshly built descriptors rather than the list entries.
		Assert.assertTrue(mostGeneral.contains(new WildcardTermDescriptor("* apple *")));
		Assert.assertTrue(mostGeneral.contains(new WildcardTermDescriptor("*p*")));		
		Assert.assertTrue(mostGeneral.contains(new WildcardTermDescriptor("* *apple")));
		// The size check stops any covered input from being kept alongside the three expected
		// ones.
		Assert.assertTrue(mostGeneral.size() == 3);
		
		wtl = new ArrayList<WildcardTermDescriptor>();
		wtl.add(new WildcardTermDescriptor("* pie *"));
		wtl.add(new WildcardTermDescriptor("* apple pie"));
		
		mostGeneral = WildcardTermDescriptor.findMostGeneralDescriptors(wtl, Language.en);
		Assert.assertTrue(mostGeneral.size() == 1);
		
		List<String> wts = new ArrayList<String>();
		wts.add("* pie *");
		wts.add("* apple pie");
		
		// The String-based variant must reach the same result as the descriptor-based call for the
		// same two patterns.
		Set<String> mostGeneralStrings = WildcardTermDescriptor.findMostGeneralDescriptorStrings(wts, Language.en);
		Assert.assertTrue(mostGeneralStrings.size() == 1);
	}
	
	/**
	 * matches tests a pattern against a concrete term string.
	 */
	@Test
	public final void test_Matches() {
		// Word stars can stand for zero words, so the bare term "apple" matches "* apple *".
		Assert.assertTrue((new WildcardTermDescriptor("* apple *")).matches("apple"));
		Assert.assertTrue((new WildcardTermDescriptor("* apple *")).matches("hot apple pie"));
		Assert.assertTrue((new WildcardTermDescriptor("* apple *")).matches("apple pie"));
		Assert.assertTrue((new WildcardTermDescriptor("* pie *")).matches("hot apple pie"));
		Assert.assertTrue((new WildcardTermDescriptor("* apple")).matches("apple"));
		Assert.assertTrue((new WildcardTermDescriptor("* apple")).matches("hot apple"));
		Assert.assertTrue((new WildcardTermDescriptor("apple *")).matches("apple"));
		Assert.assertTrue((new WildcardTermDescriptor("apple *")).matches("apple pie"));
		// The leading word star takes "crab" and the glued star lets apple extend to "apples".
		Assert.assertTrue((new WildcardTermDescriptor("* apple*")).matches("crab apples"));
		Assert.assertTrue((new WildcardTermDescriptor("* apple pie *")).matches("hot apple pie"));
		// Glued stars can stand for zero characters, so "app" matches "*pp*" just as "apples"
		// does.
		Assert.assertTrue((new WildcardTermDescriptor("*pp*")).matches("apples"));
		Assert.assertTrue((new WildcardTermDescriptor("*pp*")).matches("app"));
		Assert.assertTrue((new WildcardTermDescriptor("*pp* *")).matches("apple pie"));
		// The middle word of "hot apple pie" carries "pp", and the word stars take "hot" and
		// "pie".
		Assert.assertTrue((new WildcardTermDescriptor("* *pp* *")).matches("hot apple pie"));
	}
	
	/**
	 * Terms that a pattern must reject.
	 */
	@Test
	public final void test_Matches_FALSE() {
		// A pattern with no star matches only the identical term, so plural, extra words or
		// leading words all fail.
		Assert.assertFalse((new WildcardTermDescriptor("apple")).matches("apples"));
		Assert.assertFalse((new WildcardTermDescriptor("apple")).matches("apple pie"));
		Assert.assertFalse((new WildcardTermDescriptor("apple")).matches("crab apple"));
		Assert.assertFalse((new WildcardTermDescriptor("* apple")).matches("apples"));
		// The glued star adds characters only before apple, so "apples" with an extra trailing
		// letter fails.
		Assert.assertFalse((new WildcardTermDescriptor("* *apple")).matches("apples"));
		Assert.assertFalse((new WildcardTermDescriptor("apple *")).matches("crab apple"));
		// "aple" has only one p, so it lacks the "pp" that "*pp*" requires.
		Assert.assertFalse((new WildcardTermDescriptor("*pp*")).matches("aple"));
		// "*apple*" is a single-word pattern with no word stars, so any two-word term fails
		// regardless of its content.
		Assert.assertFalse((new WildcardTermDescriptor("*apple*")).matches("apple pie"));
		Assert.assertFalse((new WildcardTermDescriptor("*apple*")).matches("crab apple"));
	}

}
