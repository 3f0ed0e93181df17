package com.qualara.tex.catbuilder.old;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * A TxmConcept is an abstraction of a set of TxmTerms
 *
 */

public class TxmConcept extends TxmGraphNode {

    /**
     * Not referenced anywhere in this class.
     */
    public static enum CopyType {
        SHALLOW,
        TERMS
    }

    static final Logger logger = Logger.getLogger(TxmConcept.class);

    // Comparators

    public static final Comparator<TxmConcept> DESC_R_HAS_SPE_COMPARATOR = new Comparator<TxmConcept>() {
        // Orders concepts by descending recursive specific count, with ties broken by ascending
        // form. Reading the count may trigger its computation.
        public int compare(final TxmConcept t1, final TxmConcept t2) {
            if (t1.getNbRecursiveSpecifics() < t2.getNbRecursiveSpecifics()) {
                return 1;
            }
            if (t1.getNbRecursiveSpecifics() > t2.getNbRecursiveSpecifics()) {
                return -1;
            }
            return t1.getForm().compareTo(t2.getForm());
        }
    };

    public static final Comparator<TxmConcept> DESC_R_HAS_COOC_COMPARATOR = new Comparator<TxmConcept>() {
        // Unlike the comparator above, this one orders by ascending recursive specific count, with
        // ties broken by form.
        public int compare(final TxmConcept t1, final TxmConcept t2) {
            if (t1.getNbRecursiveSpecifics() > t2.getNbRecursiveSpecifics()) {
                return 1;
            }
            if (t1.getNbRecursiveSpecifics() < t2.getNbRecursiveSpecifics()) {
                return -1;
            }
            return t1.getForm().compareTo(t2.getForm());
        }
    };

    /**
     * Orders by descending recursive attested term count, with ties broken by ascending form. The
     * first read fills that count's cache.
     */
    public static final Comparator<TxmConcept> DESC_R_ATTESTED_TERM_COMPARATOR = new Comparator<TxmConcept>() {
        public int compare(final TxmConcept t1, final TxmConcept t2) {
            if (t1.getNbRecursiveAttestedTerms() < t2.getNbRecursiveAttestedTerms()) {
                return 1;
            }
            if (t1.getNbRecursiveAttestedTerms() > t2.getNbRecursiveAttestedTerms()) {
                return -1;
            }
            return t1.getForm().compareTo(t2.getForm());
        }
    };

    // The terms defining this concept
    // TODO: the type of terms Set as to adapt between TxmTerm and TxmSkosterm
    // (subclass ?), cf. disambiguateTerms

    private Set<TxmTerm> terms = new HashSet<TxmTerm>(1);

    /**
     * Cache for the recursive attested term count. -1 means not computed yet.
     */
    private int nbRecursiveAttestedTerms = -1;

    public TxmConcept(final String name) {
        super(name);
        // form is already set by the super constructor, so this assignment changes nothing.
        form = name;
    }

    public TxmConcept(final TxmConcept concept) {
        // Only the form is copied. The terms start empty, and no links or cached counts are
        // carried over.
        super(concept);
    }

    /**
     * @return the terms
     */
    public Set<TxmTerm> getTerms() {
        return terms;
    }

    /**
     * Get the number of terms attached to the concept
     * 
     * @return the nb of attached terms
     */
    public int getNbTerms() {
        return terms.size();
    }

    /**
     * Add a term to the concept, and mark the concept as one of the concept the
     * term belongs to
     * 
     * @param term
     * @return true if the term was not already in the set
     */
    public boolean addTerm(final TxmSkosTerm term) {
        // Keeps both sides of the term/concept relation in step. The term side is updated even
        // when the term was already in the set.
        term.addConcept(this);
        return terms.add(term);
    }

    /**
     * Add a term to the concept, and mark the concept as its associated concept
     * 
     * @param term
     * @return true if the term was not already in the set
     */
    public boolean addTerm(final TxmCptTerm term) {
        // A TxmCptTerm has a single concept, so this replaces any earlier one. The earlier concept
        // keeps the term in its own set.
        term.setConcept(this);
        return terms.add(term);
    }

    /**
     * Remove a term from the concept, and remove the concept from the concepts
     * the terms belongs to
     * 
     * @param term
     * @return true if the term was really removed
     */
    public boolean removeTerm(TxmSkosTerm term) {
        term.removeConcept(this);
        return terms.remove(term);
    }

    public String getForm() {
        // With no form, the name is rebuilt from the terms on each call. equals and hashCode use
        // the raw field, so every form-less concept compares equal to every other one.
        return form == null ? generateName() : form;
    }

    public void setForm(final String name) {
        form = name;
    }

    public boolean isEmpty() {
        return getNbTerms() == 0;
    }

    private String generateName() {
        final StringBuilder sb = new StringBuilder();
        boolean start = true;
        // Forms are joined with '_' in HashSet order, so terms "a" and "b" give either "a_b" or
        // "b_a". With no terms the result is "".
        for (final TxmTerm term : getTerms()) {
            if (start) {
                start = false;
            } else {
                sb.append('_');
            }
            sb.append(term.getForm());
        }
        return sb.toString();
    }

    public boolean hasTermWithForm(final String form) {
        for (final TxmTerm term : terms) {
            if (term.getForm().equals(form)) {
                return true;
            }
        }
        return false;
    }

    // A term is attested if and only if it is found in the corpus
    // Since the subcorpora were constructed from the the terms effectively
    // found
    // in the document,
    // one only needs to check whether the term belong to some subcorpus
    // (i.e
    // whether
    // its document count is > 0)

    public Set<TxmTerm> getAttestedTerms() {
        // A term counts as attested when its document count is above 0, as in the two methods that
        // follow.
        final Set<TxmTerm> attTerms = new HashSet<TxmTerm>();
        for (final TxmTerm term : terms) {
            if (term.getNbDocs() > 0) {
                attTerms.add(term);
            }
        }
        return attTerms;
    }

    public int getNbAttestedTerms() {
        int nbAttestedTerms = 0;
        for (final TxmTerm term : terms) {
            if (term.getNbDocs() > 0) {
                nbAttestedTerms++;
            }
        }
        return nbAttestedTerms;
    }

    public boolean hasAttestedTerms() {
        for (final TxmTerm term : terms) {
            if (term.getNbDocs() > 0) {
                return true;
            }
        }
        return false;
    }

    public int getNbRecursiveAttestedTerms() {
        // The count is computed once and then cached. resetRecursiveAttestedTerms has to be called
        // before values can be recomputed.
        if (nbRecursiveAttestedTerms < 0) {
            computeNbRecursiveAttestedTerms(new HashSet<TxmConcept>());
        }
        return nbRecursiveAttestedTerms;
    }

    public void computeNbRecursiveAttestedTerms(final Set<TxmConcept> visited) {
        if (visited.contains(this)) {
            return;
        }
        visited.add(this);
        // The total is this concept's own attested terms plus the recursive totals of its direct
        // specifics. A specific reachable along two paths is counted once per path.
        int nbRecursiveAttestedTerms = getNbAttestedTerms();
        for (final TxmGraphNode specific : getSpecifics()) {
            // Every specific has to be a TxmConcept, or this cast throws ClassCastException.
            final TxmConcept specificNode = (TxmConcept) specific;
            specificNode.computeNbRecursiveAttestedTerms(visited);
            nbRecursiveAttestedTerms += Math.max(0, specificNode.nbRecursiveAttestedTerms);
            // If the sum passes Integer.MAX_VALUE it goes negative, so it is clamped to
            // Integer.MAX_VALUE.
            if (nbRecursiveAttestedTerms < 0) { // overflow handling
                nbRecursiveAttestedTerms = Integer.MAX_VALUE;
            }
        }
        this.nbRecursiveAttestedTerms = nbRecursiveAttestedTerms;

    }

    public void resetRecursiveAttestedTerms() {
        nbRecursiveAttestedTerms = -1;
    }

    public Set<TxmTerm> getUnambiguousTerms() {
        final Set<TxmTerm> unambiguousTerms = new HashSet<TxmTerm>();
        for (final TxmTerm term : getTerms()) {
            // Terms attached to zero concepts or to exactly one concept count as unambiguous.
            if (term.getNbConcepts() < 2) {
                unambiguousTerms.add(term);
            }
        }
        return unambiguousTerms;
    }

    public int disambiguateTerms() {
        int nbTermsDisambiguated = 0;
        for (final TxmTerm term : terms) {
            if (term instanceof TxmSkosTerm) {
                final TxmSkosTerm skosTerm = (TxmSkosTerm) term;
                if (skosTerm.getNbConcepts() > 1) {
                    // term found in more than one sense
                    final Set<TxmConcept> unwantedSenses = new HashSet<TxmConcept>();
                    for (final TxmConcept sense : skosTerm.getConcepts()) {
                        if (!this.equals(sense)) {
                            unwantedSenses.add(sense);
                        }
                    }
                    for (final TxmConcept unwantedSense : unwantedSenses) {
                        unwantedSense.removeTerm(skosTerm);
                        // This counts removals, not terms. A term held by 3 concepts adds 2.
                        nbTermsDisambiguated++;
                    }
                }
            }
        }
        return nbTermsDisambiguated;
    }

    // Display utilities

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(form);
        sb.append('{');
        int i = 0;
        for (final TxmTerm term : terms) {
            if (i++ > 0) {
                sb.append(',');
            }
            sb.append(term.form);
            // Document counts of -1 or below are left out of the output.
            if (term.getNbDocs() > -1) {
                // debugging hack: print doc count for each term
                sb.append(' ');
                sb.append('(');
                sb.append(term.getNbDocs());
                sb.append(')');
            }
        }
        sb.append('}');
        return sb.toString();
    }

    public String toStringShowAttestedTerms() {
        final StringBuilder sb = new StringBuilder();
        sb.append(form);
        sb.append('{');
        int i = 0;
        for (final TxmTerm term : terms) {
            if (i++ > 0) {
                sb.append(',');
            }
            if (term.getNbDocs() > 0) {
                // debugging hack: mark attested terms
                sb.append(term.form.toUpperCase());
                sb.append(" (");
                sb.append(term.getNbDocs());
                sb.append(')');
            } else {
                sb.append(term.form);
            }
        }
        sb.append('}');
        return sb.toString();
    }

}
