/*
 * A Lucene output stream that writes into a serializable in-memory file, adding nothing to
 * RAMOutputStream.
 */
package com.ibm.spss.textanalytics;

import org.apache.lucene.store.RAMOutputStream;

/**
 * The output stream that writes a {@link RAMFileSerializable}.
 */
public class RAMOutputStreamSerializable extends RAMOutputStream {

	public RAMOutputStreamSerializable(RAMFileSerializable file) {
		super(file);
	}
}
