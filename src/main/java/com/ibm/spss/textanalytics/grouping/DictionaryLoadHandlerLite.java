/*
 * Parses a language's Lite morphological resource with SAX and writes everything it reads straight
 * into the Dictionary passed to the constructor. startElement takes the attributes of a group
 * (link type, role) and starts a text buffer, characters fills that buffer, and endElement splits
 * it into trimmed, non-blank lines and routes them by element. Suffix rules go into the remove/add
 * maps and length maxima, lexGroup lines into word sets or link maps, and each variationRules body
 * into a new VariationRules appended to the dictionary's list. Per-group state lives in the
 * linkType, role and text fields, which are reset as each group opens or closes.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytic.ResourceProviderException;
import com.ibm.spss.textanalytic.ResourceProviderMorpho;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that fills the given Dictionary from the "SPSSML Lite" morphological resource of
 * a language, morpho/morpho_&lt;lang&gt;.xml on the class path. The Lite format keeps the groups of
 * the full SPSSML resource (see DictionaryLoadHandler), without the type and term ids: each group
 * holds its entries as text, one per line, a pair being written "source,target".
 * <pre>
 * &lt;spssmlLite lang="en"&gt;
 *   &lt;defGroup type="HAS_BASE"&gt;      remove,add suffix rules (also DERIVED_FROM)
 *   ies,y
 *   &lt;/defGroup&gt;
 *   &lt;lexGroup role="LINKS" type="HAS_BASE"&gt;   lexical exceptions: HAS_BASE (inflected,base),
 *   mice,mouse                                 DERIVED_FROM (derived,root), HAS_NO_RELATION (antilinks)
 *   &lt;/lexGroup&gt;
 *   &lt;lexGroup role="IGNORABLE_COMPONENTS"&gt;     word lists, one word a line (roles below)
 *   of
 *   &lt;/lexGroup&gt;
 *   &lt;variationRules&gt;                         one list of variation rules (see VariationRules)
 *   $* $a =&gt; $* $a~
 *   &lt;/variationRules&gt;
 * &lt;/spssmlLite&gt;
 * </pre>
 */
public class DictionaryLoadHandlerLite extends DefaultHandler {

	/**
	 * The word-list roles of lexGroup, and LINKS for the lexical exceptions.
	 */
	enum Role {
		IGNORABLE_COMPONENTS,
		IGNORABLE_COMPONENTS_PERSON_NAMES,
		UNINCLUDER_COMPONENTS,
		UNBREAKABLE_COMPONENTS,
		UNUSEABLE_COMPONENTS,
		CATEGORY_STOP_TERMS,
		LINK_MORPHEMES,
		INVARIANT_TERMS,
		DEINFLECTION_INVARIANT_TERMS,
		INVARIANT_SUFFIXES,
		PREFIXES,
		VARIATION_RULE_PROCLITICS,
		VARIATION_RULE_ENCLITICS,
		GROUPING_PROCLITICS,
		GROUPING_ENCLITICS,
		LINKS
	}

	/**
	 * Local names of the accepted elements; the constant names must match the XML spelling
	 * exactly, since valueOf is applied to localName.
	 */
	enum ElementName { spssmlLite, defGroup, lexGroup, variationRules }

	private Dictionary dict;
	/**
	 * Link type of the current defGroup or lexGroup; null for a lexGroup without a type attribute.
	 */
	private LinkType linkType = null;
	private Role role = null;
	/**
	 * Text of the current group; null outside defGroup, lexGroup and variationRules, so text
	 * between groups is dropped.
	 */
	private StringBuilder text = null;

	public DictionaryLoadHandlerLite(Dictionary dictionary) {
		dict = dictionary;
	}

	/**
	 * Load the SPSSML Lite resource of the given language.
	 * @param lang language of the dictionary
	 * @throws GrouperException if the resource is missing or cannot be read
	 */
	public void loadFromSPSSML_Lite(Language lang) throws GrouperException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser fill localName, which startElement and endElement
		// hand to ElementName.valueOf.
		spf.setNamespaceAware(true);
		BufferedReader reader = null;
		try {
			try {
				InputStream spssmlDictionary = ResourceProviderMorpho.getMorpho(lang);
				// The stream is decoded as UTF-8 through a Reader, so any encoding named in the
				// XML declaration is not used for decoding.
				reader = new BufferedReader(new InputStreamReader(spssmlDictionary, "UTF-8"));
				SAXParser saxParser = spf.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				// Resolution of external general and parameter entities is turned off, so the
				// parse reads only this stream.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xmlReader.setContentHandler(this);
				xmlReader.parse(new InputSource(reader));
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		} catch (ParserConfigurationException e) {
			throw new GrouperException("Error while loading morpho resources", e);
		} catch (SAXException e) {
			throw new GrouperException("Error while loading morpho resources", e);
		} catch (ResourceProviderException e) {
			throw new GrouperException("Error while loading morpho resources", e);
		} catch (IllegalArgumentException e) {
			throw new GrouperException("Error while loading morpho resources", e);
		} catch (IOException e) {
			throw new GrouperException("Error while loading morpho resources", e);
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Any element whose local name is not an ElementName constant makes valueOf throw
		// IllegalArgumentException, aborting the load.
		switch (ElementName.valueOf(localName)) {
		case spssmlLite:
			// The lang attribute must spell a Language constant name exactly, case included.
			dict.m_languageCode = Language.valueOf(atts.getValue("lang"));
			break;
		case defGroup:
			// Any LinkType is accepted here, but at the end tag only HAS_BASE and DERIVED_FROM
			// lines are stored; other types are skipped silently.
			linkType = LinkType.valueOf(atts.getValue("type"));
			text = new StringBuilder();
			break;
		case lexGroup:
			role = Role.valueOf(atts.getValue("role"));
			String type = atts.getValue("type");
			// Resetting to null keeps a lexGroup without a type from inheriting the previous
			// group's type; addLink then rejects a typeless LINKS group.
			linkType = type == null ? null : LinkType.valueOf(type);
			text = new StringBuilder();
			break;
		case variationRules:
			text = new StringBuilder();
			break;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one group's text in several chunks, so they are appended.
		if (text != null)
			text.append(ch, start, length);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		switch (ElementName.valueOf(localName)) {
		case defGroup:
			// Each line must hold a comma; pair throws otherwise, aborting the load.
			for (String line : lines()) {
				String[] pair = pair(line);
				// HAS_BASE rules pass inflection=true so they also raise the inflection maxima.
				if (linkType == LinkType.HAS_BASE)
					addRule(pair[0], pair[1], dict.remove2add_HAS_BASE, dict.add2remove_HAS_BASE, true);
				else if (linkType == LinkType.DERIVED_FROM)
					addRule(pair[0], pair[1], dict.remove2add_DERIVED_FROM, dict.add2remove_DERIVED_FROM, false);
			}
			break;
		case lexGroup:
			handleLexGroup();
			break;
		case variationRules:
			// Each variationRules element becomes its own VariationRules list, appended in
			// document order.
			VariationRules rules = new VariationRules(dict);
			for (String line : lines()) {
				rules.addRule(line);
			}
			dict.variationRuleLists.add(rules);
			break;
		default:
			break;
		}
		// Cleared after every end tag, including spssmlLite's, so no text carries into the next
		// group.
		text = null;
	}

	private List<String> lines() {
		List<String> lines = new ArrayList<String>();
		// Splits on LF or CRLF, trims each line and drops blank ones, so indentation and empty
		// lines are ignored: "\n  ies,y\n" gives ["ies,y"].
		for (String line : text.toString().split("\\r?\\n")) {
			line = line.trim();
			if (!line.isEmpty())
				lines.add(line);
		}
		return lines;
	}

	/**
	 * "source,target" -> {source, target}; the target may be empty.
	 */
	private static String[] pair(String line) {
		// Only the first comma splits: "a,b,c" gives {"a", "b,c"}, and "ies," gives {"ies", ""}.
		int iComma = line.indexOf(',');
		if (iComma < 0)
			throw new IllegalArgumentException("Expected 'source,target': " + line);
		return new String[] { line.substring(0, iComma).trim(), line.substring(iComma + 1).trim() };
	}

	/**
	 * A suffix rule: the inflected (or derived) form ends with remove, its base (or root) with add.
	 */
	private void addRule(String remove, String add, Map<String, List<String>> remove2add,
			Map<String, List<String>> add2remove, boolean inflection) {
		// The rule is recorded both ways: remove2add lists the adds of each removed suffix,
		// add2remove the removes of each added suffix; lists keep repeats, so a repeated line is
		// stored twice.
		List<String> adds = remove2add.get(remove);
		if (adds == null) {
			adds = new ArrayList<String>();
			remove2add.put(remove, adds);
		}
		adds.add(add);
		List<String> removes = add2remove.get(add);
		if (removes == null) {
			removes = new ArrayList<String>();
			add2remove.put(add, removes);
		}
		removes.add(remove);

		// The general maxima cover both rule kinds: after the rule ies,y, m_maxAddLength is at
		// least 1 and m_maxRetractLength at least 3.
		dict.m_maxAddLength = Math.max(dict.m_maxAddLength, add.length());
		dict.m_maxRetractLength = Math.max(dict.m_maxRetractLength, remove.length());
		if (inflection) {
			dict.m_maxAddLength_HAS_BASE = Math.max(dict.m_maxAddLength_HAS_BASE, add.length());
			// For inflection the suffix maximum takes the longer side of the rule: 3 for ies,y.
			dict.m_maxInflSuffixLength = Math.max(dict.m_maxInflSuffixLength, Math.max(add.length(), remove.length()));
		} else {
			dict.m_maxAddLength_DERIVED_FROM = Math.max(dict.m_maxAddLength_DERIVED_FROM, add.length());
		}
	}

	private void handleLexGroup() {
		// LINKS lines are source,target pairs; every other role is a plain word list.
		if (role == Role.LINKS) {
			for (String line : lines()) {
				String[] pair = pair(line);
				addLink(pair[0], pair[1]);
			}
			return;
		}
		// The HashSet drops repeated lines within the group before they reach the dictionary.
		Set<String> words = new HashSet<String>(lines());
		switch (role) {
		case IGNORABLE_COMPONENTS:
			dict.m_ignorableComponents.addAll(words);
			break;
		case IGNORABLE_COMPONENTS_PERSON_NAMES:
			dict.m_ignorableComponentsPersonNames.addAll(words);
			break;
		case UNINCLUDER_COMPONENTS:
			dict.m_unincluderComponents.addAll(words);
			break;
		case UNBREAKABLE_COMPONENTS:
			dict.m_unbreakableComponents.addAll(words);
			break;
		case UNUSEABLE_COMPONENTS:
			dict.m_unusableComponents.addAll(words);
			break;
		case CATEGORY_STOP_TERMS:
			dict.m_categoryStopTerms.addAll(words);
			break;
		case LINK_MORPHEMES:
			dict.m_linkComponents.addAll(words);
			break;
		case INVARIANT_TERMS:
			dict.m_invariantTerms.addAll(words);
			break;
		case DEINFLECTION_INVARIANT_TERMS:
			dict.m_deinflectionInvariantTerms.addAll(words);
			break;
		case INVARIANT_SUFFIXES:
			dict.m_invariantSuffixes.addAll(words);
			// The invariant suffix maximum is raised to the length of the group's longest suffix.
			for (String suffix : words) {
				dict.m_maxInvariantSuffixLength = Math.max(dict.m_maxInvariantSuffixLength, suffix.length());
			}
			break;
		case PREFIXES:
			dict.prefixes.addAll(words);
			break;
		case VARIATION_RULE_PROCLITICS:
			dict.getVariationRuleProClitics().addAll(words);
			break;
		case VARIATION_RULE_ENCLITICS:
			dict.getVariationRuleEnClitics().addAll(words);
			break;
		case GROUPING_PROCLITICS:
			dict.getGroupingProClitics().addAll(words);
			break;
		case GROUPING_ENCLITICS:
			dict.getGroupingEnClitics().addAll(words);
			break;
		default:
			break;
		}
	}

	/**
	 * A lexical exception, as DictionaryLoadHandler stores a tv pair.
	 */
	private void addLink(String src, String trg) {
		if (linkType == null)
			throw new IllegalArgumentException("lexGroup LINKS without type");
		switch (linkType) {
		case DERIVED_FROM:
			// DERIVED_FROM is indexed both ways: links_DERIVED_FROM maps a derived word to its
			// roots and links_DERIVES a root to its derived words, each as a set, so repeats
			// collapse.
			Set<String> derivesFrom = dict.links_DERIVED_FROM.get(src);
			if (derivesFrom == null) {
				derivesFrom = new HashSet<String>();
				dict.links_DERIVED_FROM.put(src, derivesFrom);
			}
			derivesFrom.add(trg);
			Set<String> derives = dict.links_DERIVES.get(trg);
			if (derives == null) {
				derives = new HashSet<String>();
				dict.links_DERIVES.put(trg, derives);
			}
			derives.add(src);
			break;
		case HAS_BASE:
			// HAS_BASE keeps one base per inflected form but a set of inflected forms per base:
			// mice,mouse maps mice to mouse and mouse to {mice}.
			dict.deinflectionExceptions_HAS_BASE.put(src, trg);
			Set<String> infls = dict.deinflectionExceptions_HAS_INFL.get(trg);
			if (infls == null) {
				infls = new HashSet<String>();
				dict.deinflectionExceptions_HAS_INFL.put(trg, infls);
			}
			infls.add(src);
			break;
		case HAS_NO_RELATION:
			dict.addAntiLink(src, trg);
			break;
		// Any other link type in a LINKS group aborts the load.
		default:
			throw new IllegalArgumentException("Unexpected link type in lexGroup LINKS: " + linkType);
		}
	}
}
