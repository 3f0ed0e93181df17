package com.ibm.spss.textanalytics.grouping.legacy;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Node;
import com.ibm.spss.textanalytics.grouping.NodeLink;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class representing an atomic (unstemmed) component (i.e. word) of the dictionary. It inherits from the Node class
 * 
 */

public class Component extends Node  {

	private static final Logger log = Logger.getLogger(Component.class);

	/**
     * Comparator for components, ordered by form
     */
    public static final Comparator<Component> BY_FORM = new Comparator<Component>() {
        // Plain lexicographic order of the forms, as String.compareTo gives it.
        public int compare(Component t1, Component t2) {
        	return t1.getName().compareTo(t2.getName());
        }
    };

    /**
     * Comparator for components, ordered by descending form lengths
     */
    public static final Comparator<Component> BY_DESCENDING_LENGTH = new Comparator<Component>() {
        // Longer forms come first. Equal lengths fall back to form order, so two distinct forms
        // never compare as equal. Example: "cats" (4) against "cat" (3) gives 3 - 4 = -1, so
        // "cats" sorts first.
        public int compare(Component t1, Component t2) {
        	int len1 = t1.getName().length();
            int len2 = t2.getName().length();
            if (len1 == len2)
                return t1.getName().compareTo(t2.getName());
        	return len2-len1;
        }
    };

    /**
     * Comparator for components, ordered by ascending form lengths
     */
    public static final Comparator<Component> BY_ASCENDING_LENGTH = Collections.reverseOrder(Component.BY_DESCENDING_LENGTH);
    
    
	/**
	 * Only flagKnownComponents in ComponentLinker sets this, and it only ever sets it to true.
	 */
	private boolean isKnown = false;	// is word found in the go-word list
    private boolean isExtractedTerm = false;

    protected int nbRecursiveSpecifics = -1; // Recursive Specific descendants including this node
    protected int treeCoocValue = -1;	//Cooccurence value based on classification tree
	
    private  int nbTerms = 0;	// # terms this component occurs in
	private  int nbOcc = 0;		// # occurrences of this component





	/**
     * Constructor
     * @param s    The component's form
     */
    public Component(String s) {
    	super(s);
    }        

	public boolean isExtractedTerm() {
		return isExtractedTerm;
	}

	public void setExtractedTerm(boolean isExtractedTErm) {
		this.isExtractedTerm = isExtractedTErm;
	}

    @Override
	public String getName() {
    	return name;
    }
    
    
    /**
	 * @return the component's form, same as getName()
	 */
	public String getForm() {
		return name;
	}

	public int getNbTerms() {
    	return nbTerms;
    }
    
    /**
     * increase the number of terms count by 1
     * @return the count before the increment
     */
    public int incrementNbTerms() {
    	// Post-increment: the value returned is the count before this call.
    	return nbTerms++;
    }
    
    /**
     * @return the number of occurrrences
     */
    public int getNbOcc() {
    	return nbOcc;
    }

	/**
	 * @param nbOcc set the number of occurrrences
	 */
	public void setNbOcc(int nbOcc) {
		this.nbOcc = nbOcc;
	}

	/**
     * set the number of terms count 
     * @param i
     */
    public void setNbTerms(int i) {
    	nbTerms = i;
    }
    
	public boolean isKnown() {
    	return this.isKnown;
    	
    }
    
    /**
     * Set the isKnown flag
     * @param b
     */
    void setIsKnown(boolean b) {
    	this.isKnown = b;
    }

    /**
     * Return target links of type DERIVED_FROM
     * @return
     */
    public Set<NodeLink> getDERIVED_FROM_links() {
    	return this.getLinks(LinkType.DERIVED_FROM);
    }
    
    /**
     * Return source links of type DERIVED_FROM (i.e. all components derived from this one!)
     * @return
     */
    public Set<NodeLink> getDERIVES_links() {
    	return this.getLinks(LinkType.DERIVES);
    }

    /**
     * Check if this component has any DERIVED_FROM links
     * @return
     */
    public boolean hasDERIVED_FROM_links() {
    	return !this.getLinks(LinkType.DERIVED_FROM).isEmpty();
    }

    /**
     * Check if this component has any DERIVED_FROM targets
     * @return
     */
    public boolean hasDERIVED_FROM() {
    	return !this.getLinks(LinkType.DERIVED_FROM).isEmpty();
    }


    /**
     * For HAS_BASE and DERIVED_FROM the other component is the link's target. For DERIVES and
     * HAS_INFL it is the link's source, because addLink stores these types as the inverse link
     * pointing back at this node. Any other type falls through the switch and always gives false.
     */
    public boolean hasLink(LinkType linkType, Component trg) {
		for (NodeLink link : getLinks(linkType)) {
			switch (linkType) {
			case HAS_BASE:
			case DERIVED_FROM:
				if (link.getTrg().equals(trg))
					return true;
				break;
			case DERIVES:
			case HAS_INFL:	
				if (link.getSrc().equals(trg))
					return true;
				break;
			}
		}
		return false;
    	
    }
    
    
    /**
     * Check if this component has a direct DERIVED_FROM link to trg
     * @param trg
     * @return
     */
    public boolean hasDERIVED_FROM(Component trg) {
		for (NodeLink link : this.getLinks(LinkType.DERIVED_FROM)) {
			if (link.getTrg().equals(trg))
				return true;
		}
		return false;
    }


    /**
     * Same test as hasDERIVED_FROM(trg): it looks at DERIVED_FROM links and compares their
     * targets.
     */
    public boolean hasDERIVES_FROM(Component trg) {
		for (NodeLink link : this.getLinks(LinkType.DERIVED_FROM)) {
			if (link.getTrg().equals(trg))
				return true;
		}
		return false;
    }

    /**
     * Check if this component has any DERIVES links
     * @return
     */
    public boolean hasDERIVES() {
    	return !this.getLinks(LinkType.DERIVES).isEmpty();
    }

    public Set<Node> getDERIVED_FROM() {
    	return this.getTargets(LinkType.DERIVED_FROM);
    	
    }

    /**
     * get recursively all DERIVED_FROM targets
     * @return
     */
    public Set<Component> getDERIVED_FROM_R() {
    	// The returned set includes this component itself. An empty DERIVED_FROM chain therefore
    	// yields a one-element set.
    	Set<Component> specifics = new HashSet<Component>();
    	this.getDERIVED_FROM_R(specifics);
    	return specifics;
    	
    }
    private void getDERIVED_FROM_R(Set<Component> specifics) {
    	// The visited check is what ends the recursion on cyclic DERIVED_FROM chains.
    	if (specifics.contains(this))
    		return;
    	specifics.add(this);
    	for (Node derived : getDERIVED_FROM()) {
    		// Every DERIVED_FROM target must be a Component, otherwise this throws
    		// ClassCastException.
    		Component derivedComp = (Component) derived;
    		derivedComp.getDERIVED_FROM_R(specifics);
    	}
    }
    
    /**
     * get recursively all DERIVES targets
     * @return
     */
    public Set<Component> getDERIVES_R() {
    	// As with getDERIVED_FROM_R, the result contains this component, and the set doubles as
    	// the visited guard against cycles.
    	Set<Component> generics = new HashSet<Component>();
    	this.getDERIVES_R(generics);
    	return generics;
    	
    }
    private void getDERIVES_R(Set<Component> generics) {
    	if (generics.contains(this))
    		return;
    	generics.add(this);
    	for (Component generic : getDERIVES()) {
    		generic.getDERIVES_R(generics);
    	}
    }
 	
    /**
     * get all components this comp generataes (virtually)
     * @return
     */
    public Set<Component> getDERIVES() {
    	return this.getTargetNodes(LinkType.DERIVES);
    }
    
    /**
     * get all HAS_BASE targets of this component
     * @return
     */
    public Set<Component> getHAS_BASE() {
    	return this.getTargetNodes(LinkType.HAS_BASE);
    	
    }
    
    public Set<NodeLink> getHAS_BASE_Links() {
    	return this.getLinks(LinkType.HAS_BASE);
    }
    /**
     * determine if this comp has any HAS_BASE links
     * @return
     */
    public boolean hasHAS_BASE_Links() {
    	return this.hasTargets(LinkType.HAS_BASE);
    }

    /**
     * determine if this comp has any HAS_BASE links
     * @return
     */
    public boolean hasHAS_BASE() {
    	return this.hasTargets(LinkType.HAS_BASE);
    }

    public boolean hasTargets(LinkType type) {
    	return !this.getLinks(type).isEmpty();
    }
    
    /**
     * get target targets of a give type for which exactly 1 is expected, or null if there is not a single one.
     * In case of more than one, only the 'first' is returned (random)
     * @param type
     * @return
     */
    public Component getFirstTargets(LinkType type) {
    	// If several links exist, the set's iteration order decides which one is returned. An
    	// empty set gives null.
    	Set<NodeLink> trgLinks = getLinks(type);
    	if (trgLinks.isEmpty()) return null;
    	for (Iterator<NodeLink> iterator = trgLinks.iterator(); iterator.hasNext();) {
    		NodeLink trgLink = iterator.next();
			// Virtual types are stored as inverse links, so the other end is the source rather
			// than the target.
			if (type.isVirtual())
				return (Component) trgLink.getSrc();
    		else return (Component) trgLink.getTrg();
		}
    	return null;
    }
    
    // ==================== add links methods

    /**
     * add a link of the given type to the given target if it does not exist in any direction!
     * @param linkType
     * @param trg
     * @return
     */
    public boolean addLink(LinkType linkType, Component trg) {
    	// Rejected, returning false: self-links, a link that already exists, and a link whose
    	// target already reaches this component through the same type (that would close a cycle).
    	if (this.equals(trg)) return false;
    	if (hasLink(linkType, trg))
    		return false;
    	if (trg.hasLinkR(linkType, this))
    		return false;	// circularity check
    	NodeLink link = null;
    	if (!linkType.isVirtual())
    		link = new NodeLink(this,trg, linkType);
    	else
    		// if virtual link type, add the inverse link on the trg side, i.e. trg -> this  
    		link = new NodeLink(trg,this, linkType.inverse());
    	// The same NodeLink object goes into both endpoints' sets, so each side sees it. The
    	// return value reflects only this side's insertion.
    	trg.addLinkNoCheck(link);
    	return addLinkNoCheck(link);
    }

    /**
     * add a link of the give type - it is not checked if the link already exists
     * @param link
     * @return
     */
    private boolean addLinkNoCheck(NodeLink link) {
		Set<NodeLink> linkContainer = ensureLinks(link.getType());
		// Set.add returns false when an equal link is already held.
		return linkContainer.add(link);
    }


    // ================= has/find DERIVED_FROM link


    /**
     * Find recursively (via DERIVED_FROM links) if there is a path to comp trg
     * @param trg
     * @return
     */
    public boolean hasDERIVED_FROM_R(Component trg) {
    	return (findRecursive(LinkType.DERIVED_FROM, trg, new HashSet<Component>()) != null);
    }

    /**
     * Find recursively (via links of the given type) if there is a path to comp trg.
     * @param linkType
     * @param trg
     * @return
     */
    public boolean hasLinkR(LinkType linkType, Component trg) {
    	return (findRecursive(linkType, trg, new HashSet<Component>()) != null);
    }

    /**
     * Find recursively (via DERIVES links) if there is a path to comp trg
     * @param trg
     * @return
     */
    public boolean hasDERIVES_R(Component trg) {
    	return (findRecursive(LinkType.DERIVES, trg, new HashSet<Component>()) != null);
    }

    Component getCorrectlySpelledForm() {
    	return getFirstTargets(LinkType.MISSPELLING_OF);
    }

	
    /**
     * Trace of a walk. It holds a starting component followed by alternating link type and
     * component, e.g. "walked -B-> walk".
     */
    private static class CompPath {
    	List<Object> path = new ArrayList<Object>();
    	
    	CompPath(Component c) {
    		path.add(c);
    	}

    	CompPath(LinkType lt,Component c) {
    		add(lt,c);
    	}
    	
    	public void add(LinkType lt, Component c) {
    		path.add(lt);
    		path.add(c);
    		
    	}
    	
    	public String toString() {
    		StringBuilder sb = new StringBuilder();
        	for (Object o : path) {
        		if (o instanceof LinkType) {
        			// Only DERIVED_FROM prints as -R-. Every other link type prints as -B-.
        			if ((LinkType)o==LinkType.DERIVED_FROM)
        					sb.append(" -R-> ");
        				else
        					sb.append(" -B-> ");
        		}
        		else
        			sb.append(((Component)o).getForm());
        	}
        	return sb.toString();
    	}

    	/**
         * Comparator for paths, ordered by descending path lengths
         */
        public static final Comparator<CompPath> BY_DESCENDING_LENGTH = new Comparator<CompPath>() {
            public int compare(CompPath t1, CompPath t2) {
            	// Size counts both components and link types. Equal sizes are ordered by the
            	// printed path so distinct paths stay distinct.
            	int len1 = t1.path.size();
                int len2 = t2.path.size();
                if (len1 == len2)
                    return t1.toString().compareTo(t2.toString());
            	return len2-len1;
            }
        };

    }
    

    /**
     * Depth-first walk over HAS_BASE links, plus DERIVED_FROM links when bFollowDerivation is set.
     * It collects every reached component that has no further targets, then returns the shortest
     * one. If no such component other than this is found, this itself is returned.
     */
    public Component getLeadComp(boolean bFollowDerivation, boolean bShowTraces) {
    	Component pBaseComp = this;    
        Deque<Component> stack = new ArrayDeque<Component>();
        stack.push(this);
        List<Component> vSolutions = new ArrayList<Component>();
		Set<Component> visited = new HashSet<Component>();   
		
		Set<CompPath> paths = null;
		if (bShowTraces) {
			// keep the list of explored paths. Needed only for debugging/traces
			paths = new HashSet<CompPath>();
			paths.add(new CompPath(this));
		}

        // continue following HAS_BASE links recursively
        while (!stack.isEmpty()) {
        	Component pComp = stack.pop();
        	// Skips components already expanded. This keeps cycles and shared ancestors from being
        	// walked more than once.
        	if (!visited.add(pComp))
        		continue;	// abort if we were here 
        	// tracking
        	Set<Component> targetComps = pComp.getTargets(LinkType.HAS_BASE);
			Set<CompPath> hasBasePaths = null;
			Set<CompPath> hasRootPaths = null;
			if (bShowTraces) {
				 // Copying the set keeps references to the same CompPath objects. Calling add()
				 // therefore also extends the paths already held in paths.
				 hasBasePaths = new HashSet<CompPath>(paths);
				 for (Component targetComp : targetComps) {
					 for (CompPath path : hasBasePaths) {
						 path.add(LinkType.HAS_BASE,targetComp);
					 }
				 }
			}
			
			// Root derivation
			if (bFollowDerivation) {
				Set<Component> rootTargets = pComp.getTargets(LinkType.DERIVED_FROM);
				if (bShowTraces) {
					 hasRootPaths = new HashSet<CompPath>(paths);
					 for (Component rootTarget : rootTargets) {
						 for (CompPath path : hasRootPaths) {
							 path.add(LinkType.DERIVED_FROM,rootTarget);
						 }
					 }
				}
				// With no base targets, the roots are added to a fresh set rather than to the set
				// returned by getTargets.
				if (targetComps.isEmpty())
					targetComps = new HashSet<Component>();
				targetComps.addAll(rootTargets);
			}
			
			if (bShowTraces) {
				if (hasBasePaths != null)
					paths.addAll(hasBasePaths);
				if (hasRootPaths != null)
					paths.addAll(hasRootPaths);
			}
			
			
			if (targetComps.isEmpty()) {
				// Only components without outgoing targets are candidates, and the start component
				// never counts as its own solution.
				if (pComp != this)	// is this correct?
					vSolutions.add(pComp);
			}
			else {
				for (Component trgComp : targetComps) {
					// Push order does not affect the result: every leaf is collected and then
					// sorted.
					stack.push(trgComp);
				}
			}
        }
        		       	
		// find shortest solution comp
		if (!vSolutions.isEmpty()) {			 
			// Reversed BY_DESCENDING_LENGTH: shortest first, but equal lengths end up in reverse
			// alphabetical order. Example: between "talk" and "walk", "walk" is chosen.
			Collections.sort(vSolutions, Component.BY_ASCENDING_LENGTH);
			pBaseComp = vSolutions.get(0);   
			if (bShowTraces && paths.size()>0) {
				List<CompPath> sortPaths = new ArrayList<CompPath>(paths);
				Collections.sort(sortPaths, CompPath.BY_DESCENDING_LENGTH);
				CompPath longestPath = sortPaths.get(0);
				log.debug("\tNORMALIZE COMP " + this.getForm() + ": " + longestPath.toString());
			}
		}
        
        return pBaseComp;
    }


    
    // ================= standard method overrides
    
    @Override
	public int hashCode() {
		// Hash and equality depend only on the form, so counts and flags do not affect identity in
		// sets and maps.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class must match, so an instance of a subclass never equals a plain Component.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Component other = (Component) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}
	
	public String toString() {
    	return "Comp [name="+name+"]" ;
    }
	
	public String toString_FULL() {
    	return toString();
    }


}
