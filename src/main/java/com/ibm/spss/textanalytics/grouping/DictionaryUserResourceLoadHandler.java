/*
 * Streams a user resource through SAX and copies only two kinds of entries into the Dictionary
 * given at construction. The role of the current lexGroup is remembered from its start tag to its
 * end tag. Inside an OPTIONAL_ELEMENTS group each tm form is added at once; inside a
 * FUZZY_GROUPING_EXCEPTIONS group tm forms are indexed by id so that each later tv can turn its id
 * pair back into a form pair for addFuzzyExclude. Ids resolve only against tm elements already
 * read in the same group, so a tv must follow the tm elements it names.
 */
package com.ibm.spss.textanalytics.grouping;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that adds the grouping settings of a user (application) resource SPSSML to a
 * Dictionary: the terms of a lexGroup with role OPTIONAL_ELEMENTS become user optional elements
 * (e.g. "mr" in "mr tom kennedy"), and the tv pairs ts="id1 id2" of a lexGroup with role
 * FUZZY_GROUPING_EXCEPTIONS become fuzzy excludes. Other elements are skipped.
 * <pre>
 * &lt;lexGroup role="OPTIONAL_ELEMENTS"&gt;&lt;tm id="o1" f="bbc"/&gt;&lt;/lexGroup&gt;
 * &lt;lexGroup role="FUZZY_GROUPING_EXCEPTIONS"&gt;&lt;tm id="f1" f="bush"/&gt;&lt;tm id="f2" f="push"/&gt;&lt;tv ts="f1 f2"/&gt;&lt;/lexGroup&gt;
 * </pre>
 */
public class DictionaryUserResourceLoadHandler extends DefaultHandler {

	static final String OPTIONAL_ELEMENTS = "OPTIONAL_ELEMENTS";
	static final String FUZZY_GROUPING_EXCEPTIONS = "FUZZY_GROUPING_EXCEPTIONS";

	private Dictionary dict;
	private String role = null;
	/**
	 * Ids of the current fuzzy-exceptions group mapped to their forms; cleared at each lexGroup
	 * start, so ids never resolve across groups.
	 */
	private Map<String, String> id2form = new HashMap<String, String>();

	public DictionaryUserResourceLoadHandler(Dictionary dictionary) {
		dict = dictionary;
	}

	/**
	 * @param inputStream the user resource SPSSML (UTF-8 unless declared otherwise)
	 * @throws GrouperException if it cannot be read
	 */
	public void loadFromSpssml(InputStream inputStream) throws GrouperException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		try {
			try {
				SAXParser saxParser = spf.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xmlReader.setContentHandler(this);
				// The stream is passed as bytes, so the parser chooses the encoding from a byte
				// order mark or the XML declaration.
				xmlReader.parse(new InputSource(inputStream));
			} finally {
				// The caller's stream is closed here on success and on failure alike.
				inputStream.close();
			}
		} catch (ParserConfigurationException e) {
			throw new GrouperException("Error while loading user resources", e);
		} catch (SAXException e) {
			throw new GrouperException("Error while loading user resources", e);
		} catch (IOException e) {
			throw new GrouperException("Error while loading user resources", e);
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("lexGroup")) {
			role = atts.getValue("role");
			id2form.clear();
		} else if (localName.equals("tm") && role != null) {
			String form = atts.getValue("f");
			// A tm without an f attribute is ignored.
			if (form == null)
				return;
			// Role names match case-insensitively.
			if (role.equalsIgnoreCase(OPTIONAL_ELEMENTS)) {
				dict.addUserOptionalElements(form);
			} else if (role.equalsIgnoreCase(FUZZY_GROUPING_EXCEPTIONS) && atts.getValue("id") != null) {
				id2form.put(atts.getValue("id"), form);
			}
		} else if (localName.equals("tv") && role != null && role.equalsIgnoreCase(FUZZY_GROUPING_EXCEPTIONS)) {
			String ts = atts.getValue("ts");
			// A tv without ts yields no ids; anything but exactly two ids already seen, as in "f1"
			// or "f1 f2 f3", is skipped silently.
			String[] ids = ts == null ? new String[0] : ts.trim().split("\\s+");
			if (ids.length == 2 && id2form.containsKey(ids[0]) && id2form.containsKey(ids[1])) {
				dict.addFuzzyExclude(id2form.get(ids[0]), id2form.get(ids[1]));
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// With the role cleared, tm and tv elements outside a lexGroup are ignored.
		if (localName.equals("lexGroup"))
			role = null;
	}
}
