/*
 * Emits the AQL view for a TLA sequence: it counts rows of tla.Final_Tlas whose leading slots
 * match the sequence's children in order and whose remaining slots, up to five, are empty. Each
 * child becomes an AQLSlot that renders the test for its slot number. The view name is fixed at
 * construction from the bean id and the shared base-descriptor counter, and the view is tested
 * through the inherited getWhereClause.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AQLSequenceDescriptor extends AQLBaseDescriptor {

    /**
     * @see
     * com.ibm.spss.textanalytics.scoring.spsstoaqlconverter.AQLBaseDescriptor#getAQLDefinition()
     */
    @Override
    public List<String> getAQLDefinition() {
        List<String> results = new ArrayList<String>();
        results.add("-- TLA sequence: " + id);
        results.add("create view " + viewName);
        results.add("as");
        results.add("select Count(*) as occ");
        // In interactive scoring, the matched text of all five concept slots is listed through
        // udf.getTlaMatch.
        if(taxonomyManager.getScoringParameter().isInteractiveScoring())
            results
                .add(", List(udf.getTlaMatch(ToLowerCase(GetText(X.concept1)), ToLowerCase(GetText(X.concept2)),ToLowerCase(GetText(X.concept3)),ToLowerCase(GetText(X.concept4)),ToLowerCase(GetText(X.concept5)))) as match");
        results.add("from tla.Final_Tlas X");
        results.add("where");
        // Slots are numbered from 1; grouped children take the first numbers and single
        // descriptors follow, so this order fixes which tuple position each child must match.
        int numSlot = 1;
        Iterator<SPSSMLDescriptorsBean> itDescriptors = bean.getDescriptors().iterator();
        while (itDescriptors.hasNext()) {
            SPSSMLDescriptorsBean descriptor = itDescriptors.next();
            AQLSlot slot = new AQLSlot(taxonomyManager,  descriptor);
            // Only the first condition lacks the and prefix; two children give the slot 1 test,
            // then and followed by the slot 2 test.
            if (numSlot == 1)
                results.add(slot.getWhereClause(numSlot));
            else
                results.add("and " + slot.getWhereClause(numSlot));
            numSlot++;
        }
        Iterator<AbstractSPSSMLDescriptorBean> itDescripts = bean
                .getDescripts().iterator();
        while (itDescripts.hasNext()) {
            AbstractSPSSMLDescriptorBean descript = itDescripts.next();
            AQLSlot slot = new AQLSlot(taxonomyManager,  descript);
            if (numSlot == 1)
                results.add(slot.getWhereClause(numSlot));
            else
                results.add("and " + slot.getWhereClause(numSlot));
            numSlot++;
        }

        // remaining slots up to five must be empty
        for (; numSlot <= 5; numSlot++) {
            // With two children, slots 3 to 5 each get Null concept and type tests; with five or
            // more children, this loop adds nothing.
            results.add("and Equals(GetText(X.concept" + numSlot + "), 'Null') ");
            results.add("and Equals(GetText(X.type" + numSlot + "), 'Null') ");
        }
        results.add(";");
        return results;
    }

    /**
     *
     * @param taxonomyManager
     * @param bean
     */
    public AQLSequenceDescriptor(TaxonomyManager taxonomyManager, SPSSMLDescriptorsBean bean) {
        super(taxonomyManager, bean.getId());
        // The bean is kept and read only when the definition is generated, so the slots reflect
        // its children at that time.
        this.bean = bean;
        viewName = TaxonomyManager.createViewName("bd_sequence_" + bean.getId() + "_" + baseDescriptorId++);
    }

    private SPSSMLDescriptorsBean bean;
}
