/*
 * Generates AQL views that detect a TLA descriptor in tla.Final_Tlas. getAQLDefinition emits one
 * "_slotN" view per slot: one per child for an AND group (getDescriptors first, then
 * getDescripts), otherwise a single slot built from the whole bean. It then emits a "_slots" view
 * that joins the slot views on equal pattern_val, and a final view counting the joined rows. Each
 * slot's predicate comes from AQLSlot and is replicated over the five concept columns. Exactly one
 * of bean and abstractBean is set, depending on which constructor ran.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AQLTlaDescriptor extends AQLBaseDescriptor {
	
	public AQLTlaDescriptor(TaxonomyManager taxonomyManager, SPSSMLDescriptorsBean descriptor) {
		super(taxonomyManager, descriptor.getId());
		bean = descriptor;
		// Appends the current baseDescriptorId and increments it, giving each constructed
		// descriptor a new suffix.
		viewName = TaxonomyManager.createViewName("bd_tla_" + descriptor.getId() + "_" + baseDescriptorId++);
	}

	public AQLTlaDescriptor(TaxonomyManager taxonomyManager, AbstractSPSSMLDescriptorBean descriptor) {
		// An abstract descriptor has no group id, so "0" is passed and the view name omits any id.
		super(taxonomyManager, "0");
		abstractBean = descriptor;
		viewName = TaxonomyManager.createViewName("bd_tla_" + baseDescriptorId++);
	}

	
	@Override
    public List<String> getAQLDefinition() {
		List<String> results = new ArrayList<String>();
		results.add("-- TLA: " + viewName);

		// Next slot number to assign. After the branches it is one past the last slot, so the slot
		// count is numSlot - 1.
		int numSlot = 1;
		if (bean != null) {
			// Only AND splits the group into separate slots; OR and NOT groups become one slot
			// whose predicate AQLSlot builds.
			if (bean.getOp().equalsIgnoreCase("AND")) {
				Iterator<SPSSMLDescriptorsBean> itDescriptors = bean.getDescriptors().iterator();
				while (itDescriptors.hasNext()) {
            		SPSSMLDescriptorsBean descriptor = itDescriptors.next();
            		AQLSlot slot = new AQLSlot(taxonomyManager, descriptor);
            		Iterator<String> itResults = getSlotViewAQLDefinition(slot, numSlot).iterator();
            		while (itResults.hasNext()) {
            			results.add(itResults.next());
            		}
					results.add("");
            		numSlot += 1;
            	}
				Iterator<AbstractSPSSMLDescriptorBean> itDescripts = bean.getDescripts().iterator();
				while (itDescripts.hasNext()) {
					AbstractSPSSMLDescriptorBean descript = itDescripts.next();
					AQLSlot slot = new AQLSlot(taxonomyManager, descript);
            		Iterator<String> itResults = getSlotViewAQLDefinition(slot, numSlot).iterator();
            		while (itResults.hasNext()) {
            			results.add(itResults.next());
            		}
					results.add("");
            		numSlot += 1;
				}
			}
			else { // One slot TLA
				AQLSlot slot = new AQLSlot(taxonomyManager, bean);
        		Iterator<String> itResults = getSlotViewAQLDefinition(slot, numSlot).iterator();
        		while (itResults.hasNext()) {
        			results.add(itResults.next());
        		}
				results.add("");
        		numSlot += 1;
			}
		}
		else if (abstractBean != null) { // One slot TLA
			AQLSlot slot = new AQLSlot(taxonomyManager, abstractBean);
    		Iterator<String> itResults = getSlotViewAQLDefinition(slot, numSlot).iterator();
    		while (itResults.hasNext()) {
    			results.add(itResults.next());
    		}
			results.add("");
    		numSlot += 1;
		}
		
		// Create slot
		results.add("create view " + viewName + "_slots");
		results.add("as");
		results.add("select X1.pattern_val");
		// In interactive scoring the five concept columns are taken from X1 only, for use by the
		// match list below.
		if (taxonomyManager.getScoringParameter().isInteractiveScoring()) {
	        results.add(", X1.concept1 as concept1, X1.concept2 as concept2, X1.concept3 as concept3, X1.concept4 as concept4, X1.concept5 as concept5");
		}
	    
		String from = "from ";
		// For numSlot = 4 this builds "from V_slot1 X1, V_slot2 X2, V_slot3 X3".
		for (int ii = 1; ii < numSlot; ii++) {
			from += viewName + "_slot" + ii + " X" + ii;
			if (ii < numSlot - 1)
				from += ", ";
		}
		results.add(from);
		
		// With three slots this gives "where Equals(GetText(X1.pattern_val),
		// GetText(X2.pattern_val)) and Equals(GetText(X1.pattern_val), GetText(X3.pattern_val))",
		// so every slot must match the same TLA pattern.
		if (numSlot > 2) { // If not one slot TLA, add Where clause between slots
			String whereClause = "where ";
			for (int ii = 2; ii < numSlot; ii++) {
				whereClause += "Equals(GetText(X1.pattern_val), GetText(X"+ii+".pattern_val))";
				if (ii < numSlot-1)
					whereClause += " and ";
			}
			results.add(whereClause);	
		}
		// Collapses rows sharing a pattern_val into one, so each pattern is counted once by the
		// view below.
		results.add("consolidate on X1.pattern_val");
	    results.add(";");
	    results.add("-- output " + viewName + "_slots;");
	    results.add("");
	    
	    // Get the match
	    results.add("create view " + viewName);
	    results.add("as");
	    results.add("select Count(*) as occ");
	    if (taxonomyManager.getScoringParameter().isInteractiveScoring()) {
	        results.add(", List(udf.getTlaMatch(ToLowerCase(GetText(X.concept1)), ToLowerCase(GetText(X.concept2)),ToLowerCase(GetText(X.concept3)),ToLowerCase(GetText(X.concept4)),ToLowerCase(GetText(X.concept5)))) as match");
		}
	    // The alias X is added only in interactive scoring, where the match expression refers to
	    // X.concept1..5.
	    results.add(" from " + viewName + "_slots" + (taxonomyManager.getScoringParameter().isInteractiveScoring() ? " X" : ""));
	    results.add(";");
	    results.add("-- output " + viewName);
	    results.add("");	
	    return results;
    }
	
    /**
     * Requests the predicate with the "<Slot>" placeholder and writes five copies of it,
     * substituting 1 through 5. For a term 'a' in the Or case, the lines are "where Or (", then
     * Equals('a', ToLowerCase(GetText(X.concept1))), through concept5, then ");".
     */
    private List<String> getSlotViewAQLDefinition(AQLSlot slot, int numSlot) {
		List<String> results = new ArrayList<String>();
		results.add("create view " + viewName + "_slot" + numSlot);
		results.add("as");
		results.add("select * from tla.Final_Tlas X");
		if (slot.isNotOperator()) { // not: must hold for all five concept columns
			results.add("where ");
			String whereClause = slot.getWhereClause(-1);
			for (int ii = 1; ii <= 5; ii++) {
				String sII = Integer.toString(ii);
				if (ii < 5)
					results.add(whereClause.replace("<Slot>", sII) + " and ");
				else
					results.add(whereClause.replace("<Slot>", sII));
			}
			results.add(";");
		}
		else { // must hold for any of the five concept columns
			results.add("where Or (");
			String whereClause = slot.getWhereClause(-1);
			for (int ii = 1; ii <= 5; ii++) {
				String sII = Integer.toString(ii);
				if (ii < 5)
					results.add(whereClause.replace("<Slot>", sII) + ",");
				else
					results.add(whereClause.replace("<Slot>", sII));
			}
			results.add(");");
		}
		return results;
    }
	
    /**
     * Set only by the group constructor; when it is set, getAQLDefinition ignores abstractBean.
     */
    private SPSSMLDescriptorsBean bean = null;
    private AbstractSPSSMLDescriptorBean abstractBean = null;
}
