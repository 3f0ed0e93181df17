package com.qualara.tex.catbuilder.old;

/**
 * 
 * The TxmCptTerm class is a term which sense has already been determined
 * 
 */
public class TxmCptTerm extends TxmTerm {

    /**
     * Holds at most one concept, unlike a TxmSkosTerm, which can belong to several.
     */
    private TxmConcept concept;

    public TxmCptTerm(final String form) {
        super(form);
    }

    public TxmConcept getConcept() {
        return concept;
    }

    public void setConcept(TxmConcept concept) {
        this.concept = concept;
    }

}
