/*
 * Sets up the four link sets of the MapDB-backed link manager in a fresh temporary database file,
 * leaving all link logic to the abstract parent.
 */
package com.ibm.spss.textanalytics.grouping;

import java.io.File;
import java.io.IOException;

import org.mapdb.BTreeKeySerializer;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Component links held in a MapDB file database (a temporary file deleted on close), in sorted
 * sets of (source form, target component) pairs.
 */
class ComponentLinkManager_MapDB_DB extends AbstractComponentLinkManager_MapDB {

	ComponentLinkManager_MapDB_DB() {
		File dbFile;
		try {
			dbFile = File.createTempFile("mapdb", null);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot create the component link database", e);
		}
		// With transactions disabled, writes go straight to the file. The file is deleted when the
		// database closes, and the database is closed at JVM shutdown at the latest.
		DB db = DBMaker.newFileDB(dbFile).closeOnJvmShutdown().transactionDisable()
				.deleteFilesAfterClose()
				.make();
		has_BASE = db.createTreeSet("has_BASE").serializer(BTreeKeySerializer.TUPLE2).make();
		derived_FROM = db.createTreeSet("derived_FROM").serializer(BTreeKeySerializer.TUPLE2).make();
		mispelling_OF = db.createTreeSet("mispelling_OF").serializer(BTreeKeySerializer.TUPLE2).make();
		has_LEAD = db.createTreeSet("has_LEAD").serializer(BTreeKeySerializer.TUPLE2).make();
	}
}
