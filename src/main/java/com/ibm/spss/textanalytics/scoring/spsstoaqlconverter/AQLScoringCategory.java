/*
 * Builds one scoring target per category from a parsed category bean, and recurses into its
 * subcategories. Each rule in the category's descriptor groups becomes an
 * AQLScoringTargetDescriptor, which is registered with the taxonomy manager and kept in subTargets
 * when it produced at least one descriptor. Each subcategory is built completely first. Depending
 * on the scoring parameters, it is then registered as a target of its own, dropped, or merged into
 * this category's subTargets. Names are slash-joined paths from the root, and the selection check
 * uses them.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.ibm.spss.textanalytics.scoring.SPSSScoringParameter;
import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AQLScoringCategory extends AQLTarget {
    AQLScoringCategory(TaxonomyManager taxonomyManager,
            String parentName, int level, SPSSMLCategoryBean category) {
        this.taxonomyManager = taxonomyManager;
        this.level = level;
        id = category.getId();
        // Top-level categories receive an empty parent name; otherwise the path grows, e.g. parent
        // A and category B give A/B.
        if(parentName.length()==0) {
            name = category.getName();
        } else {
            name = parentName+"/"+category.getName();
        }
        TaxonomyManager.getLogger().debug("Load Category: " + name);
        // The shared targetId counter is post-incremented, so two categories with the same name
        // and id still get distinct view names.
        viewName = TaxonomyManager.createViewName("category_" + name + "_" + category.getId() + "_" + targetId++);
        SPSSScoringParameter scoringParameter = taxonomyManager.getScoringParameter();

        Iterator<SPSSMLDescriptorsBean> itDescriptorss = category
                .getDescriptorss().iterator();
        while (itDescriptorss.hasNext()) {
            SPSSMLDescriptorsBean descriptors = itDescriptorss.next();

            // Readable descriptor texts are matched to rules by position; when the list is null or
            // shorter, the rule gets an empty string.
            ArrayList<String> lDescs = descriptors.getDescriptorsList(false);
            Iterator<Object> ruleOrderIterator = descriptors.getRuleOrder().iterator();
            int ii=0;
            while (ruleOrderIterator.hasNext()) {
                Object o = ruleOrderIterator.next();
                String readableDescriptor = "";
                if(lDescs!=null && ii<lDescs.size()) readableDescriptor = lDescs.get(ii);
                if(o!=null){

                    // Single descriptor beans use the constructor that also takes the group's id;
                    // any other non-null rule is cast to a grouped bean.
                    if(o instanceof AbstractSPSSMLDescriptorBean) {
                        AbstractSPSSMLDescriptorBean descript = (AbstractSPSSMLDescriptorBean)o;
                        AQLScoringTargetDescriptor aqlTargetDescriptor = new AQLScoringTargetDescriptor(taxonomyManager,
                                name, descriptors.getId(), readableDescriptor, descript);
                        // Rules that produced no descriptor, such as an empty operator or a TL
                        // group with TLA off, are neither registered nor kept.
                        if (aqlTargetDescriptor.getNbDescriptors() !=0) {
                            taxonomyManager.addTarget(aqlTargetDescriptor);
                            subTargets.add(aqlTargetDescriptor);
                        }
                    } else {
                        SPSSMLDescriptorsBean descriptor = (SPSSMLDescriptorsBean)o;
                        AQLScoringTargetDescriptor aqlTargetDescriptor = new AQLScoringTargetDescriptor(
                                taxonomyManager, name, readableDescriptor, descriptor);
                        if (aqlTargetDescriptor.getNbDescriptors() !=0) {
                            taxonomyManager.addTarget(aqlTargetDescriptor);
                            subTargets.add(aqlTargetDescriptor);
                        }
                    }
                }
                // ii advances for null rules too, which keeps the rules aligned with their
                // readable texts.
                ii++;
            }
        }
        Iterator<SPSSMLCategoryBean> itCategories = category.getCategorys()
                .iterator();
        while (itCategories.hasNext()) {
            SPSSMLCategoryBean subCategory = itCategories.next();
            // The recursive call has already registered the subcategory's own rule targets before
            // its fate here is decided.
            AQLScoringCategory aqlCategory = new AQLScoringCategory(taxonomyManager, name, level + 1,
                    subCategory);
            // Subcategories without any targets are ignored completely.
            if(aqlCategory.getSubTargets().size()==0) continue;
            // A selected subcategory becomes a target of its own, and its rules stay out of this
            // category.
            if(scoringParameter.isSelectedCategory(aqlCategory.getName())){
                TaxonomyManager.getLogger().debug("Add target category: " +aqlCategory.getName()+ " Nb descriptors: " +aqlCategory.getSubTargets().size());
                taxonomyManager.addTarget(aqlCategory);
            } else if(scoringParameter.isInteractiveScoring() || !scoringParameter.isCategoryModel() || scoringParameter.ignoreExcludedSubcategoriesDescriptors()){
            // subcategory descriptors are not added to this category
            } else {
                // Otherwise, outside interactive scoring, in a category model that does not ignore
                // excluded subcategories, the subcategory's targets are folded into this
                // category's subTargets.
                Iterator<AQLTarget> it = aqlCategory.getSubTargets().iterator();
                while(it.hasNext()) subTargets.add(it.next());
            }
        }
    }

    private TaxonomyManager taxonomyManager;
    private int level;
    private String name;
    private String id;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Holds rule targets in rule order, followed by any targets merged in from subcategories.
     */
    private List<AQLTarget> subTargets = new ArrayList<AQLTarget>();

    /**
     * @return the subTargets
     */
    public List<AQLTarget> getSubTargets() {
        return subTargets;
    }

}
