/*
 * Builds all subsets of the positions of a term's components as Boolean vectors and caches the
 * list for each component count.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enumerates the subsets of the components of a term as Boolean vectors, kept once computed for
 * each size.
 */
public class InclusionSubsetVectorManager {

	private final Map<Integer, List<List<Boolean>>> vectorsBySize = new HashMap<Integer, List<List<Boolean>>>();

	public InclusionSubsetVectorManager() {}

	/**
	 * @param lastIndex the index of the last component (the number of components minus 1)
	 * @return every subset of positions 0..lastIndex as a vector of lastIndex+1 Booleans, in
	 * binary counting order: entry 0 is the empty subset, the last one the full set
	 */
	public List<List<Boolean>> getSubsetVector(int lastIndex) {
		List<List<Boolean>> vectors = vectorsBySize.get(lastIndex);
		if (vectors == null) {
			int size = lastIndex + 1;
			vectors = new ArrayList<List<Boolean>>(1 << size);
			// Bit i of the counter sets position i. With lastIndex 1 the vectors are [F,F], [T,F],
			// [F,T], [T,T], and the number of vectors doubles with each added component.
			for (int bits = 0; bits < (1 << size); bits++) {
				List<Boolean> vector = new ArrayList<Boolean>(size);
				for (int i = 0; i < size; i++)
					vector.add((bits & (1 << i)) != 0);
				vectors.add(vector);
			}
			// The cached lists are returned as they are, so every caller shares them and none may
			// modify them.
			vectorsBySize.put(lastIndex, vectors);
		}
		return vectors;
	}
}
