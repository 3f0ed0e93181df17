/*
 * Gives subclasses one shared CategoryBuildContext and forwards link-reader, repository and
 * parameter calls to it, so several users can work on the same storages and settings. setContext
 * must be called before any other method, since context starts null and every forwarding call
 * dereferences it.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;

public class CategoryBuildContextUser {

	protected CategoryBuildContext context;
	
	public CategoryBuildContextUser() {}

	public LinkReader getTermLinkReader () {
		return context.getTermLinkReader();
	}
	
	/**
	 * The context catches a StorageException from opening and prints it, so a failed open throws
	 * nothing here.
	 */
	public void openTermLinkReader () {
		context.openTermLinkReader();
	}

	public void closeTermLinkReader () {
		context.closeTermLinkReader();
	}
	
	public void setTermLinkReader (LinkReader linkReader) {
		context.setTermLinkReader(linkReader);
	}
	
	public LinkReader getTLLinkReader () {
		return context.getTLLinkReader();
	}
	
	public void openTLLinkReader () {
		context.openTLLinkReader();
	}

	public void closeTLLinkReader () {
		context.closeTLLinkReader();
	}
	
	public void setTlLinkReader (LinkReader tlLinkReader) {
		context.setTlLinkReader(tlLinkReader);
	}
	
	public CategoryBuildContext getContext() {
		return context;
	}

	public void setContext (CategoryBuildContext context) {
		this.context = context;
	}

	public String getRepository () {
		return context.getRepository();
	}
	
	public CategoryBuilderAPI.CategoryParams getParams() {
		return context.getParams();
	}
	
	/**
	 * The context also recomputes its allowed Spe link types from the new params.
	 */
	public void setParams (CategoryBuilderAPI.CategoryParams params) {
		context.setParams(params);
	}
}
