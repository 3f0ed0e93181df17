package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryReader;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.utils.JSONUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface CategoryBuilderAPI {

    /**
     * Options for building, extending and generalising categories. An instance can be made from
     * field defaults, from another instance, from Properties or from a JSON object, and written
     * back as Properties or JSON. The two written forms encode type-name lists differently: a
     * comma-joined string versus a JSON array.
     */
    public static class CategoryParams implements JSONable {
        
        /**
         * Constants are written by name in toProperties and toJSONObject and read back with
         * valueOf. Renaming one makes stored params unreadable.
         */
        public enum Strategy {
            FROM_LINKS,
            FROM_DOC_FREQUENCY, 
            FROM_OCC_FREQUENCY,
            FROM_TYPED_CONCEPTS,
            FROM_BEST_CLUSTERS,
            FROM_PARTITION
        }
        
        
        public enum KindOfDescriptor {TERM, TYPE, DOCUMENT}
        /**
         * Copied into generalizableTypeNames by the no-argument constructor through
         * setGeneralizableTypeNameDefaults.
         */
        public static String[] GENERALIZABLE_TYPENAMES = new String[] {
            "Contextual",
            "Negative",
            "NegativeAttitude",
            "NegativeBudget",
            "NegativeCompetence",
            "NegativeFeeling",
            "NegativeFunctioning",
            "NegativeRecommendation",
            "Null",
            "Positive",
            "PositiveAttitude",
            "PositiveBudget",
            "PositiveCompetence",
            "PositiveFeeling",
            "PositiveFunctioning",
            "PositiveRecommendation",
            "Uncertain"
        };
      
        
        /**
         * Path to the xtr resource files.
         */
        private String sTextAnalyticsXtrPath = "";
        

        /**
         * Path to the idx resource files
         */
        private String sTextAnalyticsIdxPath = "";
        
        /**
         * Name of topic type.
         */
        private String topicTypeName = "Unknown";
        
        /**
         * Restrict to the following list of types
         */
        Types inputTypes;

        /**
         * Strategy to be used for building the categories
         */
        private Strategy strategy = Strategy.FROM_LINKS;

        /**
         * Type of descriptor for categorization.
         */
        private KindOfDescriptor eKindOfDescriptor = KindOfDescriptor.TERM;
        
        /**
         * Input language.
         */
        private Language language = Language.en;

        /**
         * Minimum number of elements per category.
         */
        private int iMinElementsPerCat = 2;

        /**
         * Maximum number of elements per category.
         */
        private int iMaxElementsPerCat = Integer.MAX_VALUE;
        
        /**
         * Start from all unused descriptors as possible top lvel ope cats
         */
        private boolean bStartFromUnused = true;
        
        /**
         * Whether descriptors can be shared between categories.
         */
        private boolean bAllowSharedDescriptors = false;
        
        /**
         * Whether categories should be constructed from the sae descriptors.
         */
        private boolean bMergeCategories = true;      

        /**
         * Use descriptor patterns.
         */
        private boolean bUsePatterns = false;

        /**
         * Use a descriptor inclusion measure.
         */
        private boolean bUseInclusion = true;
        /**
         * Use semantics.
         */
        private boolean bUseSemantics = false;

        /**
         * Generalize descriptors with star.
         */
        private boolean bGeneralizeWStar = false;
       
        /**
         * Show only generalized descriptors.
         */
        private boolean showOnlyGeneralized = false;
        
        /**
         * Whether to use special operators for extending an existing category.
         */
        private boolean bExtendCatsFromSpe = false;

        /**
         * Whether to use the category's annotation field for extending an existing category.
         */
        private boolean bExtendCatsFromAnnotation = false;

        /**
         * Whether to use an external category file containing descriptors for extending an existing taxonomy.
         */
        private boolean bExtendFromImport = false;
        
        /**
         * Whether to use the category's name field for extending an existing category.
         */
        private boolean bExtendCatsFromName = false;

        /**
         * Also extend the subcategories.
         */
        private boolean bAlsoExtendSubcats = true;
        
        /**
         * Also generalize the subcategories ?
         */
        private boolean bAlsoGeneralizeSubcats = true;
        
        /**
         * Tranform input Types into their generalization types when building categories.
         */
        private boolean bGeneralizeTerm2Type = true;
        
        /**
         * Whether the output should contain a non classified category. 
         */
        private boolean bWantNonClassifiedInOutput = false;

        /**
         * Maximum categories taxonomy depth.
         */
        private int iMaxTaxonomyDepth = Integer.MAX_VALUE;

        /**
         * Maximum number of categories at a given level in the categories taxonomy.
         */
        private int iMaxCatChildren = Integer.MAX_VALUE;

        /**
         * Minimum number of (generalized) empty descriptors so that a top level cat can include one less element.
         */
        private int minNbDescriptorsR = iMinElementsPerCat;

        /**
         * Maximum number of top level categories.
         */
        private int iMaxTopLevelCats = 30;

        /**
         * Maximum number of items that can be added in a later iteration
         */
        private int iMaxExtension = 5;

        /**
         * Where descriptors must belong to a given type in this list.
         */
        private Set<String> allowedTypeNames = new HashSet<>();

        /**
         * Where descriptors must not belong to a given type in this list.
         */
        private Set<String> excludedTypeNames = new HashSet<>();
        
        /**
         * List of term to term antilinks. 
         */
        private Map<String, Set<String>> antilinks = new HashMap<>();
        
        /**
         * Type names whose descriptors may be generalized.
         */
        private Set<String> generalizableTypeNames = new HashSet<>();
        
        /**
         * The number of max iterations for building categories
         */
        private int iMaxSteps = 2;

      /**
       * The min number of needed descriptors
       */
      private int iMinNbD = 15;

      /**
         * The name of the category for the non classified elements.
         */
        private String sNonClassifiedCatName = "UNCATEGORIZED";
        
        /**
         * Only used if no category names and no Cat start is used
         */
        private int iMaxElementsInNonClassifiedCat = 100000;
        
        /**
         * @return the iMaxElementsInNonClassifiedCat
         */
        public int getMaxElementsInNonClassifiedCat() {
            return iMaxElementsInNonClassifiedCat;
        }

        /**
         * @param max the iMaxElementsInNonClassifiedCat to set
         */
        public void setMaxElementsInNonClassifiedCat(int max) {
            this.iMaxElementsInNonClassifiedCat = max;
        }

        public String getNonClassifiedCatName() {
            return sNonClassifiedCatName;
        }

        public void setNonClassifiedCatName(String nonClassifiedCatName) {
            this.sNonClassifiedCatName = nonClassifiedCatName;
        }

        /**
         * @return the iMinElementsPerCat
         */
        public int getMinElementsPerCat() {
            return iMinElementsPerCat;
        }

        /**
         * @param iMinElementsPerCat the iMinElementsPerCat to set
         */
        public void setMinElementsPerCat(int iMinElementsPerCat) {
            this.iMinElementsPerCat = iMinElementsPerCat;
        }

        /**
         * @return the iMaxElementsPerCat
         */
        public int getMaxElementsPerCat() {
            return iMaxElementsPerCat;
        }

        /**
         * @param iMaxElementsPerCat the iMaxElementsPerCat to set
         */
        public void setMaxElementsPerCat(int iMaxElementsPerCat) {
            this.iMaxElementsPerCat = iMaxElementsPerCat;
        }

        /**
         * @return the language
         */
        public Language getLanguage() {
            return language;
        }

        /**
         * @param lang the language to set
         */
        public void setLanguage(Language lang) {
            this.language = lang;
        }

        /**
         * @return the minNbDescriptorsR
         */
        public int getMinNbDescriptorsR() {
            return minNbDescriptorsR;
        }

        /**
         * @param minNbDescriptorsR the minNbDescriptorsR to set
         */
        public void setMinNbDescriptorsR(int minNbDescriptorsR) {
            // Starts at 2, the default of iMinElementsPerCat, taken once when the field is
            // initialised. setMinElementsPerCat does not change it afterwards.
            this.minNbDescriptorsR = minNbDescriptorsR;
        }
        
        /**
         * @param strategy the strategy to set
         */
        public void setStrategy(Strategy strategy) {
            this.strategy = strategy;
        }

        /**
         * Empty constructor.
         */
        public CategoryParams() {
            // Only this constructor calls setDefaults, so only it starts with the
            // GENERALIZABLE_TYPENAMES set. The copy, Properties and JSON constructors start from
            // an empty set and hold whatever their source provides, and an empty set makes every
            // type generalizable.
            setDefaults();
        }

        /**
         * Copy constructor
         * @param params
         */
        public CategoryParams(CategoryParams params) {
            this.language = params.language;
            this.sTextAnalyticsXtrPath = params.sTextAnalyticsXtrPath;
            this.sTextAnalyticsIdxPath = params.sTextAnalyticsIdxPath;
            this.bMergeCategories = params.bMergeCategories;
            this.iMaxElementsPerCat = params.iMaxElementsPerCat;
            this.iMaxElementsInNonClassifiedCat = params.iMaxElementsInNonClassifiedCat;
            this.iMinElementsPerCat = params.iMinElementsPerCat;
            this.iMaxTopLevelCats = params.iMaxTopLevelCats;
            this.iMaxTaxonomyDepth = params.iMaxTaxonomyDepth;
            this.iMaxSteps = params.iMaxSteps;
            this.iMinNbD = params.iMinNbD;
            this.iMaxExtension = params.iMaxExtension;
            this.bAllowSharedDescriptors = params.bAllowSharedDescriptors;
            this.bStartFromUnused = params.bStartFromUnused;
            this.language = params.language;
            this.strategy = params.strategy;
            this.sNonClassifiedCatName = params.sNonClassifiedCatName;
            // Both type-name sets are copied element by element into this object's own sets, so
            // later changes on either object stay apart.
            this.allowedTypeNames.addAll(params.allowedTypeNames);
            this.generalizableTypeNames.addAll(params.generalizableTypeNames);
            this.bGeneralizeWStar = params.bGeneralizeWStar;
            this.showOnlyGeneralized = params.showOnlyGeneralized;
            this.setGeneralizeTerm2Type(params.isGeneralizeTerm2Type());
            this.bExtendCatsFromSpe = params.bExtendCatsFromSpe;
            this.bExtendCatsFromAnnotation = params.bExtendCatsFromAnnotation;
            this.bExtendFromImport = params.bExtendFromImport;
            this.bExtendCatsFromName = params.bExtendCatsFromName;
            this.bAlsoExtendSubcats = params.bAlsoExtendSubcats;
            this.bUseInclusion = params.bUseInclusion;
            this.bUseSemantics = params.bUseSemantics;
            this.bUsePatterns = params.bUsePatterns;
            this.topicTypeName = params.topicTypeName;
            this.eKindOfDescriptor = params.eKindOfDescriptor;
            this.excludedTypeNames.addAll(params.excludedTypeNames);
            for (Map.Entry<String, Set<String>> entry : params.antilinks.entrySet()) {
                this.antilinks.put(entry.getKey(), new HashSet<>(entry.getValue()));
            }
            
        }
        
        /**
         * Object hydration constructor. Useful when reading from persisted storage eg. in a RESTful invocation.
         * 
         * @param props Properties object
         */
        public CategoryParams(Properties props) {

            // Every key is optional, and an absent key keeps the field's initial value. Enum names
            // must match a constant exactly, as in "FROM_LINKS" or a Language constant name, or
            // valueOf throws IllegalArgumentException.
            String value = props.getProperty("language");
            if (value != null) {
                this.language = Language.valueOf(value);
            }
            value = props.getProperty("sTextAnalyticsXtrPath");
            if (value != null) {
                this.sTextAnalyticsXtrPath = value;
            }
            value = props.getProperty("sTextAnalyticsIdxPath");
            if (value != null) {
                this.sTextAnalyticsIdxPath = value;
            }
            value = props.getProperty("iMaxElementsPerCat");
            if (value != null) {
                // Integer.parseInt does not trim. "10 " with a trailing space, or "2147483648"
                // (one past Integer.MAX_VALUE), throws NumberFormatException.
                this.iMaxElementsPerCat = Integer.parseInt(value);
            }
            value = props.getProperty("iMinElementsPerCat");
            if (value != null) {
                this.iMinElementsPerCat = Integer.parseInt(value);
            }
            value = props.getProperty("iMaxElementsInNonClassifiedCat");
            if (value != null) {
                this.iMaxElementsInNonClassifiedCat = Integer.parseInt(value);
            }
            value = props.getProperty("sNonClassifiedCatName");
            if (value != null) {
                this.sNonClassifiedCatName = value;
            }
            value = props.getProperty("strategy");
            if (value != null) {
                this.strategy = Strategy.valueOf(value);
            }
            value = props.getProperty("iMaxTaxonomyDepth");
            if (value != null) {
                this.iMaxTaxonomyDepth = Integer.parseInt(value);
            }
            value = props.getProperty("iMaxTopLevelCats");
            if (value != null) {
                this.iMaxTopLevelCats = Integer.parseInt(value);
            }
            value = props.getProperty("iMaxSteps");
            if (value != null) {
                this.iMaxSteps = Integer.parseInt(value);
            }
            value = props.getProperty("iMinNbD");
            if (value != null) {
                this.iMinNbD = Integer.parseInt(value);
            }
            value = props.getProperty("iMaxExtension");
            if (value != null) {
                this.iMaxExtension = Integer.parseInt(value);
            }
            value = props.getProperty("allowedTypeNames");
            if (value != null) {
                this.allowedTypeNames = new HashSet<String>();
                // The list is comma separated and entries are not trimmed. "Positive, Negative"
                // yields "Positive" and " Negative", the second with a leading space. A present
                // key replaces the set rather than adding to it.
                for (String s:value.split(",")) {
                    this.allowedTypeNames.add(s);
                }
            }
            value = props.getProperty("generalizableTypeNames");
            if (value != null) {
                this.generalizableTypeNames = new HashSet<String>();
                for (String s:value.split(",")) {
                    this.generalizableTypeNames.add(s);
                }
            }
            value = props.getProperty("bMergeCategories");
            if (value != null) {
                // Boolean.parseBoolean gives true only for "true" in any letter case. "yes" or "1"
                // read as false.
                this.bMergeCategories = Boolean.parseBoolean(value);
            }
            value = props.getProperty("bGeneralizeWStar");
            if (value != null) {
                this.bGeneralizeWStar = Boolean.parseBoolean(value);
            }
            value = props.getProperty("showOnlyGeneralized");
            if (value != null) {
                this.showOnlyGeneralized = Boolean.parseBoolean(value);
            }
            value = props.getProperty("bGeneralizeTerm2Type");
            if (value != null) {
                setGeneralizeTerm2Type(Boolean.parseBoolean(value));
            }
            value = props.getProperty("bExtendCatsFromName");
            if (value != null) {
                this.bExtendCatsFromName = Boolean.parseBoolean(value);
            }
            value = props.getProperty("bExtendCatsFromAnnotation");
            if (value != null) {
                this.bExtendCatsFromAnnotation = Boolean.parseBoolean(value);
            }
            value = props.getProperty("bExtendFromImport");
            if (value != null) {
                this.bExtendFromImport = Boolean.parseBoolean(value);
            }
            value = props.getProperty("bExtendCatsFromSpe");
            if (value != null) {
                this.bExtendCatsFromSpe = Boolean.parseBoolean(value);
            }
            value = props.getProperty("bAlsoExtendSubcats");
            if (value != null) {
                this.bAlsoExtendSubcats = Boolean.parseBoolean(value);
            }
            value = props.getProperty("bAllowSharedDescriptors");
            if (value != null) {
                this.bAllowSharedDescriptors = Boolean.parseBoolean(value);
            }
            value = props.getProperty("bStartFromUnused");
            if (value != null) {
                this.bStartFromUnused = Boolean.parseBoolean(value);
            }
            value = props.getProperty("bUseInclusion");
            if (value != null) {
                this.bUseInclusion = Boolean.parseBoolean(value);
            }
            value = props.getProperty("bUseSemantics");
            if (value != null) {
                this.bUseSemantics = Boolean.parseBoolean(value);
            }
            value = props.getProperty("bUsePatterns");
            if (value != null) {
                this.bUsePatterns = Boolean.parseBoolean(value);
            }
            value = props.getProperty("topicTypeName");
            if (value != null) {
                this.topicTypeName = value;
            }
        }
        
        /**
         * Object hydration constructor. Useful when reading from persisted storage eg. in a RESTful invocation.
         * 
         * @param props JSON object
         */
        public CategoryParams(JSONObject props) {

            // Unlike the Properties form, values here must already have their JSON types: booleans
            // as Boolean and names as String. Otherwise the casts throw ClassCastException, so a
            // string "true" for a flag is rejected.
            Object prop = null;
            prop = props.get("language");
            if (prop != null) {
                this.language = Language.valueOf((String) prop);
            }
            prop = props.get("sTextAnalyticsXtrPath");
            if (prop != null) {
                this.sTextAnalyticsXtrPath = (String)prop;
            }
            prop = props.get("sTextAnalyticsIdxPath");
            if (prop != null) {
                this.sTextAnalyticsIdxPath = (String)prop;
            }
            // These keys are read without a presence check. What a missing or non-numeric entry
            // yields is decided by JSONUtils.getInt.
            this.iMaxElementsPerCat = JSONUtils.getInt(props, "iMaxElementsPerCat");
            this.iMinElementsPerCat = JSONUtils.getInt(props, "iMinElementsPerCat");
            this.iMaxElementsInNonClassifiedCat = JSONUtils.getInt(props, "iMaxElementsInNonClassifiedCat");
            this.iMaxTaxonomyDepth = JSONUtils.getInt(props, "iMaxTaxonomyDepth");
            this.iMaxTopLevelCats = JSONUtils.getInt(props, "iMaxTopLevelCats");
            this.iMaxSteps = JSONUtils.getInt(props, "iMaxSteps");
            this.iMinNbD = JSONUtils.getInt(props, "iMinNbD");

            this.iMaxExtension = JSONUtils.getInt(props, "iMaxExtension");

            prop = props.get("bGeneralizeWStar");
            if (prop != null) {
                this.bGeneralizeWStar = (Boolean) prop;
            }
            prop = props.get("showOnlyGeneralized");
            if (prop != null) {
                this.showOnlyGeneralized = (Boolean) prop;
            }
            prop = props.get("bGeneralizeTerm2Type");
            if (prop != null) {
                this.bGeneralizeTerm2Type = (Boolean) prop;
            }
            prop = props.get("bExtendCatsFromAnnotation");
            if (prop != null) {
                this.bExtendCatsFromAnnotation = (Boolean) prop;
            }
            prop = props.get("bExtendCatsFromName");
            if (prop != null) {
                this.bExtendCatsFromName = (Boolean) prop;
            }
            prop = props.get("bExtendCatsFromSpe");
            if (prop != null) {
                this.bExtendCatsFromSpe = (Boolean) prop;
            }
            prop = props.get("bExtendFromImport");
            if (prop != null) {
                this.bExtendFromImport = (Boolean) prop;
            }
            prop = props.get("strategy");
            if (prop != null) {
                this.strategy = Strategy.valueOf((String)prop);
            }
            prop = props.get("sNonClassifiedCatName");
            if (prop != null) {
                this.sNonClassifiedCatName = (String) prop;
            }
            prop = props.get("bMergeCategories");
            if (prop != null) {
                this.bMergeCategories = (Boolean) prop;
            }
            prop = props.get("bAllowSharedDescriptors");
            if (prop != null) {
                this.bAllowSharedDescriptors = (Boolean) prop;
            }
            prop = props.get("bStartFromUnused");
            if (prop != null) {
                this.bStartFromUnused = (Boolean) prop;
            }
            prop = props.get("bUseSemantics");
            if (prop != null) {
                this.bUseSemantics = (Boolean) prop;
            }
            prop = props.get("bUseInclusion");
            if (prop != null) {
                this.bUseInclusion = (Boolean) prop;
            }
            prop = props.get("bUsePatterns");
            if (prop != null) {
                this.bUsePatterns = (Boolean) prop;
            }
            prop = props.get("bAlsoExtendSubcats");
            if (prop != null) {
                this.bAlsoExtendSubcats = (Boolean) prop;
            }
            prop = props.get("topicTypeName");
            if (prop != null) {
                this.topicTypeName = (String) prop;
            }
            prop = props.get("allowedTypeNames");
            if (prop != null) {
                // Each element must be a String or the cast throws ClassCastException. Elements
                // are added to the field's initial empty set, and duplicates collapse.
                JSONArray array = (JSONArray) prop;
                Iterator it = array.iterator();
                while(it.hasNext()) {
                    this.allowedTypeNames.add((String) it.next());
                }
            }
            prop = props.get("generalizableTypeNames");
            if (prop != null) {
                JSONArray weakArray = (JSONArray) prop;
                Iterator it = weakArray.iterator();
                while(it.hasNext()) {
                    this.generalizableTypeNames.add((String) it.next());
                }
            }
       }
        

        /**
         * Only the generalizable type names are set here. Every other default comes from the field
         * initialisers.
         */
        private void setDefaults() {
            setGeneralizableTypeNameDefaults();
         }


        /**
         * @return the sTextAnalyticsXtrPath
         */
        public String getTextAnalyticsXtrPath() {
            return sTextAnalyticsXtrPath;
        }

        /**
         * @param sTextAnalyticsXtrPath the sTextAnalyticsXtrPath to set
         */
        public void setTextAnalyticsXtrPath(String sTextAnalyticsXtrPath) {
            this.sTextAnalyticsXtrPath = sTextAnalyticsXtrPath;
        }

        /**
         * @return the sTextAnalyticsIdxPath
         */
        public String getTextAnalyticsIdxPath() {
            return sTextAnalyticsIdxPath;
        }

        /**
         * @param sTextAnalyticsIdxPath the sTextAnalyticsIdxPath to set
         */
        public void setTextAnalyticsIdxPath(String sTextAnalyticsIdxPath) {
            this.sTextAnalyticsIdxPath = sTextAnalyticsIdxPath;
        }

        /**
         * @return the topicTypeName
         */
        public String getTopicTypeName() {
            return topicTypeName;
        }

        /**
         * @param topicTypeName the topicTypeName to set
         */
        public void setTopicTypeName(String topicTypeName) {
            this.topicTypeName = topicTypeName;
        }

        private void setGeneralizableTypeNameDefaults() {
            // The array is copied into a fresh set, so edits to this instance's set never reach
            // GENERALIZABLE_TYPENAMES. Changes to the public array only show up in objects built
            // afterwards.
            this.generalizableTypeNames = new HashSet<String>(Arrays.asList(GENERALIZABLE_TYPENAMES));;
         }

        /**
         * Check whether we are running with the internal inclusion algorithm.
         * 
         * @return <true> if running with descriptor inclusion.
         */
        public boolean inclusionAlgorithm() {
            return bUseInclusion;
        }
        
        /**
         * Set whether internal inclusion algorithm should be used. If <true> then this should overwrite any external measure, otherwise
         * use the legacy approach.
         * 
         * @param b
         */
        public void setInclusionAlgorithm(boolean b) {
            bUseInclusion = b;
        }
       
        /**
         * Check whether we are running with the internal semantics algorithm.
         * 
         * @return <true> if running with semantics.
         */
        public boolean semanticsAlgorithm() {
            return bUseSemantics;
        }
        
        /**
         * Set whether internal semantic algorithm should be used. If <true> then this should overwrite any external measure, otherwise
         * use the legacy approach.
         * 
         * @param b
         */
        public void setSemanticsAlgorithm(boolean b) {
            bUseSemantics = b;
        }
        
        /**
         * Check whether we are running with the internal regex algorithm.
         * 
         * @return <true> if running with descriptor patterns.
         */
        public boolean usePatterns() {
            return bUsePatterns;
        }
        
        /**
         * Set whether internal regex algorithm should be used. If <true> then a set of regular expressions 
         * should be specified first, otherwise use the legacy approach.
         * 
         * @param b
         */
        public void setUsePatterns(boolean b) {
            bUsePatterns = b;
        }
        
        /**
         * Get the list of allowed input Types for the Catbuilder.
         * 
         * @return
         */
        public Types getInputTypes() {
            // May return null when addInputType was never called.
            return inputTypes;
        }
        
        /**
         * Add an (allowed) input type for the Catbuilder.
         * 
         * @param type
         * @return
         */
        public boolean addInputType(Type type)  {
            // inputTypes stays null until the first call, so getInputTypes returns null on an
            // object that never had a type added.
            if (this.inputTypes == null) {
                this.inputTypes = new Types();;
            }
            
            return this.inputTypes.add(type);
        }
        
        /**
         * @return <true> if term descriptors are used
         */
        public boolean wantTermDescriptors() {
            // TERM is the default kind, so this is true unless setKindOfDescriptor chose TYPE or
            // DOCUMENT.
            return eKindOfDescriptor == KindOfDescriptor.TERM;
        }
        
        /**
         * @return <true> if type descriptors are used
         */
        boolean wantTypeDescriptors() {
            return eKindOfDescriptor == KindOfDescriptor.TYPE;
        }
        
        /**
         * @return kind of descriptor for categorization.
         */
        public KindOfDescriptor getKindOfDescriptor() {
            return eKindOfDescriptor;
        }
        
        /**
         * @param kindOfDescriptor set descriptor kind to use for categorization.
         */
        public void setKindOfDescriptor(KindOfDescriptor kindOfDescriptor) {
            this.eKindOfDescriptor = kindOfDescriptor;
        }
        
        /**
         * @return the bGeneralizeWStar
         */
        public boolean isGeneralizeWStar() {
            return bGeneralizeWStar;
        }
        
        /**
         * @param generalizeWithStar the bGeneralizeWStar to set
         */
        public void setGeneralizeWStar(boolean generalizeWithStar) {
            this.bGeneralizeWStar = generalizeWithStar;
        }
        
        /**
         * @return the bGeneralizeTerm2Type
         */
        public boolean isGeneralizeTerm2Type() {
            return bGeneralizeTerm2Type;
        }
        
        /**
         * @param bGeneralizeTerm2Type the bGeneralizeTerm2Type to set
         */
        public void setGeneralizeTerm2Type(boolean bGeneralizeTerm2Type) {
            this.bGeneralizeTerm2Type = bGeneralizeTerm2Type;
        }

        /**
         * @return the showOnlyGeneralized
         */
        public boolean isShowOnlyGeneralized() {
            return showOnlyGeneralized;
        }

        /**
         * @param showOnlyGeneralized the showOnlyGeneralized to set
         */
        public void setShowOnlyGeneralized(boolean showOnlyGeneralized) {
            this.showOnlyGeneralized = showOnlyGeneralized;
        }

        /**
         * @return the bMergeCategories
         */
        public boolean isMergeCategories() {
            return bMergeCategories;
        }

        /**
         * @param bMergeCategories the bMergeCategories to set
         */
        public void setMergeCategories(boolean bMergeCategories) {
            this.bMergeCategories = bMergeCategories;
        }

        /**
         * @return the bAllowSharedDescriptors
         */
        public boolean isAllowSharedDescriptors() {
            return bAllowSharedDescriptors;
        }

        /**
         * @param bAllowSharedDescriptors the bAllowSharedDescriptors to set
         */
        public void setAllowSharedDescriptors(boolean bAllowSharedDescriptors) {
            this.bAllowSharedDescriptors = bAllowSharedDescriptors;
        }
        
        /**
         * @return the bStartFromUnused
         */
        public boolean startFromUnused() {
            return bStartFromUnused;
        }
        
        /**
         * @param b the bStartFromUnused to set
         */
        public void setStartFromUnused(boolean b) {
            this.bStartFromUnused = b;
        }
        
        /**
         * @return the allowedTypeNames
         */
        public Set<String> getAllowedTypeNames() {
            // Returns the live set. Adding to it has the same effect as addAllowedTypeName, and
            // clearing it lifts the restriction in isAllowedTypeName.
            return allowedTypeNames;
        }

        /**
         * @return the excludedTypeNames
         */
        public Set<String> getExcludedTypeNames() {
            return excludedTypeNames;
        }

        /**
         * @param excludedTypeNames the excludedTypeNames to set
         */
        public void setExcludedTypeNames(Collection<String> excludedTypeNames) {
            // Copies into a new HashSet, so later changes to the argument are not seen. A null
            // argument throws NullPointerException.
            this.excludedTypeNames = new HashSet<>(excludedTypeNames);
        }

        /**
         * @return the generalizableTypeNames
         */
        public Set<String> getGeneralizableTypeNames() {
            return generalizableTypeNames;
        }
        
        /**
         * @param generalizableTypeNames the generalizableTypeNames to set
         */
        public void setGeneralizableTypeNames(Set<String> generalizableTypeNames) {
            // Stores the caller's set itself, not a copy, so later changes by the caller are seen
            // here. setAllowedTypeNames and setExcludedTypeNames copy instead.
            this.generalizableTypeNames = generalizableTypeNames;
        }
        
        /**
         * Check if a type name belongs to the generalizable TypeNames set. If the set of generalizable names is
         * empty then always return true.
         * 
         * @param typeName
         * @return <true> if is a generalizable type.
         */
        public boolean isGeneralizableTypeName(String typeName) {
            // An empty set means no restriction: every type name, null included, counts as
            // generalizable.
            if (generalizableTypeNames.isEmpty()) {
                return true;
            }
            return generalizableTypeNames.contains(typeName);
        }
        
        /**
         * Add an allowed TypeName. This will must this Type will be used when generating descriptors for categorization.
         * 
         * @param typeName
         */
        public boolean addAllowedTypeName(String typeName) {
            return allowedTypeNames.add(typeName);
        }
        
        /**
         * Check if a type name belongs to the allowed TypeName set. If the set of allowed names is
         * empty then always return true.
         * 
         * @param typeName
         * @return <true> if is an allowable type.
         */
        public boolean isAllowedTypeName(String typeName) {
            // An empty set means no restriction: every type name, null included, is allowed.
            // Adding one name switches the check to membership.
            if (allowedTypeNames.isEmpty()) {
                return true;
            }
            return allowedTypeNames.contains(typeName);
        }
        

        /**
         * Add an antilink.
         * 
         * @param sourceTerm
         * @param targetTerm
         */
        public boolean addAntiLink(String sourceTerm, String targetTerm) {
            
            String src = sourceTerm;
            String trg = targetTerm;
            // Orders the pair so that the greater term is always the map key and the smaller one
            // the stored value. compareTo < 1 means "less than or equal", so equal terms give the
            // same src and trg either way. Example: ("apple", "pear") and ("pear", "apple") are
            // both stored under key "pear" with value "apple", so argument order never matters.
            // sourceTerm must not be null, and targetTerm must not be null either, since both go
            // through String.compareTo.
            if (sourceTerm.compareTo(targetTerm) < 1) {
                src = targetTerm;
                trg = sourceTerm;
            }
            
            // Keeps one target set per key. The result is false when the pair is already stored,
            // as HashSet.add reports for a duplicate.
            Set<String> trgs = antilinks.get(src);
            if(trgs == null) {
                trgs = new HashSet<>();
                antilinks.put(src, trgs);
            }
            return trgs.add(trg);
            
        }
 
        /**
         * Check for an antilink.
         * 
         * @param sourceTerm first term
         * @param targetTerm second term
         * @return <true> if they are anti linked
         */
        public boolean isAntiLinked(String sourceTerm, String targetTerm) {
            
            String src = sourceTerm;
            String trg = targetTerm;
            // Must order the pair exactly as addAntiLink does. Otherwise a pair stored as "pear"
            // -> "apple" would not be found when asked as ("apple", "pear").
            if (sourceTerm.compareTo(targetTerm) < 1) {
                src = targetTerm;
                trg = sourceTerm;
            }
           
            Set<String> trgs = antilinks.get(src);
            if(trgs == null) {
                return false;
            }
            return trgs.contains(trg);
        }
       
        
        /**
         * @param allowedTypeNames the allowedTypeNames to set
         */
        public void setAllowedTypeNames(Collection<String> allowedTypeNames) {
            // Copies into a new HashSet, so the caller's collection stays independent. A null
            // argument throws NullPointerException.
            this.allowedTypeNames = new HashSet<>(allowedTypeNames);
        }
        
        /**
         * @return the iMaxSteps
         */
        public int getMaxSteps() {
            return iMaxSteps;
        }

        /**
         * @param maxSteps the iMaxSteps to set
         */
        public void setMaxSteps(int maxSteps) {
            this.iMaxSteps = maxSteps;
        }

        /**
         * @return the iMaxDepth
         */
        public int getMaxDepth() {
            // Returns iMaxTaxonomyDepth, which defaults to Integer.MAX_VALUE.
            return iMaxTaxonomyDepth;
        }

        /**
         * @return the iMinNbD
         */
        public int getMinNbD() {
            return iMinNbD;
        }
        /**
         * @param minNbD the minNbD to set
         */
        public void setMinNbD(int minNbD) {
            this.iMinNbD = minNbD;
        }

        /**
         * @return the iMaxCatChildren
         */
        public int getMaxWidth() {
            // Width here is iMaxCatChildren, the per-level child limit, which defaults to
            // Integer.MAX_VALUE.
            return iMaxCatChildren;
        }

        /**
         * @param maxDepth the maxDepth to set
         */
        public void setMaxDepth(int maxDepth) {
            this.iMaxTaxonomyDepth = maxDepth;
        }
        
        /**
         * @return the iMaxTopLevelCats
         */
        public int getMaxTopLevelCats() {
            return iMaxTopLevelCats;
        }

        /**
         * @param maxTopLevelCats the iMaxTopLevelCats to set
         */
        public void setMaxTopLevelCats(int maxTopLevelCats) {
            this.iMaxTopLevelCats = maxTopLevelCats;
        }

        /**
         * @return the bAlsoExtendSubcats
         */
        public boolean alsoExtendSubcats() {
            return bAlsoExtendSubcats;
        }
       
        /**
         * @return the iMaxExtension
         */
        public int getMaxExtension() {
            return iMaxExtension;
        }

        /**
         * @param iMaxExtension the iMaxExtension to set
         */
        public void setMaxExtension(int iMaxExtension) {
            this.iMaxExtension = iMaxExtension;
        }

        /**
         * Should all subcategories be extended as well ?
         * 
         * @param bVal <true> if all subcats should also be extended.
         */
        public void setAlsoExtendSubcat (boolean bVal) {
            bAlsoExtendSubcats = bVal;
        }
        
        /**
         * @return the bAlsoGeneralizeSubcats
         */
        public boolean alsoGeneralizeSubcats() {
            return bAlsoGeneralizeSubcats;
        }
       
        /**
         * Should all subcategories be generalized as well ?
         * 
         * @param bVal <true> if all subcats should also be generalized.
         */
        public void setAlsoGeneralizeSubcat (boolean bVal) {
            bAlsoGeneralizeSubcats = bVal;
        }
        
        /**
         * Check whether we shall use special operators for extending an existing category.
         * 
         * @return <true> if special operators should be used.
         */
        public boolean wantToExtendDescriptors() { 
            return bExtendCatsFromSpe;
        }
        
        /**
         * Set whether we shall use special operators for extending an existing category.
         * 
         * @param bVal <true> if special operators should be used.
         */
        public void setWantToExtendDescriptors (boolean bVal) {
            bExtendCatsFromSpe = bVal;
        }

        /**
         * Check whether we shall use a category name or annotation for extending an existing category.
         * 
         * @return <true> if either the name or annotation field should be used.
         */
        public boolean wantToExtendNameOrAnnotation() {
            // True when either source is enabled. Use wantToExtendFromName or
            // wantToExtendFromAnnotation to tell them apart.
            return bExtendCatsFromName || bExtendCatsFromAnnotation;
        }
        
        public boolean wantToExtendFromAnnotation() {
            return bExtendCatsFromAnnotation;
        }
        
        public void setExtendFromAnnotation(boolean b) {
            this.bExtendCatsFromAnnotation = b;
        }

        public boolean wantToExtendFromName() {
            return bExtendCatsFromName;
        }
        
        public void setExtendFromName(boolean b) {
            this.bExtendCatsFromName = b;
        }
         
        public boolean wantToExtendFromImport() {
            return bExtendFromImport;
        }
        
        public void setExtendFromImport(boolean b) {
            this.bExtendFromImport = b;
        }
        
        /**
         * Check whether we want to extend the existing taxonomy.
         * 
         * @return <true> if we need to extend existing categories.
         */
        public boolean wantToExtend() {
            // Import-based extension (bExtendFromImport) is not part of this check. It has its own
            // accessor, wantToExtendFromImport.
            return wantToExtendDescriptors() || wantToExtendNameOrAnnotation();
        }
        
        /**
         * Check if any kind of generalization is wanted.
         * 
         * @return <true> if need to use either generalization strategy.
         */
        public boolean wantToGeneralize() {
            // True by default, because bGeneralizeTerm2Type starts true even though
            // bGeneralizeWStar starts false.
            return bGeneralizeWStar || bGeneralizeTerm2Type;
        }

        /**
         * @return the bWantNonClassifiedInOutput
         */
        public boolean wantNonClassifiedInOutput() {
            return bWantNonClassifiedInOutput;
        }
        
        /**
         * @return <true> if categories are created by frequency measures instead of linguistic links.
         */
        public boolean createCategoriesByFrequency() {
            // Do we need to calculate some attraction measures before computing the taxonomy ?
            return strategy == Strategy.FROM_DOC_FREQUENCY || strategy == Strategy.FROM_OCC_FREQUENCY;
        }
        
        /**
         * Picks FROM_DOC_FREQUENCY. FROM_OCC_FREQUENCY also counts as "by frequency" in
         * createCategoriesByFrequency.
         */
        public void setCreateCategoriesByFrequency() {
            strategy = Strategy.FROM_DOC_FREQUENCY;
        }

        public void setCreateCategoriesByLinguistics() {
            strategy = Strategy.FROM_LINKS;
        }

        /**
         * @return <true> if categories are created by third party algorithm.
         */
        public boolean createCategoriesForConceptModel() {
            // FROM_OCC_FREQUENCY makes both this check and createCategoriesByFrequency return
            // true.
            return strategy == Strategy.FROM_OCC_FREQUENCY;
        }

        public void setCategoriesForConceptModel() {
            strategy = Strategy.FROM_OCC_FREQUENCY;
        }
        
        public Properties toProperties(){

            Properties props = new Properties();
            // Enum values are written with toString and read back with valueOf. Strategy has no
            // toString override, so its constant name is written, and Language must likewise print
            // its constant name for the round trip to work.
            props.setProperty("language", this.language.toString());
            props.setProperty("iMaxTopLevelCats", Integer.toString(this.iMaxTopLevelCats));
            props.setProperty("iMinElementsPerCat", Integer.toString(this.iMinElementsPerCat));
            props.setProperty("iMaxElementsPerCat", Integer.toString(this.iMaxElementsPerCat));
            props.setProperty("iMaxElementsInNonClassifiedCat", Integer.toString(this.iMaxElementsInNonClassifiedCat));
            props.setProperty("iMaxTaxonomyDepth", Integer.toString(this.iMaxTaxonomyDepth));
            props.setProperty("iMinNbD", Integer.toString(this.iMinNbD));
            props.setProperty("iMaxSteps", Integer.toString(this.iMaxSteps));
            props.setProperty("bAllowSharedDescriptors", Boolean.toString(this.bAllowSharedDescriptors));
            props.setProperty("bMergeCategories", Boolean.toString(this.bMergeCategories));
            props.setProperty("bUseInclusion", Boolean.toString(this.bUseInclusion));
            props.setProperty("bUseSemantics", Boolean.toString(this.bUseSemantics));
            props.setProperty("bUsePatterns", Boolean.toString(this.bUsePatterns));
            props.setProperty("bGeneralizeWStar", Boolean.toString(this.bGeneralizeWStar));
            props.setProperty("bGeneralizeTerm2Type", Boolean.toString(this.bGeneralizeTerm2Type));
            props.setProperty("bExtendCatsFromAnnotation", Boolean.toString(this.bExtendCatsFromAnnotation));
            props.setProperty("bExtendCatsFromName", Boolean.toString(this.bExtendCatsFromName));
            props.setProperty("bExtendFromImport", Boolean.toString(this.bExtendFromImport));
            props.setProperty("bExtendCatsFromSpe", Boolean.toString(this.bExtendCatsFromSpe));
            props.setProperty("bAlsoExtendSubcats", Boolean.toString(this.bAlsoExtendSubcats));
            props.setProperty("strategy", strategy.toString());
            props.setProperty("sNonClassifiedCatName", this.sNonClassifiedCatName);
            props.setProperty("topicTypeName", this.topicTypeName);
            props.setProperty("iMaxExtension", Integer.toString(this.iMaxExtension));
            props.setProperty("showOnlyGeneralized", Boolean.toString(this.showOnlyGeneralized));
            props.setProperty("bStartFromUnused", Boolean.toString(this.bStartFromUnused));
         
            // Joins with a comma before every name but the first, e.g. {"A","B"} -> "A,B", to
            // match the split in the Properties constructor. A type name that itself holds a comma
            // comes back as two names. The order follows HashSet iteration and is not fixed.
            StringBuilder sb = new StringBuilder();
            int i = 0; 
            for (String typeName :allowedTypeNames) {
                if (i++ > 0) {
                    sb.append(',');
                }
                sb.append(typeName);
            }
            props.setProperty("allowedTypeNames", sb.toString());
            
            sb = new StringBuilder();
            i = 0; 
            for (String typeName :generalizableTypeNames) {
                if (i++ > 0) {
                    sb.append(',');
                }
                sb.append(typeName);
            }
            props.setProperty("generalizableTypeNames", sb.toString());
            return props;
        }

		@Override
		public Object toJSONObject() {
			
            JSONObject props = new JSONObject();
            props.put("language", this.language.toString());
            props.put("iMaxTopLevelCats", this.iMaxTopLevelCats);
            props.put("iMinElementsPerCat", this.iMinElementsPerCat);
            props.put("iMaxElementsPerCat", this.iMaxElementsPerCat);
            props.put("iMaxElementsInNonClassifiedCat", this.iMaxElementsInNonClassifiedCat);
            props.put("iMaxTaxonomyDepth", this.iMaxTaxonomyDepth);
            props.put("iMinNbD", this.iMinNbD);
            props.put("iMaxSteps", this.iMaxSteps);
            props.put("bAllowSharedDescriptors", this.bAllowSharedDescriptors);
            props.put("bMergeCategories", this.bMergeCategories);
            props.put("bUseInclusion", this.bUseInclusion);
            props.put("bUseSemantics", this.bUseSemantics);
            props.put("bGeneralizeWStar", this.bGeneralizeWStar);
            props.put("bGeneralizeTerm2Type", this.bGeneralizeTerm2Type);
            props.put("bExtendCatsFromAnnotation", this.bExtendCatsFromAnnotation);
            props.put("bExtendCatsFromName", this.bExtendCatsFromName);
            props.put("bExtendFromImport", this.bExtendFromImport);
            props.put("bExtendCatsFromSpe", this.bExtendCatsFromSpe);
            props.put("bAlsoExtendSubcats", this.bAlsoExtendSubcats);
            props.put("strategy", strategy.toString());
            props.put("sNonClassifiedCatName", this.sNonClassifiedCatName);
            props.put("bUsePatterns", this.bUsePatterns);
            props.put("topicTypeName", this.topicTypeName);
            props.put("bStartFromUnused", this.bStartFromUnused);
            props.put("showOnlyGeneralized", this.showOnlyGeneralized);
            props.put("iMaxExtension", this.iMaxExtension);
         
            StringBuilder sb = new StringBuilder();
            int i = 0; 
            // Lists are written as JSON arrays, which the JSON constructor reads, not in the
            // comma-joined form used by toProperties. Element order follows HashSet iteration.
            JSONArray array = new JSONArray();
            for (String typeName :allowedTypeNames) {
                if (i++ > 0) {
                    sb.append(',');
                }
                array.add(typeName);
            }
            props.put("allowedTypeNames", array);
            
            array = new JSONArray();
            for (String typeName :generalizableTypeNames) {
                if (i++ > 0) {
                    sb.append(',');
                }
                array.add(typeName);
            }
            props.put("generalizableTypeNames", array);
            return props;
		}

        @Override
        public CategoryParams fromJSON(Object json) {
            // The current instance is not used; a new object is built from json, which must be a
            // JSONObject or the cast fails.
            return new CategoryParams((JSONObject) json);
        }

        @Override
        public String toJSON() {
            JSONObject json = (JSONObject) toJSONObject();
            try {
                // If serialization throws, the stack trace is printed and null is returned, so
                // callers must expect null.
                return json.serialize(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        public String toJSON_formatted() {
            JSONObject json = (JSONObject) toJSONObject();
            try {
                return json.serialize(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

    };

    /**
     * A class declared in an interface is implicitly public and static, so no outer instance is
     * needed. Its fields are package-private, and the subclasses below use them directly.
     */
    public class CategorySortConfig {

        /**
         * Constants are stored by name through toProperties and read with valueOf. Each one also
         * needs a case in GetCategoriesConfig.toReaderConfig.
         */
        public enum SortFieldParamValue {name, code, nbDescriptorsR, nbDescriptorsGenR, nbDocs, nbDocsR, NONE}
        public enum SortOrderParamValue {ascending, descending}

        // Sort order of results
        SortFieldParamValue sortField = SortFieldParamValue.name;
        SortOrderParamValue sortOrder = SortOrderParamValue.descending;
        
        public CategorySortConfig() {};

        public CategorySortConfig(Properties props) {
            
            String value = props.getProperty("sortField");
            if(value != null) {
                // Names are case sensitive and the sort fields are lowercase: "name" works, while
                // "Name" throws IllegalArgumentException. An absent key keeps name / descending.
                sortField = SortFieldParamValue.valueOf(value);
            }
            value = props.getProperty("sortOrder");
            if(value != null) {
                sortOrder = SortOrderParamValue.valueOf(value);
            }
        }

        /**
         * Package-private; the subclass copy constructors chain through it.
         */
        CategorySortConfig(CategorySortConfig config) {
            sortField = config.sortField;
            sortOrder = config.sortOrder;
        }
        
        public Properties toProperties(){

            Properties props = new Properties();

            props.setProperty("sortField", sortField.toString());
            props.setProperty("sortOrder", sortOrder.toString());

            return props;
        }
        
        public SortFieldParamValue getSortField() {
            return sortField;
        }

        public void setSortField(SortFieldParamValue sortField) {
            this.sortField = sortField;
        }

        public SortOrderParamValue getSortOrder() {
            return sortOrder;
        }

        public void setSortOrder(SortOrderParamValue sortOrder) {
            this.sortOrder = sortOrder;
        }

    }

    public class GetCategoriesConfig extends CategorySortConfig {

        //  For each category, can optionally show:
        //      - number of descriptors
        //      - number of refined descriptors
        
        boolean showNbDescriptors = false;
        boolean showNbDescriptorsR = false;

        //      - number of subcategories
        //      - number of refined subcategories

        boolean showNbSubcats = false;
        boolean showNbSubcatsR = false;
        
        //      - number of unique annonation texts
        //      - number of unique codes
        
        boolean showNbAnnotationsR = false;
        boolean showNbCodesR = false;

        // Whether to show category descriptors
        boolean showDescriptors = true;
        
        // Max sub category depth to show
        int maxSubcategoryDepth = Integer.MAX_VALUE;
        
        // Whether to show child id's
        boolean showSubcatIds = true;
        
        // Whether to show the parent id
        boolean showParentId = true;
        
        // Whether to show the category id
        boolean showId = true;
        
        // Whether to show any subcategory info
        boolean showSubcats = true;

        public GetCategoriesConfig() {}
        
        public GetCategoriesConfig(Properties props) {
            super(props);
            
            String value = props.getProperty("showDescriptors");
            if(value != null) {
                // Boolean.valueOf gives true only for "true" in any letter case, and the result is
                // unboxed into the field.
                showDescriptors = Boolean.valueOf(value);
            }
            // The key is the plural "showIds" although the field is showId, and toProperties
            // writes the same key. "showParentIds" follows the same pattern.
            value = props.getProperty("showIds");
            if(value != null) {
                showId = Boolean.valueOf(value);
            }
            value = props.getProperty("showParentIds");
            if(value != null) {
                showParentId = Boolean.valueOf(value);
            }
            value = props.getProperty("showNbDescriptors");
            if(value != null) {
                showNbDescriptors = Boolean.valueOf(value);
            }
            value = props.getProperty("showNbDescriptorsR");
            if(value != null) {
                showNbDescriptorsR = Boolean.valueOf(value);
            }
            value = props.getProperty("showNbSubcats");
            if(value != null) {
                showNbSubcats = Boolean.valueOf(value);
            }
            value = props.getProperty("showNbSubcatsR");
            if(value != null) {
                showNbSubcatsR = Boolean.valueOf(value);
            }
            value = props.getProperty("showSubcatIds");
            if(value != null) {
                showSubcatIds = Boolean.valueOf(value);
            }
            value = props.getProperty("showSubcats");
            if(value != null) {
                showSubcats = Boolean.valueOf(value);
            }
            value = props.getProperty("maxSubcategoryDepth");
            if(value != null) {
                // Integer.parseInt does not trim, so " 3" throws NumberFormatException.
                maxSubcategoryDepth = Integer.parseInt(value);
            }
            value = props.getProperty("showNbCodesR");
            if (value != null) {
                showNbCodesR = Boolean.valueOf(value);
            }
            value = props.getProperty("showNbAnnotationsR");
            if (value != null) {
                showNbAnnotationsR = Boolean.valueOf(value);
            }
        }

        /**
         * @return the corresponding CategoryConfig property
         */
        public CategoryReader.CategoryConfig toReaderConfig() {
            
            CategoryReader.CategoryConfig config = new CategoryReader.CategoryConfig();

            // Every SortFieldParamValue has a case and there is no default branch. A constant
            // added to the enum without a case here leaves config.sortField unassigned by this
            // method. A null sortField throws NullPointerException at the switch.
            switch (this.sortField) {
            case NONE:
                config.sortField = CategoryReader.CategoryConfig.SortField.NONE;
                break;
            case name:
                config.sortField = CategoryReader.CategoryConfig.SortField.name;
                break;
            case nbDescriptorsR:
                config.sortField = CategoryReader.CategoryConfig.SortField.nbDescriptorsR;
                break;
            case nbDescriptorsGenR:
                config.sortField = CategoryReader.CategoryConfig.SortField.nbDescriptorsGenR;
                break;
            case nbDocs:
                config.sortField = CategoryReader.CategoryConfig.SortField.nbDocs;
                break;
            case nbDocsR:
                config.sortField = CategoryReader.CategoryConfig.SortField.nbDocsR;
                break;
            case code:
                config.sortField = CategoryReader.CategoryConfig.SortField.code;
                break;
            }
            
            // Only ascending maps to ascending. Descending, and also a null sortOrder, both map to
            // descending.
            config.sortOrder = sortOrder == CategorySortConfig.SortOrderParamValue.ascending? 
                    CategoryReader.CategoryConfig.SortOrder.ascending:
                    CategoryReader.CategoryConfig.SortOrder.descending;

            config.showDescriptors = this.showDescriptors();
            config.showId = this.showId();
            config.showParentId = this.showParentId();
            config.showSubcats = this.showSubcats();;
            config.showSubcatIds = this.showSubcatIds();;
            config.showNbDescriptors = this.showNbDescriptors();
            config.showNbDescriptorsR = this.showNbDescriptorsR();
            config.showNbSubcats = this.showNbSubcats();
            config.showNbSubcatsR = this.showNbSubcatsR();
            config.showNbAnnotationsR = this.showNbAnnotationsR();
            config.showNbCodesR = this.showNbCodesR();

            // The caller owns the new config. Each call builds a fresh one.
            return config;
        }

        /**
         * Copy constructor
         * @param config
         */
        public GetCategoriesConfig(GetCategoriesConfig config) {
            super(config);
            this.showDescriptors = config.showDescriptors;
            this.maxSubcategoryDepth = config.maxSubcategoryDepth;
            this.showNbDescriptors = config.showNbDescriptors;
            this.showNbDescriptorsR = config.showNbDescriptorsR;
            this.showNbSubcats = config.showNbSubcats;
            this.showNbSubcatsR = config.showNbSubcatsR;
            this.showNbAnnotationsR = config.showNbAnnotationsR;
            this.showNbCodesR = config.showNbCodesR;
            this.showSubcatIds = config.showSubcatIds;
            this.showParentId = config.showParentId;
            this.showId = config.showId;
            this.showSubcats = config.showSubcats;
        }

        /**
         * @return the showNbAnnotationsR
         */
        public boolean showNbAnnotationsR() {
            return showNbAnnotationsR;
        }

        /**
         * @param showNbAnnotationsR the showNbAnnotationsR to set
         */
        public void setShowNbAnnotationsR(boolean showNbAnnotationsR) {
            this.showNbAnnotationsR = showNbAnnotationsR;
        }

        /**
         * @return the showNbCodesR
         */
        public boolean showNbCodesR() {
            return showNbCodesR;
        }

        /**
         * @param showNbCodesR the showNbCodesR to set
         */
        public void setShowNbCodesR(boolean showNbCodesR) {
            this.showNbCodesR = showNbCodesR;
        }

        /**
         * @return the showNbDescriptors
         */
        public boolean showNbDescriptors() {
            return showNbDescriptors;
        }

        /**
         * @return the showNbDescriptorsR
         */
        public boolean showNbDescriptorsR() {
            return showNbDescriptorsR;
        }

        /**
         * @return the showNbSubcats
         */
        public boolean showNbSubcats() {
            return showNbSubcats;
        }

        /**
         * @return the showNbSubcatsR
         */
        public boolean showNbSubcatsR() {
            return showNbSubcatsR;
        }

        /**
         * @param showNbDescriptors the showNbDescriptors to set
         */
        public void setShowNbDescriptors(boolean showNbDescriptors) {
            this.showNbDescriptors = showNbDescriptors;
        }

        /**
         * @param showNbDescriptorsR the showNbDescriptorsR to set
         */
        public void setShowNbDescriptorsR(boolean showNbDescriptorsR) {
            this.showNbDescriptorsR = showNbDescriptorsR;
        }

        /**
         * @param showNbSubcats the showNbSubcats to set
         */
        public void setShowNbSubcats(boolean showNbSubcats) {
            this.showNbSubcats = showNbSubcats;
        }

        /**
         * @param showNbSubcatsR the showNbSubcatsR to set
         */
        public void setShowNbSubcatsR(boolean showNbSubcatsR) {
            this.showNbSubcatsR = showNbSubcatsR;
        }

        /**
         * @return the showDescriptors
         */
        public boolean showDescriptors() {
            return showDescriptors;
        }

        /**
         * @param showDescriptors the showDescriptors to set
         */
        public void setShowDescriptors(boolean showDescriptors) {
            this.showDescriptors = showDescriptors;
        }

        /**
         * @return the maxSubcategoryDepth
         */
        public int getMaxSubcategoryDepth() {
            return maxSubcategoryDepth;
        }

        /**
         * @param maxSubcategoryDepth the maxSubcategoryDepth to set
         */
        public void setMaxSubcategoryDepth(int maxSubcategoryDepth) {
            this.maxSubcategoryDepth = maxSubcategoryDepth;
        }
        
        /**
         * @return the showParentId
         */
        public boolean showParentId() {
            return showParentId;
        }

        /**
         * @param showParentId the showParentId to set
         */
        public void setShowParentId(boolean showParentId) {
            this.showParentId = showParentId;
        }

        /**
         * @return the showId
         */
        public boolean showId() {
            return showId;
        }

        /**
         * @param showId the showId to set
         */
        public void setShowId(boolean showId) {
            this.showId = showId;
        }

        /**
         * @return the showSubcatIds
         */
        public boolean showSubcatIds() {
            return showSubcatIds;
        }

        /**
         * @param showSubcatIds the showSubcatIds to set
         */
        public void setShowSubcatIds(boolean showSubcatIds) {
            this.showSubcatIds = showSubcatIds;
        }
    
        /**
         * @return the showSubcats
         */
        public boolean showSubcats() {
            return showSubcats;
        }

        /**
         * @param showSubcats the showSubcats to set
         */
        public void setShowSubcats(boolean showSubcats) {
            this.showSubcats = showSubcats;
        }
    
        @Override
        public Properties toProperties() {

            Properties superProps = super.toProperties();
            // The superclass values go in as the defaults layer, not as copied entries.
            // getProperty and stringPropertyNames see the sort keys, but get, keySet and entrySet
            // only show the keys set below.
            Properties props = new Properties(superProps);
            
            props.setProperty("maxSubcategoryDepth", Integer.toString(this.maxSubcategoryDepth));
            props.setProperty("showDescriptors", Boolean.toString(this.showDescriptors));
            props.setProperty("showIds", Boolean.toString(this.showId));
            props.setProperty("showParentIds", Boolean.toString(this.showParentId));
            props.setProperty("showSubcatIds", Boolean.toString(this.showSubcatIds));
            props.setProperty("showSubcats", Boolean.toString(this.showSubcats));
            props.setProperty("showDescriptors", Boolean.toString(this.showDescriptors));
            props.setProperty("showNbDescriptors", Boolean.toString(this.showNbDescriptors));
            props.setProperty("showNbDescriptorsR", Boolean.toString(this.showNbDescriptorsR));
            props.setProperty("showNbSubcats", Boolean.toString(this.showNbSubcats));
            props.setProperty("showNbSubcatsR", Boolean.toString(this.showNbSubcatsR));
            props.setProperty("showNbCodesR", Boolean.toString(this.showNbCodesR));
            props.setProperty("showNbAnnotationsR", Boolean.toString(this.showNbAnnotationsR));

            return props;
        }

    }

    public class SearchCategoriesConfig extends GetCategoriesConfig {
        
        public enum SearchFieldParamValue {name, descriptors, code, label, annotation}

        // Parameters for search: 
        // 
        SearchFieldParamValue searchField = SearchFieldParamValue.name;
        String searchForm;
        Anchor searchAnchor = Anchor.EXACT;
        
        public SearchCategoriesConfig() {}
        
        /**
         * Search settings keep their defaults: field name, anchor EXACT and a null searchForm.
         */
        public SearchCategoriesConfig(GetCategoriesConfig config) {
            super(config);
        }

        /**
         * @return the searchForm
         */
        public String getSearchForm() {
            return searchForm;
        }

        /**
         * @param searchForm the searchForm to set
         */
        public void setSearchForm(String searchForm) {
            this.searchForm = searchForm;
        }

        /**
         * @return the searchField
         */
        public SearchFieldParamValue getSearchField() {
            return searchField;
        }

        /**
         * @param searchField the searchField to set
         */
        public void setSearchField(SearchFieldParamValue searchField) {
            this.searchField = searchField;
        }

        /**
         * @return the searchAnchor
         */
        public Anchor getSearchAnchor() {
            return searchAnchor;
        }

        /**
         * @param searchAnchor the searchAnchor to set
         */
        public void setSearchAnchor(Anchor searchAnchor) {
            this.searchAnchor = searchAnchor;
        }

        public SearchCategoriesConfig(Properties props) {

            super(props);

            String value = props.getProperty("searchField");
            if(value != null) {
                // Unknown names throw IllegalArgumentException. Without "searchForm" the form
                // stays null, and toProperties then leaves the key out.
                searchField = SearchFieldParamValue.valueOf(value);
            }
            value = props.getProperty("searchAnchor");
            if(value != null) {
                searchAnchor = Anchor.valueOf(value);
            }
            value = props.getProperty("searchForm");
            if(value != null) {
                searchForm = value;
            }
        }

        /**
         * Copy constructor
         * @param config search configuration
         */
        public SearchCategoriesConfig(SearchCategoriesConfig config) {
            super(config);
            this.searchField = config.searchField;
            this.searchForm = config.searchForm;
            this.searchAnchor = config.searchAnchor;
            
        }

        @Override
        public Properties toProperties(){

            Properties superProps = super.toProperties();
            // This is the same layering one level deeper: search keys on top, GetCategoriesConfig
            // keys in the first defaults layer and the sort keys beneath that. getProperty
            // searches down through all three.
            Properties props = new Properties(superProps);
            
            props.setProperty("searchField", searchField.toString());
            props.setProperty("searchAnchor", searchAnchor.toString());
            // Properties rejects null values
            if (searchForm != null) {
                props.setProperty("searchForm", searchForm);
            }

            return props;
        }
        
    }

    /**
     * Wraps a single text as {"description": ...} for paged results.
     */
    public class DescriptionString implements JSONable {
        
        String description;
        
        public DescriptionString() {}
        
        public DescriptionString(String description) {
            this.description = description;
        }
        
        public DescriptionString(JSONObject obj) {
            description = (String) obj.get("description");
        }
    
        @Override
        public String toJSON() {
            JSONObject json = (JSONObject) toJSONObject();
            try {
                return json.serialize(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public Object toJSONObject() {
            JSONObject obj = new JSONObject();
            obj.put("description", description);
            return obj;
        }

        @Override
        public JSONable fromJSON(Object json) {
            return new DescriptionString((JSONObject)json);
        }

        @Override
        public String toString() {
            // Returns null when no description was ever set.
            return this.description;
        }
                
    }

    /**
     * BuildCategoriesResult: counts of the categories built.
     *
     */
    public class BuildCategoriesResult implements JSONable {

        private int nbTopLevelCategories = 0;
        private int nbCategories = 0;
        
        public BuildCategoriesResult(int nbTopLevelCategories, int nbCategories) {
            super();
            // The argument order is the top-level count first, then the total count.
            this.nbCategories = nbCategories;
            this.nbTopLevelCategories = nbTopLevelCategories;
        }
 
        public BuildCategoriesResult(JSONObject props) {

            Object nbCategories = props.get("nbCategories");
            if (nbCategories != null) {
                // Numbers are expected as Long, and any other numeric type fails the cast.
                // intValue keeps the low 32 bits, so 4294967297 becomes 1. A missing key leaves
                // the count at 0.
                this.nbCategories = ((Long)nbCategories).intValue();
            }
            Object nbTopLevelCategories = props.get("nbTopLevelCategories");
            if (nbTopLevelCategories != null) {
                this.nbTopLevelCategories = ((Long)nbTopLevelCategories).intValue();
            }
        }
        
        public int getNbTopLevelCategories() {
            return nbTopLevelCategories;
        }

        public void setNbTopLevelCategories(int nbTopLevelCategories) {
            this.nbTopLevelCategories = nbTopLevelCategories;
        }

        public int getNbCategories() {
            return nbCategories;
        }

        public void setNbCategories(int nbCategories) {
            this.nbCategories = nbCategories;
        }

        public BuildCategoriesResult(Properties props) {

            // A missing key leaves the count at 0. Text that is not a number throws
            // NumberFormatException.
            String value = props.getProperty("nbCategories");
            if(value != null) {
                nbCategories = Integer.parseInt(value);
            }
            value = props.getProperty("nbTopLevelCategories");
            if(value != null) {
                nbTopLevelCategories = Integer.parseInt(value);
            }
        }

        @Override
        public JSONable fromJSON(Object json) {
            return new BuildCategoriesResult((JSONObject)json);
        }

        @Override
        public String toJSON() {
            JSONObject json = (JSONObject) toJSONObject();
            try {
                return json.serialize(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public Object toJSONObject() {

            JSONObject props = new JSONObject();
            props.put("nbCategories", nbCategories);
            props.put("nbTopLevelCategories", nbTopLevelCategories);
            return props;
        }

        @Override
        public String toString() {
            return "BuildCategoriesResult [nbTopLevelCategories=" + nbTopLevelCategories + ", nbCategories=" + nbCategories + "]";
        }
        
    }

    /**
     * ImportCategoriesConfig: This class is used for config details.
     *
     */
    public class ImportCategoriesConfig implements JSONable {

        /**
         * Both flags default to true when the no-argument constructor is used.
         */
        boolean overwriteExistingCategories = true;
        boolean legacyFormat = true;

        public ImportCategoriesConfig() {}
        
        public ImportCategoriesConfig(JSONObject props) {
            // This key is required. A missing value unboxes null and throws NullPointerException,
            // whereas legacyFormat keeps true when absent.
            overwriteExistingCategories = (boolean)props.get("overwriteExistingCategories");
            Object prop = props.get("legacyFormat");
            if (prop != null) {
                legacyFormat = (boolean) prop;
            }
        }

        /**
         * @return the legacyFormat
         */
        public boolean isLegacyFormat() {
            return legacyFormat;
        }

        /**
         * @param legacyFormat the legacyFormat to set
         */
        public void setLegacyFormat(boolean legacyFormat) {
            this.legacyFormat = legacyFormat;
        }

        public boolean isOverwriteExistingCategories() {
            return overwriteExistingCategories;
        }

        public void setOverwriteExistingCategories(boolean overwriteExistingCategories) {
            this.overwriteExistingCategories = overwriteExistingCategories;
        }

        @Override
        public JSONable fromJSON(Object json) {
            return new ImportCategoriesConfig((JSONObject)json);
        }

        @Override
        public String toJSON() {
            JSONObject json = (JSONObject) toJSONObject();
            try {
                return json.serialize(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public Object toJSONObject() {

            JSONObject props = new JSONObject();
            props.put("overwriteExistingCategories", overwriteExistingCategories);
            props.put("legacyFormat", legacyFormat);
            return props;
        }
        
    }

    /**
     * ExportCategoriesConfig: This class is used for config details.
     *
     */
    public class ExportCategoriesConfig implements JSONable {
        public static String EXPORTED_SPSSML_FILE_NAME = "ExportedSPSSML";
        
        public enum SPSSMLVersion {v17, v17_18, v17_18_flatCats, v18}
        public enum TermModel {NONE, MINIMAL, MAXIMAL, AUTO} 
        private TermModel termModel = TermModel.AUTO;
        private SPSSMLVersion spssmlVersion = SPSSMLVersion.v17_18;
        
        private String saveFileDir = null;
        
        //NONE, EXPORT_AS_TERMS, EXPORT_AS_PSEUDOTERMS
        public enum PseudoTermHandling{ NONE, EXPORT_AS_TERMS, EXPORT_AS_PSEUDOTERMS };
        private PseudoTermHandling pseudoTermHandling = PseudoTermHandling.NONE;
        
        // Limit on how many categories can be saved.
        private int saveThreshold_maxNbCategories = 20000;
        
        // Limit on how many Descriptors can be saved.
        private int saveThreshold_maxNbDescriptors = 20000;
        
        // Limit on how many non Descriptors Types can be saved.
        private int saveThreshold_maxNbTerms = 20000;
        
        public ExportCategoriesConfig() {}
        
        /**
         * @return the termModel
         */
        public TermModel getTermModel() {
            return termModel;
        }
        
        /**
         * @param termModel the termModel to set
         */
        public void setTermModel(TermModel termModel) {
            this.termModel = termModel;
        }
        
        /**
         * @return the pseudoTermHandling
         */
        public PseudoTermHandling getPseudoTermHandling() {
            return pseudoTermHandling;
        }
        
        /**
         * @param pseudoTermHandling the pseudoTermHandling to set
         */
        public void setPseudoTermHandling(PseudoTermHandling pseudoTermHandling) {
            this.pseudoTermHandling = pseudoTermHandling;
        }
         
        /**
         * @return the saveThreshold_maxNbCategories
         */
        public int getSaveThreshold_maxNbCategories() {
            return saveThreshold_maxNbCategories;
        }
        
        /**
         * @param i the saveThreshold_maxNbCategories to set
         */
        public void setSaveThreshold_maxNbCategories(int i) {
            this.saveThreshold_maxNbCategories = i;
        }

        /**
         * @return the saveThreshold_maxNbDescriptors
         */
        public int getSaveThreshold_maxNbDescriptors() {
            return saveThreshold_maxNbDescriptors;
        }
        
        /**
         * @param i the saveThreshold_maxNbDescriptors to set
         */
        public void setSaveThreshold_maxNbDescriptors(int i) {
            this.saveThreshold_maxNbDescriptors = i;
        }
        
        /**
         * @return the saveThreshold_maxNbTerms
         */
        public int getSaveThreshold_maxNbTerms() {
            return saveThreshold_maxNbTerms;
        }
        
        /**
         * @param i the saveThreshold_maxNbTerms to set
         */
        public void setSaveThreshold_maxNbTerms(int i) {
            this.saveThreshold_maxNbTerms = i;
        }

        public SPSSMLVersion getSPSSMLVersion() {
            return spssmlVersion;
        }
        
        /**
         * @return <true> if categories are to be exported in legacy SPSSML format 17.
         */
        public boolean isLegacyFormat() {
            // Only v18 is non-legacy. The default v17_18 and the flat variant both count as
            // legacy.
            return spssmlVersion == SPSSMLVersion.v17 || spssmlVersion == SPSSMLVersion.v17_18  || spssmlVersion == SPSSMLVersion.v17_18_flatCats;
        }
        
        /**
         * @return <true> if categories are to be exported in flat SPSSML format 17 without generalizations.
         */
        public boolean isFlatCatsFormat() {
            // A flat export is also legacy, so isLegacyFormat is true whenever this is.
            return spssmlVersion == SPSSMLVersion.v17_18_flatCats;
        }
        
        public void setFlatCatsFormat() {
            spssmlVersion = SPSSMLVersion.v17_18_flatCats;
        }
        
        public void setSPSSMLVersion(SPSSMLVersion sPSSMLVersion) {
            this.spssmlVersion = sPSSMLVersion;
        }
        
        /**
         * Set the save file directory.
         * 
         * This is only required for legacy format files (version 17) files, which must be saved to the file system prior to export.
         *  
         * @param saveFileDir
         */
        public void setSaveFileDir(String saveFileDir) {
            this.saveFileDir = saveFileDir;
        }

        /**
         * Get the save file directory.
         * 
         * This is only required for legacy format files (version 17) files, which must be saved to the file system prior to export.
         *  
         * @return save file directory.
         */
        public String getSaveFileDir() {
            return this.saveFileDir;
        }
        
        public ExportCategoriesConfig(JSONObject props) {

            // termModel, spssmlVersion and pseudoTermHandling are required, because Enum.valueOf
            // with a null name throws NullPointerException. The directory is read from
            // "saveFilePath" and is null when absent.
            termModel = TermModel.valueOf((String)props.get("termModel"));
            spssmlVersion = SPSSMLVersion.valueOf((String)props.get("spssmlVersion"));
            saveFileDir = (String)props.get("saveFilePath");
            pseudoTermHandling = PseudoTermHandling.valueOf((String)props.get("pseudoTermHandling"));
        }

        public ExportCategoriesConfig(Properties props) {

            String value = props.getProperty("language");
            value = props.getProperty("spssmlVersion");
            if(value != null) {
                // Each key is optional, and absent ones keep the defaults v17_18, NONE and AUTO.
                // Unknown names throw IllegalArgumentException.
                spssmlVersion = SPSSMLVersion.valueOf(value);
            }
            value = props.getProperty("saveFilePath");
            if(value != null) {
                saveFileDir = value; 
            }
            value = props.getProperty("pseudoTermHandling");
            if(value != null) {
                pseudoTermHandling = PseudoTermHandling.valueOf(value);
            }
            value = props.getProperty("termModel");
            if(value != null) {
                this.termModel = TermModel.valueOf(value);  
            }
        }

        @Override
        public JSONable fromJSON(Object json) {
            return new ExportCategoriesConfig((JSONObject)json);
        }

        @Override
        public String toJSON() {
            JSONObject json = (JSONObject) toJSONObject();
            try {
                return json.serialize(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public Object toJSONObject() {
            
            JSONObject props = new JSONObject();
            props.put("spssmlVersion", spssmlVersion.toString());
            // Written under "saveFilePath", the key the JSON constructor reads back into
            // saveFileDir.
            props.put("saveFilePath", saveFileDir);
            props.put("pseudoTermHandling", pseudoTermHandling.toString());
            props.put("termModel", termModel.toString());
            return props;
        }

        /**
         * Persist config as Properties
         * @return config as Properties.
         */
        public Properties toProperties() {
            Properties props = new Properties();
            // Enum values are written by constant name so that valueOf in the constructors can
            // read them.
            props.setProperty("spssmlVersion", this.spssmlVersion.toString());
            // Properties rejects null values
            if (this.saveFileDir != null) {
                props.setProperty("saveFilePath", this.saveFileDir);
            }
            props.setProperty("pseudoTermHandling", this.pseudoTermHandling.toString());
            props.setProperty("termModel", this.termModel.toString());
            return props;
        }
    }

    
    public PagedResult<CategoryInfo> getCategories(String categoryStoreId, GetCategoriesConfig config, int startPage, int limit) throws CategoryAPIException;
    
    public PagedResult<CategoryInfo> getCategories(String categoryStoreId, List<String> categoryIds, GetCategoriesConfig config, int startPage, int limit) throws CategoryAPIException;
    
    public CategoryInfo getCategory(String categoryStoreId, String id, GetCategoriesConfig config) throws CategoryAPIException;
    
    public CategoryInfo getRootCategory(String storeId, GetCategoriesConfig config) throws CategoryAPIException;
    
    public PagedResult<CategoryInfo> searchCategories(String categoryStoreId, SearchCategoriesConfig config, int startPage, int limit) throws CategoryAPIException;
    
    public PagedResult<DescriptionString> getDescriptors(String categoryStoreId, String id, int startPage, int limit) throws CategoryAPIException ;
    
    public List<String> getSubcategories(String categoryStoreId, String id) throws CategoryAPIException;
    
    public PagedResult<CategoryInfo> getSubcategories(String categoryStoreId, String id, GetCategoriesConfig config, int startPage, int limit) throws CategoryAPIException;
    
    public CategoryInfo createCategory(String storeId, String id, String parentId, String name, String nameLabel, String description, List<String> descriptors) throws CategoryAPIException;
    
    public CategoryInfo createCategory(String storeId, String name) throws CategoryAPIException;
    
    public CategoryInfo createCategoryStore(String storeId) throws CategoryAPIException;
    
    public List<CategoryInfo> createCategories(String storeId, List<CategoryInfo> categories) throws CategoryAPIException;
    
    public CategoryInfo createCategory(String storeId, CategoryInfo catagoryInfo) throws CategoryAPIException;
    
    public List<CategoryInfo> importCategories(String storeId, ImportCategoriesConfig config, String data) throws CategoryAPIException;
    
    /**
     * Export categories in SPSSML or CSV format.
     * 
     * Export to SPSSML files may involve creation of temporary, unique, files. The resulting file path is dependent upon
     * the specved save directory (saveFileDir).
     * 
     * If legacy format is required, then the CategoryManager from the CategoryReader provided by the ConfigurationManager 
     * will be used.
     * 
     * @param storeId the resource id's store.
     * @param spssmlConfig export configuration
     * @param outputFile path into which the result is saved. If the target file is unspecified then a shared temporary directory is used.
     * @param startPage
     * @param pageSize
     * 
     * @return file path if successful, otherwise null
     * 
     * @throws CategoryAPIException 
     */
    public String exportCategories(String storeId, ExportCategoriesConfig spssmlConfig,  String outputFile, int startPage, int pageSize) throws CategoryAPIException;

    public CategoryInfo addDescriptors(String storeId, String id, List<String> descriptors) throws CategoryAPIException;
    
    /**
     * Add new descriptors to category.
     * 
     * @param storeId
     * @param id
     * @param iNewCatLevel
     * @param vNewTerms
     * @return
     * @throws CategoryAPIException
     */
    public CategoryInfo addDescriptors(String storeId, String id, int iNewCatLevel, List<String> vNewTerms) throws CategoryAPIException;
    
    /**
     * Remove descriptors from category.
     * 
     * @param storeId the id store.
     * @param categoryId categoryId the id of the target category.
     * @param descriptors list of descriptors to remove. 
     * 
     * @return the updated category.
     * @throws CategoryAPIException
     */
    public CategoryInfo removeDescriptors(String storeId, String categoryId, List<String> descriptors) throws CategoryAPIException;

    /**
     * Move a list of descriptors to another category.
     * 
     * @param storeId
     * @param id
     * @param descriptors descriptors to move
     * @param toId category ID to move descriptors to
     * @return
     * @throws CategoryAPIException
     */
    public CategoryInfo moveDescriptors(String storeId, String id, List<String> descriptors, String toId) throws CategoryAPIException;
    
    public CategoryInfo renameCategory(String storeId, String id, String name, String label, String value) throws CategoryAPIException;

    /**
     * Set the code of a category.
     */
    CategoryInfo setCategoryCode(String storeId, String id, String code) throws CategoryAPIException;

    public CategoryInfo addSubcategories(String storeId, String id, List<String> subcats) throws CategoryAPIException;
    
    public CategoryInfo removeSubcategories(String storeId, String id, List<String> subcats) throws CategoryAPIException;
    
    public CategoryInfo updateCategory(String storeId, String id, String name, String nameLabel, String value, String description, List<String> descriptors) throws CategoryAPIException;
    
    public CategoryInfo updateCategory(String storeId, CategoryInfo catDataIn) throws CategoryAPIException ;
    
    public void delete(String storeId, Collection<String> ids) throws CategoryAPIException;

    public CategoryInfo clearStore(final String storeId) throws CategoryAPIException;
    
    public void autogenerateCategoryCodes(String storeId, CategorySortConfig config) throws CategoryAPIException;

    public List<CategoryInfo> flattenCategories(String storeId, List<String> categoryIds) throws CategoryAPIException;
    
    public List<CategoryInfo> moveCategories(String storeId, List<String> subcategoryIds, List<String> targetParentIds) throws CategoryAPIException; 

    public CategoryInfo mergeToNewCategory(String storeId, List<String> ids) throws CategoryAPIException;

    /**
     * Create categories by fuzzy categorization.
     * 
     * @param categoryStoreId id of CategoryInfo store.
     * @param categoryParams params for controlling the build of categories.
     * 
     * @return info on the number of top level, and an optional list of sibling categories.
     * 
     * @throws CategoryAPIException
     */
    public BuildCategoriesResult buildCategories(String categoryStoreId, CategoryParams categoryParams) throws CategoryAPIException;

    /**
     * Create category by LEG categorization. Only a single category may be created for the CategoryInfo store
     * 
     * @param categoryStoreId
     * @param categoryParams params for controlling the build of categories.
     * @param dataId
     * @param textId
     * @return
     * @throws CategoryAPIException 
     */
    public CategoryInfo buildCategories(String categoryStoreId, CategoryParams categoryParams, String dataId, String textId) throws CategoryAPIException;

    /**
     * Add descriptors from an external category file to an existing category.
     * 
     * @param categoryStoreId id of the target category store.
     * @param categoryParams params for controlling the extension of the specified category.
     * @param ids list of category id's to which external descriptors will be added.
     * 
     * @return list of modified categories.
     * 
     * @throws CategoryAPIException CategoryAPIException
     */
    public List<CategoryInfo> extendCategories (String categoryStoreId, CategoryParams categoryParams, List<String> ids) throws CategoryAPIException;

}
