/*
 * Loads named sets of text-service parameters from either a Java properties file or an SPSSML XML
 * file into one map keyed by service name, each value a Parameters object. Both loaders clear that
 * map before filling it, so each load replaces the sets from the previous one rather than merging
 * with them. The XML path hands the same map to a SAX handler: a textService element creates and
 * registers a new Parameters, each param element opens a named value list on it, and each val
 * element appends its v attribute to that list. Callers then fetch sets by service name.
 */
package com.ibm.spss.textanalytics.parameters;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class for reading parameters/properties
 */
public class ParameterReader {
	/**
	 * Shared by reference with the SAX handler, so the handler's puts land here directly;
	 * getTextServiceNames returns this map's live key set, which a later load will change.
	 */
	private Map<String, Parameters> parameterSets = new HashMap<String, Parameters>();

	// When reading a Java properties file (.properties), service names are embedded as name-space prefixes,
	// e.g.: CLASSIFIER.eKindOfDescriptor=1.  Properties without a prefix
	// are assumed to be associated with the text service named DEFAULT_TEXT_SERVICE_NAME:
	public String DEFAULT_TEXT_SERVICE_NAME = "DEFAULT";
	
	/**
	 * handleParam and handleVal write into the Parameters created by the most recent textService,
	 * so they depend on that element having been seen first in the document.
	 */
	private static class SPSSMLParametersHandler extends DefaultHandler {
		final static Logger logger = Logger.getLogger(SPSSMLParametersHandler.class);
		public SPSSMLParametersHandler(Map<String, Parameters> parameterSets) {
			this.parameterSets = parameterSets;
		}
		
		private Map<String, Parameters> parameterSets = null;		
		private Parameters currentParameters = null;
				
		/**
		 * Elements are mapped with valueOf on their local name, so any element not listed here
		 * makes valueOf throw IllegalArgumentException, which ends the parse and surfaces from
		 * loadFromSPSSML as a ParameterException.
		 */
		private enum ElementName {	category, cd, def, defGroup, doc, descriptors, file, index, 
									lexGroup,
									param, parameters, spssml,
									sd, seg, t, td, textModel, textService, tm, tv, type, types, yd, 
									val, view };
		private enum State {START, IN_CLASSIFIER, END};
		private State currState = State.START;
		private String currParamName = "";
		private List<String> valBuffer = new ArrayList<String>(); // when parsing <param> elements, there may be multiple <val> elements

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			// Only param, textService and val change state; every other listed element is accepted
			// and ignored.
			switch (ElementName.valueOf(localName)) {
				case category:	break;
				case descriptors:	break;
				case doc:	break;
				case file:	break;
				case index:	break;
				case lexGroup:	break;
				case param:	handleParam(atts); break;
				case parameters:	break;
				case sd:	break;
				case seg:	break;
				case spssml:	break;
				case t:	break;
				case td:	break;
				case textModel:	break;
				case textService:	handleTextService(atts); break;
				case tm:	break;
				case tv:	break;
				case type:	break;
				case types:	break;
				case val:	handleVal(atts); break;
				case view:	break;
				case yd:	break;
				default: logger.error("Error: unknown  element:" + localName);
			}
		}
		
		public void endElement(String namespaceURI, String localName,String qName) throws SAXException {
			switch (ElementName.valueOf(localName)) {
				case param:	handleParam_END(); break;
				case textService:	// does not matter for now
					currState = State.END;
					break;
				default:
			}
		}

		private String getAttributeValue(Attributes atts, String attributeName){
			// Looks up the attribute with no namespace; if it is absent the index is -1, and SAX
			// getValue returns null for an out-of-range index, so the caller gets null.
			int i = atts.getIndex("", attributeName);
			return atts.getValue(i);
		}
			
		private void handleParam_END(){
			valBuffer = new ArrayList<String>(); 
		}
			
		/**
		 * Each textService starts a fresh Parameters, so a repeated service name replaces the set
		 * registered earlier under that name.
		 */
		private void handleTextService(Attributes atts){
			String name = getAttributeValue(atts, "name"); 
			
			currentParameters = new Parameters();
			parameterSets.put(name, currentParameters);
		}
				
		private void handleParam(Attributes atts){
			currParamName = getAttributeValue(atts, "name");
			currentParameters.addValueList(currParamName);
		}
		
		private void handleVal(Attributes atts){
			String sValue = getAttributeValue(atts, "v");
			currentParameters.addValueToCurrentList(currParamName, sValue);
		}
			
		public void endDocument() throws SAXException {
			super.endDocument();
		}		
	}
	
	public void loadFromProperties(InputStream inputStream) throws ParameterException {
		Properties properties = new Properties();
		
		try {
			properties.load(inputStream);
		} catch (IOException e) {
			throw new ParameterException(e.getMessage());
		}
		
		// re-key
		parameterSets.clear();
		// Each property becomes a value list holding exactly one value; stringPropertyNames gives
		// no fixed order, so sets are filled in arbitrary order.
		for(String attribute : properties.stringPropertyNames()){
			// Splits the key on dots, e.g. CLASSIFIER.eKindOfDescriptor=1 gives namespace
			// CLASSIFIER, name eKindOfDescriptor and value 1; eKindOfDescriptor=1 goes to DEFAULT;
			// a.b.c is rejected.
			String[] attcomps = attribute.split("\\.");
			
			String attributeNameSpace = DEFAULT_TEXT_SERVICE_NAME; 
			String attributeName = null;
			
			if(attcomps.length == 1){
				attributeName = attcomps[0]; // assume we're using the default namespace
			} else if(attcomps.length == 2){
				attributeNameSpace = attcomps[0];
				attributeName = attcomps[1];
			} else {
				throw new ParameterException(attribute + ": contains more than one '.'");
			}

			String value = properties.getProperty(attribute);
	
			Parameters parameters = parameterSets.get(attributeNameSpace);
			if(parameters == null){
				parameters = new Parameters();
				parameterSets.put(attributeNameSpace, parameters);
			}
			
			parameters.addValueList(attributeName);
			parameters.addValueToCurrentList(attributeName, value);
		}
	}
	

	public void loadFromProperties(String filePath) throws ParameterException {
		try{
		// Any failure, including a missing file, is rethrown wrapped in a ParameterException.
		this.loadFromProperties(new FileInputStream(filePath));
		}catch(Exception ex){
			throw new ParameterException(ex);
		}
	}

	public void loadFromSPSSML(InputStream inputStream) throws ParameterException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes SAX report element local names, which startElement and
		// endElement switch on.
		spf.setNamespaceAware(true);
		
		ContentHandler handler = new SPSSMLParametersHandler(parameterSets);
		parameterSets.clear();
		
		// parse the document
		BufferedReader reader;
		try{
		// external entities and DTDs are not resolved
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The bytes are decoded as UTF-8 here; because the InputSource is built on a Reader, the
		// parser works from these characters rather than from bytes.
		reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		SAXParser saxParser = spf.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setContentHandler(handler);
	
		xmlReader.parse(new InputSource(reader));
		}catch(Exception ex){
			throw new ParameterException(ex);
		}
}
	
	/**
	 * This method loads the parameters in an SPSSML formatted file.
	 * 
	 * @param filePath
	 * @throws ParameterException
	 */
	public void loadFromSPSSML(String filePath) throws ParameterException {
		
		try{
		this.loadFromSPSSML(new FileInputStream(filePath));
		}catch(Exception ex){
			throw new ParameterException(ex);
		}
}
	
	/**
	 * Method for getting the Parameters object associated with a registered text service.
	 */
	public Parameters getParametersForTextService(String textServiceName){
		// Returns null when no set was loaded under that name.
		return parameterSets.get(textServiceName);
	}
	
	public Set<String> getTextServiceNames(){
		return parameterSets.keySet();
	}
	
	public static void main(String[] args) throws ParameterException {
		ParameterReader parameterReader = new ParameterReader();
		
		parameterReader.loadFromSPSSML("src/com/ibm/spss/textanalytics/parameters/examples/example_SPSSML.xml");
		Parameters parameters = parameterReader.getParametersForTextService("CLASSIFIER");
		System.out.println(parameters);
		System.out.println("eKindOfDescriptor = " + parameters.getValue("eKindOfDescriptor"));
		
		// This load clears the sets read from the SPSSML file, so the loop below prints only the
		// services found in the properties file.
		parameterReader.loadFromProperties("src/com/ibm/spss/textanalytics/parameters/examples/example_Properties.txt");
	
		for(String textServiceName : parameterReader.getTextServiceNames()){
			System.out.println(textServiceName);
			Parameters params = parameterReader.getParametersForTextService(textServiceName);
			
			for(String attributeName : params.getAttributeNames()){
				System.out.println("\t" +  attributeName + " = " + params.getValue(attributeName));
			}
		}
	}
}
