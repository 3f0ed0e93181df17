/*
 * Stores component links in a Lucene index named component_component_link under the given
 * directory, writing through a LinkWriterLucene and reading through a LinkReaderLucene, and
 * derives lead components from them. open opens the writer then the reader, and close closes them
 * in the same order. Most methods print storage errors instead of rethrowing them. getTargets
 * turns stored target forms back into components through the Components set by setComponents, so
 * that must be set before lookups. buildLeadMap runs a depth-first lead search and stores leads as
 * HAS_LEAD or HAS_LEAD_ND links.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class ComponentLinkManager_Lucene implements ComponentLinkManager {

	protected Components components ;
	String storageDirectory;

	LinkReaderLucene linkReader;
	LinkWriterLucene linkWriter;
	
	ComponentLinkManager_Lucene(String storageDir) {
		components=components;
		storageDirectory = storageDir;
	
		try {
			linkReader = new LinkReaderLucene(storageDirectory,"component_component_link");
			linkWriter = new LinkWriterLucene(storageDirectory,"component_component_link");

		} catch (StorageException e) {			
			e.printStackTrace();
		}
	}

	@Override
	public boolean addLink(Component srcComp, LinkType linkType, Component trgComp) {
		try
		{
			if (this.equals (trgComp)) {
				return false;
			}
			// Virtual link types are stored reversed, with the target's form in the source
			// position; other types keep the source first.
			if (!linkType.isVirtual())
			{
				linkWriter.write(srcComp.getForm(), linkType, -1, -1, trgComp.getForm());	
			}
			else
			{
				linkWriter.write(trgComp.getForm(), linkType, -1, -1, srcComp.getForm());			
			}

			return true;
		} catch (StorageException e) {
			e.printStackTrace();
			return false;
		}
	}
	

	@Override
	public Iterable<Component> getTargets(String srcForm, LinkType linkType) {
		Iterator<LinkInfo> linkIter = null;
		try
		{
			linkIter = linkReader.getLinks(srcForm,linkType);
		} catch (StorageException e) {			
			e.printStackTrace();
		}
		
		// The set collapses duplicate targets. Each target form is resolved with components.get,
		// so the Components must already be set.
		Set<Component> targets=  new HashSet<Component>();
		String trgForm;
		Component trgComp;
		while (linkIter.hasNext()) {
			LinkInfo linkInfo =  linkIter.next();
			trgForm =  linkInfo.getTargetTerm();
			trgComp =  components.get(trgForm);
			targets.add(trgComp);
		}

		return targets;
	}

	@Override
	public void open() {
		try
		{
			linkWriter.open();
			linkReader.open();
		}  catch (StorageException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public void close() {
		try
		{
			linkWriter.close();
			linkReader.close();
			
		} catch (StorageException e) {
			e.printStackTrace();
		}		
	}
	
	public String getStorageDirectory() {
		return storageDirectory;
	}

	/**
	 * Forward link types are looked up as stored, source form then target form; the reverse types
	 * swap the two forms. Any other link type gives false, and so does a storage error.
	 */
	public boolean hasLink(Component src, LinkType linkType, Component trg) {
		switch ( linkType )
		{
		case HAS_BASE:
		case DERIVED_FROM:
		case MISSPELLING_OF:
			String strSrcForm = src.getForm();
			String strTrgForm = trg.getForm();
			try {
				if(linkReader.hasLinks(strSrcForm, null, linkType ,strTrgForm, null))
					return true;
			} catch (StorageException e) {
				
				e.printStackTrace();
			}
			
			
			break;
		case DERIVES:
		case HAS_INFL:
		case HAS_MISSPELLING:
			// reverse links are stored from the target side
			strSrcForm = trg.getForm();
			strTrgForm = src.getForm();
			try {
				if(linkReader.hasLinks(strSrcForm, null, linkType ,strTrgForm, null))
					return true;
			} catch (StorageException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Unlike hasLink, this passes storage errors on to the caller.
	 */
	public boolean hasLinkR(Component src, LinkType linkType, Component trg) throws StorageException {
		return linkReader.hasLinkR(src.getForm(), linkType, trg.getForm());
	}

	/**
	 * True only when a target exists and addLink reports that the write succeeded.
	 */
	boolean linkToTarg(Component srcComp, Component trgComp, LinkType linkType) {
		if ( (trgComp != null) && addLink(srcComp, linkType,trgComp ) )
			return true;
		else
			return false;
	}

	@Override
	public Component getCorrectlySpelledForm(Component comp) {
		return null;
	}

	/**
	 * Reads the link type that buildLeadMap writes for the same flag; with no such link the
	 * component is its own lead.
	 */
	@Override
	public Component getLeadComp(Component baseComp, boolean withDerivation) {
		Component lead = getFirstTargets(baseComp, withDerivation ? LinkType.HAS_LEAD : LinkType.HAS_LEAD_ND);
		return lead == null ? baseComp : lead;	
	}

	@Override
	public Iterable<Component> getHAS_BASE(Component comp) {
		return this.getTargets (comp.getForm(), LinkType.HAS_BASE);
	}
	
	/**
	 * The targets come from a HashSet, so when there are several, the one returned is whichever
	 * the iteration yields first.
	 */
	protected Component getFirstTargets (Component comp, LinkType linkType) {
		for (Iterator<Component> iterator = this.getTargets (comp.getForm(), linkType).iterator(); iterator.hasNext();) {
				Component trgComp = iterator.next();
				return trgComp;
		 	}
		return null;
	}
		
	
	/**
	 * Components whose lead has their own form get no link.
	 */
	@Override public void buildLeadMap (boolean useDerivation) {
		for (Iterator<Component >compIter = components.getComponents(); compIter.hasNext();) {
			Component comp = compIter.next();
			Component lead = findLead (comp, true, false);		
			if (!comp.getForm().equals(lead.getForm())) {
				addLink (comp, useDerivation ? LinkType.HAS_LEAD : LinkType.HAS_LEAD_ND, lead);
			}
		}
	}
	
	/**
	 * Depth-first search over HAS_BASE links and, when bFollowDerivation is set, DERIVED_FROM
	 * links. Components reached that have no such links are candidates, baseComp excluded, and the
	 * first under Component.BY_ASCENDING_LENGTH wins. Example: for A -B-> B -R-> C with C
	 * unlinked, the result is C; an unlinked A gives A.
	 */
	private Component findLead (Component baseComp, boolean bFollowDerivation, boolean bShowTraces) {
		Deque<Component> stack = new ArrayDeque<Component>();
		stack.push (baseComp);
		List<Component> vSolutions = new ArrayList<Component>();
		Set<Component> visited = new HashSet<Component>();
		while (!stack.isEmpty()) {
			Component pComp = stack.pop ();
			 if (!visited.add (pComp)) { // test to avoid an infinite loop 
				 continue;
			 }

			Set<Component> targetComps = new HashSet<Component>();
			// base links
			for (Component trgComp: this.getTargets (pComp.getForm(), LinkType.HAS_BASE)) {
				targetComps.add (trgComp);
			}

			// derivation links
			if (bFollowDerivation) {
				for (Component trgComp: this.getTargets (pComp.getForm(), LinkType.DERIVED_FROM)) {
					targetComps.add (trgComp);

				}
			}

			if (targetComps.isEmpty()) {  // there are no targets => we may have found solution
				if (pComp != baseComp) {  // we don't consider do be a solution the starting point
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
			baseComp = vSolutions.get (0);
		}
		return baseComp;
	}

	@Override
	public void setComponents(Components components) {
		this.components = components;		
	}

	@Override
	public int getNbLinks(LinkType linkType) {
		return 0;
	}

}
