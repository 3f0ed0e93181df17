package com.ibm.spss.textanalytics.category;

import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.utils.WildCardUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A small utility class for matching TLRules with pattern terms
 */
public class TLRuleMatcher {

  /**
   * A method for determining the type of a term.
   * 
   * @see {@link TLRuleMatcher#setTypeProvider(TypeProvider)}
   */
  public interface TypeProvider {

    /**
     * The type of a given term
     * 
     * @param term
     * @return the type that this term may be matched with
     */
    String getTypeName(String term);

    /**
     * Adds (or changes) the type associated with a given term
     * 
     * @param term
     * @param typeName
     * @return the old type of term
     */
    String addTypeName(String term, String typeName);

    /**
     * Clears the cache for type assignments
     */
    void clear();

  } // TypeProvider

  /**
   * A (default) implementation of a Type provider using a map for saving type assignments
   */
  private class DefaultTypeProvider implements TypeProvider {

    /**
     * Holds one type per term; adding a term again replaces its earlier type.
     */
    Map<String, String> term2type = new HashMap<String, String>();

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
      return term2type.put(term, typeName);
    }

    /**
     * {@inheritDoc}
     */
    public void clear() {
      term2type.clear();
    }

  } // DefaultTypeProvider

  /**
   * Constructor
   */
  public TLRuleMatcher() {
  }

  /**
   * Constructor
   * 
   * @param typeProvider
   *          does type assignment for terms
   */
  public TLRuleMatcher(TypeProvider typeProvider) {
    this.typeProvider = typeProvider;
  }

  /**
   * Specifies the {@link TypeProvider}
   * @param typeProvider
   */
  public void setTypeProvider(TypeProvider typeProvider) {
    this.typeProvider = typeProvider;
  }

  /**
   * Adds a rule to the list of rules checked when a TL pattern is matched
   * 
   * @param rule
   * @throws DescriptorParseException
   */
  public void addRule(String rule) throws DescriptorParseException {
    // If the text does not parse, the exception propagates and nothing is added.
    DescriptorExpr expr = parser.parse(rule);
    addRule(expr);
  }

  /**
   * Adds a rule to the list of rules checked when a TL pattern is matched
   * 
   * @param rule
   */
  public void addRule(DescriptorExpr rule) {
    // Only TL rules are expected. With assertions off a non-TL rule is still stored, but
    // match(rule, pattern) always returns false for it.
    assert rule.isTL();
    rules.add(rule);
  }

  /**
   * Adds a type pattern
   * 
   * @param typePattern
   */
  public void addTypePattern(String typePattern) {
    // Stored as a plain string and later found by exact string equality, so spacing must match the
    // queried pattern.
    typePatterns.add(typePattern);
  }

  /**
   * Adds a term pattern in the format [foo+b*]
   * 
   * @param termPattern
   */
  public void addTermPattern(String termPattern) {
    termPatterns.add(termPattern);
  }

  /**
   * Checks whether the TL rules match the term pattern
   * 
   * @param termOrTypePattern
   *          a descriptor pattern
   * @return true if at least one TL rule is matched by the term pattern <i>termOrTypePattern</i>
   * @throws DescriptorParseException
   */
  public boolean match(String termOrTypePattern) throws DescriptorParseException {
    // Parsing happens before any rule is tried, so a bad pattern throws even when no rules exist.
    // With no rules the result is false.
    DescriptorExpr patternToMatch = parser.parse(termOrTypePattern);
    for (DescriptorExpr rule : rules) {
      if (match(rule, patternToMatch))
        return true;
    }
    return false;
  }

  /**
   * Checks whether the TL rules match the term pattern
   * 
   * @param termOrTypePattern
   *          a descriptor pattern
   * @param types
   *          the types of the tokens in <i>termOrTypePattern</i> (<code>types.get(i)</code> is the type of
   *          token <code>i</code>)
   * @return true if at least one TL rule is matched by the term pattern <i>termOrTypePattern</i>
   * @throws DescriptorParseException
   */
  public boolean match(String termOrTypePattern, List<String> types) throws DescriptorParseException {
    DescriptorExpr patternToMatch = parser.parse(termOrTypePattern);
    // Types must be registered before matching, because type rules look up each term's type
    // through the type provider.
    setTypesForPattern(patternToMatch, types);
    for (DescriptorExpr rule : rules) {
      if (match(rule, patternToMatch))
        return true;
    }
    return false;
  }

  /** Specifies what kind of pattern matched something */
  public enum MatchFlag {
    RULE, PATTERN, BOTH, NEITHER
  };

  /**
   * Determines whether a given pattern is a type pattern
   * 
   * @param termOrTypePattern
   *          the pattern to check
   * @return true if <i>termOrTypePattern</i> contains a type
   */
  private boolean isTypePattern(String termOrTypePattern) {
	// Any '<' anywhere in the text makes it a type pattern.
	int i = termOrTypePattern.indexOf('<');
	return i >= 0;
  }

  /**
   * Checks whether a given pattern is matched by any rule (which contains TL)
   * 
   * @param termOrTypePattern
   *          pattern, atom, term, antyhing to check
   * @param types
   *          type assignments for atoms in <i>termOrTypePattern</i>
   * @return a {@link MatchFlag} specifying if <i>termOrTypePattern</i> matches
   *         a rule or a pattern
   * @throws DescriptorParseException
   */
  public MatchFlag matchRuleOrPattern(String termOrTypePattern, List<String> types) throws DescriptorParseException {
	MatchFlag matchFlag = MatchFlag.NEITHER;
	// Type patterns are compared only with the stored type patterns. Term patterns try the stored
	// term patterns first, then the type pattern built from their token types.
	if (isTypePattern(termOrTypePattern)) {
	    if (matchTypePattern(termOrTypePattern))
		  matchFlag = MatchFlag.PATTERN;
	} else {
      if (matchTermPattern(termOrTypePattern))
	    matchFlag = MatchFlag.PATTERN;
	  else if (matchTypePattern(termOrTypePattern, types))
		matchFlag = MatchFlag.PATTERN;
	}
    // Rules are checked whatever the pattern result was; the first matching rule turns PATTERN
    // into BOTH, otherwise into RULE.
    DescriptorExpr patternToMatch = parser.parse(termOrTypePattern);
    setTypesForPattern(patternToMatch, types);
    for (DescriptorExpr rule : rules) {
      if (match(rule, patternToMatch)) {
    	return matchFlag==MatchFlag.PATTERN ? MatchFlag.BOTH : MatchFlag.RULE;
      }
    }
    return matchFlag;
  }

  /**
   * Checks whether a given pattern is matched by any type pattern
   * 
   * @param typePattern
   *          a type pattern
   * @return true if one of the type patterns matches the pattern
   */
  public boolean matchTypePattern(String typePattern) { 
    return typePatterns.contains(typePattern);
  }

  /**
   * Determines for a given term pattern if there is a type pattern that matches it
   * 
   * @param termPattern
   *          a term pattern in the format: [a+a+w.]
   * @param types
   *          <code>types.get(i)</code> is the type of atom <code>i</code> 
   * @return true if one of the type patterns matches the pattern <i>termPattern</i>
   */
  public boolean matchTypePattern(String termPattern, List<String> types) {
    return typePatterns.contains(termPattern2TypePattern(termPattern, types));
  }
  
  /**
   * Determines for a given term pattern the corresponding type pattern
   * 
   * @param termPattern
   * @param types
   *          <code>types.get(i)</code> is the type of atom <code>i</code> 
   * @return a type pattern of <i>termPattern</i> 
   */
  private String termPattern2TypePattern(String termPattern, List<String> types) {
    // Only the types are used; termPattern does not affect the result. The types are joined with
    // '+' and no spaces, so stored type patterns must be written in that form to be found.
    return '[' + StringUtil.join(types, '+') + ']';
  }
  
  /**
   * Determines whether there is a term patern defined by the user that matches a given pattern
   * 
   * @param termPattern
   *          a term pattern
   * @return true if one of the term patterns matches the pattern <i>termPattern</i>
   */
  public boolean matchTermPattern(String termPattern) { 
    return termPatterns.contains(termPattern);
  }
  
  /** All defined TL rules */
  private Set<DescriptorExpr> rules = new HashSet<DescriptorExpr>();
  
  /** All defined type patterns */
  private Set<String> typePatterns = new HashSet<String>();
  
  /** All defined term patterns */
  private Set<String> termPatterns = new HashSet<String>();
  
  /**
   * Assigns types to terms using a {@link TypeProvider}
   * 
   * @param patternToMatch
   * @param types
   */
  private void setTypesForPattern(DescriptorExpr patternToMatch, List<String> types) {
    // Clears assignments left by the previous pattern; with a caller-supplied provider this also
    // wipes that provider's assignments.
    typeProvider.clear();
    DescriptorExpr seq = patternToMatch.getFirstExpression();
    if (seq.isLeaf()){
      // a single token
      typeProvider.addTypeName(seq.value, types.get(0));
    }
    else { // a SEQ
      List<DescriptorExpr> leaves = seq.getExpressions();
      assert leaves.size() == types.size();
      for (int i=0; i<leaves.size(); i++) {
        DescriptorExpr termOrType = leaves.get(i);
        // "." tokens get no type, but i still advances, so types stays aligned one entry per leaf.
        if (!termOrType.value.equals("."))  {
          String typeName = types.get(i);
          typeProvider.addTypeName(termOrType.value, typeName);
        }
      }
    }
  }

  /**
   * Checks whether the TL rules match the term pattern
   * 
   * @param rule
   *          a TL rule
   * @param termPattern
   *          a term pattern
   * @return true if the TL rule is matched by the term pattern <i>termPattern</i>
   */
  public boolean match(DescriptorExpr rule, DescriptorExpr termPattern) {
    if (rule.isTL() && termPattern.isTL())
      return satisfiedByTermPatternR(rule, termPattern);
    else
      return false;
  }

  /**
   * Checks whether the TL rule <i>rule</i> is matched by the term pattern <i>termPattern</i>.
   * 
   * @param rule
   * @param termPattern
   * @return true if the TL rule is matched by the term pattern
   * @throws DescriptorParseException
   */
  public boolean match(String rule, String termPattern) throws DescriptorParseException {
    return match(parser.parse(rule), parser.parse(termPattern));
  }

  private boolean satisfiedByTermPatternR(DescriptorExpr rule, DescriptorExpr termPattern) {
    if (rule.isSEQ()) {
      // A sequence rule compares position by position, so order and token count must match
      // exactly.
      if (termPattern.isLeaf()) // expr has only one token, sequence has more (at least 2)
        return false;
      if (rule.getNbExpressions() != termPattern.getNbExpressions())
        return false;
      for (int i = 0; i < rule.getNbExpressions(); i++) {
        DescriptorExpr ruleExpr = rule.getExpression(i);
        if (!isSatisfiedByALeaf(ruleExpr, termPattern.getExpression(i)))
          return false;
      }
    } else if (rule.isAND()) {
      // Each conjunct may be met by any token, in any order. A single-token pattern never
      // satisfies a conjunction.
      if (termPattern.isLeaf()) // expr has only one token, sequence has more (at least 2)
        return false;
      for (int i = 0; i < rule.getNbExpressions(); i++) {
        DescriptorExpr ruleExpr = rule.getExpression(i);
        if (!isSatisfiedByALeaf(ruleExpr, termPattern)) {
          return false;
        }
      }
    } else if (rule.isNOT()) {
      // A top-level negation holds only when no token satisfies the negated part; [!(a | d)] fails
      // on [d + something].
      if (satisfiedByTermPatternR(rule.getFirstExpression(), termPattern))
        return false;
    } else if (rule.isTL()) {
      // Unwraps the TL brackets of both rule and pattern and matches their contents.
      return satisfiedByTermPatternR(rule.getFirstExpression(), termPattern.getFirstExpression());
    } else {
      // rule.isLeaf() (unary "!" cannot be a leaf)
      if (!isSatisfiedByALeaf(rule, termPattern))
        return false;
    }
    return true;
  }

  /**
   * Checks whether a rule is satisfied by a given TL pattern. Here, the rule is not a TL rule like [ ... ]
   * but only a part occurring in the middle of a TL rule.
   * 
   * @param rule
   * @param tlPattern
   * @return true if <i>tlPattern</i> or one of its tokens satisfies <i>rule</i>
   */
  private boolean isSatisfiedByALeaf(DescriptorExpr rule, DescriptorExpr tlPattern) {
    if (tlPattern.isLeaf()) {
      return isSatisfiedByLeaf(rule, tlPattern);
    } else {
      // For a multi-token pattern the rule holds if any one token satisfies it. A negation inside
      // AND or SEQ is therefore met by a single token outside the negated set.
      return isSatisfiedByLeaves(rule, tlPattern.getExpressions());
    }
  }

  private boolean isSatisfiedByLeaves(DescriptorExpr rule, Collection<DescriptorExpr> termsOrTypes) {
    assert rule.isOR() || rule.isNOT(); // "rule" contains the alternatives of disjunction or negation
    for (DescriptorExpr termOrType : termsOrTypes) {
      if (isSatisfiedByLeaf(rule, termOrType)) // Disjunction rules are satisfied is one of these tokes are found
        return true;
    }
    return false;
  }

  /**
   * Here, the pattern is a single term like "dog" or a type like "<A>"; the rule is a term, a type,
   * a negation or a disjunction.
   * 
   * @param rule
   * @param termOrType
   * @return true if <i>termOrType</i> satisfies <i>rule</i>
   */
  private boolean isSatisfiedByLeaf(DescriptorExpr rule, DescriptorExpr termOrType) {
    assert termOrType.isLeaf();
    String termOrTypeValue = termOrType.value;

    // Term rules only match term tokens, so a term rule never matches a type token.
    if (rule.isTerm() && termOrType.isTerm()) {
      if (rule.isWildCard())
        return matchWildCard(rule.value, termOrTypeValue);
      else
      return rule.value.equals(termOrTypeValue);
    }
    else if (rule.isType()) {
      // A type rule matches a type token with the same name, or a term whose provider type equals
      // it. A term with no type returns null and never matches.
      if (termOrType.isType() && rule.value.equals(termOrTypeValue))
        return true;
      else if (termOrType.isTerm() && rule.value.equals(typeProvider.getTypeName(termOrTypeValue)))
        return true;
    }
    else if (rule.isNOT()) {
      DescriptorExpr ruleExpr = rule.getFirstExpression();
      return ! isSatisfiedByLeaf(ruleExpr, termOrType);
    }
    else if (rule.isOR()) {
      for (int i = 0; i < rule.getNbExpressions(); i++) {
        DescriptorExpr ruleExpr = rule.getExpression(i);
        if (isSatisfiedByLeaf(ruleExpr, termOrType))
          return true;
      }
    }
    return false;
  }
  
  /** Use a hash table to save already generated wildcard patterns */
  private Map<String, Pattern> wildCard2Pattern = new HashMap<String, Pattern>();
  
  /**
   * Matches a wildcard token and a term string
   * 
   * @param wildCard
   * @param term
   * @return true if <i>wildCard</i> matches <i>term</i>
   */
  private boolean matchWildCard(String wildCard, String term) {
    // Each wildcard is compiled once and kept for reuse. This map, like the type provider, is
    // unsynchronized per-instance state.
    Pattern re = wildCard2Pattern.get(wildCard);
    if (re == null) {
      String reStr = WildCardUtils.wildCard2Regex(wildCard);
      re = Pattern.compile(reStr);
      wildCard2Pattern.put(wildCard, re );
    }
        
    // matches() requires the whole term to fit the regex, not just a substring.
    return re.matcher(term).matches();
  }
  
  /*--------------------------------------------------------------------------------------------------*/
  
  private TypeProvider typeProvider = new DefaultTypeProvider();
  private DescriptorParser parser  = new DescriptorParser();

}
