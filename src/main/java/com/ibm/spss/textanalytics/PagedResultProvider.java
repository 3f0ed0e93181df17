/*
 * Builds a single page from one pass over an iterator. getPagedResult consumes items, keeps those
 * whose index falls on the requested page, and wraps them with the total in a PagedResult. The
 * iterator is not reset, so a second call sees only the items that are left.
 */
package com.ibm.spss.textanalytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds one page of a {@link PagedResult} from an iterator over all the items.
 * Pages are 1-based: page 3 at 10 per page holds the items 20 to 29.
 *
 * @param <T> the item type
 */
public class PagedResultProvider<T extends JSONable> {

	private Iterator<T> it;
	private int maxPerPage;
	private int pageNum;
	private int totalElem;

	/**
	 * @param it iterator over all the items, from the first one
	 * @param maxPerPage the page size
	 * @param pageNum the requested page, 1-based
	 * @param totalElem the total number of items, or a negative value when it is unknown: the
	 * iterator is then drained to count them
	 */
	public PagedResultProvider(Iterator<T> it, int maxPerPage, int pageNum, int totalElem) {
		this.it = it;
		this.maxPerPage = maxPerPage;
		this.pageNum = pageNum;
		this.totalElem = totalElem;
	}

	/**
	 * Skips the items of the previous pages, keeps up to maxPerPage items and, when the total is
	 * unknown, counts the remaining items.
	 * @return the page
	 */
	public PagedResult<T> getPagedResult() {
		List<T> list = new ArrayList<T>();
		// Example: pageNum 3 and maxPerPage 10 give 20, so items 20 to 29 are kept. A page past
		// the end yields an empty list.
		int indexOfFirstItem = (pageNum - 1) * maxPerPage;
		int count = 0;
		while (it.hasNext()) {
			// With the total known, the loop stops as soon as the page is full. With it unknown,
			// the loop runs to the end so that count becomes the item total.
			if (totalElem >= 0 && list.size() >= maxPerPage)
				break; // the page is full and the total is known
			T item = it.next();
			if (count >= indexOfFirstItem && list.size() < maxPerPage)
				list.add(item);
			count++;
		}
		int total = totalElem >= 0 ? totalElem : count;
		PagedResult<T> result = new PagedResult<T>(total, maxPerPage, pageNum);
		result.setList(list);
		return result;
	}
}
