/*
 * Builds one page of TermInfos with PagedResultProvider, serializes it to JSON and parses it back,
 * checking the counts, the page items and that a second serialization gives identical JSON.
 */
package com.ibm.spss.textanalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import com.ibm.json.java.JSONObject;

/**
 * A page of TermInfos taken from an iterator goes to JSON and comes back the same.
 */
public class PagedResultJobTest {

	@Test
	public void pageOfTermInfosRoundTripsThroughJSON() throws Exception {
		List<TermInfo> terms = new ArrayList<TermInfo>();
		for (int i = 0; i < 5; i++)
			terms.add(new TermInfo("term \"" + i + "\"", "Unknown", 10 - i, 100L + i, Arrays.asList("follow" + i)));

		// page 2 of 2 items, total unknown: the iterator is drained to count it
		PagedResult<TermInfo> page = new PagedResultProvider<TermInfo>(terms.iterator(), 2, 2, -1).getPagedResult();
		Assert.assertEquals(5, page.getTotalElem());
		// Five items in pages of 2 give 3 pages, the last holding one item.
		Assert.assertEquals(3, page.getLastPage());
		Assert.assertEquals(2, page.getList().size());

		String json = page.toJSON();
		PagedResult<TermInfo> back = new PagedResult<TermInfo>(TermInfo.class, JSONObject.parse(json));
		Assert.assertEquals(5, back.getTotalElem());
		Assert.assertEquals(2, back.getPageNum());
		Assert.assertEquals(3, back.getLastPage());
		// Page 2 holds items 2 and 3, so its first form is term "2" and its second follow term is
		// follow3.
		Assert.assertEquals("term \"2\"", back.getList().get(0).getForm());
		Assert.assertEquals(Arrays.asList("follow3"), back.getList().get(1).getFollowTerms());
		// Identical text after a parse shows that no field is lost or reordered by the round trip.
		Assert.assertEquals(json, back.toJSON());
	}
}
