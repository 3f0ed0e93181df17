/*
 * Emits one AQL view that counts rows of concepts.Final_Concepts whose typeName equals the
 * descriptor's type name; in interactive scoring it also lists the matched concepts in lower case.
 * The id and type come from the descriptor's Y bean, and the view name combines the type, id and
 * the incremented baseDescriptorId.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;

import java.util.ArrayList;
import java.util.List;

public class AQLTypeDescriptor extends AQLBaseDescriptor {
	
	public AQLTypeDescriptor(TaxonomyManager taxonomyManager, SPSSMLTypeDescriptorBean descriptor) {
		super(taxonomyManager, descriptor.getY().getId());
		type = descriptor.getY().getName();
		viewName = TaxonomyManager.createViewName("bd_type_" + type + "_" + id + "_" + baseDescriptorId++);
	}
	
	@Override
    public List<String> getAQLDefinition() {
		List<String> results = new ArrayList<String>();
		results.add("-- Descriptor: " + id + " Type: " + type);
		results.add("create view " + viewName);
		results.add("as");
		results.add("select Count(X.concept) as occ");
	    if (taxonomyManager.getScoringParameter().isInteractiveScoring()) {
	        results.add(", List(ToLowerCase(GetText(X.concept))) as match");
		}
	    results.add("from concepts.Final_Concepts X");
        // The comparison is on the raw typeName text, so it is case-sensitive.
        results.add("where Equals('" + TaxonomyManager.escapeColumn(type) + "', GetText(X.typeName))");
	    results.add(";");
	    results.add("-- output view " + viewName + ";");
	    
	    return results;
    }
	private String type;
}
