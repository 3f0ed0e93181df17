package com.qualara.tex.catbuilder.old;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * A generic class to store objects that are defining 0 or more graphs using
 * links. It can be used to store for instance a list of taxonomy subgraphs.
 * 
 * TxmGraph is generic with TxmGraphNode but there is no more constraint on the node
 * type, only on the link types that fills member nodes.
 *
 */


public class TxmGraph<T extends TxmGraphNode> implements Iterable<T> {

    protected List<T> nodeList; // List of graph nodes;
    /**
     * Keyed by form as it was at add time. A later form change does not re-key the entry.
     */
    private Map<String, T> nodeMap; // Map from term form to term
    private boolean sorted = false; // keeps track whether nodes are sorted (tag
                                    // used to know the state of sorting
    private Comparator<TxmGraphNode> lastSortedBy;

    public TxmGraph() {
        nodeList = new ArrayList<T>();
        nodeMap = new HashMap<String, T>();
    }

    public boolean add(final T node) {
        // A node with a form already in the map replaces the old map entry, but both nodes stay in
        // nodeList.
        nodeMap.put(node.getForm(), node);
        return nodeList.add(node);
    }

    public T get(final int i) {
        return nodeList.get(i);
    }

    public T get(final String form) {
        return nodeMap.get(form);
    }

    public int size() {
        return nodeList.size();
    }

    public Iterator<T> iterator() {
        return nodeList.iterator();
    }

    public void sortBy(final Comparator<T> nodeComparator) {
        // The comparator is matched by identity, so only TxmGraphNode.DESC_R_HAS_SPE_COMPARATOR
        // triggers the recompute. TxmConcept's comparator of the same name does not.
        if (nodeComparator == TxmGraphNode.DESC_R_HAS_SPE_COMPARATOR && lastSortedBy != TxmGraphNode.DESC_R_HAS_SPE_COMPARATOR) {
            // this comparator reads the recursive specific counts, so recompute them first
            computeTreeValues();
        }
        Collections.sort(nodeList, nodeComparator);
        sorted = true;
    }

    public List<T> getTopNodes() {
        List<T> topNodes = new ArrayList<T>();
        for (T node : nodeList) {
            // Top nodes are those with no generic links. In a graph where every node has a
            // generic, this list is empty.
            if (!node.hasGenerics()) {
                topNodes.add(node);
            }
        }
        return topNodes;
    }

    // Computing treeValues
    // (cf. TxmTerm)

    /**
     * Reset the cached recursive specific values of all nodes to -1, then
     * recompute the tree values of every node
     * 
     */
    public void computeTreeValues() {
        // The reset is required because computeTreeValue only fills values when a node is first
        // reached. Otherwise stale counts from an earlier pass would remain.
        resetRecursiveSpecificCacheValues();
        Set<T> visited = new HashSet<T>();
        for (T term : nodeList) {
            term.computeTreeValue(visited, 0);
        }
    }

    private void resetRecursiveSpecificCacheValues() {
        for (T node : nodeList) {
            node.resetRecursiveSpecificCacheValue();
        }
    }

}
