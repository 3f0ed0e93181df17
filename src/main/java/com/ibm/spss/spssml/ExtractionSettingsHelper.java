/*
 * Reads extractor settings from an XML document into a map keyed by ParamName, using a SAX handler
 * whose callbacks fill the map as the parse runs. loadFromSpssml drives the parse with this object
 * as content handler. startElement and endElement share two fields: a flag that is set while
 * inside the text service named EXTRACTOR, and the parameter currently open. A val element is
 * stored only when both of these hold. getParam then reads the map.
 */
package com.ibm.spss.spssml;

import com.qualara.rosetta.spssml.SPSSMLHelperException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ExtractionSettingsHelper extends DefaultHandler {

	private static final Logger log = Logger
			.getLogger(ExtractionSettingsHelper.class);

	/**
	 * Filled only during parsing and never cleared, so a second load on the same instance adds to
	 * the earlier values and overwrites them; when a param holds several val elements, the last
	 * one wins.
	 */
	Map<ParamName, String> mapParams;

	public enum ParamName {
		Language, MinCharPerExtract, MaxCharPerExtract, TextualUnity, DocumentType, TextEncoding, CheckForValidFileExtensions, GermanFiltering, FrequencyThresHold, UpperCase, ExtractDigitAsAdjectives, ExtractEmailURLs, ExtractNonLingEntities, ExtractUniterms, ExtractPatterns, Normalization, MaxWordLength, EnableCharacterCodesAsStopWords, ListOfCharacterCodesAsStopWords, LexiPack, FuzzyGrouping, FuzzyGroupingMinChar, NumberOfPlainPermutedWords, PersonGrouping, IndexationSettings, TLAOutputMode, TLAOutputFile, TLAHitOnly, ApplyTLA,

	};

	private enum ElementName {
		def, defGroup, lexGroup, parameters, param, spssml, textModel, textService, tm, tv, type, types, val, view
	};

	/**
	 * True between the start and end of a textService whose name attribute is EXTRACTOR; a param
	 * outside that element leaves paramName untouched, so its values are skipped.
	 */
	private boolean inTextServiceExtractor;
	/**
	 * Null unless a param with a recognised name is open inside the extractor service; endElement
	 * clears it when that param closes.
	 */
	private ParamName paramName;

	public ExtractionSettingsHelper() {
		mapParams = new HashMap<ParamName, String>();
	}

	public void loadFromSpssml(InputStream spssmlStream)
			throws SPSSMLHelperException {

		try {
			// The parser is handed a character reader rather than bytes, so the stream is decoded
			// as UTF-8 whatever encoding the XML declares.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					spssmlStream, "UTF-8"));
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// keep external entities and DTDs from being fetched
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = spf.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(this);
			xmlReader.parse(new InputSource(reader));
		} catch (ParserConfigurationException parserErr) {
			throw new SPSSMLHelperException(parserErr);
		}

		catch (SAXException saxerr) {
			throw new SPSSMLHelperException(saxerr);
		} catch (IOException e) {
			throw new SPSSMLHelperException(e);
		}

	}

	/**
	 * Returns the stored string, or null when no loaded document supplied a value for this
	 * parameter.
	 */
	public String getParam(ParamName param) {
		if (mapParams.containsKey(param))
			return mapParams.get(param);
		return null;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// A parser that is not namespace aware reports an empty local name, so the qualified name
		// is used instead.
		String name = (localName.isEmpty()) ? qName : localName;
		switch (ElementName.valueOf(name)) {
		case textService:
			{
				int iName = atts.getIndex("", "name");
				String textServiceName = atts.getValue(iName);
				if (textServiceName.equals("EXTRACTOR")) {
					inTextServiceExtractor = true;
				}
			}
			break;
		case spssml:
		case textModel:
		case defGroup:
		case lexGroup:
			break;
		case parameters:
			break;
		case param:
			if (inTextServiceExtractor) {
				int iName = atts.getIndex("", "name");
				try {
					// Unknown parameter names become null, so their val elements are skipped
					// instead of stopping the parse.
					paramName = ParamName.valueOf(atts.getValue(iName));
				} catch (IllegalArgumentException e) {
					paramName = null;
				}
			}
			break;

		case val:
			// For a param named Language holding a val with v="x" inside the extractor service,
			// paramName is Language here and the map gets Language mapped to x.
			if (paramName != null) {
				int iVal = atts.getIndex("", "v");
				String val = atts.getValue(iVal);
				mapParams.put(paramName, val);
			}
			break;

		case def:
		case type:
		case types:
		case tm:
		case tv:
			break;
		default:
			log.warn("Error: unhandled element in spssml: " + name);
			break;
		}

	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		String name = (localName.isEmpty()) ? qName : localName;
		switch (ElementName.valueOf(name)) {
		case spssml:
		case textModel:
			break;
		case textService:
			// Clearing the flag keeps params in a later text service from being read as extractor
			// settings.
			inTextServiceExtractor = false;
			break;
		case param:
			// Resetting here stops a val that follows this param from being stored under its name.
			paramName = null;
			break;
		default:
			;
		}
	}

}
