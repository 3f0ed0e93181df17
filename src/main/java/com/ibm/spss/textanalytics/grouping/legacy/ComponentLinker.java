package com.ibm.spss.textanalytics.grouping.legacy;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.utils.MorphoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * class responsible for building the 'misspellings' edges between components and the 'derived_from' edges between components.
 * it also controls the direction of these edges.
 * 
 */
class ComponentLinker {
	
	// forms shorter than this only get their diacritics stripped instead of a fuzzy key
	static int MIN_WORD_LENGTH_FOR_FUZZY = 5;
	// largest accepted reduction from the form length to the fuzzy key length - used to manage the size of fuzzy keys
	static int MAX_LENGTH_REDUCTION_FOR_FUZZY = 3;

	private Components comps;
	private Dictionary dictionary;
	/**
	 * Rebuilt from scratch on every buildFuzzyKeyMap call.
	 */
	private Map<String, Set<Component>> fuzzyKey2Components = new HashMap<String, Set<Component>>();

	ComponentLinker(Components comps, Dictionary dictionary) {
		this.comps = comps;
		this.dictionary = dictionary;

	}

	/**
	 * Every component lands in at most one group. Forms shorter than MIN_WORD_LENGTH_FOR_FUZZY are
	 * keyed on their diacritic-stripped form, longer ones on MorphoUtils.makeFuzzyKey.
	 */
	private void buildFuzzyKeyMap() {
		fuzzyKey2Components.clear();
		for (Component comp : comps) {
			String form = comp.getForm();
			String fuzzyKey = "";
			if (form.length() < MIN_WORD_LENGTH_FOR_FUZZY)
				fuzzyKey = dictionary.stripDiacritics(form);
			else
				fuzzyKey = MorphoUtils.makeFuzzyKey(form);
			// check max reduction
			int diff = form.length() - fuzzyKey.length();
			// A component whose key drops more than MAX_LENGTH_REDUCTION_FOR_FUZZY characters
			// joins no group. Example: form length 9 and key length 5 give a reduction of 4 > 3,
			// so the component is skipped.
			if (diff > MAX_LENGTH_REDUCTION_FOR_FUZZY)
				continue;
			Set<Component> fkComps = fuzzyKey2Components.get(fuzzyKey);
			if (fkComps == null) {
				fkComps = new HashSet<Component>();
			}
			fkComps.add(comp);
			fuzzyKey2Components.put(fuzzyKey, fkComps);
		}
	}



	/**
	 * link likely misspellings to the correct form, the later found in the 'known' list, i.e. the dictionary go-words list.
	 * A component is known iff it is in the go word list.
	 * @throws GrouperException if no go-word list is loaded
	 */
	private void linkMisspellings() throws GrouperException {
		// Fixed switches: the Levenstein branch is always taken, and the length statistics below
		// never run.
		boolean useLevensteinDistance = true;
		boolean bCalculateDifferences = false;
		int maxFuzzyDiff = 0;

		if (dictionary == null)
			return;
		flagKnownComponents();
		buildFuzzyKeyMap();
		
		Map<Integer, Integer> maxDiff2cnt = new HashMap<Integer, Integer>();

		if (dictionary.goWordsLoaded()) {
			for (Set<Component> fuzzyGroup : fuzzyKey2Components.values()) {
				// Singleton groups have nothing to link to.
				if (fuzzyGroup.size() == 1)
					// not a group
					continue;
				List<Component> unknowns = new ArrayList<Component>();
				List<Component> knowns = new ArrayList<Component>();
				int maxLen = 0;
				int minLen = 10000000;  
				for (Component comp : fuzzyGroup) {
					if (comp.isKnown())
						knowns.add(comp);
					else
						unknowns.add(comp);
					if (bCalculateDifferences) {
						// calculate max length diff for performance
						// optimization and acceptance on fuzzy key
						// map threshold
						int compLength = comp.getForm().length();
						if (compLength < minLen)
							minLen = compLength;
						if (compLength > maxLen)
							maxLen = compLength;
					}
				}
				if (bCalculateDifferences) {
					int diff = maxLen - minLen;
					Integer cnt = maxDiff2cnt.get(diff);
					if (cnt == null) {
						cnt = new Integer(0);
						maxDiff2cnt.put(diff, cnt);
					}
					maxDiff2cnt.put(diff, ++cnt);
					if (diff > maxFuzzyDiff) {
						maxFuzzyDiff = diff;
						System.out.println(maxFuzzyDiff);
					}
					if (diff > 4)
						System.out.println("Diff:" + diff + "\t" + fuzzyGroup);
				}

				// With known forms present, each unknown goes to its closest known form. Otherwise
				// every unknown in the group is linked to the one with the most terms.
				if (knowns.size() > 0) {
					if (useLevensteinDistance) {
						// compute Levenstein distance
						linkMisspellings2KnownForms(unknowns, knowns);
					}
					else {
						// fallback: link to most 'interesting' known item (i.e. most terms) 
						sortByDescendingInterest(knowns);
						Component bestKnown = knowns.get(0);
						linkMisspellings2KnownForm(unknowns, bestKnown);
					}

				} else {
					// select one of the group
					sortByDescendingInterest(unknowns);
					Component bestUnknown = unknowns.isEmpty() ? null : unknowns.get(0);
					linkMisspellings2KnownForm(unknowns, bestUnknown);
				}
			}

			if (bCalculateDifferences) {
				for (Integer diff : maxDiff2cnt.keySet()) {
					System.out.println(diff + "\t"
							+ maxDiff2cnt.get(diff));
				}
			}
		}
		else 
			throw new GrouperException("Need go-word list");
	}

	private void linkMisspellings2KnownForm(List<Component> misspellings, Component knownForm) {
		for (Component misspelling : misspellings) {
			if (!misspelling.equals(knownForm))
				linkToTarg(misspelling, knownForm, LinkType.MISSPELLING_OF);
		}
	}
	private void linkMisspellings2KnownForms(List<Component> misspellings, List<Component> knownForms) {
		for (Component misspelling : misspellings) {
			// Only known forms at distance 1 or less qualify. Because of <=, a later known form at
			// equal distance replaces an earlier one. If none qualify, closestKnownForm stays null
			// and linkToTarg adds nothing.
			float minDist = 1;
			Component closestKnownForm = null;
			for (Component knownForm : knownForms) {
				float dist =  MorphoUtils.getLevensteinDistance(knownForm.getForm(), misspelling.getForm());
				if (dist <= minDist) {
					minDist = dist;
					closestKnownForm = knownForm;
				}
			}
			if (!misspelling.equals(closestKnownForm))
				linkToTarg(misspelling, closestKnownForm, LinkType.MISSPELLING_OF);
		}
	}
	
	
	/**
	 * More terms first. Equal counts fall back to form order, so the pick is deterministic when
	 * every count is zero.
	 */
	public static final Comparator<Component> BY_DESCENDING_NB_TERMS = new Comparator<Component>() {
		@Override
		public int compare(Component c1, Component c2) {
			int nbTerms1 = c1.getNbTerms();
			int nbTerms2 = c2.getNbTerms();
			if (nbTerms1 == nbTerms2)
				return c1.getForm().compareTo(c2.getForm());
			else
				return nbTerms2 - nbTerms1;
		}
	};

	private void sortByDescendingInterest(List<Component> comps) {
		// my 'interest' criterion for the moment is just the the number of terms a comp is contained.
		// an edge case is when there is no link in ANY interpretation - hence no freqs: pick the first alphabetically.
		Collections.sort(comps, BY_DESCENDING_NB_TERMS);
	}

	/**
	 * flag the components that are known, i.e. that are 'go-words'
	 */
	private void flagKnownComponents() {
		if (dictionary == null)
			return;
		if (!dictionary.goWordsLoaded())
			return;
		for (Component comp : comps) {
			if (dictionary.isGoWord(comp.getForm())) {
				comp.setIsKnown(true);
			}
		}

	}



	/**
	 * print the fuzzy groups with more than one component
	 * @param iMax
	 */
	void printFuzzyGroups(int iMax) {
		int i = 0;

		// debug code

		for (Set<Component> fuzzyGroup : fuzzyKey2Components.values()) {
			if (fuzzyGroup.size() <= 1)
				continue;
			// Post-increment lets iMax + 1 groups through. Example: iMax = 2 prints 3 groups.
			if (i++ > iMax)
				break;
			System.out.println(fuzzyGroup);
		}
	}

	/**
	 * link all '(components)' to their base form or root;
	 * Note that: 1) the default (unstemmed) component is the default lead; 2) Even if the dicbase returns more than 1 parse 
	 * only the first linked one is taken.
	 * @param bLinkByDerivation Indicate link roots
	 */
	void link(boolean bLinkByDerivation) throws GrouperException {
		// Misspelling links and known flags are set up before base and root linking runs over all
		// components.
		linkMisspellings();		
		link(bLinkByDerivation,comps.getComponents(),0);
	}
	
	/**
	 * Bounds the recursion that relinks components created from deferred links. Depths 0 to 20 are
	 * processed, and anything deeper is silently dropped.
	 */
	static int MAX_LINK_DEPTH = 20;
	/**
	 * link a collection of components
	 * @param bLinkByDerivation
	 * @param components
	 * @param depth
	 */
	private void link(boolean bLinkByDerivation, List<Component> components, int depth) {
		if (depth > MAX_LINK_DEPTH)
			return;
		// sort by longest forms first for better derivation
		Collections.sort(components, Component.BY_DESCENDING_LENGTH);

		List<DeferredLink> compsFromGoList = new ArrayList<DeferredLink >();
		// pass 1 - link ot base and roots  
		for (Component comp : components) {
			if (comp.getForm().startsWith("function")) {
				@SuppressWarnings("unused")
				boolean stop = true;
			}
			
			assert(comp != null);
			// Go-word targets that do not exist yet are appended to compsFromGoList instead of
			// being linked now.
			linkToBaseComp(comp, compsFromGoList);
			if (bLinkByDerivation)
				linkToRootComp(comp, compsFromGoList);
		}
		 
		// pass 2 - add links from comps deferred because defined in go word list.
        Set<Component> newlyCreatedTargetComps = new HashSet<Component>();
		for (DeferredLink deferredLink : compsFromGoList) {
			// Deferred links are resolved only after the whole pass, so pass 1 sees only
			// components that existed when it began.
			Component targetComp = link(deferredLink);
			if (targetComp != null)
				newlyCreatedTargetComps.add(targetComp);
		}
		if (newlyCreatedTargetComps.size()>0) {
			// recursion as we need to make sure linking will work also for all potential derivations 
			List<Component> compsAndNewlyCreatedComps = new ArrayList<Component>(newlyCreatedTargetComps);
			compsAndNewlyCreatedComps.addAll(components);
			// Only the components created in this round are linked again at the next depth.
			link(bLinkByDerivation,new ArrayList(newlyCreatedTargetComps),depth+1);
		}

	}
	
	/**
	 * link a component to its base form. It takes the first of any forms returned by the dicbase procedure <br>
	 * If the lemma returned by the DicBase call matches an entry in the go word list, and if a deferredLinkList is 
	 * provided then the 'linking' will be 'deferred' to a latter stage.   
	 * @param pComp            The source
	 * @param compsFromGoList   A list of target components from the go word list
	 * @return
	 */
	boolean linkToBaseComp(Component pComp, List<DeferredLink> compsFromGoList) {
		String sSrcForm = pComp.getForm();
		// Only the first lemma that actually produces a link is used; see linkToTarg.
		Set<String> vResults = dictionary.getLemmas(sSrcForm);
		return linkToTarg(pComp, vResults, LinkType.HAS_BASE, compsFromGoList);
	}

	/**
	 * link component to its first root. If the root returned by the DicBase matches an entry in the go word list, 
	 * then the 'linking' will be 'deferred' to a latter stage. 
	 * @param pComp             The source
	 * @param compsFromGoList   a list of deferred links - used together with a go word list 
	 * @return
	 */
	boolean linkToRootComp(Component pComp, List<DeferredLink> compsFromGoList) {
		String sSrcForm = pComp.getForm();
		if (sSrcForm.startsWith("function")) {
			@SuppressWarnings("unused")
			boolean stop = true;
		}
			
		Set<String> vResults = dictionary.getRoots(sSrcForm);
		return linkToTarg(pComp, vResults, LinkType.DERIVED_FROM, compsFromGoList);
	}

	
	/**
	 * a deferred link is a temporary link object used to store link requests to components not existent in the node set.
	 * when the link method is called a new component is created and the link is added. This class is only used in the context
	 * of the method with the same name.
	 */
	private static class DeferredLink {
		Component srcComp;
		LinkType linkType;
		String sTrgForm;
		DeferredLink(Component srcComp, LinkType linkType, String sTrgForm) {
			this.srcComp =srcComp; this.linkType=linkType; this.sTrgForm=sTrgForm;
		}
	}

	
	/**
	 * links a component to another component based on set of found targets, that are stored in a string list.<br> 
	 * The method optionally takes a list of deferred links; if so and if a found target is detected to be in the go-word list, 
	 * then the link is postponed (put on the deferred list). The caller is responsible for later processing/adding the deferred links. 
	 * 
	 * @param srcComp          the component the link stems from
	 * @param vResults          a collection of strings for target forms   
	 * @param linkType         the tyoe of the link
	 * @param compsFromGoList   a (optional) list that is populated with deferred links
	 * 
	 * @return true if a link was added
	 */
	boolean linkToTarg(Component srcComp, Collection<String> vResults, LinkType linkType, List<DeferredLink> compsFromGoList) {
		for (String sTrgForm : vResults) {
			Component trgComp = comps.get(sTrgForm);
			if (trgComp == null && dictionary.isGoWord(sTrgForm)) {
				// defer 
				if (compsFromGoList != null)
					compsFromGoList.add(new DeferredLink(srcComp,linkType,sTrgForm));
			} 
			else {
				if (linkToTarg(srcComp, trgComp, linkType))
						return true;
			}
		}
		return false;
	}

	/**
	 * create the target component of a deferred link and add the link
	 * @param link
	 * @return the target component
	 */
	private Component link(DeferredLink link) {
		// The target starts with zero document and term counts.
		Component trgComp = comps.getOrCreate(link.sTrgForm);
		trgComp.setNbDocs(0);
		trgComp.setNbTerms(0);
		// add the new posible target to be condsidered for linking
		// even if this target is a 'go word', this 'decision' is
		// repsonsibility of later process
		// (step 2)
		link.srcComp.addLink(link.linkType, trgComp);
		// Returned even when addLink refuses the link, so the component is still relinked at the
		// next depth.
		return trgComp;
	}
	
	


	/**
	 * Links two components with a link of the given type
	 * @param srcComp
	 * @param trgComp
	 * @param linkType
	 * @return true if the link was added
	 */
	boolean linkToTarg(Component srcComp, Component trgComp, LinkType linkType) {

		// A null target, e.g. a form not in comps, never produces a link.
		if (trgComp != null) {
			if (srcComp.addLink(linkType, trgComp))
				return true;
		}
		return false;
	}




	/* ======================== TEST */
	public static void main(String[] args) {
		List<String> knowns = new ArrayList<String>();
		knowns.add("comparison");
		knowns.add("compression");
		List<String> unknowns = new ArrayList<String>();
		unknowns.add("comparisson");
		unknowns.add("compresion");
		unknowns.add("camparison");
		unknowns.add("comperssion");
		for (String unknown : unknowns) {
			for (String known : knowns) {
				float dist = MorphoUtils.getLevensteinDistance(unknown, known);
				System.out.println(unknown + "\t" + dist + "\t" + known);
			}
		}
	}
}
