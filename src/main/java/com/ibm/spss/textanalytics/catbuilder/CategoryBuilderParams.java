/*
 * Holds the settings that drive category building: descriptor kind, strategy, link and
 * co-occurrence thresholds, extension and generalization switches, and cluster limits. Each
 * setting starts at its field default and can be overwritten by parsing an XML parameter document.
 * The constructors and loaders give the three shared objects (inputTypes, category and cluster) to
 * a SAX content handler, which works on those same instances while the document streams through.
 * Most fields are package-private so that classes in the package can assign them directly. The
 * predicates on CategoryParams combine several flags into the yes/no questions the builder asks,
 * such as whether to extend, generalize or group categories.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.TextUnit;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.parameters.ParameterException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CategoryBuilderParams {

    static final Logger logger = Logger.getLogger(CategoryBuilderParams.class);
    
    /**
     * Created once per instance and passed by reference to the parse handler, so whatever the
     * handler registers is visible here.
     */
    public Types inputTypes = new Types(); 
    
    /**
     * ClusterParams is an inner, non-static class, so this instance is bound to the enclosing
     * CategoryBuilderParams.
     */
    public ClusterParams cluster = new ClusterParams();
    public CategoryParams category = new CategoryParams();
    
    /**
     * Leaves every setting at its field default; call a loader afterwards to read a parameter
     * document.
     */
    public CategoryBuilderParams() {
    }
    
    /**
     * Wraps the ParameterException from loading in a CategoryBuilderException, so callers of these
     * constructors deal with only one checked type.
     */
    public CategoryBuilderParams(String paramsFilePath) throws CategoryBuilderException {
    	
        try {
			loadFromSPSSML(paramsFilePath);
		} 
        catch (ParameterException e) {
			throw new CategoryBuilderException(e);
		}
    }
    
    public CategoryBuilderParams(InputStream inputStream) throws CategoryBuilderException {
    	
        try {
			loadFromSPSSML(inputStream);
		} 
        catch (ParameterException e) {
			throw new CategoryBuilderException(e);
		}
    }
    
    /**
     * Parses the stream as UTF-8 XML with a namespace-aware SAX reader whose handler holds
     * inputTypes, category and cluster. Any failure is wrapped in a ParameterException: an
     * unsupported encoding, a parser configuration error, malformed XML or an exception from the
     * handler. The stream is not closed here, so the caller keeps ownership of it.
     */
    public void loadFromSPSSML(InputStream inputStream) throws ParameterException {
    	
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        
        ContentHandler handler = new CategoryBuilderParamsHandler(inputTypes, category, cluster);
        
        try{        
        	// The reader fixes decoding to UTF-8 and hands the parser characters rather than
        	// bytes, so an encoding declared in the XML prologue is not used to decode the input.
        	BufferedReader reader = new BufferedReader((new InputStreamReader(inputStream, "UTF-8")));
        	
        	SAXParser saxParser = spf.newSAXParser();
        	XMLReader xmlReader = saxParser.getXMLReader();
        	// do not resolve external entities
        	xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	// Both general and parameter external entities are switched off, so a document that
        	// references an external entity does not have that content fetched by the parser.
        	xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	xmlReader.setContentHandler(handler);
        	xmlReader.parse(new InputSource(reader));
        }
        catch (Exception e) {
            throw new ParameterException(e);
        }
    }
    
    /**
     * Opens the file, delegates to the stream loader, and closes the file through
     * try-with-resources even when parsing fails. A ParameterException from the inner call is
     * caught by the catch below and wrapped again. A missing file surfaces as a ParameterException
     * whose cause is a FileNotFoundException.
     */
    public void loadFromSPSSML(String filePath) throws ParameterException {
    	
    	try (FileInputStream inputStream = new FileInputStream(filePath)) {
    		loadFromSPSSML(inputStream);
    	}
    	catch(Exception e) {
    		throw new ParameterException(e);
    	}
    }
    
    /**
     * Settings for the category stage: enums for the choice-valued options and plain fields for
     * flags and thresholds. The predicate methods derive decisions from several flags at once; for
     * example, wantToExtend is true as soon as any one descriptor, name or annotation extension
     * flag is set.
     */
    public static class CategoryParams {
        
        enum Strategy {
            FROM_LINKS, FROM_DOC_FREQUENCY, FROM_OCC_FREQUENCY, FROM_TYPED_CONCEPTS, FROM_BEST_CLUSTERS, FROM_PARTITION
        }
        enum KindOfDescriptor { 
            TERM, CONCEPT, TYPE, DOCUMENT
        } // Type:which descriptors can accept a category for themselves 
        enum CorpusLevel { 
            FILE_LEVEL, DOC_LEVEL, SEG_LEVEL,
            AUTO_LEVEL
        }
        enum CoocMeasure { 
            COWORD, DICE
        }
        enum CoocWindowUnit { 
            CHARACTERS, TERMS, NONE
        }

        /**
         * Holds an enum constant name. Language.valueOf in getLanguage matches it exactly and
         * case-sensitively, throwing IllegalArgumentException when no constant has that name and
         * NullPointerException when the field is null.
         */
        String language = "en";
        Language getLanguage() { 
        	return Language.valueOf(language); 
        }
        
        KindOfDescriptor eKindOfDescriptor = KindOfDescriptor.TERM;
        
        Strategy strategy = Strategy.FROM_LINKS;
        boolean bWantOntologyInOutput = false;
        boolean bWantTaxonomyInOutput = true;
        boolean bWantNewCategories = true;
        boolean bWantClustersInOutput = false;
        // link strategies
        boolean bLinkByCooccurrence = false;
        boolean bLinkByInclusion = false;
        boolean bLinkBySemantics = false;
        boolean bLinkByDerivation = false;
        boolean bAllowUnitermDerivation = false;
        // options
        boolean bWantNonClassifiedInOutput = false;
        boolean wantANDCatsInOutput = false;
        boolean bUsePatterns = false;
        boolean m_bGroupTLsByTopic = true;
        // parameters
        int iMaxSteps = 2;
        int iMaxTopLevelCats = 30;
        /**
         * Two minimum counts kept apart: getMinNbD(true) and setMinNbD(x, true) use
         * iInternalMinNbD, while the false variants use iMinNbD.
         */
        int iInternalMinNbD = 1;
        int iMinNbD = 1;

        // cooccurrences
        List<TypeNameCombination> eAllowedCoocTypeNamePairs = new ArrayList<TypeNameCombination>();
        
        /**
         * Returns the live list rather than a copy, so pairs added through this getter change the
         * settings themselves.
         */
        public List<TypeNameCombination> getAllowedCoocTypeNamePairs() {
            return eAllowedCoocTypeNamePairs;
        }
        
        // type names excluded from cooccurrences
        Set<String> eExcludedCoocTypeNames = new HashSet<String>();

        boolean bComputeTermSimilarity = false;
        int iMinCoocSupport = 2;
        /**
         * Takes the value of iMinCoocSupport at construction time, which is 2. Assigning
         * iMinCoocSupport later does not update this field.
         */
        int iMinSetCoocSupport = iMinCoocSupport;
        /**
         * Both percentage thresholds start at -1, a value no real percentage takes. The absolute
         * maximum starts at Integer.MAX_VALUE.
         */
        float iMinCoocSupportPercent = -1f;
        int iMaxCoocSupport = Integer.MAX_VALUE;
        float iMaxCoocSupportPercent = -1f;
        CoocMeasure eCoocMeasure = CoocMeasure.COWORD;
        TextUnit eCoocTextUnit = TextUnit.DOCUMENT;
        int iMinCoocValue = 30;
        CoocWindowUnit eCoocWindowUnit = CoocWindowUnit.CHARACTERS;
        int iCoocWindowSize = 80;
        
        int iMinLinkValue = 20;
        public int getMinLinkValue() { 
        	return iMinLinkValue; 
        }
        int iMaxConceptsForCoocs = 10000000;
        int iMaxTaxonomyCats = 10000000;
        int iMaxCatChildren = 30;
        int iMaxTaxonomyDepth = 20;
        /**
         * With the default of 1, allowMultipleAssignments returns false; only a value of 2 or more
         * makes it true.
         */
        int iMaxCatForADescriptor = 1;
        int iMaxDescriptorsPerCoocRule = 3;
        int iMinElementsPerCat = 2;
        boolean bGroupTLsByTopic = true;
        String sTLTopicTypeName = "Unknown";
        int iMaxElementsPerCat = 50;
        String sNonClassifiedCatName = "UNCATEGORIZED";
        boolean bStartFromUnused = false;
        boolean bEnforceSemanticPriority = true;   
        boolean bWantTLWeakening = true;
        
        int iMaxSearchDistance = 3;
        int iMaxExtension = 5;
        boolean bAllowInferredComponents = true;

        Set<String> excludedTypeNamesSemanticNet = new HashSet<String>();

        /**
         * An ordered list of type names, optionally tagged with a document count. Equality and
         * hashing look only at typeNames, so two combinations with the same names in the same
         * order but different nbDoc values are equal and share a slot in sets and maps. Order
         * matters because List.equals compares position by position.
         */
        public static class TypeNameCombination {
            int nbDoc = 0;
            List<String> typeNames;
            
            /**
             * An empty string stores -1, the same as the one-argument constructor. Any other
             * string must parse as an int: "12" gives 12, while "12.5" makes Integer.parseInt
             * throw NumberFormatException. A null string throws NullPointerException at isEmpty.
             */
            TypeNameCombination(String nbDoc, List<String> typeNames) {
                if (nbDoc.isEmpty()) { 
                	this.nbDoc = -1; 
                }
                else { 
                	this.nbDoc = Integer.parseInt(nbDoc); 
                }
                
                // The list is kept as passed, so later changes to the caller's list show up here
                // and change the results of equals and hashCode.
                this.typeNames = typeNames;
            }
            
            TypeNameCombination(List<String> typeNames) {
                this.nbDoc = -1;
                this.typeNames = typeNames;
            }
            
            public List<String> getTypeNames() { 
            	return typeNames; 
            }
            
            /**
             * Returns the first position of the name, or -1 when the name is absent.
             */
            public int indexOf(String typeName){ 
            	return typeNames.indexOf(typeName); 
            }
            
            /**
             * Matches by the Type's name, so a null type throws NullPointerException.
             */
            public int indexOf(Type type){ 
            	return typeNames.indexOf(type.getName()); 
            }

            @Override
			public int hashCode() {
				// Uses the 31 * result + field pattern over the single field; with a null list the
				// result is 31 * 1 + 0 = 31.
				final int prime = 31;
				int result = 1;
				result = prime * result
						+ ((typeNames == null) ? 0 : typeNames.hashCode());
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				// Compares with getClass rather than instanceof, so a subclass instance is never
				// equal to a plain TypeNameCombination.
				if (getClass() != obj.getClass())
					return false;
				TypeNameCombination other = (TypeNameCombination) obj;
				if (typeNames == null) {
					if (other.typeNames != null)
						return false;
				} else if (!typeNames.equals(other.typeNames))
					return false;
				return true;
			}

			@Override
			public String toString() {
				return "TypeNameCombination [typeNames=" + typeNames + "]";
			}
        }

        /**
         * Backs getAllowedTypeNameCombinations, which returns this same list, so additions made
         * through the getter land here.
         */
        List<TypeNameCombination> typeNameCombinations = new ArrayList<TypeNameCombination>();
        
        public List<TypeNameCombination> getAllowedTypeNameCombinations(){
        	return typeNameCombinations;
        }
        
        /**
         * Backs both getAllowedTypeNames and addAllowedTypeName. As a HashSet it ignores repeated
         * adds of the same name and keeps no order.
         */
        Set<String> mentionedInASelectedCombination = new HashSet<String>();
        
        public Set<String> getAllowedTypeNames(){
        	return mentionedInASelectedCombination;
        }
        
        public void addAllowedTypeName(String typeName){
        	mentionedInASelectedCombination.add(typeName);
        }
        
        CorpusLevel eCorpusLevel = CorpusLevel.AUTO_LEVEL;
        
        boolean bExtendCatsFromSpe = false;
        boolean bExtendCatsFromAssoc = false;
        boolean bExtendCatsFromCooc = false;
        boolean bExtendCatsFromGen = false;
        boolean bExtendCatsFromName = false;
        public boolean bExtendCatsFromAnnotation = false;
        public boolean bExtendFromImport = false;
        boolean bSimplifyDescriptions = false;
        
        public boolean simplifyDescriptions(){
        	return bSimplifyDescriptions;
        }

        public boolean extendCatsFromSpe(){ 
        	return bExtendCatsFromSpe; 
        }
        
        public boolean extendCatsFromCooc(){ 
        	return bExtendCatsFromCooc; 
        }
        
        /**
         * True if any of bExtendCatsFromAssoc, bExtendCatsFromCooc, bExtendCatsFromSpe or
         * bExtendCatsFromGen is set. Name and annotation extension are checked separately in
         * wantToExtendNameOrAnnotation.
         */
        public boolean wantToExtendDescriptors(){
            return bExtendCatsFromAssoc || bExtendCatsFromCooc || bExtendCatsFromSpe || bExtendCatsFromGen;
        }
        
        public boolean wantToExtendNameOrAnnotation(){
            return bExtendCatsFromName || bExtendCatsFromAnnotation;
        }
        
        public boolean wantToExtend(){
            return wantToExtendDescriptors() || wantToExtendNameOrAnnotation();
        }
        
        public int getMaxExtension(){ 
        	return iMaxExtension; 
        }
        
        /**
         * Wider than wantToExtend: besides the six extension flags it is also true when
         * bSimplifyDescriptions or bGeneralizeWStar is set. A run that only simplifies or only
         * generalizes therefore still counts here.
         */
        boolean wantImprovedCategories() {
            return bExtendCatsFromName ||
                    bExtendCatsFromAnnotation ||
                    bExtendCatsFromSpe ||
                    bExtendCatsFromAssoc ||
                    bExtendCatsFromCooc ||
                    bExtendCatsFromGen ||
                    bSimplifyDescriptions ||
                    bGeneralizeWStar
                    ;
        }

        boolean bMergeCategories = true;
        
        boolean bComputeAndSaveLinksInRepository = false;
        int iMaxLingLinksForThisCorpus = 10000;
        int iMaxCoocLinksForThisCorpus = 10000;
        int iMaxLingLinksByConcept = 80;
        boolean bWorkWithMinCoocLinksByConcept = false;
        int iMinCoocLinksByConcept = 20;
        int iMaxCoocLinksByConcept = 80;
        
        public boolean bIgnoreDiacritics = true; 
        
        boolean m_bAllowInferredComponents = true;
        int iMinAttestedCompLength = 3;
        int iMinInferredCompLength = 3;
        int iMaxInferredPercentage = 50;
        int iMinInferredCompTerms = 2;
        int iMinAttestedCompTerms = 1;
        int iMinAttestedCompNbOcc = 2;
        boolean bGeneralizeWStar = false;
        /**
         * These two fields have no initializer, so they start as false, Java's default for boolean
         * fields.
         */
        boolean bGeneralizeWStarAggressively;
        boolean bGeneralizeAStar;
        public boolean bGeneralizeTerm2Type = true;
        boolean generalizeCategories = false;
        public void setGeneralizeCategories(boolean generalizeCategories){
        	this.generalizeCategories = generalizeCategories;
        }
        
        /**
         * Reads only bGeneralizeWStar; the generalizeCategories field written by
         * setGeneralizeCategories is not consulted here.
         */
        public boolean wantToGeneralize(){ 
        	return bGeneralizeWStar; 
        }
        
        /**
         * True only when bGeneralizeWStar is on, bWantNewCategories is off and none of the four
         * descriptor-extension flags is on. Name and annotation extension do not affect the
         * result.
         */
        boolean wantToGeneralizeOnly(){ 
        	return wantToGeneralize() && !wantNewCategories() && !wantToExtendDescriptors(); 
        }
        
        public boolean wantNewCategories() { 
        	return bWantNewCategories; 
        }
        
        public void setWantNewCategories(boolean wantNewCategories){
            bWantNewCategories = wantNewCategories;
        }
        
        public boolean inclusionAlgorithm(){ 
        	return bLinkByInclusion; 
        }
        
        public boolean semanticsAlgorithm(){ 
        	return bLinkBySemantics; 
        }

        public boolean wantNonClassifiedInOutput(){ 
        	return bWantNonClassifiedInOutput; 
        }
        
        public boolean wantANDCatsInOutput(){ 
        	return wantANDCatsInOutput; 
        }
        
        public boolean usePatterns(){ 
        	return bUsePatterns; 
        }
        
        /**
         * Needs m_bGroupTLsByTopic, a descriptor kind other than TYPE, and a strategy other than
         * the two frequency strategies. With the defaults (true, TERM, FROM_LINKS) it returns
         * true; switching the strategy to FROM_DOC_FREQUENCY makes it false. The separate
         * bGroupTLsByTopic field is not read.
         */
        public boolean wantToGroupTLsByTopic() {
            return m_bGroupTLsByTopic && !wantTypeDescriptors() && !createCategoriesByFrequency();
        }

        /**
         * FROM_OCC_FREQUENCY counts both here and in createCategoriesForConceptModel, while
         * FROM_DOC_FREQUENCY counts only here.
         */
        public boolean createCategoriesByFrequency(){
        	return getStrategy() == Strategy.FROM_DOC_FREQUENCY || getStrategy() == Strategy.FROM_OCC_FREQUENCY; 
        }
        
        public boolean createCategoriesForConceptModel(){
        	return getStrategy() == Strategy.FROM_OCC_FREQUENCY; 
        }
        
        public int getMaxTopLevelCats(){ 
        	return iMaxTopLevelCats; 
        }
        
        public int getMaxCatChildren(){ 
        	return iMaxCatChildren; 
        }
        
        public Strategy getStrategy() {
            return strategy;
        }
        
        public String getTLTopicTypeName(){ 
        	return sTLTopicTypeName; 
        }
        
        /**
         * The descriptor kind is one enum value, so the want*Descriptors checks exclude each other
         * and each set* method replaces the previous choice. DOCUMENT has no setter or predicate
         * here.
         */
        public boolean wantTermDescriptors() {
            return eKindOfDescriptor == KindOfDescriptor.TERM;
        }
        
        void setWantTermDescriptors(){
        	eKindOfDescriptor = KindOfDescriptor.TERM; 
        }
        boolean wantConceptDescriptors(){
        	return eKindOfDescriptor == KindOfDescriptor.CONCEPT; 
        }
        
        void setWantConceptDescriptors(){ 
        	eKindOfDescriptor = KindOfDescriptor.CONCEPT; 
        }
        
        boolean wantTypeDescriptors(){ 
        	return eKindOfDescriptor == KindOfDescriptor.TYPE; 
        }
        void setWantTypeDescriptors(){ 
        	eKindOfDescriptor = KindOfDescriptor.TYPE; 
        }

        KindOfDescriptor getKindOfDescriptor() { 
        	return eKindOfDescriptor; 
        }
        
        /**
         * The flag must match the one used with setMinNbD; for example, setMinNbD(5, true) changes
         * only what getMinNbD(true) returns.
         */
        public int getMinNbD(boolean bInternal) {
            return bInternal ? iInternalMinNbD : iMinNbD;
        }
        
        public void setMinNbD(int min, boolean bInternal){
        	if(bInternal) {
        		iInternalMinNbD = min;
        	}
        	else {
        		iMinNbD = min;
        	}
        }

        public String getNonClassifiedCatName(){ 
        	return sNonClassifiedCatName; 
        }
        
        public boolean mergeCategories(){ 
        	return bMergeCategories; 
        }
        
        public boolean startFromUnused(){ 
        	return bStartFromUnused; 
        }
        
        /**
         * With iMaxCatForADescriptor at 1 (the default), 0 or a negative value this returns false;
         * with 2 or more it returns true.
         */
        public boolean allowMultipleAssignments(){return iMaxCatForADescriptor > 1;}
        
        public int getMinElementsPerCat(){ return iMinElementsPerCat;}
        
        public void setMinElementsPerCat(int iMinElementsPerCat) { 
        	this.iMinElementsPerCat = iMinElementsPerCat; 
        }
        
        public int getMaxElementsPerCat(){ return iMaxElementsPerCat;}

        /**
         * Adds a fixed list of names to excludedTypeNamesSemanticNet without clearing it first.
         * Because the target is a set, repeat calls leave it unchanged, and names added earlier by
         * other code remain.
         */
        public void setExcludedTypesSemanticNet() {

            List<String> vDefaultNames = new ArrayList<String>();
            vDefaultNames.add("Budget");
            vDefaultNames.add("Percent");
            vDefaultNames.add("Time");
            vDefaultNames.add("Date");
            vDefaultNames.add("Positive");
            vDefaultNames.add("Contextual Qualifier");
            vDefaultNames.add("Contextual");
            vDefaultNames.add("IP");
            vDefaultNames.add("Currency");
            vDefaultNames.add("SocialSecurityNumber");
            vDefaultNames.add("Negative Qualifier");
            vDefaultNames.add("PhoneNumber");
            vDefaultNames.add("Positive Qualifier");
            vDefaultNames.add("Negative");
            vDefaultNames.add("Uncertain Qualifier");
            vDefaultNames.add("Aminoacid");
            vDefaultNames.add("email");
            vDefaultNames.add("url");
            vDefaultNames.add("Protein");
            vDefaultNames.add("Uncertain");
            vDefaultNames.add("Weights-Measures");
            
            excludedTypeNamesSemanticNet.addAll(vDefaultNames);   
        }    
    }
    
    /**
     * Size and link limits for clustering. Being non-static, it can only be created through an
     * enclosing CategoryBuilderParams, as the cluster field does.
     */
    public class ClusterParams {
        
        int iMaxClusters = 25;
        int iMaxClusterElements = 10;
        int iMinClusterElements = 3;
        int iMaxInternalLinks = 20;
        int iMaxExternalLinks = 20;

        public int getMaxClusterElements(){ 
        	return iMaxClusterElements; 
        }
        
        public int getMinClusterElements(){ 
        	return  iMinClusterElements; 
        }
        
        public void setMaxClusterElements(int nbMaxClusterElements) { 
        	iMaxClusterElements = nbMaxClusterElements; 
        }
        
        public int getMaxInternalLinks(){ 
        	return iMaxInternalLinks; 
        }

        public void setMaxInternalLinks(int nbMaxInternalLinks){
        	iMaxInternalLinks = nbMaxInternalLinks; 
        }
        
        public int getMaxExternalLinks(){ 
        	return iMaxExternalLinks; 
        }
        
        public void setMaxExternalLinks(int nbMaxExternalLinks){ 
        	iMaxExternalLinks = nbMaxExternalLinks; 
        }
    }
    
    /**
     * Manual check: sets up basic console logging through log4j, then loads a parameter file from
     * a fixed path. A load failure is only printed, not rethrown.
     */
    public static void main(String[] args) {

        BasicConfigurator.configure();
        
        String inputSpssmlDir = "C:/Documents and Settings/testuser/workspace/CategoryBuilder/test_data/spssml/inputs";
        String inputSpssmlFile = inputSpssmlDir + "/" + "BLD_music_ECM00124727_clsin.xml";
        
        CategoryBuilderParams cbp = new CategoryBuilderParams();
        try {
			cbp.loadFromSPSSML(inputSpssmlFile);
		} 
        catch (ParameterException e) {
			e.printStackTrace();
		}    
    }    
}
