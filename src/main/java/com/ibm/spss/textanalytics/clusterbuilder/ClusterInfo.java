/*
 * Holds one cluster in memory and converts it to and from JSON; the Lucene reader and writer map
 * the same data to stored fields. Terms keep their insertion order, and occurrence counts sit in a
 * separate map keyed by the same terms. External links are kept in three parallel lists (link,
 * source cluster name, target cluster name), which addExternalLink always extends together, so
 * position i in each describes the same link. The static comparators give total orders for sorting
 * clusters read back.
 */
package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.catbuilder.CoocLinkInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A built cluster as it is stored and returned: its terms (with type and number of occurrences),
 * its internal co-occurrence links and its links to terms of other clusters. An external link
 * keeps the orientation of the co-occurrence link, with the names of the clusters of its source
 * and target terms.
 */
public class ClusterInfo implements JSONable {

	/**
	 * Empty strings rather than null, so the comparators can call compareTo on instances made with
	 * the default constructor.
	 */
	private String id = "";
	private String name = "";
	private boolean saturated = false;
	/** link value at which the cluster became saturated, -1 when it is not */
	private int threshold = -1;
	/**
	 * Insertion order is kept, so terms are serialized and stored in the order they were added.
	 * Its keys also decide which end of an external link is internal.
	 */
	private Map<String, String> term2type = new LinkedHashMap<String, String>();
	/**
	 * May lack terms that term2type has; getTermNbOcc reads a missing count as 0.
	 */
	private Map<String, Integer> term2nbOcc = new HashMap<String, Integer>();
	private List<CoocLinkInfo> internalLinks = new ArrayList<CoocLinkInfo>();
	private List<CoocLinkInfo> externalLinks = new ArrayList<CoocLinkInfo>();
	private List<String> externalLinkSrcClusterNames = new ArrayList<String>();
	private List<String> externalLinkTrgClusterNames = new ArrayList<String>();
	/** filled when the cluster is read, one entry per external link */
	private List<String> externalLinkTargetClusterSaturations = new ArrayList<String>();

	/**
	 * For building from JSON (see PagedResult).
	 */
	public ClusterInfo() {
	}

	public ClusterInfo(String id, String name, boolean saturated, int threshold) {
		this.id = id;
		this.name = name;
		this.saturated = saturated;
		this.threshold = threshold;
	}

	/**
	 * Reads what toJSONObject writes.
	 */
	public ClusterInfo(JSONObject obj) {
		// Numbers are cast to Long and narrowed with intValue. Every key that toJSONObject writes
		// must be present, except targetClusterSaturated, or a cast or unboxing throws.
		id = (String) obj.get("id");
		name = (String) obj.get("name");
		saturated = (Boolean) obj.get("saturated");
		threshold = ((Long) obj.get("threshold")).intValue();
		for (Object o : (JSONArray) obj.get("terms")) {
			JSONObject term = (JSONObject) o;
			addTerm((String) term.get("term"), (String) term.get("type"));
			setTermNbOcc((String) term.get("term"), ((Long) term.get("nbOcc")).intValue());
		}
		for (Object o : (JSONArray) obj.get("internalLinks")) {
			internalLinks.add(toLink((JSONObject) o));
		}
		for (Object o : (JSONArray) obj.get("externalLinks")) {
			JSONObject link = (JSONObject) o;
			addExternalLink(toLink(link), (String) link.get("sourceClusterName"), (String) link.get("targetClusterName"));
			// Added only for links carrying the key, so this list can be shorter than
			// externalLinks.
			if (link.containsKey("targetClusterSaturated")) {
				externalLinkTargetClusterSaturations.add((String) link.get("targetClusterSaturated"));
			}
		}
	}

	/**
	 * Reads the sourceTerm, iValue, nbLinks and targetTerm keys of a serialized link.
	 */
	private static CoocLinkInfo toLink(JSONObject link) {
		return new CoocLinkInfo((String) link.get("sourceTerm"), ((Long) link.get("iValue")).intValue(),
				((Long) link.get("nbLinks")).intValue(), (String) link.get("targetTerm"));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isSaturated() {
		return saturated;
	}

	public int getThreshold() {
		return threshold;
	}

	public void addTerm(String term, String type) {
		term2type.put(term, type);
	}

	public Iterable<String> getTerms() {
		return term2type.keySet();
	}

	/**
	 * Same key view of term2type as getTerms, typed as a Collection.
	 */
	public Collection<String> getInternalTerms() {
		return term2type.keySet();
	}

	public int getNbTerms() {
		return term2type.size();
	}

	public String getTermType(String term) {
		return term2type.get(term);
	}

	/**
	 * Does not add the term to the cluster. A count for a term never passed to addTerm is kept,
	 * but it is neither serialized nor stored, since both walk term2type.
	 */
	public void setTermNbOcc(String term, int nbOcc) {
		term2nbOcc.put(term, nbOcc);
	}

	/**
	 * @return the number of occurrences of a term of the cluster, 0 when unknown
	 */
	public int getTermNbOcc(String term) {
		Integer nbOcc = term2nbOcc.get(term);
		return nbOcc == null ? 0 : nbOcc;
	}

	public void addInternalLink(CoocLinkInfo link) {
		internalLinks.add(link);
	}

	public Iterable<CoocLinkInfo> getInternalLinks() {
		return internalLinks;
	}

	public int getNbInternalLinks() {
		return internalLinks.size();
	}

	/**
	 * The three lists always grow together. The cluster names are not checked against the terms of
	 * the link.
	 */
	public void addExternalLink(CoocLinkInfo link, String srcClusterName, String trgClusterName) {
		externalLinks.add(link);
		externalLinkSrcClusterNames.add(srcClusterName);
		externalLinkTrgClusterNames.add(trgClusterName);
	}

	/**
	 * @param ensureTargetTermIsExternal true to turn round the links whose target is a term of
	 *            this cluster, so that every target term is external
	 */
	public Iterable<CoocLinkInfo> getExternalLinks(boolean ensureTargetTermIsExternal) {
		if (!ensureTargetTermIsExternal) {
			return externalLinks;
		}
		// Example: with internal term a, a stored link x->a comes back as a new link a->x with the
		// same value and support, while a->x is returned unchanged. The stored list is never
		// modified; with false it is returned itself, not copied.
		List<CoocLinkInfo> links = new ArrayList<CoocLinkInfo>();
		for (CoocLinkInfo link : externalLinks) {
			if (term2type.containsKey(link.getTargetTerm())) {
				link = new CoocLinkInfo(link.getTargetTerm(), link.getiValue(), link.getNbLinks(), link.getSourceTerm());
			}
			links.add(link);
		}
		return links;
	}

	public int getNbExternalLinks() {
		return externalLinks.size();
	}

	public List<String> getExternalLinkSrcClusterNames() {
		return externalLinkSrcClusterNames;
	}

	public List<String> getExternalLinkTrgClusterNames() {
		return externalLinkTrgClusterNames;
	}

	/**
	 * @return for each external link, the name of the cluster at its external end
	 */
	public Collection<String> getExternalLinkTargetClusterNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < externalLinks.size(); i++) {
			// The external end is chosen by which end is a term of this cluster. For a->x with a
			// internal, the name recorded for the target is used; for x->a, the one recorded for
			// the source.
			boolean srcIsInternal = term2type.containsKey(externalLinks.get(i).getSourceTerm());
			names.add(srcIsInternal ? externalLinkTrgClusterNames.get(i) : externalLinkSrcClusterNames.get(i));
		}
		return names;
	}

	/**
	 * One call per name of getExternalLinkTargetClusterNames, in the same order.
	 */
	public void addExternalLinkTargetClusterSaturation(String saturation) {
		// toJSONObject matches these entries to external links by position.
		externalLinkTargetClusterSaturations.add(saturation);
	}

	@Override
	public JSONable fromJSON(Object json) {
		return new ClusterInfo((JSONObject) json);
	}

	@Override
	public String toJSON() {
		try {
			// serialize(false) gives compact output. An IOException is printed and the result is
			// null.
			return ((JSONObject) toJSONObject()).serialize(false);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String toJSON_Formatted() {
		try {
			return ((JSONObject) toJSONObject()).serialize(true);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Object toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("saturated", saturated);
		json.put("threshold", threshold);
		JSONArray terms = new JSONArray();
		for (Map.Entry<String, String> entry : term2type.entrySet()) {
			JSONObject term = new JSONObject();
			term.put("term", entry.getKey());
			term.put("type", entry.getValue());
			// Goes through getTermNbOcc, so an unknown count is written as 0.
			term.put("nbOcc", getTermNbOcc(entry.getKey()));
			terms.add(term);
		}
		json.put("terms", terms);
		JSONArray links = new JSONArray();
		for (CoocLinkInfo link : internalLinks) {
			links.add(link.toJSONObject());
		}
		json.put("internalLinks", links);
		links = new JSONArray();
		for (int i = 0; i < externalLinks.size(); i++) {
			JSONObject link = (JSONObject) externalLinks.get(i).toJSONObject();
			link.put("sourceClusterName", externalLinkSrcClusterNames.get(i));
			link.put("targetClusterName", externalLinkTrgClusterNames.get(i));
			// Saturations cover only the first positions that were filled, so any later links are
			// written without the key.
			if (i < externalLinkTargetClusterSaturations.size()) {
				link.put("targetClusterSaturated", externalLinkTargetClusterSaturations.get(i));
			}
			links.add(link);
		}
		json.put("externalLinks", links);
		return json;
	}

	/**
	 * The comparators below are total orders (ties are broken by name, then id), as the sorted
	 * sets that use them drop elements that compare equal.
	 */
	public static final Comparator<ClusterInfo> BY_NAME = new Comparator<ClusterInfo>() {
		@Override
		public int compare(ClusterInfo c1, ClusterInfo c2) {
			// Ties on name are broken by id, so two clusters compare equal only when both name and
			// id match.
			int res = c1.name.compareTo(c2.name);
			return res != 0 ? res : c1.id.compareTo(c2.id);
		}
	};

	public static final Comparator<ClusterInfo> BY_NB_TERMS = new Comparator<ClusterInfo>() {
		@Override
		public int compare(ClusterInfo c1, ClusterInfo c2) {
			// This and the comparators below sort ascending on their own key and fall back to
			// BY_NAME on ties.
			int res = Integer.compare(c1.getNbTerms(), c2.getNbTerms());
			return res != 0 ? res : BY_NAME.compare(c1, c2);
		}
	};

	public static final Comparator<ClusterInfo> BY_NB_INTERNAL_LINKS = new Comparator<ClusterInfo>() {
		@Override
		public int compare(ClusterInfo c1, ClusterInfo c2) {
			int res = Integer.compare(c1.getNbInternalLinks(), c2.getNbInternalLinks());
			return res != 0 ? res : BY_NAME.compare(c1, c2);
		}
	};

	public static final Comparator<ClusterInfo> BY_NB_EXTERNAL_LINKS = new Comparator<ClusterInfo>() {
		@Override
		public int compare(ClusterInfo c1, ClusterInfo c2) {
			int res = Integer.compare(c1.getNbExternalLinks(), c2.getNbExternalLinks());
			return res != 0 ? res : BY_NAME.compare(c1, c2);
		}
	};

	public static final Comparator<ClusterInfo> BY_SATURATED = new Comparator<ClusterInfo>() {
		@Override
		public int compare(ClusterInfo c1, ClusterInfo c2) {
			// Boolean.compare puts unsaturated clusters before saturated ones.
			int res = Boolean.compare(c1.saturated, c2.saturated);
			return res != 0 ? res : BY_NAME.compare(c1, c2);
		}
	};

	public static final Comparator<ClusterInfo> BY_THRESHOLD = new Comparator<ClusterInfo>() {
		@Override
		public int compare(ClusterInfo c1, ClusterInfo c2) {
			// Unsaturated clusters, with threshold -1, come before any saturated one with a
			// threshold of 0 or more.
			int res = Integer.compare(c1.threshold, c2.threshold);
			return res != 0 ? res : BY_NAME.compare(c1, c2);
		}
	};
}
