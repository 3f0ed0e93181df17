/*
 * Reads the SPSSML morphological dictionary for a language through a SAX parse and fills the given
 * Dictionary with ignorable components, derivation and inflection links, anti-links and remove/add
 * rewrite rules. Each SAX callback dispatches on the element's local name to a handler that reads
 * or updates the shared State. Type elements fill id2name with type names, and tm elements add
 * term forms to it. Later defGroup, lexGroup and tv elements resolve their ids through that map,
 * so the definitions must come before the elements that use them. A def element gathers its val
 * children, and its end tag turns them into one rule.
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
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

public class DictionaryLoadHandler extends DefaultHandler {

	/**
	 * When true, the lexGroup tags and each tv's "src,trg" pair are echoed to standard output
	 * while loading, which gives a lite text dump of the links.
	 */
	public static boolean CONVERT_SPSSML_2_LITE = false;

	/**
	 * A lexGroup's role attribute must spell one of these constants exactly, because Role.valueOf
	 * maps it; handleTm acts only on IGNORABLE_COMPONENTS, LINK_TERMS and LINKS.
	 */
	private enum Role {
		IGNORABLE_COMPONENTS,
		UNINCLUDER_COMPONENTS,
		UNBREAKABLE_COMPONENTS,
		UNUSEABLE_COMPONENTS,
		CATEGORY_STOP_TERMS,
		LINK_TERMS,
		LINK_PATTERNS,
		LINK_MORPHEMES,
		LINKS
	};

	//~ Field ==================================================================================================

	private class State {
		LinkType linkType = null;
		Role role = null;
		String srcVal = null;
		String trgVal = null;

		/**
		 * Type ids and term ids share this one map, so a later put with the same id replaces the
		 * earlier name.
		 */
		Map<String, String> id2name = new HashMap<>();
	}

	private State m_state = new State();
	private Deque<String> m_stack = new ArrayDeque<>();
	private Dictionary dict;


	//~ Constructor ============================================================================================

	public DictionaryLoadHandler (Dictionary dictionary) {
		dict = dictionary;
	}


	//~ Processing =============================================================================================

	/**
	 * Load the SpssML resources of the given language.
	 * @param lang language of the SPSSML dictionary
	 * @throws GrouperException
	 */
	public void loadFromSPSSML(Language lang) throws GrouperException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		BufferedReader reader;

		try {
			reader = null;

			try {
				//get dictionary from Morpho (jar)
				InputStream spssmlDictionary = ResourceProviderMorpho.getMorpho(lang);
				// The resource is decoded as UTF-8 whatever the XML declaration says, since the
				// parser is given a character reader.
				reader = new BufferedReader(new InputStreamReader(spssmlDictionary, "UTF-8"));
				SAXParser saxParser = spf.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Because the content handler is this object, every parse callback writes straight
				// into dict.
				xmlReader.setContentHandler(this);
				xmlReader.parse(new InputSource(reader));
			} catch (ParserConfigurationException e) {
				throw new GrouperException("Error while loading morpho resources", e);
			} catch (SAXException e) {
				throw new GrouperException("Error while loading morpho resources", e);
			} catch (ResourceProviderException e) {
				throw new GrouperException("Error while loading morpho resources", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		} catch (IOException e) {
			// The outer catch also covers an IOException thrown by reader.close in the finally
			// block.
			throw new GrouperException("Error while loading morpho resources", e);
		}
	}

	/**
	 * For example, type id "t1" with name "HAS_BASE" lets a later group whose type attribute is
	 * "t1" resolve to LinkType.HAS_BASE.
	 */
	private void handleType(Attributes atts) {
		int iId = atts.getIndex("" , "id");
		int iName = atts.getIndex("" , "name");

		String typeName = atts.getValue(iName);

		m_state.id2name.put(atts.getValue(iId), typeName);
	}

	private void handleSpssml(Attributes atts) {
		int iLang = atts.getIndex("" , "lang");
		String lang = atts.getValue(iLang);
		// The lang attribute must match a Language constant exactly, otherwise valueOf throws
		// IllegalArgumentException.
		dict.m_languageCode = Language.valueOf(lang);
	}

	private void handleDefGroup(Attributes atts) {
		int iTypeId = atts.getIndex("" , "types");
		// The whole types attribute is looked up as one id, and the name it maps to must be a
		// LinkType constant.
		String linkTypeName = m_state.id2name.get(atts.getValue(iTypeId));
		m_state.linkType = LinkType.valueOf(linkTypeName);

		// Clears any values left over from before, so the first def in the group starts empty.
		m_state.srcVal = null;
		m_state.trgVal = null;
	}

	private void handleLexGroup(Attributes atts) {
		int iTypeId = atts.getIndex("" , "type");
		String linkTypeName = m_state.id2name.get(atts.getValue(iTypeId));
		m_state.linkType = LinkType.valueOf(linkTypeName);

		int iRole = atts.getIndex("" , "role");
		String roleName = atts.getValue(iRole);
		m_state.role = Role.valueOf(roleName);

		if (CONVERT_SPSSML_2_LITE) {
			System.out.println("<lexGroup role=\""+roleName+"\">");
		}
	}

	private void handleTm(Attributes atts) {
		int iF = atts.getIndex("" , "f");
		String form = atts.getValue(iF);

		int iId = atts.getIndex("" , "id");
		String id = atts.getValue(iId);

		// The role must already be set by an enclosing lexGroup, because a switch on a null enum
		// throws NullPointerException.
		switch (m_state.role) {
		case IGNORABLE_COMPONENTS:
			dict.getIgnorableComponents().add(form);
			break;
		case LINK_TERMS:
			m_state.id2name.put(id, form);
			break;
		case LINKS:
			m_state.id2name.put(id, form);
			break;
		default:
			break;
		}
	}

	private void handleTv(Attributes atts) {
		int iTs = atts.getIndex("" , "ts");
		String ts = atts.getValue(iTs);

		// ts holds two ids split by whitespace, for example "12 34", which gives src = name of id
		// 12 and trg = name of id 34; any other count skips the element.
		String[] ids = ts.split("\\s");
		if (ids.length != 2) {
			return;
		}

		String src = m_state.id2name.get(ids[0]);
		String trg = m_state.id2name.get(ids[1]);

		switch (m_state.linkType) {
		case DERIVED_FROM:
			// Derivation is stored both ways: src maps to the set of forms it derives from, and
			// trg maps to the set of forms derived from it.
			Set<String> derivesFrom = dict.links_DERIVED_FROM.get(src);
			if (derivesFrom == null) {
				derivesFrom = new HashSet<>();
				dict.links_DERIVED_FROM.put(src, derivesFrom);
			}
			derivesFrom.add(trg);

			Set<String> derives = dict.links_DERIVES.get(trg);
			if (derives == null) {
				derives = new HashSet<>();
				dict.links_DERIVES.put(trg, derives);
			}
			derives.add(src);
			break;

		case HAS_BASE:
			// Each inflected form keeps one base, since put overwrites it, while the inverse map
			// keeps every inflection of a base.
			dict.deinflectionExceptions_HAS_BASE.put(src, trg);

			Set<String> infls = dict.deinflectionExceptions_HAS_INFL.get(trg);
			if (infls == null) {
				infls = new HashSet<>();
				dict.deinflectionExceptions_HAS_INFL.put(trg, infls);
			}
			infls.add(src);
			break;

		case HAS_NO_RELATION:
			dict.addAntiLink(src, trg);
			break;
		default:
			break;
		}

		if (CONVERT_SPSSML_2_LITE) {
			System.out.println(src+","+trg);
		}
	}

	private void handleVal(Attributes atts) {
		int iV = atts.getIndex("" , "v");
		String val = atts.getValue(iV);

		// The first val becomes srcVal; the second, and any later one, goes to trgVal, so a third
		// val overwrites the second.
		if (m_state.srcVal == null) {
			m_state.srcVal = val;
		} else {
			m_state.trgVal = val;
		}
	}

	/**
	 * Resets the values so that vals from a previous def cannot join this one.
	 */
	private void handleDef() {
		m_state.srcVal = null;
		m_state.trgVal = null;
	}

	private void handleDef_END() {
		// Only DERIVED_FROM and HAS_BASE defs make rules; a def with fewer than two vals is
		// dropped inside the add methods.
		if (m_state.linkType == LinkType.DERIVED_FROM) {
			addDerivedFrom(m_state.srcVal, m_state.trgVal);
		} else if (m_state.linkType == LinkType.HAS_BASE) {
			addHasBase(m_state.srcVal, m_state.trgVal);
		}

		m_state.srcVal = null;
		m_state.trgVal = null;
	}

	/**
	 * Records the rule in both directions in lists, so a repeated pair is added again. For
	 * example, remove "ation" with add "e" raises m_maxAddLength to at least 1 and
	 * m_maxRetractLength to at least 5.
	 */
	private void addDerivedFrom(String remove, String add) {
		if (remove == null || add == null) {
			return;
		}

		if (add.length() > dict.m_maxAddLength) {
			dict.m_maxAddLength = add.length();
		}

		if (add.length() > dict.m_maxAddLength_DERIVED_FROM) {
			dict.m_maxAddLength_DERIVED_FROM = add.length();
		}

		if (remove.length() > dict.m_maxRetractLength) {
			dict.m_maxRetractLength = remove.length();
		}

		List<String> adds = dict.remove2add_DERIVED_FROM.get(remove);
		if (adds == null) {
			adds = new ArrayList<>();
			dict.remove2add_DERIVED_FROM.put(remove, adds);
		}
		adds.add(add);

		List<String> removes = dict.add2remove_DERIVED_FROM.get(add);
		if (removes == null) {
			removes = new ArrayList<>();
			dict.add2remove_DERIVED_FROM.put(add, removes);
		}
		removes.add(remove);

		return;
	}

	/**
	 * Works like addDerivedFrom for HAS_BASE, but does not update m_maxRetractLength.
	 */
	private void addHasBase(String remove, String add) {
		if (remove == null || add == null) {
			return;
		}

		if (add.length() > dict.m_maxAddLength) {
			dict.m_maxAddLength = add.length();
		}

		if (add.length() > dict.m_maxAddLength_HAS_BASE) {
			dict.m_maxAddLength_HAS_BASE = add.length();
		}

		// Called only from handleDef_END with srcVal and trgVal, so these lookup keys hold the
		// same strings as remove and add.
		List<String> adds = dict.remove2add_HAS_BASE.get(m_state.srcVal);
		if (adds == null) {
			adds = new ArrayList<>();
			dict.remove2add_HAS_BASE.put(remove, adds);
		}
		adds.add(add);

		List<String> removes = dict.add2remove_HAS_BASE.get(m_state.trgVal);
		if (removes == null) {
			removes = new ArrayList<>();
			dict.add2remove_HAS_BASE.put(add, removes);
		}
		removes.add(remove);

		return;
	}


	//~ Methods ================================================================================================

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	/**
	 * The constants are spelled like the element local names so that valueOf maps each name
	 * directly. The namespace-aware parser passes the name without a prefix.
	 */
	enum ElementName { def, defGroup, lexGroup, spssml, textService, tm, tv, type, types, val };

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// Each push here is matched by the pop in endElement, so the stack mirrors the current
		// element nesting.
		m_stack.push(localName);

		switch (ElementName.valueOf(localName)) {
		case def:
			handleDef();
			break;
		case defGroup:
			handleDefGroup(atts);
			break;
		case lexGroup:
			handleLexGroup(atts);
			break;
		case spssml:
			handleSpssml(atts);
			break;
		case textService:
			break;
		case tm:
			handleTm(atts);
			break;
		case tv:
			handleTv(atts);
			break;
		case type:
			handleType(atts);
			break;
		case types:
			break;
		case val:
			handleVal(atts);
			break;
		default:
			System.err.println("Error: unhandled element:" + localName);
			System.exit(1);
			break;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		m_stack.pop();

		// Only the end of a def does work: it turns the gathered vals into a rule and clears them.
		switch (ElementName.valueOf(localName)) {
		case def:
			handleDef_END();
			break;
		case lexGroup:
			if (CONVERT_SPSSML_2_LITE) {
				System.out.println("</lexGroup>");
			}
			break;
		default:
			break;
		}
	}


	//~ Main ===================================================================================================

	public static void main(String [ ] args) {
		// Only builds an English Dictionary and prints any GrouperException it throws.
		try {
			new Dictionary(Language.en);
		} catch (GrouperException e) {
			e.printStackTrace();
		}
	}
}
