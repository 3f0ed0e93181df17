/*
 * Fills the caller's input types and category and cluster parameter objects from a SAX parse of
 * the parameter XML, changing them in place. A three-state machine gates what each element does.
 * Type elements count only before the CLASSIFIER text service opens, and param/val pairs count
 * only inside it. startElement records the current param name, and handleVal dispatches each val
 * under it to the matching field, so a param may carry several vals that apply in turn. Bad values
 * and unknown names are logged and skipped, so the parse does not fail on them.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.TextUnit;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of the legacy builder's SPSSML parameters (template: mr.CategoryBuildParamsHandler).
 * The &lt;type&gt; elements met before the CLASSIFIER text service fill the input types; each
 * &lt;param name&gt; of the CLASSIFIER text service sets, from its &lt;val v&gt; elements, the
 * field of the same name of the category or cluster parameters. A type name combination is one
 * val whose type names are separated by '+' or ','.
 */
public class CategoryBuilderParamsHandler extends DefaultHandler {

	final static Logger logger = Logger.getLogger(CategoryBuilderParamsHandler.class);

	/**
	 * START lasts until a textService named CLASSIFIER opens, and IN_CLASSIFIER lasts until a
	 * textService closes in that state. END follows; in END, types are ignored and vals are
	 * ignored unless another CLASSIFIER text service opens.
	 */
	private enum State { START, IN_CLASSIFIER, END }

	/**
	 * Owned by the caller and filled in place; the handler never replaces these references.
	 */
	private final Types inputTypes;
	private final CategoryBuilderParams.CategoryParams category;
	private final CategoryBuilderParams.ClusterParams cluster;

	private State currState = State.START;
	/**
	 * Name of the open param inside the CLASSIFIER text service, or null outside a param; vals
	 * seen while it is null are dropped.
	 */
	private String currParamName = null;

	/**
	 * Keeps the references it is given, so the caller reads the results from the same objects
	 * after the parse.
	 */
	public CategoryBuilderParamsHandler(Types types, CategoryBuilderParams.CategoryParams category,
			CategoryBuilderParams.ClusterParams cluster) {
		this.inputTypes = types;
		this.category = category;
		this.cluster = cluster;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// A parser that is not namespace-aware may pass an empty localName, so the qualified name
		// is used then.
		String name = localName == null || localName.isEmpty() ? qName : localName;
		if (name.equals("textService")) {
			// Only a textService whose name attribute is exactly CLASSIFIER switches state; other
			// text services leave the state unchanged, so their params are never read.
			if ("CLASSIFIER".equals(atts.getValue("name")))
				currState = State.IN_CLASSIFIER;
		} else if (name.equals("type")) {
			// Type elements arrive here in every state; handleType itself ignores those seen after
			// START.
			handleType(atts);
		} else if (name.equals("param")) {
			// Params outside the CLASSIFIER text service are not recorded, so their vals are
			// skipped.
			if (currState == State.IN_CLASSIFIER)
				currParamName = atts.getValue("name");
		} else if (name.equals("val")) {
			// A val without a v attribute reaches handleVal as null and is ignored there.
			if (currState == State.IN_CLASSIFIER && currParamName != null)
				handleVal(currParamName, atts.getValue("v"));
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		String name = localName == null || localName.isEmpty() ? qName : localName;
		// Clearing on every param end, in any state, keeps a val after a closed param from being
		// applied to that param.
		if (name.equals("param")) {
			currParamName = null;
		} else if (name.equals("textService") && currState == State.IN_CLASSIFIER) {
			currState = State.END;
		}
	}

	/**
	 * Registers or updates an input type from a type element seen before the CLASSIFIER text
	 * service, skipping elements without a name. An existing type of the same name is reused, so a
	 * repeated type element only overwrites its color. The color attribute is passed as it is,
	 * which is null when the attribute is absent.
	 */
	private void handleType(Attributes atts) {
		if (currState != State.START)
			return;
		String name = atts.getValue("name");
		if (name == null)
			return;
		Type type = inputTypes.get(name);
		if (type == null) {
			type = new Type(name);
			inputTypes.add(type);
		}
		type.setColor(atts.getValue("color"));
	}

	/**
	 * Splits a combination on '+' and ',', trims each part and drops empty parts; for example
	 * "Person + Location,,Org" gives [Person, Location, Org]. An empty or separator-only value
	 * gives an empty list.
	 */
	private static List<String> splitTypeNames(String value) {
		List<String> typeNames = new ArrayList<String>();
		for (String typeName : value.split("[+,]")) {
			if (!typeName.trim().isEmpty())
				typeNames.add(typeName.trim());
		}
		return typeNames;
	}

	/**
	 * Maps one val of the given param onto its field by exact, case-sensitive name; several params
	 * have an alias that sets the same field. Integers go through Integer.parseInt, booleans
	 * through StringUtil.isTrue and enums through valueOf on the upper-cased value. A wrong value
	 * throws, is caught below and leaves the field unchanged. Scalar fields keep the last val
	 * seen, while the combination, exclusion and cooc type lists grow with each val.
	 */
	private void handleVal(String param, String value) {
		if (value == null)
			return;
		CategoryBuilderParams.CategoryParams c = category;
		// A digit-only eKindOfDescriptor value is taken as an ordinal, so "1" picks the second
		// KindOfDescriptor constant, and any other value as a constant name. "-1" is not
		// digit-only, so it goes to valueOf and fails there; an ordinal past the last constant
		// throws ArrayIndexOutOfBoundsException.
		try {
			// Some params set two fields at once: bGroupTLsByTopic also sets m_bGroupTLsByTopic,
			// and iMinCoocSupport also sets iMinSetCoocSupport. The percent params parse as float,
			// and an integer too large for int fails parsing like any other bad number.
			if (param.equals("lang") || param.equals("language")) c.language = value;
			else if (param.equals("eKindOfDescriptor")) c.eKindOfDescriptor = value.matches("\\d+")
					? CategoryBuilderParams.CategoryParams.KindOfDescriptor.values()[Integer.parseInt(value)]
					: CategoryBuilderParams.CategoryParams.KindOfDescriptor.valueOf(value.toUpperCase());
			else if (param.equals("eCreateCategoriesBy") || param.equals("eCreateCatsFrom")) setStrategy(value);
			else if (param.equals("eCreateLinksBy")) {
				// These vals only turn flags on, one per val, so several vals enable several link
				// kinds and none is ever cleared. Inclusion and Semantics match by prefix, while
				// Cooccurrence and Derivation must match exactly.
				if (value.startsWith("Inclusion")) c.bLinkByInclusion = true;
				else if (value.startsWith("Semantics")) c.bLinkBySemantics = true;
				else if (value.equals("Cooccurrence")) c.bLinkByCooccurrence = true;
				else if (value.equals("Derivation")) c.bLinkByDerivation = true;
				else logger.error(value + ": unknown value for parameter eCreateLinksBy");
			}
			else if (param.equals("bUsePatterns")) c.bUsePatterns = StringUtil.isTrue(value);
			else if (param.equals("bGroupTLsByTopic")) c.bGroupTLsByTopic = c.m_bGroupTLsByTopic = StringUtil.isTrue(value);
			else if (param.equals("sTLTopicTypeName")) c.sTLTopicTypeName = value;
			else if (param.equals("iMinNbD")) c.iMinNbD = Integer.parseInt(value);
			else if (param.equals("iInternalMinNbD")) c.iInternalMinNbD = Integer.parseInt(value);
			else if (param.equals("iMaxSteps")) c.iMaxSteps = Integer.parseInt(value);
			else if (param.equals("iMaxTopLevelCats")) c.iMaxTopLevelCats = Integer.parseInt(value);
			else if (param.equals("iMaxTaxonomyCats")) c.iMaxTaxonomyCats = Integer.parseInt(value);
			else if (param.equals("iMaxTaxonomyDepth")) c.iMaxTaxonomyDepth = Integer.parseInt(value);
			else if (param.equals("iMaxCatChildren")) c.iMaxCatChildren = Integer.parseInt(value);
			else if (param.equals("iMaxCatForADescriptor") || param.equals("iMaxCatForAConcept")) c.iMaxCatForADescriptor = Integer.parseInt(value);
			else if (param.equals("iMinElementsPerCat")) c.iMinElementsPerCat = Integer.parseInt(value);
			else if (param.equals("iMaxElementsPerCat") || param.equals("iMaxDescriptorsPerFlatCat")) c.iMaxElementsPerCat = Integer.parseInt(value);
			else if (param.equals("iMaxExtension")) c.iMaxExtension = Integer.parseInt(value);
			else if (param.equals("iMaxSearchDistance")) c.iMaxSearchDistance = Integer.parseInt(value);
			else if (param.equals("iMinLinkValue")) c.iMinLinkValue = Integer.parseInt(value);
			else if (param.equals("sNonClassifiedCatName")) c.sNonClassifiedCatName = value;
			else if (param.equals("bWantNonClassifiedInOutput")) c.bWantNonClassifiedInOutput = StringUtil.isTrue(value);
			else if (param.equals("bWantNewCategories")) c.bWantNewCategories = StringUtil.isTrue(value);
			else if (param.equals("bUnusedDescriptorsOnly") || param.equals("bStartFromUnused")) c.bStartFromUnused = StringUtil.isTrue(value);
			else if (param.equals("eAllowedTypeNameCombination") || param.equals("eTypeNameCombination")) {
				// One val gives one combination, and each of its names is also added to the
				// allowed type names; "Person+Org" adds the combination [Person, Org] and allows
				// both Person and Org.
				List<String> typeNames = splitTypeNames(value);
				c.typeNameCombinations.add(new CategoryBuilderParams.CategoryParams.TypeNameCombination(typeNames));
				for (String typeName : typeNames)
					c.addAllowedTypeName(typeName);
			}
			else if (param.equals("eExcludedTypeNamesSemanticNet")) c.excludedTypeNamesSemanticNet.add(value);
			else if (param.equals("bExtendCatsFromName")) c.bExtendCatsFromName = StringUtil.isTrue(value);
			else if (param.equals("bExtendCatsFromAnnotation")) c.bExtendCatsFromAnnotation = StringUtil.isTrue(value);
			else if (param.equals("bExtendCatsFromSpe")) c.bExtendCatsFromSpe = StringUtil.isTrue(value);
			else if (param.equals("bExtendCatsFromGen")) c.bExtendCatsFromGen = StringUtil.isTrue(value);
			else if (param.equals("bExtendCatsFromCooc")) c.bExtendCatsFromCooc = StringUtil.isTrue(value);
			else if (param.equals("bExtendCatsFromAssoc")) c.bExtendCatsFromAssoc = StringUtil.isTrue(value);
			else if (param.equals("bExtendFromImport")) c.bExtendFromImport = StringUtil.isTrue(value);
			else if (param.equals("bSimplifyDescriptions")) c.bSimplifyDescriptions = StringUtil.isTrue(value);
			else if (param.equals("bGeneralizeWStar")) c.bGeneralizeWStar = StringUtil.isTrue(value);
			else if (param.equals("bGeneralizeWStarAggressively")) c.bGeneralizeWStarAggressively = StringUtil.isTrue(value);
			else if (param.equals("bGeneralizeTerm2Type")) c.bGeneralizeTerm2Type = StringUtil.isTrue(value);
			else if (param.equals("bMergeCategories")) c.bMergeCategories = StringUtil.isTrue(value);
			else if (param.equals("bComputeAndSaveLinksInRepository")) c.bComputeAndSaveLinksInRepository = StringUtil.isTrue(value);
			else if (param.equals("iMaxLingLinksForThisCorpus")) c.iMaxLingLinksForThisCorpus = Integer.parseInt(value);
			else if (param.equals("iMaxCoocLinksForThisCorpus")) c.iMaxCoocLinksForThisCorpus = Integer.parseInt(value);
			else if (param.equals("iMaxLingLinksByConcept")) c.iMaxLingLinksByConcept = Integer.parseInt(value);
			else if (param.equals("iMinCoocLinksByConcept")) c.iMinCoocLinksByConcept = Integer.parseInt(value);
			else if (param.equals("iMaxCoocLinksByConcept")) c.iMaxCoocLinksByConcept = Integer.parseInt(value);
			else if (param.equals("bIgnoreDiacritics")) c.bIgnoreDiacritics = StringUtil.isTrue(value);
			else if (param.equals("bComputeTermSimilarity")) c.bComputeTermSimilarity = StringUtil.isTrue(value);
			else if (param.equals("iMinCoocSupport")) c.iMinCoocSupport = c.iMinSetCoocSupport = Integer.parseInt(value);
			else if (param.equals("iMinCoocSupportPercent")) c.iMinCoocSupportPercent = Float.parseFloat(value);
			else if (param.equals("iMaxCoocSupport")) c.iMaxCoocSupport = Integer.parseInt(value);
			else if (param.equals("iMaxCoocSupportPercent")) c.iMaxCoocSupportPercent = Float.parseFloat(value);
			else if (param.equals("eCoocMeasure")) c.eCoocMeasure = CategoryBuilderParams.CategoryParams.CoocMeasure.valueOf(value.toUpperCase());
			else if (param.equals("eCoocTextUnit")) c.eCoocTextUnit = TextUnit.valueOf(value.toUpperCase());
			else if (param.equals("iMinCoocValue")) c.iMinCoocValue = Integer.parseInt(value);
			else if (param.equals("eCoocWindowUnit")) c.eCoocWindowUnit = CategoryBuilderParams.CategoryParams.CoocWindowUnit.valueOf(value.toUpperCase());
			else if (param.equals("iCoocWindowSize")) c.iCoocWindowSize = Integer.parseInt(value);
			else if (param.equals("iMaxConceptsForCoocs")) c.iMaxConceptsForCoocs = Integer.parseInt(value);
			else if (param.equals("eAllowedCoocTypeNamePair")) c.eAllowedCoocTypeNamePairs.add(new CategoryBuilderParams.CategoryParams.TypeNameCombination(splitTypeNames(value)));
			else if (param.equals("eExcludedCoocTypeNames")) c.eExcludedCoocTypeNames.addAll(splitTypeNames(value));
			else if (param.equals("iMaxClusters")) cluster.iMaxClusters = Integer.parseInt(value);
			else if (param.equals("iMaxClusterElements")) cluster.iMaxClusterElements = Integer.parseInt(value);
			else if (param.equals("iMinClusterElements")) cluster.iMinClusterElements = Integer.parseInt(value);
			else if (param.equals("iMaxInternalLinks")) cluster.iMaxInternalLinks = Integer.parseInt(value);
			else if (param.equals("iMaxExternalLinks")) cluster.iMaxExternalLinks = Integer.parseInt(value);
			else logger.error(param + ": Unknown parameter");
		} catch (IllegalArgumentException e) {
			// NumberFormatException included
			logger.error(param + ": wrong value " + value);
		} catch (ArrayIndexOutOfBoundsException e) {
			// Only the ordinal lookup of eKindOfDescriptor reaches this clause; it logs the same
			// message as the other bad values.
			logger.error(param + ": wrong value " + value);
		}
	}

	/**
	 * Picks the category creation strategy from an exact, case-sensitive value; any other value is
	 * logged and the strategy set so far is kept.
	 */
	private void setStrategy(String value) {
		if (value.equals("links"))
			category.strategy = CategoryBuilderParams.CategoryParams.Strategy.FROM_LINKS;
		else if (value.equals("docFrequency"))
			category.strategy = CategoryBuilderParams.CategoryParams.Strategy.FROM_DOC_FREQUENCY;
		else if (value.equals("occFrequency"))
			category.strategy = CategoryBuilderParams.CategoryParams.Strategy.FROM_OCC_FREQUENCY;
		else
			logger.error(value + ": unknown value for parameter eCreateCategoriesBy");
	}
}
