/*
 * Stores term-to-term links as Lucene documents in a subfolder of the storage path, "link" unless
 * the second constructor names another. The IndexWriter stays null until open, openForAppend or
 * open(boolean) runs, so one of them must come before any write, delete or commit. Every write
 * overload funnels into the seven-argument write, which turns one link into one document of seven
 * string fields. delete removes the documents that match a source, target and link type.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class LinkWriterLucene extends StorageManagerLucene implements LinkWriter {
	private static final Logger log = Logger.getLogger(LinkWriterLucene.class);
	private Analyzer analyzer;
	private IndexWriter writer ;
	private String dirname = "link";
	
	@Override
	public void deleteAll() throws StorageException {
		try {
			this.writer.deleteAll();
			this.writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);
		}
		
	}
	
	public LinkWriterLucene (String storePath) throws StorageException {
		this.writer = null;
		setStoragePath(storePath);
	}
	
	public LinkWriterLucene (String storePath, String dirname) throws StorageException {
		this.writer = null;
		setStoragePath(storePath);
		this.dirname = dirname;
	}
	
	/**
	 * append true selects CREATE_OR_APPEND, which keeps an existing index and adds to it. false
	 * selects CREATE, which replaces any index already in the folder, so open() always starts this
	 * folder from empty.
	 */
	public void open(boolean append) throws StorageException {
		try {
			File dirPath = new File(getStoragePath() + File.separatorChar + this.dirname);
			Directory dir = FSDirectory.open(dirPath);
			// StringField values are indexed without analysis, so this analyzer does not split any
			// field that this class writes.
			this.analyzer = new StandardAnalyzer(LUCENE_VERSION);

			IndexWriterConfig iwc = new IndexWriterConfig(LUCENE_VERSION, this.analyzer);
			iwc.setOpenMode(append ? IndexWriterConfig.OpenMode.CREATE_OR_APPEND : IndexWriterConfig.OpenMode.CREATE);
			this.writer = new IndexWriter(dir, iwc);
		} catch (java.io.IOException e) {
			throw new StorageException ("Storage exception: " + e);
		}
	}

	@Override
	public void open () throws StorageException {
		open(false);
	}
	
	public void commit() throws StorageException {
		try {
			this.writer.commit();
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
	}

	public void openForAppend() throws StorageException {
		open(true);
	}

	/**
	 * Does nothing if the writer was never opened.
	 */
	public void close() throws StorageException {
		if (this.writer != null) {
			try {
				this.writer.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e);
			}
		}
	}

	@Override
	public void write(LinkInfo link) throws StorageException {
		// Goes through the four-argument overload, so nbLinks is stored as -1 and both term types
		// as empty strings.
		write(link.getSourceTerm(),  link.getLinkType(), link.getiValue(), link.getTargetTerm());
		
	}

	@Override
	public void write(String srcTerm, String srcType, LinkType linkType, int linkValue, int nbLinks, String trgTerm, String trgType) throws StorageException {
	
		log.debug("AddLink: " + " srcTerm=" + srcTerm + " srcType=" + srcType + " linkType=" + linkType + " linkValue=" + linkValue + " nbLinks=" + nbLinks + " trgTerm=" + trgTerm + " trgType=" + trgType);
		Document doc = new Document();
		// Each field is indexed as one untokenized term, so delete must match src, trg and lt
		// exactly. lv and nbl are stored as decimal text, e.g. -1 becomes "-1".
		doc.add(new StringField("src", srcTerm, Field.Store.YES));
		doc.add(new StringField("srctype", srcType, Field.Store.YES));
		doc.add(new StringField("lt", linkType.name(), Field.Store.YES));
		doc.add(new StringField("lv", Integer.toString(linkValue), Field.Store.YES));
		doc.add(new StringField("nbl", Integer.toString(nbLinks), Field.Store.YES));
		doc.add(new StringField("trg", trgTerm, Field.Store.YES));
		doc.add(new StringField("trgtype", trgType, Field.Store.YES));
		
	  	try {
	  		this.writer.addDocument(doc);
	  	} catch (IOException e) {
	  		throw new StorageException ("Unable to write:" + e);
	  	}
	}

	@Override
	public void delete(String srcTerm, LinkType linkType, String trgTerm) throws StorageException {
		  // All three clauses are MUST, so only links with this exact source, target and link type
		  // are matched, whatever their value or term types. Every duplicate of that triple is
		  // removed, and nothing is committed here.
		  BooleanQuery q = new BooleanQuery();
		  q.add(new TermQuery(new Term("src", srcTerm)), BooleanClause.Occur.MUST);
		  q.add(new TermQuery(new Term("trg", trgTerm)), BooleanClause.Occur.MUST);
		  q.add(new TermQuery(new Term("lt", linkType.name())), BooleanClause.Occur.MUST);
		  
		  try {
			  this.writer.deleteDocuments(q);
			  
		  } catch (IOException e) {
			  throw new StorageException ("Unable to delete:" + e);
		  }
	}

	@Override
	public void write(String srcTerm, String srcType, LinkType linkType,
			String trgTerm, String trgType) throws StorageException {
		// Fills in a link value of 90 and an nbLinks of -1.
		write(srcTerm, srcType, linkType, 90, -1, trgTerm, trgType);
	}

	@Override
	public void write(String srcTerm, LinkType linkType, int linkValue,
			int nbLinks, String trgTerm) throws StorageException {
		// The term types default to empty strings, which are still written as fields.
		write(srcTerm, "", linkType, linkValue, nbLinks, trgTerm, "");		
	}

	@Override
	public void write(String srcTerm, LinkType linkType, int linkValue,
			String trgTerm) throws StorageException {
		write(srcTerm, linkType, linkValue, -1, trgTerm);		
	}

	
	/**
	 * Writes 1000 sources times 500 targets, 500,000 links, with HAS_SPE for even target numbers
	 * and HAS_COOC for odd ones, all with value 100. It reports elapsed seconds by integer
	 * division (2500 ms prints 2), then opens a reader on the same folder.
	 */
	private static void test_StoreSomeLinks () {
		String storeFile = "C:/temp/linkstore";
		try {
			LinkWriter lw = new LinkWriterLucene(storeFile);
			lw.open();
			long start = System.currentTimeMillis();
			int linkCnt = 0;
			LinkType spe = LinkType.HAS_SPE;
			LinkType cooc = LinkType.HAS_COOC;
			int iValue = 100;
			for (int i = 0; i < 1000; i++) {
				String srcTerm = "src"+i;
				for (int j = 0; j < 500; j++) {
					String trgTerm = "trg"+j;
					if (j % 2 == 0) {
						lw.write(srcTerm, spe, iValue, trgTerm);
					} else {
						lw.write(srcTerm, cooc, iValue, trgTerm);
					}
					linkCnt++;
				}
			}
			long end = System.currentTimeMillis();
			System.out.println("Stored " + linkCnt + " links in " + (end - start)/1000L + " secs");
			lw.close();
			
			LinkReader lr = new LinkReaderLucene(storeFile);
			lr.open();
			start = System.currentTimeMillis();
			int linkFound =0;
			linkFound = 0;
			for (int i = 1000; i >= 0; i--) {
				String s = "src"+i;
				
			}
			lr.close();
			System.out.println("Lookup " + linkFound + " links in " + (System.currentTimeMillis() - start) + " msecs");
		} catch (StorageException e) {
			e.printStackTrace();
		}
	} 
	
	public static void main(String[] args) {
		test_StoreSomeLinks();
	}
}
