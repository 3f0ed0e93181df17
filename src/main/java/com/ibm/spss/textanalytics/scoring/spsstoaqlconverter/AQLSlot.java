/*
 * AQLSlot turns one SPSSML descriptor bean into an AQL predicate string that tests a concept or
 * type column of the row aliased X. getWhereClause dispatches on the bean's runtime class. Term
 * and wildcard beans expand into an Or of Equals tests over taxonomy lead/follow terms, and OR/NOT
 * group beans recurse into their children with the same slot number. Passing -1 emits a "<Slot>"
 * placeholder, which the caller replaces with each column number afterwards. isNotOperator tells
 * the caller whether the copies of that predicate must be joined with "and" rather than Or.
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

// class AQLSlot
// ===========================================================
// this class represents the slot of a TLA.
public class AQLSlot {
	private TaxonomyManager taxonomyManager;
	/**
	 * Can be any descriptor class; a class not handled in getWhereClause is only logged and
	 * produces an empty predicate.
	 */
	private Object bean = null;
	
	AQLSlot (TaxonomyManager taxonomyManager, Object bean) {
		this.taxonomyManager = taxonomyManager;
		this.bean = bean;
	}
	
	/* return true only if the descriptor represents the NOT operator */
	public Boolean isNotOperator() {
		// Only group beans carry an operator, so term, type and wildcard beans always report false
		// here.
		if (bean instanceof SPSSMLDescriptorsBean){
			SPSSMLDescriptorsBean descriptors = (SPSSMLDescriptorsBean) bean;
            String op = descriptors.getOp();
			if (op.equalsIgnoreCase("NOT"))
				return true;
		}
		return false;
	}
	
	public String getWhereClause (int slot) {
		return getWhereClause(slot, bean);
	}
	
	/**
	 * Takes the bean explicitly so that group members recursing through here share the caller's
	 * slot number or placeholder.
	 */
	public String getWhereClause (int slot, Object bean)  {		
		StringBuffer buffer = new StringBuffer();
		String sSlot;

		// Only -1 selects the placeholder; any other value, including 0, is written as a number.
		if (slot == -1)
			sSlot = "<Slot>"; // placeholder, replaced later by the concept column number
		else
			sSlot = Integer.toString(slot);
		
		if (bean instanceof SPSSMLTermDescriptorBean) {
			/* 
			 * ex: Equals('a', ToLowerCase(GetText(X.concept1)))
			 */
			String concept = 
				(((SPSSMLTermDescriptorBean) bean).getT() != null ? ((SPSSMLTermDescriptorBean) bean).getT().getF() : "Unreferenced");
			// A null list means the concept has no lead/follow expansion, so a single Equals is
			// emitted. A term bean with no T reference is looked up and matched as the literal
			// "Unreferenced".
			ArrayList<String> lLeadFollowTerms = taxonomyManager.getLeadFollowTerms(concept);
			if (lLeadFollowTerms == null)
				buffer.append("Equals('" + TaxonomyManager.escapeColumn(concept)+"', ToLowerCase(GetText(X.concept"+sSlot+")))");
			else {
				// For terms [a, b] this yields " Or(Equals('a',
				// ToLowerCase(GetText(X.concept<Slot>))), Equals('b', ...))", with a leading space
				// that only this branch produces.
				buffer.append(" Or(");
				int ii = 1;
				for (String s : lLeadFollowTerms) {
					// ii is the 1-based position, so every term except the last is followed by ",
					// ".
					if (ii < lLeadFollowTerms.size())
						buffer.append("Equals('" + TaxonomyManager.escapeColumn(s) +"', ToLowerCase(GetText(X.concept"+sSlot+"))), ");
					else
						buffer.append("Equals('" + TaxonomyManager.escapeColumn(s) +"', ToLowerCase(GetText(X.concept"+sSlot+")))");
					ii += 1;
				}
				buffer.append(")");
			}
		}
		else if (bean instanceof SPSSMLTypeDescriptorBean) {
			// The type name is compared to the raw type column text without lowercasing, unlike
			// the concept tests.
			buffer.append("Equals(GetText(X.type"+sSlot+"), '"+ TaxonomyManager.escapeColumn(((SPSSMLTypeDescriptorBean) bean).getY().getName()) +"')");
		}
		else if (bean instanceof SPSSMLWildCardDescriptorBean) {
			SPSSMLWildCardDescriptorBean wcBean = (SPSSMLWildCardDescriptorBean) bean;
			ArrayList<String> lWildCardLeadFollowTerms = AQLWildCardConceptDescriptor.getWildCardLeadFollowTerms(taxonomyManager, wcBean.getS(), wcBean.getAStar(), wcBean.getWStar());
			// The wildcard expansion returns an empty list, not null, when no lead term matches;
			// the wildcard's literal string is then compared instead.
			if (lWildCardLeadFollowTerms.size() == 0)
				buffer.append("Equals('" + TaxonomyManager.escapeColumn(wcBean.getS()) +"', ToLowerCase(GetText(X.concept"+sSlot+")))");
			else {
				buffer.append("Or(");
				int ii = 1;
				for (String s : lWildCardLeadFollowTerms) {
					if (ii < lWildCardLeadFollowTerms.size())
						buffer.append("Equals('" + TaxonomyManager.escapeColumn(s)+"', ToLowerCase(GetText(X.concept"+sSlot+"))),");
					else
						buffer.append("Equals('" + TaxonomyManager.escapeColumn(s)+"', ToLowerCase(GetText(X.concept"+sSlot+")))");
					ii += 1;
				}
				buffer.append(")");
			}
		}
		else if (bean instanceof SPSSMLDescriptorsBean) {
			SPSSMLDescriptorsBean descriptors = (SPSSMLDescriptorsBean) bean;
            String op = descriptors.getOp();
            // Children from getDescriptors come first, then those from getDescripts, all
            // comma-joined. For example, two descriptors and one descript give "Or(\nA,\nB,\nC)".
            if (op.equalsIgnoreCase("OR")) {
            	buffer.append("Or(\n");
            	int ii = 0;
            	List<SPSSMLDescriptorsBean> subDescriptors = descriptors.getDescriptors();
            	Iterator<SPSSMLDescriptorsBean> itDescriptors = subDescriptors.iterator();
            	while (itDescriptors.hasNext()) {
            		SPSSMLDescriptorsBean descriptor = itDescriptors.next();
            	    buffer.append(getWhereClause(slot, descriptor));
            	    if (ii != subDescriptors.size() - 1)
            	    	buffer.append(",\n");
            	    ii += 1;
            	}
            	
            	List<AbstractSPSSMLDescriptorBean> subDescripts = descriptors.getDescripts();
            	// The separator between the two lists is added only when both are non-empty, so no
            	// dangling comma appears.
            	if ((subDescriptors.size() != 0) && (subDescripts.size() != 0))
            		buffer.append(",\n");
            	ii = 0;
            	Iterator<AbstractSPSSMLDescriptorBean> itDescripts = subDescripts.iterator();
            	while (itDescripts.hasNext()) {
            		AbstractSPSSMLDescriptorBean descriptor = itDescripts.next();
            	    buffer.append(getWhereClause(slot, descriptor));
            	    if (ii != subDescripts.size() - 1)
            	    	buffer.append(",\n");
            	    ii += 1;
            	}
            	buffer.append(")");
			}
            else if (op.equalsIgnoreCase("NOT")) {
            	// Children are concatenated without separators, so a single child yields Not(P).
            	buffer.append("Not(");
            	List<SPSSMLDescriptorsBean> subDescriptors = descriptors.getDescriptors();
            	Iterator<SPSSMLDescriptorsBean> itDescriptors = subDescriptors.iterator();
            	while (itDescriptors.hasNext()) {
            		SPSSMLDescriptorsBean descriptor = itDescriptors.next();
            	    buffer.append(getWhereClause(slot, descriptor));
            	}
            	List<AbstractSPSSMLDescriptorBean> subDescripts = descriptors.getDescripts();
            	Iterator<AbstractSPSSMLDescriptorBean> itDescripts = subDescripts.iterator();
            	while (itDescripts.hasNext()) {
            		AbstractSPSSMLDescriptorBean descriptor = itDescripts.next();
            	    buffer.append(getWhereClause(slot, descriptor));
            	}
            	buffer.append(")");
            }
		}
		else {
			// A group whose operator is neither OR nor NOT, like this case, returns an empty
			// string.
			TaxonomyManager.getLogger().info("AQLSlot class not managed: " + bean.getClass().getName());
		}
		
		return buffer.toString();
	}
}
