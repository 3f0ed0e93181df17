/*
 * A term graph keyed by form that finds or creates terms, and offers a console prompt that prints
 * the specifics of each term typed in.
 */
package com.qualara.tex.catbuilder.old;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

public class TxmTerms extends TxmGraph<TxmTerm>{

	
	public TxmTerm getOrCreate( String form ) {
		TxmTerm term = get(form);
		if ( term == null ) {
			term = new TxmTerm(form);
			add(term);
		}
		return term;
	}
	
	public TxmTerm getOrCreateLead( String form ) {
		// An existing term is returned as is, so the result is a lead term only when the form was
		// new.
		TxmTerm term = get(form);
		if ( term == null ) {
			term = new TxmLeadTerm(form);
			add(term);
		}
		return term;
	}
	
	public TxmCptTerm createCptTerm( String form ) {
		// No lookup is done here, so each call creates a new concept term even when that form is
		// already present.
		TxmCptTerm term = new TxmCptTerm(form);
		add(term);
		return term;
	}
	
	public TxmTerm getOrCopy( TxmTerm term ) {
		
		TxmTerm term2 = get(term.form);
		if ( term2 == null ) {
			term2 = new TxmTerm(term);
			add(term2);		
		} 
		return term2;
	}
	
	
	public void testPrompt(){
				
		BufferedReader isr = new BufferedReader(new InputStreamReader(System.in));
		StreamTokenizer st = new StreamTokenizer(isr);
		
		try {
			while(true){
				System.out.println("Enter term to display:");
				String searchTerm = isr.readLine();
				// end of input or empty line ends the prompt
				if( searchTerm == null || searchTerm.isEmpty() ) break;
				// Scans every term for an exact match on the form.
				for( TxmTerm term : this ){
					if (term.getForm().equals(searchTerm)){
						term.printRecursiveSpecifics();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
