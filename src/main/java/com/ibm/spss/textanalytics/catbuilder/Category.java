/*
 * Holds one category node and the passes that build and rewrite it. Building starts with a top
 * call of makeSubCategories on the root. That call walks the term graph and shares one set of
 * assigned term forms and concept names across the whole tree, so larger concepts, which are
 * handled first, claim terms first. The recursive R passes then walk the tree parent first, adding
 * terms, rewriting descriptors through DescriptorExpr, and generalizing them. Status records
 * whether a category was built new, loaded unchanged, or changed since loading; results go out as
 * CategoryInfo or SPSSML beans.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.catbuilder.graph.Concept;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLink;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLinkType;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTypeBean;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A category of the legacy (graph-based) builder: a name, descriptors (terms, types, text links,
 * in descriptor syntax) and subcategories. New categories are made from the concepts of the
 * context's term graph: a top concept (one with specifics and no generic) gives a top category,
 * a specific with specifics of its own a subcategory, and the other specifics descriptors.
 */
public class Category {

	static final Logger logger = Logger.getLogger(Category.class);

	/**
	 * NEW for built categories, UNCHANGED after setLoaded, and MODIFIED once a loaded category
	 * changes; isModified is true for both NEW and MODIFIED.
	 */
	enum Status { UNCHANGED, NEW, MODIFIED }

	/**
	 * Shared by every category, so ids run cat1, cat2 and so on in creation order across all
	 * trees, the root included.
	 */
	private static int idCnt = 0;

	private final String id;
	private String name;
	private Category parent = null;
	private final List<Category> children = new ArrayList<Category>();
	/**
	 * Insertion-ordered and duplicate-free, so descriptors keep the order they were added and
	 * adding one twice is a no-op.
	 */
	private final Set<String> descriptors = new LinkedHashSet<String>();
	private boolean selected = true;
	private Status status = Status.NEW;
	/**
	 * Left at -1 until setInitialNbSubCatsR runs; handleModifiedStatusR ignores categories still
	 * at -1.
	 */
	private int initialNbSubCats = -1;
	private int initialNbDescriptors = -1;

	Category(String name) {
		this.name = name;
		this.id = "cat" + (++idCnt);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Category getParent() {
		return parent;
	}

	public List<Category> getChildren() {
		return children;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	boolean isModified() {
		return status != Status.UNCHANGED;
	}

	public List<String> getDescriptors() {
		// A copy, so passes such as termifyR and extendR can loop over it while adding
		// descriptors; the terms they add are not revisited in the same pass.
		return new ArrayList<String>(descriptors);
	}

	Category createChild(String childName) {
		Category child = new Category(childName);
		child.parent = this;
		children.add(child);
		return child;
	}

	/**
	 * Marks the category as read from an input, so unchanged unless building touches it.
	 */
	void setLoaded() {
		status = Status.UNCHANGED;
	}

	// //////////////////////////////////////////////////
	// Descriptors
	// //////////////////////////////////////////////////

	public boolean addDescriptor(String descriptor) {
		boolean added = descriptors.add(descriptor);
		// Only a loaded category turns MODIFIED; a NEW one stays NEW, and a duplicate (added
		// false) never changes the status.
		if (added && status == Status.UNCHANGED)
			status = Status.MODIFIED;
		return added;
	}

	public boolean assignDescriptor(LeadTerm leadTerm) {
		return addDescriptor(leadTerm.getForm());
	}

	public boolean assignDescriptor(Type type) {
		return addDescriptor(DescriptorExpr.wrapWithAngleBrackets(type.getName()));
	}

	public boolean assignDescriptor(TextLink textLink) {
		return addDescriptor(textLink.getDescriptor());
	}

	public boolean assignDescriptor(TextLinkType textLinkType) {
		return addDescriptor(textLinkType.getDescriptor());
	}

	// //////////////////////////////////////////////////
	// Building from the term graph
	// //////////////////////////////////////////////////

	/**
	 * Makes the subcategories of this category: from the top concepts of the term graph when
	 * seed is null (a top call on the root), else from the specifics of the seed concept.
	 * @param expr unused (kept for the rule the subcategories would have to satisfy)
	 */
	public void makeSubCategories(Concept seed, BoolExpr expr, boolean topCall, CategoryBuilderContext context) {
		// Each public call starts a fresh assigned set, so terms are kept unique only within one
		// build call.
		makeSubCategories(seed, topCall, context, false, 0, new HashSet<String>());
	}

	/**
	 * Same as makeSubCategories, but each top category holds all the terms under its concept as
	 * descriptors, with no subcategory.
	 */
	public void makeSubCategories_LITE(Concept seed, BoolExpr expr, boolean topCall, CategoryBuilderContext context) {
		makeSubCategories(seed, topCall, context, true, 0, new HashSet<String>());
	}

	private void makeSubCategories(Concept seed, boolean topCall, CategoryBuilderContext context, boolean lite,
			int depth, Set<String> assigned) {
		CategoryBuilderParams.CategoryParams params = context.getCategoryParams();
		if (seed == null) {
			if (!topCall)
				return;
			// Sorted in place, largest concept subtree first, so the category limit keeps the
			// biggest concepts and they claim shared terms first.
			List<Concept> tops = context.getTermGraph().getTopConcepts();
			Collections.sort(tops, BY_DESCENDING_SIZE);
			int nbCats = 0;
			for (Concept top : tops) {
				// Counts only categories actually made, so skipped concepts do not use up the
				// limit.
				if (nbCats >= params.getMaxTopLevelCats())
					break;
				// The assigned set holds both term forms and concept names, so a top concept
				// already used, or one whose name was assigned as a term, is skipped.
				if (!isCandidate(top, context) || assigned.contains(top.getName()))
					continue;
				// Size is the number of terms in the whole subtree. For example, with a minimum of
				// 3, a top with 1 term and one specific with 1 term totals 2 and is skipped.
				if (countTerms(top, new HashSet<Concept>()) < params.getMinElementsPerCat())
					continue;
				Category cat = createChild(displayName(top));
				cat.assignTerms(top, context, assigned);
				if (lite)
					cat.assignTermsR(top, context, assigned, new HashSet<Concept>());
				else
					cat.makeSubCategories(top, false, context, false, 1, assigned);
				nbCats++;
			}
			return;
		}
		int nbChildren = 0;
		for (Concept specific : seed.getSpecificConcepts()) {
			if (!isCandidate(specific, context))
				continue;
			// A specific becomes a subcategory only if it has specifics itself, the depth is under
			// iMaxTaxonomyDepth and this category still has room. For example, with
			// iMaxTaxonomyDepth 2: calls at depth 1 make subcategories, their calls run at depth
			// 2, where 2 < 2 fails, so deeper concepts are flattened.
			boolean asSubCategory = !specific.getSpecificConcepts().isEmpty()
					&& depth < params.iMaxTaxonomyDepth && nbChildren < params.getMaxCatChildren();
			if (asSubCategory) {
				Category subCat = createChild(displayName(specific));
				subCat.assignTerms(specific, context, assigned);
				subCat.makeSubCategories(specific, false, context, false, depth + 1, assigned);
				nbChildren++;
			} else {
				// Flattening pours the specific and all its candidate descendants into this
				// category's descriptors; a fresh visited set guards only against cycles within
				// this subtree.
				assignTermsR(specific, context, assigned, new HashSet<Concept>());
			}
		}
	}

	/**
	 * A concept is used when its type is allowed (all are when none is named) and none of its terms
	 * is a category stop term.
	 */
	private static boolean isCandidate(Concept concept, CategoryBuilderContext context) {
		Set<String> allowedTypeNames = context.getCategoryParams().getAllowedTypeNames();
		Type type = concept.getType();
		// A concept with no type always passes the type test.
		if (!allowedTypeNames.isEmpty() && type != null && !allowedTypeNames.contains(type.getName()))
			return false;
		for (LeadTerm term : concept.getTerms()) {
			if (term.isCategoryStopTerm())
				return false;
		}
		return true;
	}

	/**
	 * Adds the terms of the concept with enough documents; a term goes into one category only,
	 * unless multiple assignments are allowed.
	 */
	private void assignTerms(Concept concept, CategoryBuilderContext context, Set<String> assigned) {
		CategoryBuilderParams.CategoryParams params = context.getCategoryParams();
		for (LeadTerm term : concept.getTerms()) {
			// A term with a negative document count is never filtered by the minimum.
			if (term.getNbDocs() >= 0 && term.getNbDocs() < params.getMinNbD(false))
				continue;
			// Returning here also skips marking the concept name as assigned below.
			if (descriptors.size() >= params.getMaxElementsPerCat())
				return;
			// With multiple assignments allowed, the short circuit leaves the form out of the
			// assigned set; otherwise add returns false for a form already claimed elsewhere.
			if (params.allowMultipleAssignments() || assigned.add(term.getForm()))
				assignDescriptor(term);
		}
		assigned.add(concept.getName());
	}

	private void assignTermsR(Concept concept, CategoryBuilderContext context, Set<String> assigned, Set<Concept> visited) {
		// Stops at a concept already reached in this walk, so shared specifics and cycles are
		// handled once.
		if (!visited.add(concept))
			return;
		assignTerms(concept, context, assigned);
		for (Concept specific : concept.getSpecificConcepts()) {
			if (isCandidate(specific, context))
				assignTermsR(specific, context, assigned, visited);
		}
	}

	/**
	 * Counts each concept once per walk even when it is reachable along several paths.
	 */
	private static int countTerms(Concept concept, Set<Concept> visited) {
		if (!visited.add(concept))
			return 0;
		int nb = concept.getNbTerms();
		for (Concept specific : concept.getSpecificConcepts())
			nb += countTerms(specific, visited);
		return nb;
	}

	/**
	 * The term of the concept in the most documents.
	 */
	private static String displayName(Concept concept) {
		LeadTerm best = null;
		for (LeadTerm term : concept.getTerms()) {
			// Strict comparison keeps the first term on ties; a concept with no terms is named
			// after the concept itself.
			if (best == null || term.getNbDocs() > best.getNbDocs())
				best = term;
		}
		return best == null ? concept.getName() : best.getForm();
	}

	private static final Comparator<Concept> BY_DESCENDING_SIZE = new Comparator<Concept>() {
		public int compare(Concept c1, Concept c2) {
			int diff = countTerms(c2, new HashSet<Concept>()) - countTerms(c1, new HashSet<Concept>());
			// Ties in size fall back to ascending concept name, which makes the order repeatable.
			return diff != 0 ? diff : c1.getName().compareTo(c2.getName());
		}
	};

	// //////////////////////////////////////////////////
	// Counts and status
	// //////////////////////////////////////////////////

	public void setInitialNbSubCatsR() {
		// Snapshots the current counts over the whole subtree; it must run after loading and
		// before building for handleModifiedStatusR to detect changes.
		initialNbSubCats = children.size();
		initialNbDescriptors = descriptors.size();
		for (Category child : children)
			child.setInitialNbSubCatsR();
	}

	/**
	 * A category read from input that gained subcategories or descriptors since
	 * setInitialNbSubCatsR is marked modified.
	 */
	public void handleModifiedStatusR() {
		// Only loaded categories are checked; NEW ones stay NEW. A change in either count is
		// enough, though a swap that keeps both counts equal is not seen.
		if (status == Status.UNCHANGED && initialNbSubCats >= 0
				&& (children.size() != initialNbSubCats || descriptors.size() != initialNbDescriptors))
			status = Status.MODIFIED;
		for (Category child : children)
			child.handleModifiedStatusR();
	}

	// //////////////////////////////////////////////////
	// Description post-treatments (through DescriptorExpr)
	// //////////////////////////////////////////////////

	private interface Rewrite {
		void apply(DescriptorExpr description);
	}

	/**
	 * Applies the rewrite to the OR of the descriptors, then takes the branches of the result as
	 * the new descriptors. A descriptor that does not parse is kept as it was.
	 */
	private void rewriteDescription(Rewrite rewrite) {
		if (descriptors.isEmpty())
			return;
		DescriptorParser parser = new DescriptorParser();
		List<DescriptorExpr> exprs = new ArrayList<DescriptorExpr>();
		List<String> unparsed = new ArrayList<String>();
		for (String descriptor : descriptors) {
			try {
				exprs.add(parser.parse(descriptor));
			} catch (DescriptorParseException e) {
				unparsed.add(descriptor);
			}
		}
		if (exprs.isEmpty())
			return;
		DescriptorExpr description = new DescriptorExpr(DescriptorExpr.ExprType.OR, exprs);
		// The rewrite works by changing the expression in place; its result is read back from
		// description.
		rewrite.apply(description);
		List<String> rewritten = new ArrayList<String>();
		// If the rewrite left an OR, each branch becomes one descriptor; a single other expression
		// becomes one descriptor; an empty result gives none.
		if (description.isOR()) {
			for (DescriptorExpr branch : description.getBranches())
				rewritten.add(branch.toString());
		} else if (!description.isEmpty()) {
			rewritten.add(description.toString());
		}
		// Descriptors that failed to parse are put last, so their position can change even when
		// the rewrite changes nothing else.
		rewritten.addAll(unparsed);
		// The comparison is order-sensitive: ["a","b"] left as OR(a,b) gives the same list and no
		// status change, while a reordering counts as a change.
		if (!rewritten.equals(new ArrayList<String>(descriptors))) {
			descriptors.clear();
			descriptors.addAll(rewritten);
			if (status == Status.UNCHANGED)
				status = Status.MODIFIED;
		}
	}

	public void noTLsubTLsR() {
		rewriteDescription(new Rewrite() {
			public void apply(DescriptorExpr d) { d.noTLsubTLsR(); }
		});
		for (Category child : children)
			child.noTLsubTLsR();
	}

	public void promoteSeqToAndR() {
		rewriteDescription(new Rewrite() {
			public void apply(DescriptorExpr d) { d.promoteSeqToAndR(); }
		});
		for (Category child : children)
			child.promoteSeqToAndR();
	}

	public void factorizeDescriptionsR() {
		rewriteDescription(new Rewrite() {
			public void apply(DescriptorExpr d) { d.factorizeR(); }
		});
		for (Category child : children)
			child.factorizeDescriptionsR();
	}

	public void simplify() {
		rewriteDescription(new Rewrite() {
			// Unlike the other rewrites, this one applies to this category only, not to its
			// subcategories.
			public void apply(DescriptorExpr d) { d.simplify(); d.reduceRedundancyR(); }
		});
	}

	/**
	 * Adds, for each term descriptor that is a lead term of the graph, its synonyms (the other
	 * terms of its concept).
	 */
	public void termifyR(CategoryBuilderContext context) {
		TermGraph termGraph = context.getTermGraph();
		// Descriptors that are not lead-term forms in the graph, such as types or text links, have
		// no match and are skipped.
		for (String descriptor : getDescriptors()) {
			LeadTerm leadTerm = termGraph.get(descriptor);
			if (leadTerm == null)
				continue;
			for (LeadTerm synonym : leadTerm.getSynonymSet())
				addDescriptor(synonym.getForm());
		}
		for (Category child : children)
			child.termifyR(context);
	}

	// //////////////////////////////////////////////////
	// Extension and generalization
	// //////////////////////////////////////////////////

	/**
	 * Adds the lead term named like the category, when the graph has it, with its synonyms.
	 */
	public void extendFromNameR(CategoryBuilderContext context) {
		if (!isRoot()) {
			LeadTerm named = context.getTermGraph().get(name);
			if (named != null) {
				for (LeadTerm term : named.getSynonymSet())
					addDescriptor(term.getForm());
			}
		}
		for (Category child : children)
			child.extendFromNameR(context);
	}

	/**
	 * Adds the terms of the specifics of the term descriptors, at most getMaxExtension new
	 * descriptors per category.
	 */
	public void extendR(CategoryBuilderContext context) {
		// The root is skipped, but its children are still visited below.
		if (!isRoot() && context.getCategoryParams().extendCatsFromSpe()) {
			int nbAdded = 0;
			int maxExtension = context.getCategoryParams().getMaxExtension();
			for (String descriptor : getDescriptors()) {
				LeadTerm leadTerm = context.getTermGraph().get(descriptor);
				if (leadTerm == null)
					continue;
				for (Concept specific : leadTerm.getSpecifics()) {
					for (LeadTerm term : specific.getTerms()) {
						// The cap counts only descriptors actually added, so duplicates do not use
						// it up; once it is reached, the loops run on without adding anything.
						if (nbAdded < maxExtension && addDescriptor(term.getForm()))
							nbAdded++;
					}
				}
			}
		}
		for (Category child : children)
			child.extendR(context);
	}

	/**
	 * Replaces each group of term descriptors that extend a shorter one ("cheese pizza" extends
	 * "pizza") by the starred form of the shorter one ("* pizza"), then simplifies.
	 */
	public void generalizeAndSimplifyR(CategoryBuilderContext context) throws GrouperException {
		// Unselected categories and the root keep their descriptors, but their subcategories are
		// still processed.
		if (!isRoot() && isSelected()) {
			Dictionary dictionary = context.getDictionary();
			List<String> terms = new ArrayList<String>();
			for (String descriptor : descriptors) {
				// Only plain term descriptors take part; text links, types and already starred
				// forms are left as they are.
				if (!descriptor.contains("[") && !descriptor.contains("<") && !descriptor.contains("*"))
					terms.add(descriptor);
			}
			for (String general : terms) {
				WStar star = WStar.NEITHER;
				List<String> covered = new ArrayList<String>();
				for (String other : terms) {
					if (other.equals(general))
						continue;
					WStar newStar = dictionary.extendsTerm(other, general);
					if (newStar == WStar.NEITHER)
						continue;
					covered.add(other);
					// The first covering term sets the star; later ones keep it if they agree, and
					// any disagreement makes it BOTH.
					star = star == WStar.NEITHER || star == newStar ? newStar : WStar.BOTH;
				}
				// The terms list is a snapshot, so a general already removed as covered by an
				// earlier general is skipped here.
				if (star != WStar.NEITHER && descriptors.contains(general)) {
					descriptors.removeAll(covered);
					descriptors.remove(general);
					descriptors.add(WStar.wrap(star, general));
					status = status == Status.UNCHANGED ? Status.MODIFIED : status;
				}
			}
			simplify();
		}
		for (Category child : children)
			child.generalizeAndSimplifyR(context);
	}

	// //////////////////////////////////////////////////
	// Output
	// //////////////////////////////////////////////////

	/**
	 * @return the category, without its subcategories, as stored in a category store
	 */
	public CategoryInfo wrapForStorage() {
		CategoryInfo info = new CategoryInfo(name);
		info.setId(id);
		// Top categories, whose parent is the root, get no parent id.
		if (parent != null && !parent.isRoot())
			info.setParentId(parent.getId());
		info.setDescriptors(getDescriptors());
		// Only the ids of subcategories are listed; each subcategory is stored as its own
		// CategoryInfo.
		for (Category child : children)
			info.addSubcatId(child.getId());
		return info;
	}

	/**
	 * @return the SPSSML category element of this category and its subcategories
	 */
	public SPSSMLCategoryBean getHelperImage() {
		SPSSMLCategoryBean bean = new SPSSMLCategoryBean();
		bean.setId(id);
		bean.setName(name);
		// A category with no descriptors gets no descriptors element; otherwise all of them go
		// under one OR.
		if (!descriptors.isEmpty()) {
			SPSSMLDescriptorsBean or = new SPSSMLDescriptorsBean();
			or.setOp("OR");
			DescriptorParser parser = new DescriptorParser();
			for (String descriptor : descriptors) {
				try {
					addToSpssml(or, parser.parse(descriptor));
				} catch (DescriptorParseException e) {
					// The category is still output, just without this descriptor.
					logger.error("Descriptor left out of SPSSML: " + descriptor, e);
				}
			}
			bean.addDescriptors(or);
		}
		for (Category child : children)
			bean.getCategorys().add(child.getHelperImage());
		return bean;
	}

	/**
	 * Terms become &lt;td&gt;, types &lt;yd&gt;, operators nested &lt;descriptors op&gt;; the
	 * "." and "&lt;&gt;" slots give nothing.
	 */
	private static void addToSpssml(SPSSMLDescriptorsBean parentBean, DescriptorExpr expr) {
		if (expr.isTerm()) {
			if (expr.getValue().equals("."))
				return;
			SPSSMLTermBean term = new SPSSMLTermBean();
			term.setF(expr.getValue());
			SPSSMLTermDescriptorBean td = new SPSSMLTermDescriptorBean();
			td.setT(term);
			parentBean.addDescript(td, true);
		} else if (expr.isType()) {
			if (expr.getValue().isEmpty())
				return;
			SPSSMLTypeBean type = new SPSSMLTypeBean();
			type.setName(expr.getValue());
			SPSSMLTypeDescriptorBean yd = new SPSSMLTypeDescriptorBean();
			yd.setY(type);
			parentBean.addDescript(yd, true);
		} else {
			SPSSMLDescriptorsBean nested = new SPSSMLDescriptorsBean();
			// Checked in order SEQ, TL, AND, NOT; any other operator is written as OR.
			nested.setOp(expr.isSEQ() ? "SEQUENCE" : expr.isTL() ? "TL" : expr.isAND() ? "AND" : expr.isNOT() ? "NOT" : "OR");
			for (DescriptorExpr sub : expr.getExpressions())
				addToSpssml(nested, sub);
			// The nested element goes both into the descriptors list and into the rule order.
			parentBean.getDescriptors().add(nested);
			parentBean.getRuleOrder().add(nested);
		}
	}

	@Override
	public String toString() {
		return name + " " + descriptors + (children.isEmpty() ? "" : " " + children);
	}
}
