/*
 * Same four link sets as the file-backed variant, but held as plain TreeSets ordered by comparing
 * pairs on source form, then on target component.
 */
package com.ibm.spss.textanalytics.grouping;

import java.util.TreeSet;

import org.mapdb.Fun.Tuple2;

/**
 * Component links held in memory, in sorted sets of (source form, target component) pairs.
 */
class ComponentLinkManager_MapDB_Mem extends AbstractComponentLinkManager_MapDB {

	ComponentLinkManager_MapDB_Mem() {
		has_BASE = new TreeSet<Tuple2<String, Component>>();
		derived_FROM = new TreeSet<Tuple2<String, Component>>();
		mispelling_OF = new TreeSet<Tuple2<String, Component>>();
		has_LEAD = new TreeSet<Tuple2<String, Component>>();
	}
}
