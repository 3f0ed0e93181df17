/*
 * Generates an AQL view that counts occurrences of one concept in concepts.Final_Concepts by
 * comparing lowercased concept text against the descriptor's term, or against any of its
 * lead/follow terms when the taxonomy manager supplies them. The constructor fixes the id, the
 * concept text and a unique view name. getAQLDefinition then emits the view lines, and the
 * inherited getWhereClause tests the resulting count.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;

import java.util.ArrayList;
import java.util.List;

public class AQLConceptDescriptor extends AQLBaseDescriptor {

    /**
     *
     * @see
     * com.ibm.spss.textanalytics.scoring.spsstoaqlconverter.AQLBaseDescriptor#getAQLDefinition()
     */
    @Override
    public List<String> getAQLDefinition() {
        List<String> results = new ArrayList<String>();
        results.add("-- Descriptor: " + id + " Concept: " + concept);
        results.add("create view " + viewName);
        results.add("as");
        results.add("select Count(X.concept) as occ");
        // In interactive scoring the view also lists the matched lowercased texts as match.
        if(taxonomyManager.getScoringParameter().isInteractiveScoring()) results.add(", List(ToLowerCase(GetText(X.concept))) as match");
        results.add("from concepts.Final_Concepts X");
        ArrayList<String> lLeadFollowTerms = taxonomyManager.getLeadFollowTerms(concept);
        // With no lead/follow list, a single equality test on the concept itself is emitted.
        if(lLeadFollowTerms==null) {
            results.add("where Equals('" + TaxonomyManager.escapeColumn(concept) + "', ToLowerCase(GetText(X.concept)))");
        } else {
            results.add("where Or(");
            int ii = 1;
            for(String s : lLeadFollowTerms) {
                // Every term but the last gets a trailing comma so Or( receives a proper argument
                // list; terms a and b give Equals('a', ...), then Equals('b', ...).
                if(ii<lLeadFollowTerms.size())
                    results.add("\tEquals('" + TaxonomyManager.escapeColumn(s) + "', ToLowerCase(GetText(X.concept)))" + ",");
                else results.add("\tEquals('" + TaxonomyManager.escapeColumn(s) + "', ToLowerCase(GetText(X.concept)))");
                ii++;
            }
            results.add(")");
        }

        results.add(";");
        results.add("-- output view " + viewName + ";");
        return results;
    }

    public AQLConceptDescriptor(TaxonomyManager taxonomyManager, SPSSMLTermDescriptorBean bean) {
        // A bean without a term reference still builds, with "Unreferenced" as both its id and its
        // concept.
        super(taxonomyManager, (bean.getT()!=null ? bean.getT().getId():"Unreferenced"));
        concept = (bean.getT()!=null ? bean.getT().getF():"Unreferenced");
        // The post-increment of the shared counter keeps view names distinct even when two
        // descriptors share an id.
        viewName = TaxonomyManager.createViewName("bd_concept_" + id + "_" + baseDescriptorId++);
    }

    private String concept;
}
