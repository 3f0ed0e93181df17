package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.spssml.ExtractionSettingsHelper;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.NormalizedAndOrigForm;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.qualara.rosetta.spssml.SPSSMLHelperException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The TermNormalizer class supports the algorithms for term normalization, which is performed for term grouping purposes.
 */
public class TermNormalizer {
    /** Whether to handle term components as a set, or as a list. */
    public boolean HANDLE_TERM_COMPONENTS_AS_SET = false;

    /** Whether to strip diacritics during normalization. */
    public boolean STRIP_DIACRITICS = true;

    /** Whether spell correction is enabled for this normalizer. This is set from the SPSSML settings, and can be
     * overridden. */
    public boolean isSpellCorrectionEnabled = false;

    /** Character used as a separator in the normalization key. */
    public static char KEY_SEPARATOR_CHAR = '.';

    /** Name of the type that denotes the person entity type. */
    public static String PERSON_TYPENAME = "Person";

    private Language lang = Language.en;
    private Dictionary dict = null;
    private Map<String, String> has_BASE = new HashMap<>();
    private Map<String, String> misspelling_OF = new HashMap<>();
    private Map<String, String> has_COMPONENTS_SPLIT = new HashMap<>();
    private Map<String, String> has_COMPONENTS_JOIN = new HashMap<>();
    private Map<String, String> has_LEAD = new HashMap<>();
    private ExtractionSettingsHelper extractionSettingsHelper = new ExtractionSettingsHelper();

    /**
     * The value of the PERSONGROUPING setting. Set to true iff the value is "1" (default is false).
     */
    private boolean personGrouping = false;

    /**
     * The value of the NUMPLAINPERMUTED_W setting. Default set to 3.
     */
    private int numberOfPlainPermutedWords = 3;

    /**
     * A TermNormalizer is initialized with a Dictionary. The set of links are loaded separately.
     *
     * @param dict
     */
    public TermNormalizer(Dictionary dict) {
        this.dict = dict;
        // The dictionary must not be null, since its language is read immediately.
        lang = dict.getLanguage();
    }

    /**
     * Construct a TermNormalizer with a dictionary and the relevant SPSSML block (which specifies some parameters for normalization).
     *
     * @param dict
     * @param spssmlStream
     * @throws GrouperException
     */
    public TermNormalizer(Dictionary dict, InputStream spssmlStream) throws GrouperException {
        // The dictionary must be set before the SPSSML is read, because enabling person grouping
        // loads first names into it.
        this(dict);
        initializeFromSPSSML(spssmlStream);
    }

    /**
     * Is the PERSONGROUPING setting activated?
     *
     * @return Whether PERSONGROUPING is activated
     */
    public boolean isPersonGrouping() {
        return personGrouping;
    }

    /**
     * Explicitly set the value of the eponymous setting (normally set from the config).
     *
     * @param personGrouping Whether PERSONGROUPING is True
     */
    public void setPersonGrouping(boolean personGrouping) {
        this.personGrouping = personGrouping;
    }

    /**
     * Get the value of the NUMPLAINPERMUTED_W setting
     *
     * @return the NUMPLAINPERMUTED_W value
     */
    public int getNumberOfPlainPermutedWords() {
        return numberOfPlainPermutedWords;
    }

    /**
     * Explicitly set the value of the eponymous setting (normally set from the config).
     *
     * @param numberOfPlainPermutedWords The value of NUMPLAINPERMUTED_W
     */
    public void setNumberOfPlainPermutedWords(int numberOfPlainPermutedWords) {
        this.numberOfPlainPermutedWords = numberOfPlainPermutedWords;
    }

    /**
     * Initialize the term normalizer from the relevant parts of the Spssml (the "extractionsettings" block being the most relevant).
     *
     * @param spssmlStream The stream for the SPSSML block
     * @throws GrouperException
     */
    private void initializeFromSPSSML(InputStream spssmlStream) throws GrouperException {
        try {
            extractionSettingsHelper.loadFromSpssml(spssmlStream);

            String val = extractionSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.FuzzyGrouping);

            // Set the spell correction enabled state from the extractionsettings block in spssml, if present.
            if (val != null) {
                // Any value other than "1" disables spell correction. An absent parameter keeps
                // the current value.
                isSpellCorrectionEnabled = val.equals("1");
            }

            val = extractionSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.PersonGrouping);
            if (val != null) {
                // As with FuzzyGrouping, only "1" enables the setting, and an absent value leaves
                // it unchanged.
                personGrouping = val.equals("1");
            }

            // If PersonGrouping is enabled, load first names
            if (personGrouping) {
                // First names are loaded only here. Turning person grouping on later through
                // setPersonGrouping does not load them.
                dict.loadFirstNames();
            }
            val = extractionSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.NumberOfPlainPermutedWords);
            if (val != null) {
                // A non-numeric value raises NumberFormatException, which is not converted into
                // GrouperException.
                this.numberOfPlainPermutedWords = Integer.valueOf(val);
            }
        } catch (SPSSMLHelperException e) {
            throw new GrouperException(e);
        }
    }

    /**
     * Get whether spell correction is enabled for this normalizer.
     *
     * @return The state of spell correction
     */
    public boolean isSpellCorrectionEnabled() {
        return isSpellCorrectionEnabled;
    }

    /**
     * You can enable spelling correction manually by using this method (generally, it would be enabled from the settings in
     * a spssml block).
     *
     * @param spellCorrectionEnabled
     * @return The new spell correction enable value.
     */
    public boolean setSpellCorrectionEnabled(boolean spellCorrectionEnabled) {
        this.isSpellCorrectionEnabled = spellCorrectionEnabled;
        // This returns the argument, so the value returned always matches what was just stored.
        return spellCorrectionEnabled;
    }

    /**
     * Load links into the TermNormalizer for use.
     *
     * @param componentLinks The links to load.
     * @return The number of links processed.
     */
    public int load(Iterable<WordLink> componentLinks) {
        int nbLinksLoaded = 0;
        for (WordLink componentLink : componentLinks) {
            addLink(componentLink.getSourceForm(), componentLink.getLinkType(), componentLink .getTargetForm());
            nbLinksLoaded++;
        }
        // Misspellings can only be checked against hasBase and hasLead once every link has been
        // read, so the cleanup runs after the whole loop, whatever order the links arrive in.
        cleanupMispellings();
        return nbLinksLoaded;
    }

    /**
     * Augment the misspelling map by considering mispelling without diacritics.
     */
    private void completeSpellingMap() {
        for (String correctlySpeltForm : misspelling_OF.values()) {
            String poor = dict.stripDiacritics(correctlySpeltForm);
            if (!poor.equals(correctlySpeltForm)) {
                if (!misspelling_OF.containsKey(poor)) {
                    misspelling_OF.put(poor, correctlySpeltForm);
                }
            }
        }
    }

    /**
     * Create the normalized grouping key for a term form given its term type name ("concept", "link35", etc.),
     * with or without spell correction.
     *
     * @param termForm     The term form to normalize
     * @param termTypeName Its optional type name, or "" if there is no type
     * @param useSpellCorrection Whether to apply spell correction
     * @return The normalized grouping key, composed of a sequence of normalized components, or null if there are none.
     */
    public String makeNormalizedKey(String termForm, String termTypeName, boolean useSpellCorrection) {
        List<NormalizedAndOrigForm> normalizedComponents = null;
        if (termTypeName != null && termTypeName.equals(PERSON_TYPENAME)) {
            normalizedComponents = getNormalizedComponentsPersonName(termForm, personGrouping);
        } else {
            // Components keep their diacritics here; stripping happens during normalization,
            // depending on STRIP_DIACRITICS.
            List<String> components = dict.componentize(termForm, false);
            // Use derivation if there are 2 or more components.
            boolean isUniterm = components.size() == 1;
            boolean useDerivation = !isUniterm;
            normalizedComponents = getNormalizedComponents(components, termTypeName, useDerivation, useSpellCorrection);
        }

        // Passing the normalized count means the sorting threshold applies to the components after
        // subcomponent expansion.
        return makeNormalizedKey(normalizedComponents, normalizedComponents.size());
    }

    /**
     * Create the normalized grouping key for the given term, with spell correction.
     *
     * @param termForm     The term form to normalize
     * @param termTypeName Its optional type name
     * @return The normalized grouping key, possibly null.
     */
    public String makeNormalizedKey(String termForm, String termTypeName) {
        return makeNormalizedKey(termForm, termTypeName, /* useSpellCorrection */true);
    }

    /**
     * Create the normalized grouping key for a term form given its term type name ("concept", "link35", etc.),
     * with spell correction.
     * The same as makeNormalizedKey(String termForm, String termTypeName, boolean useSpellCorrection) but
     * after having applied synonym rules on the original termForm.
     *
     * @param termForm     The term form to normalize, after having applied synonym rules on it
     * @param termTypeName Its optional type name, or "" if there is no type
     * @param termFormBeforeSynonymRules The term form before synonym rules were applied
     * @return The normalized grouping key, composed of a sequence of normalized components, or null if there are none.
     */
    public String makeNormalizedKey(String termForm, String termTypeName, String termFormBeforeSynonymRules) {
        List<NormalizedAndOrigForm> normalizedComponents = null;
        int nbOriginalComponents = -1;
        if (termTypeName != null && termTypeName.equals(PERSON_TYPENAME)) {
            normalizedComponents = getNormalizedComponentsPersonName(termForm, personGrouping);
            // For person names, the count is taken after first names have been stripped.
            nbOriginalComponents = normalizedComponents.size();
        } else {
            List<String> components = dict.componentize(termForm, false);

            // Use derivation if there are 2 or more components.
            boolean isUniterm = components.size() == 1;
            boolean useDerivation = !isUniterm;
            // termFormBeforeSynonymRules must not be null. Componentizing it again is only needed
            // when synonym rules changed the form.
            if (!termFormBeforeSynonymRules.equals(termForm)) {
                List<String> originalComponents = dict.componentize(termFormBeforeSynonymRules, false);
                nbOriginalComponents = originalComponents.size();
            } else {
                nbOriginalComponents = components.size();
            }
            normalizedComponents = getNormalizedComponents(components, termTypeName, useDerivation,
                    /* useSpellCorrection */true);
        }

        // The permutation decision uses the component count from before synonym rules were
        // applied. For example, a two-word term that a synonym rule turned into four words is
        // still sorted while NUMPLAINPERMUTED_W is 3.
        return makeNormalizedKey(normalizedComponents, nbOriginalComponents);
    }

    /**
     * Create a normalized key
     * @param normalizedComponents
     * @param nbOriginalComponents The number of original components, or -1 to use the number of normalized components
     * @return The key, or null if there are no components
     */
    private String makeNormalizedKey(List<NormalizedAndOrigForm> normalizedComponents, int nbOriginalComponents) {
        if (normalizedComponents == null || normalizedComponents.isEmpty()) {
            return null;
        }

        // -1 is the sentinel for "use the normalized count", so the original count can never
        // itself be -1.
        if (nbOriginalComponents == -1) {
            nbOriginalComponents = normalizedComponents.size();
        }

        // Terms with few original components are sorted in descending order of the normalized form.
        if (nbOriginalComponents <= numberOfPlainPermutedWords) {
            // The list is sorted in place. Every caller passes a list built freshly for this call.
            Collections.sort(normalizedComponents, NormalizedAndOrigForm.BY_DESCENDING_NORMALIZED_FORM);
        }

        StringBuilder sb = new StringBuilder();
        // Components are joined with KEY_SEPARATOR_CHAR and no trailing separator. For example,
        // ["red", "car"] gives "red.car".
        for (int i = 0; i < normalizedComponents.size(); i++) {
            if (i > 0) {
                sb.append(KEY_SEPARATOR_CHAR);
            }
            sb.append(normalizedComponents.get(i).getNormalized());
        }

        return sb.toString();
    }

    /**
     * Create a list of normalized and original forms from a term form given its term type name ("concept", "link35", etc.),
     * with spell correction.
     *
     * @param termForm     The term form to normalize
     * @param termTypeName Its optional type name, or "" if there is no type
     * @return The list of normalized and original forms.
     */
    public List<NormalizedAndOrigForm> getNormalizedComponents(String termForm, String termTypeName) {
        return getNormalizedComponents(termForm, termTypeName, /* useSpellCorrection */true);
    }

    /**
     * Create a list of normalized and original forms from a term form given its term type name ("concept", "link35", etc.),
     * with or without spell correction.
     *
     * @param termForm      The term form to normalize
     * @param termTypeName  Its optional type name, or "" (or null) if there is no type
     * @param useSpellCorrection
     * @return The list of normalized and original forms.
     */
    public List<NormalizedAndOrigForm> getNormalizedComponents(String termForm, String termTypeName,
            boolean useSpellCorrection) {
        if (termTypeName != null && termTypeName.equals(PERSON_TYPENAME)) {
            return getNormalizedComponentsPersonName(termForm, personGrouping);
        }

        List<String> components = dict.componentize(termForm, false);
        // Use derivation if there are 2 or more components.
        boolean isUniterm = components.size() == 1;
        boolean useDerivation = !isUniterm;

        return getNormalizedComponents(components, termTypeName, useDerivation, useSpellCorrection);
    }

    /**
     * Create a treeset of normalized components from a term form given its term type name, where the normalized form of
     * each component is returned.
     *
     * @param termForm      The term form to normalize
     * @param termTypeName  Its optional type name
     * @param useDerivation Whether to use derivation
     * @param stripDiacritics Whether to strip diacritics
     * @return The normalized components, sorted lexicographically.
     */
    public TreeSet<String> getNormalizedComponentsAsTreeSet(String termForm, String termTypeName, boolean useDerivation,
            boolean stripDiacritics) {
        // The TreeSet merges duplicate components and orders them ascending, regardless of term
        // order.
        TreeSet<String> normalizedComps = new TreeSet<>();

        if (termTypeName != null && termTypeName.equals(PERSON_TYPENAME)) {
            // Person-name components are added as componentized, with no link-based normalization.
            List<String> components = dict.componentizePersonNames(termForm, stripDiacritics);
            normalizedComps.addAll(components);
        } else {
            List<String> components = dict.componentize(termForm, stripDiacritics);
            for (String termComp : components) {
                Collection<String> subcomps = getSubComponents(termComp);
                if (subcomps == null) {
                    String normalizedComp = getNormalizedComponent(termComp, useDerivation, /* useSpellCorrection */true);
                    normalizedComps.add(normalizedComp);
                } else {
                    for (String subcomp : subcomps) {
                        String normalizedComp = getNormalizedComponent(subcomp, useDerivation, /* useSpellCorrection */true);
                        // The stripDiacritics argument is applied to subcomponents in addition to
                        // any stripping inside getNormalizedComponent.
                        if (stripDiacritics) {
                            normalizedComp = dict.stripDiacritics(normalizedComp);
                        }
                        normalizedComps.add(normalizedComp);
                    }
                }
            }
        }
        return normalizedComps;
    }

    /**
     * Return a list of normalized components for the given person name. If stripFirstNames is true, first name
     * components are dropped unless they are the last component.
     *
     * @param termForm
     * @param stripFirstNames Whether to ignore first names.
     * @return The normalized components of the person name.
     */
    public List<NormalizedAndOrigForm> getNormalizedComponentsPersonName(String termForm, boolean stripFirstNames) {
        List<String> components = dict.componentizePersonNames(termForm, false);
        return getNormalizedComponentsPersonName(components, stripFirstNames);
    }

    /**
     * Normalize the components of a person name. If stripFirstNames is true, first name components are dropped unless
     * they are the last component.
     *
     * @param components The person name components
     * @param stripFirstNames Whether to ignore first names.
     * @return The normalized components of the person name.
     */
    private List<NormalizedAndOrigForm> getNormalizedComponentsPersonName(List<String> components, boolean stripFirstNames) {
        List<NormalizedAndOrigForm> normalizedComps = new ArrayList<>();

        for (int i = 0; i < components.size(); i++) {
            String component = components.get(i);
            // If stripFirstNames is true, do not add a first name component, unless it is the last component.
            if (!(stripFirstNames && dict.isFirstName(component) && (i < components.size() - 1))) {
                if (STRIP_DIACRITICS) {
                    component = dict.stripDiacritics(component);
                }
                // Person components are not normalized through links; the original and normalized
                // forms are the same string.
                normalizedComps.add(new NormalizedAndOrigForm(component, component));
            }
        }
        return normalizedComps;
    }

    /**
     * Return the list of normalized components corresponding to the original term components
     *
     * @param termComponents The term components
     * @param termTypeName   The name of the term type if known, or "" or null.
     * @param useDerivation  Use derivation; only for unithems, false should be passed.
     * @param useSpellCorrection Whether to apply spell correction
     * @return A list of normalized components.
     */
    public List<NormalizedAndOrigForm> getNormalizedComponents(List<String> termComponents, String termTypeName,
            boolean useDerivation, boolean useSpellCorrection) {
        if (termTypeName != null && termTypeName.equals(PERSON_TYPENAME)) {
            return getNormalizedComponentsPersonName(termComponents, personGrouping);
        }

        return getNormalizedComponents(termComponents, useDerivation, useSpellCorrection);
    }

    /**
     * Return the list of normalized components corresponding to the original term components
     *
     * @param termComponents The term components
     * @param useDerivation  Use derivation (e.g., false for unithems)
     * @param useSpellCorrection Whether to apply spell correction
     * @return A list of normalized components.
     */
    public List<NormalizedAndOrigForm> getNormalizedComponents(List<String> termComponents, boolean useDerivation,
            boolean useSpellCorrection) {
        List<NormalizedAndOrigForm> normalizedComps = new ArrayList<>();

        // When HANDLE_TERM_COMPONENTS_AS_SET is set, repeated components are only processed once.
        Collection<String> components = termComponents;
        if (HANDLE_TERM_COMPONENTS_AS_SET) {
            // A set drops repeated components but loses their order. For terms longer than
            // numberOfPlainPermutedWords, which are not sorted afterwards, the key order then
            // follows the set's iteration order.
            components = new HashSet<>(termComponents);
        }

        for (String termComp : components) {
            Collection<String> subcomps = getSubComponents(termComp);
            if (subcomps == null) {
                // Components without subcomponents are normalized in a single pass.
                String normalizedComp = getNormalizedComponent(termComp, useDerivation, useSpellCorrection);

                // Stripping is repeated after lookup because the target forms of the links may
                // still carry diacritics.
                if (STRIP_DIACRITICS) {
                    normalizedComp = dict.stripDiacritics(normalizedComp);
                }

                normalizedComps.add(new NormalizedAndOrigForm(termComp, normalizedComp));
            } else {
                for (String subcomp : subcomps) {
                    // Subcomponents always use derivation, even when the parent term is a uniterm.
                    String normalizedComp = getNormalizedComponent(subcomp, /* useDerivation */true, useSpellCorrection);
                    if (STRIP_DIACRITICS) {
                        normalizedComp = dict.stripDiacritics(normalizedComp);
                    }

                    // Every subcomponent records the whole parent component as its original form.
                    normalizedComps.add(new NormalizedAndOrigForm(termComp, normalizedComp));
                }
            }
        }
        return normalizedComps;
    }

    /**
     * Lemmatise a (potentially multi-word) expression, using the dictionary.
     * This does not do any grouping/linking.
     *
     * @param term The term to lemmatise.
     * @return The lemmatised expression.
     */
    public String lemmatiseFromDictionary(String term) {
        StringBuilder sb = new StringBuilder();

        int i = 0;
        for (String componentForm : dict.tokenize(term)) {
            // The counter starts at 0, so only tokens after the first are preceded by a space.
            if (i++ > 0) {
                sb.append(' ');
            }
            sb.append(dict.getLemma(componentForm));
        }

        return sb.toString();
    }

    /**
     * Lemmatise a (potentially multi-word) expression, using lemmatisation links, and keeping the form otherwise.
     * This does not do any grouping, but it does use linking.
     *
     * @param term The term to lemmatise.
     * @return The lemmatised expression.
     */
    public String lemmatiseFromCorpus(String term) {
        StringBuilder sb = new StringBuilder();

        int i = 0;
        for (String componentForm : dict.tokenize(term)) {
            if (i++ > 0) {
                sb.append(' ');
            }
            // Derivation is off here, so only misspelling and hasBase links can change a token.
            sb.append(getNormalizedComponent(componentForm, false, true));
        }
        return sb.toString();
    }
    
    /**
     * Lemmatise a (potentially multi-word) expression, using lemmatisation links, and falling back to the dictionary.
     * This does not do any grouping, but it does use linking.
     *
     * @param term The term to lemmatise.
     * @return The lemmatised expression.
     */
    public String lemmatiseFromCorpusOrDictionary(String term) {
        StringBuilder sb = new StringBuilder();

        int i = 0;
        for (String componentForm : dict.tokenize(term)) {
            if (i++ > 0) {
                sb.append(' ');
            }
            String normalizedComp = getNormalizedComponent(componentForm, false, false);
            // Any change counts, including one caused only by diacritic stripping. Only a form
            // left exactly as it was falls back to the dictionary lemma.
            if (!normalizedComp.equals(componentForm)) {
                sb.append(normalizedComp);
            } else {
                sb.append(dict.getLemma(componentForm));
            }
        }
        return sb.toString();
    }

    /**
     * Return the normalized form of a term component using the misspelling, lead and base maps, depending on the parameters.
     * When derivation is used, hasLead is tried before hasBase.
     *
     * @param component      The component to be normalized.
     * @param useDerivation  Use derivation. For unithems, false should be passed.
     * @param useSpellCorrection Whether to apply spell correction
     * @return The normalized component form.
     */
    private String getNormalizedComponent(String component, boolean useDerivation, boolean useSpellCorrection) {
        String word = component;

        if (STRIP_DIACRITICS) {
            word = dict.stripDiacritics(component);
        }

        String correctlySpelledForm = word;
        // Spell correction is applied before the lead and base maps.
        if (isSpellCorrectionEnabled && useSpellCorrection) {
            // The misspelling map is looked up with the diacritic-stripped form, and a single
            // correction is applied, never a chain.
            correctlySpelledForm = misspelling_OF.get(word);
            if (correctlySpelledForm == null) {
                correctlySpelledForm = word;
            }
        }

        String leadComp = null;
        if (useDerivation) {
            // If we have a 'hasLead(B,A)' link, derive A from B.
            leadComp = has_LEAD.get(correctlySpelledForm);

            // If no hasLead(B,A) link was found, use the base of B, otherwise use the base of A if there is one.
            if (leadComp == null) {
                leadComp = has_BASE.get(correctlySpelledForm);
            } else {
                String leadCompBase = has_BASE.get(leadComp);
                if (leadCompBase != null) {
                    leadComp = leadCompBase;
                }
            }
        } else {
            // Without derivation, hasLead links are ignored and only hasBase applies.
            leadComp = has_BASE.get(correctlySpelledForm);
        }

        if (leadComp == null) {
            // With no link, the spelling-corrected form is returned. It was already stripped of
            // diacritics when STRIP_DIACRITICS is set.
            leadComp = correctlySpelledForm; // no need to strip the diacritics again, if originally done.
        }

        return leadComp;
    }

    /**
     * Get the subcomponents pointed to via "hasComponentsJoin" and "hasComponentsSplit" links.
     *
     * @param component
     * @return The list of subcomponents, or null
     */
    private Collection<String> getSubComponents(String component) {
        // A hasComponentsJoin link takes precedence over a hasComponentsSplit link for the same
        // component.
        String subcomponentStr = has_COMPONENTS_JOIN.get(component);
        if (subcomponentStr == null) {
            subcomponentStr = has_COMPONENTS_SPLIT.get(component);
            if (subcomponentStr == null) {
                return null;
            }
        }

        List<String> tokens = dict.tokenize(subcomponentStr);
        // In set mode, repeated subcomponents collapse and their order is not kept.
        return HANDLE_TERM_COMPONENTS_AS_SET ? new HashSet<>(tokens) : tokens;
    }

    /**
     * Add a link (derivation or equivalence) for the given link type ("hasBase", "misspellingOf", etc.).
     *
     * @param srcComp  The component that will be mapped to something simpler.
     * @param linkType The normalization type of the link to be added.
     * @param trgComp  The component from which the normalized form is derived.
     * @return Always false.
     */
    private boolean addLink(String srcComp, LinkType linkType, String trgComp) {
        Map<String, String> map = getMap(linkType);
        // These checks run only when assertions are enabled.
        assert !MorphoUtils.isRich(srcComp);
        assert !MorphoUtils.isRich(trgComp);
        // A later link with the same source and type replaces the earlier one. Each link type must
        // be one of the five that getMap returns a map for.
        map.put(srcComp, trgComp);
        return false;
    }

    /**
     * After all links have been read, remove misspellings that duplicate a hasBase or hasLead link in either direction
     * (e.g., "chairs" misspellingOf "chair" when "chairs" has_BASE "chair").
     */
    private void cleanupMispellings() {
        Set<String> toRemove = new HashSet<>();
        for (Map.Entry<String, String> keyVal : misspelling_OF.entrySet()) {
            String mispelling = keyVal.getKey();
            String correctForm = keyVal.getValue();

            // A pair counts as a duplicate in either direction, so "chair" misspellingOf "chairs"
            // is removed as well when "chairs" hasBase "chair".
            if (containsPair(has_BASE, mispelling, correctForm)	|| containsPair(has_LEAD, mispelling, correctForm)) {
                toRemove.add(mispelling);
            }
        }

        // Keys are removed after the loop so the map is not modified while its entries are being
        // iterated.
        for (String key : toRemove) {
            misspelling_OF.remove(key);
        }
    }

    /**
     * Does this map contain one of the pairs of Key => value or "value => key".
     *
     * @param map
     * @param key
     * @param value
     * @return
     */
    private boolean containsPair(Map<String, String> map, String key, String value) {
        // Either lookup may miss, so both results are checked for null before comparing.
        String val2 = map.get(key);
        if (val2 != null) {
            if (val2.equals(value)) {
                return true;
            }
        }
        String key2 = map.get(value);
        if (key2 != null) {
            if (key2.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the relevant map for the given type of link.
     *
     * @param linkType The type of link.
     * @return The associated normalization map, where keys are linked to values, or null for other link types.
     */
    private Map<String, String> getMap(LinkType linkType) {
        if (linkType == LinkType.HAS_BASE) {
            return has_BASE;
        } else if (linkType == LinkType.MISSPELLING_OF) {
            return misspelling_OF;
        } else if (linkType == LinkType.HAS_COMPONENTS_SPLIT) {
            return has_COMPONENTS_SPLIT;
        } else if (linkType == LinkType.HAS_COMPONENTS_JOIN) {
            return has_COMPONENTS_JOIN;
        } else if (linkType == LinkType.HAS_LEAD) {
            return has_LEAD;
        } else {
            // load cannot accept link types that reach this branch, since addLink puts into the
            // returned map.
            return null;
        }
    }
}
