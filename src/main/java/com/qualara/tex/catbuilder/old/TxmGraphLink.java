/*
 * Immutable directed link from one node to another, carrying a link type and an integer value.
 * Equality and hashing use only source, target and type, so two links that differ only in value
 * count as the same member of a set or map key.
 */
package com.qualara.tex.catbuilder.old;

/**
 * A directed, typed link between two graph nodes. One HAS_SPE link object is held both by the
 * generic (its source, in its HAS_SPE set) and by the specific (its target, in its HAS_GEN set).
 */
public class TxmGraphLink {

	public enum Type {
		HAS_SPE, HAS_GEN, HAS_COOC
	}

	private final TxmGraphNode src;
	private final TxmGraphNode trg;
	private final Type type;
	private final int iValue;

	public TxmGraphLink(TxmGraphNode src, TxmGraphNode trg, Type type) {
		// Links built without a value carry 0.
		this(src, trg, type, 0);
	}

	public TxmGraphLink(TxmGraphNode src, TxmGraphNode trg, Type type, int iValue) {
		this.src = src;
		this.trg = trg;
		this.type = type;
		this.iValue = iValue;
	}

	public TxmGraphNode getSrc() {
		return src;
	}

	public TxmGraphNode getTrg() {
		return trg;
	}

	public Type getType() {
		return type;
	}

	public int getiValue() {
		return iValue;
	}

	@Override
	public int hashCode() {
		// Combines source, target and type in the same order equals compares them and leaves
		// iValue out, so equal links always hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((src == null) ? 0 : src.hashCode());
		result = prime * result + ((trg == null) ? 0 : trg.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TxmGraphLink other = (TxmGraphLink) obj;
		return type == other.type
				&& (src == null ? other.src == null : src.equals(other.src))
				&& (trg == null ? other.trg == null : trg.equals(other.trg));
	}

	@Override
	public String toString() {
		// One tab-separated line of source form, type name and target form, for example pizza,
		// HAS_SPE and food.
		return src.getForm() + "\t" + type + "\t" + trg.getForm();
	}
}
