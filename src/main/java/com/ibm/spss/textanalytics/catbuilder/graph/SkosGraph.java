/*
 * Builds and queries a semantic network of concepts and the terms they share. The network is
 * filled either by parsing an XML resource from the class path or through getOrCreateConcept and
 * addTerm. Of the code shown, addTerm is the only path that keeps the term-to-concepts index in
 * step, so terms should be attached through it. createSubGraph keeps the concepts of some terms,
 * plus all their ancestors, in a new graph that shares the term objects. disambiguate then leaves
 * each shared term in one concept only, changing both the concepts and the index.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.qualara.tex.catbuilder.old.TxmGraph;
import com.qualara.tex.catbuilder.old.TxmGraphNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A semantic network: concepts holding synonymous terms, linked generic to specific. The network
 * of a language is the resource semnet/classifier_sn_&lt;lang&gt;.xml, in the "lite" form:
 * <pre>
 * &lt;semnet lang="en"&gt;
 *   &lt;concept id="pizza" gen="dish"&gt;&lt;t&gt;pizza&lt;/t&gt;&lt;/concept&gt;
 * &lt;/semnet&gt;
 * </pre>
 * where each &lt;t&gt; is a term of the concept (its synonyms) and gen lists, space separated, the
 * ids of its more generic concepts.
 */
public class SkosGraph {

	static final Logger logger = Logger.getLogger(SkosGraph.class);

	public static final String SEMNET_RESOURCE_DIR = "semnet";

	/**
	 * Registry of terms keyed by form, where each form maps to one SkosTerm object that several
	 * concepts may hold.
	 */
	private final TxmGraph<SkosTerm> terms = new TxmGraph<SkosTerm>();
	private final Map<String, SkosConcept> concepts = new LinkedHashMap<String, SkosConcept>();
	/**
	 * Reverse index from a term to the concepts holding it, in the order they were attached; only
	 * addTerm fills it and only disambiguate prunes it.
	 */
	private final Map<SkosTerm, Set<SkosConcept>> term2concepts = new HashMap<SkosTerm, Set<SkosConcept>>();

	public SkosGraph() {}

	/**
	 * @return the terms of the network; get(form) finds one
	 */
	public TxmGraph<SkosTerm> getTerms() {
		return terms;
	}

	public Iterable<SkosConcept> getConcepts() {
		return concepts.values();
	}

	public SkosConcept getConcept(String id) {
		return concepts.get(id);
	}

	public SkosConcept getOrCreateConcept(String id) {
		SkosConcept concept = concepts.get(id);
		if (concept == null) {
			concept = new SkosConcept(id);
			concepts.put(id, concept);
		}
		return concept;
	}

	public SkosTerm getOrCreateTerm(String form) {
		SkosTerm term = terms.get(form);
		if (term == null) {
			term = new SkosTerm(form);
			terms.add(term);
		}
		return term;
	}

	public void addTerm(SkosConcept concept, SkosTerm term) {
		// The term is registered only when its form is new. If another object with that form is
		// already registered, the registry keeps that object, while the concept and the index get
		// the object passed in.
		if (terms.get(term.getForm()) == null)
			terms.add(term);
		concept.addTerm(term);
		Set<SkosConcept> senses = term2concepts.get(term);
		if (senses == null) {
			senses = new LinkedHashSet<SkosConcept>();
			term2concepts.put(term, senses);
		}
		senses.add(concept);
	}

	/**
	 * Reads the semantic network of the language from the class path.
	 * @throws CategoryBuilderException when there is none or it cannot be read
	 */
	public void loadSpssmlLITEfromJAR(Language lang) throws CategoryBuilderException {
		// The enum constant name is used as it is, with no case change, to pick the file.
		String resource = SEMNET_RESOURCE_DIR + "/classifier_sn_" + lang.name() + ".xml";
		InputStream is = SkosGraph.class.getClassLoader().getResourceAsStream(resource);
		if (is == null)
			throw new CategoryBuilderException("No semantic network for language " + lang + ": " + resource);
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// External entity resolution is switched off, so the parser reads only the resource
			// itself.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = spf.newSAXParser();
			// gen attributes are held until the whole file is read, because a gen id may name a
			// concept that comes later in the file. getOrCreateConcept then finds or creates that
			// concept, and the LinkedHashMap keeps file order for the links.
			final Map<SkosConcept, String> generics = new LinkedHashMap<SkosConcept, String>();
			parser.parse(is, new DefaultHandler() {
				private SkosConcept concept = null;
				private StringBuilder text = null;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) {
					if (qName.equals("concept")) {
						// A concept element repeated with the same id reuses the same object, so
						// its terms accumulate.
						concept = getOrCreateConcept(atts.getValue("id"));
						String gen = atts.getValue("gen");
						if (gen != null)
							generics.put(concept, gen);
					} else if (qName.equals("t")) {
						// One element's text may arrive over several characters callbacks, so it
						// is gathered until the end tag.
						text = new StringBuilder();
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					// text is null outside a t element, so whitespace between elements is ignored.
					if (text != null)
						text.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					if (qName.equals("t")) {
						addTerm(concept, getOrCreateTerm(text.toString().trim()));
						text = null;
					} else if (qName.equals("concept")) {
						concept = null;
					}
				}
			});
			for (Map.Entry<SkosConcept, String> entry : generics.entrySet()) {
				// Ids are split on runs of whitespace after trimming, so gen="dish  food" gives
				// the two generics dish and food. Each link is then added from the generic to the
				// concept that named it.
				for (String genId : entry.getValue().trim().split("\\s+")) {
					getOrCreateConcept(genId).addSpecific(entry.getKey());
				}
			}
			is.close();
		} catch (Exception e) {
			// Any parser or I/O failure is wrapped, so callers see only CategoryBuilderException.
			throw new CategoryBuilderException(e);
		}
		logger.info("Semantic network " + resource + ": " + concepts.size() + " concepts, " + terms.size() + " terms");
	}

	/**
	 * @return a graph of the concepts holding these terms and of all their ancestors, with the
	 * links between them; it shares the term objects (and so their document counts)
	 */
	public SkosGraph createSubGraph(Set<SkosTerm> attestedTerms) {
		Set<SkosConcept> kept = new LinkedHashSet<SkosConcept>();
		// Collects every sense of the given terms together with its ancestors; terms this graph
		// does not index are skipped.
		for (SkosTerm term : attestedTerms) {
			Set<SkosConcept> senses = term2concepts.get(term);
			if (senses == null)
				continue;
			for (SkosConcept sense : senses)
				addWithAncestors(sense, kept);
		}
		SkosGraph subGraph = new SkosGraph();
		// The first pass creates the copies with their terms, so the second pass can look up both
		// ends of each link by form.
		for (SkosConcept concept : kept) {
			SkosConcept copy = subGraph.getOrCreateConcept(concept.getForm());
			for (SkosTerm term : concept.getTerms())
				subGraph.addTerm(copy, term);
		}
		for (SkosConcept concept : kept) {
			for (TxmGraphNode specific : concept.getSpecifics()) {
				// Only links whose two ends were both kept are copied; specifics of a kept concept
				// that lie outside the set are dropped.
				if (kept.contains(specific))
					subGraph.getConcept(concept.getForm()).addSpecific(subGraph.getConcept(specific.getForm()));
			}
		}
		return subGraph;
	}

	private static void addWithAncestors(SkosConcept concept, Set<SkosConcept> kept) {
		// Set.add returns false for a concept already kept, which stops the walk where two
		// generics lead to the same ancestor.
		if (!kept.add(concept))
			return;
		for (TxmGraphNode generic : concept.getGenerics())
			addWithAncestors((SkosConcept) generic, kept);
	}

	/**
	 * Keeps each term that belongs to several concepts in one of them only: the concept with the
	 * most attested terms, then the one with the most terms, then the first read.
	 * @return the number of term senses removed
	 */
	public int disambiguate() {
		int nbRemoved = 0;
		for (Map.Entry<SkosTerm, Set<SkosConcept>> entry : term2concepts.entrySet()) {
			Set<SkosConcept> senses = entry.getValue();
			// A term held by one concept keeps it.
			if (senses.size() < 2)
				continue;
			SkosConcept best = null;
			// Counts are read as they stand at this point, so removals made for terms handled
			// earlier in the loop can change the choice. Only a strictly greater value replaces
			// best, so a full tie keeps the earlier sense. Example: senses A (2 attested, 5 terms)
			// and B (2 attested, 7 terms) keep B.
			for (SkosConcept sense : senses) {
				if (best == null || sense.getNbAttestedTerms() > best.getNbAttestedTerms()
						|| (sense.getNbAttestedTerms() == best.getNbAttestedTerms() && sense.getNbTerms() > best.getNbTerms()))
					best = sense;
			}
			// The senses are copied, so they can be removed from the live set during the loop.
			List<SkosConcept> others = new ArrayList<SkosConcept>(senses);
			others.remove(best);
			for (SkosConcept other : others) {
				other.removeTerm(entry.getKey());
				senses.remove(other);
				nbRemoved++;
			}
		}
		return nbRemoved;
	}

	Set<SkosConcept> getSenses(SkosTerm term) {
		Set<SkosConcept> senses = term2concepts.get(term);
		// An unknown term gets a new empty set that is not stored, so adding to it does not change
		// the graph; a known term gets the live set.
		return senses == null ? new HashSet<SkosConcept>() : senses;
	}
}
