/*
 * Base for leaf descriptors that each own one generated view, held in viewName and set by subclass
 * constructors, and turn into a test on that view's occ count; getWhereClause also records the
 * view so the caller can alias views by position.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import java.util.List;

public class AQLBaseDescriptor extends AQLDescriptor {
    public List<String> getAQLDefinition() {
        return null;
    }

    public String getViewName() {
        return viewName;
    }

    /**
     *
     * @see
     * com.ibm.spss.textanalytics.scoring.spsstoaqlconverter.AQLDescriptor#getWhereClause(java.util.List)
     */
    @Override
    public String getWhereClause(List<String> viewNames) {
        StringBuffer buffer = new StringBuffer();
        // The alias number is the list size plus one, taken before this view is appended, so the X
        // numbers follow list order: with two views already listed, this yields X3 and adds its
        // view as the third entry.
        int ii = viewNames.size() + 1;
        buffer.append("Not(Equals(X");
        buffer.append(ii);
        buffer.append(".occ, 0))");
        viewNames.add(viewName);
        return buffer.toString();
    }

    /**
     * Shared by every subclass; the concept and sequence constructors post-increment it so their
     * view names stay distinct.
     */
    protected static int baseDescriptorId = 1;
    protected String viewName;

    public AQLBaseDescriptor(TaxonomyManager taxonomyManager, String id) {
        super(id);
        this.taxonomyManager = taxonomyManager;
    }

    protected TaxonomyManager taxonomyManager;

}
