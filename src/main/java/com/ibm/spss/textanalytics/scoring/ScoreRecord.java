/*
 * Carries one matched target with its id, its number of occurrences, its type and optional match
 * lists. A record starts empty and init fills it; a second call to init overwrites every field.
 * isCategory tells a category from a descriptor by the id alone.
 */
package com.ibm.spss.textanalytics.scoring;

import java.util.ArrayList;

/**
 * One target (category or descriptor) matched by one document, as read from the
 * "scoring.MatchingTargets" view.
 */
public class ScoreRecord {

	private String target;
	private String id;
	private int nbOcc;
	private String typeName;
	private ArrayList<String> conceptMatches;
	private ArrayList<String> tlaMatches;

	/**
	 * @param target the category path or the descriptor text
	 * @param id the category id, empty for a descriptor
	 * @param nbOcc the number of occurrences
	 * @param typeName the type of the concept (concept model), empty otherwise
	 * @param conceptMatches the matched concepts (lead terms), or null when not asked for
	 * @param tlaMatches the matched text links, or null when not asked for
	 */
	public void init(String target, String id, int nbOcc, String typeName, ArrayList<String> conceptMatches, ArrayList<String> tlaMatches) {
		this.target = target;
		this.id = id;
		this.nbOcc = nbOcc;
		this.typeName = typeName;
		this.conceptMatches = conceptMatches;
		// The lists are stored as given, not copied, so later changes by the caller show through
		// the getters.
		this.tlaMatches = tlaMatches;
	}

	public String getTarget() {
		return target;
	}

	public String getId() {
		return id;
	}

	public int getNbOcc() {
		return nbOcc;
	}

	public String getTypeName() {
		return typeName;
	}

	public ArrayList<String> getConceptMatches() {
		return conceptMatches;
	}

	public ArrayList<String> getTlaMatches() {
		return tlaMatches;
	}

	/**
	 * Category views give the category id, descriptor views an empty one.
	 */
	public boolean isCategory() {
		// A null id also counts as a descriptor, so a record whose init was never called is not a
		// category.
		return id != null && !id.isEmpty();
	}
}
