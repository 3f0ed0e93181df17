/*
 * Keeps TxmConcept nodes looked up by name, creating them on demand, and recomputes every
 * concept's cached count of attested terms, summed over its specifics, in one pass.
 */
package com.qualara.tex.catbuilder.old;

import java.util.HashSet;
import java.util.Set;

public class TxmConcepts extends TxmGraph<TxmConcept> {

    public TxmConcept getOrCreate(String name) {
        TxmConcept cpt = get(name);
        if (cpt == null) {
            cpt = create(name);
        }
        return cpt;
    }

    public TxmConcept create(final String name) {
        final TxmConcept cpt = new TxmConcept(name);
        add(cpt);
        return cpt;
    }

    public void computeNbRecursiveAttestedTerms() {
        resetNbRecursiveAttestedTerms();
        // One visited set is shared across the loop, so a concept already reached as a specific of
        // an earlier concept keeps that count and is not recomputed.
        final Set<TxmConcept> visited = new HashSet<TxmConcept>();
        for (final TxmConcept concept : nodeList) {
            concept.computeNbRecursiveAttestedTerms(visited);
        }
    }

    private void resetNbRecursiveAttestedTerms() {
        for (final TxmConcept concept : nodeList) {
            concept.resetRecursiveAttestedTerms();
        }
    }

}
