/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Internal class, not part of the original API: an element that no bean models (view, index,
 * doc, tv, ...), kept only so that write emits it again.
 */
package com.qualara.rosetta.spssml;

/**
 * An SPSSML element without a bean of its own.
 */
class SPSSMLNode extends SPSSMLBean {

	SPSSMLNode(String element) {
		super(element);
	}
}
