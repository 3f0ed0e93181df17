/*
 * Holds one page of a larger result set: the total count, page number, page size, last page number
 * and that page's items. The JSON constructor rebuilds each item by creating a blank instance of
 * the element class with its no-arg constructor and calling fromJSON on it. toJSONObject writes
 * the counts and each non-null item's JSON under "items". lastPageNum derives the page count by
 * rounding the division up, and the three-argument constructor uses it.
 */
package com.ibm.spss.textanalytics;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry for paged access to a set of items
 *  
 *
 * @param <T> which ours extends {@link JSONable}
 */
public class PagedResult<T extends JSONable> {
    private int totalElem;
    private int pageNum;
    private int perPage;
    private int lastPage;
    private List<T> list;
    /** Class type for item creation from JSON */
    Class<T> clazz;

    /**
     * The caller supplies lastPage directly. The list stays null until setList is called, and
     * toJSONObject and toJSON iterate it, so it must be set first.
     */
    public PagedResult(int totalElem, int perPage, int pageNum, int lastPage) {
        super();
        this.totalElem = totalElem;
        this.pageNum = pageNum;
        this.perPage = perPage;
        this.lastPage = lastPage;
    }
    
    /**
     * lastPage is derived from the counts: 45 items at 10 per page give 5.
     */
    public PagedResult(int totalElem, int perPage, int pageNum) {
        super();
        this.totalElem = totalElem;
        this.pageNum = pageNum;
        this.perPage = perPage;
        this.lastPage = lastPageNum(perPage, totalElem);
    }
    
    @SuppressWarnings("unchecked")
    public PagedResult(Class<T> clazz, JSONObject json) {
        totalElem = ((Long) json.get("totalElem")).intValue();
        pageNum = ((Long) json.get("pageNum")).intValue();
        lastPage = ((Long) json.get("lastPage")).intValue();
        perPage = ((Long) json.get("perPage")).intValue();
        JSONArray array = (JSONArray) json.get("items");
        list = new ArrayList<T>();
        for (Object item : array) {
            JSONObject itemJson = (JSONObject) item;
            try {
                T jsonable = clazz.newInstance();
                T obj  = (T) jsonable.fromJSON(itemJson);
                list.add(obj);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a fresh instance made with the no-arg constructor, or null after printing the trace
     * if the class cannot be instantiated.
     */
    T createContents(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rounds nbItems / perPage up and never returns less than 1. With 25 items at 10 per page,
     * iVal is 2 and fVal is 2.5, giving 3. With 20 items the result is 2. If perPage is below 1,
     * or there are 0 or 1 items, the result is 1.
     */
    public static int lastPageNum(int perPage, long nbItems) {
        if (perPage < 1 || nbItems <= 1) {
            return 1;
        }
        int iVal = (int) nbItems / perPage;
        double fVal = (double) nbItems/ (double) perPage;
        return fVal > iVal ? iVal + 1 : iVal;
    }

    /**
     * Widens to long so that both overloads share one rule.
     */
    public static int lastPageNum(int perPage, int nbItems) {
        return lastPageNum(perPage, (long) nbItems);
    }

    public void setTotalElem(int totalElem) {
        this.totalElem = totalElem;
    }
    
    public int getTotalElem() {
        return totalElem;
    }
    
    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "PagedResult [totalElem=" + totalElem + ", pageNum=" + pageNum + ", perPage=" + perPage + ", lastPage=" + lastPage + ", list=" + list
                + "]";
    }
    
    public Object toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("totalElem", totalElem);
        json.put("pageNum", pageNum);
        json.put("perPage", perPage);
        json.put("lastPage", lastPage);
        JSONArray array = new JSONArray();
        // The array is put into the object before it is filled; it is the same reference, so the
        // items added later appear in the output.
        json.put("items", array);
        // Null items are left out, so "items" can be shorter than the list.
        for (T item : list) {
            if(item != null)
            array.add(item.toJSONObject());
        }
        return json;
        
    }

    /**
     * Serializes compactly; on IOException it prints the stack trace and returns null.
     */
    public String toJSON() {
        JSONObject json = (JSONObject) toJSONObject();
        try {
            return json.serialize(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
