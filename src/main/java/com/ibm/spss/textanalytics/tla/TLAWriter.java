/*
 * Declares the writing side of an index: open it, add one document's extraction results, report
 * how many elements were indexed, then close or delete it.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.XtrResult;

import java.io.IOException;

public interface TLAWriter {
	
  public void open() throws IOException;
  public void close() throws IOException;
  public void indexOneDoc(XtrResult xtrresult, String docId, String docContent) throws IOException;
  public long getTotalElemIndexed();
	public void delete() throws IOException;

}
