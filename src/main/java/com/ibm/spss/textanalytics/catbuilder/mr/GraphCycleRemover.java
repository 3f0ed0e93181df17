/*
 * Removes cycles of one link type from a stored term-link graph. run opens the link reader, then
 * opens the writer in append mode, and asks the reader for the cycles. It deletes one link per
 * cycle through the writer, then closes both. The reader and writer come either from a
 * category-builder context or from Lucene stores in a named directory. main first fills a small
 * test graph.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;

import java.util.List;

import org.apache.log4j.Logger;

public class GraphCycleRemover {

	static final Logger logger = Logger.getLogger(GraphCycleRemover.class);
	
	private LinkReader linkReader = null;
	private LinkWriter linkWriter = null;

	private String storageDirectory = null;
	private String linkStoreName = null;
	
	/**
	 * Takes the storage directory, reader and writer from the context; linkStoreName stays null on
	 * this path.
	 */
	public GraphCycleRemover(CategoryBuilderContext context) throws StorageException {
		storageDirectory = context.getStorageDir();
		linkReader = context.getLinkReader();
		linkWriter = context.getLinkWriter();
	}

	GraphCycleRemover(String storageDirectory, String linkStoreName) throws StorageException {
		this.storageDirectory = storageDirectory;
		this.linkStoreName = linkStoreName;
		linkReader = new LinkReaderLucene(this.storageDirectory, this.linkStoreName);
		linkWriter = new LinkWriterLucene(this.storageDirectory, this.linkStoreName);
	}

	/**
	 * Uses the store name "link" for both stores but does not keep it in the linkStoreName field.
	 */
	GraphCycleRemover(String storageDirectory) throws StorageException {
		this.storageDirectory = storageDirectory;
		String linkStoreName = "link";
		linkReader = new LinkReaderLucene(this.storageDirectory, linkStoreName);
		linkWriter = new LinkWriterLucene(this.storageDirectory, linkStoreName);
		
	}
	
	/**
	 * removes cycles from a graph 
	 * @param linkType
	 * @return number of cycles found
	 * @throws StorageException 
	 */
	public int run(LinkType linkType) throws StorageException {
		// Both stores must be open before findCycles and delete; they are closed again before
		// returning, so each call to run reopens them.
		linkReader.open();
		linkWriter.openForAppend();
		List<List<String>> cycles = linkReader.findCycles(linkType);
		// The count returned is the number of cycle lists reported, with one deletion each.
		int nbCycles = cycles.size();
		for (List<String> cycle:cycles) {
			// Only the link from the first to the second term of each cycle is deleted; a cycle
			// list with fewer than two entries would throw IndexOutOfBoundsException.
			String srcTerm = cycle.get(0);
			String trgTerm = cycle.get(1);
			logger.debug("Deleting cycle link:"+srcTerm+"\t"+linkType.name()+"\t"+trgTerm);
			linkWriter.delete(srcTerm, linkType, trgTerm);
		}
		linkReader.close();
		linkWriter.close();
		return nbCycles;
	}
	
	/**
	 * Writes six HAS_SPE links forming two cycles, fruit -> apple -> crab apple -> fruit and kiwi
	 * <-> kiwi fruit, plus fruit -> orange, which lies on no cycle.
	 */
	private void buildTestGraph() throws StorageException {
		LinkWriter lw = this.linkWriter;
		lw.open();
		lw.write("crab apple", LinkType.HAS_SPE, -1, "fruit");
		lw.write("fruit", LinkType.HAS_SPE, -1, "orange");
		lw.write("apple", LinkType.HAS_SPE, -1, "crab apple");
		lw.write("fruit", LinkType.HAS_SPE, -1, "apple");
		lw.write("kiwi", LinkType.HAS_SPE, -1, "kiwi fruit");
		lw.write("kiwi fruit", LinkType.HAS_SPE, -1, "kiwi");
		lw.close();
		
	}
	
	public static void main(String[] args) throws StorageException {
		String EXTRACTION_DIR = "C:\\viewstor\\TA_BigData\\TMWBServer\\" +
				"BigData\\CategoryBuilder\\test_data\\extractions\\" +
				"food4students";
		String linkDirectoryName = "cycles";

		// Uses the "cycles" store under the extraction directory, so the test graph and the
		// removal work on the same links.
		GraphCycleRemover graphCycleRemover = new GraphCycleRemover(EXTRACTION_DIR, linkDirectoryName);
		graphCycleRemover.buildTestGraph();
		int nbCycles = graphCycleRemover.run(LinkType.HAS_SPE);
		System.out.println("Found "+nbCycles+" cycles");
		
	}
}
