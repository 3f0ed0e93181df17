package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class CategoryBuildTools extends CategoryBuildContextUser {

	static final Logger logger = Logger.getLogger(CategoryBuilder_MR.class);

	/**
	 * This is the same bound as the count check in _buildInitialCategoryTreeR, so both values
	 * should change together.
	 */
	public static final int MAX_TERMS_PER_CATEGORY_TREE = 500000;

	
	// class TermWithWStar

	private class TermWithWStar {
		String	form = null;
		WStar	wstar = WStar.NEITHER;
		Set<String>	allTerms = new HashSet<String>();
		TermWithWStar(String form) { this.form = form;	}

		/**
		 * The wstar accumulates across calls. LEFT followed by RIGHT, or the reverse, gives BOTH.
		 * BOTH never changes, and NEITHER leaves it untouched. The return value is this call's
		 * result, not the accumulated one. For example: NEITHER, then a LEFT extension gives LEFT,
		 * then a RIGHT extension gives BOTH.
		 */
		WStar tryToExtend(String term) throws CategoryBuilderException {
			WStar currwstar = context.getDictionary().extendsTerm(term, form);
			// We can't do better.
			if (this.wstar == WStar.BOTH)
				return currwstar ; 
			// we are not any better, reject the try_to_extend
			if (currwstar == WStar.NEITHER)
				return currwstar ; 
			// The extension induces that we are also |left or |right:
			if (currwstar == WStar.BOTH)
				this.wstar = WStar.BOTH ; 
			else if (currwstar == WStar.LEFT && this.wstar == WStar.RIGHT)
				this.wstar = WStar.BOTH ; 
			else if (currwstar == WStar.RIGHT && this.wstar == WStar.LEFT)
				this.wstar = WStar.BOTH ; 
			else 
				this.wstar = currwstar ;
			return currwstar ; 
		}  // tryToExtend ()

		@Override
		public String toString () {
			// The accumulated wstar is what decides the wrapping, so this string is the descriptor
			// substituted for every term in allTerms.
			return WStar.wrap(wstar,form);
		}

		public String toString_ALL () {
			return WStar.wrap(this.wstar,this.form) + " " + this.allTerms ; 
		}

	} // class TermWithWStar

	//-------------------------------------------------------------------------------------------
	// Constructors

	public CategoryBuildTools (CategoryBuildContext context) { this.context = context;  }

	public CategoryBuildTools (String repository) throws StorageException {	context = new CategoryBuildContext(repository);	}

	@Override
	public CategoryBuildContext getContext () { return context; }

	
	//-------------------------------------------------------------------------------------------
	// Processes


	public Category_MR buildCategoryFromTerm (
			CategoryParams cat_params, 
			Category_MR parent_cat, 
			String term, 
			String term_type) throws CategoryBuilderException{

		Category_MR initialCatTree = null ; 
		Category_MR finalCatTree = null ; 
		
		context.setParams(cat_params);
		
		try { 
			context.getTermLinkReader().open() ;
			// Passing null disables the preferred-top filtering during this build.
			LinkReader hasPrefTopLinkReader = null ; 
			initialCatTree = buildInitialCategoryTree(term, term_type, parent_cat,hasPrefTopLinkReader) ;
			if (initialCatTree != null) {
				// Generalization runs on the initial tree, before the rebuild, so the rebuilt tree
				// holds the generalized descriptors.
				if (cat_params.isGeneralizeWStar())
					generalize (initialCatTree) ; 
				finalCatTree = reBuildCategoryTreeAfterBuild (initialCatTree); 
			}
			context.getTermLinkReader().close() ;
		} catch (StorageException se){
			throw new CategoryBuilderException(se);
		} catch (DescriptorParseException e) {
			throw new CategoryBuilderException(e);
		}

		// This is null when the top term is a category stop term or the term limit is already
		// exceeded.
		return finalCatTree;
	} // buildCategoryFromTerm


	
	//-------------------------------------------------------------------------------------------
	// Build Initial Tree

	/**
	 * General function for transforming a concept into a category, it 
	 * calls the recursive _buildInitialCategoryTreeR 
	 *  
	 * @param term is the term for which we want to build the category, 
	 * @param sourceTermType is the semantic class of the term. When null, the term form is used as a MetaData 
	 * @param parentCat is the already built parent category (recursive call) and is the initial category in non recursive call (the CategoryParams have been used in this function towards that initialisation)  
	 * @param termLkR is LinkReader for operating over term links, it may be null. Then the Descriptor can be any type of term
	 * @return the root of the tree in case of non destructive selection of the specific links.
	 * @throws CategoryBuilderException
	 */

	public Category_MR buildInitialCategoryTree (
			String term, 
			String sourceTermType, 
			Category_MR parentCat, 
			LinkReader termLkR) 
	throws CategoryBuilderException {
		// The counter is an instance field reset on each entry call, so one instance must not run
		// two builds at the same time.
		buildInitialCategoryTree_termCount = 0 ;
		Set<String> descriptorsAlreadySeenInThisTree = new HashSet<String>();
		boolean skipTopLevelCategory = false ;
		return _buildInitialCategoryTreeR (term,sourceTermType, parentCat,context,termLkR, descriptorsAlreadySeenInThisTree, term, skipTopLevelCategory);
	}

	
	public Category_MR buildInitialCategoryTree (
			String term, 
			String sourceTermType, 
			Category_MR parentCat, 
			LinkReader termLkR, 
			boolean skipTopLevelCategory) 
	throws CategoryBuilderException {
		// Same reset as the other entry point. The only difference is that skipTopLevelCategory is
		// chosen by the caller.
		buildInitialCategoryTree_termCount = 0 ;
		Set<String> descriptorsAlreadySeenInThisTree = new HashSet<String>();
		return _buildInitialCategoryTreeR (term,sourceTermType, parentCat,context,termLkR, descriptorsAlreadySeenInThisTree, term, skipTopLevelCategory);
	}

	//-------------------------------------------------------------------------------------------
	// _buildInitialCategoryTreeR 
	//-------------------------------------------------------------------------------------------

	private int buildInitialCategoryTree_termCount = 0 ;
	
	/**
	 * This function builds recursively an initial category tree from a term. It may contain some errors and duplicated elements 
	 * it calls itself recursively. Here the ensure that does not enter in an infinite loop.
	 * infinite loop risk occurs if
	 * - 1) a has_spe relation leads to a term that is already intermediate and then infinitely descends  
	 *    However this risk disappears if we define that the build of a category is since a top level term
	 * - 2) the link 'has_top' from a pref term leads the descends to parent category, even if the current category has the pref term has descriptor 
	 *        
	 * @param term is the term for which we want to build the category, it is inserted in a Category as Descriptor
	 * @param sourceTermType is the semantic class of the term. When null, the term form is used as a MetaData
	 * @param parentCat is the already built parent category (recursive call) and is the initial category in non recursive call (the CategoryParams have been used in this function towards that initialisation)  
	 * @param catBuilderContext is the category build context holding the params, the dictionary and the link readers 
	 * @param hasPrefTopReader is LinkReader for the preferred top links, it may be null. Then the Descriptor can be any type of term
	 * @param descriptorsAlreadySeenInThisTree is the set of terms already used in the tree, modified by the call
	 * @param topTerm is the term upon which the whole tree is built
	 * @param skipTopLevelCategory is true when no category must be created for the top term
	 * @return the root of the tree in case of non destructive selection of the specific links.
	 * @throws CategoryBuilderException
	 */
	private Category_MR _buildInitialCategoryTreeR (
			String 						term, 
			String 						sourceTermType,
			Category_MR 				parentCat, 
			CategoryBuildContext 		catBuilderContext,
			LinkReader 					hasPrefTopReader,
			Set<String> 				descriptorsAlreadySeenInThisTree, 
			String topTerm, 
			boolean skipTopLevelCategory
			) 
	throws CategoryBuilderException  {

		CategoryParams cat_params = catBuilderContext.getParams() ;
		Dictionary dic = catBuilderContext.getDictionary() ;

		// A stop term is rejected before it is counted or recorded as seen, so it never blocks a
		// later term.
		if (dic.isCategoryStopTerm(term))
			return null; 
		
		// This is a plain string equality, so a descendant whose form equals topTerm is treated as
		// top level too. With shared descriptors disallowed, such a term is already rejected by
		// the seen set before it is used.
		boolean isTopLevel = term.equals(topTerm) ;
		
		// The counter adds up every specific link read since the last public entry call and is
		// never decremented. Once it passes 500000, each further call returns null. That cuts only
		// the branch being descended; subtrees already attached are kept. The test is strict, so a
		// count of exactly 500000 still proceeds.
		if (buildInitialCategoryTree_termCount > MAX_TERMS_PER_CATEGORY_TREE) {
			logger.warn("Nb terms in category tree exceeds limit (" + MAX_TERMS_PER_CATEGORY_TREE + ")");
			return null ; 
		}

		try {
			
			if (!cat_params.isAllowSharedDescriptors()) {

				if (hasPrefTopReader != null) {
					assert (!cat_params.isAllowSharedDescriptors());
					// A term that has a preferred top is kept only when that top is the tree's top
					// term. Terms with no preferred top are always kept. At most one preferred top
					// is expected.
					Set<String> prefTops = hasPrefTopReader.getTerms(term, LinkType.HAS_PREF_TOP) ; 
					if (prefTops.size()>0) {
						assert prefTops.size() == 1 ;
						if (!prefTops.contains(topTerm))
							return null ; 
					}
				}

				// Set.add returns false for a term already placed in this tree, so with shared
				// descriptors disallowed each term yields at most one category per tree. This is
				// also what stops has_spe cycles from recursing forever. With shared descriptors
				// allowed there is no such guard, and only the term count limit bounds the
				// recursion.
				if (!descriptorsAlreadySeenInThisTree.add(term))
					return null ; 
			}

			// Skip the creation of a new category when top level category should be skipped (skipTopLevelCategory=true and we are on the top term upon which category is built)
			boolean createCategory = !isTopLevel || !skipTopLevelCategory ;

			Category_MR cat = null ;
			
			//*** create a category when allowed by the creation params
			if (createCategory) {
				cat = new Category_MR (term) ; cat.setNewlyCreated();
				if (cat_params.usePatterns()) {
					boolean isTL = DescriptorExpr.containsTLop(term);
					if (isTL) {
						String wrappedTL = DescriptorExpr.wrapWithSquareBrackets(term) ; 
						cat.addDescriptor(StringUtil.escape(wrappedTL,'&'));
						// When the caller gives no type, the type used for naming comes from the
						// TL link reader.
						if (sourceTermType == null)
							sourceTermType= catBuilderContext.getTLLinkReader().getTrgTermType(term);
						String cattitle = cat.computeCategoryName(cat_params, sourceTermType);
						cat.setName(cattitle);
						cat.getDescription().clear();
						List<String> ORExpr = catBuilderContext.getEquivalenceClassAsORExpr(wrappedTL) ; 
						List<String> ORExprWithEscapes = new ArrayList<String>(ORExpr.size()); 
						for (String tl : ORExpr) {
							// Each equivalence-class member is escaped for '!', '|' and '&' before
							// it is joined. The wrapped TL above is escaped for '&' only.
							String tlWithEscapes = StringUtil.escape(tl,"!|&") ; 
							ORExprWithEscapes.add(tlWithEscapes) ; 
						}
						// An empty equivalence class adds nothing. A single member is added as is,
						// and several members are joined into one OR descriptor.
						if (!ORExpr.isEmpty()) {
							if (ORExpr.size()==1) {
								cat.addDescriptor(ORExprWithEscapes.get(0));
							} else {
								String ORstring = DescriptorParser.makeORString(ORExprWithEscapes);
								cat.addDescriptor(ORstring);
							}
						}
					} // if TL
				} else { // no pattern	
					
					// With startFromUnused, a term that is already a user descriptor still gets a
					// category and its subtree, but no descriptor of its own. This is the same
					// test as canUseDescriptor.
					boolean canAddDescriptor = 
							!cat_params.startFromUnused() 
							|| 
							!catBuilderContext.getUserDescriptorManager().isUserDescriptor(term) ; 
					
					if (canAddDescriptor){
						cat.addDescriptorAsTerm(term,false); 
					}
				}
			} // if createCategory
			
			
			Set<LinkInfo> specifics = catBuilderContext.getSpeLinks(cat_params, term);
			// The count is taken before anti-linked and stop terms are filtered out, so links that
			// are skipped still use up the limit.
			buildInitialCategoryTree_termCount += specifics.size(); 

			if (!specifics.isEmpty()) { // there are specific sub categories

				for (LinkInfo specific : specifics){
					String specific_termform = specific.getTargetTerm() ; 
					String specific_type = specific.getTargetType() ; 
					if (dic.areAntiLinked(term, specific_termform)) // don't treat anti links
						continue ; 
					if (dic.isCategoryStopTerm(specific_termform))
						continue ;
					
					// At top level, only keep the allowed types when using patterns
					if (cat_params.usePatterns() && isTopLevel){
						if (!cat_params.isAllowedTypeName(specific_type))
							continue ; 
					}
					
					Category_MR result = 
							_buildInitialCategoryTreeR (specific_termform,specific_type, cat, catBuilderContext, hasPrefTopReader, descriptorsAlreadySeenInThisTree, topTerm, skipTopLevelCategory);  
					// When no category was created for this level, cat is null and each non-null
					// result replaces it. Only the last non-null subtree survives and is returned,
					// and the earlier ones are dropped.
					if (result != null) {
						if (createCategory)
							cat.addSubcat(result) ;
						else // no category created : the result becomes the category
							cat = result ; 
					}
				}
			}
			
			return cat ; 
		} catch (StorageException se){
			throw new CategoryBuilderException(se);
		} catch (DescriptorParseException e) {
			throw new CategoryBuilderException(e);
		}

	} // private _buildInitialCategoryTreeR

	
	
	//-------------------------------------------------------------------------------------------
	// Clean Tree

	
	/**
	 * Some trees containing cycles need to be cleaned before to be developped. This function cleans the initialCatTree
	 * It partially destroys initialCatTree, don't reuse it as it (rq: completely clean the tree by rebuilding a tree from its own content 
	 * @param initialCatTree is the category tree supposed to have (possibily) duplicated terms and cyclic links.
	 * @return a cleaned clone of the tree
	 * @throws StorageException
	 * @throws DescriptorParseException
	 */

	public Category_MR reBuildCategoryTreeAfterBuild (Category_MR initialCatTree) throws StorageException, DescriptorParseException {
		// Delegates to Category_MR.reBuildCategoryTree with this builder's context.
		return initialCatTree.reBuildCategoryTree(context);
	}
	

	
	//-------------------------------------------------------------------------------------------
	// MultiParental Tracker  

	/**
	 * This function computes the MultiParental Terms, ie the Terms which favor cycles due to their
	 * more than one parent.  
	 * @param category is the category from where the Descriptors will be searched 
	 * @param linkTypes is the link type used to precise the term sense of that up and will give value to mpTerms
	 * @param mpTerms is the set of MultiParent terms, modified as a result of the call
	 * @throws StorageException
	 */

	public void getMPDescriptors (
			CategoryInfo category, 
			EnumSet<LinkType> linkTypes, 
			Set<String> mpTerms) 
	throws StorageException {

		// A null category is a no-op. The search walks the tree depth first, and mpTerms only
		// grows; duplicates collapse in the set.
		if (category == null) return; 

		// Compute for each descriptor if it is a MP term, if yes store it. 

		for (String descriptor : category.getDescriptors()){
			boolean isMPTerm ;
			try {
				isMPTerm = context.getTermLinkReader().isMultiParent(descriptor, linkTypes);
			} catch (StorageException e) {
				throw new StorageException(e);
			}
			if (isMPTerm)
				mpTerms.add(descriptor);
		}

		for (CategoryInfo subcat : category.getSubcats()){
			getMPDescriptors(subcat,linkTypes,mpTerms);
		}

	} // getMPDescriptors


	//-------------------------------------------------------------------------------------------
	// Generalize

	/**
	 * This function generalizes a category tree (without
	 * calling explicitly reBuildCategoryTreeAfterBuild). This function is destructive for 
	 * its parameter (input categoryTree is likely to be modified).
	 *  
	 * @param categoryTree is the category tree to be generalized
	 * @return the number of generalized descriptors
	 * @throws CategoryBuilderException
	 */
	public int generalize (Category_MR categoryTree) throws CategoryBuilderException {
		// This modifies categoryTree in place. The count is whatever Category_MR.generalize
		// reports.
		int nbGeneralized = categoryTree.generalize(context);
		return nbGeneralized; 
	}

	//-------------------------------------------------------------------------------------------
	// Group

	/**
	 * This function groups the equivalent terms and selects as Descriptor their proprietor. It is applied on
	 * each Category of the input tree.
	 * The WStar expansions are thus removed and noted as WStar generalization.
	 * @param initialCat is the category tree from which the function will be applied
	 * @return the resulting category after having modified the given initialCat
	 * @throws StorageException 
	 * @throws DescriptorParseException 
	 */
	public Category_MR generalizeConservatively ( Category_MR initialCat) throws StorageException, DescriptorParseException {

		
		//First let's compute the proper generalized forms 
		Set<TermWithWStar> generalTerms = new HashSet<TermWithWStar>()  ; 
		generalizeConservatively_ComputeGeneralizedForms(initialCat,generalTerms) ;
		generalizeConservatively_Substitute (initialCat,generalTerms);
		return initialCat ; 
	} // generalizeConservatively()


	/**
	 * genTerms is shared across the whole tree, so terms in different categories can fall into one
	 * group. A category's descriptors are grouped before its subcats. Each descriptor joins the
	 * first group it extends, in HashSet iteration order, or starts a new group.
	 */
	private void generalizeConservatively_ComputeGeneralizedForms(Category_MR initialCatTree, Set<TermWithWStar> genTerms) {

		// First we identify the Generalized Term 
		for (String desc : initialCatTree.getDescriptors()) {
			boolean descExtendsAGenTerm = false ; 
			for (TermWithWStar genTerm : genTerms){
				try {
					WStar res = genTerm.tryToExtend(desc);
					if (res == WStar.NEITHER)
						continue ; 
					genTerm.allTerms.add(desc);
					// do not process this description to be added to a generalized terms: 
					// it is already OK 
					descExtendsAGenTerm = true ;  
					break ; 
				} catch (CategoryBuilderException e) {
					e.printStackTrace();
					continue ; 
				}
			}
			
			if (!descExtendsAGenTerm){
				TermWithWStar genTerm = new TermWithWStar(desc) ;
				genTerm.allTerms.add(desc);
				genTerms.add(genTerm);
			}
		}
		
		for (Category_MR subcat : initialCatTree.getSubcats())
			generalizeConservatively_ComputeGeneralizedForms(subcat,genTerms);
		
	} // private generalizeConservatively_ComputeGeneralizedForms
	
	

	/**
	 * This function realizes the substitution by the generalized proper term for replacing all descendent terms.
	 * @param cat is the category under operation
	 * @param genTerms are the generalized terms with the terms they match
	 * @return nb of substitutions
	 * @throws DescriptorParseException 
	 */
	private int generalizeConservatively_Substitute(Category_MR cat, Set<TermWithWStar> genTerms) throws DescriptorParseException  {
		int nbSubstitutions = 0 ;
		Set<String> generalizedDescs = new HashSet<String>() ; 
		// The new descriptors are collected first and the old set is cleared only afterwards, so
		// the descriptor set is not modified while it is being iterated. Every descriptor was
		// registered by the compute pass, so each one finds its group.
		for (Object descObj : cat.getDescriptors()) {
			String desc = (String)descObj ; 
			for (TermWithWStar genTerm : genTerms) {
				if (genTerm.allTerms.contains(desc)) {
					// We have found the truly generalized term !
					String gendesc = genTerm.toString(); // wrap with stars 
					generalizedDescs.add(gendesc) ; 
					break ; 
				}
			}
		}
		// Override the descriptors of the ancient set by the generalized ones 
		cat.getDescriptors().clear();
		// Descriptors of the same group collapse into one. The count is therefore the number of
		// distinct generalized descriptors: for example, 3 descriptors in 2 groups count as 2.
		for (String desc : generalizedDescs) {
			cat.addDescriptor (desc) ; 
			nbSubstitutions ++ ;
		}
		
		// Propagate to the subcats 
		for (Category_MR subcat : cat.getSubcats() ) 
			nbSubstitutions += generalizeConservatively_Substitute (subcat,genTerms);

		return nbSubstitutions ; 
	}
	
	

	//--------------------------------------------------------------------------------------------------------------------
	// Extend
	//--------------------------------------------------------------------------------------------------------------------

	/**
	 * This function extends a category by the contribution of the extraction of its own name 
	 * @param cat is the category to be extended 
	 * @return the modified category (it is modified)
	 * @throws CategoryBuilderException 
	 */
	private Category_MR extendFromNameOrAnnotation (Category_MR cat) throws CategoryBuilderException {

		// Subcats are extended by adding subcats, not by name. This happens even when the checks
		// below return this category unchanged.
		if (context.getParams().alsoExtendSubcats()){
			for (Category_MR subcat : cat.getSubcats())
				extendCategoryByAddingSubcats(subcat);
		}
		
		CategoryParams catParams = context.getParams() ; 
		if (!catParams.wantToExtendNameOrAnnotation())
			return cat ; 
	
		// Only extend categories that are neither modified nor newly created
		
		if (cat.isModified() || cat.isNewlyCreated())
			return cat ;
		
		//Skip categories that are not empty 
		if (!cat.hasEmptyDescription() && !catParams.wantToExtendFromImport() )
			return cat ;
		
		// If only the name is requested, the text is just the name. If neither is requested, empty
		// text is still sent to the extractor.
		String text = "" ; 

		if (catParams.wantToExtendFromAnnotation()) {
			text = cat.getAnnotation() ; 
			text = text + ". " ;
		}
		if (catParams.wantToExtendFromName()){
			text = text + cat.getName() ; 
		}
		
		SPSSTextExtractor indexer = context.getIndexer();
		if (indexer == null) return cat; 

		boolean descriptorsAssigned = false ; 

		try {
			XtrResult xtrResult = indexer.extractOneDocument("0", text+" \n\n", context.getLanguage().toString());

			if (catParams.usePatterns()){
				Iterator<TLARecord> tlaRecIt = xtrResult.getTLARecords() ;
				while (tlaRecIt.hasNext()){
					TLARecord tlaRec = tlaRecIt.next();
					String tl = tlaRec.getFancyTermPattern_v2() ; 
					// addDescriptor and addDescriptorAsTerm report whether something was actually
					// added, so descriptors that are already present do not mark the category as
					// modified.
					if (cat.addDescriptor(tl))
						descriptorsAssigned = true ; 
				}
			} else {
				Iterator<XtrRecordApi> xtrRecIt = xtrResult.getXtrRecords() ; 
				while (xtrRecIt.hasNext()){
					XtrRecordApi xtrRec = xtrRecIt.next();
					if (cat.addDescriptorAsTerm(xtrRec.getConcept(), false))
						descriptorsAssigned = true ; 
				}
			}
		} catch (ExtractorException e) {
			throw new CategoryBuilderException(e);
		}   catch (DescriptorParseException e) {
			throw new CategoryBuilderException(e);
		} 

		if (descriptorsAssigned){
			assert(cat.isModified());
			cat.setModified();
		}

		return cat;
	}
	

	/**
	 * This function extends recursively a category by adding the specific subcats of its seeds   
	 * @param cat is the category to be extended
	 * @return the extended category (it is modified)
	 * @throws CategoryBuilderException
	 */
	
	private Category_MR extendCategoryByAddingSubcats (Category_MR cat ) throws CategoryBuilderException {

		// alsoExtendSubcats		
		if (context.getParams().alsoExtendSubcats()){
			for (Category_MR subcat : cat.getSubcats())
				extendCategoryByAddingSubcats(subcat);
		}
		
		Set<DescriptorExpr> seeds = cat.getExtendSeeds(context.getParams());

		// Some params to be nuanced 
		String 			top_term_type	= null ; // the term type is not extracted here
		boolean 		skipTopLevelCategory = false ; 
		LinkReader		hasPrefTopReader	= null  ;

		// Rebuild the seed 
		for (DescriptorExpr seed : seeds) {
			// A fresh seen set is used per seed, so subtrees built from different seeds may share
			// descriptors.
			Set<String> descriptorsAlreadySeenInTree = new HashSet<String>();
			List<DescriptorExpr> subcatSeeds = 
					Category_MR.selectSubCategorySeeds(cat.getName(), seed, context, descriptorsAlreadySeenInTree) ;
			for (DescriptorExpr subcatSeed : subcatSeeds) {
				// Each call resets the term counter, so the 500000 limit applies per subcat seed.
				// The subtree is built with no parent, no type and no preferred-top filtering.
				Category_MR subcat = 
						buildInitialCategoryTree(
								subcatSeed.toString_NoBrackets(), 
								top_term_type, 
								null, // parent
								hasPrefTopReader,
								skipTopLevelCategory); 
				if (subcat != null) {
					Category_MR existingSubcat = cat.getChildNamed(subcat.getName()) ;
					// A child with the same name absorbs the new subtree only when merging is
					// enabled. Otherwise the new subtree is dropped and the category is not marked
					// modified.
					if (existingSubcat != null){
						if (context.getParams().isMergeCategories()) {
							existingSubcat.merge (subcat, context.getParams( ));
							cat.setModified(); 
							cat.setExtended(true);
						}
					} else {
						cat.addSubcat(subcat);
						cat.setModified(); 
						cat.setExtended(true);
					}
				}
			}
		}

		return cat ; 
	} // extendCategoryByAddingSubcats

	
	
	/**
	 * This function extends a category and builds the tree accordingly
	 * @param cat is the category to be extended
	 * @return the extended category tree (may be null if extension could not be realized, in which case the input cat is unchanged)
	 * @throws CategoryBuilderException
	 */
	
	public Category_MR extendCategory (Category_MR cat ) throws CategoryBuilderException {

		CategoryParams params = context.getParams() ; 
		
		// Depending on the options used, select the seeds descriptor to 
		// choose if we extend by adding subcats (mode 1) or by building more the description (mode 2) 
		cat.getExtendSeeds(params); 
		
		// Null means nothing was attempted. This also applies to root and dust categories.
		if (!params.wantToExtend() && !params.wantToGeneralize()) return null ; 

		// Prevent root and dust categories from being extended
		assert(!cat.isRoot());
		if (cat.isRoot()) return null ; 

		assert(!cat.isDust());
		if (cat.isDust()) return null ; 
		
		if (params.wantToExtendNameOrAnnotation()) {
			Category_MR extendedCategory = extendFromNameOrAnnotation(cat);
			cat = extendedCategory;
		}

		boolean bExtendedBySubcats = false ; 
		boolean bExtendedDescription = false ; 
		
		if (params.wantToExtendDescriptors()) {
			// the test below should rather refer to the previously computed seeds 
			boolean bExtendBySubCats = params.usePatterns() ||
					(cat.getDescription().isAndNotFreeR()) 
					&&
					(!cat.getDescription().hasComplexSeqR()) 
					&&
					(!cat.getDescription().hasSeqR()) ; 

			if (bExtendBySubCats) {
				Category_MR extendedCategory = extendCategoryByAddingSubcats(cat);
				bExtendedBySubcats = cat.isExtended();
				cat = extendedCategory;
			}
			else {
				bExtendedDescription = cat.getDescription().extendByAddingTerms(context);
			}
		}

		int nbGeneralized = 0 ; 
		if (params.isGeneralizeWStar()) {
			nbGeneralized = cat.generalize(context);
		}

		// When the description was extended in place, the same category is returned without a
		// rebuild. It is cleaned up only if something was generalized.
		if (bExtendedDescription){
			cat.setExtended(true);
			if (nbGeneralized > 0)
				cat.cleanupAndSimplify(params);
			return cat ; 
		}

		// Nothing was extended nor generalized
		if (!bExtendedBySubcats && nbGeneralized <= 0){
			return cat ;
		}

		cat.setExtended(true);

		//rebuild tree from cat
		Category_MR rebuiltTree = null ; 

		try {
			// A new tree is returned here, built from the content of cat.
			rebuiltTree = cat.reBuildCategoryTree(context);
		} catch (StorageException e) {
			throw new CategoryBuilderException(e);
		} catch (DescriptorParseException e) {
			throw new CategoryBuilderException(e);
		}

		return rebuiltTree ; 
	} // extendCategory


	//--------------------------------------------------------------------------------------------------------------------
	// Test Category
	//--------------------------------------------------------------------------------------------------------------------

	void testCategory (String term){
		CategoryParams params = new CategoryParams();
		params.setMinElementsPerCat(2);
		params.setAllowSharedDescriptors(false);
		params.setMaxDepth(10) ;

		Category_MR rootCategory = new Category_MR() ;
		rootCategory.setId("_ROOT_ID_");
		
		try {
			context.getTermLinkReader().open();

			String termType = "Unknown";

			// Builds without preferred-top filtering. Any exception is printed rather than
			// rethrown.
			Category_MR initialTree = buildInitialCategoryTree(term, termType, rootCategory,null);
			System.out.println (initialTree.toJSON_Formatted());

			Category_MR catTree = initialTree.reBuildCategoryTree(context);
			System.out.println (catTree);
			System.out.println (catTree.toJSON_Formatted());
			context.getTermLinkReader().close();
		} catch (Exception e){
			e.printStackTrace();
		}

	} // void testCategory


	/**
	 * Returns false only when starting from unused descriptors and the term or TL is already a
	 * user descriptor.
	 */
	boolean canUseDescriptor (String termTypeOrTL) throws StorageException {
		if (!context.getParams().startFromUnused()) return true ; 
		else return !context.getUserDescriptorManager().isUserDescriptor(termTypeOrTL);
	}

} // class CategoryBuildTools
