/*
 * A Lucene input stream that reads a serializable in-memory file under the given name, adding
 * nothing to RAMInputStream.
 */
package com.ibm.spss.textanalytics;

import java.io.IOException;

import org.apache.lucene.store.RAMInputStream;

/**
 * The input stream that reads a {@link RAMFileSerializable}.
 */
public class RAMInputStreamSerializable extends RAMInputStream {

	public RAMInputStreamSerializable(String name, RAMFileSerializable file) throws IOException {
		super(name, file);
	}
}
