/*
 * Holds an ordered sequence of graph nodes as a path, extended one node at a time with add and
 * printed as a bracketed, comma-separated list of node forms.
 */
package com.qualara.tex.catbuilder.old;

import java.util.ArrayList;
import java.util.List;

public class TxmGraphPath<T extends TxmGraphNode> {

	private List<T> nodes = new ArrayList<T>();
	
	private static final char BEGIN_CHAR = '[';
	private static final char END_CHAR = ']';
	
	/**
	 * copy constructor
	 * @param toBeCopied
	 */
	public TxmGraphPath( TxmGraphPath toBeCopied ) {
		// The nodes go into this path's own list, so later adds to either path leave the other
		// unchanged, while the node objects themselves are shared.
		nodes.addAll(toBeCopied.nodes);
	}
	
	public TxmGraphPath() {}

	public boolean add( T node ){
		return nodes.add(node); 
	}
	
	public boolean contains( T node ) {
		return nodes.contains( node );
	}
	
	public int length(){
		return nodes.size();
	}
	
	public T get( int i ) {
		return nodes.get(i);
	}
	
	public boolean isEmpty() {
		return nodes.isEmpty();
	}
	
	public String toString(){
		
		StringBuilder b = new StringBuilder();
		int i = 0;
		
		b.append(BEGIN_CHAR);
		for( T node : nodes ){
			if ( i++ > 0 )
				b.append(", ");
			b.append(node.getForm());
		}
		b.append(END_CHAR);
		
		return b.toString();
	}
}
