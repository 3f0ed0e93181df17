/*
 * Reads a category-build parameter XML document through SAX callbacks and writes what it finds
 * into a caller-supplied CategoryParams object and Types collection. startElement dispatches by
 * element name: type elements seen while the state is still START register or recolour a Type, and
 * a textService named CLASSIFIER switches the state so that the following param and val elements
 * are applied. Each param element sets currParamName, which the val handler then reads to choose
 * the setter for its v attribute. When the document ends, postLoadSettings adjusts the element and
 * top-level limits for frequency-based category creation, using the set of param names seen.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler whose only output is its mutation of the objects passed to its constructor; one
 * instance keeps parse state, so use it for one document at a time.
 */
public class CategoryBuildParamsHandler extends DefaultHandler {
	 /** The logger to which logging messages are sent. */
	 final static Logger logger = Logger.getLogger(CategoryBuildParamsHandler.class);
	 /**
	  * Parameter object owned by the caller and filled in place as val elements are read.
	  */
	 private CategoryBuilderAPI.CategoryParams category;
	 
	 /**
	  * The default instance is replaced by the constructor argument, so new types go into the
	  * caller's collection.
	  */
	 private Types inputTypes = new Types();	
	
	/**
	 * Constants must match element local names exactly, because the handlers use
	 * ElementName.valueOf; any other name makes valueOf throw IllegalArgumentException and the
	 * parse stops.
	 */
	private enum ElementName {category, cd,  def,  defGroup,  doc,  descriptors,  file,  index,
		lexGroup,  param,  parameters,  spssml,  sd,  seg,  t,  td, 
		textModel,   textService,  tm,  tv,  type,  types,  yd,  val, view}
	
	/** The current state of the handler. */
	private enum State {
		/** Start state - nothing much happens here. */
		START,
		
		/** Inside a classifier element.  */
		IN_CLASSIFIER, 		

		/** At the end of all processing. */
		END}
	
	/**
	 * Moves from START to IN_CLASSIFIER when a CLASSIFIER textService opens, and to END when any
	 * textService closes; type elements count only in START, and param and val elements only in
	 * IN_CLASSIFIER.
	 */
	private State currState = State.START;
	
	/**
	 * Not cleared when a param closes, so a val outside any param is still applied to the last
	 * param name read.
	 */
	private String 		 currParamName = "";
	
	/**
	 * Values of eAllowedTypeNameCombination and eTypeNameCombination are appended here in document
	 * order, across every val of those params.
	 */
	private List<String> valBuffer = new ArrayList<String>();
	
	public CategoryBuildParamsHandler(Types types, CategoryBuilderAPI.CategoryParams params) {
		inputTypes = types;
		category = params;
	}

	/**
	 * Handles element start events from the SaxParser. 	
	 */	
	public void startElement(String namespaceURI,
			String localName, String qName, Attributes atts)
			throws SAXException {

				
		/* handle elements */		
		switch (ElementName.valueOf(localName)) {
		
			// param and val are the only elements whose attributes feed CategoryParams;
			// textService and type change state or types.
			case	param: handleParam(atts); break;
			case	textService: handleTextService(atts); break;
			case	type: handleType(atts);  break;
			case val: handleVal(atts); break;
			// These elements are accepted so that valueOf succeeds, but they carry nothing this
			// handler reads.
			case category: break;
			case defGroup: break;
			case def: break;
			case descriptors: break;
			case doc: break;
			case index: break;
			case file: break;
			case lexGroup: break;
			case parameters: break;
			case sd: break;
			case seg: break;
			case spssml : break;
			case t: break;
			case td: break;
			case textModel: break;
			case tm: break;
			case types: break;
			case tv: break;
			case yd: break;
			case view: break;
			
			default: logger.error("Error: unknown  element:" + localName);
		}
		
	}
	
	/**
	 * Handles element end events from the SaxParser.
	 */
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
							
		/* handle elements */
		switch (ElementName.valueOf(localName)) {
			case	param: handleParam_END(); break;
			// Closing any textService ends classifier processing, so later type, param and val
			// elements are ignored.
			case	textService: currState= State.END; break;
			default: break;
		}
	}	
	
	private String getAttributeValue(Attributes atts, String attributeName){
		// Looks the attribute up with an empty namespace URI; when it is absent the index is -1
		// and SAX getValue returns null.
		int i = atts.getIndex("", attributeName) ;
		String value = atts.getValue(i);
		return value;
	}
	
	private void handleParam_END(){
	}
	
	
	private void handleTextService(Attributes atts) {
		//CLASSIFIER parameters
		String name = getAttributeValue(atts, "name");
		// Only a textService named CLASSIFIER enables parameter handling; any other name leaves
		// the state as it is.
		if (name.equals("CLASSIFIER")){
			currState = State.IN_CLASSIFIER;
		}
	}
	
	private void handleType(Attributes atts) {
		if (currState != State.START){
			return ;
		}
		String name = getAttributeValue(atts, "name");
		String color = getAttributeValue(atts, "color");
	
		// For a duplicate name the error is logged but the existing Type still gets the new color,
		// so the last color read wins.
		Type type = inputTypes.get(name);
		if (type == null){
			//new type:
			type = new Type(name);
			inputTypes.add(type);
		}
		else{
			logger.error("Found more than one <type> element with name: " + name);
		}
		type.setColor(color);
	}
	private void handleParam(Attributes atts){
		if (currState != State.IN_CLASSIFIER){
			return ;
		}
		currParamName = getAttributeValue(atts, "name");
		// Recorded so that postLoadSettings can tell whether iMaxTopLevelCats was given
		// explicitly.
		paramsSeenInInput.add(currParamName);
	}

	private Set<String> paramsSeenInInput = new HashSet<String>();
	
	private void handleVal(Attributes atts){
		// Each val under a param is applied on its own, so for scalar setters the last val wins.
		if (currParamName != null && currState == State.IN_CLASSIFIER){
			String sValue = getAttributeValue(atts, "v");
			if (currParamName.equals("bUsePatterns")){
				category.setUsePatterns(StringUtil.isTrue(sValue));
			}
			else if (currParamName.equals("lang") || currParamName.equals("language")){
				// The value must equal a Language constant name exactly, or valueOf throws
				// IllegalArgumentException.
				category.setLanguage(Language.valueOf(sValue));
			}
			else if (currParamName.equals("iMinNbD")){
				// Integer.parseInt throws NumberFormatException on non-numeric text, which aborts
				// the parse.
				category.setMinNbD(Integer.parseInt(sValue));
			}
			else if (currParamName.equals("bComputeTermSimilarity") ||
				currParamName.equals("eAllowedCoocTypeNamePair")){
				//do nothing
			}
			else if (currParamName.equals("iMaxDescriptorsPerFlatCat")){
				// iMaxElementsPerCat below calls the same setter, so whichever of the two comes
				// later in the document decides the value.
				category.setMaxElementsPerCat(Integer.parseInt(sValue));
			}
			else if (currParamName.equals("iMaxTopLevelCats")){
				category.setMaxTopLevelCats(Integer.parseInt(sValue));
			}
			
			else if (currParamName.equals("iMaxTaxonomyCats") ||
				currParamName.equals("iMaxCatForAConcept") ||
				currParamName.equals("iMaxExtension") ||
				currParamName.equals("iMaxSearchDistance") ||
				currParamName.equals("iMaxSteps") ||
				currParamName.equals("iMinLinkValue") ||
				currParamName.equals("bEnforceSemanticPriority")
				){
				//do nothing
			}
			else if (currParamName.equals("iMaxTaxonomyDepth")){
				category.setMaxDepth(Integer.parseInt(sValue));
			}
			
			else if (currParamName.equals("iMaxCatChildren") ){
					//do nothing
			}
			
			else if (currParamName.equals("eCreateLinksBy")){
				// Inclusion and Semantics are matched by prefix, so "InclusionX" also enables
				// inclusion; Cooccurrence and Derivation must match exactly.
				if (sValue.startsWith("Inclusion")){
					category.setInclusionAlgorithm(true);
				}
				else
					if (sValue.startsWith("Semantics")){
						category.setSemanticsAlgorithm(true);
					}
					else
						if (sValue.equals("Cooccurrence")){
							//do nothing
						}
						else 	if (sValue.equals("Derivation")){
							//do nothing
						}
						else{
							logger.error(sValue + ": unknown parameter for parameter eCreateLinksBy");
							}
			}
			else if (currParamName.equals("eCreateCategoriesBy") ){
				// Maps the text value to a Strategy constant; see setStrategy for the accepted
				// values.
				setStrategy(sValue);
			}
			else if (currParamName.equals("sNonClassifiedCatName") ){
				category.setNonClassifiedCatName(sValue);
			}
			else if (currParamName.equals("bWantNonClassifiedInOutput") ){
				//do nothing
			}
			else if (currParamName.equals("sCategoryPrefix") ){
				logger.error(currParamName + ": Obsolete parameter");
			}
			else if (currParamName.equals("eExcludedTypeNames") ||
				currParamName.equals("eIncludedTypeNames") 	||
				currParamName.equals("eWeakTypeNames")){
				logger.error(currParamName + ": Obsolete parameter");
			}
			else if (currParamName.equals("eExcludedTypeNamesSemanticNet") ){
				//do nothing
			}
			else if (currParamName.equals("eAllowedTypeNameCombination")){
				valBuffer.add(sValue);
			}		
			else if (currParamName.equals("eTypeNameCombination")){
				valBuffer.add(sValue);
			}
			else if 
				(currParamName.equals("bUnusedDescriptorsOnly") ||  
				 currParamName.equals("bUncategorisedDocumentsOnly") ||
				 currParamName.equals("bAllowInferredComponents") ||
				 currParamName.equals("iMinAttestedCompLength") ||
				 currParamName.equals("iMinInferredCompLength") ||
				 currParamName.equals("iMaxInferredPercentage") ||
				 currParamName.equals("iMinInferredCompTerms") ||
				 currParamName.equals("iMinAttestedCompTerms") ||
				 currParamName.equals("iMinAttestedCompNbOcc") ||
				 currParamName.equals("bIgnoreDiacritics") ||
				 currParamName.equals("eInternalCharEncoding") ||
				 currParamName.equals("bSimplifyDescriptions")
				){
				//do nothing
			}			
			else if (currParamName.equals("bGeneralizeWStar")){
				category.setGeneralizeWStar(StringUtil.isTrue(sValue));
			}
			else if (currParamName.equals("bGeneralizeTerm2Type")){
				category.setGeneralizeTerm2Type(StringUtil.isTrue(sValue));
			}
			
			else if (
				currParamName.equals("bExtendCatsFromName") ||
				currParamName.equals("bExtendCatsFromAnnotation") ||
				currParamName.equals("bExtendCatsFromSpe") 	||
				currParamName.equals("bExtendCatsFromGen")	||
				currParamName.equals("bExtendCatsFromCooc")	||
				currParamName.equals("bExtendCatsFromAssoc")	||
				currParamName.equals("bExtendFromImport")  ||
				currParamName.equals("bGeneralizeWStarAggressively") 	||
				currParamName.equals("bComputeAndSaveLinksInRepository") 	||
				currParamName.equals("iMaxLingLinksByConcept")||
				currParamName.equals("iMinCoocLinksByConcept") ||
				currParamName.equals("iMaxCoocLinksByConcept") ||
				currParamName.equals("iMaxLingLinksForThisCorpus") ||
				currParamName.equals("iMaxCoocLinksForThisCorpus")
			){
					//do nothing
			}
			else if (currParamName.equals("iMinElementsPerCat"))
				category.setMinElementsPerCat(Integer.parseInt(sValue));
			else if (currParamName.equals("iMaxElementsPerCat"))
				category.setMaxElementsPerCat(Integer.parseInt(sValue));
			else if (currParamName.equals("bGroupTLsByTopic") ||
				currParamName.equals("bGroupTLsByConcept") ||
				currParamName.equals("sTLTopicTypeName")){
					//do nothing
			}
			else
			{
					// Unknown parameter names are only logged, and parsing continues.
					logger.error(currParamName +  ": Unknown parameter");
			}
			
		}
	}
	
	void setKindOfDescriptor(String value){
	}
	void setCorpusLevel(int value){
	}
	
	public void endDocument() throws SAXException {		
		super.endDocument();
		// Runs after every element has been read, so it sees the final strategy and the full set
		// of param names.
		postLoadSettings();
	} 
	
	private void postLoadSettings(){
		// Frequency-based creation forces exactly one element per category, overriding any min or
		// max element count read from input.
		if (category.createCategoriesByFrequency()){
			category.setMaxElementsPerCat(1);
			category.setMinElementsPerCat(1);
			// For example, with no iMaxTopLevelCats param the limit becomes 1000000, but an input
			// value such as 20 is kept.
			if (!paramsSeenInInput.contains("iMaxTopLevelCats")){
				//iMaxTopLevelCats was not set in input
				//So, iMaxTopLevelCats should be very big
				category.setMaxTopLevelCats(1000000);
			}
		}
	}
	
	private void setStrategy(String sValue){
		// Only the exact strings links, docFrequency and occFrequency are accepted; any other
		// value is logged and the strategy is left unchanged.
		if (sValue.equals("links"))
			category.setStrategy(CategoryBuilderAPI.CategoryParams.Strategy.FROM_LINKS);
		else if (sValue.equals("docFrequency"))
			category.setStrategy(CategoryBuilderAPI.CategoryParams.Strategy.FROM_DOC_FREQUENCY);
		else if (sValue.equals("occFrequency"))
			category.setStrategy(CategoryBuilderAPI.CategoryParams.Strategy.FROM_OCC_FREQUENCY);
		else
			logger.error(sValue + ": unknown value for parameter eCreateCatsFrom");
	}
}
