/*
 * Builds direct inclusion links between lead terms in one pass over the extraction store.
 * calculateTermInclusion first reads every allowed lead term, takes its component set from the
 * dictionary or the component store, registers the term in the context's term graph and indexes it
 * by component. For each term, it then gathers the terms sharing one of its components, keeps
 * those whose components form a strict subset, and links only the closest of them. The component
 * map of the last run stays available afterwards, and the candidate comparator reads it.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.TermComponentReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Inclusion links in one process (the single-process counterpart of InclusionGraphBuilder_MR): a
 * lead term whose components include all the components of another one is its specific
 * ("cheese pizza" is a specific of "pizza"). Only direct links are made: a generic already
 * included in a closer generic of the term is skipped. The links go into the context's term graph.
 */
public class InclusionGraphBuilder {

	static final Logger logger = Logger.getLogger(InclusionGraphBuilder.class);

	/** terms with more components are left out, as in InclusionGraphBuilder_MR */
	public static int MAX_COMPONENTS = 7;

	private final CategoryBuilderContext context;
	private Map<String, TreeSet<String>> term2components = new HashMap<String, TreeSet<String>>();
	private int nbLinks = 0;

	public InclusionGraphBuilder(CategoryBuilderContext context) {
		this.context = context;
	}

	/**
	 * Adds a HAS_SPE link to the term graph from each lead term (of an allowed type, all types
	 * when none is named) to the lead terms that directly include it.
	 * @param buildTerm2ComponentMap componentize the terms with the dictionary; otherwise take the
	 * components from the context's term component store
	 */
	public void calculateTermInclusion(boolean buildTerm2ComponentMap)
			throws IOException, StorageException, GrouperException, CategoryBuilderException {
		TermGraph termGraph = context.getTermGraph();
		Set<String> allowedTypeNames = context.getCategoryParams().getAllowedTypeNames();
		// Exactly one source of components is used: the dictionary when building the map,
		// otherwise the component store reader, which must then exist.
		TermComponentReader componentReader = buildTerm2ComponentMap ? null : context.getTermComponentReader();
		if (!buildTerm2ComponentMap && componentReader == null)
			throw new CategoryBuilderException("No term component store to take components from");
		Dictionary dictionary = buildTerm2ComponentMap ? context.getDictionary() : null;
		if (componentReader != null)
			componentReader.open();

		ExtractionReader extractionReader = context.getExtractionReader();
		// The extraction reader is closed at the end only if it was opened here, so a reader the
		// caller already opened stays open.
		boolean openedHere = !extractionReader.isOpen();
		if (openedHere)
			extractionReader.open();
		Map<String, List<LeadTerm>> component2terms = new HashMap<String, List<LeadTerm>>();
		term2components = new HashMap<String, TreeSet<String>>();
		Iterator<TermInfo> it = extractionReader.getLeadTermInfos();
		while (it.hasNext()) {
			TermInfo info = it.next();
			String typeName = info.getType();
			// An empty allowed set admits every type; otherwise a term with no type is skipped.
			if (!allowedTypeNames.isEmpty() && (typeName == null || !allowedTypeNames.contains(typeName)))
				continue;
			// The TreeSet drops repeated components, so the size and subset tests below work on
			// distinct components.
			TreeSet<String> components = new TreeSet<String>(buildTerm2ComponentMap
					? dictionary.componentize(info.getForm(), false) : componentReader.getComponents(info.getForm()));
			// A term with no components or more than MAX_COMPONENTS is neither registered nor
			// indexed, so it takes part in no link.
			if (components.isEmpty() || components.size() > MAX_COMPONENTS)
				continue;
			LeadTerm term = termGraph.getOrCreate(info.getForm());
			term.setNbDocs(info.getDocFreq());
			// A type already set on the graph term is kept, and an empty or missing type name maps
			// to the context's unknown type.
			if (term.getType() == null)
				term.setType(typeName == null || typeName.isEmpty() ? context.getUnknownType() : termGraph.getTypes().getOrCreate(typeName));
			term2components.put(term.getForm(), components);
			for (String component : components) {
				List<LeadTerm> terms = component2terms.get(component);
				if (terms == null) {
					terms = new ArrayList<LeadTerm>();
					component2terms.put(component, terms);
				}
				terms.add(term);
			}
		}
		if (componentReader != null)
			componentReader.close();
		if (openedHere)
			extractionReader.close();

		// the generics of a term are among the terms sharing one of its components
		for (String form : term2components.keySet()) {
			LeadTerm specific = termGraph.get(form);
			TreeSet<String> speComps = term2components.get(form);
			Set<LeadTerm> sharing = new HashSet<LeadTerm>();
			for (String component : speComps)
				sharing.addAll(component2terms.get(component));
			List<LeadTerm> candidates = new ArrayList<LeadTerm>(sharing);
			// Candidates with more components come first, so the closest generics are met before
			// the ones they include.
			Collections.sort(candidates, byDescendingNbComps());
			List<TreeSet<String>> includers = new ArrayList<TreeSet<String>>();
			for (LeadTerm generic : candidates) {
				TreeSet<String> genComps = term2components.get(generic.getForm());
				// Only strict subsets are generics; a term with as many components is never
				// linked, even when the sets are equal.
				if (genComps.size() >= speComps.size() || !speComps.containsAll(genComps))
					continue;
				boolean covered = false;
				// For {cheese, hot, pizza}, the candidate {cheese, pizza} is linked first and
				// recorded; {pizza} then lies inside it and is skipped, so only the direct link is
				// made.
				for (TreeSet<String> includer : includers) {
					if (includer.containsAll(genComps)) {
						covered = true;
						break;
					}
				}
				if (covered)
					continue;
				// The counter and the log follow only the links that the graph reports as newly
				// added.
				if (termGraph.addSpecific(generic, specific)) {
					nbLinks++;
					logger.debug(generic.getForm() + "\tHAS_SPE\t" + specific.getForm());
				}
				// The generic is recorded even when the graph already held the link, so it still
				// hides the generics it includes.
				includers.add(genComps);
			}
		}
		logger.info(nbLinks + " inclusion links between " + term2components.size() + " terms");
	}

	/**
	 * @return the number of links added by the last calculation
	 */
	public int getNbLinks() {
		return nbLinks;
	}

	/**
	 * @return the components of each term of the last calculation
	 */
	public Map<String, TreeSet<String>> getTerm2Components() {
		return term2components;
	}

	private Comparator<LeadTerm> byDescendingNbComps() {
		return new Comparator<LeadTerm>() {
			public int compare(LeadTerm t1, LeadTerm t2) {
				// Both terms must be in term2components, which holds for every candidate; equal
				// counts fall back to comparing the forms, so the order is total.
				int diff = term2components.get(t2.getForm()).size() - term2components.get(t1.getForm()).size();
				return diff != 0 ? diff : t1.getForm().compareTo(t2.getForm());
			}
		};
	}
}
