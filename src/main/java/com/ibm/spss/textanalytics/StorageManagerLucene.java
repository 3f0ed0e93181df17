/*
 * Acts as a Lucene-backed storage manager: it remembers a validated root directory and an
 * in-memory flag, and answers whether a Lucene index exists under a given subdirectory of a
 * repository. Most of the code is nested classes that hold only string constants, one class per
 * index, giving the index's directory name and the names of the fields stored in its documents.
 * indexExists takes a repository path and a directory name such as one of these DIR_NAME values.
 * Several indexes reuse the shared docid, content, nbDoc and nbOcc names, so changing one of those
 * renames the field in every index that refers to it.
 */
package com.ibm.spss.textanalytics;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Storage manager implementation using Lucene as index library.
 * focus on: -generation-based (TLA, docMatch...) querying and -frequency-based
 * extraction
 * 
 * 
 */

public class StorageManagerLucene implements StorageManager {

	/**
	 * Used only by indexExists, to log each check at debug level with the absolute path and the
	 * result.
	 */
	static final Logger logger = Logger.getLogger(StorageManagerLucene.class);

	// subclasses contain all lucene indexes

	public final static Version LUCENE_VERSION = Version.LUCENE_47;
	/**
	 * Shared by the DOCID_FIELD and CONTENT_FIELD constants of several index classes below, so
	 * these names are identical across those indexes.
	 */
	public final static String COMMON_DOCID_FIELD = "docid";
	public final static String COMMON_CONTENT_FIELD = "content";

	/**
	 * Likewise reused as NBDOC_FIELD and NBOCC_FIELD by FREQ_INDEX and, through inheritance, all
	 * its subclasses.
	 */
	public static final String COMMON_NBDOC_FIELD = "nbDoc";
	public static final String COMMON_NBOCC_FIELD = "nbOcc";

	/**
	 * if true, indexes will be stored in memory.
	 */
	private boolean inMemoryMode = false;
	/**
	 * Directory names for category data, declared at top level rather than inside a LuceneIndex
	 * class.
	 */
	public static final String PRE_BAKED_CATEGORY_DIR_NAME = "prebakedcats";
	public static final String SERIALIZED_CAT_DIR_NAME = "serializedcat";
	// TODO: need to centralize category cst file and rename it generically
	public abstract static class LuceneIndex {
	}

	/**
	 * Each LuceneIndex subclass is a holder of constants: it is never instantiated here, its
	 * DIR_NAME names the index's subdirectory, and the other values name document fields.
	 */
	public final static class EXTRACTEDTERM_INDEX extends LuceneIndex {
		public final static String DIR_NAME = "extractedterm";

		public final static String DOCID_FIELD = COMMON_DOCID_FIELD;
		public final static String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}

	public final static class LEADTERM_INDEX extends LuceneIndex {
		public final static String DIR_NAME = "leadterm";

		public final static String DOCID_FIELD = COMMON_DOCID_FIELD;
		public final static String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}

	public final static class TYPE_INDEX extends LuceneIndex {
		public final static String DIR_NAME = "type";

		public final static String DOCID_FIELD = COMMON_DOCID_FIELD;
		public final static String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}
	
	public static class LEADERM_MAPPING_INDEX extends LuceneIndex {
		/**
		 * Unlike most DIR_NAME values this one is not final, so it can be reassigned at run time;
		 * LEADERM_PERMUTERM_INDEX declares its own DIR_NAME and is unaffected by such a change.
		 */
		static public String DIR_NAME = "leadterm_mapping";
		public final static String LEADTERM_FIELD = "leadterm";
		public final static String LEADTERM_TYPE_FIELD = "leadtermType";
		public final static String LEADTERM_NBOCCS_FIELD = "leadtermNboccs";

		public final static String TYPE_FIELD = "type";
		public final static String TERM_FIELD = "term";
	}
	
	public final static class FOLLOW_MAPPING_INDEX extends LuceneIndex {
		/**
		 * Shares the leadterm and leadtermType field names with LEADERM_MAPPING_INDEX but not its
		 * class, so the two stay equal only through their literals.
		 */
		static public String DIR_NAME = "follow_mapping";
		public final static String FOLLOW_FIELD = "follow";
		public final static String FOLLOW_TYPE_FIELD = "followType";
		public final static String LEADTERM_TYPE_FIELD = "leadtermType";
		public final static String LEADTERM_FIELD = "leadterm";
		
	}
	
	/**
	 * Inherits the leadterm, type and term field names from LEADERM_MAPPING_INDEX and hides only
	 * DIR_NAME, so LEADERM_PERMUTERM_INDEX.DIR_NAME is "leadterm_permuterm" while
	 * LEADERM_PERMUTERM_INDEX.LEADTERM_FIELD is still "leadterm".
	 */
	public final static class LEADERM_PERMUTERM_INDEX extends LEADERM_MAPPING_INDEX {
		static public String DIR_NAME = "leadterm_permuterm";

		public final static String PERMUTERM_FIELD = "permuterms";
		
	}
	

	public final static class TERMPATTERN_INDEX extends LuceneIndex {
		public final static String DIR_NAME = "termpattern";

		public final static String DOCID_FIELD = COMMON_DOCID_FIELD;
		public final static String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}

	public final static class LEADTERMPATTERN_INDEX extends LuceneIndex {
		public final static String DIR_NAME = "leadtermpattern";

		public final static String DOCID_FIELD = COMMON_DOCID_FIELD;
		public final static String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}

	public final static class TYPEPATTERN_INDEX extends LuceneIndex {
		public final static String DIR_NAME = "typepattern";

		public final static String DOCID_FIELD = COMMON_DOCID_FIELD;
		public final static String CONTENT_FIELD = COMMON_CONTENT_FIELD;
	}

	/** Index related to tenetative language assets. */
	public final static class TLA_INDEX extends LuceneIndex {
		/**
		 * TLA_INDEX and TLA_LEAD_INDEX use identical field names and differ only in directory, so
		 * the same field constants apply to both.
		 */
		public final static String DIR_NAME = "tla";

		public final static String DOCID_FIELD = COMMON_DOCID_FIELD;

		/** Id of the tla. */
		public final static String ID_FIELD = "tlaid";

		/** Parts of tla template. */
		public final static String SLOT_PREF_TERM_FIELD = "term";
		public final static String SLOT_PREF_TYPE_FIELD = "type";
		public final static String TYPEPATTERN_FIELD = "typePattern";
		public final static String TERMPATTERN_FIELD = "termPattern";
	}

	/** Index related to tenetative language assets. */
	public final static class TLA_LEAD_INDEX extends LuceneIndex {
		public final static String DIR_NAME = "tlalead";

		public final static String DOCID_FIELD = COMMON_DOCID_FIELD;

		/** Id of the tla. */
		public final static String ID_FIELD = "tlaid";

		/** Parts of tla template. */
		public final static String SLOT_PREF_TERM_FIELD = "term";
		public final static String SLOT_PREF_TYPE_FIELD = "type";
		public final static String TYPEPATTERN_FIELD = "typePattern";
		public final static String TERMPATTERN_FIELD = "termPattern";
	}
	

	/**
	 * Each subclass below declares its own DIR_NAME, which hides this one.
	 */
	public abstract static class FREQ_INDEX extends LuceneIndex {
		/**
		 * Static fields resolve by the class named in the access, so FREQ_INDEX.DIR_NAME yields
		 * null while TYPE_NBDOC_INDEX.DIR_NAME yields "type_nbDoc".
		 */
		public static String DIR_NAME = null;
		public final static String TERM_FIELD = "term";
		public final static String TYPE_FIELD = "type";

		/**
		 * Every frequency index stores term, type, nbDoc and nbOcc fields; the subclasses below
		 * differ only in directory name.
		 */
		public final static String NBDOC_FIELD = COMMON_NBDOC_FIELD;
		public final static String NBOCC_FIELD = COMMON_NBOCC_FIELD;
	}

	public final static class LEADTERM_NBDOC_INDEX extends FREQ_INDEX {
		/**
		 * Document and occurrence counts for the same source get separate directories, for example
		 * leadterm counts by document in "leadterm_nbDoc" and by occurrence in "leadterm_nbOcc".
		 */
		public final static String DIR_NAME = "leadterm_nbDoc";
	}

	public final static class LEADTERM_NBOCC_INDEX extends FREQ_INDEX {
		public final static String DIR_NAME = "leadterm_nbOcc";
	}

	public final static class TYPE_NBDOC_INDEX extends FREQ_INDEX {
		public final static String DIR_NAME = "type_nbDoc";
	}

	public final static class TYPE_NBOCC_INDEX extends FREQ_INDEX {
		public final static String DIR_NAME = "type_nbOcc";
	}

	public final static class TYPEPATTERN_NBDOC_INDEX extends FREQ_INDEX {
		public final static String DIR_NAME = "typepattern_nbDoc";
	}

	public final static class TYPEPATTERN_NBOCC_INDEX extends FREQ_INDEX {
		public final static String DIR_NAME = "typepattern_nbOcc";
	}

	public final static class LEADTERMPATTERN_NBDOC_INDEX extends FREQ_INDEX {
		public final static String DIR_NAME = "leadtermpattern_nbDoc";
	}

	public final static class LEADTERMPATTERN_NBOCC_INDEX extends FREQ_INDEX {
		public final static String DIR_NAME = "leadtermpattern_nbOc";
	}

	/** Index related to category hierarchy. */
	public final static class CATEGORY_INDEX extends LuceneIndex {
		public final static String DIR_NAME = "category";

		public final static String CATEGORY_NAME = "name";
		public final static String CATEGORY_ID = "id";
		public final static String PARENT_ID = "parentId";
		public final static String ANNOTATION = "annotation";
		public final static String CREATION_TIME = "creationTime";
		public final static String MODIFICATION_TIME = "modificationTime";
		public final static String LABEL = "label";
		public final static String CODE = "code";
		public final static String NB_GENERALIZED_R = "nbDescriptorsGenR";
		public final static String CATEGORY_DESCRIPTION = "descriptors";
		public final static String SUBCAT_IDS = "subcatIds";
		public final static String LITERALS = "literals";
		public final static String RULE_LITERALS = "ruleLiterals";
		public final static String WILD_CARDS = "wildcards";

		/**
		 * Fixed id and name for the root of the category tree, distinct from the field names
		 * above.
		 */
		public final static String ROOT_CATEGORY_ID = "__ROOT__";
		public final static String ROOT_CATEGORY_NAME = "RootCategory";
	}

	/**
	 * Index related to serialized triples.
	 */
	public class  TRIPLE_STORE_INDEX extends LuceneIndex {
		/**
		 * Declared without static, so this is an inner class; its String values are compile-time
		 * constants, which Java allows in inner classes and which can be read as
		 * TRIPLE_STORE_INDEX.DIR_NAME without an instance of StorageManagerLucene.
		 */
		public final static String DIR_NAME = "tripleStore";

		public final static String SUBJECT_FIELD = "subj";
		public final static String PREDICATE_FIELD = "pred";
		public final static String OBJECT_FIELD = "obj";
	}
	public class ALLDOC_MATCH_INDEX extends TRIPLE_STORE_INDEX{
		/**
		 * Hides the parent DIR_NAME with the same "tripleStore" value, so both classes name one
		 * directory and share the subj, pred and obj fields.
		 */
		public final static String DIR_NAME = "tripleStore";
	}

	/**
	 * Private base that only supplies the seven link field names; LINK_INDEX and
	 * SORTED_COOC_LINK_INDEX expose them publicly, and each sets its own directory.
	 */
	private class  LINK_INDEX_BASE extends LuceneIndex {
		public final static String DIR_NAME = "link";

		public final static String SRC_TERM_FIELD = "src";
		public final static String SRC_TYPE_FIELD = "srctype";
		public final static String LINK_TYPE_FIELD = "lt";
		public final static String LINK_VALUE_FIELD = "lv";
		public final static String LINK_CNT_FIELD = "nbl";
		public final static String TRG_TERM_FIELD = "trg";
		public final static String TRG_TYPE_FIELD = "trgtype";
	}
	public class LINK_INDEX extends LINK_INDEX_BASE {
		/**
		 * Repeats "link" so the name resolves through this public class; the three indexes further
		 * down that extend LINK_INDEX inherit all seven field names while replacing the directory.
		 */
		public final static String DIR_NAME = "link";
	}
	public class SORTED_COOC_LINK_INDEX extends LINK_INDEX_BASE {
		public final static String DIR_NAME = "sorted_cooc_link";
	}
	
	

	/**
	 * Uses the same seven field names as LINK_INDEX_BASE but declares them separately, so renaming
	 * a link field there changes neither this index nor COMPONENT_COMPONENT_LINK_INDEX.
	 */
	public class  TL_TL_LINK_INDEX extends LuceneIndex {
		public final static String DIR_NAME = "tl_tl_link";

		public final static String SRC_TERM_FIELD = "src";
		public final static String SRC_TYPE_FIELD = "srctype";
		public final static String LINK_TYPE_FIELD = "lt";
		public final static String LINK_VALUE_FIELD = "lv";
		public final static String LINK_CNT_FIELD = "nbl";
		public final static String TRG_TERM_FIELD = "trg";
		public final static String TRG_TYPE_FIELD = "trgtype";
	}
	
	
	public class COMPONENT_COMPONENT_LINK_INDEX extends LuceneIndex {
		public final static String DIR_NAME = "component_component_link";

		public final static String SRC_TERM_FIELD = "src";
		public final static String SRC_TYPE_FIELD = "srctype";
		public final static String LINK_TYPE_FIELD = "lt";
		public final static String LINK_VALUE_FIELD = "lv";
		public final static String LINK_CNT_FIELD = "nbl";
		public final static String TRG_TERM_FIELD = "trg";
		public final static String TRG_TYPE_FIELD = "trgtype";
	}
	

	public final static class CLUSTER_INDEX extends LuceneIndex {
		
		public final static String DIR_NAME = "cluster";
		final public static String CLUSTER_NAME_FIELD = "name";
		final public static String CLUSTER_ID_FIELD = "id";
		final public static String CLUSTER_THRESHOLD_FIELD = "threshold"; // cluster
																	// threshold
		final public static String CLUSTER_SATURATED_FIELD = "saturated"; // for
																	// the
																	// cluster
																	// 'other';
																	// =true if
																	// it
																	// capture
																	// too many
																	// terms
		final public static String TERMS_FIELD = "term";
		final public static String TYPES_FIELD = "type"; // for each
																			// term
																			// in
																			// TERMS_FIELD
		final public static String NBOCCS_FIELD = "nbOcc";

		final public static String INTERNAL_LINK_SRC_TERMS_FIELD = "ilinksrcterm";
		final public static String INTERNAL_LINK_TRG_TERMS_FIELD = "ilinktrgterm";
		final public static String INTERNAL_LINK_VALUES_FIELD = "ilinkvalue";
		final public static String INTERNAL_LINK_SUPPORTS_FIELD = "ilinksupport";

		final public static String EXTERNAL_LINK_SRC_TERMS_FIELD = "elinksrcterm";
		final public static String EXTERNAL_LINK_TRG_TERMS_FIELD = "elinktrgterm";
		final public static String EXTERNAL_LINK_SRC_CLUSTER_NAMES_FIELD = "elinksrcclustername";
		final public static String EXTERNAL_LINK_TRG_CLUSTER_NAMES_FIELD = "elinktrgclustername";
		final public static String EXTERNAL_LINK_VALUES_FIELD = "elinkvalue";

		/**
		 * Lists ten of the cluster fields; name, id, threshold, saturated,
		 * INTERNAL_LINK_SUPPORTS_FIELD and EXTERNAL_LINK_SRC_CLUSTER_NAMES_FIELD are not in it.
		 */
		public final static String[] listFields = new String[] { TERMS_FIELD,
				TYPES_FIELD, NBOCCS_FIELD, INTERNAL_LINK_SRC_TERMS_FIELD,
				INTERNAL_LINK_TRG_TERMS_FIELD, INTERNAL_LINK_VALUES_FIELD,
				EXTERNAL_LINK_SRC_TERMS_FIELD, EXTERNAL_LINK_TRG_TERMS_FIELD,
				EXTERNAL_LINK_TRG_CLUSTER_NAMES_FIELD,
				EXTERNAL_LINK_VALUES_FIELD };
	}


	/**
	 * store all CONCEPT cooc relations 
	 */
	public class CONCEPT_COOC_LINK_INDEX extends LINK_INDEX {
		/**
		 * Through LINK_INDEX, concept co-occurrence documents use src, srctype, lt, lv, nbl, trg
		 * and trgtype, and only the directory differs.
		 */
		public final static String DIR_NAME = "cooclink_concept";
	}

	/**
	 * same purpose as CONCEPT cooc relations (but for RVB)
	 */
	public class TL_COOC_LINK_INDEX extends LINK_INDEX {
		public final static String DIR_NAME = "cooclink_tl";
	}

	/**
	 * direct mapping between term and top cats
	 */
	public class TERM2TOP_CAT_INDEX extends LINK_INDEX {
		/**
		 * Stored in its own directory with the link field names inherited from LINK_INDEX.
		 */
		public final static String DIR_NAME = "term2top";
	}
	

	public final static class TERM_COMPONENT_INDEX extends LuceneIndex {
		/**
		 * Relates a term form to its components through the termform and components fields.
		 */
		public final static String DIR_NAME = "term2components";

		public final static String TERM_FORM = "termform";
		public final static String TERM_COMPONENTS = "components";

	}

	/** each term has a set of list of "best cooc terms" */
	public final static class BEST_COOC_INDEX extends LuceneIndex {
		public final static String DIR_NAME = "bestcooc";

		public final static String TERM_FIELD = "term";
		public final static String BEST_COOCS_FIELD = "coocs";
	}

	public final static class DOC_MATCH_INDEX extends LuceneIndex {
		public final static String DIR_NAME = "docMatch";

		public final static String DOCID_FIELD = COMMON_DOCID_FIELD;

		/**
		 * Beside docid, each document of this index holds a category id and path, the matched
		 * descriptor, whether that descriptor is a rule, and the matching terms and TLs.
		 */
		public final static String CAT_ID_FIELD = "catId";
		public final static String CAT_PATH_FIELD = "catPath";
		public final static String DESCRIPTOR_FIELD = "desc";
		public final static String DESCRIPTOR_IS_RULE_FIELD = "descIsRule";
		public final static String MATCH_TERMS_FIELD = "matchTerms";
		public final static String MATCH_TLS_FIELD = "matchTLs";
	}

	public final static class CAT_DOC_RELEVANCE_INDEX extends LuceneIndex {
		public final static String DIR_NAME = "catDocRelevance";

		/** field constructed by concatenation of CAT_ID_FIELD and DOCID_FIELD */
		public final static String CAT_ID_DOC_ID_FIELD = "catIdDocId";
		public final static String RELEVANCE_FIELD = "relevance";
	}

	// end subclasses containing all lucene indexes

	private String storagePath = null;

	@Override
	public void setStoragePath(String storagePath) throws StorageException {
		// The path is checked only here: a missing path throws first, then an existing regular
		// file throws as not a directory, and in both cases the previously stored path is kept.
		File f = new File(storagePath);

		if (!f.exists()) {
			throw new StorageException("Storage path is not valid ("
					+ storagePath + ")");
		}

		if (!f.isDirectory()) {
			throw new StorageException("Storage path is not a directory ("
					+ storagePath + ")");
		}

		// Stored only after both checks pass.
		this.storagePath = storagePath;
	}

	public static boolean indexExists(String repository,
			String indexDirName) throws StorageException {
		
		// The directory is repository plus the platform separator plus the index name, so "repo"
		// and "tla" give "repo/tla" where the separator is '/'; a trailing separator on repository
		// is not stripped.
		File dirPath = new File(repository + File.separatorChar
				+ indexDirName);

		// A missing directory returns false without opening anything in Lucene.
		if (!dirPath.exists()) {
			logger.debug("check if indexExists for "+dirPath.getAbsolutePath()+" return false");
			return false;
		}

		try {
			Directory indexDir = FSDirectory.open(dirPath);
			// True only if Lucene finds an index commit in the directory, so an existing but empty
			// folder returns false.
			boolean res = DirectoryReader.indexExists(indexDir);
			
			logger.debug("check if indexExists for "+dirPath.getAbsolutePath()+" returns "+res);

			return res;
		} catch (IOException e) {
			// Any IOException becomes a StorageException, with the exception text appended to the
			// message.
			throw new StorageException("error while looking for index at " + dirPath + " : " + e);
		}
	}

	@Override
	public String getStoragePath() {
		// Null until setStoragePath succeeds.
		return storagePath;
	}

	@Override
	public boolean isStoragePathValid() {
		// Only checks that a path was set; since setStoragePath validates on entry, a directory
		// removed afterwards still counts as valid.
		return storagePath != null;
	}

	@Override
	public void setStorageInMemoryMode(boolean b) {
		// Only recorded here; within this class the flag is read back solely by
		// isStorageInMemoryMode.
		this.inMemoryMode = b;
	}

	@Override
    public boolean isStorageInMemoryMode() {
		return this.inMemoryMode;
	}

}
