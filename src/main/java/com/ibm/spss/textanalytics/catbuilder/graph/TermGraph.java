/*
 * Keeps lead terms by form, each tied to a concept: synonyms share one concept, and
 * generic/specific links join concepts. loadLinks reads links from a reader and creates terms and
 * their types as needed; writeLinks writes the graph back through the writer set beforehand.
 * Concepts are not stored on their own. The live ones are found by collecting the distinct
 * concepts of the terms, so a concept emptied by a merge drops out. Text links and their type
 * patterns are kept in maps of their own, keyed by name.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory term graph: lead terms (by form) with their follows and types, grouped into concepts
 * (synonym sets) linked generic to specific; plus the text links and text-link types of pattern
 * building. It reads links from and writes them to a link store.
 */
public class TermGraph implements Iterable<LeadTerm> {

	/**
	 * The LinkedHashMap keeps creation order, which fixes the order of getConcepts and so of the
	 * written links.
	 */
	private final Map<String, LeadTerm> leadTerms = new LinkedHashMap<String, LeadTerm>();
	private final Types types = new Types();
	/**
	 * Keyed by name, so a new text link whose name is already used replaces the earlier one in the
	 * map.
	 */
	private final Map<String, TextLink> textLinks = new LinkedHashMap<String, TextLink>();
	private final Map<String, TextLinkType> textLinkTypes = new LinkedHashMap<String, TextLinkType>();
	private LinkWriter linkWriter = null;

	public TermGraph() {}

	public Types getTypes() {
		return types;
	}

	public LeadTerm get(String form) {
		return leadTerms.get(form);
	}

	public LeadTerm getOrCreate(String form) {
		LeadTerm term = leadTerms.get(form);
		if (term == null) {
			term = new LeadTerm(form);
			leadTerms.put(form, term);
		}
		return term;
	}

	public int getNbLeadTerms() {
		return leadTerms.size();
	}

	public Iterator<LeadTerm> getTerms() {
		return leadTerms.values().iterator();
	}

	@Override
	public Iterator<LeadTerm> iterator() {
		return getTerms();
	}

	public void addFollow(LeadTerm leadTerm, String followForm) {
		// A follow whose form equals the term's own form is ignored.
		if (!followForm.equals(leadTerm.getForm()))
			leadTerm.addFollow(followForm);
	}

	/**
	 * Merges the concepts of both terms: the terms of the second concept and its links move to the
	 * first one.
	 */
	public void addSynonym(LeadTerm term, LeadTerm synonym) {
		Concept kept = term.getConcept();
		Concept merged = synonym.getConcept();
		// Terms that already share a concept need nothing.
		if (kept == merged)
			return;
		// The merged concept's links are taken before removeLinks is called on it, because they
		// are needed afterwards to relink the kept concept.
		List<Concept> specifics = merged.getSpecificConcepts();
		List<Concept> generics = merged.getGenericConcepts();
		// The loop runs over a copy while the moved terms are added to another set; setConcept
		// points each term at the kept concept.
		for (LeadTerm moved : new ArrayList<LeadTerm>(merged.getTermSet())) {
			moved.setConcept(kept);
			kept.getTermSet().add(moved);
		}
		merged.getTermSet().clear();
		merged.removeLinks();
		for (Concept specific : specifics) {
			// Links between the two merged concepts are skipped, so the merge never makes kept its
			// own specific or generic.
			if (specific != kept)
				kept.addSpecificConcept(specific);
		}
		for (Concept generic : generics) {
			if (generic != kept)
				generic.addSpecificConcept(kept);
		}
	}

	/**
	 * Links the concept of the generic term to the concept of the specific one.
	 * @return false when the link is reflexive, already there or would make a cycle
	 */
	public boolean addSpecific(LeadTerm generic, LeadTerm specific) {
		return generic.getConcept().addSpecificConcept(specific.getConcept());
	}

	/**
	 * @return the live concepts, one per synonym set, in term order
	 */
	public List<Concept> getConcepts() {
		// Distinct concepts in the order of their first term; a concept emptied by a merge holds
		// no term and so never appears.
		Set<Concept> concepts = new LinkedHashSet<Concept>();
		for (LeadTerm term : leadTerms.values())
			concepts.add(term.getConcept());
		return new ArrayList<Concept>(concepts);
	}

	/**
	 * @return the concepts that have specifics and no generic
	 */
	public List<Concept> getTopConcepts() {
		List<Concept> tops = new ArrayList<Concept>();
		for (Concept concept : getConcepts()) {
			// A concept with no generic and no specific, such as a lone synonym set, is not
			// counted as a top.
			if (concept.isTop() && !concept.getSpecificConcepts().isEmpty())
				tops.add(concept);
		}
		return tops;
	}

	/**
	 * Loads every link of the type from the store: HAS_SPE-like links become generic/specific
	 * links, HAS_EQU links synonyms. The terms get the link's types.
	 */
	public void loadLinks(LinkReader linkReader, LinkType linkType) throws StorageException {
		Iterator<LinkInfo> links = linkReader.getLinks(linkType, null, -1);
		while (links.hasNext()) {
			LinkInfo link = links.next();
			LeadTerm src = getOrCreateTyped(link.getSourceTerm(), link.getSourceType());
			LeadTerm trg = getOrCreateTyped(link.getTargetTerm(), link.getTargetType());
			if (linkType == LinkType.HAS_EQU) {
				addSynonym(src, trg);
			} else if (linkType == LinkType.HAS_GEN || linkType == LinkType.HAS_GEN_SEM) {
				addSpecific(trg, src);
			} else {
				addSpecific(src, trg);
			}
		}
	}

	private LeadTerm getOrCreateTyped(String form, String typeName) {
		LeadTerm term = getOrCreate(form);
		// The first non-empty type seen for a term sticks; later links giving another type do not
		// change it.
		if (term.getType() == null && typeName != null && !typeName.isEmpty())
			term.setType(types.getOrCreate(typeName));
		return term;
	}

	public LinkWriter getLinkWriter() {
		return linkWriter;
	}

	public void setLinkWriter(LinkWriter linkWriter) {
		this.linkWriter = linkWriter;
	}

	/**
	 * Writes the graph to the link writer: a HAS_EQU link from each concept's first term to its
	 * other terms, and a HAS_SPE link from each term of a concept to each term of its specifics.
	 * @param append add to the store rather than replace it
	 * @return the number of links written (0 when no writer is set)
	 */
	public int writeLinks(boolean append) throws StorageException {
		// Without a writer nothing is opened and 0 is returned.
		if (linkWriter == null)
			return 0;
		if (append)
			linkWriter.openForAppend();
		else
			linkWriter.open();
		int nbLinks = 0;
		for (Concept concept : getConcepts()) {
			// The first term of each concept is the hub of its HAS_EQU links: terms a, b, c give
			// a-b and a-c, so n terms make n-1 links.
			LeadTerm first = null;
			for (LeadTerm term : concept.getTerms()) {
				if (first == null)
					first = term;
				else {
					linkWriter.write(first.getForm(), typeName(first), LinkType.HAS_EQU, term.getForm(), typeName(term));
					nbLinks++;
				}
			}
			// Every term of the generic is linked to every term of the specific: 2 terms over 3
			// specific terms give 6 HAS_SPE links.
			for (Concept specific : concept.getSpecificConcepts()) {
				for (LeadTerm gen : concept.getTerms()) {
					for (LeadTerm spe : specific.getTerms()) {
						linkWriter.write(gen.getForm(), typeName(gen), LinkType.HAS_SPE, spe.getForm(), typeName(spe));
						nbLinks++;
					}
				}
			}
		}
		linkWriter.close();
		return nbLinks;
	}

	private static String typeName(LeadTerm term) {
		// A term with no type is written with an empty type name.
		return term.getType() == null ? "" : term.getType().getName();
	}

	/**
	 * @return a new text link (term pattern) for the TLA
	 */
	public TextLink createTL(TLAInfo tlaInfo) {
		TextLink tl = new TextLink(tlaInfo);
		textLinks.put(tl.getName(), tl);
		return tl;
	}

	public TextLinkType getOrCreateTLType(TLAInfo tlaInfo) {
		// Text-link types are shared by type pattern, so two TLAs with the same pattern get one
		// object.
		String name = tlaInfo.getFancyTypePattern();
		TextLinkType tlType = textLinkTypes.get(name);
		if (tlType == null) {
			tlType = new TextLinkType(tlaInfo);
			textLinkTypes.put(name, tlType);
		}
		return tlType;
	}
}
