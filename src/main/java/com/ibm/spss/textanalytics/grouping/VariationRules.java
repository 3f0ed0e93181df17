/*
 * Parses rule lines into token lists with addRule; apply then tries the rules in insertion order.
 * match binds the pattern's variables to the term's components, and generate expands each output
 * of the first matching rule recursively into every combination of alternatives, gathered into a
 * sorted set. The Dictionary is used only to expand variant tokens ($x~) into component variants.
 */
package com.ibm.spss.textanalytics.grouping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * An ordered list of variation rules of a language. A rule rewrites the components of a term
 * into variant terms; the first rule whose pattern matches the components is applied.
 * <p>
 * A rule is written on one line as <code>pattern =&gt; output | output | ...</code>, with tokens
 * separated by spaces:
 * <ul>
 * <li><code>$name</code> matches one component (in an output: that component unchanged);</li>
 * <li><code>$name~</code> (outputs only) stands for each variant of that component
 * (Dictionary.generateVariantComponents: its lemmas and inflections);</li>
 * <li><code>$*</code> matches any number of components, at most once in a pattern;</li>
 * <li>any other token is a literal component.</li>
 * </ul>
 * E.g. <code>$a of $b =&gt; $b $a | $a~ of $b</code> gives "food selection" and "selections of
 * food" for "selection of food". The outputs are joined with single spaces; the dictionary then
 * fixes the clitic separators.
 */
public class VariationRules {

	private static final String REST = "$*";
	private static final String VARIANT_MARK = "~";

	private static class Rule {
		List<String> pattern;
		/**
		 * Each output is its own token list, expanded independently into the same result set.
		 */
		List<List<String>> outputs = new ArrayList<List<String>>();
	}

	private Dictionary dictionary;
	private List<Rule> rules = new ArrayList<Rule>();

	public VariationRules(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	/**
	 * Add a rule written as <code>pattern =&gt; output | output ...</code>.
	 * @throws IllegalArgumentException if the line is not a rule
	 */
	public void addRule(String ruleLine) {
		// Only the first "=>" separates pattern from outputs.
		int iArrow = ruleLine.indexOf("=>");
		if (iArrow < 0)
			throw new IllegalArgumentException("Variation rule without '=>': " + ruleLine);
		Rule rule = new Rule();
		rule.pattern = tokens(ruleLine.substring(0, iArrow));
		// A pattern needs at least one token, and $* may appear only once: indexOf and lastIndexOf
		// differ only when it occurs two or more times.
		if (rule.pattern.isEmpty() || rule.pattern.indexOf(REST) != rule.pattern.lastIndexOf(REST))
			throw new IllegalArgumentException("Invalid variation rule pattern: " + ruleLine);
		// Blank alternatives, as in "$a =>  | $a~", are dropped; a rule left with no outputs still
		// matches, and apply then returns an empty list.
		for (String output : ruleLine.substring(iArrow + 2).split("\\|")) {
			List<String> outputTokens = tokens(output);
			if (!outputTokens.isEmpty())
				rule.outputs.add(outputTokens);
		}
		rules.add(rule);
	}

	private static List<String> tokens(String s) {
		List<String> tokens = new ArrayList<String>();
		for (String token : s.trim().split("\\s+")) {
			if (!token.isEmpty())
				tokens.add(token);
		}
		return tokens;
	}

	/**
	 * Apply the first matching rule to the components of a term.
	 * @param components the components of the term
	 * @return the variant terms generated, or null if no rule matches
	 */
	public List<String> apply(List<String> components) {
		if (components == null)
			return null;
		for (Rule rule : rules) {
			Map<String, List<String>> bindings = match(rule.pattern, components);
			if (bindings != null) {
				// The TreeSet drops duplicate variants and sorts them, so results come back
				// alphabetically, not in output order.
				Set<String> results = new TreeSet<String>();
				for (List<String> output : rule.outputs) {
					generate(output, 0, bindings, new ArrayList<String>(), results);
				}
				// The first matching rule ends the search; later rules are never tried.
				return new ArrayList<String>(results);
			}
		}
		return null;
	}

	/**
	 * @return the bindings of the pattern variables (each to its components), or null if no match
	 */
	private Map<String, List<String>> match(List<String> pattern, List<String> components) {
		int iRest = pattern.indexOf(REST);
		int nbFixed = iRest < 0 ? pattern.size() : pattern.size() - 1;
		// Without $* the component count must equal the pattern length; with it, it must be at
		// least the number of other tokens. "$* $a" has nbFixed 1, so [big, red, car] matches with
		// restLength 2.
		if (iRest < 0 ? components.size() != nbFixed : components.size() < nbFixed)
			return null;
		Map<String, List<String>> bindings = new HashMap<String, List<String>>();
		int restLength = components.size() - nbFixed;
		int iComp = 0;
		for (String token : pattern) {
			if (token.equals(REST)) {
				// $* takes exactly the surplus, as a subList view: [big, red] in the example
				// above, leaving [car] for $a.
				bindings.put(REST, components.subList(iComp, iComp + restLength));
				iComp += restLength;
				continue;
			}
			String component = components.get(iComp++);
			if (token.startsWith("$")) {
				List<String> bound = bindings.get(token);
				// A variable repeated in a pattern must bind the same component each time: "$a and
				// $a" matches "x and x" but not "x and y".
				if (bound != null && !bound.get(0).equals(component))
					return null;
				bindings.put(token, Collections.singletonList(component));
			} else if (!token.equals(component)) {
				return null;
			}
		}
		return bindings;
	}

	private void generate(List<String> output, int i, Map<String, List<String>> bindings,
			List<String> current, Set<String> results) {
		// All tokens are consumed: the chosen components are joined with single spaces, and an
		// empty result, which only an output made of an empty $* can give, is discarded.
		if (i == output.size()) {
			StringBuilder sb = new StringBuilder();
			for (String component : current) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(component);
			}
			if (sb.length() > 0)
				results.add(sb.toString());
			return;
		}
		String token = output.get(i);
		List<String> alternatives;
		boolean variants = token.startsWith("$") && token.endsWith(VARIANT_MARK);
		// The ~ is stripped only from tokens starting with $; a literal ending in ~ stays a
		// literal.
		String variable = variants ? token.substring(0, token.length() - VARIANT_MARK.length()) : token;
		if (variable.startsWith("$")) {
			List<String> bound = bindings.get(variable);
			// An output variable absent from the pattern throws at apply time, not when the rule
			// is added.
			if (bound == null)
				throw new IllegalStateException("Unbound variable in variation rule output: " + token);
			// $* inserts its whole bound sequence in one step, possibly none; a ~ on it is
			// ignored, since the stripped name equals REST.
			if (variable.equals(REST)) {
				List<String> next = new ArrayList<String>(current);
				next.addAll(bound);
				generate(output, i + 1, bindings, next, results);
				return;
			}
			// For $x~ each variant of the bound component is a branch, so n variants give n
			// results per combination of the other tokens; a plain $x gives its single bound
			// component.
			alternatives = variants
					? new ArrayList<String>(dictionary.generateVariantComponents(bound.get(0)))
					: bound;
		} else {
			alternatives = Collections.singletonList(token);
		}
		for (String alternative : alternatives) {
			// Each branch extends its own copy of current, so sibling alternatives never see each
			// other's choices.
			List<String> next = new ArrayList<String>(current);
			next.add(alternative);
			generate(output, i + 1, bindings, next, results);
		}
	}
}
