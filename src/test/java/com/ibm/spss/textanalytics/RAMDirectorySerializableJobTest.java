/*
 * Builds a three-document Lucene index in a RAMDirectorySerializable, turns it into bytes with
 * toBytes and rebuilds a second directory from them with the byte-array constructor. It then
 * reopens the rebuilt index to check the stored fields and a term search. The first long of the
 * byte form is compared before and after a second round trip. A separate test shows that a byte
 * array one byte short makes the constructor throw UncheckedIOException.
 */
package com.ibm.spss.textanalytics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexOutput;
import org.junit.Assert;
import org.junit.Test;

/**
 * An index written into a RAMDirectorySerializable, turned into bytes and rebuilt from them,
 * reads back the same documents.
 */
public class RAMDirectorySerializableJobTest {

	@Test
	public void indexSurvivesBytesRoundTrip() throws Exception {
		RAMDirectorySerializable dir = new RAMDirectorySerializable();
		IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION,
				new WhitespaceAnalyzer(StorageManagerLucene.LUCENE_VERSION)));
		String[] terms = { "apple pie", "cheese cake", "apple crumble" };
		for (int i = 0; i < terms.length; i++) {
			Document doc = new Document();
			// StringField is indexed as one untokenised value, so the id reads back as "d0", "d1"
			// and "d2". TextField is split by the whitespace analyzer, which makes "apple" a
			// searchable term.
			doc.add(new StringField("id", "d" + i, Field.Store.YES));
			doc.add(new TextField("content", terms[i], Field.Store.YES));
			writer.addDocument(doc);
		}
		// Closing commits the segments. toBytes must come after this, or the bytes would hold no
		// commit point for DirectoryReader.open to find.
		writer.close();

		byte[] bytes = dir.toBytes();
		RAMDirectorySerializable rebuilt = new RAMDirectorySerializable(bytes);

		DirectoryReader reader = DirectoryReader.open(rebuilt);
		Assert.assertEquals(terms.length, reader.numDocs());
		for (int i = 0; i < terms.length; i++) {
			// The three documents are added in one writer session, so the document numbers 0 to 2
			// follow the order of the terms array.
			Assert.assertEquals("d" + i, reader.document(i).get("id"));
			Assert.assertEquals(terms[i], reader.document(i).get("content"));
		}
		// "apple" is a token of "apple pie" and "apple crumble" but not of "cheese cake", giving 2
		// hits. The whitespace analyzer does no lowercasing, which works here because the terms
		// are already lowercase.
		Assert.assertEquals(2, new IndexSearcher(reader).search(new TermQuery(new Term("content", "apple")), 10).totalHits);
		reader.close();

		// the restored files do not count their bytes a second time
		long size = new DataInputStream(new ByteArrayInputStream(bytes)).readLong();
		// The rebuilt directory is serialised again, so a size added up twice on restore would
		// show up as a different leading long.
		long rebuiltSize = new DataInputStream(new ByteArrayInputStream(rebuilt.toBytes())).readLong();
		Assert.assertEquals(size, rebuiltSize);
	}

	@Test(expected = UncheckedIOException.class)
	public void truncatedBytesAreRefused() throws Exception {
		RAMDirectorySerializable dir = new RAMDirectorySerializable();
		// A single file holding one string is enough to give toBytes a non-empty body that can be
		// cut short.
		IndexOutput out = dir.createOutput("data", IOContext.DEFAULT);
		out.writeString("apple pie");
		out.close();

		byte[] bytes = dir.toBytes();
		// Only the last byte is dropped, so the constructor has to notice a short read at the very
		// end of the data.
		new RAMDirectorySerializable(Arrays.copyOf(bytes, bytes.length - 1));
	}
}
