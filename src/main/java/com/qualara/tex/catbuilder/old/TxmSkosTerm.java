package com.qualara.tex.catbuilder.old;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class TxmSkosTerm extends TxmTerm{
	static final Logger logger = Logger.getLogger(TxmSkosTerm.class);
	
	private Set<TxmConcept> concepts = new HashSet<TxmConcept>(1); //holds the concepts this term belongs to (generally just one)
	
	public TxmSkosTerm( String form ){
		super(form);
	}
	
	/**
	 * copy constructor
	 * @param term
	 */
	public TxmSkosTerm(TxmSkosTerm term) {
		// Concepts are not copied, so the copy starts with an empty concept set.
		super(term);
	}

	public enum CopyType {
		SHALLOW,			//Just create a new term with name and same stats
		WITH_CONCEPTS, 	//Create a new term with name, stats and same concept(s)
		WITH_COPIED_CONCEPTS //Create a new term with name, stats along with a copy of the concept(s), if any
	}

	public boolean addConcept( TxmConcept parent ){
		
		return concepts.add(parent);
	}

	/**
	 * Live set: changes made by callers alter this term's concepts.
	 */
	public Set<TxmConcept> getConcepts() {
		return concepts;
	}
	
	/**
	 * Plain TxmTerm always reports 0 concepts.
	 */
	@Override
	public int getNbConcepts() {
		return concepts.size();
	}
	
	public boolean removeConcept( TxmConcept concept ){
		return concepts.remove(concept); 
	}
	
	/**
	 * True if at least one of the given concepts was removed.
	 */
	public boolean removeConcepts( Set<TxmConcept> conceptsToRemove ){
		return concepts.removeAll(conceptsToRemove);
	}
	
}
