package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.Antilinks;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion;
import com.ibm.spss.textanalytics.catbuilder.graph.Concept;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.NodeLink;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.utils.XMLUtils;
import com.ibm.spss.textanalytics.wildcard.WildcardTermDescriptor;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * An in-memory category, containing a list of descriptors, a name, subcategories and a
 * parent.
 */
public class Category_MR extends AbstractCategory 
{
    static final Logger logger = Logger.getLogger(Category_MR.class);

    public static boolean DEBUG = false;
    /**
     * Used by getPathName and buildPathForChild, but not by the flat SPSSML export, which uses a
     * backslash.
     */
    public static char PATH_SEPARATOR = '/';

    private Category_MR parent = null;
    private CategoryDescription_MR description; // may be reduced or enhanced as this category evolves
   
    private int initialNbSubCats; // used to count the number of added subcategories

    private List<Category_MR> subcats;
    
    private boolean dust = false; // set to true when this category is purposefully kept for later use

    public Category_MR(String name)
    {
        this.name = name;
    }

    /**
     * Creates a category and attaches it to the given parent, if any.
     * 
     * @param name The category name
     * @param id The category identifier
     * @param parent The parent category, or null
     */
    public Category_MR(String name, String id, Category_MR parent)
    {
        this.id = id;
        this.name = name;
        setParent(parent);
        if (parent != null)
        {
            // The path is computed before attaching. A same-named sibling is rejected only by the
            // assertion.
            path = parent.buildPathForChild(name);
            assert(parent.getChildNamed(name) == null);
            parent.addSubcat(this);
        }
    }

    public Category_MR()
    {
    }

    public Category_MR(String name, List<String> descriptors, Category_MR ... subcats) throws DescriptorParseException
    {
        setName(name);
        setDescriptors(descriptors);
        for (Category_MR subcat : subcats)
        {
            addSubcat(subcat);
        }
    }

    /**
     * Constructor from CategoryInfo
     * 
     * @param cat CategoryInfo to build this category from
     * @throws DescriptorParseException 
     */
    public Category_MR(CategoryInfo cat) throws DescriptorParseException
    {
        // Descriptors are added with duplicates allowed, then subcategories are converted
        // recursively.
        copyBasicAttributesFromTo(cat, this);
        
        if (cat.getDescriptors() != null)
        {
            for (String descriptor : cat.getDescriptors())
            {
                addDescriptor(descriptor);
            }
        }
        
        if (cat.getSubcats() != null)
        {
            for (CategoryInfo subCat : cat.getSubcats())
            {
                addSubcat(new Category_MR(subCat));
            }
        }
    }

    /**
     * Constructor from a JSON object.
     * Recursively builds the subcategories.
     * 
     * @param obj The Category in JSON format.
     * @throws DescriptorParseException 
     */
    public Category_MR(JSONObject obj) throws DescriptorParseException
    {
        super(obj);
    }

    @Override
    protected void addSubcats(JSONObject obj) throws DescriptorParseException
    {
        // Each child goes through the JSON constructor, whose superclass call dispatches back to
        // this override, so the whole subtree is built.
        JSONArray subcats = (JSONArray) obj.get("subcats");

        if (subcats != null)
        {
            for (Object child : subcats)
            {
                Category_MR subcat = new Category_MR((JSONObject) child); // same method through
                                                                       // inheritance
                addSubcat(subcat);
            }
        }
    }

    public String computeCategoryName(CategoryParams params, String typeSignature)
    {
        assert (description != null);
        // Guard for runs with assertions disabled: no description gives an empty name instead of a
        // NullPointerException.
        if (description == null) return "";

        List<DescriptorExpr> descriptors = description.getDescriptorExprs();
        assert (descriptors.size() >= 1);
        DescriptorExpr seed = descriptors.get(0);

        return computeCategoryName(seed, params, typeSignature);
    }

    public static String computeCategoryName(DescriptorExpr seed, CategoryParams params, String typeSignature)
    {
        if (seed.isTerm() || seed.isType()) { // return the name of the term
            return seed.getValue();
        }
        else if (seed.isTL())
        {
            assert (typeSignature != null);
            // The signature is split on the literal "_+_". For example, "Person_+_Unknown" gives
            // ["Person","Unknown"]. It must give exactly one part per expression of the first
            // branch, or TLtypeVector[k] goes out of range.
            String[] TLtypeVector = typeSignature.split("_\\+_");

            DescriptorExpr seq = seed.getFirstBranch();
            // Parts are joined with '+' for a sequence and '&' otherwise.
            char sOp = seq.isSEQ() ? '+' : '&';
            StringBuilder sb = new StringBuilder();
            assert (seq.getExpressions().size() == TLtypeVector.length);

            int k = 0;
            for (DescriptorExpr expr : seq.getExpressions())
            {
                if (k > 0) sb.append(sOp);
                if (expr.isType()) sb.append(expr.getValue());
                else if (expr.isTerm())
                {
                    String term = expr.getValue();
                    String TermType = TLtypeVector[k];
                    String topicType = "Unknown";
                    // A term is shown as <Type> unless it is a wildcard or its type is "Unknown".
                    // For example, a sequence of "john" (Person) and "paris" (Unknown) yields
                    // "<Person>+paris".
                    if (!expr.isWildCard() && !TermType.equals(topicType)) // replace by type when
                                                                           // possible
                    {
                        sb.append('<');
                        sb.append(TermType);
                        sb.append('>');
                    }
                    else sb.append(term);
                }

                ++k;
            }

            return sb.toString();
        }
        else
        {
            assert (false);
            return ""; // not reachable
        }
    }
    
    /**
     * Deserialize a serialized category tree.
     * 
     * @param serializedCategoryTree
     * @return
     * @throws IOException
     * @throws DescriptorParseException 
     */
    public static Category_MR deserialize(String serializedCategoryTree) throws IOException, DescriptorParseException
    {
        /*
         * Deserialize the tree
         */
        JSONObject jsonObj = (JSONObject) JSONObject.parse(serializedCategoryTree);
        Category_MR categoryTree = new Category_MR(jsonObj);
        return categoryTree;
    }

    public CategoryDescription_MR getDescription()
    {
        // Created lazily, so getDescription never returns null. hasEmptyDescription and
        // getNbDescriptors read the field directly so that they do not create one.
        if (description == null) description = new CategoryDescription_MR();

        return description;
    }

    public void setDescription(CategoryDescription_MR description)
    {
        this.description = description;
    }

    public int getInitialNbSubCats()
    {
        return initialNbSubCats;
    }

    /**
     * Categories will keep their place in the category tree but have no descriptors and no links.
     * 
     * @return true if this category is an "dead" element of the category tree at the current point in
     *         the "task".
     */
    boolean isDeleted()
    {
        // Always false here, so every isDeleted check in this class lets every category through.
        return false;
    }

    public boolean isDust()
    {
        return dust;
    }

    public void setDust()
    {
        dust = true;
    }

    // ////////////////////
    // Instance methods
    // ////////////////////

    void initialize(Category_MR pParent, String sName)
    {
        name = sName;
        if (name.isEmpty())
        {
          
        }
        setParent(pParent);
        if (getParent() == null) return;
        pParent.addSubcat(this);
        setPath();
    }

    /**
     * Build a new, deep copied category tree from this one, then cleans up and simplifies it.
     * 
     * @param context
     *            the category building context
     * @return root category of the new, deep copied, rebuilt tree
     * @throws StorageException
     * @throws DescriptorParseException
     */
    public Category_MR reBuildCategoryTree(CategoryBuildContext context) throws StorageException, DescriptorParseException
    {
        int depth = 1;

        CategoryParams params = context.getParams();

        // A null set means shared descriptors are allowed and nothing is filtered. Otherwise this
        // one set is shared by the whole recursion.
        Set<String> descriptorsAlreadySeenInTree = params.isAllowSharedDescriptors() ? null : new HashSet<String>();
        
        Category_MR rebuiltTree = reBuildCategoryTree(context, depth, descriptorsAlreadySeenInTree);
        // Cleanup runs once over the finished rebuilt tree, not during the recursion.
        rebuiltTree.cleanupAndSimplifyR(params);
        return rebuiltTree;
    }

    private Category_MR reBuildCategoryTree(CategoryBuildContext context, int depth, Set<String> descriptorsAlreadySeenInTree) throws DescriptorParseException 
    {
        CategoryParams params = context.getParams();

        if (getName().equals("area")) {
            int stop = 1;
        }
        
        /*
         * Copy the basic attributes of this category
         */
        Category_MR cat = new Category_MR();
        // The rebuilt tree is made of new Category_MR objects; this tree's subcategory lists are
        // not changed by the rebuild.
        copyBasicAttributesFromTo(this , cat);

        /*
         * duplicate this category's descriptors
         */
        List<String> descriptors = new ArrayList<>();
        
        for (String descriptor : getDescriptors())
        {
            // if cat tree is not simple, there's a risk of duplicate descriptors
            if (descriptorsAlreadySeenInTree != null && !descriptorsAlreadySeenInTree.add(descriptor))
                continue;

            descriptors.add(descriptor);
            
            // TODO generalize and add generalized descriptors
        }
        
        cat.setDescriptors(descriptors);

        /*
         * copy children
         */
        for (Category_MR subCat : getSubcats())
        {
            Category_MR res = subCat.reBuildCategoryTree(context, depth + 1, descriptorsAlreadySeenInTree);

            if (res != null)
            {
                List<String> resDescs = res.getDescriptors();
                List<Category_MR> resChildren = res.getSubcats();
                /*
                 * intermediate levels shall be kept only if have enough elements
                 */
                int nbElements = resDescs.size();
                nbElements += resChildren.size();

                // depth is this category's depth, so a kept child sits at depth + 1, which must
                // stay below getMaxDepth. With patterns, level-1 children skip the size test. For
                // example, with a minimum of 3, a child with 1 descriptor and 1 subcategory (2
                // elements) is flattened.
                if (((depth <= 1 && params.usePatterns()) // always keep level 1 when
                                                          // rebuilding patterns
                        || nbElements >= params.getMinElementsPerCat()) && depth < params.getMaxDepth())
                {
                    cat.addSubcat(res);
                }
                else // flatten the subcategory into this one
                {
                    // Flattening moves the child's descriptors and its already rebuilt children up
                    // into this copy. Duplicate descriptors are rejected only when generalizing
                    // with wildcards.
                    for (String resDescStr : resDescs)
                        cat.addDescriptor(resDescStr, !params.isGeneralizeWStar()); // duplicates allowed only when not
                                                                 // generalizing with wildcards
                    for (Category_MR resChildCat : resChildren)
                        cat.addSubcat(resChildCat);
                }
            }
        }

        return cat;
    }

    /**
     * Add the new subcategory this one by merging it if possible.
     * 
     * @param pNewSubCat
     *            the new sub-category
     * @param params
     * @return true if the category has been added, false if it has been merged instead
     * @throws CategoryBuilderException 
     */
    boolean addSubCategory(Category_MR pNewSubCat, CategoryParams params) throws CategoryBuilderException
    {
        assert (!isRoot());
        assert (!isDust());

        String sNewCatName = pNewSubCat.getName();

        /*
         * Merge category if possible
         */
        Category_MR pExistingChild = getChildNamed(sNewCatName);
        // A same-named child is merged only when merging is enabled. Otherwise the new subcategory
        // is dropped. Either way the result is false.
        if (pExistingChild != null)
        {
            if (params.isMergeCategories()) pExistingChild.merge(pNewSubCat, params);
            return false;
        }
        else
        {
            addSubcat(pNewSubCat);
            return true;
        }

    }

    /**
     * 
     * @return the category path
     *         <ul>
     *         <li>with name
     *         <li>path separated by /
     *         <li>final slash
     *         </ul>
     */
    String getPathName()
    {
        // The result ends with a separator. For example, the root gives "/", a top category "food"
        // gives "/food/", and its child "cheese" gives "/food/cheese/".
        String path;
        if (isRoot()) path = "";
        else
        {
            path = getParent().getPathName();
            path += getName();
        }
        path += Category_MR.PATH_SEPARATOR;
        return path;
    }

    void setPath()
    {
        path = getParent().buildPathForChild(getName());
    }

    String buildPathForChild(String childName)
    {
        // Built from the stored path field, with no trailing separator. For example, "/food" and
        // "cheese" give "/food/cheese".
        return path + Category_MR.PATH_SEPARATOR + childName;
    }

    public Category_MR getParent()
    {
        return parent;
    }

    public void setParent(Category_MR parent)
    {
        this.parent = parent;
    }

    @Override
    public String getParentId()
    {
        // An explicitly set parentId takes precedence over the parent object's id.
        if (parentId != null) return parentId;
        return parent == null ? null : parent.getId();
    }

    // ////////////////////////////////////////////////////
    // Boolean conditions
    // ////////////////////////////////////////////////////

    public boolean hasEmptyDescription()
    {
        return description == null || description.isEmpty();
    }

    @Override
    public boolean isRoot()
    {
        // The root is recognized only by the id "__ROOT__". A category with a null id is never the
        // root.
        if (id == null) return false;
        return id.equals("__ROOT__");
    }

    /**
     * 
     * @return category level: 0 for root, 1 for top-level, 2, etc.
     */
    public int getLevel()
    {
        if (isRoot()) return 0;
        // The parent chain must reach a root category. Otherwise getParent() becomes null and this
        // throws a NullPointerException.
        return 1 + getParent().getLevel();
    }

    public boolean isRootLevel()
    {
        return getLevel() == 0;
    }

    boolean isLevelOne()
    {
        return getLevel() == 1;
    }

    // ////////////////////
    // Conversion methods
    // ////////////////////

    /**
     * Performs a deep copy of a tree of category, all relevant attributes included.
     * 
     * @return CategoryInfo the deep copy of this category and its subcategories
     */
    public CategoryInfo toCategoryInfo()
    {
        CategoryInfo catInfo = new CategoryInfo();

        copyBasicAttributesFromTo(this, catInfo);

        for (String descriptorString : getDescription().getDescriptorsAsStrings())
        {
            catInfo.addDescriptor(descriptorString);
        }

        for (String subcatId : getSubcatIds())
        {
            catInfo.addSubcatId(subcatId);
        }

        for (Category_MR subCat : getSubcats())
        {
            catInfo.addSubcat(subCat.toCategoryInfo());
        }

        return catInfo;
    }

    // ////////////////////////////////////////////////////
    // Category sub-category election
    // ////////////////////////////////////////////////////

    /**
     * @param categoryName
     *            the lower-cased name of the category being extended
     * @param seed
     *            the expression that is to be evaluated as a sub-category seed
     * @param context
     * @param descriptorsAlreadySeenInTree
     * @return the sub-category seeds to build, empty if no sub-category shall be built from the input
     * @throws CategoryBuilderException
     */
    public static List<DescriptorExpr> selectSubCategorySeeds(String categoryName, DescriptorExpr seed,
                                                                    CategoryBuildContext context, Set<String> descriptorsAlreadySeenInTree
                                                                    ) throws CategoryBuilderException
    {
        assert (seed.isTerm() || seed.isTL());
        CategoryParams params = context.getParams();

        /*
         * TLs never lead to sub-cats, unless patterns are used
         */
        if (seed.isTL() && !params.usePatterns()) return Collections.emptyList();

        List<DescriptorExpr> specificExprs = new ArrayList<DescriptorExpr>();

        Dictionary dict = null;
        try
        {
            String termOrTL = seed.getValue();
            
            if (seed.isTL())
            {
                termOrTL = seed.toString_NoBrackets();
                
                // TODO a single equivalent in the DB
                Set<String> leads = context.getEquOfTerms(termOrTL);
                // At most one equivalent is expected for a TL. When there is one, it replaces the
                // TL as the lookup key for specifics.
                assert(leads.size() == 1 || leads.size() == 0);
                
                if (leads.size() == 1) termOrTL = leads.iterator().next();
            }
            
            Set<String> specifics = context.getSpeTerms(params, termOrTL);

            // The dictionary is fetched only when there is at least one specific, because only the
            // loop below uses it.
            if (!specifics.isEmpty()) dict = context.getDictionary();

            for (String speTermOrTL : specifics)
            {
                // A specific is skipped when it is anti-linked to the seed, to the category name
                // (already lower-cased by the caller), or is a category stop-term.
                if (dict.areAntiLinked(termOrTL, speTermOrTL)) // term forbids to specific
                    continue;
                if (dict.areAntiLinked(categoryName, speTermOrTL)) // category name forbids
                                                                   // specific term
                    continue;
                if (dict.isCategoryStopTerm(speTermOrTL)) continue; // stop-terms can't become
                                                                    // categories

                if (params.usePatterns())
                {
                    // With patterns, the specific is wrapped in square brackets before parsing.
                    speTermOrTL = DescriptorExpr.wrapWithSquareBrackets(speTermOrTL);
                }
                
                DescriptorExpr speExpr = context.getDescriptorParser().parse(speTermOrTL);
                specificExprs.add(speExpr);
            }

            return specificExprs;
        }
        catch (DescriptorParseException e)
        {
            throw new CategoryBuilderException(e);
        }
        catch (StorageException e)
        {
            throw new CategoryBuilderException(e);
        }
    }

    // ////////////
    // Conversion utilities
    // ////////////

    private void nameConcept(Concept pConcept)
    {
        pConcept.getType();
        String sExpressionName = "";

    }

    /**
     * Create a new category as a child of the current category.
     * 
     * @param seed
     *            the term or TL that will lead to subcategory creation
     * @return
     */
    Category_MR makeSubCategory(DescriptorExpr seed)
    {
        assert (seed.isTerm() || seed.isTL());

        String subcatName = seed.getValue();
        String subcatId = null; 

        // This constructor attaches the new category to this one right away. Its id is null and
        // its name is the seed value.
        Category_MR subcat = new Category_MR(subcatName, subcatId, this);

        // category must have this terms as descriptor
        subcat.getDescription().addDescriptorExpr(seed);
        subcat.setNewlyCreated();
        return subcat;
    }

    /**
     * Check that the descriptor may be added: it must not be a user descriptor when starting from
     * unused terms, and must not be shared in the tree unless shared descriptors are allowed.
     *
     * @param seed
     * @param context
     * @param descriptorsAlreadySeenInTree updated with the new descriptor if we wish to avoid
     *        duplicate terms/TLs
     * @return
     */
    boolean canAddDescriptor(DescriptorExpr seed, CategoryBuildContext context, Set<String> descriptorsAlreadySeenInTree
                            ) throws CategoryBuilderException
    {
        CategoryParams params = context.getParams();
        
        // The key is the TL without brackets, or the term's string form. The shared-descriptor set
        // uses this same key.
        String speTermOrTL = seed.isTL() ? seed.toString_NoBrackets() : seed.toString();
        
        if (speTermOrTL.equals("cheddar"))
        {
            int stop = 1;
        }
        
        /*
         * Check if category starts from unused terms (or its equivalents) or not
         */
        boolean okForUnused = true;
        
        try
        {
            if (params.startFromUnused())
            {
                okForUnused = !context.getUserDescriptorManager().isUserDescriptor(speTermOrTL);
            }
        }
        catch (StorageException e)
        {
            throw new CategoryBuilderException(e);
        }
        
        /*
         * Check if a same subdescription is not already present in the subtree
         */
        boolean okForShared = params.isAllowSharedDescriptors() ? true : descriptorsAlreadySeenInTree.add(speTermOrTL); 

        return okForShared && okForUnused;
    }

    void makeSubCategoriesForSpecifics(DescriptorExpr pCptSeed, DescriptorExpr pExpression, boolean bTopCall,
                    CategoryBuildContext context)
    {

    }

    /**
     * Adds the term form as a descriptor and marks this category as modified if it was added.
     * 
     * @param termForm
     *            the form to assign
     * @throws DescriptorParseException 
     */
    void assignDescriptor(String termForm) throws DescriptorParseException
    {
        boolean duplicatesAllowed = false;
        boolean bAlreadyThere = getDescription().addForm(termForm, duplicatesAllowed);
        if (!bAlreadyThere)
        {
            setModified();
        }

    }

    boolean oneMayCreateASubCategory(boolean bTopCall, CategoryBuildContext context)
    {
        if (isDust()) return false; // categories are buffered when they are not to be edited
        CategoryParams params = context.getParams();
        
        // The order matters. Frequency mode forbids every category except the root, and in
        // concept-model mode the root is allowed regardless of the remaining quota.
        if (params.createCategoriesByFrequency() && !isRoot())
        {
            return false;
        }
        else if (isRoot() && params.createCategoriesForConceptModel()) return true;
        else if (nbMaxPermittedNewSubCats(params, bTopCall) < 1) return false;

        return true;
    }

    int nbMaxPermittedNewSubCats(CategoryParams params, boolean bTopCall)
    {
        if (isDust()) return 0;
        // For a top call, the budget is the initial count plus the top-level maximum. For example,
        // 4 initial, a maximum of 10 and 7 now give 7 more. The result can be negative.
        int maxPermittedSubCats = bTopCall ? getInitialNbSubCats() + params.getMaxTopLevelCats()
                        : getMaxSubCategories(params);

        int nbSubCatsNow = getNbSubcats();
        return maxPermittedSubCats - nbSubCatsNow;
    }

    /**
     * @param params
     *            category creation parameters
     * @return the maximum number of sub-categories that this categories may have
     */
    int getMaxSubCategories(CategoryParams params)
    {
        // The root is checked first, so it gets the top-level maximum even when it is dust or in
        // frequency mode.
        if (isRoot()) return params.getMaxTopLevelCats();

        if (isDust()) return 0;
        if (params.createCategoriesByFrequency()) return 0;

        return params.getMaxWidth();
    }

    /**
     * Check if the category is rich enough, i.e. has at least the
     * params-specified number of elements
     * 
     * @param params
     *            category creation parameters
     * @return true if the category doesn't need to host any more element
     */
    boolean isRichEnough(CategoryParams params)
    {
        // Dust counts as rich enough, so nothing more is added to it.
        if (isDust()) return true;
        
        return getNbElements() >= params.getMinElementsPerCat();
    }

    int getNbElements()
    {
        int nbTermsR = getDescription().getNbDescriptors();
        int nbChildren = getSubcats().size();
        // Elements are own descriptors plus direct children only.
        return nbChildren + nbTermsR;
    }

    boolean isAntiLinked(String term, Dictionary dict)
    {
        if (isRoot()) return false;
        // The category name is lower-cased for the anti-link lookup.
        return dict.areAntiLinked(term, getName().toLowerCase());
    }

    Category_MR getChildNamed(String sCatName)
    {
        for (Category_MR subCat : getSubcats())
        {
            // Case-sensitive exact match; the first match wins.
            if (subCat.getName().equals(sCatName)) return subCat;
        }
        return null;
    }

    /**
     * Merge both category, i.e.
     * <ul>
     * <li>merge the description of the other category into this category's description,
     * <li>add the sub-cats from the merged category into this category (apply category add feature
     * deeply)
     * </ul>
     * 
     * @param pOtherCat
     *            the category that is merged into this category
     * @throws CategoryBuilderException
     */
    public void merge(Category_MR pOtherCat, CategoryParams params) throws CategoryBuilderException
    {
        getDescription().merge(pOtherCat.getDescription(), params);

        // recursively add subcats: recursion is applied immediately via this method
        // to deal properly with subcats merging
        List<Category_MR> subcatsToMove = new ArrayList<>(pOtherCat.getSubcats());
        for (Category_MR subCat : subcatsToMove)
        {
            if (subCat.isDeleted()) continue;
            addSubCategory(subCat, params);
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // Heuristic: Check for forbidden links with a category's expression:
    // a category with rule (A|B) shall NOT be added to C, with antilinks
    // A vs.C and B vs.C
    // ///////////////////////////////////////////////////////////////////

    boolean canAddDescriptor(Antilinks antilinks, Concept pSource)
    {
        // Only text links are checked. The descriptor is rejected when any lead term of an
        // anti-linked concept is already a descriptor, or when the category name is anti-linked to
        // the source name.
        if (!pSource.isTextLink()) return true;
        // Check if support grammar shall absolutely not contain a category
        // antilink

        for (NodeLink pLink : pSource.getAntiLinks())
        {
            Concept pAntilinkedCpt = pLink.getOtherExtremity(pSource);

            for (LeadTerm lead : pAntilinkedCpt.getTerms())
            {
                if (getDescription().hasDescriptor(lead.getForm())) return false;
            }
        }

        boolean bCheckCategoryName = true;
        if (bCheckCategoryName)
        {
            String sName = getName();
            if (antilinks.areAntiLinked(sName, pSource.getName())) return false;
        }
        return true;
    }

    /**
     * Records the baseline that nbMaxPermittedNewSubCats and handleModifiedStatusR compare
     * against. Call it before new subcategories are added.
     */
    void setInitialNbSubCatsR()
    {
        initialNbSubCats = 0;
        for (Category_MR subCat : getSubcats())
        {
            if (subCat.isDeleted()) continue;
            ++initialNbSubCats;
            subCat.setInitialNbSubCatsR();
        }
    }

    /**
     * Mark this category as modified if the number of its sub-categories has changed,
     * recursively.
     */
    void handleModifiedStatusR()
    {
        for (Category_MR subCat : getSubcats())
        {
            if (subCat.isDeleted()) continue;
            subCat.handleModifiedStatusR();
        }
        // Children are processed first. A category is marked modified when its direct child count
        // differs from the recorded baseline.
        if (initialNbSubCats != getSubcats().size())
        {
            setModified();
        }
    }

    public boolean equivalentsToOr(CategoryBuildContext context) throws CategoryBuilderException
    {
        try
        {
            return getDescription().equivalentTLsToOr(context);
            
        }
        catch (StorageException e)
        {
           throw new CategoryBuilderException(e);
        }
    }

    boolean simplify()
    {
        if (isRoot()) return false;

        if (getDescription().simplify())
        {
            setModified();
            return true;
        }
        return false;
    }

    // ///////////////////////////////////////////////////////////////////
    // Auto. category description quality checks and corrections
    // ///////////////////////////////////////////////////////////////////

    /**
     * Recursive cleanup of this category and its subcategories
     * 
     * @return
     */
    boolean cleanupAndSimplifyR(CategoryParams params)
    {
        boolean cleaned = cleanupAndSimplify(params);
        for (Category_MR subcat : getSubcats())
        {
            // The child call sits outside the condition, so every subcategory is cleaned even
            // after an earlier one reported a change.
            if (subcat.cleanupAndSimplifyR(params)) cleaned = true;
        }

        return cleaned;
    }

    /**
     * Perform heuristic simplifications on this category's description
     */
    boolean cleanupAndSimplify(CategoryParams params)
    {
        if (isRoot()) return false;

        boolean bSimplified1 = false;
        boolean bSimplified2 = false;
        boolean bSimplified3 = false;

        // Duplicate TL removal is not counted in the returned flag.
        if (params.usePatterns() && params.isGeneralizeWStar()) getDescription().removeDuplicateTLsR();

        // Remove unnecessary parentheses
        bSimplified1 = getDescription().removeUnnecessaryParenthesisR();

        // Check for redundant TLs
        bSimplified2 = getDescription().reduceRedundancyR();

        // Check for some parenthesis factorization
        if (getDescription().factorizeTL_R()) bSimplified3 = true;

        return bSimplified1 || bSimplified2 || bSimplified3;
    }

    // ///////////////////////////////////
    // Debugging methods
    // ///////////////////////////////////

    void printR(int depth)
    {
        // The argument sets only the capacity; the indentation comes from the loop.
        StringBuilder sb = new StringBuilder(depth);
        for (int i = 0; i < depth; ++i)
            sb.append(' ');

        logger.debug(sb + getName());
        logger.debug(sb + " " + getDescription().toString());
        for (Category_MR subCat : getSubcats())
        {
            subCat.printR(depth + 1);
        }
    }

    /**
     * @param context mapping of FeatureExpr to <term, id> or <lead, id> pairs.
     */
    public String toSPSSML(DescriptorExpr.TermAndTypeReferencesWithIds context, SPSSMLVersion spssmlVersion)
    {
        StringBuilder sb = new StringBuilder();
        toSPSSML_v17(sb, context, spssmlVersion);
        return sb.toString();
    }

    public String toSPSSML_v17_R(DescriptorExpr.TermAndTypeReferencesWithIds context, CategoryBuildContext buildContext, SPSSMLVersion spssmlVersion) 
            throws CategoryBuilderException
    {
        StringBuilder sb = new StringBuilder();
        toSPSSML_v17_R(sb, context, buildContext, spssmlVersion);
        return sb.toString();
    }

    /**
     * This in fact builds SPSSML to export.
     * 
     * @param sb
     * @param context
     *            Directory giving duplicate identifiers for terms and TL exported as separated
     *            descriptor objects.
     */
    public void toSPSSML_v17(StringBuilder sb, DescriptorExpr.TermAndTypeReferencesWithIds context, SPSSMLVersion spssmlVersion)
    {
        spssmlCategoryOpenTag(sb);
        sb.append('\n');

        // Called once for each category element written.
        context.incrementNbCategories();

        // Writes only this category's own description; subcategories are written by the _R and
        // flat variants.
        getDescription().toSPSSML_v17(sb, context, spssmlVersion);

        XMLUtils.endTagXML(sb, "category");
        sb.append('\n');
    }

    private void spssmlCategoryOpenTag(StringBuilder sb)
    {
        // The -1 sentinel is written as an empty modificationTime attribute, which fromSPSSML
        // reads back as -1.
        long modificationTime = getModificationTime();
        XMLUtils.startTagXML(sb, "category", 
                    "name", getName(),
                    "id", getId(),
                    "annotation", getAnnotation(),
                    "iCode", getCode(),
                    "label", getLabel(),
                    "creationTime",  Long.toString(getCreationTime()),
                    "modificationTime", modificationTime != -1 ? Long.toString(modificationTime) : "");
    }

    public void toSPSSML_v18_R(StringBuilder sb, DescriptorExpr.TermAndTypeReferences context)
    {
        spssmlCategoryOpenTag(sb);
        sb.append('\n');

        context.incrementNbCategories();

        getDescription().toSPSSML_v18(sb, context);

        // Subcategories are written inside the parent's category element, so nesting mirrors the
        // tree.
        for (Category_MR subcat : getSubcats())
            subcat.toSPSSML_v18_R(sb, context);

        XMLUtils.endTagXML(sb, "category");
        sb.append('\n');
    }

    public void toSPSSML_v17_R(StringBuilder sb, DescriptorExpr.TermAndTypeReferencesWithIds context, CategoryBuildContext buildContext, SPSSMLVersion spssmlVersion) 
            throws CategoryBuilderException
    {
        spssmlCategoryOpenTag(sb);
        sb.append('\n');

        context.incrementNbCategories();

        CategoryDescription_MR description = getDescription();
        // Unextracted term descriptors are gathered into the shared context for every category
        // written, so the context holds them for the whole exported tree.
        Set<String> unextractedTermDescriptors = description.getUnextractedTermDescriptors(buildContext);
        context.addAllUnextractedTermDescriptors(unextractedTermDescriptors);
        description.toSPSSML_v17(sb, context, spssmlVersion);

        for (Category_MR subcat : getSubcats())
            subcat.toSPSSML_v17_R(sb, context, buildContext, spssmlVersion);

        XMLUtils.endTagXML(sb, "category");
        sb.append('\n');
    }

    /**
     * Serializes a tree of Categories, starting with this one, into a list of flattened Categories,
     * with pathed names.
     * 
     * @param sb
     *            the StringBuilder to use, modified in place.
     * @param context
     * @param buildContext
     * @throws CategoryBuilderException 
     */
    public void toSPSSML_v17_flatCategories(StringBuilder sb, DescriptorExpr.TermAndTypeReferencesWithIds context,
            CategoryBuildContext buildContext, SPSSMLVersion spssmlVersion) throws CategoryBuilderException
    {
        // An empty prefix makes the top category's exported name its bare name.
        toSPSSML_v17_flatCategoriesR(sb, "", context, buildContext, spssmlVersion);
    }

    /**
     * Serializes a tree of Categories into a list of flattened Categories, with pathed names.
     * 
     * @param sb
     *            the StringBuilder to use, modified in place.
     * @param currentPathPrefix
     *            the up-level Category path prefix to use when creating a path name for the current
     *            Categories.
     * @param context
     * @param buildContext
     * @throws CategoryBuilderException 
     */
    private void toSPSSML_v17_flatCategoriesR(StringBuilder sb, String currentPathPrefix,
            DescriptorExpr.TermAndTypeReferencesWithIds context, CategoryBuildContext buildContext,
            final SPSSMLVersion spssmlVersion) throws CategoryBuilderException
    {
        // Flat export joins path parts with a backslash, not PATH_SEPARATOR, and a top category
        // gets its bare name. For example, "cheese" under "food" is exported as "food\cheese", and
        // its child "cheddar" as "food\cheese\cheddar".
        String categoryPath = currentPathPrefix.isEmpty() ? getName() : currentPathPrefix + '\\' + getName();
        XMLUtils.startTagXML(sb, "category", "name", categoryPath, "id", getId());
        sb.append('\n');

        context.incrementNbCategories();

        CategoryDescription_MR description = getDescription();
        Set<String> unextractedTermDescriptors = description.getUnextractedTermDescriptors(buildContext);
        context.addAllUnextractedTermDescriptors(unextractedTermDescriptors);
        description.toSPSSML_v17(sb, context, spssmlVersion);

        XMLUtils.endTagXML(sb, "category");
        sb.append('\n');

        for (Category_MR subcat : getSubcats())
            subcat.toSPSSML_v17_flatCategoriesR(sb, categoryPath, context, buildContext, spssmlVersion);
    }

    /**
     * Builds a category tree from an SPSSML category bean: basic attributes, descriptors and
     * sub categories.
     * @throws DescriptorParseException 
     */
    public static Category_MR fromSPSSML(SPSSMLCategoryBean catBean) throws DescriptorParseException
    {
        Category_MR cat = new Category_MR();
        
        cat.setName(catBean.getName());
        cat.setId(catBean.getId());
        // An empty time string maps to -1. Any other non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        cat.setModificationTime(catBean.getModificationTime().isEmpty() ? -1 : Long.parseLong(catBean.getModificationTime()));
        cat.setCreationTime(catBean.getCreationTime().isEmpty() ? -1 : Long.parseLong(catBean.getCreationTime()));
        
        String label = catBean.getLabel();
        if (label != null) cat.setLabel(label);
        
        String annotation = catBean.getAnnotation();
        if (annotation != null) cat.setAnnotation(annotation);
        
        String code = catBean.getCode();
        if (code != null) cat.setCode(code);
        
        List<SPSSMLDescriptorsBean> descriptorss = catBean.getDescriptorss();
        if (descriptorss != null && descriptorss.size() > 0)
        {
            SPSSMLDescriptorsBean topLevelOR = descriptorss.get(0);
            
            // Only the first descriptors bean is read. A top-level OR is split into one descriptor
            // per operand; any other rule is kept whole as one descriptor. Duplicates are allowed.
            if (topLevelOR.getOp().equals("OR"))
            {
                for (String descriptorForm : topLevelOR.toUserForms())
                {
                    // Imported descriptors are added with duplicates allowed.
                    cat.addDescriptor(descriptorForm, true);
                }
            }
            else
            {
                String ruleForm = topLevelOR.toUserForm();
                cat.addDescriptor(ruleForm, true);
            }   
        }
        
        for (SPSSMLCategoryBean subCatBean : catBean.getCategorys())
        {
            // Recursive; addSubcat sets each child's parent and parentId.
            cat.addSubcat(Category_MR.fromSPSSML(subCatBean));
        }
        return cat;
    }

    static int catIdCnt = 0;

    /**
     * @return a new, empty CategoryInfo
     */
    public CategoryInfo wrapForStorage()
    {
        CategoryInfo storageCategory = new CategoryInfo();
        // TODO

        return storageCategory;
    }

    /**
     * Applies agressive geralization strategy, using *as much as possible* systematic generalization.
     * 
     * we consider the set of terms sharing generalizations to find the best ones:
     * when this set is reduced to one generation, take it
     * otherwise: take the most frequently found generalization in the descriptions of the category
     * 
     * @param context
     * @return the number of substitutions
     * @throws CategoryBuilderException
     */
    public int generalizeAgressively(CategoryBuildContext context) throws CategoryBuilderException
    {
        /*
         * running all over the entire tree, find for each term its agressive generalization
         * use a map <term, generalizations>
         */
        Map<DescriptorExpr, Set<DescriptorExpr>> term2generalizations = new HashMap<>();
        int nbDescriptorsInTree = 0;
        int nbSubstitutions = 0;
                
        try
        {
        	// build a PARTIAL map from DescriptorExpr to its key generalization expressions (unique)
            nbDescriptorsInTree = generalizeAgressively_buildMap(context, term2generalizations);
            Map<DescriptorExpr, Integer> generalization2cnt = new HashMap<>();
            Set<DescriptorExpr> uniqueGeneralizations = new HashSet<>();
            
            // collect their frequencies
            for (Set<DescriptorExpr> generalizations : term2generalizations.values())
            {
                int i = 0;
                for (DescriptorExpr generalization : generalizations)
                {
                	// save unique generalization of terms
                    if (i++ == 0 && generalizations.size() == 1) uniqueGeneralizations.add(generalization);

                    Integer cnt = generalization2cnt.get(generalization);
                    if (cnt == null) cnt = new Integer(0);

                    // The count is the number of terms whose set contains the generalization. For
                    // example, a→{X}, b→{X,Y} and c→{Y,Z} give X=2, Y=2, Z=1, and the unique set
                    // is {X}.
                    generalization2cnt.put(generalization, cnt + 1); // increment their frequencies
                }
            }

            // build a map <term --> generalization> where generalization is the most frequent
            Map<DescriptorExpr, DescriptorExpr> term2generalization = new HashMap<>();
            for (DescriptorExpr term : term2generalizations.keySet())
            {
                DescriptorExpr bestGeneralization = selectMostFrequentGeneralization(term2generalizations.get(term), generalization2cnt,
                        uniqueGeneralizations);
                if (bestGeneralization != null) term2generalization.put(term, bestGeneralization);
            }

            /*
             * run all over the entire tree and, when we encounter a term in a descriptor, replace it by
             * its associated generalization everywhere
             */
            nbSubstitutions = generalizeAgressively_Substitute(context.getParams(), term2generalization, new HashSet<>());
        }
        catch (StorageException e)
        {
            throw new CategoryBuilderException(e);
        }

        return nbSubstitutions;
    }

    /**
     * @param generalizations
     *            set of generalizations of some term occurring in the tree's descriptions
     * @param generalization2cnt
     *            cnt by generalizations
     * @return the most frequent generalization to substitute to all concerned terms. Unique
     *         generalizations are preferred when there are some.
     */
    private DescriptorExpr selectMostFrequentGeneralization(Set<DescriptorExpr> generalizations, Map<DescriptorExpr, Integer> generalization2cnt,
            Set<DescriptorExpr> uniqueGeneralizations)
    {
        DescriptorExpr mostFrequentGeneralization = null;
        int maxCnt = 0;

        Set<DescriptorExpr> uniques = new HashSet<>();
        for (DescriptorExpr generalization : generalizations)
        {
            if (uniqueGeneralizations.contains(generalization)) uniques.add(generalization);
        }

        // Unique generalizations take precedence over frequency. In the example above, b gets X
        // because X is unique, and c gets Y because it has no unique candidate and Y (2) beats Z
        // (1).
        Set<DescriptorExpr> candidates = uniques.isEmpty() ? generalizations : uniques;

        for (DescriptorExpr generalization : candidates)
        {
            int cnt = (generalization2cnt.get(generalization)).intValue();
            // Strict comparison, so on a tie the candidate that comes first in the set's iteration
            // order wins.
            if (cnt > maxCnt)
            {
                mostFrequentGeneralization = generalization;
                maxCnt = cnt;
            }
        }
        return mostFrequentGeneralization;
    }

    /**
     * Traverses the category tree to 
     * find all systematic generalizations for the terms in the descriptions.
     * Exports them into a map <term, generalizations>
     * 
     * @param context
     * @param term2generalizations
     *            Map to fill <term, generalization> during tree traversal
     * @return the number of terms found in the traversed descriptions
     * @throws StorageException
     */
    private int generalizeAgressively_buildMap(CategoryBuildContext context, Map<DescriptorExpr, Set<DescriptorExpr>> term2generalizations)
            throws StorageException
    {
        Language lang = context.getLanguage();
        CategoryParams params = context.getParams();
        List<DescriptorExpr> initialDescs = getDescription().getTermsR(false);
        int nbDescriptorsR = initialDescs.size();

        /*
         * Query the equivalents in the DB
         */
        for (DescriptorExpr descriptor : initialDescs)
        {
            if (!descriptor.isTerm()) continue;
            if (descriptor.isWildCard()) continue; // not in dico

            String term = descriptor.getValue();

            // With patterns, only terms whose lead type is exactly "Unknown" are generalized here.
            // Typed terms, and terms with no type at all, are left to term-to-type replacement.
            if (params.usePatterns())
            {
                String topicType = "Unknown";
                String TermType = context.getLeadTermType(term);
                if (TermType == null || !TermType.equals(topicType)) continue; // replaceable by a type
            }

            Set<String> generalizedTerms = context.getGeneralizedTerms(params, term);

            if (generalizedTerms == null || generalizedTerms.size() <= 0) continue; // no generalization
            
            // Only the most general forms are kept, so the set may shrink. The term is still
            // mapped whenever the input set was non-empty.
            Set<String> minimalForms = WildcardTermDescriptor.findMostGeneralDescriptorStrings(generalizedTerms, lang);
            
            if (minimalForms.size() < generalizedTerms.size())
            {
                int stop = 1;
            }
            
            Set<DescriptorExpr> minimalTermExprs = new HashSet<DescriptorExpr>();
            
            for (String minimalForm : minimalForms)
            {
                DescriptorExpr minimalTErmExpr = CategoryDescription_MR.createTerm(minimalForm);
                assert(minimalTErmExpr != null);
                minimalTermExprs.add(minimalTErmExpr);
            }
            // Keyed by the descriptor expression, so a term found in several categories keeps only
            // the last set put for it.
            term2generalizations.put(descriptor, minimalTermExprs);
        }
        
        /*
         * Run recursively
         */
        if (params.alsoGeneralizeSubcats() || (params.alsoExtendSubcats() && (params.isGeneralizeWStar())))
        {
            for (Category_MR subCat : getSubcats())
                nbDescriptorsR += subCat.generalizeAgressively_buildMap(context, term2generalizations);
        }

        return nbDescriptorsR;
    }

    /**
     * Replaces the generalized term in all its descriptions and recursively
     * 
     * @param term2generalization
     *            input map from terms to generalization to be substituted in the tree
     * @param used
     *            a set passed down the recursion
     * @return number of replaced descriptors inside this category and its children
     */
    private int generalizeAgressively_Substitute(CategoryParams params, Map<DescriptorExpr, DescriptorExpr> term2generalization,
            Set<DescriptorExpr> used) throws StorageException
    {
        int nbSubstitutions = 0;

        nbSubstitutions += getDescription().replaceLeafByLeafR(term2generalization);

        if (params.alsoGeneralizeSubcats() || (params.alsoExtendSubcats()  && (params.isGeneralizeWStar())))
        {
            for (Category_MR subCat : getSubcats())
                nbSubstitutions += subCat.generalizeAgressively_Substitute(params, term2generalization, used);
        }

        return nbSubstitutions;
    }

    /**
     * we extend either by getting sub category/remain as leaf or extending descriptor.
     * 
     * @param context
     * @return this category if only its description was extended, a rebuilt tree if
     *         sub-categories were added or terms generalized, null otherwise
     * @throws CategoryBuilderException
     */
    public Category_MR extend(CategoryBuildContext context) throws CategoryBuilderException
    {
        CategoryParams params = context.getParams();

        // Returns null when neither extension nor generalization is wanted, and also for the root
        // or dust when assertions are disabled.
        if (!params.wantToExtend() && !params.wantToGeneralize()) return null;

        assert (!isRoot());
        if (isRoot()) return null;

        assert (!isDust());
        if (isDust()) return null;

        params.startFromUnused();

        boolean bExtendedBySubcats = false;

        boolean bExtendedDescription = false;

        /*
         * build new children categories if any
         */
        if (params.wantToExtendDescriptors())
        {
            boolean bExtendBySubCats;
            if (params.usePatterns())
            {
                bExtendBySubCats = true;
            }
            else
            {
                // Without patterns, subcategories are created only when the description has no
                // AND-NOT and no sequences. Otherwise terms are added to the description.
                bExtendBySubCats = (getDescription().isAndNotFreeR()) && (!getDescription().hasComplexSeqR()) && (!getDescription().hasSeqR());
            }
            
            if (bExtendBySubCats)
            {
                // TODO - avoid to much layer extension by eg. broader/narrower heuristic exclusion
                
                Set<String> descriptorsAlreadySeeninTree = new HashSet<>();
                // A fresh seen-set for each extend call, shared by the whole recursive extension
                // below.
                bExtendedBySubcats = extendByAddingSubCats(context, descriptorsAlreadySeeninTree);
            }
            else
            {
                boolean bExt = getDescription().extendByAddingTerms(context);
                if (bExt)
                {
                    setModified();
                    bExtendedDescription = true;
                }
            }
        }
        
        int nbGeneralized = 0;
        
        /*
         * TODO properly process any descriptor: implement getDescription().extendByAddingTermSubsets()
         */
        if (params.isGeneralizeWStar()) nbGeneralized = generalize(context);

        // When the description itself was extended, this category is returned unrebuilt. It is
        // cleaned only if terms were also generalized.
        if (bExtendedDescription)
        {
            if (nbGeneralized > 0) cleanupAndSimplify(params);

            return this;
        }

        if (bExtendedBySubcats || nbGeneralized > 0)
        {
            setModified();
            Category_MR rebuiltTree = null;
            try
            {
                // The caller must use the returned tree root, not this category. A
                // DescriptorParseException leaves the result null.
                rebuiltTree = reBuildCategoryTree(context);
            }
            catch (StorageException e)
            {
                throw new CategoryBuilderException(e);
            }
            catch (DescriptorParseException e)
            {
                e.printStackTrace();
            }

            return rebuiltTree;
        }
        else
            return null;
    }

    /**
     * Extends this category by creating sub-categories from the specifics of its seeds.
     * 
     * @param context
     * @param descriptorsAlreadySeenInTree
     * @return true if sub-categories were added
     * @throws CategoryBuilderException
     */
    boolean extendByAddingSubCats(CategoryBuildContext context, Set<String> descriptorsAlreadySeenInTree) throws CategoryBuilderException
    {
        boolean haveAddedSubcats = false;

        context.getParams().startFromUnused();
        
        Set<DescriptorExpr> seeds = getExtendSeeds(context.getParams());
        Set<Category_MR> addedSubcats = new HashSet<>();

        for (DescriptorExpr seed : seeds)
        {
            /*
             * newly created categories drop the seeds that cannot be added
             */
            if (isNewlyCreated() && !canAddDescriptor(seed, context, descriptorsAlreadySeenInTree))
            {
                getDescription().removeDescriptor(seed);
            }

            List<DescriptorExpr> subcatSeeds = selectSubCategorySeeds(getName().toLowerCase(), seed, context,
                            descriptorsAlreadySeenInTree);

            for (DescriptorExpr subcatSeed : subcatSeeds)
            {
            	if (subcatSeed.toString().equals("cheddar"))
            	{
            		int stop = 1;
            	}
                Category_MR existingSubcat = getChildNamed(subcatSeed.getValue());
                // A child with the seed's name is reused. The seed is added to that child only
                // when merging is enabled; otherwise it is ignored.
                if (existingSubcat == null)
                {
                    Category_MR addedSubcat = makeSubCategory(subcatSeed);
                    
                    /*
                     * Reset the inner subcategory description
                     */
                    try
                    {
                        if (subcatSeed.isTL())
                        {	
                        	String leadTL = subcatSeed.toString_NoBrackets();
                        	
                        	Set<String> leadTLs = context.getEquOfTerms(leadTL);
                        	if (!leadTLs.isEmpty())
                        	{
                        		leadTL = leadTLs.iterator().next();
                        	}
                        	
                        	List<String> ORExpr = context.getEquivalenceClassAsORExpr(DescriptorExpr.wrapWithSquareBrackets(leadTL));
                        
	                        // The description is reset only when the equivalence class has two or
	                        // more members. It is then replaced by a single OR descriptor built
	                        // from them.
	                        if (ORExpr.isEmpty() || ORExpr.size() == 1) // don't reset description field when not needed
	                        {
	                        }
	                        else
	                        {
	                            String ORstring = DescriptorParser.makeORString(ORExpr);
	                            addedSubcat.getDescription().clear();
	                            addedSubcat.addDescriptor(ORstring);
	                        }
                        }
                    }
                    catch (StorageException e)
                    {
                        throw new CategoryBuilderException(e);
                    }
                    catch (DescriptorParseException e)
                    {
                        throw new CategoryBuilderException(e);
                    }
                    
                    addedSubcats.add(addedSubcat);
                    haveAddedSubcats = true;
                }
                else if (context.getParams().isMergeCategories())
                {
                    existingSubcat.getDescription().addDescriptorExpr(subcatSeed);
                    addedSubcats.add(existingSubcat);
                }
            }
        }
        // With alsoExtendSubcats, every current child is extended, old and new. Otherwise only the
        // children added or merged in this call are extended.
        if (context.getParams().alsoExtendSubcats())
        {
            for (Category_MR subcat : getSubcats())
            {
                if (subcat.extendByAddingSubCats(context, descriptorsAlreadySeenInTree)) haveAddedSubcats = true;
            }
        }
        else
        {
            for (Category_MR subcat : addedSubcats)
            {
                if (subcat.getName().equals("[juice choices+need more]"))
                {
                    int stop = 1;
                }
                if (subcat.extendByAddingSubCats(context, descriptorsAlreadySeenInTree)) haveAddedSubcats = true;
            }
        }

        return haveAddedSubcats;
    }

    /**
     * calculates the extension seeds of a category: the TLs of the description without wildcard
     * terms, and the terms of the description that don't occur in any TL
     * 
     * @param params
     * @return a set of seed terms or TLs
     */
    Set<DescriptorExpr> getExtendSeeds(CategoryParams params)
    {
        Set<DescriptorExpr> seeds = new HashSet<>();
        Set<DescriptorExpr> terms = new HashSet<>();

        Set<DescriptorExpr> seqs = new HashSet<>();
        Set<String> seqTerms = new HashSet<>();
        for (DescriptorExpr tl : getDescription().getTLsR())
        {
            boolean tlContainsWildCard = false;
            for (DescriptorExpr term : tl.getTermsR(true))
            {
                if (term.isWildCard()) tlContainsWildCard = true;
                seqTerms.add(term.getValue());
            }
            if (!tlContainsWildCard) seqs.add(tl);
        }

        for (DescriptorExpr expr : getDescription().getTermsR(false))
        {
            assert (!expr.isWildCard());
            terms.add(expr);
        }

        for (DescriptorExpr term : terms)
        {
            // A term is a seed only when its value occurs in none of the description's TLs.
            if (!seqTerms.contains(term.getValue())) seeds.add(term);
        }

        seeds.addAll(seqs);

        return seeds;
    }

    Set<DescriptorExpr> getExtendSeedsR(TermGraph ontology, CategoryParams params)
    {
        Set<DescriptorExpr> seeds = new HashSet<>();

        // Only selected categories whose description is AND-NOT free contribute their own seeds.
        // Subcategories are still visited.
        if (isSelected() && getDescription().isAndNotFreeR()) seeds.addAll(getExtendSeeds(params));

        for (Category_MR subCat : getSubcats())
        {
            if (subCat.isDeleted()) continue;

            seeds.addAll(subCat.getExtendSeedsR(ontology, params));
        }
        return seeds;
    }

    void extendFromNameR(CategoryBuildContext context)
    {
        if (isDust()) return;

        if (!isRoot()) extendFromName(context);

        for (Category_MR subCat : getSubcats())
        {
            if (subCat.isDeleted()) continue;
            subCat.extendFromNameR(context);
        }
    }

    void extendFromName(CategoryBuildContext context)
    {
        if (!isSelected()) return;

        CategoryParams params = context.getParams();
        if (!params.wantToExtendNameOrAnnotation()) return;

        if (!isModified() && !isNewlyCreated())
        {
            if ((!hasEmptyDescription() && !params.wantToExtendFromImport())) return; // only extend from the name if category doesn't
                                                                // contain anything

            String text = "";
            if (params.wantToExtendFromAnnotation()) text = getAnnotation();
            if (params.wantToExtendFromName()) text += getName();

            List<DescriptorExpr> descriptorsAssigned = Collections.emptyList();
            if (params.usePatterns())
            {
                descriptorsAssigned = new ArrayList<>();
            }

            if (descriptorsAssigned.size() > 0)
            {
                assert (isModified());
                setModified(); // category modifications have to be saved
            }
        }
    }

    // ////////////////////////////////////////////////
    // Generalizations
    // ////////////////////////////////////////////////

    void generalizeAndSimplify(CategoryBuildContext context) throws CategoryBuilderException
    {
        assert (!isDeleted());
        assert (!isRoot());
        assert (!isDust());
        assert (isSelected() || isModified() || isNewlyCreated());

        CategoryParams params = context.getParams();

        // Repeats the assertions so that runs with assertions disabled return instead of changing
        // a root, dust or unselected category.
        if (isDeleted() || isRoot() || isDust()) return;

        if (!isSelected() && !isModified() && !isNewlyCreated()) return; // TODO re-check condition

        boolean bMustBeConsistant = true;
        params.startFromUnused();

        boolean ignoreDiacritics = true;
        
        int nbGeneralized = generalize(context);
        if (nbGeneralized > 0) setModified();

        if (isModified() || nbGeneralized>0)
        {
            // The OR reduction runs only after a change. Cleanup follows only for new or modified
            // categories.
            getDescription().reduceOrSomethingOr();
        }

        if (isNewlyCreated() || isModified()) cleanupAndSimplify(params);
    }

    void generalizeAndSimplifyR(CategoryBuildContext context) throws CategoryBuilderException
    {
        if (isDust() || isDeleted()) return;

        if ((isSelected() || isModified() || isNewlyCreated()) && (!isRoot())) generalizeAndSimplify(context);

        for (Category_MR subCat : getSubcats())
            subCat.generalizeAndSimplifyR(context);
    }

    /**
     * Apply generalization on terms recursively.
     * 
     * @param context
     *            the global category building context
     * @return The number of terms occurrences in the tree that have been
     *         generalized by systematic generalization. Term to type generalization is
     *         applied too when patterns are used.
     * @throws CategoryBuilderException
     */
    public int generalize(CategoryBuildContext context) throws CategoryBuilderException
    {
        assert (!isDust());

        CategoryParams params = context.getParams();

        /*
         * Systematic generalization
         */
        int nbTermsGeneralized = generalizeAgressively(context);

        if (params.isGeneralizeTerm2Type() && params.usePatterns())
        {
            /*
             * Term 2 type generalization
             */
            generalizeTerm2Type(context, new HashMap<>());
        }

        return nbTermsGeneralized;
    }

    /**
     * Replaces terms by their types when the type occurs at least a minimum number of times.
     * 
     * @param context
     * @param term2typeName
     *            a <term, type name> map filled during the traversal
     * @return true if any term has been generalized
     * @throws CategoryBuilderException
     */
    boolean generalizeTerm2Type(CategoryBuildContext context, Map<DescriptorExpr, String> term2typeName) throws CategoryBuilderException
    {
        assert (!isDust());

        CategoryParams params = context.getParams();
        int minTypeFreqInDescription = 1; // TODO 
        boolean bGeneralized = false;

        /*
         * Collect the terms generalizable to types
         */
        getDescription().getTermsGeneralizableToType(context, term2typeName /* input/output */);
        // Children fill the same map before counting, so type counts span the whole subtree. Each
        // child call has already replaced terms in its own description.
        if (params.alsoGeneralizeSubcats() || (params.alsoExtendSubcats()  && (params.isGeneralizeWStar())))
        {
            for (Category_MR subCat : getSubcats())
            {
                if (subCat.generalizeTerm2Type(context, term2typeName)) bGeneralized = true;
            }
        }

        /*
         * calculate occurrence numbers for types, and guess generalized forms
         */
        Map<String, Integer> typeCount = new HashMap<>();
        Map<String, DescriptorExpr> typeName2type = new HashMap<>();
        for (DescriptorExpr term : term2typeName.keySet())
        {
            String typeName = term2typeName.get(term);
            Integer cnt = typeCount.get(typeName);
            if (cnt == null) cnt = 0;
            // The map is keyed by term, so a type's count is the number of distinct terms mapped
            // to it.
            typeCount.put(typeName, ++cnt);

            DescriptorExpr type = null;
            try
            {
                type = new DescriptorExpr(DescriptorExpr.ExprType.TYPE, typeName);
                typeName2type.put(typeName, type);
            }
            catch (DescriptorParseException e)
            {
                e.printStackTrace();
            }
        }

        /*
         * Keep only the terms whose type occurrence reaches the set threshold
         */

        Map<DescriptorExpr, String> generalizableTermsWithTypes = new HashMap<>();
        for (DescriptorExpr term : term2typeName.keySet())
        {
            String typeName = term2typeName.get(term);
            // With a threshold of 1, every collected term qualifies.
            if (typeCount.get(typeName) >= minTypeFreqInDescription) generalizableTermsWithTypes.put(term, typeName);
        }

        for (DescriptorExpr term : generalizableTermsWithTypes.keySet())
        {
            String typeName = generalizableTermsWithTypes.get(term);
            assert (typeName != null);
            DescriptorExpr type = typeName2type.get(typeName);

            boolean bTLContext = false;
            if (getDescription().replaceLeafByLeafForGeneralizeR(term, type, bTLContext) > 0)
            {
                bGeneralized = true;
            }

        }

        return bGeneralized;
    }

    /**
     * Wildcard generalization; currently generalizes nothing.
     * 
     * @param params
     * @return true if any generalization has succeeded
     * @throws GrouperException 
     */
    boolean generalizeWStar(CategoryParams params, boolean ignoreDiacritics) throws GrouperException
    {
        assert (!isDust());

        params.startFromUnused();

        boolean bGeneralized = false;

        return bGeneralized;
    }

    /**
     * Factorizes the descriptions of the subcategories, then of this category.
     */
    void factorizeDescriptionsR()
    {
        assert (!isDust());

        if (isDust()) return;

        for (Category_MR subCat : getSubcats())
        {
            subCat.factorizeDescriptionsR();
        }

        getDescription().factorizeR();
    }

    /**
     * Removes interleaving: TL(&|+) TL(&|+) --> |TL(&|+) recursively
     */
    void noTLsubTLsR()
    {
        getDescription().noTLsubTLsR();
        for (Category_MR subCat : getSubcats())
        {
            subCat.noTLsubTLsR();
        }
    }

    void promoteSeqToAndR() 
    { 
        getDescription().promoteSeqToAndR();
    	for (Category_MR subCat : getSubcats()) { subCat.promoteSeqToAndR(); } 
    }

    @Override
    public String toString()
    {
        // The parent is printed only by id; printing the whole parent would recurse back into this
        // category. The children are printed in full, recursively.
        return "Category_MR [name=" + name + ", id=" + id + ", path=" + path + ", description=" + description + ", children=" + getSubcats()
                + ", parent=" + (parent == null ? null : parent.getId())
                + ", initialNbSubCats=" + initialNbSubCats + ", status=" + status + ", dust=" + dust
                + ", isSelected=" + isSelected + "]";
    }

    @Override 
    public List<Category_MR> getSubcats()
    {
        // With no subcategories, an immutable empty list is returned, so additions must go through
        // addSubcat. Otherwise the internal list itself is returned, and changes to it change this
        // category.
        return subcats == null ? Collections.<Category_MR>emptyList() : subcats;
    }

    public int getNbSubcats()
    {
        return subcats == null ? 0 : subcats.size();
    }

    @Override
    public int calculateNbSubcatsR()
    {
        List<Category_MR> subcats = getSubcats();
        
        if (subcats == null || subcats.isEmpty())
            return 0;
        // Counts all descendants but not this category. For example, two children with one child
        // each give 4.
        int nbSubcatsR = subcats.size();
        for (Category_MR subcat : subcats)
        {
            nbSubcatsR += subcat.calculateNbSubcatsR();
        }
        return nbSubcatsR;
    }

    @Override
    public boolean addSubcat(AbstractCategory absSubCat)
    {
        // Cached counts are cleared before the tree changes. The subcategory is re-parented by
        // reference and its parentId set. It is not removed from any former parent's list, and
        // same-named siblings are not rejected.
        clearSubcatCounts();
        if (subcats == null) subcats = new ArrayList<Category_MR>();
        
        Category_MR subCat = (Category_MR) absSubCat;
        subCat.setParent(this);
        subCat.setParentId(this.getId());

        return subcats.add(subCat);
    }

    public boolean removeSubcat(Category_MR subCat)
    {
        clearSubcatCounts();
        if (subcats == null) return false;
        
        subCat.setParent(null);
        return subcats.remove(subCat);
    }

    @Override
    public List<String> getMatches()
    {
        return Collections.emptyList(); // for now, we don't use matches for categories' description
    }

    @Override
    public boolean addDescriptor(String descriptor) throws DescriptorParseException
    {
        // Duplicates are allowed by default.
        return addDescriptor(descriptor, true);
    }

    public boolean addDescriptor(String descriptor, boolean duplicatesAllowed) throws DescriptorParseException
    {
        clearDescriptorCounts();
        return getDescription().addForm(descriptor, duplicatesAllowed);
    }

    /**
     * Adds a term as a descriptor, escaping the characters !, +, & and |.
     */
    public boolean addDescriptorAsTerm(String term, boolean duplicatesAllowed) throws DescriptorParseException
    {
        // Escapes '!', '+', '&' and '|' so that the term is parsed as one literal term.
        String termWithBackslashes = StringUtil.escape(term, "!+&|");
        return addDescriptor(termWithBackslashes, duplicatesAllowed);
    }

    public boolean addDescriptorAsTL(String tl) throws DescriptorParseException
    {
        return addDescriptorAsTL(tl, true);
    }
    
    public boolean addDescriptorAsTL(String tl, boolean duplicatesAllowed) throws DescriptorParseException
    {
        // Unlike addDescriptorAsTerm, '+' is left unescaped here, so a '+' in tl is parsed as an
        // operator.
        String termWithBackslashes = StringUtil.escape(tl, "!&|");
        return addDescriptor(termWithBackslashes, duplicatesAllowed);
    }

    @Override
    public List<String> getDescriptors()
    {
        CategoryDescription_MR description = getDescription();
        return description.getDescriptorsAsStrings();
    }

    @Override
    public List<DescriptorExpr> getDescriptorExprs()
    {
        CategoryDescription_MR description = getDescription();
        return description.getDescriptorExprs();
    }

    @Override
    public void setDescriptors(List<String> descriptors) throws DescriptorParseException
    {
        clearDescriptorCounts();
        boolean duplicatesAllowed = true;
        // Replaces the whole description. Duplicate descriptors in the list are all kept.
        this.description = new CategoryDescription_MR();
        for (String descriptor: descriptors)
            this.description.addForm(descriptor, duplicatesAllowed);
    }

    @Override
    public int getNbDescriptors()
    {
        // Reads the field directly so that no empty description is created.
        return description == null ? 0 :  description.getNbDescriptors();
    }

    @Override
    public int calculateNbDescriptorsR()
    {
        // Stores the total in the cached field; unlike calculateNbSubcatsR, it includes this
        // category's own descriptors.
        nbDescriptorsR = getNbDescriptors();
        for (Category_MR subcat : getSubcats())
        {
            nbDescriptorsR += subcat.calculateNbDescriptorsR();
        }
        return nbDescriptorsR;
    }

    public int testCalc()
    {
        // Counts this category and its direct children only, not deeper levels.
        int nbDescsR = getNbDescriptors();
        for (Category_MR subcat : getSubcats())
        {
            nbDescsR += subcat.getNbDescriptors();
        }
        return nbDescsR;
        
    }
}
