/*
 * Stores _lastPage, _perPage and _pageNum as boxed Integers on the object itself, inherited by
 * JSONErrors and so by every category class here. Each getter unboxes its value, so reading one
 * never set throws NullPointerException.
 */
package com.ibm.spss.textanalytics.catbuilder.json;

import com.ibm.json.java.OrderedJSONObject;

/**
 * A base class for JSON objects that use paging.
 *
 */
public class JSONPaging extends OrderedJSONObject {

	static final String LAST_PAGE = "_lastPage"; 				// Integer
	static final String PER_PAGE = "_perPage"; 					// Integer
	static final String PAGE_NUM = "_pageNum"; 				// Integer

	// Paging
	public void setLastPage(int lastPage){
		this.put(LAST_PAGE, lastPage);
	}

	public int getLastPage(){
		return (Integer) this.get(LAST_PAGE);
	}

	public void setPageNum(int pageNum){
		this.put(PAGE_NUM, pageNum);
	}

	public int getPageNum(){
		return (Integer) this.get(PAGE_NUM);
	}

	public void setPerPage(int perPage){
		this.put(PER_PAGE, perPage);
	}

	public int getPerPage(){
		return (Integer) this.get(PER_PAGE);
	}

}
