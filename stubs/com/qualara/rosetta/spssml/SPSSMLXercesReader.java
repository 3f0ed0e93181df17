/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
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
 * Reads an SPSSML document into beans with the JDK's SAX parser. References (td@t, yd@y, tm@l)
 * are resolved once the whole document is parsed, so they may point forward.
 */
public class SPSSMLXercesReader {

	/**
	 * How td@t, yd@y and tm@l refer to their target: IDREF by the id of the tm or type, NAME by
	 * the form of the tm or the name of the type. When the first lookup fails the other is tried.
	 */
	public enum DescriptorRefMode {
		IDREF, NAME
	}

	private final DescriptorRefMode mode;

	/** a reader in IDREF mode */
	public SPSSMLXercesReader() {
		this(DescriptorRefMode.IDREF);
	}

	public SPSSMLXercesReader(DescriptorRefMode mode) {
		this.mode = mode == null ? DescriptorRefMode.IDREF : mode;
	}

	/**
	 * Fills the given bean with the document read from the (already decoded) reader. DTDs and
	 * external entities are not fetched.
	 */
	public void readSPSSML(Reader reader, SPSSMLRawBean bean) throws SPSSMLHelperException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = spf.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			Handler handler = new Handler(bean);
			xmlReader.setContentHandler(handler);
			xmlReader.setEntityResolver(handler);
			xmlReader.parse(new InputSource(reader));
		} catch (ParserConfigurationException e) {
			throw new SPSSMLHelperException(e);
		} catch (SAXException e) {
			throw new SPSSMLHelperException(e);
		} catch (IOException e) {
			throw new SPSSMLHelperException(e);
		}
		resolveReferences(bean);
	}

	/** a new bean for the element name; elements without a bean become plain nodes */
	static SPSSMLBean createBean(String element) {
		if (element.equals("spssml")) return new SPSSMLRawBean();
		if (element.equals("types")) return new SPSSMLTypesBean();
		if (element.equals("type")) return new SPSSMLTypeBean();
		if (element.equals("textService")) return new SPSSMLTextServiceBean();
		if (element.equals("parameters")) return new SPSSMLParametersBean();
		if (element.equals("param")) return new SPSSMLParamBean();
		if (element.equals("val")) return new SPSSMLValBean();
		if (element.equals("lexGroup")) return new SPSSMLLexGroupBean();
		if (element.equals("tm")) return new SPSSMLTermBean();
		if (element.equals("defGroup")) return new SPSSMLDefGroupBean();
		if (element.equals("def")) return new SPSSMLDefBean();
		if (element.equals("textModel")) return new SPSSMLTextModelBean();
		if (element.equals("category")) return new SPSSMLCategoryBean();
		if (element.equals("descriptors")) return new SPSSMLDescriptorsBean();
		if (element.equals("td")) return new SPSSMLTermDescriptorBean();
		if (element.equals("yd")) return new SPSSMLTypeDescriptorBean();
		if (element.equals("sd")) return new SPSSMLWildCardDescriptorBean();
		return new SPSSMLNode(element);
	}

	/** builds the bean tree; the root element fills the given raw bean */
	private static class Handler extends DefaultHandler {
		private final SPSSMLRawBean root;
		private final Deque<SPSSMLBean> beans = new ArrayDeque<SPSSMLBean>();
		private final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();

		Handler(SPSSMLRawBean root) {
			this.root = root;
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			String name = localName == null || localName.isEmpty() ? qName : localName;
			SPSSMLBean bean = beans.isEmpty() ? root : createBean(name);
			for (int i = 0; i < atts.getLength(); i++) {
				bean.attrs.put(atts.getQName(i), atts.getValue(i));
			}
			if (!beans.isEmpty()) {
				beans.peek().addChild(bean);
			}
			beans.push(bean);
			texts.push(new StringBuilder());
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (!texts.isEmpty()) {
				texts.peek().append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			SPSSMLBean bean = beans.pop();
			String text = texts.pop().toString().trim();
			if (!text.isEmpty()) {
				bean.text = text;
			}
		}
	}

	/** every bean of the tree, parents before children */
	static void collect(SPSSMLBean bean, List<SPSSMLBean> all) {
		all.add(bean);
		for (SPSSMLBean child : bean.children()) {
			collect(child, all);
		}
	}

	/**
	 * Resolves td@t and tm@l to terms and yd@y to types, by id or by form/name as the mode says,
	 * the other key second. Forms of lead terms (XT_LEAD_TERMS) win over the same form elsewhere.
	 */
	private void resolveReferences(SPSSMLRawBean bean) {
		List<SPSSMLBean> all = new ArrayList<SPSSMLBean>();
		collect(bean, all);
		Map<String, SPSSMLTermBean> termsById = new HashMap<String, SPSSMLTermBean>();
		Map<String, SPSSMLTermBean> termsByForm = new HashMap<String, SPSSMLTermBean>();
		Map<String, SPSSMLTypeBean> typesById = new HashMap<String, SPSSMLTypeBean>();
		Map<String, SPSSMLTypeBean> typesByName = new HashMap<String, SPSSMLTypeBean>();
		for (SPSSMLBean b : all) {
			if (b instanceof SPSSMLLexGroupBean && ((SPSSMLLexGroupBean) b).getRole().equals("XT_LEAD_TERMS")) {
				for (SPSSMLTermBean tm : ((SPSSMLLexGroupBean) b).getTms()) {
					putFirst(termsByForm, tm.getF(), tm);
				}
			}
		}
		for (SPSSMLBean b : all) {
			if (b instanceof SPSSMLTermBean) {
				SPSSMLTermBean tm = (SPSSMLTermBean) b;
				putFirst(termsById, tm.getId(), tm);
				putFirst(termsByForm, tm.getF(), tm);
			} else if (b instanceof SPSSMLTypeBean) {
				SPSSMLTypeBean type = (SPSSMLTypeBean) b;
				putFirst(typesById, type.getId(), type);
				putFirst(typesByName, type.getName(), type);
			}
		}
		boolean byId = mode == DescriptorRefMode.IDREF;
		for (SPSSMLBean b : all) {
			if (b instanceof SPSSMLTermBean && b.attr("l") != null) {
				String ref = b.attr("l");
				SPSSMLTermBean lead = lookup(ref, byId ? termsById : termsByForm, byId ? termsByForm : termsById);
				if (lead == null) {
					// unknown lead term: a stand-in, so that getL() is never null
					lead = new SPSSMLTermBean();
					lead.setId(ref);
					lead.setF(ref);
				}
				((SPSSMLTermBean) b).lead = lead;
			} else if (b instanceof SPSSMLTermDescriptorBean && b.attr("t") != null) {
				String ref = b.attr("t");
				((SPSSMLTermDescriptorBean) b).t = lookup(ref, byId ? termsById : termsByForm, byId ? termsByForm : termsById);
			} else if (b instanceof SPSSMLTypeDescriptorBean && b.attr("y") != null) {
				String ref = b.attr("y");
				SPSSMLTypeBean type = lookup(ref, byId ? typesById : typesByName, byId ? typesByName : typesById);
				if (type == null) {
					// unknown type: a stand-in, so that getY() is never null
					type = new SPSSMLTypeBean();
					type.setId(ref);
					type.setName(ref);
				}
				((SPSSMLTypeDescriptorBean) b).y = type;
			}
		}
	}

	private static <T> void putFirst(Map<String, T> map, String key, T value) {
		if (key != null && !key.isEmpty() && !map.containsKey(key)) {
			map.put(key, value);
		}
	}

	private static <T> T lookup(String ref, Map<String, T> first, Map<String, T> second) {
		T found = first.get(ref);
		return found != null ? found : second.get(ref);
	}
}
