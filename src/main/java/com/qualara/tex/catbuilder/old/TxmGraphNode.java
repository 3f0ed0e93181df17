package com.qualara.tex.catbuilder.old;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 
 * The TxmGraphNode corresponds to a generic node, using links of different
 * types, which can be used to build trees or graphs. It is intended to be
 * extended for use, as it is abstract.
 *
 * Link types stored: HAS_SPE, HAS_GEN
 * 
 */

public abstract class TxmGraphNode {

    static final Logger logger = Logger.getLogger(TxmGraphNode.class);

    public static final Comparator<TxmGraphNode> DESC_R_HAS_SPE_COMPARATOR = new Comparator<TxmGraphNode>() {
        public int compare(final TxmGraphNode t1, final TxmGraphNode t2) {
            if (t1.getNbRecursiveSpecifics() < t2.getNbRecursiveSpecifics()) {
                return 1;
            }
            if (t1.getNbRecursiveSpecifics() > t2.getNbRecursiveSpecifics()) {
                return -1;
            }
            return t1.getForm().compareTo(t2.getForm());
        }
    };

    protected String form = null;

    // Generic links : outlinks and inlinks

    private Set<TxmGraphLink> HAS_SPE_links;
    /**
     * Links are created lazily. A null set means no links of that type.
     */
    private Set<TxmGraphLink> HAS_GEN_links;

    /**
     * -1 means not computed. Any other value is a cached count that includes the node itself.
     */
    protected int nbRecursiveSpecifics = -1;

    protected int coocValue = 0;
    /**
     * -1 until computeTreeValue runs. After that it holds coocValue plus the treeCoocValues of the
     * direct specifics.
     */
    protected int treeCoocValue = -1;

    public TxmGraphNode(final String form) {
        this.form = form;
    }

    public TxmGraphNode(TxmGraphNode node) {
        this.form = node.form;
    }

    /**
     * Copy the links from {@code node} to {@code this}
     * 
     * {@code this} is to be taken in place of {@code node}
     * 
     * @param node
     */
    public void copyLinksFrom(TxmGraphNode node) {
        // For paths from X to specifics of node,
        // X is now a parent of the specifics of node
        for (final TxmGraphLink link : node.getSpeLinks()) {
            // The new links keep each original link's type and iValue. They are added without the
            // checks done by addSpecific, so duplicates are possible.
            final TxmGraphNode speNode = link.getTrg();
            // this takes the place of node
            TxmGraphLink link2 = new TxmGraphLink(this, speNode, link.getType(), link.getiValue());
            addSpecificNoCheck(link2);
            speNode.addGenericNoCheck(link2);
        }
        for (final TxmGraphLink link : node.getGenLinks()) {
            final TxmGraphNode genNode = link.getSrc();
            TxmGraphLink link2 = new TxmGraphLink(genNode, this, link.getType(), link.getiValue());
            addGenericNoCheck(link2);
            genNode.addSpecificNoCheck(link2);
        }
    }

    /**
     * Move the links from {@code node} to {@code this}
     * 
     * {@code this} is to be taken in place of {@code node}
     * 
     * @param node
     */
    public void moveLinksFrom(TxmGraphNode node) {
        for (final TxmGraphLink link : node.getSpeLinks()) {
            link.getTrg().getGenLinks().remove(link);
        }
        for (final TxmGraphLink link : node.getGenLinks()) {
            link.getSrc().getSpeLinks().remove(link);
        }
        copyLinksFrom(node);
        // This clears node's own link sets. Its former neighbours no longer hold links to node.
        node.removeLinks();
    }

    public String getForm() {
        return form;
    }

    // Generic links methods
    //
    // links can be of Type HAS_SPE, HAS_GEN (HAS_COOC to come)

    private Set<TxmGraphLink> ensureLinks(final TxmGraphLink.Type type) {
        switch (type) {
        case HAS_SPE:
            if (HAS_SPE_links == null) {
                HAS_SPE_links = new HashSet<TxmGraphLink>();
            }
            return HAS_SPE_links;
        case HAS_GEN:
            if (HAS_GEN_links == null) {
                HAS_GEN_links = new HashSet<TxmGraphLink>();
            }
            return HAS_GEN_links;
        // Only HAS_SPE and HAS_GEN are stored. Any other type yields null.
        default:
            return null;
        }
    }

    public Set<TxmGraphLink> getLinks(final TxmGraphLink.Type type) {
        switch (type) {
        case HAS_SPE:
            // Returns the live set when it exists. The empty fallback is immutable, so callers
            // must not add to the result.
            return HAS_SPE_links == null ? Collections.<TxmGraphLink>emptySet() : HAS_SPE_links;
        case HAS_GEN:
            return HAS_GEN_links == null ? Collections.<TxmGraphLink>emptySet() : HAS_GEN_links;
        default:
            return Collections.<TxmGraphLink>emptySet();
        }
    }

    public Set<TxmGraphLink> getSpeLinks() {
        return getLinks(TxmGraphLink.Type.HAS_SPE);
    }

    public Set<TxmGraphLink> getGenLinks() {
        return getLinks(TxmGraphLink.Type.HAS_GEN);
    }

    public boolean hasSpeLinks() {
        return !getLinks(TxmGraphLink.Type.HAS_SPE).isEmpty();
    }
    
    public boolean hasSpecifics() {
        return !getLinks(TxmGraphLink.Type.HAS_SPE).isEmpty();
    }
    

    public boolean hasSpecific(final TxmGraphNode specific) {
        for (final TxmGraphLink link : getLinks(TxmGraphLink.Type.HAS_SPE)) {
            if (link.getTrg().equals(specific)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasGenerics() {
        return !getLinks(TxmGraphLink.Type.HAS_GEN).isEmpty();
    }

    public Set<TxmGraphNode> getSpecifics() {
        return getTargets(TxmGraphLink.Type.HAS_SPE);
    }
    
    
    public Set<TxmGraphNode> getSpecificsR() {
        Set<TxmGraphNode> specifics = new HashSet<TxmGraphNode>();
        getSpecificsR(specifics);
        return specifics;
    }
    
    private void getSpecificsR(Set<TxmGraphNode> specifics) {
        if (specifics.contains(this)) {
            return; // save time
        }
        specifics.add(this);
        for (TxmGraphNode specific : getSpecifics()) {
            specific.getSpecificsR(specifics);
        }
    }
    
    
    public Set<TxmGraphNode> getGenericsR() {
        Set<TxmGraphNode> generics = new HashSet<TxmGraphNode>();
        getGenericsR(generics);
        return generics;
    }
    
    private void getGenericsR(Set<TxmGraphNode> generics) {
        if (generics.contains(this)) {
            return; // save time
        }
        generics.add(this);
        for (TxmGraphNode generic : getGenerics()) {
            generic.getGenericsR(generics);
        }
    }

    public Set<TxmGraphNode> getGenerics() {
        return getTargets(TxmGraphLink.Type.HAS_GEN);
    }

    public Set<TxmGraphLink> getCoocLinks() {
        return getLinks(TxmGraphLink.Type.HAS_COOC);
    }

    public boolean hasCoocLinks() {
        return hasTargets(TxmGraphLink.Type.HAS_COOC);
    }
    
    public boolean hasCoocs() {
        return hasTargets(TxmGraphLink.Type.HAS_COOC);
    }

    public boolean hasTargets(final TxmGraphLink.Type type) {
        return !getLinks(type).isEmpty();
    }

    public Set<TxmGraphNode> getTargets(final TxmGraphLink.Type type) {
        final Set<TxmGraphLink> trgLinks = getLinks(type);
        if (trgLinks.isEmpty()) {
            return Collections.emptySet();
        }
        final Set<TxmGraphNode> targets = new HashSet<TxmGraphNode>();
        for (final TxmGraphLink trgLink : trgLinks) {
            switch (type) {
            case HAS_SPE:
                targets.add(trgLink.getTrg());
                break;
            case HAS_GEN:
                // A HAS_GEN link is the same object as the generic's HAS_SPE link, so the generic
                // sits at its source.
                targets.add(trgLink.getSrc());
                break;
            case HAS_COOC:
                targets.add(trgLink.getTrg());
                break;
            }
        }
        return targets;

    }

    public <P extends TxmGraphPath<? extends TxmGraphNode>> Set<P> doSomething() {
        return new HashSet<P>();
    }

    public <T extends TxmGraphNode> Set<TxmGraphPath<T>> getPaths(TxmGraphLink.Type linkType) {
        TxmGraphPath<T> path = new TxmGraphPath<T>();
        return getPaths(linkType, path);
    }

    private <T extends TxmGraphNode> Set<TxmGraphPath<T>> getPaths(TxmGraphLink.Type linkType, TxmGraphPath<T> path) {
        Set<TxmGraphPath<T>> paths = new HashSet<TxmGraphPath<T>>();
        // A node already on the current path ends that branch with no path at all, which keeps
        // cycles from looping forever.
        if (path.contains((T) this)) {
            return paths; // to spare time
        }
        path.add((T) this);
        Set<TxmGraphNode> trgs = getTargets(linkType);
        if (trgs.isEmpty()) {
            // Paths are recorded only when they end at a node with no targets. For A→B and A→C the
            // result is {[A,B],[A,C]}.
            paths.add(path);
        }
        for (TxmGraphNode trg : trgs) {
            // Each branch gets its own copy, so sibling branches do not add to one shared path.
            TxmGraphPath<T> copyOfPath = new TxmGraphPath<T>(path);
            paths.addAll(trg.getPaths(linkType, copyOfPath));
        }
        return paths;
    }

    //
    // Subtype fill links methods. One should / might as well ensure by type in
    // these methods.

    public boolean addSpecific(TxmGraphNode specific) {
        // anti-reflexive
        if (this.equals(specific)) {
            logger.error("Attempt to add " + specific + " as specific of " + this);
            return false;
        }
        // anti-directly-redundant
        if (hasSpecific(specific)) {
            return false;
        }
        // anti-indirectly-redundant
        if (specific.hasRecursiveSpe(this)) {
            return false;
        }
        // ok, gonna do it
        ensureLinks(TxmGraphLink.Type.HAS_SPE);
        // A single link object is stored in both this node's HAS_SPE set and the specific's
        // HAS_GEN set.
        TxmGraphLink link = new TxmGraphLink(this, specific, TxmGraphLink.Type.HAS_SPE);
        // also add link toward generic
        specific.addGenericNoCheck(link); // altered checks to avoid redundant
                                          // checks
        return HAS_SPE_links.add(link);
    }

    public void removeLinks() {
        HAS_SPE_links = null;
        HAS_GEN_links = null;
    }

    /**
     * No checks are made here. Callers must already have validated the link.
     */
    private boolean addGenericNoCheck(TxmGraphLink link) {
        ensureLinks(TxmGraphLink.Type.HAS_GEN);
        return HAS_GEN_links.add(link);
    }

    private boolean addSpecificNoCheck(TxmGraphLink link) {
        ensureLinks(TxmGraphLink.Type.HAS_SPE);
        return HAS_SPE_links.add(link);
    }

    // INDIRECT SPE RELATION

    /**
     * Check if there are direct or indirect links between the current
     * TxmGraphNode and {@code trg}.
     * 
     * @param trg
     * @return true if {@code trg} is a recursive specific of the term
     */
    public boolean hasRecursiveSpe(final TxmGraphNode trg) {
        return findRecursiveSpe(trg, new HashSet<TxmGraphNode>()) != null;
    }

    public TxmGraphLink findRecursiveSpe(final TxmGraphNode trg, final Set<TxmGraphNode> visited) {
        // visited is shared across the whole search, so each node is expanded at most once.
        if (!visited.add(this)) {
            // already visited
            return null;
        }
        if (!this.hasSpecifics()) {
            // not any spec at all
            return null;
        }
        // A target with no generics cannot be the end of any HAS_SPE link.
        if (!trg.hasGenerics()) {
            // not any gen at all
            return null;
        }
        for (final TxmGraphLink link : getSpeLinks()) {
            final TxmGraphNode trgTerm = link.getTrg();
            if (trgTerm.equals(trg)) {
                // The link returned is the one whose target is trg, which is the last hop, not the
                // first link from this node.
                return link;
            }
            final TxmGraphLink linkFoundRecursively = findRecursiveSpe(trgTerm, visited);
            if (linkFoundRecursively != null) {
                return linkFoundRecursively;
            }
        }
        return null;
    }

    // Computing treeValues

    public int getNbRecursiveSpecifics() {
        if (nbRecursiveSpecifics < 0) {
            computeTreeValue(new HashSet<TxmGraphNode>(), 0);
        }
        return nbRecursiveSpecifics;
    }

    private int getNbRecursiveSpecifics(final Set<TxmGraphNode> visited) {
        if (nbRecursiveSpecifics < 0) {
            computeTreeValue(visited, 0);
        }
        return nbRecursiveSpecifics;
    }

    /**
     * Mark the term as ready to accept a new pass for setting recursive
     * specific, by setting a caching value to -1
     * 
     */
    void resetRecursiveSpecificCacheValue() {
        nbRecursiveSpecifics = -1;
    }

    /**
     * Print to stdout the recursive specifics
     */
    public void printRecursiveSpecifics() {
        printRecursiveSpecifics(new HashSet(), 0);
    }

    private void printRecursiveSpecifics(Set<TxmGraphNode> visited, int level) {
        if (!visited.add(this)) {
            return;
        }
        System.out.println(pad(level) + this);
        for (final TxmGraphLink link : getSpeLinks()) {
            final TxmGraphNode trgTerm = link.getTrg();
            trgTerm.printRecursiveSpecifics(visited, level + 1);
        }
    }

    public void printRecursiveGenerics() {
        printRecursiveGenerics(new HashSet(), 0);
    }

    private void printRecursiveGenerics(Set<TxmGraphNode> visited, int level) {
        if (!visited.add(this)) {
            return;
        }
        System.out.println(pad(level) + this);
        for (final TxmGraphNode generic : getGenerics()) {
            generic.printRecursiveGenerics(visited, level + 1);
        }
    }

    private String pad(int level) {
        StringBuffer pad = new StringBuffer();
        for (int i = 0; i < level; i++) {
            pad.append('\t');
        }
        return pad.toString();
    }

    /**
     * The expensive recursive algorithm to compute nbRecursiveSpecifics (which
     * is a parameter used to sort Taxonomy terms)
     * 
     * Each specific reached during the pass gets its own nbRecursiveSpecifics
     * and treeCoocValue set as well.
     * 
     * At a depth of 50 or more, the node is printed to stdout with its
     * recursive specifics and skipped.
     * 
     * @param visited
     *            : list of visited node in graph (be sure to use a fresh set on
     *            first call)
     * @param depth
     *            : current depth of the recursion
     */
    public void computeTreeValue(final Set<? extends TxmGraphNode> visited, int depth) {
        if (visited.contains(this)) {
            return;
        }
        // Stops recursion at depth 50. The node is printed and its cached values are left
        // unchanged.
        if (depth >= 50) {
            System.out.println("Deep search on: " + this);
            printRecursiveSpecifics();
            return;
        }
        // A leaf counts 1. With A→B, A→C, B→D and C→D, A gets 1+2+2 = 5, because D is counted once
        // per path.
        int nbRecursiveSpecifics = 1; // base value always include self
        int specificsCoocValue = coocValue; // base value

        for (final TxmGraphNode specific : getSpecifics()) {
            // Every specific has to be a TxmTerm, or this cast throws ClassCastException.
            TxmTerm specificTerm = (TxmTerm) specific;
            if (specificTerm.equals(this)) {
                logger.error("Reflexive specific: " + this);
            }
            // Here we use the pass over visited member in order to set
            // treeValue for reachable terms
            specificTerm.computeTreeValue(visited, depth + 1);
            nbRecursiveSpecifics += specificTerm.nbRecursiveSpecifics;
            specificsCoocValue += specificTerm.treeCoocValue;
            // If the sum passes Integer.MAX_VALUE it goes negative, so it is clamped to
            // Integer.MAX_VALUE. treeCoocValue is not clamped.
            if (nbRecursiveSpecifics < 0) {
                // spotted an overflow
                nbRecursiveSpecifics = Integer.MAX_VALUE;
            }
        }
        this.nbRecursiveSpecifics = nbRecursiveSpecifics;
        this.treeCoocValue = specificsCoocValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Identity rests only on form and class. A node's form must not change while the node is
        // held in a HashSet or used as a map key.
        result = prime * result + (form == null ? 0 : form.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TxmGraphNode other = (TxmGraphNode) obj;
        if (form == null) {
            if (other.form != null) {
                return false;
            }
        } else if (!form.equals(other.form)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "TxmGraphNode [form=" + form + "]";
    }

}
