/*
 * Represents a category descriptor as a mutable tree. It tests the tree's shape (wildcard,
 * pattern, rule), collects its leaves by kind, rewrites it in place, and prints it as descriptor
 * text, as Lisp or as v17 XML. The rewrites share one cleanup, normalizeR, which splices
 * same-operator children into their parent, drops empty operators, and puts the single operand of
 * a one-operand operator in its place. Most rewrites call it last so the tree stays flat. The two
 * nested reference classes gather what descriptors point to and hand out numbered ids while XML is
 * written.
 */
package com.ibm.spss.textanalytics.category;

import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of a parsed descriptor (category rule), as built by {@link DescriptorParser}.
 * 
 * Leaves are terms (TERM, the text with its wildcard stars, "." for any term) and types (TYPE,
 * the bare name, "" for any type). Other nodes hold their operands in source order: OR, AND and
 * SEQUENCE hold two or more (nested nodes of the same operator are flattened into their parent),
 * TL (a text link, written [...]) and NOT hold one.
 * 
 * The tree is mutable: the rewrite methods change it in place. equals and hashCode are structural,
 * so a node must not be changed while it is a key of a map or an element of a set.
 */
public class DescriptorExpr {

	/**
	 * Kinds of node. The names are the operator names of the Lisp and SPSSML forms.
	 */
	public enum ExprType { TERM, TYPE, TL, OR, AND, NOT, SEQUENCE }

	/** The "any term" token of text-link patterns */
	static final String ANY_TERM = ".";

	/** The separator of the slots of TLA term and type patterns as stored in the Lucene indexes */
	static final String LUCENE_PATTERN_SEPARATOR = "_+_";

	/** Characters that are operators in a descriptor, escaped when a term is put into one */
	static final String OPERATOR_CHARS = "!&|+";

	/**
	 * The kind can change in place, for example SEQUENCE to AND, or an operator to the kind of its
	 * only remaining operand.
	 */
	ExprType type;

	/** The text of a leaf: the term with its stars, or the bare type name; null for other nodes */
	String value;

	/** The operands of a non-leaf node */
	List<DescriptorExpr> expressions;

	/**
	 * Creates a leaf.
	 * 
	 * @param type TERM or TYPE
	 * @param value the term (with its wildcard stars) or the type name without angle brackets
	 * @throws DescriptorParseException for another kind of node, or a wildcard term with more than
	 *         one stand-alone star on one side ("* music * *")
	 */
	public DescriptorExpr(ExprType type, String value) throws DescriptorParseException {
		// Only TERM and TYPE can be built from a value.
		if (type != ExprType.TERM && type != ExprType.TYPE) {
			throw new DescriptorParseException(type + " is not a leaf");
		}
		if (type == ExprType.TERM) {
			// Only terms are checked; type names are taken as given.
			checkWildCardSyntax(value);
		}
		this.type = type;
		this.value = value;
	}

	/**
	 * Creates a unary or binary node. For TL and NOT e2 is null. For OR, AND and SEQUENCE an operand
	 * of the same operator gives its own operands, so (a | b) | c gives one OR of three.
	 */
	public DescriptorExpr(ExprType type, DescriptorExpr e1, DescriptorExpr e2) {
		this.type = type;
		this.expressions = new ArrayList<DescriptorExpr>(2);
		addBranch(e1);
		if (e2 != null) {
			addBranch(e2);
		}
	}

	/**
	 * Creates a node with the given operands (flattened as above).
	 */
	public DescriptorExpr(ExprType type, List<DescriptorExpr> expressions) {
		this.type = type;
		this.expressions = new ArrayList<DescriptorExpr>(expressions.size());
		for (DescriptorExpr expr : expressions) {
			addBranch(expr);
		}
	}

	/** Leaf without the wildcard check, for forms known to be plain */
	private DescriptorExpr(ExprType type, String value, boolean unchecked) {
		// The unchecked flag only selects this constructor; its value is never read.
		this.type = type;
		this.value = value;
	}

	/**
	 * @return a node of the given kind with no operands (a leaf gets an empty value)
	 */
	public static DescriptorExpr createExpr(ExprType type) {
		if (type == ExprType.TERM || type == ExprType.TYPE) {
			// An empty TYPE value is the any-type leaf, but an empty TERM value is not the
			// any-term leaf ".".
			return new DescriptorExpr(type, "", true);
		}
		// Going through the list constructor makes expressions an empty list rather than null, so
		// isEmpty is true.
		return new DescriptorExpr(type, new ArrayList<DescriptorExpr>(2));
	}

	/**
	 * @return a term leaf for a form taken from the term stores
	 */
	public static DescriptorExpr createTermExpr(String term) {
		// The wildcard check is skipped, so a stored form with several stand-alone stars is
		// accepted as it is.
		return new DescriptorExpr(ExprType.TERM, term, true);
	}

	/**
	 * A stand-alone star stands for any number of words, so two of them on the same side of the
	 * words say nothing more than one and are refused. A star attached to a word is not counted.
	 */
	private static void checkWildCardSyntax(String term) throws DescriptorParseException {
		if (term.indexOf('*') < 0) {
			return;
		}
		String[] words = splitWords(term);
		// first counts the leading stand-alone stars and words.length - 1 - last counts the
		// trailing ones. "* * music" gives first = 2 and is refused; "* music *" gives 1 and 1 and
		// passes.
		int first = 0;
		while (first < words.length && words[first].equals("*")) {
			first++;
		}
		int last = words.length - 1;
		// The last >= first test keeps an all-star term from being counted twice: "*" gives first
		// = 1 and last = 0, so trailing is 0.
		while (last >= first && words[last].equals("*")) {
			last--;
		}
		if (first > 1 || (words.length - 1 - last) > 1) {
			throw new DescriptorParseException("At most one stand-alone * is allowed on each side of a wildcard: " + term);
		}
	}

	private static String[] splitWords(String term) {
		String trimmed = term.trim();
		// A blank term gives no words rather than one empty word.
		return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
	}

	/*--------------------------------------------------------------------------------------------*/
	/* String helpers */

	/**
	 * @return the text inside square brackets ("a+b" gives "[a+b]"); a text already in brackets is
	 *         returned as it is
	 */
	public static String wrapWithSquareBrackets(String tl) {
		// Only both brackets together count, so "[a+b" is wrapped again into "[[a+b]".
		if (tl.startsWith("[") && tl.endsWith("]")) {
			return tl;
		}
		return '[' + tl + ']';
	}

	/**
	 * @return the type name inside angle brackets ("Person" gives "&lt;Person&gt;")
	 */
	public static String wrapWithAngleBrackets(String typeName) {
		return '<' + typeName + '>';
	}

	/**
	 * @return the text without its enclosing square brackets ("[a+b]" gives "a+b"); other texts are
	 *         returned as they are
	 */
	public static String removeSquareBrackets(String tl) {
		String s = tl.trim();
		// The trimmed text is tested, but the untrimmed text is returned when there are no
		// brackets: " a " stays " a ".
		if (s.length() >= 2 && s.startsWith("[") && s.endsWith("]")) {
			return s.substring(1, s.length() - 1);
		}
		return tl;
	}

	/**
	 * @return true if the text holds a sequence operator (an unescaped '+'), as the forms of text
	 *         links ("food+tasty") do
	 */
	public static boolean containsTLop(String termOrTL) {
		for (int i = 0; i < termOrTL.length(); i++) {
			char c = termOrTL.charAt(i);
			// The character after the escape character is skipped, so an escaped '+' is not taken
			// as an operator.
			if (c == StringUtil.ESCAPE_CHAR) {
				i++;
			} else if (c == '+') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts a TLA term pattern of the Lucene index ("music_+_good") to the form of a descriptor
	 * ("[music+good]"). A single term gets the "any term" slot: "music" gives "[music+.]". Operator
	 * characters in the terms are escaped.
	 */
	public static String luceneTermPatternToNormalForm(String pattern) {
		List<String> slots = new ArrayList<String>();
		for (String term : splitLucenePattern(pattern)) {
			// Empty slots and the text "null" become the any-term slot: "_+_good" gives
			// "[.+good]".
			slots.add(term.isEmpty() || term.equals("null") ? ANY_TERM : StringUtil.escape(term, OPERATOR_CHARS));
		}
		// A single slot is padded so the result is always a sequence of at least two, which
		// isTermPattern requires.
		if (slots.size() == 1) {
			slots.add(ANY_TERM);
		}
		return '[' + StringUtil.join(slots, '+') + ']';
	}

	/**
	 * Converts a TLA type pattern of the Lucene index ("Person_+_Location") to the form of a
	 * descriptor ("[&lt;Person&gt;+&lt;Location&gt;]"). A single type gets the "any type" slot:
	 * "Person" gives "[&lt;Person&gt;+&lt;&gt;]".
	 */
	public static String luceneTypePatternToNormalForm(String pattern) {
		List<String> slots = new ArrayList<String>();
		for (String typeName : splitLucenePattern(pattern)) {
			// "null" becomes an empty type name, and an empty name is kept as it is, so both print
			// as the any-type slot "<>".
			slots.add(wrapWithAngleBrackets(typeName.equals("null") ? "" : typeName));
		}
		if (slots.size() == 1) {
			slots.add(wrapWithAngleBrackets(""));
		}
		return '[' + StringUtil.join(slots, '+') + ']';
	}

	private static List<String> splitLucenePattern(String pattern) {
		List<String> slots = new ArrayList<String>();
		int from = 0;
		int i;
		// The split is on the literal separator, not a regex, and a trailing separator yields an
		// empty last slot: "a_+_" gives "a" and "".
		while ((i = pattern.indexOf(LUCENE_PATTERN_SEPARATOR, from)) >= 0) {
			slots.add(pattern.substring(from, i).trim());
			from = i + LUCENE_PATTERN_SEPARATOR.length();
		}
		slots.add(pattern.substring(from).trim());
		return slots;
	}

	/*--------------------------------------------------------------------------------------------*/
	/* Kind tests */

	public boolean isTerm() { return type == ExprType.TERM; }
	public boolean isType() { return type == ExprType.TYPE; }
	public boolean isTL() { return type == ExprType.TL; }
	public boolean isOR() { return type == ExprType.OR; }
	public boolean isAND() { return type == ExprType.AND; }
	public boolean isNOT() { return type == ExprType.NOT; }
	public boolean isSEQ() { return type == ExprType.SEQUENCE; }

	public boolean isLeaf() {
		return type == ExprType.TERM || type == ExprType.TYPE;
	}

	/**
	 * @return true for an operator node that has no operand left
	 */
	public boolean isEmpty() {
		// A leaf is never empty, even with an empty value.
		return !isLeaf() && (expressions == null || expressions.isEmpty());
	}

	private boolean isAnyTerm() {
		return isTerm() && ANY_TERM.equals(value);
	}

	private boolean isAnyType() {
		return isType() && value.isEmpty();
	}

	/**
	 * @return true for a term holding an unescaped star ("food*", "* food", "*food*")
	 */
	public boolean isWildCard() {
		// A star after the escape character is skipped as literal; only an unescaped star makes a
		// wildcard.
		if (!isTerm() || value == null) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == StringUtil.ESCAPE_CHAR) {
				i++;
			} else if (c == '*') {
				return true;
			}
		}
		return false;
	}

	/** @return true for a wildcard whose first word is a stand-alone star ("* food") */
	public boolean isWStarSTART() {
		String[] words = wildCardWords();
		return words.length > 0 && words[0].equals("*");
	}

	/** @return true for a wildcard whose last word is a stand-alone star ("food *") */
	public boolean isWStarEND() {
		String[] words = wildCardWords();
		return words.length > 0 && words[words.length - 1].equals("*");
	}

	/** @return true for a wildcard whose first word starts with an attached star ("*food") */
	public boolean isAStarSTART() {
		String[] core = wildCardCoreWords();
		// The test runs on the core words, so "* *food" counts: the stand-alone star is stripped
		// first, and "*food" then starts with a star.
		return core.length > 0 && core[0].length() > 1 && core[0].charAt(0) == '*';
	}

	/** @return true for a wildcard whose last word ends with an attached star ("food*") */
	public boolean isAStarEND() {
		String[] core = wildCardCoreWords();
		if (core.length == 0) {
			return false;
		}
		String lastWord = core[core.length - 1];
		// An end star preceded by the escape character is literal and is not counted.
		return lastWord.length() > 1 && lastWord.charAt(lastWord.length() - 1) == '*'
				&& lastWord.charAt(lastWord.length() - 2) != StringUtil.ESCAPE_CHAR;
	}

	/**
	 * @return the words of the wildcard without its stand-alone stars and without the stars
	 *         attached to the start of the first word and to the end of the last word: "* apple
	 *         pie* *" gives "apple pie"
	 */
	public String getWildCardFreeForm() {
		String[] core = wildCardCoreWords();
		if (core.length == 0) {
			return "";
		}
		if (isAStarSTART()) {
			// Only one star is removed at each end, so "**food" keeps one star.
			core[0] = core[0].substring(1);
		}
		if (isAStarEND()) {
			String lastWord = core[core.length - 1];
			core[core.length - 1] = lastWord.substring(0, lastWord.length() - 1);
		}
		return StringUtil.join(core, " ");
	}

	private String[] wildCardWords() {
		return isTerm() ? splitWords(value) : new String[0];
	}

	/** the words without the leading and trailing stand-alone stars */
	private String[] wildCardCoreWords() {
		String[] words = wildCardWords();
		int first = 0;
		while (first < words.length && words[first].equals("*")) {
			first++;
		}
		int last = words.length - 1;
		while (last >= first && words[last].equals("*")) {
			last--;
		}
		// When every word is a star, last = first - 1 and the core is empty.
		String[] core = new String[last - first + 1];
		System.arraycopy(words, first, core, 0, core.length);
		return core;
	}

	/**
	 * @return true for a text link that is a sequence of two or more plain terms, "." included:
	 *         "[food+.]", "[food+meal+good]"
	 */
	public boolean isTermPattern() {
		if (!isPatternSequence()) {
			return false;
		}
		// Each slot must be a plain term. "." is a term and not a wildcard, so it passes, while a
		// type or a nested operator fails.
		for (DescriptorExpr expr : getFirstExpression().expressions) {
			if (!expr.isTerm() || expr.isWildCard()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true for a text link that is a sequence of two or more types, "&lt;&gt;" included:
	 *         "[&lt;Budget&gt;+&lt;&gt;]"
	 */
	public boolean isTypePattern() {
		if (!isPatternSequence()) {
			return false;
		}
		for (DescriptorExpr expr : getFirstExpression().expressions) {
			if (!expr.isType()) {
				return false;
			}
		}
		return true;
	}

	private boolean isPatternSequence() {
		// A TL holds its content as its single operand.
		if (!isTL() || isEmpty()) {
			return false;
		}
		DescriptorExpr content = getFirstExpression();
		return content.isSEQ() && content.expressions.size() >= 2;
	}

	/**
	 * @return false for the descriptors that name one thing found by extraction (a plain term, a
	 *         type, a term pattern or a type pattern), true for the rules: wildcards, any NOT, OR or
	 *         AND, and other text links
	 */
	public boolean isCategoryRule() {
		// A plain term is not a rule, but a wildcard term is.
		if (isTerm()) {
			return isWildCard();
		}
		if (isType()) {
			return false;
		}
		// Every operator that is neither kind of pattern is a rule, including a TL mixing terms
		// and types such as [food+<>].
		return !(isTermPattern() || isTypePattern());
	}

	/**
	 * @return true if this node or a node below it is of the given kind
	 */
	public boolean contains(ExprType exprType) {
		if (type == exprType) {
			return true;
		}
		for (DescriptorExpr expr : getExpressions()) {
			if (expr.contains(exprType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true if this node or a node below it equals expr
	 */
	public boolean contains(DescriptorExpr expr) {
		// Structural equals is used, so any equal subtree matches, not only the same object.
		if (equals(expr)) {
			return true;
		}
		for (DescriptorExpr child : getExpressions()) {
			if (child.contains(expr)) {
				return true;
			}
		}
		return false;
	}

	/** @return true if a sequence occurs in this expression */
	public boolean isSeqR() {
		return contains(ExprType.SEQUENCE);
	}

	/** @return true if a sequence of this expression has an operand that is not a leaf */
	public boolean isComplexSeqR() {
		// A sequence counts as complex when one of its operands is an operator, as in a+(b | c).
		if (isSEQ()) {
			for (DescriptorExpr expr : expressions) {
				if (!expr.isLeaf()) {
					return true;
				}
			}
		}
		// Every operand is searched, so a complex sequence is found at any depth.
		for (DescriptorExpr expr : getExpressions()) {
			if (expr.isComplexSeqR()) {
				return true;
			}
		}
		return false;
	}

	/** @return true if neither AND nor NOT occurs in this expression */
	public boolean isAndNotFreeR() {
		return !contains(ExprType.AND) && !contains(ExprType.NOT);
	}

	/**
	 * @return true if both expressions say the same, the operands of OR and AND being taken in any
	 *         order
	 */
	public boolean isEquivalentTo(DescriptorExpr that) {
		if (that == null || type != that.type) {
			return false;
		}
		if (isLeaf()) {
			return value.equals(that.value);
		}
		if (expressions.size() != that.expressions.size()) {
			return false;
		}
		// OR and AND match operands as a multiset: each operand here uses up one equivalent
		// operand there, so (a | a | b) is not equivalent to (a | b | b).
		if (isOR() || isAND()) {
			List<DescriptorExpr> unmatched = new ArrayList<DescriptorExpr>(that.expressions);
			for (DescriptorExpr expr : expressions) {
				boolean found = false;
				for (int i = 0; i < unmatched.size(); i++) {
					if (expr.isEquivalentTo(unmatched.get(i))) {
						unmatched.remove(i);
						found = true;
						break;
					}
				}
				if (!found) {
					return false;
				}
			}
			return true;
		}
		// Other operators are compared position by position, so [a+b] is not equivalent to [b+a].
		for (int i = 0; i < expressions.size(); i++) {
			if (!expressions.get(i).isEquivalentTo(that.expressions.get(i))) {
				return false;
			}
		}
		return true;
	}

	/*--------------------------------------------------------------------------------------------*/
	/* Navigation */

	/**
	 * @return the term or type name of a leaf, the printed form of other nodes
	 */
	public String getValue() {
		// An operator gives its printed form, so an OR of a and b gives "a | b".
		return isLeaf() ? value : toString();
	}

	/** @return the first operand (the content of a TL or NOT), null for a leaf */
	public DescriptorExpr getFirstExpression() {
		// An empty operator also returns null, so callers working on a TL or a NOT must allow for
		// it.
		return isEmpty() || isLeaf() ? null : expressions.get(0);
	}

	/** Same as {@link #getFirstExpression()} */
	public DescriptorExpr getFirstBranch() {
		return getFirstExpression();
	}

	public DescriptorExpr getExpression(int i) {
		return expressions.get(i);
	}

	public int getNbExpressions() {
		return isLeaf() ? 0 : expressions.size();
	}

	/** @return the operands (the live list), empty for a leaf */
	public List<DescriptorExpr> getExpressions() {
		// The live list is returned, so a caller who changes it changes the tree.
		if (isLeaf() || expressions == null) {
			return Collections.emptyList();
		}
		return expressions;
	}

	/** Same as {@link #getExpressions()} */
	public List<DescriptorExpr> getBranches() {
		return getExpressions();
	}

	/**
	 * Adds an operand. An operand of the same operator (OR, AND, SEQUENCE) gives its own operands.
	 */
	public void addBranch(DescriptorExpr branch) {
		if (expressions == null) {
			expressions = new ArrayList<DescriptorExpr>(2);
		}
		// Only the same flattenable kind is spliced: an OR added to an AND stays one node, and a
		// TL added to a TL stays nested.
		if (branch.type == type && isFlattenable()) {
			expressions.addAll(branch.expressions);
		} else {
			expressions.add(branch);
		}
	}

	private boolean isFlattenable() {
		return type == ExprType.OR || type == ExprType.AND || type == ExprType.SEQUENCE;
	}

	/*--------------------------------------------------------------------------------------------*/
	/* Collectors */

	/** @return all the leaves, every occurrence */
	public List<DescriptorExpr> getLeaves() {
		List<DescriptorExpr> leaves = new ArrayList<DescriptorExpr>();
		collectLeaves(leaves);
		return leaves;
	}

	private void collectLeaves(List<DescriptorExpr> leaves) {
		if (isLeaf()) {
			leaves.add(this);
		}
		for (DescriptorExpr expr : getExpressions()) {
			expr.collectLeaves(leaves);
		}
	}

	/** @return the number of term occurrences, wildcards included, "." not */
	public int getNbTerms() {
		// Occurrences are counted, so a term used twice counts twice.
		return getTermsR(true).size();
	}

	/**
	 * @return the terms of this level: this leaf itself, or the operands that are terms ("." left
	 *         out)
	 */
	public Collection<DescriptorExpr> getTerms(boolean includeWildCards) {
		List<DescriptorExpr> terms = new ArrayList<DescriptorExpr>();
		if (isLeaf()) {
			// A term leaf returns itself; an operator returns only its direct term operands, not
			// those further down.
			addTerm(terms, this, includeWildCards);
		}
		for (DescriptorExpr expr : getExpressions()) {
			addTerm(terms, expr, includeWildCards);
		}
		return terms;
	}

	private static void addTerm(List<DescriptorExpr> terms, DescriptorExpr expr, boolean includeWildCards) {
		// This is the one filter shared by the term collectors: "." is always left out, and
		// wildcards are left out unless asked for.
		if (expr.isTerm() && !expr.isAnyTerm() && (includeWildCards || !expr.isWildCard())) {
			terms.add(expr);
		}
	}

	/**
	 * @return every term occurrence of the expression, negated ones included, types and "." left
	 *         out
	 */
	public List<DescriptorExpr> getTermsR(boolean includeWildCards) {
		List<DescriptorExpr> terms = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr leaf : getLeaves()) {
			addTerm(terms, leaf, includeWildCards);
		}
		return terms;
	}

	/** @return the forms of {@link #getTermsR(boolean)} */
	public List<String> getTermFormsR(boolean includeWildCards) {
		List<String> forms = new ArrayList<String>();
		for (DescriptorExpr term : getTermsR(includeWildCards)) {
			forms.add(term.value);
		}
		return forms;
	}

	/** @return the names of the types of the expression, every occurrence, "&lt;&gt;" left out */
	public List<String> getTypeFormsR() {
		List<String> forms = new ArrayList<String>();
		for (DescriptorExpr leaf : getLeaves()) {
			if (leaf.isType() && !leaf.isAnyType()) {
				forms.add(leaf.value);
			}
		}
		return forms;
	}

	/** @return every wildcard occurrence */
	public List<DescriptorExpr> getWildCardsR() {
		List<DescriptorExpr> wildCards = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr leaf : getLeaves()) {
			if (leaf.isWildCard()) {
				wildCards.add(leaf);
			}
		}
		return wildCards;
	}

	/** @return every text-link occurrence */
	public List<DescriptorExpr> getTLsR() {
		List<DescriptorExpr> tls = new ArrayList<DescriptorExpr>();
		collect(ExprType.TL, tls);
		return tls;
	}

	/** @return every sequence occurrence */
	public List<DescriptorExpr> getSeqBranchesR() {
		List<DescriptorExpr> seqs = new ArrayList<DescriptorExpr>();
		collect(ExprType.SEQUENCE, seqs);
		return seqs;
	}

	private void collect(ExprType exprType, List<DescriptorExpr> found) {
		if (type == exprType) {
			found.add(this);
		}
		for (DescriptorExpr expr : getExpressions()) {
			expr.collect(exprType, found);
		}
	}

	/**
	 * @return the terms (and, if asked, the wildcards) under a NOT inside a text link, every
	 *         occurrence; negated types are left out
	 */
	public Collection<DescriptorExpr> getNegatedTermsinTL(boolean includeWildCards) {
		List<DescriptorExpr> negated = new ArrayList<DescriptorExpr>();
		collectNegatedTermsInTL(false, false, includeWildCards, negated);
		return negated;
	}

	private void collectNegatedTermsInTL(boolean inTL, boolean negated, boolean includeWildCards, List<DescriptorExpr> found) {
		// inTL and negated are passed down once set, so nesting order does not matter: [a+!(b)]
		// yields b, while !([a+b]) yields a and b.
		if (inTL && negated) {
			addTerm(found, this, includeWildCards);
		}
		for (DescriptorExpr expr : getExpressions()) {
			expr.collectNegatedTermsInTL(inTL || isTL(), negated || isNOT(), includeWildCards, found);
		}
	}

	/**
	 * Adds the printed forms of the term leaves and of the type leaves ("&lt;T&gt;"), wildcards left
	 * out.
	 */
	public void getLeavesByKindR(Set<String> terms, Set<String> types) {
		getLeavesByKindR(terms, types, false);
	}

	/**
	 * Adds the printed forms of the term leaves and of the type leaves ("&lt;T&gt;"); the wildcards
	 * go with the terms when includeWildCards is true. "." and "&lt;&gt;" are left out.
	 */
	public void getLeavesByKindR(Set<String> terms, Set<String> types, boolean includeWildCards) {
		for (DescriptorExpr leaf : getLeaves()) {
			// Only leaves are visited, so anything that is not a term is a type.
			if (leaf.isTerm()) {
				if (!leaf.isAnyTerm() && (includeWildCards || !leaf.isWildCard())) {
					terms.add(leaf.toString());
				}
			} else if (!leaf.isAnyType()) {
				types.add(leaf.toString());
			}
		}
	}

	/*--------------------------------------------------------------------------------------------*/
	/* In-place rewrites */

	/** Makes this node the given one (its operands are shared, not copied) */
	private void becomeCopyOf(DescriptorExpr that) {
		type = that.type;
		value = that.value;
		// A leaf target sets expressions to null. An operator target shares its operand list, so
		// later changes to either node show in both.
		expressions = that.isLeaf() ? null : that.expressions;
	}

	/** @return a deep copy */
	private DescriptorExpr copy() {
		if (isLeaf()) {
			return new DescriptorExpr(type, value, true);
		}
		List<DescriptorExpr> copies = new ArrayList<DescriptorExpr>(expressions.size());
		for (DescriptorExpr expr : expressions) {
			copies.add(expr.copy());
		}
		// The copied operands are set directly and do not pass through addBranch, since they
		// already have the source's shape.
		DescriptorExpr copy = createExpr(type);
		copy.expressions = copies;
		return copy;
	}

	/**
	 * Puts the operands of the same operator into this node, and the operand of an OR, AND or
	 * SEQUENCE left alone in place of its node, all the way down.
	 * 
	 * @return true if something changed
	 */
	private boolean normalizeR() {
		boolean changed = false;
		if (isLeaf()) {
			return false;
		}
		// Children are normalized first, so a child that collapses to one operand is seen here
		// with its final kind.
		for (DescriptorExpr expr : expressions) {
			if (expr.normalizeR()) {
				changed = true;
			}
		}
		if (isFlattenable()) {
			List<DescriptorExpr> flat = new ArrayList<DescriptorExpr>(expressions.size());
			for (DescriptorExpr expr : expressions) {
				// Empty operands are dropped, such as an OR left with no operand after removals.
				if (expr.isEmpty()) {
					changed = true;
				} else if (expr.type == type) {
					flat.addAll(expr.expressions);
					changed = true;
				} else {
					flat.add(expr);
				}
			}
			expressions = flat;
			// A single remaining operand takes over this node object, so the parent's reference
			// stays valid: an OR holding only a becomes the leaf a.
			if (expressions.size() == 1) {
				becomeCopyOf(expressions.get(0));
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Removes every occurrence of expr below this node.
	 */
	public void removeExpressionR(DescriptorExpr expr) {
		if (isLeaf()) {
			return;
		}
		// The walk goes backwards, so removals do not shift the indexes still to visit.
		for (int i = expressions.size() - 1; i >= 0; i--) {
			if (expressions.get(i).equals(expr)) {
				expressions.remove(i);
			} else {
				expressions.get(i).removeExpressionR(expr);
			}
		}
		// Normalizing afterwards collapses operators left with one operand and drops those left
		// with none.
		normalizeR();
	}

	/**
	 * Removes the nodes of the given kind below this node that are already in alreadySeen, and adds
	 * the others to it, so the first occurrence is kept.
	 */
	public void removeDuplicateExpressionsR(ExprType exprType, Set<DescriptorExpr> alreadySeen) {
		if (isLeaf()) {
			return;
		}
		List<DescriptorExpr> kept = new ArrayList<DescriptorExpr>(expressions.size());
		for (DescriptorExpr expr : expressions) {
			// A node of the kind is compared whole and not searched inside, so only its first
			// occurrence in depth-first order is kept.
			if (expr.type == exprType) {
				// Set.add uses structural equals and hashCode, so any earlier equal subtree counts
				// as already seen.
				if (alreadySeen.add(expr)) {
					kept.add(expr);
				}
			} else {
				expr.removeDuplicateExpressionsR(exprType, alreadySeen);
				// An operand that the removals left empty is dropped.
				if (!expr.isEmpty()) {
					kept.add(expr);
				}
			}
		}
		expressions = kept;
		normalizeR();
	}

	/**
	 * Replaces the leaf (this node itself, or its occurrences below) by the branch.
	 * 
	 * @param firstOnly replace only the first occurrence, depth first
	 * @return true if a replacement was made
	 */
	public boolean replaceLeafByBranch(DescriptorExpr leaf, DescriptorExpr branch, boolean firstOnly) {
		if (isLeaf()) {
			// When this node is itself the leaf, it changes in place, so whoever holds it sees the
			// branch.
			if (equals(leaf)) {
				// the branch may hold this very node: copy before changing it
				becomeCopyOf(branch.copy());
				return true;
			}
			return false;
		}
		boolean replaced = false;
		for (int i = 0; i < expressions.size(); i++) {
			DescriptorExpr expr = expressions.get(i);
			if (expr.isLeaf()) {
				if (expr.equals(leaf)) {
					// Each replacement gets its own copy, so later rewrites at one place do not
					// touch another.
					expressions.set(i, branch.copy());
					replaced = true;
				}
			} else if (expr.replaceLeafByBranch(leaf, branch, firstOnly)) {
				replaced = true;
			}
			// With firstOnly the loop ends at the first operand that made a replacement, and the
			// same rule applies inside that operand, so only one occurrence changes.
			if (replaced && firstOnly) {
				break;
			}
		}
		if (replaced) {
			// A branch of the same operator is spliced in: replacing b in a | b by c | d gives a |
			// c | d.
			normalizeR();
		}
		return replaced;
	}

	/**
	 * Replaces the occurrences of the term by the type inside text links (a term of a text link
	 * generalized to its type).
	 * 
	 * @param tlContext true if this node is inside a text link
	 * @return true if a replacement was made
	 */
	public boolean replaceLeafByLeafForGeneralizeR(DescriptorExpr term, DescriptorExpr typeExpr, boolean tlContext) {
		if (isLeaf()) {
			// Only leaves inside a TL are replaced; a term outside every text link stays.
			if (tlContext && equals(term)) {
				becomeCopyOf(typeExpr.copy());
				return true;
			}
			return false;
		}
		boolean replaced = false;
		for (DescriptorExpr expr : expressions) {
			// Once inside a TL, the context is passed down, so operands nested deeper in the link
			// also qualify.
			if (expr.replaceLeafByLeafForGeneralizeR(term, typeExpr, tlContext || isTL())) {
				replaced = true;
			}
		}
		return replaced;
	}

	/**
	 * Replaces the leaves below this node that are keys of the map by their values.
	 * 
	 * @return the number of replacements
	 */
	public int replaceLeafByLeafR(Map<DescriptorExpr, DescriptorExpr> leaf2leaf) {
		int nbReplacements = 0;
		for (int i = 0; i < getNbExpressions(); i++) {
			DescriptorExpr expr = expressions.get(i);
			if (expr.isLeaf()) {
				// The map lookup uses the structural hash, so any leaf equal to a key matches, and
				// each use gets a copy. This node itself is never replaced, since a leaf has no
				// operands to loop over.
				DescriptorExpr replacement = leaf2leaf.get(expr);
				if (replacement != null) {
					expressions.set(i, replacement.copy());
					nbReplacements++;
				}
			} else {
				nbReplacements += expr.replaceLeafByLeafR(leaf2leaf);
			}
		}
		return nbReplacements;
	}

	/**
	 * Flattens nested operators, drops operators left with one operand, repeated operands of OR and
	 * AND, and double negations.
	 * 
	 * @return true if something changed
	 */
	public boolean simplify() {
		// Order matters: flattening first lets the duplicate check see operands that were nested,
		// so a | (a | b) becomes a | a | b and then a | b.
		boolean changed = normalizeR();
		if (removeDuplicateOperandsR(false)) {
			changed = true;
		}
		if (removeDoubleNegationsR()) {
			changed = true;
		}
		return changed;
	}

	/**
	 * Drops the repeated operands of OR and AND, keeping the first or the last occurrence.
	 */
	private boolean removeDuplicateOperandsR(boolean keepLast) {
		if (isLeaf()) {
			return false;
		}
		boolean changed = false;
		for (DescriptorExpr expr : expressions) {
			if (expr.removeDuplicateOperandsR(keepLast)) {
				changed = true;
			}
		}
		if (isOR() || isAND()) {
			List<DescriptorExpr> operands = new ArrayList<DescriptorExpr>(expressions);
			if (keepLast) {
				Collections.reverse(operands);
			}
			// A LinkedHashSet keeps the first of equal operands in order. Reversing before and
			// after keeps the last one instead: a | b | a gives a | b normally and b | a with
			// keepLast.
			List<DescriptorExpr> unique = new ArrayList<DescriptorExpr>(new LinkedHashSet<DescriptorExpr>(operands));
			if (unique.size() < operands.size()) {
				if (keepLast) {
					Collections.reverse(unique);
				}
				expressions = unique;
				changed = true;
				// An operator left with one operand becomes that operand, so a | a gives a.
				if (expressions.size() == 1) {
					becomeCopyOf(expressions.get(0));
				}
			}
		}
		return changed;
	}

	private boolean removeDoubleNegationsR() {
		if (isLeaf()) {
			return false;
		}
		boolean changed = false;
		for (DescriptorExpr expr : expressions) {
			if (expr.removeDoubleNegationsR()) {
				changed = true;
			}
		}
		// A double negation !(!(x)) becomes x in place, the inner NOT's content taking over the
		// outer node.
		if (isNOT() && !isEmpty() && getFirstExpression().isNOT() && !getFirstExpression().isEmpty()) {
			becomeCopyOf(getFirstExpression().getFirstExpression());
			changed = true;
		}
		return changed;
	}

	/**
	 * Turns every sequence into an AND: [a+b] becomes [a &amp; b].
	 */
	public void promoteSeqToAndR() {
		if (isLeaf()) {
			return;
		}
		for (DescriptorExpr expr : expressions) {
			expr.promoteSeqToAndR();
		}
		if (isSEQ()) {
			// Only the kind changes here. The normalizeR that follows splices a promoted child
			// into an AND parent, so a & (b+c) becomes a & b & c.
			type = ExprType.AND;
		}
		normalizeR();
	}

	/**
	 * OR( (A OR B*C), ... ) ==> OR ( A, (B*C), ...), all the way down.
	 * 
	 * @return true if something changed
	 */
	public boolean reduceOrSomethingOr() {
		if (isLeaf()) {
			return false;
		}
		boolean changed = false;
		for (DescriptorExpr expr : expressions) {
			if (expr.reduceOrSomethingOr()) {
				changed = true;
			}
		}
		if (reduceOrOrHere()) {
			changed = true;
		}
		return changed;
	}

	/**
	 * OR (OR(A, B), C) ==> OR(A, B, C) at this level.
	 */
	public void reduceOrOr() {
		reduceOrOrHere();
	}

	/**
	 * OR operands are spliced one level only; unlike normalizeR, this neither drops empty
	 * operators nor collapses single operands.
	 */
	private boolean reduceOrOrHere() {
		if (!isOR()) {
			return false;
		}
		boolean changed = false;
		List<DescriptorExpr> flat = new ArrayList<DescriptorExpr>(expressions.size());
		for (DescriptorExpr expr : expressions) {
			if (expr.isOR()) {
				flat.addAll(expr.expressions);
				changed = true;
			} else {
				flat.add(expr);
			}
		}
		expressions = flat;
		return changed;
	}

	/**
	 * Removes the repeated operands of OR and AND, keeping the last occurrence; an operator left
	 * with one operand is replaced by it, this node included.
	 * 
	 * @return true if something changed
	 */
	public boolean reduceRedundancyR() {
		return removeDuplicateOperandsR(true);
	}

	/**
	 * Merges the text links of an OR that differ in one position only:
	 * [food+tasty] | [food+good] becomes [food+(tasty | good)]; equal text links become one.
	 * 
	 * @return true if something changed
	 */
	public boolean factorizeTL_R() {
		if (isLeaf()) {
			return false;
		}
		boolean changed = false;
		for (DescriptorExpr expr : expressions) {
			if (expr.factorizeTL_R()) {
				changed = true;
			}
		}
		if (isOR()) {
			// The pair scan restarts after each merge, since the merged link may merge again:
			// [a+b] | [a+c] | [a+d] gives [a+(b | c)] and then [a+(b | c | d)].
			boolean merged = true;
			while (merged) {
				merged = false;
				for (int i = 0; i < expressions.size() && !merged; i++) {
					for (int j = i + 1; j < expressions.size() && !merged; j++) {
						DescriptorExpr factorized = factorizeTLs(expressions.get(i), expressions.get(j));
						if (factorized != null) {
							expressions.set(i, factorized);
							expressions.remove(j);
							merged = true;
							changed = true;
						}
					}
				}
			}
			// When every operand has merged, the OR collapses to the single link.
			if (expressions.size() == 1) {
				becomeCopyOf(expressions.get(0));
			}
		}
		return changed;
	}

	/**
	 * @return the text link that says tl1 | tl2, if both have the same sequence or AND that differ in
	 *         one position at most; null otherwise
	 */
	private static DescriptorExpr factorizeTLs(DescriptorExpr tl1, DescriptorExpr tl2) {
		if (!tl1.isTL() || !tl2.isTL() || tl1.isEmpty() || tl2.isEmpty()) {
			return null;
		}
		// Equal links merge into one copy, which is how duplicate links are dropped.
		if (tl1.equals(tl2)) {
			return tl1;
		}
		DescriptorExpr c1 = tl1.getFirstExpression();
		DescriptorExpr c2 = tl2.getFirstExpression();
		// Only sequences or ANDs of the same kind and length are compared; any other contents are
		// never merged.
		if (c1.type != c2.type || !(c1.isSEQ() || c1.isAND()) || c1.expressions.size() != c2.expressions.size()) {
			return null;
		}
		int diff = -1;
		// This finds the single differing position, and a second difference means the links cannot
		// be merged.
		for (int k = 0; k < c1.expressions.size(); k++) {
			if (!c1.expressions.get(k).equals(c2.expressions.get(k))) {
				if (diff >= 0) {
					return null;
				}
				diff = k;
			}
		}
		DescriptorExpr e1 = c1.expressions.get(diff);
		DescriptorExpr e2 = c2.expressions.get(diff);
		// an AND is not allowed in a sequence
		if (c1.isSEQ() && (e1.contains(ExprType.AND) || e2.contains(ExprType.AND))) {
			return null;
		}
		List<DescriptorExpr> operands = new ArrayList<DescriptorExpr>(c1.expressions);
		// The operand list is copied, so the source links keep their own lists. The OR constructor
		// flattens any differing part that is already an OR.
		operands.set(diff, new DescriptorExpr(ExprType.OR, e1, e2));
		return new DescriptorExpr(ExprType.TL, new DescriptorExpr(c1.type, operands), null);
	}

	/**
	 * Takes the operands common to all the ANDs of an OR out of it:
	 * (a &amp; b) | (a &amp; c) becomes a &amp; (b | c), all the way down.
	 */
	public void factorizeR() {
		if (isLeaf()) {
			return;
		}
		for (DescriptorExpr expr : expressions) {
			expr.factorizeR();
		}
		if (!isOR() || expressions.size() < 2) {
			return;
		}
		// common starts as the first AND's operands and is intersected with each later AND's
		// operands by structural equality.
		Set<DescriptorExpr> common = null;
		for (DescriptorExpr expr : expressions) {
			// Any operand that is not an AND stops all factoring at this level.
			if (!expr.isAND()) {
				return;
			}
			if (common == null) {
				common = new LinkedHashSet<DescriptorExpr>(expr.expressions);
			} else {
				common.retainAll(expr.expressions);
			}
		}
		if (common.isEmpty()) {
			return;
		}
		List<DescriptorExpr> rests = new ArrayList<DescriptorExpr>();
		boolean oneIsCommonOnly = false;
		for (DescriptorExpr expr : expressions) {
			List<DescriptorExpr> rest = new ArrayList<DescriptorExpr>(expr.expressions);
			// removeAll drops every equal occurrence, so a repeated common operand leaves the rest
			// too.
			rest.removeAll(common);
			// An AND made only of common operands makes the rests unneeded: (a & b) | (a & b & c)
			// gives a & b.
			if (rest.isEmpty()) {
				oneIsCommonOnly = true;
			} else {
				// A rest of one operand is used as it is, and longer rests become an AND.
				rests.add(rest.size() == 1 ? rest.get(0) : new DescriptorExpr(ExprType.AND, rest));
			}
		}
		List<DescriptorExpr> operands = new ArrayList<DescriptorExpr>(common);
		// (a & b) | a is a
		if (!oneIsCommonOnly) {
			operands.add(rests.size() == 1 ? rests.get(0) : new DescriptorExpr(ExprType.OR, rests));
		}
		// This node turns from OR into AND in place, and addBranch splices in any AND among the
		// operands. Example: (a & b) | (a & c) gives common {a} and rests b and c, so the node
		// becomes a & (b | c).
		type = ExprType.AND;
		expressions = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr operand : operands) {
			addBranch(operand);
		}
		normalizeR();
	}

	/**
	 * Replaces the text links inside a text link by their content, all the way down.
	 */
	public void noTLsubTLsR() {
		noTLsubTLsR(false);
		normalizeR();
	}

	private void noTLsubTLsR(boolean inTL) {
		if (isLeaf()) {
			return;
		}
		for (DescriptorExpr expr : expressions) {
			// Children are handled first with the TL flag passed down, so inner links collapse
			// before this one is checked.
			expr.noTLsubTLsR(inTL || isTL());
		}
		if (inTL && isTL() && !isEmpty()) {
			// An inner TL becomes its content while the outer TL is kept: [a+[b+c]] becomes
			// [a+b+c] once normalized.
			becomeCopyOf(getFirstExpression());
		}
	}

	/**
	 * Parentheses are not kept in the tree: what they leave behind is an operator nested in the
	 * same operator, or an operator with one operand. Both are removed.
	 * 
	 * @return true if something changed
	 */
	public boolean removeUnnecessaryParenthesisR() {
		return normalizeR();
	}

	/*--------------------------------------------------------------------------------------------*/
	/* Output */

	/**
	 * The descriptor form, which parses back to the same tree: terms as they are, types in angle
	 * brackets, " | " and " &amp; " between operands, "+" in sequences, [...] around text links,
	 * !(...) for NOT; an operand that is an OR, AND or SEQUENCE of another operator is put in
	 * parentheses.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		toString(sb);
		return sb.toString();
	}

	private void toString(StringBuilder sb) {
		switch (type) {
		case TERM:
			// Terms print raw, so any escaping must already be in the value.
			sb.append(value);
			break;
		case TYPE:
			sb.append('<').append(value).append('>');
			break;
		case TL:
			sb.append('[');
			// TL and NOT have one operand, so the empty separator never shows.
			appendOperands(sb, "");
			sb.append(']');
			break;
		case NOT:
			sb.append("!(");
			appendOperands(sb, "");
			sb.append(')');
			break;
		case OR:
			appendOperands(sb, " | ");
			break;
		case AND:
			appendOperands(sb, " & ");
			break;
		case SEQUENCE:
			appendOperands(sb, "+");
			break;
		}
	}

	private void appendOperands(StringBuilder sb, String separator) {
		int i = 0;
		for (DescriptorExpr expr : getExpressions()) {
			if (i++ > 0) {
				sb.append(separator);
			}
			// Parentheses are added only where an OR, AND or SEQUENCE sits inside another of these
			// kinds, as in a | (b & c). Operands of TL and NOT need none, because their own
			// brackets enclose them.
			boolean parenthesis = expr.isFlattenable() && expr.type != type && isFlattenable();
			if (parenthesis) {
				sb.append('(');
			}
			expr.toString(sb);
			if (parenthesis) {
				sb.append(')');
			}
		}
	}

	/**
	 * @return the descriptor form, without the square brackets of a text link: "[a+b]" gives "a+b"
	 */
	public String toString_NoBrackets() {
		if (isTL()) {
			// removeSquareBrackets trims the printed text and strips its outer brackets.
			return removeSquareBrackets(toString());
		}
		return toString();
	}

	/**
	 * @return the Lisp form: (OR t1 t2 (AND t3 t4)), (TL (SEQUENCE t1 t2))
	 */
	public String toStringAsLisp() {
		if (isLeaf()) {
			return toString();
		}
		StringBuilder sb = new StringBuilder();
		sb.append('(').append(type.name());
		// Operands print in order and recursively, and leaves use the descriptor form, so types
		// show as <T>.
		for (DescriptorExpr expr : expressions) {
			sb.append(' ').append(expr.toStringAsLisp());
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Registers the terms, types, wildcards and negated terms of text links of this descriptor with
	 * the references of the term model.
	 */
	public void updateTermModelContext(TermAndTypeReferences context) {
		for (DescriptorExpr leaf : getLeaves()) {
			// Wildcards are tested first, so a wildcard is never also registered as a term.
			if (leaf.isWildCard()) {
				context.wildCards.add(leaf);
			} else if (leaf.isTerm()) {
				if (!leaf.isAnyTerm()) {
					context.addTerm(leaf.value);
				}
			} else if (!leaf.isAnyType()) {
				// Type names are stored bare, without the angle brackets that getLeavesByKindR
				// adds.
				context.typeDescriptors.add(leaf.value);
			}
		}
		// The negated terms registered here include wildcards.
		context.negatedTermsInTLs.addAll(getNegatedTermsinTL(true));
	}

	/**
	 * @return the SPSSML (v17) descriptors element of this descriptor
	 * @see #toSPSSML_v17(StringBuilder, TermAndTypeReferencesWithIds)
	 */
	public String toSPSSML_v17(TermAndTypeReferencesWithIds context) {
		StringBuilder sb = new StringBuilder();
		toSPSSML_v17(sb, context);
		return sb.toString();
	}

	/**
	 * Writes the descriptor as SPSSML (v17): operators as descriptors elements with an id from the
	 * context and their op; the content of a text link always in a SEQUENCE or an AND descriptors
	 * element; terms as td (term id), types as yd (type id), wildcards as sd with the position of
	 * their stars (aStar for attached stars, wStar for stand-alone ones: START, END,
	 * START_AND_END). "." and "&lt;&gt;" write nothing.
	 */
	public void toSPSSML_v17(StringBuilder sb, TermAndTypeReferencesWithIds context) {
		switch (type) {
		case TERM:
			// A wildcard writes an sd element with its free form in s; it gets no term id and is
			// not added to the context's terms.
			if (isWildCard()) {
				List<String> attributes = new ArrayList<String>(6);
				attributes.add("s");
				attributes.add(getWildCardFreeForm());
				addStarAttribute(attributes, "aStar", isAStarSTART(), isAStarEND());
				addStarAttribute(attributes, "wStar", isWStarSTART(), isWStarEND());
				XMLUtils.emptyTagXML(sb, "sd", attributes.toArray(new String[attributes.size()]));
			} else if (!isAnyTerm()) {
				// Adding the term records it and also gives it an id, so the td always refers to
				// an id the context holds.
				context.addTerm(value);
				XMLUtils.emptyTagXML(sb, "td", "t", context.getOrCreateTermId(value));
			}
			break;
		case TYPE:
			if (!isAnyType()) {
				XMLUtils.emptyTagXML(sb, "yd", "y", context.getOrCreateTypeId(value));
			}
			break;
		case TL:
			XMLUtils.startTagXML(sb, "descriptors", "id", context.createDescriptorsId(), "op", ExprType.TL.name());
			DescriptorExpr content = getFirstExpression();
			// Example: a TL whose content is a single term, as in [x], is written as TL, then an
			// AND element, then the td.
			if (content != null && (content.isSEQ() || content.isAND())) {
				content.toSPSSML_v17(sb, context);
			} else {
				XMLUtils.startTagXML(sb, "descriptors", "id", context.createDescriptorsId(), "op", ExprType.AND.name());
				if (content != null) {
					content.toSPSSML_v17(sb, context);
				}
				XMLUtils.endTagXML(sb, "descriptors");
			}
			XMLUtils.endTagXML(sb, "descriptors");
			break;
		default:
			// OR, AND, NOT and SEQUENCE elements each take a fresh id, numbered in the order the
			// elements are opened.
			XMLUtils.startTagXML(sb, "descriptors", "id", context.createDescriptorsId(), "op", type.name());
			for (DescriptorExpr expr : expressions) {
				expr.toSPSSML_v17(sb, context);
			}
			XMLUtils.endTagXML(sb, "descriptors");
		}
	}

	private static void addStarAttribute(List<String> attributes, String name, boolean start, boolean end) {
		if (start || end) {
			attributes.add(name);
			// Both ends give START_AND_END: "* food *" has wStar START_AND_END, and "*food" has
			// aStar START.
			attributes.add(start && end ? "START_AND_END" : (start ? "START" : "END"));
		}
	}

	/*--------------------------------------------------------------------------------------------*/

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DescriptorExpr)) {
			return false;
		}
		DescriptorExpr that = (DescriptorExpr) obj;
		if (type != that.type) {
			return false;
		}
		if (isLeaf()) {
			// Leaves compare by value, and operators compare their operand lists in order, so a |
			// b does not equal b | a; isEquivalentTo ignores that order.
			return value == null ? that.value == null : value.equals(that.value);
		}
		return getExpressions().equals(that.getExpressions());
	}

	@Override
	public int hashCode() {
		int h = type.hashCode();
		if (isLeaf()) {
			return 31 * h + (value == null ? 0 : value.hashCode());
		}
		// The hash follows the operand list, so changing a node changes its hash.
		return 31 * h + getExpressions().hashCode();
	}

	/*--------------------------------------------------------------------------------------------*/

	/**
	 * What the descriptors of the exported categories refer to: the terms, the type descriptors, the
	 * wildcards and the negated terms of text links, used to build the term model; and the numbers
	 * of categories and descriptors written.
	 */
	public static class TermAndTypeReferences {

		/**
		 * LinkedHashSets keep the order in which items were first seen and drop repeats.
		 */
		Set<String> terms = new LinkedHashSet<String>();
		Set<String> typeDescriptors = new LinkedHashSet<String>();
		Set<DescriptorExpr> wildCards = new LinkedHashSet<DescriptorExpr>();
		Set<DescriptorExpr> negatedTermsInTLs = new LinkedHashSet<DescriptorExpr>();
		/** terms of descriptors that are not lead terms of the extraction */
		Set<String> unextractedTermDescriptors = new LinkedHashSet<String>();
		/**
		 * Counters that the shown code only ever increments; they start at zero.
		 */
		int nbCategories = 0;
		int nbDescriptors = 0;

		public TermAndTypeReferences() {
		}

		public void addTerm(String term) {
			terms.add(term);
		}

		/** @return the terms referred to, in the order they were met */
		public Set<String> getTerms() {
			return terms;
		}

		/** @return the names of the types referred to */
		public Set<String> getTypeDescriptors() {
			return typeDescriptors;
		}

		public Collection<DescriptorExpr> getWildCards() {
			return wildCards;
		}

		/** @return the terms and wildcards under a NOT in a text link */
		public Collection<DescriptorExpr> getNegatedTermsInTLs() {
			return negatedTermsInTLs;
		}

		public void addAllUnextractedTermDescriptors(Set<String> termDescriptors) {
			unextractedTermDescriptors.addAll(termDescriptors);
		}

		public void incrementNbDescriptors() {
			nbDescriptors++;
		}

		public void incrementNbCategories() {
			nbCategories++;
		}

		public int getNbCategories() {
			return nbCategories;
		}

		public int getNbDescriptors() {
			return nbDescriptors;
		}
	}

	/**
	 * The references with the identifiers of SPSSML v17: "t&lt;n&gt;" for terms, "y&lt;n&gt;" for
	 * types and "desc&lt;n&gt;" for descriptors elements, each numbered from 1 in the order of first
	 * use.
	 */
	public static class TermAndTypeReferencesWithIds extends TermAndTypeReferences {

		Map<String, String> term2id = new HashMap<String, String>();
		Map<String, Integer> type2id = new HashMap<String, Integer>();
		int nextTermId = 1;
		int nextTypeId = 1;
		int nextDescriptorsId = 1;

		public TermAndTypeReferencesWithIds() {
		}

		/**
		 * Takes the type ids already given (by linguistic resources); the map itself is kept and
		 * receives the ids created afterwards.
		 */
		public void setType2IdMap(Map<String, Integer> type2id) {
			this.type2id = type2id;
			// Numbering continues after the highest given id, so given ids 3 and 7 make the next
			// new type y8.
			for (Integer id : type2id.values()) {
				if (id >= nextTypeId) {
					nextTypeId = id + 1;
				}
			}
		}

		/** Adds the term and gives it an id */
		@Override
		public void addTerm(String term) {
			super.addTerm(term);
			// Giving the id on add means terms added in order get t1, t2, and so on in that order.
			getOrCreateTermId(term);
		}

		public String getOrCreateTermId(String term) {
			String id = term2id.get(term);
			if (id == null) {
				// Post-increment: the first term gets t1 and the counter moves to 2.
				id = "t" + nextTermId++;
				term2id.put(term, id);
			}
			return id;
		}

		/** @return the id of the term, null if it has none */
		public String getTermId(String term) {
			return term2id.get(term);
		}

		public String getOrCreateTypeId(String typeName) {
			Integer id = type2id.get(typeName);
			if (id == null) {
				// Type ids are kept as numbers and get their "y" prefix only when returned.
				id = nextTypeId++;
				type2id.put(typeName, id);
			}
			return "y" + id;
		}

		public String createDescriptorsId() {
			// Every call gives a new id, even when the same node is written again.
			return "desc" + nextDescriptorsId++;
		}
	}
}
