/*
 * Keeps component links in memory as sorted sets of (source form, target component) pairs, one set
 * per supported link type, and derives lead components from them. addLink and getTargets choose a
 * set through getMap. buildLeadMap walks every component of the Components set by setComponents
 * and finds each one's lead with a depth-first search. It stores the result as a HAS_LEAD or
 * HAS_BASE link, which getLeadComp reads back. Subclasses assign the four sets.
 */
package com.ibm.spss.textanalytics.grouping;

import static org.mapdb.Fun.t2;

import com.ibm.spss.textanalytics.LinkType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.mapdb.Fun;
import org.mapdb.Fun.Tuple2;

/**
 * MapDB based multimap implementation for holding the component links
 */
abstract class AbstractComponentLinkManager_MapDB implements ComponentLinkManager{
	private static final Logger log = Logger.getLogger(AbstractComponentLinkManager_MapDB.class);
	/**
	 * Each set acts as a multimap: sorting the tuples lets Fun.filter find all targets of one
	 * form. A subclass must assign the sets before any link method runs.
	 */
	protected NavigableSet<Tuple2<String, Component> > has_BASE;
	protected NavigableSet<Tuple2<String, Component> > derived_FROM;
	protected NavigableSet<Tuple2<String, Component> > mispelling_OF;
	protected NavigableSet<Tuple2<String, Component> > has_LEAD;
	protected Components components;
	
	@Override public void setComponents (Components components) {
		this.components = components;
	}
	
	@Override public boolean addLink (Component srcComp, LinkType linkType, Component trgComp) {
		NavigableSet<Tuple2<String, Component> > map = getMap (linkType);
		if (map == null) {
			boolean stopHere = true;
		}
		// Links are keyed by the source's form, not the component object, so components sharing a
		// form share their targets.
		Tuple2<String, Component> tuple2 = t2(srcComp.getForm(), trgComp);
		map.add(tuple2);
		return false;
	}
	
	@Override public int getNbLinks (LinkType linkType) {
		NavigableSet<Tuple2<String, Component> > map = getMap (linkType);
		return map.size(); 
	}
	
	@Override public Iterable<Component> getTargets (String srcForm, LinkType linkType) {
		NavigableSet<Tuple2<String, Component> > map = getMap (linkType);
		// Fun.filter yields the second element of each tuple whose first element equals srcForm.
		// For example, pairs (run, R) and (run, S) give R and S.
		Iterable<Component> res = Fun.filter(map, srcForm);
		return res == null ? Collections.<Component>emptySet() : res;
	}
	
	@Override public void open() {
		// nothing to do
	}
	
	@Override public void close() {
		// nothing to do
	}
	
	/**
	 * Only HAS_BASE, DERIVED_FROM, MISSPELLING_OF and HAS_LEAD have a set; any other link type
	 * maps to null.
	 */
	protected NavigableSet<Tuple2<String, Component> > getMap (LinkType linkType) {
		if (linkType == LinkType.HAS_BASE) {
			return has_BASE;
		}
		if (linkType == LinkType.DERIVED_FROM) {
			return derived_FROM;
		}
		if (linkType == LinkType.MISSPELLING_OF) {
			return mispelling_OF;
		}
		if (linkType == LinkType.HAS_LEAD) {
			return has_LEAD;
		}
		return null;
	}

	/**
	 * Returns the first target in the set's sort order, or null when the form has no link of that
	 * type.
	 */
	protected Component getFirstTargets (Component comp, LinkType linkType) {
		for (Iterator<Component> iterator = this.getTargets (comp.getForm(), linkType).iterator(); iterator.hasNext();) {
				Component trgComp = iterator.next();
				return trgComp;
		}
		return null;
	}

	/**
	 * With useDerivation, the lead is stored as a HAS_LEAD link. Without it, the lead is added as
	 * another HAS_BASE link unless a base with that form already exists. Components whose lead has
	 * their own form get no link.
	 */
	@Override public void buildLeadMap (boolean useDerivation) {
		log.info ("Building component lead map ...");
		int nbBaseLinksAdded = 0;
		int nbLeadsAdded = 0;
		for (Iterator<Component >compIter = components.getComponents(); compIter.hasNext();) {
			Component comp = compIter.next();
			Component lead = findLeadComp(comp, useDerivation, false);		
			if (!comp.getForm().equals(lead.getForm())) {
				if (useDerivation) {
					addLink (comp, LinkType.HAS_LEAD, lead);
						nbLeadsAdded++;
				} else {
					if (!this.hasBase (comp, lead)) {
						addLink (comp, LinkType.HAS_BASE, lead);
						nbBaseLinksAdded++;
					}
				}
		 	}
		}
		if (useDerivation) {
			log.info(nbLeadsAdded + " HAS_LEAD links added");
		} else {
			log.info(nbBaseLinksAdded + " HAS_BASE links added");
		}
	}
	
	/**
	 * Compares by form, so a different Component object with the same form still counts as an
	 * existing base.
	 */
	private boolean hasBase (Component comp, Component base) {
		for (Component base2: this.getHAS_BASE(comp)) {
			if (base2.getForm().equals(base.getForm())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads the link type that buildLeadMap wrote for the same flag; with no such link the
	 * component is its own lead.
	 */
	@Override public Component getLeadComp (Component comp, boolean withDerivation) {
		Component lead = this.getFirstTargets (comp, withDerivation ? LinkType.HAS_LEAD : LinkType.HAS_BASE);
		return lead == null ? comp : lead;
	}	
	
	@Override public Iterable<Component> getHAS_BASE (Component comp) {
		return this.getTargets (comp.getForm(), LinkType.HAS_BASE);
	}

	/**
	 * Returns null when the component has no MISSPELLING_OF link.
	 */
	@Override public Component getCorrectlySpelledForm (Component baseComp) {
		Component lead = getFirstTargets (baseComp, LinkType.MISSPELLING_OF);
		return lead;		
	}

	/**
	 * Trace of a walk, stored as a component followed by alternating link types and components;
	 * used only for debug output.
	 */
	private static class CompPath {
		List<Object> path = new ArrayList<Object>();
		CompPath (Component c) {
			this.path.add(c);
		}
		CompPath (LinkType lt, Component c) {
			add (lt, c);
		}
		void add (LinkType lt, Component c) {
			this.path.add(lt);
			this.path.add(c);
		}
		/**
		 * Renders DERIVED_FROM as -R-> and every other link as -B->. For example, [walks,
		 * HAS_BASE, walk] prints "walks -B-> walk".
		 */
		@Override public String toString() {
			StringBuilder sb = new StringBuilder();
			for (Object o: path) {
				if (o instanceof LinkType) {					
					if (((LinkType)o) == LinkType.DERIVED_FROM) {
						sb.append(" -R-> ");
					} else {
						sb.append(" -B-> ");
					}
				} else {
					sb.append(((Component)o).getForm());
				}
			}
			return sb.toString();
		}
		/**
		 * Longer paths sort first; paths of equal length fall back to their text, so the order is
		 * fixed.
		 */
		public static final Comparator<CompPath> BY_DESCENDING_LENGTH = new Comparator<CompPath>() {
			@Override
			public int compare(CompPath t1, CompPath t2) {
				int len1 = t1.path.size();
				int len2 = t2.path.size();
				if (len1 == len2) {
					return t1.toString().compareTo(t2.toString());
				} else {				
					return len2 - len1;
				}
			}
		};			
	}
	
	
	/**
	 * Depth-first search from startComp over HAS_BASE links and, when bFollowDerivation is set,
	 * DERIVED_FROM links. Each component reached that has no outgoing links of those types is a
	 * candidate, and the first candidate under Component.BY_ASCENDING_LENGTH is returned.
	 * startComp is never a candidate. Example: if A links to B and C and neither has links, both
	 * are candidates and the comparator picks one; if A has no links, A is returned.
	 */
	private Component findLeadComp (Component startComp, boolean bFollowDerivation, boolean bShowTraces) {
		Deque<Component> stack = new ArrayDeque<Component>();
		stack.push (startComp);
		List<Component> vSolutions = new ArrayList<Component>();
		Set<Component> visited = new HashSet<Component>();
		Set<CompPath> paths = null;
		if (bShowTraces) {
			paths = new HashSet<CompPath>();
			paths.add (new CompPath (startComp));
		}
		while (!stack.isEmpty()) {
			Component pComp = stack.pop ();
			 // This also means a component reached by two paths is expanded only once.
			 if (!visited.add (pComp)) { // test to avoid an infinite loop 
				 continue;
			 }

			// Collecting the targets in a set means a component linked by both a base and a
			// derivation link is pushed only once from this node.
			Set<Component> targetComps = new HashSet<Component>();
			// base links
			for (Component trgComp: this.getTargets (pComp.getForm(), LinkType.HAS_BASE)) {
				targetComps.add (trgComp);
			}
			Set<CompPath> hasBasePaths = null;
			Set<CompPath> hasRootPaths = null;
			if (bShowTraces) {
				hasBasePaths = new HashSet<CompPath>(paths);
				for (Component targetComp: targetComps) {
					for (CompPath path: hasBasePaths) {
						path.add (LinkType.HAS_BASE, targetComp);
					}
				}
			}
			// derivation links
			if (bFollowDerivation) {
				for (Component trgComp: this.getTargets (pComp.getForm(), LinkType.DERIVED_FROM)) {
					targetComps.add (trgComp);
					if (bShowTraces) {
						if (hasRootPaths == null) {
							hasRootPaths =  new HashSet<CompPath>(paths);
						}
						for (CompPath path: hasRootPaths) {
							path.add (LinkType.DERIVED_FROM, trgComp);
						}
					}
				}
			}
			if (bShowTraces) {
				if (hasBasePaths != null) {
					paths.addAll (hasBasePaths);
				}
				if (hasRootPaths != null) {
					paths.addAll (hasRootPaths);
				}
			}
			if (targetComps.isEmpty()) {  // there are no targets => we may have found solution
				if (pComp != startComp) {  // we don't consider do be a solution the starting point
					vSolutions.add (pComp);
				}
			} else {
				for (Component trgComp: targetComps) {
					stack.push (trgComp);
				}
			}
		}
		if (!vSolutions.isEmpty()) {
			Collections.sort (vSolutions, Component.BY_ASCENDING_LENGTH);
			startComp = vSolutions.get (0);
			// The longest recorded path is logged at debug level as the trace for this lead.
			if (bShowTraces && paths.size() > 0) {
				List<CompPath> sortPaths = new ArrayList<CompPath>(paths);
				Collections.sort (sortPaths, CompPath.BY_DESCENDING_LENGTH);		
				CompPath longestPath = sortPaths.get (0);
				log.debug ("\tNORMALIZE COMP "+startComp.getForm()+": "+longestPath.toString());
			}
		}
		return startComp;
	}

}
