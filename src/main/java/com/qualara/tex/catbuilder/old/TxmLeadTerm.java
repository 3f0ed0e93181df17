/*
 * A term that can hold a set of follow terms and group semantic equivalents under one head term;
 * addEquivalent reparents the added term, and any equivalents it already held, to the receiving
 * term, then moves its links over. The follow and equivalent sets are created lazily and read as
 * empty while unset.
 */
package com.qualara.tex.catbuilder.old;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TxmLeadTerm extends TxmTerm { 
	//equivalents : just semantic equivalent terms like brain injury, traumatic brain injury
	// links of an added equivalent are moved to its head
	

	private Set<TxmFollowTerm> follows = null;
	private TxmLeadTerm head = null; //null if this term is a head
	private Set<TxmLeadTerm> equivalents = null;
	
	public TxmLeadTerm(String form) {
		super(form);
	}
	
	/**
	 * The copy gets the follow terms in a new set but leaves head and equivalents unset, so it
	 * starts out as a head.
	 */
	public TxmLeadTerm(TxmLeadTerm term) {
		super(term);
		if (term.follows != null) follows = new HashSet<TxmFollowTerm>(term.follows);
	}

	public int getNbFollows() {
		return follows == null ? 0 : follows.size();
	}
	
	public Set<TxmFollowTerm> getFollows() {
		if(follows == null) return Collections.emptySet();
		return follows;
	}


	public boolean addFollow( TxmFollowTerm follow ){
		if(follows == null){
			follows = new HashSet<TxmFollowTerm>();
		}
		return follows.add(follow);
	}
	
	public void setHead(TxmLeadTerm head) {
		// Only a term without equivalents may be given a head, which keeps each group one level
		// deep when assertions are enabled.
		assert equivalents == null || equivalents.isEmpty();
		this.head = head;
	}

	public TxmLeadTerm getHead() {
		return head;
	}
	
	public boolean isHead(){
		return head == null;
	}
	
	public Set<TxmLeadTerm> getEquivalents() {
		if(equivalents == null) return Collections.emptySet();
		return equivalents;
	}
	
	public void setEquivalents( Set<TxmLeadTerm> equivalents ){
		this.equivalents = equivalents;
	}
	
	public boolean addEquivalent(TxmLeadTerm equivalent){
		
		if( equivalents == null ){
			equivalents = new HashSet<TxmLeadTerm>();
		}
		
		//move equivalents of the new equivalent, if any
		for( TxmLeadTerm equiv : equivalent.getEquivalents() ) {
			equiv.setHead(this);
			equivalents.add(equiv);
		}
		
		//move links from the new equivalent
		equivalent.setEquivalents(null);
		equivalent.setHead(this);
		moveLinksFrom(equivalent);
	
		return equivalents.add(equivalent);
	}
	
	
	public static void main( String [] args ) {
		
		TxmLeadTerm apple = new TxmLeadTerm("apple");
		TxmLeadTerm dessert_apple = new TxmLeadTerm("dessert apple");
		TxmLeadTerm eating_apple = new TxmLeadTerm("eating apple");
		TxmLeadTerm pippin = new TxmLeadTerm("pippin");
		TxmLeadTerm granny_smith = new TxmLeadTerm("granny smith");
		
		eating_apple.addSpecific( pippin );
		dessert_apple.addSpecific( granny_smith );
		apple.addSpecific( eating_apple );
		
		// Eating apple becomes an equivalent with dessert apple as its head before both
		// hierarchies of dessert apple are printed.
		dessert_apple.addEquivalent(eating_apple);
		
		dessert_apple.printRecursiveGenerics();
		dessert_apple.printRecursiveSpecifics();
	}
}
