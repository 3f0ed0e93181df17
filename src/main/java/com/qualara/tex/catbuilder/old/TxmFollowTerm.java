package com.qualara.tex.catbuilder.old;

/**
 * 
 * The TxmFollowTerm class is a class for terms attached to a lead term.
 * 
 */
public class TxmFollowTerm extends TxmTerm {
    
    private TxmTerm lead = null;

    public TxmFollowTerm(String form) {
        super(form);
    }

    public TxmFollowTerm(TxmFollowTerm term) {
        super(term);
        // The lead reference is shared with the source term, not duplicated.
        this.lead = term.lead;
    }

    public TxmTerm getLead() {
        return lead;
    }

    public void setLead(TxmTerm lead) {
        this.lead = lead;
    }
}
