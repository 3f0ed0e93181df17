/*
 * Holds a category's descriptors as a flat list of DescriptorExpr roots, treated as alternatives,
 * and offers the operations a category builder runs on them. Descriptors come in through parsing,
 * adding with duplicate or antilink checks, or merging another description. They are then
 * rewritten in place by passes that mostly walk every root and delegate to DescriptorExpr:
 * simplify, reduce, factorize, generalize and extend. The list field is shared state: several
 * passes reassign it to a rebuilt list rather than editing it, so any list obtained from
 * getDescriptorExprs before such a pass no longer reflects the description afterwards.
 * Serialization writes the roots as SPSSML descriptor elements.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorExpr.ExprType;
import com.ibm.spss.textanalytics.category.DescriptorExpr.TermAndTypeReferences;
import com.ibm.spss.textanalytics.category.DescriptorExpr.TermAndTypeReferencesWithIds;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CategoryDescription_MR {

	/**
	 * Created lazily by parse with backslash preservation on, then reused for every later parse
	 * call on this instance.
	 */
	private DescriptorParser descriptorParser = null;

    /**
     * Root descriptors in insertion order; the serializers and string views keep this order.
     */
    List<DescriptorExpr> descriptors = new ArrayList<DescriptorExpr>();

	public CategoryDescription_MR() {
		super();
	}
	
	/**
	 * Copies the list, not the expressions: both descriptions share the same DescriptorExpr
	 * objects, so in-place passes such as simplify on one are seen by the other.
	 */
	public CategoryDescription_MR(CategoryDescription_MR description) {
		super();
		for (DescriptorExpr desc : description.descriptors) {
			descriptors.add(desc);
		}
	}

	public static DescriptorExpr createTerm(String termForm) {
		return createLeaf(ExprType.TERM, termForm);
	}
	
	public static DescriptorExpr createType(String typeName) {
		return createLeaf(ExprType.TYPE, typeName);
	}
	
	/**
	 * Returns null instead of throwing when the expression cannot be built, so callers of
	 * createTerm, createType and createLeaf must handle null.
	 */
	public static DescriptorExpr createLeaf(ExprType leafType, String leafForm) {
		DescriptorExpr desc;
		try {
			desc = new DescriptorExpr(leafType, leafForm);
		} catch (DescriptorParseException e) {
			e.printStackTrace();
			return null;
		}
		return desc;
		
	}

	
	public int getNbDescriptors(){
		return descriptors.size();
	}
	
	/**
	 * Null entries are skipped here and in hasDuplicate and getLeaves, so the result can be
	 * shorter than getNbDescriptors.
	 */
	public List<String> getDescriptorsAsStrings() {
		List<String> exps = new ArrayList<String>();
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor == null) {
				continue;
			}
			exps.add(descriptor.toString());
		}
		return exps;
	}

	/**
	 * Get the terms but not the types (terms as in leaves of the category model)
	 */
	public List<DescriptorExpr> getTerms() {
		List<DescriptorExpr> exps = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor.isTerm()) {
				exps.add(descriptor);
			}
		}
		return exps;
	}

	/**
	 * Parse the form and add it as a descriptor, unless it is a duplicate and duplicates are not allowed.
	 * @throws DescriptorParseException
	 */
	public boolean addForm(String form, boolean duplicatesAllowed) throws DescriptorParseException {
		// The form is trimmed before parsing, so forms differing only by surrounding spaces
		// produce the same descriptor.
		final DescriptorExpr desc = parse(form);
		if (desc == null) {
			return false;
		}
		
		if (!duplicatesAllowed && hasDuplicate(desc)) {
			return false;
		}
		
        return descriptors.add(desc); 
	}

	public DescriptorExpr parse(String form) throws DescriptorParseException {
		DescriptorExpr desc = null;
		if (descriptorParser == null) {
			descriptorParser = new DescriptorParser();
			descriptorParser.setPreserveBackslash(true);
		}
		desc = descriptorParser.parse(form.trim());
		return desc;
	}

	/**
	 * Matches on the string form, so two structurally equal expressions with different spelling do
	 * not match.
	 */
	public boolean hasDescriptor(String descriptorForm) {
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor.toString().equals(descriptorForm)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The duplicates are NOT allowed
	 */
	public boolean addDescriptorExpr(final DescriptorExpr expression) {
		return addDescriptorExpr(expression, false);
	}
	
	/**
	 * Uses a fresh parser on each call, without the backslash setting that parse applies, and
	 * wraps parse errors in CategoryBuilderException; duplicates are refused.
	 */
	public boolean addDescriptorExpr(String expressionString) throws CategoryBuilderException {
		final DescriptorParser parser = new DescriptorParser();
		DescriptorExpr expression = null;
		try {
			expression = parser.parse(expressionString);
		} catch (DescriptorParseException e) {
			throw new CategoryBuilderException(e);
		}
		return addDescriptorExpr(expression, false);		
	}

    public boolean addDescriptorExpr(final DescriptorExpr expression, boolean duplicatesAllowed) {
		if (!duplicatesAllowed && hasDuplicate(expression)) {
			return false;
		}
		assert expression != null;
        return descriptors.add(expression);
    }

	/**
	 * A duplicate is either equal to a root descriptor or equal to a direct branch of a root OR;
	 * for example, with roots [OR(a, b)], adding a is refused, while a nested deeper inside an AND
	 * is not detected.
	 */
	public boolean hasDuplicate(final DescriptorExpr descExpr) {
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor == null) {
				continue;
			}
			if (descriptor.equals(descExpr)) {
				return true;
			}
			else if (descriptor.isOR() ) {
				for (DescriptorExpr exp : descriptor.getExpressions()) {
					if (exp.equals(descExpr)) {
						return true;
					}
				}
			}
		}
		return false;
	}

    /**
     * The antilink set is checked against the descriptors already present, not against the new
     * expression; an empty or null set skips the check, and duplicates are always refused.
     */
    public boolean addDescriptorExpr(final DescriptorExpr expression, Set<String> antilinks) {
		// refuse the expression when one of the existing descriptors is in the antilinks
		if (antilinks != null && !antilinks.isEmpty()) {
			List<String> expressionStrings = getDescriptorsAsStrings();
			for (String expressionString : expressionStrings) {
				if (antilinks.contains(expressionString)) {
					return false;
				}
			}
		}
    	return addDescriptorExpr(expression);
    }
    
	public void clear() {
		descriptors.clear();
	}

	/**
	 * Antilinked terms are computed first, against this description as it stands before merging,
	 * so terms added during the merge cannot antilink later ones.
	 */
	void merge(CategoryDescription_MR thatDescription, CategoryParams params)  throws CategoryBuilderException {
		Set<String> antilinkedTerms = new HashSet<String>();
		// A term of thatDescription is antilinked when the parameters antilink it with one of this
		// description's descriptors.
		for (DescriptorExpr thatDescriptor : thatDescription.getDescriptorExprs())
			for (String thisDescriptor : getDescriptorsAsStrings())
				if (params.isAntiLinked(thisDescriptor, thatDescriptor.toString()))
					antilinkedTerms.add(thatDescriptor.toString());
		for (DescriptorExpr thatDescriptor : thatDescription.getDescriptorExprs()) {
			// As soon as one incoming descriptor is already contained here, merging stops;
			// descriptors added earlier in the loop stay, later ones are not considered.
			if (contains(thatDescriptor)) {
				// do not merge
				return;
			}
			// Only leaves are filtered by antilinks; compound descriptors go straight to the
			// duplicate-checked add.
			if (!thatDescriptor.isLeaf()) {
				addDescriptorExpr(thatDescriptor);
				continue;
			}
			// do NOT merge terms when they fall in the antilinks
			if (!antilinkedTerms.contains(thatDescriptor.toString())) {
				addDescriptorExpr(thatDescriptor);
			}
		}
	}	
	
	/**
	 * Returns the live list, so callers can modify the description through it until a pass
	 * replaces the list.
	 */
	public List<DescriptorExpr> getDescriptorExprs() {
		return descriptors;
	}

	public List<DescriptorExpr> getLeaves() {
		List<DescriptorExpr> exps = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor != null) {
				exps.addAll(descriptor.getLeaves());
			}
		}
		return exps;
	}
	
	public int getNbTerms() {
		int nbTerms = 0;
		for (DescriptorExpr descriptor : descriptors) {
			nbTerms += descriptor.getNbTerms();
		}
		return nbTerms;
	}
	
	public List<DescriptorExpr> getSeqBranchesR() {
		List<DescriptorExpr> seqs = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr descriptor : descriptors) {
			seqs.addAll(descriptor.getSeqBranchesR());
		}
		return seqs;
	}
	
	public List<DescriptorExpr> getTLsR() {
		List<DescriptorExpr> seqs = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr descriptor : descriptors) {
			seqs.addAll(descriptor.getTLsR());
		}
		return seqs;
	}
	
	/**
	 * Get the TLs (and only TLs) that are directly under the root expression (the children of the root)
	 */
	public List<DescriptorExpr> getTLs() {
		List<DescriptorExpr> tls = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor.isTL()) {
				tls.add(descriptor);
			}
		}
		return tls;
	}

	/**
	 * Each root TL asks the context for its equivalent terms, wraps each in square brackets and
	 * looks it up among the root TLs by string form. A TL with found equivalents is replaced by an
	 * OR of itself plus them. A TL that only appears as someone else's equivalent is dropped,
	 * since it now lives in that OR. For example, if A's equivalents include B and B reports none,
	 * the roots [A, B] become [OR(A, B)]. Non-TL roots are kept unchanged.
	 */
	public boolean equivalentTLsToOr(CategoryBuildContext context) throws StorageException {
		// brute force
		
		boolean haveFoundEquivalents = false;
		Map<String, DescriptorExpr> tlString2tl = new HashMap<String, DescriptorExpr>();
		List<DescriptorExpr> tls = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor.isTL()) {
				tlString2tl.put(descriptor.toString(), descriptor);
				tls.add(descriptor);
			}
		}
		Set<DescriptorExpr> inEquivalenceSet = new HashSet<DescriptorExpr>();
		Map<DescriptorExpr, List<DescriptorExpr>> tl2equivalents = new HashMap<DescriptorExpr, List<DescriptorExpr>>();
		
		
		for (DescriptorExpr tl : tls) {
			String tlString = tl.toString();
			Set<String> equTLs = context.getEquTerms(tlString);
			if (!equTLs.isEmpty()) {
				List<DescriptorExpr> equivalents = new ArrayList<DescriptorExpr>();
				int nbFound = 0;
				for (String equTL : equTLs) {
					final String wrappedEquTL = DescriptorExpr.wrapWithSquareBrackets(equTL);
					DescriptorExpr equTLExpr = tlString2tl.get(wrappedEquTL);
					if (equTLExpr != null) {
						equivalents.add(equTLExpr);
						inEquivalenceSet.add(equTLExpr);
					}
				}
				if (equivalents.size() > 0) {
					tl2equivalents.put(tl, equivalents);
				}
			}
		}
		
		List<DescriptorExpr> updatedDescriptors = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor.isTL()) {
				List<DescriptorExpr> equivalents = tl2equivalents.get(descriptor);
				if (equivalents != null && !equivalents.isEmpty()) {
					// do the merge
					DescriptorExpr orExpr = DescriptorExpr.createExpr(ExprType.OR);
					orExpr.addBranch(descriptor);
					for (DescriptorExpr equivalent : equivalents) {
						orExpr.addBranch(equivalent);
					}

					updatedDescriptors.add(orExpr);
					haveFoundEquivalents = true;
					continue;
				}
				else {
					if (inEquivalenceSet.contains(descriptor)) {
						// it is in the OR of a previous equivalence
						continue;
					}
				}
			}
			updatedDescriptors.add(descriptor);
		}
		descriptors = updatedDescriptors;
		return haveFoundEquivalents;
	}
	
	
	/**
	 * Returns the TLs met more than once in the recursive TL walk; the set named duplicates
	 * actually records every TL seen, and uniques collects the repeats.
	 */
	Set<DescriptorExpr> getDuplicateTLsR() {
		Set<DescriptorExpr> duplicates = new HashSet<DescriptorExpr>();
		Set<DescriptorExpr> uniques = new HashSet<DescriptorExpr>();
		for (DescriptorExpr tl : getTLsR()) {
			if (! duplicates.add(tl)) {
				uniques.add(tl);
			}
		}
		return uniques;
	}
	
	/**
	 * The seen set is shared across all roots, so the first occurrence of a TL in list order is
	 * kept and later root copies are dropped. The same set is handed to the recursive removal in
	 * compound roots, and a compound root is dropped if that leaves it empty.
	 */
	public void removeDuplicateTLsR() {
		Set<DescriptorExpr> alreadySeen = new HashSet<DescriptorExpr>();
		List<DescriptorExpr> replacementDescription = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor.isTL()) {
				if (alreadySeen.add(descriptor)) {
					// not a duplicate -> keep
					replacementDescription.add(descriptor);
				}
			}
			else {
				descriptor.removeDuplicateExpressionsR(ExprType.TL, alreadySeen);
				if (!descriptor.isEmpty()) {
					// if we haven't removed just all of the terms, then keep the descriptor
					replacementDescription.add(descriptor);
				}
			}
		}
		descriptors = replacementDescription;
	}
	
	public void removeDescriptorExprR( DescriptorExpr expr) {
		for (DescriptorExpr descriptor : descriptors) {
			descriptor.removeExpressionR(expr);
		}
	}
	

	public List<DescriptorExpr> getTermsR(boolean includeWildCards) {
		List<DescriptorExpr> seqs = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr descriptor : descriptors) {
			seqs.addAll(descriptor.getTermsR(includeWildCards));
		}
		return seqs;
	}

	/**
	 * Terms are counted by type, and only terms whose generalizable type is reached by more than
	 * one term expression are returned. For example, terms a and b of type X and c of type Y give
	 * {a: X, b: X}, and c is left out. An empty map is returned when no term has a generalizable
	 * type.
	 */
	public Map<DescriptorExpr, String> getTermsGeneralizableToTypeR(CategoryBuildContext context) throws CategoryBuilderException {
		
		Map<DescriptorExpr, String> generalizableTerms = new HashMap<DescriptorExpr, String>();
		Map<String, Integer> typeCount = new HashMap<String, Integer>();
		for (DescriptorExpr term : getTermsR(false)) {
			// check if the term could be generalized to the type (without (necessarily) knowing the details of the tree)

			String typeName;
			try {
				typeName = context.getLeadTermType(term.getValue());
			} catch (StorageException e) {
				throw new CategoryBuilderException(e);
			}
			if (typeName != null && context.getParams().isGeneralizableTypeName(typeName)) {
				generalizableTerms.put(term, typeName);
				Integer cnt = typeCount.get(typeName);
				if (cnt == null) {
					cnt = 0;
				}
				typeCount.put(typeName, ++cnt);
			}
		}
		if (generalizableTerms.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<DescriptorExpr, String> generalizableTermsWithTypes = new HashMap<DescriptorExpr, String>();
		for (DescriptorExpr term : generalizableTerms.keySet()) {
				String type = generalizableTerms.get(term);
				if (typeCount.get(type) > 1) {
					// generalizable term 
					generalizableTermsWithTypes.put(term, type);
				}
		}
		return generalizableTermsWithTypes;
	}
	
	/**
	 * Unlike the recursive variant above, this fills the caller's map with every term that has a
	 * generalizable type, with no minimum count, and adds to whatever the map already holds.
	 */
	public void getTermsGeneralizableToType(CategoryBuildContext context, Map<DescriptorExpr, String> term2typeName) throws CategoryBuilderException {
		Map<DescriptorExpr, String> generalizableTerms = new HashMap<DescriptorExpr, String>();
		for (DescriptorExpr term : getTermsR(false)) {
			// check if the term could be generalized to the type (without (necessarily) knowing the details of the tree)

			String typeName;
			try {
				typeName = context.getLeadTermType(term.getValue());
			} catch (StorageException e) {
				throw new CategoryBuilderException(e);
			}
			if (typeName != null && context.getParams().isGeneralizableTypeName(typeName)) {
				term2typeName.put(term, typeName);
			}
		}
	}
	
	public void getLeavesByKindR(Set<String> termLeaves, Set<String> typeLeaves) {
		for (DescriptorExpr descriptor : descriptors) {
			descriptor.getLeavesByKindR(termLeaves, typeLeaves);
		}
	}
	
	public boolean isEmpty() {
		return descriptors == null || descriptors.isEmpty();
	}

	public boolean contains(final DescriptorExpr expr) {
		for (DescriptorExpr descriptor : descriptors) {
			if ( descriptor.contains(expr)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasSeqR() {
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor.isSeqR()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasComplexSeqR() {
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor.isComplexSeqR()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An empty description counts as AND-NOT free.
	 */
	public boolean isAndNotFreeR() {
		for (DescriptorExpr descriptor : descriptors) {
			if (!descriptor.isAndNotFreeR()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts root descriptors that reported a change, not the number of leaves replaced.
	 */
	public int replaceLeafByLeafForGeneralizeR( DescriptorExpr term, DescriptorExpr type, boolean bTLContext) {
		int i = 0;
		for (DescriptorExpr descriptor : descriptors) {			
			if (descriptor.replaceLeafByLeafForGeneralizeR(term, type, bTLContext)) {
				i++;
			}
			
		}
		return i;
	}

	/**
	 * Root leaves are swapped for their mapped leaf in a rebuilt list, while compound roots are
	 * edited in place and report their own replacement count; the sum of both is returned.
	 */
	public int replaceLeafByLeafR(Map<DescriptorExpr, DescriptorExpr> leaf2leaf) {
		int nbReplacements = 0;
		List<DescriptorExpr> replacementDescription = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr descriptor : descriptors) {
			DescriptorExpr replacementDescriptor = null;
			if (descriptor.isLeaf()) {
				// A leaf missing from the map yields null, which is why the original leaf is kept
				// in that case.
				replacementDescriptor = leaf2leaf.get(descriptor); // can be null!!
				if (replacementDescriptor == null) {
					// do not replace
					replacementDescriptor = descriptor;
				}
				else {
					nbReplacements++;
				}
			}
			else {
				int nbLocalReplacements = descriptor.replaceLeafByLeafR(leaf2leaf); // may make the descriptor simplifiable!
				replacementDescriptor = descriptor;
				nbReplacements += nbLocalReplacements;
			}
			replacementDescription.add(replacementDescriptor);
		}
		descriptors = replacementDescription;
		return nbReplacements;
	}
	
	
	/**
	 * Every descriptor is processed even after one reports a change, because the flag is set
	 * rather than used to short-circuit; the same holds for the other boolean passes below.
	 */
	public boolean simplify() {
		boolean b = false;
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor.simplify()) {
				b = true;
			}
		}
		return b;
	}

	/**
	 * Promote the sequences to ANDs in all descriptors (recursively)
	 */
	public void promoteSeqToAndR() {
		
		for (DescriptorExpr descriptor : descriptors) {
			descriptor.promoteSeqToAndR();
		}
	}
	
	/**
	 * OR( (A OR B*C), ... ) ==> OR ( A, (B*C), ...)
	 */
	public boolean reduceOrSomethingOr() {
		boolean b = false;
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor.reduceOrSomethingOr()) {
				b = true;
			}
		}
		return b;
	}
	
	// OR (OR(A, B), C)
	public void reduceOrOr() {
		for (DescriptorExpr descriptor : descriptors) {
			descriptor.reduceOrOr();
		}
	}

	public boolean reduceRedundancyR() {
		boolean b = false;
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor.reduceRedundancyR()) {
				b = true;
			}
		}
		return b;
	}
	

	public boolean factorizeTL_R() {
		boolean b = false;
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor.factorizeTL_R()) {
				b = true;
			}
		}
		return b;
	}

	public void factorizeR() {
		for (DescriptorExpr descriptor : descriptors) {
			descriptor.factorizeR();
		}
	}
	


	/**
	 * Replace the TL's subTLs (recursively) by their terms...
	 */
	public void noTLsubTLsR() {
		for (DescriptorExpr descriptor : descriptors) {
			descriptor.noTLsubTLsR();
		}
	}
	
	public boolean removeUnnecessaryParenthesisR() {
		boolean b = false;
		for (DescriptorExpr descriptor : descriptors) {
			if (descriptor.removeUnnecessaryParenthesisR()) {
				b = true;
				
			}
		}
		return b;
	}

	public boolean removeDescriptor(DescriptorExpr exp) {
		return descriptors.remove(exp);
	}

	/**
	 * Each root is extended independently; the result is true if any root changed.
	 */
	public boolean extendByAddingTerms(CategoryBuildContext context) {
		
		boolean b = false;
		for (DescriptorExpr descriptor : descriptors) {
			if (extendByAddingTerms(descriptor, context)) {
				b = true;
			}
		}
		return b;
	}
	
	/**
	 * Extend the term descriptors (one by one, recursively through the branches) by OR-ing each of them
	 * with its more specific terms in the category tree.
	 * The number of added terms is limited by the parameters.
	 * 
	 * @param desc
	 * @param context
	 * @return true if the descriptor has been modified.
	 */
	public boolean extendByAddingTerms(DescriptorExpr desc, CategoryBuildContext context) {
		
		CategoryParams params = context.getParams();
		int MAX_TERMS_WHEN_GENERALIZING = 10000;
		
		// With star generalization on, the per-term cap becomes the large fixed limit instead of
		// the configured maximum extension.
		int maxAddableTerms = params.isGeneralizeWStar() ? MAX_TERMS_WHEN_GENERALIZING : params.getMaxExtension();
		
		boolean bSuccess = false;
		
		// Branches are extended first, so terms nested deeper are handled by the recursive calls
		// before this level's own terms.
		for (DescriptorExpr branch : desc.getBranches()) {
			if (extendByAddingTerms(branch, context)) {
				bSuccess = true;
			}
		}
		
		boolean includeWildCards = true;
		Set<DescriptorExpr> terms = new HashSet<DescriptorExpr>(desc.getTerms(includeWildCards));
		try {
			// Shared across all terms of this descriptor, so a specific term reachable from two
			// terms is OR-ed only with the first one.
			Set<String> allSpecificsR = new HashSet<String>();
			for (DescriptorExpr term : terms) {
				if (term.isWildCard()) {
					continue;
				}
				
				String termForm = term.getValue();
				
				String typeName = context.getTermType(termForm);
				// Terms whose type is generalizable are left alone.
				if (typeName!= null && params.isGeneralizableTypeName(typeName)) {
					continue;
				}
				
				int maxDepth = MAX_TERMS_WHEN_GENERALIZING; 
				Set<String> specificTermsR = context.getSpeTermsR(params, termForm, maxDepth);
				if (!specificTermsR.isEmpty()) {
					List<DescriptorExpr> ORList = new ArrayList<DescriptorExpr>();
					ORList.add(term);
					int nbTermsAdded = 0;
					for (String specificTerm : specificTermsR) {
						if (!allSpecificsR.add(specificTerm)) {
							// the term has already been extended
							continue;
						}
						
						boolean canAddDescriptor = true;
						// When building from unused descriptors, specific terms already used as
						// user descriptors are skipped and do not count toward the cap.
						if (params.startFromUnused()) {
							boolean isUsedDescriptor = context.getUserDescriptorManager().isUserDescriptor(specificTerm);
							if (isUsedDescriptor) {
								canAddDescriptor = false;
							}
						}
						if (!canAddDescriptor) {
							continue;
						}
						// The counter is raised before the check, so at most maxAddableTerms
						// specific terms are added per term; with a maximum of 2 the third
						// candidate stops the loop.
						if (++nbTermsAdded > maxAddableTerms) {
							break;
						}
						if(terms.contains(specificTerm)){
                          // do not add this term, it already exists
						}else{
						ORList.add(DescriptorExpr.createTermExpr(specificTerm));
						}
					}
					
					// The list always starts with the original term, so a size above one means at
					// least one specific term was added.
					if (ORList.size() > 1) {
						DescriptorExpr ORExpression = new DescriptorExpr(ExprType.OR, ORList);
						final boolean replaceJustTheFirstOccurrenceOfTerm = true;
						// Only the first occurrence of the term is replaced by the OR, so repeated
						// occurrences stay as they were.
						if (desc.replaceLeafByBranch(term, ORExpression, replaceJustTheFirstOccurrenceOfTerm)) {
							bSuccess = true;
						}
					}
				}
			}
		} catch (StorageException e) {
			// A storage failure is printed and the method returns whatever changes it had already
			// made.
			e.printStackTrace();
		}
		return bSuccess;
	}

	@Override
	public String toString() {
		return getDescriptorsAsStrings().toString();

	}

	/**
	 * Writes the descriptors element with each descriptor's string form on its own line, separated
	 * by commas; the reference context is updated for every descriptor before it is written.
	 */
	public void toSPSSML_v18(StringBuilder sb, TermAndTypeReferences context) {
		
		XMLUtils.startTagXML(sb, "descriptors");
		sb.append('\n');
		int i = 0;
		for (DescriptorExpr desc : getDescriptorExprs()) {
			context.incrementNbDescriptors();
			desc.updateTermModelContext(context);
			
			addDescriptorToList(sb, desc, i++ > 0 );
		}
		sb.append('\n');
		XMLUtils.endTagXML(sb, "descriptors");
		sb.append('\n');
	}

	private void addDescriptorToList(StringBuilder sb, DescriptorExpr desc, boolean prefixWithSeparator) {
		if (prefixWithSeparator) {
			sb.append(',');
			sb.append('\n');
		}
		sb.append(desc.toString());
	}

	/**
	 * Wildcards are excluded and pseudo-terms are skipped; any other term that the context does
	 * not know as a lead term is reported, and storage errors are wrapped in
	 * CategoryBuilderException.
	 */
	public Set<String> getUnextractedTermDescriptors(CategoryBuildContext context) throws CategoryBuilderException {
		
		Set<String> unextractedTerms = new HashSet<String>();
		try {
			Set<String> pseudoTerms = context.getPseudoTerms();
			for (DescriptorExpr desc : getDescriptorExprs()) {
				List<String> terms = desc.getTermFormsR(false); // exclude wildcards
				for (String term : terms) {
					if (pseudoTerms.contains(term)) {
						// pseudo-terms are not reported as unextracted
						continue;
					}
					if (! context.isLeadTerm(term)) {
						unextractedTerms.add(term);
					}
				}
			}
		} catch (StorageException e) {
			throw new CategoryBuilderException(e);
		}
		return unextractedTerms;
	}

	/**
	 * Reports type names in descriptors that the context does not recognize as types; storage
	 * errors are wrapped in CategoryBuilderException.
	 */
	public Set<String> getUnextractedTypeDescriptors(CategoryBuildContext context) throws CategoryBuilderException {
		
		Set<String> unextractedTerms = new HashSet<String>();
		try {
			for (DescriptorExpr desc : getDescriptorExprs()) {
				List<String> types = desc.getTypeFormsR();
				for (String type : types) {
					if (! context.isType(type)) {
						unextractedTerms.add(type);
					}
				}
			}
		} catch (StorageException e) {
			throw new CategoryBuilderException(e);
		}
		return unextractedTerms;
	}
	
	/**
	 * Child descriptor nodes and the comma-separated list are built before the start tag is
	 * written, because the non-v17 form carries the whole list as the descs attribute. The v17
	 * form uses a new descriptors id attribute instead. Both forms write the child nodes inside
	 * the element.
	 */
	public void toSPSSML_v17(StringBuilder sb, TermAndTypeReferencesWithIds context, SPSSMLVersion spssmlVersion) {

		StringBuilder sbV18DescriptorList = new StringBuilder();
		StringBuilder sbDescs = new StringBuilder();
		int i = 0;
		for (DescriptorExpr desc : getDescriptorExprs()) {
			// create the descriptor node
			context.incrementNbDescriptors();
			desc.updateTermModelContext(context);
			desc.toSPSSML_v17(sbDescs, context);
			
			addDescriptorToList(sbV18DescriptorList, desc, i++ > 0 );
		}
		
		if (spssmlVersion == SPSSMLVersion.v17) {
			XMLUtils.startTagXML(sb, "descriptors", "id", context.createDescriptorsId(), "op", "OR");
		}
		else {
			// same as in SPSSML v1_8
			XMLUtils.startTagXML(sb, "descriptors", "op", "OR", "descs", sbV18DescriptorList.toString());
		}
		
		sb.append('\n');
		sb.append(sbDescs);
		sb.append('\n');
		
		XMLUtils.endTagXML(sb, "descriptors");
		sb.append('\n');
	}
	
	private void fromSPSSMLTermOrType(Object descriptor) {
		
	}

}
