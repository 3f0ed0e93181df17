/*
 * Wraps one category rule as a scoring target. Its constructors derive a name, readable text and
 * view name, then build at most one AQL descriptor through AQLDescriptor.createAqlDescriptor.
 * getWhereClause combines the descriptors' fragments into one condition, and getNbDescriptors
 * tells the owning category whether the rule produced anything. One constructor handles grouped
 * rules and the other handles single descriptor beans, and each calls the matching
 * createSubDescriptors overload.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLWildCardDescriptorBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AQLScoringTargetDescriptor extends AQLTarget {

    public String getName() {
        return name;
    }

    private String descs = "";

    /**
     * @return the descriptor
     */
    public String getDescs() {
        return descs;
    }

    /**
     * Returns 0 or 1, since each constructor adds at most one descriptor.
     */
    public int getNbDescriptors() {
        return descriptors.size();
    }

    /**
     * Descriptors receive the caller's viewNames list and append their views to it, so the X
     * numbers in the fragment index that list.
     */
    public String getWhereClause(List<String> viewNames) {
        StringBuffer buffer = new StringBuffer();
        // Or( is used only with several descriptors; a single one is returned bare, and none gives
        // an empty string.
        if(descriptors.size()>1) buffer.append("Or(\n");
        Iterator<AQLDescriptor> itDescriptors = descriptors.iterator();
        int ii = 0;
        while (itDescriptors.hasNext()) {
            AQLDescriptor descriptor = itDescriptors.next();
            buffer.append(descriptor.getWhereClause(viewNames));
            // Commas separate entries, with none after the last.
            if (ii != descriptors.size() - 1)
                buffer.append(",");
            ii++;
        }
        if(descriptors.size()>1) buffer.append(")");
        return buffer.toString();
    }

    private List<AQLDescriptor> descriptors = new ArrayList<AQLDescriptor>();

    private TaxonomyManager taxonomyManager;
    private String name;
    public AQLScoringTargetDescriptor(TaxonomyManager taxonomyManager,
            String parentName, String readableDescriptor, SPSSMLDescriptorsBean descriptor) {
        this.taxonomyManager = taxonomyManager;
        // Grouped rules are named parentName/groupId.
        name = parentName + "/" + descriptor.getId();
        // The readable text from the category's list wins; the bean's own text is used only when
        // that is empty.
        if(!readableDescriptor.isEmpty()) descs = readableDescriptor;
        else descs = descriptor.getDescs();
        // The counter suffix keeps view names distinct even for repeated group ids.
        viewName = TaxonomyManager.createViewName("target_desc_ "
                + descriptor.getId() + "_" + targetId++);
        createSubDescriptors(descriptor);
    }

    public AQLScoringTargetDescriptor(TaxonomyManager taxonomyManager,
            String parentName, String id, String readableDescriptor, AbstractSPSSMLDescriptorBean descriptor) {
        this.taxonomyManager = taxonomyManager;
        // The name joins the given id with the type's id, the term's id or the wildcard's fields;
        // any other bean kind just uses the id.
        if (descriptor instanceof SPSSMLTypeDescriptorBean) {
            name = id + "/"
                    + ((SPSSMLTypeDescriptorBean) descriptor).getY()
                            .getId();
        } else if (descriptor instanceof SPSSMLTermDescriptorBean) {
            // A term without a reference is named id/Unreferenced and only logged at debug level;
            // it is still converted.
            if (((SPSSMLTermDescriptorBean) descriptor).getT()==null) {
                SPSSMLTermDescriptorBean termDescriptor = ((SPSSMLTermDescriptorBean) descriptor);
                name = id + "/"
                        + "Unreferenced";
                TaxonomyManager.getLogger().debug("Error adding descriptor: "+readableDescriptor+ " in category: " + name);
            } else {
                name = id + "/"
                        + ((SPSSMLTermDescriptorBean) descriptor).getT()
                                .getId();
            }
        } else if (descriptor instanceof SPSSMLWildCardDescriptorBean) {
            SPSSMLWildCardDescriptorBean wcDescriptor = ((SPSSMLWildCardDescriptorBean) descriptor);
            // Wildcard names append the pattern and both star fields, as id/S_A_AStar_W_WStar.
            name = id + "/" + wcDescriptor.getS() + "_A_" + wcDescriptor.getAStar() + "_W_" + wcDescriptor.getWStar();
        } else {
            TaxonomyManager.getLogger().info(
                    "AQLScoringTargetDescriptor class not managed: "
                            + descriptor.getClass().getName());
            name = id;
        }
        descs = readableDescriptor;
        // This view name comes from name alone, with no counter suffix.
        viewName = TaxonomyManager.createViewName("target_desc_ "
                + name);
        createSubDescriptors(descriptor);
    }

    /**
     * A null factory result, for an unhandled bean type, leaves descriptors empty.
     */
    private void createSubDescriptors(AbstractSPSSMLDescriptorBean descriptor) {
        AQLDescriptor aqlDescriptor = AQLDescriptor.createAqlDescriptor(taxonomyManager,
                descriptor);
        if (aqlDescriptor != null) {
            descriptors.add(aqlDescriptor);
        }
    }

    /**
     * A null factory result, for a TL group with TLA off or no children, or for an operator with
     * no children, leaves descriptors empty.
     */
    private void createSubDescriptors(SPSSMLDescriptorsBean descriptor) {
        AQLDescriptor aqlDescriptor = AQLDescriptor.createAqlDescriptor(taxonomyManager,
                descriptor);
        if (aqlDescriptor != null) {
            descriptors.add(aqlDescriptor);
        }
    }

}
