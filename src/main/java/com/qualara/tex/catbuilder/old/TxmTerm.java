/*
 * A graph node identified by its form that also carries a component count and a document count.
 * Equality and hashing use only the form, and equality also requires the exact same runtime class.
 * Static comparators order terms by recursive specific count or by component count.
 */
package com.qualara.tex.catbuilder.old;

import com.ibm.spss.textanalytics.catbuilder.TxmTreeLeaf;

import java.util.Comparator;

public class TxmTerm extends TxmGraphNode implements TxmTreeLeaf{
	
	/**
	 * Puts terms with more recursive specifics first and breaks ties by form, so a term with 5
	 * specifics sorts before one with 2.
	 */
	public static final Comparator<TxmTerm> DESC_R_HAS_SPE_COMPARATOR = new Comparator<TxmTerm>() {
		
		@Override
		public int compare(TxmTerm t1, TxmTerm t2) {
			if(t1.getNbRecursiveSpecifics() < t2.getNbRecursiveSpecifics()){
				return 1;
			}
			if(t1.getNbRecursiveSpecifics() > t2.getNbRecursiveSpecifics()){
				return -1;
			}
			return t1.getForm().compareTo(t2.getForm());
		}
	};
	
	/**
	 * Orders by recursive specific count from fewest to most, then by form.
	 */
	public static final Comparator<TxmTerm> DESC_R_HAS_COOC_COMPARATOR = new Comparator<TxmTerm>() {
		
		@Override
		public int compare(TxmTerm t1, TxmTerm t2) {
			if(t1.getNbRecursiveSpecifics() > t2.getNbRecursiveSpecifics()){
				return 1;
			}
			if(t1.getNbRecursiveSpecifics() < t2.getNbRecursiveSpecifics()){
				return -1;
			}
			return t1.getForm().compareTo(t2.getForm());
		}
	};
	
	private int nbComponents = 0;	
	public TxmTerm(String form) {
		super(form);
	}
	
	/**
	 * copy constructor
	 * @param term
	 */
	public TxmTerm(TxmTerm term) {
		super(term);
		nbComponents = term.nbComponents;
		nbDocs = term.nbDocs;
	}

	public static final Comparator<TxmTerm> ASC_NB_COMPS_COMPARATOR = new Comparator<TxmTerm>() {
		
		@Override
		public int compare(TxmTerm o1, TxmTerm o2) {
			return o1.getNbComponents() - o2.getNbComponents();
		}
	};
	
	/**
	 * Minus one marks the document count as unset; toString shows it only when it is zero or more,
	 * giving for example "apple (3)".
	 */
	protected int nbDocs = -1;
	
	public int getNbComponents() {
		return nbComponents;
	}
	
	public int getNbConcepts(){
		return 0;
	}
	
	public int getNbDocs() {
		return nbDocs;
	}

	public void setNbDocs(int nbDocs) {
		this.nbDocs = nbDocs;
	}

	public void setNbComponents( int nbComponents) {
		this.nbComponents = nbComponents;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((form == null) ? 0 : form.hashCode());
		return result;
	}
	
	public String toString(){
		StringBuilder b = new StringBuilder(form);
		if ( nbDocs >= 0){
			b.append(" (");
			b.append(nbDocs);
			b.append(')');
		}
		return b.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// A TxmTerm and a subclass instance with the same form are not equal, though they have the
		// same hash code.
		if (getClass() != obj.getClass())
			return false;
		TxmTerm other = (TxmTerm) obj;
		if (form == null) {
			if (other.form != null)
				return false;
		} else if (!form.equals(other.form))
			return false;
		return true;
	}
}
