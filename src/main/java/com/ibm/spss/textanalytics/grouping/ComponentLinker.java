/*
 * Runs in a fixed order: link opens the link manager, links misspellings within fuzzy-key groups,
 * then links every inventory component to its lemma and optionally its root, and finally asks the
 * manager for the lead map. Base and root targets that are go words but absent from the inventory
 * are collected as deferred links. They are created afterwards with getOrCreate and passed through
 * the same linking, for up to MAX_LINK_DEPTH rounds. Every link goes through one guard that drops
 * self links, duplicates and links closing a cycle of the same type, so the link graph of each
 * type stays acyclic.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.utils.MorphoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mapdb.DBMaker;

/**
 * Builds the MISSPELLING_OF, HAS_BASE and DERIVED_FROM links between the components of a
 * Components inventory, through its ComponentLinkManager, and then the lead map. Same algorithm
 * as the legacy linker: misspellings are grouped by fuzzy key and linked to the closest known
 * (go-word) form, bases come from the dictionary lemmas and roots from its derivation rules.
 */
class ComponentLinker {

	// forms shorter than this only get their diacritics stripped instead of a fuzzy key
	static int MIN_WORD_LENGTH_FOR_FUZZY = 5;
	// largest accepted reduction from the form length to the fuzzy key length
	static int MAX_LENGTH_REDUCTION_FOR_FUZZY = 3;
	/**
	 * Bounds the recursion that relinks components created from deferred links.
	 */
	static int MAX_LINK_DEPTH = 20;

	private Components comps;
	private Dictionary dictionary;
	private ComponentLinkManager linkManager;
	/**
	 * Chooses a MapDB temporary file map or a HashMap for the fuzzy-key groups.
	 */
	private boolean useDisk;

	/**
	 * Fuzzy key to component forms; held in a MapDB file map for the disk instance.
	 */
	private Map<String, Set<String>> fuzzyKey2Forms;

	private ComponentLinker(Components comps, Dictionary dictionary, boolean useDisk) {
		this.comps = comps;
		this.dictionary = dictionary;
		this.useDisk = useDisk;
	}

	static ComponentLinker newInstance_DISK(Components comps, Dictionary dictionary) {
		return new ComponentLinker(comps, dictionary, true);
	}

	static ComponentLinker newInstance_MEMORY(Components comps, Dictionary dictionary) {
		return new ComponentLinker(comps, dictionary, false);
	}

	/**
	 * Link all components to their correctly spelled form, their base form and (optionally) their
	 * root, then build the lead map.
	 * @param bLinkByDerivation whether to link roots too
	 * @throws GrouperException if no go-word list is loaded
	 */
	void link(boolean bLinkByDerivation) throws GrouperException {
		linkManager = comps.getComponentLinkManager();
		linkManager.open();
		linkMisspellings();
		// Copied into a list because the recursive link sorts its argument and adds new components
		// to the inventory through getOrCreate.
		List<Component> components = new ArrayList<Component>();
		for (Iterator<Component> it = comps.getComponents(); it.hasNext();) {
			components.add(it.next());
		}
		link(bLinkByDerivation, components, 0);
		// Built last, so the lead map sees every misspelling, base and root link.
		linkManager.buildLeadMap(bLinkByDerivation);
	}

	private void buildFuzzyKeyMap() throws GrouperException {
		if (useDisk) {
			File mapdbFile;
			try {
				mapdbFile = File.createTempFile("mapdb", null);
			} catch (IOException e) {
				throw new GrouperException(e);
			}
			fuzzyKey2Forms = DBMaker.newFileDB(mapdbFile).closeOnJvmShutdown().transactionDisable()
					.deleteFilesAfterClose().make().createHashMap("fuzzyKeys").make();
		} else {
			fuzzyKey2Forms = new HashMap<String, Set<String>>();
		}
		for (Iterator<Component> it = comps.getComponents(); it.hasNext();) {
			String form = it.next().getForm();
			// Example with the defaults: a 4-letter form is keyed on its spelling without
			// diacritics, and a 7-letter form on its fuzzy key.
			String fuzzyKey = form.length() < MIN_WORD_LENGTH_FOR_FUZZY
					? dictionary.stripDiacritics(form) : MorphoUtils.makeFuzzyKey(form);
			// A key more than three characters shorter than its form counts as too lossy: a
			// 10-letter form with a 6-letter key is left out of every group.
			if (form.length() - fuzzyKey.length() > MAX_LENGTH_REDUCTION_FOR_FUZZY)
				continue;
			Set<String> forms = fuzzyKey2Forms.get(fuzzyKey);
			if (forms == null)
				forms = new HashSet<String>();
			forms.add(form);
			// put again: a map on disk keeps a copy of the value
			fuzzyKey2Forms.put(fuzzyKey, forms);
		}
	}

	/**
	 * Link likely misspellings to a correct form. Known forms (go words) at Levenshtein distance 1
	 * or less are preferred; a group without known form is linked to its most frequent member.
	 */
	private void linkMisspellings() throws GrouperException {
		if (!dictionary.goWordsLoaded())
			throw new GrouperException("Need go-word list");
		buildFuzzyKeyMap();
		// A group of one form offers no alternative spelling. Every grouped form was read from the
		// inventory, so comps.get below finds it.
		for (Set<String> fuzzyGroup : fuzzyKey2Forms.values()) {
			if (fuzzyGroup.size() == 1)
				continue;
			List<Component> unknowns = new ArrayList<Component>();
			List<Component> knowns = new ArrayList<Component>();
			for (String form : fuzzyGroup) {
				Component comp = comps.get(form);
				if (dictionary.isGoWord(form))
					knowns.add(comp);
				else
					unknowns.add(comp);
			}
			if (!knowns.isEmpty()) {
				for (Component misspelling : unknowns) {
					float minDist = 1;
					Component closestKnownForm = null;
					for (Component knownForm : knowns) {
						float dist = MorphoUtils.getLevensteinDistance(knownForm.getForm(), misspelling.getForm());
						// Only distances up to 1 qualify, and the non-strict test lets a later
						// known form at an equal distance replace an earlier one. With none in
						// range, closestKnownForm stays null and linkToTarg adds no link.
						if (dist <= minDist) {
							minDist = dist;
							closestKnownForm = knownForm;
						}
					}
					linkToTarg(misspelling, closestKnownForm, LinkType.MISSPELLING_OF);
				}
			} else {
				// With no go word in the group, the most frequent form becomes the target:
				// colour(5), colur(1) and coulor(1) link both rare forms to colour. Linking best
				// to itself is refused by linkToTarg.
				Collections.sort(unknowns, BY_DESCENDING_NB_OCC);
				Component best = unknowns.get(0);
				for (Component misspelling : unknowns) {
					linkToTarg(misspelling, best, LinkType.MISSPELLING_OF);
				}
			}
		}
	}

	/**
	 * More occurrences first; equal counts in form order.
	 */
	static final Comparator<Component> BY_DESCENDING_NB_OCC = new Comparator<Component>() {
		@Override
		public int compare(Component c1, Component c2) {
			if (c1.getNbOcc() == c2.getNbOcc())
				return c1.getForm().compareTo(c2.getForm());
			return c2.getNbOcc() - c1.getNbOcc();
		}
	};

	private static class DeferredLink {
		Component srcComp;
		LinkType linkType;
		/**
		 * The target is kept as a form because its component does not exist yet when the link is
		 * found.
		 */
		String sTrgForm;
		DeferredLink(Component srcComp, LinkType linkType, String sTrgForm) {
			this.srcComp = srcComp;
			this.linkType = linkType;
			this.sTrgForm = sTrgForm;
		}
	}

	/**
	 * Link the components to their base and root; targets that are go words not yet in the
	 * inventory are created afterwards and linked in turn.
	 */
	private void link(boolean bLinkByDerivation, List<Component> components, int depth) {
		// Each extra depth handles only the components created in the previous round.
		if (depth > MAX_LINK_DEPTH)
			return;
		// longest forms first for better derivation
		Collections.sort(components, Component.BY_DESCENDING_LENGTH);
		List<DeferredLink> deferredLinks = new ArrayList<DeferredLink>();
		for (Component comp : components) {
			linkToTarg(comp, dictionary.getLemmas(comp.getForm()), LinkType.HAS_BASE, deferredLinks);
			if (bLinkByDerivation)
				linkToTarg(comp, dictionary.getRoots(comp.getForm()), LinkType.DERIVED_FROM, deferredLinks);
		}
		Set<Component> newlyCreated = new HashSet<Component>();
		// Example: "running" with the lemma "run", a go word missing from the inventory, creates
		// "run" here. The set then sends "run" through the next round once, even if several
		// sources deferred it.
		for (DeferredLink deferredLink : deferredLinks) {
			Component trgComp = comps.getOrCreate(deferredLink.sTrgForm);
			linkToTarg(deferredLink.srcComp, trgComp, deferredLink.linkType);
			newlyCreated.add(trgComp);
		}
		if (!newlyCreated.isEmpty())
			link(bLinkByDerivation, new ArrayList<Component>(newlyCreated), depth + 1);
	}

	/**
	 * Link srcComp to the first target form that gives a link; targets that are go words missing
	 * from the inventory are deferred.
	 */
	private boolean linkToTarg(Component srcComp, Collection<String> trgForms, LinkType linkType,
			List<DeferredLink> deferredLinks) {
		for (String sTrgForm : trgForms) {
			Component trgComp = comps.get(sTrgForm);
			// A deferred target does not end the loop, so a later form that already exists may be
			// linked at once as well. A missing form that is not a go word gives null and is
			// skipped.
			if (trgComp == null && dictionary.isGoWord(sTrgForm)) {
				deferredLinks.add(new DeferredLink(srcComp, linkType, sTrgForm));
			} else if (linkToTarg(srcComp, trgComp, linkType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Add the link unless the target is null or the component itself, the link exists already, or
	 * the target already reaches the source through links of the same type (a cycle).
	 */
	private boolean linkToTarg(Component srcComp, Component trgComp, LinkType linkType) {
		if (trgComp == null || srcComp.getForm().equals(trgComp.getForm()))
			return false;
		for (Component existing : linkManager.getTargets(srcComp.getForm(), linkType)) {
			if (existing.getForm().equals(trgComp.getForm()))
				return false;
		}
		// Example: if "b" already has the base "a", linking "a" to "b" is refused because "a" is
		// reachable from "b".
		if (reaches(trgComp.getForm(), srcComp.getForm(), linkType))
			return false;
		linkManager.addLink(srcComp, linkType, trgComp);
		return true;
	}

	/**
	 * Depth-first walk over links of one type with an explicit stack; the visited set keeps it
	 * finite even when the stored links already form a cycle.
	 */
	private boolean reaches(String fromForm, String toForm, LinkType linkType) {
		Set<String> visited = new HashSet<String>();
		List<String> stack = new ArrayList<String>();
		stack.add(fromForm);
		while (!stack.isEmpty()) {
			String form = stack.remove(stack.size() - 1);
			if (form.equals(toForm))
				return true;
			if (!visited.add(form))
				continue;
			for (Component trg : linkManager.getTargets(form, linkType)) {
				stack.add(trg.getForm());
			}
		}
		return false;
	}
}
