package com.ibm.spss.textanalytics.synorules;

import java.util.ArrayList;
import java.util.List;

/**
 * A concept is a form with its type and number of occurrences. Equivalent concepts are grouped under
 * one leadterm, the other concepts of the group being its followterms.
 */


public class Concept {
	
	private String form;
	private String type;
	private int nbOcc;
	private Concept leadterm;
	private List<Concept> lfollowterms = new ArrayList<Concept>();
	


	public Concept(String form, String type, int nbOcc) {
		super();
		this.form = form;
		this.type = type;
		this.nbOcc = nbOcc;
	}

	
	public String getForm() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getNbOcc() {
		return nbOcc;
	}

	public void setNbOcc(int nbOcc) {
		this.nbOcc = nbOcc;
	}

	public Concept getLeadterm() {
		return leadterm;
	}

	public void setLeadterm(Concept leadterm) {
		this.leadterm = leadterm;
	}
	
	/**
	 * Returns the live list, so anything added to it changes this concept's followterms.
	 */
	public List<Concept> getFollowterms() {
		return lfollowterms;
	}

	/**
	 * Replaces the list reference, so later addFollowterm calls write into the list given here.
	 */
	public void setFollowterms(List<Concept> lfollowterms) {
		this.lfollowterms = lfollowterms;
	}

	
	/**
	 * Output is "form,type,nbOcc" and then one " --> form,type,nbOcc" line per followterm, e.g.
	 * "disk,noun,3\n --> disks,noun,1\n".
	 */
	public String toString() {
		String s = getForm() + "," + getType() + "," + getNbOcc();
		s += "\n";
		for (Concept followterm : getFollowterms()) {
			s += " --> ";
			s += followterm.getForm() + "," + followterm.getType() + "," + followterm.getNbOcc();
			s += "\n";
		}
		return s;
	}

	
	public void addFollowterm(Concept concept) {
		lfollowterms.add(concept);
	}



	public boolean isLeadterm() {
		// When either:
		// 1. leadterm is null (considered as Leadterm of itself)
		// 2. leadterm point on this
		if (getLeadterm() == null || this == getLeadterm()) {
			return true;
		}
		// Otherwise not leadterm
		return false;
	}

}
