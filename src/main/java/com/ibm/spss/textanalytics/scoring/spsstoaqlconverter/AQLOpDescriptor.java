/*
 * Interior node of the descriptor tree: it holds an operator string and the child descriptors
 * built from a grouped bean, and combines their where-clause fragments into one boolean AQL
 * expression. The constructor builds nested groups first and single descriptors after them, both
 * through AQLDescriptor.createAqlDescriptor. That order fixes the order in which children append
 * their views, and so the X aliases. getAQLDefinition only emits a comment line, since this node
 * defines no view of its own.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class AQLOpDescriptor extends AQLDescriptor {

    public List<String> getAQLDefinition() {
        List<String> results = new ArrayList<String>();
        results.add("-- Op: "+op+ " id: " + id);
        return results;
    }

    /**
     *
     * @see
     * com.ibm.spss.textanalytics.scoring.spsstoaqlconverter.AQLDescriptor#getWhereClause(java.util.List)
     */
    @Override
    public String getWhereClause(List<String> viewNames) {
        StringBuffer buffer = new StringBuffer();
        // An empty operator is handled like OR, but never gets the Or( wrapper, so several
        // children are only comma-joined.
        if(op.equalsIgnoreCase("OR") || op.length()==0) {
            // Or( is added only for two or more children; a single child passes through bare, e.g.
            // Not(Equals(X1.occ, 0)).
            if(op.equalsIgnoreCase("OR") && subDescriptors.size()>1) buffer.append("Or(\n");
            Iterator<AQLDescriptor> itDescriptors = subDescriptors.iterator();
            int ii = 0;
            while(itDescriptors.hasNext()){
                AQLDescriptor descriptor = itDescriptors.next();
                buffer.append(descriptor.getWhereClause(viewNames));
                if(ii!=subDescriptors.size()-1) buffer.append(",\n");
                ii++;
            }
            if(op.equalsIgnoreCase("OR") && subDescriptors.size()>1) {
                buffer.append("\n" + ")");
            }
        } else if(op.equalsIgnoreCase("AND")){
            Iterator<AQLDescriptor> itDescriptors = subDescriptors.iterator();
            int ii = 0;
            while(itDescriptors.hasNext()){
                AQLDescriptor descriptor = itDescriptors.next();
                buffer.append(descriptor.getWhereClause(viewNames));
                // AND children are joined with an infix " and " rather than a function call, e.g.
                // A and B.
                if(ii!=subDescriptors.size()-1) buffer.append(" and ");
                ii++;
            }
        } else if(op.equalsIgnoreCase("NOT")){
            // Every child's fragment is appended back to back, with no separator, inside one Not(.
            buffer.append("Not(");
            Iterator<AQLDescriptor> itDescriptors = subDescriptors.iterator();
            while(itDescriptors.hasNext()){
                AQLDescriptor descriptor = itDescriptors.next();
                buffer.append(descriptor.getWhereClause(viewNames));
            }
            buffer.append(")");
        }
        // Any operator other than OR, AND, NOT or empty returns an empty string.
        return buffer.toString();
    }

    /**
     * Children whose factory result is null, such as empty operators or TL groups with TLA off,
     * are left out.
     */
    AQLOpDescriptor(TaxonomyManager taxonomyManager, SPSSMLDescriptorsBean bean) {
        super(bean.getId());
        op = bean.getOp();
        Iterator<SPSSMLDescriptorsBean> itDescriptors = bean.getDescriptors().iterator();
        while(itDescriptors.hasNext()){
            SPSSMLDescriptorsBean descriptor = itDescriptors.next();
            AQLDescriptor aqlDescriptor = createAqlDescriptor(taxonomyManager, descriptor);
            if(aqlDescriptor!=null) {
                subDescriptors.add(aqlDescriptor);
            }
        }
        Iterator<AbstractSPSSMLDescriptorBean> itDescripts = bean.getDescripts().iterator();
        while(itDescripts.hasNext()){
            AbstractSPSSMLDescriptorBean descript = itDescripts.next();
            AQLDescriptor aqlDescriptor = createAqlDescriptor(taxonomyManager, descript);
            if(aqlDescriptor!=null) {
                subDescriptors.add(aqlDescriptor);
            }

        }
    }

    /**
     * Kept in construction order and never holds null entries.
     */
    private Vector<AQLDescriptor> subDescriptors = new Vector<AQLDescriptor>();
    private String op;


    public boolean isEmpty() {
        return subDescriptors.isEmpty();
    }
}
