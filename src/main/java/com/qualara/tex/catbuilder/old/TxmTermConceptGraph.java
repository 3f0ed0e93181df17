/*
 * Keeps a term graph and a concept graph side by side. merge turns two terms into a new concept
 * that holds fresh concept terms with the same forms, and getNodes and sortBy expose one combined
 * list of terms and concepts. The combined list is built once and cached, so terms or concepts
 * added after the first getNodes or sortBy call are not in it.
 */
package com.qualara.tex.catbuilder.old;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TxmTermConceptGraph {
	private TxmTerms terms;
	private TxmConcepts concepts;
	
	private List<TxmGraphNode> nodes = null;
	private boolean isSorted = false;
	
	public TxmTermConceptGraph(){
		terms = new TxmTerms();
		concepts = new TxmConcepts();
	}
	
	public TxmTerms getTerms() {
		return terms;
	}

	public TxmConcepts getConcepts() {
		return concepts;
	}
	
	public TxmConcept merge(TxmTerm term1, TxmTerm term2) {
		
		// For "dessert apple" and "eating apple" the concept id is "dessert apple_eating apple".
		String id = term1.getForm() + '_' + term2.getForm();
		
		TxmConcept cpt = concepts.create(id);
		
		TxmCptTerm cptTerm1 = terms.createCptTerm(term1.getForm());
		TxmCptTerm cptTerm2 = terms.createCptTerm(term2.getForm());
		
		cpt.addTerm(cptTerm1);
		cpt.addTerm(cptTerm2);
		
		cpt.copyLinksFrom(term1);
		cpt.copyLinksFrom(term2);
		
		return cpt;
	}
	
	public List<TxmGraphNode> getNodes() {
		if ( nodes == null) {
			int size = terms.size() + concepts.size();
			nodes = new ArrayList<TxmGraphNode>(size);
			nodes.addAll((Collection) getTerms());
			nodes.addAll((Collection) getConcepts());
		}
		return nodes;
	}
	
	public void sortBy( Comparator<TxmGraphNode> nodeComparator ){
		// Tree values are computed only before the first sort; later sorts reuse them even if the
		// graphs have changed since.
		if( !isSorted ){
			terms.computeTreeValues();
			concepts.computeTreeValues();
		}
		getNodes();
		// Sorts the cached list in place, so a list already returned by getNodes is reordered as
		// well.
		Collections.sort(nodes, nodeComparator);
		isSorted = true;
	}
	
	
	
	public static void main(String[] args) {
		TxmTermConceptGraph g = new TxmTermConceptGraph();
		
		TxmTerm fruit = g.getTerms().getOrCreate("fruit");
		TxmTerm apple = g.getTerms().getOrCreate("apple");
		TxmTerm desert_apple = g.getTerms().getOrCreate("dessert apple");
		TxmTerm eating_apple = g.getTerms().getOrCreate("eating apple");
		TxmTerm pippin = g.getTerms().getOrCreate("pippin");
		TxmTerm granny_smith = g.getTerms().getOrCreate("granny smith");
		TxmTerm orange = g.getTerms().getOrCreate("orange");

		
		fruit.addSpecific( orange );
		fruit.addSpecific( apple );
		apple.addSpecific( eating_apple );
		eating_apple.addSpecific( pippin );
		desert_apple.addSpecific( granny_smith );
		TxmConcept cpt = g.merge(desert_apple, eating_apple);
		
		cpt.printRecursiveSpecifics();
		cpt.printRecursiveGenerics();
	}

}
