/*
 * Root of the descriptor tree that turns parsed descriptor beans into AQL where-clause fragments.
 * The two createAqlDescriptor factories pick the concrete class. Single descriptor beans become
 * concept, type or wildcard leaves. Grouped beans become either TLA leaves or an operator node,
 * which calls back into these factories for its children. Each leaf created here is registered
 * with the taxonomy manager through addBaseDescriptor, so its view definition can be emitted apart
 * from the where clause that refers to it.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLWildCardDescriptorBean;

import java.util.Iterator;
import java.util.List;

public class AQLDescriptor {
    /**
     * The default yields null; subclasses override it to return their fragment and append the
     * views they reference.
     */
    public String getWhereClause(List<String> viewNames) {
        return null;
    }

    public AQLDescriptor(String id) {
        this.id = id;
    }

    protected String id;

    public String getId() {
        return id;
    }

    /**
     * Returns null and registers nothing for bean types other than the three handled; the cast
     * requires each of the three leaf classes to be an AQLBaseDescriptor.
     */
    public static AQLDescriptor createAqlDescriptor(TaxonomyManager taxonomyManager, AbstractSPSSMLDescriptorBean descriptor) {
        AQLDescriptor aqlDescriptor = null;
        if (descriptor instanceof SPSSMLTypeDescriptorBean) {
            aqlDescriptor = new AQLTypeDescriptor(taxonomyManager,
                    (SPSSMLTypeDescriptorBean) descriptor);
        } else if (descriptor instanceof SPSSMLTermDescriptorBean) {
            aqlDescriptor = new AQLConceptDescriptor(taxonomyManager,
                    (SPSSMLTermDescriptorBean) descriptor);
        } else if (descriptor instanceof SPSSMLWildCardDescriptorBean) {
            aqlDescriptor = new AQLWildCardConceptDescriptor(taxonomyManager,
                    (SPSSMLWildCardDescriptorBean) descriptor);
        } else {
            TaxonomyManager.getLogger().info(
                    "AQLDescriptor class not managed: "
                            + descriptor.getClass().getName());
        }
        if (aqlDescriptor != null) {
            taxonomyManager.addBaseDescriptor((AQLBaseDescriptor) aqlDescriptor);
        }
        return aqlDescriptor;
    }

    public static AQLDescriptor createAqlDescriptor(TaxonomyManager taxonomyManager, SPSSMLDescriptorsBean descriptor) {
        AQLDescriptor aqlDescriptor = null;
      // A TL group yields one registered leaf per child: a SEQUENCE child becomes a sequence
      // descriptor, while other grouped children and all single descriptors become TLA
      // descriptors.
      if(descriptor.getOp().equalsIgnoreCase("TL")) {
          // When applyTLA is false, nothing is built or registered and null is returned.
          if(taxonomyManager.applyTLA()){
            Iterator<SPSSMLDescriptorsBean> itDescriptors = descriptor
                    .getDescriptors().iterator();
            while (itDescriptors.hasNext()) {
                SPSSMLDescriptorsBean desc = itDescriptors
                        .next();
                if(desc.getOp().equalsIgnoreCase("SEQUENCE")) {
                    aqlDescriptor = new AQLSequenceDescriptor(taxonomyManager, desc);
                } else {
                    aqlDescriptor = new AQLTlaDescriptor(taxonomyManager, desc);
                }
                if (aqlDescriptor != null) {
                    taxonomyManager.addBaseDescriptor((AQLBaseDescriptor) aqlDescriptor);
                }
            }
            Iterator<AbstractSPSSMLDescriptorBean> itDescripts = descriptor
                    .getDescripts().iterator();
            while (itDescripts.hasNext()) {
                AbstractSPSSMLDescriptorBean descript = itDescripts
                        .next();
                aqlDescriptor = new AQLTlaDescriptor(taxonomyManager, descript);
                if (aqlDescriptor != null) {
                    taxonomyManager.addBaseDescriptor((AQLBaseDescriptor) aqlDescriptor);
                }

            }
          }
        } else {
            // Any operator other than TL builds an operator node, which recursively creates its
            // children.
            aqlDescriptor = new AQLOpDescriptor(taxonomyManager, descriptor);
            // Operator nodes with no surviving children are turned into null, so callers skip
            // them.
            if(((AQLOpDescriptor)aqlDescriptor).isEmpty()) aqlDescriptor = null;
        }
        // For a TL group this is only the last leaf created, or null if the group had no children;
        // the earlier leaves are registered but not returned.
        return aqlDescriptor;
    }
}
