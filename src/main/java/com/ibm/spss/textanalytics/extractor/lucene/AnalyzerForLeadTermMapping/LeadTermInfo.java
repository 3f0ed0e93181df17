/*
 * Holds one lead term, with its form, type and occurrence count, and the terms that follow it as
 * two parallel lists of forms and types. addFollow and cleanFollows change both lists together, so
 * index i of one matches index i of the other. The getters return the live lists, so callers that
 * edit them directly must keep that pairing.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping;

import java.util.ArrayList;
import java.util.List;

public class LeadTermInfo {
	 /**
	  * Leaves out the occurrence count.
	  */
	 @Override
	public String toString() {
		return "LeadTermInfo [leadform=" + leadform + ", leadtype=" + leadtype
				+ ", lfollows=" + lfollows + ", lfollowtypes=" + lfollowtypes
				+ "]";
	}
	private String leadform = null;
	private String leadtype = null;
	private int leadnboccs = 0;
	private List<String> lfollows = new ArrayList<String>();
	private List<String> lfollowtypes = new ArrayList<String>();

	public LeadTermInfo() {
		
	}
	
	public LeadTermInfo(String lead){
		leadform = lead;		
	}
	
	public void setLeadform(String leadform){
		this.leadform = leadform;
	}
        
        public String getLeadform(){
            return this.leadform;
        }

	public void setLeadtype(String leadtype){
		this.leadtype = leadtype;
	}
	
	public String getLeadtype(){
            return this.leadtype;
        }

	public int getLeadnboccs(){
            return this.leadnboccs;
        }
        
	public void setLeadnboccs(int leadnboccs){
            this.leadnboccs = leadnboccs;
        }

	public List<String> getListFollows(){
		return this.lfollows;
	}

	public List<String> getListFollowTypes(){
		return this.lfollowtypes;
	}

	public void addFollow(String form, String type){
		lfollows.add(form);
		lfollowtypes.add(type);
	}
	
	public void cleanFollows(){
		lfollows.clear();
		lfollowtypes.clear();
	}

}
