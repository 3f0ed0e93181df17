/*
 * Holds the state that stored and build-time categories share, and converts it to and from a JSON
 * tree. toJSONObject writes the scalars, descriptors, subcategory ids and nested subcategories.
 * readJSON reads them back through the abstract addDescriptor and addSubcats, so each subclass
 * keeps its own descriptor and child storage. Counters start at -1 for unknown, are cached once
 * computed, and are reset by the clear methods when descriptors or subcategory ids change. The
 * recursive helpers walk getSubcats depth first, parent before children.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common part of the categories: the stored one ({@link CategoryInfo}) and the one used when
 * building ({@link com.ibm.spss.textanalytics.catbuilder.mr.Category_MR}).
 * 
 * Holds the identity, the texts, the times, the subcategory ids, the counters (a negative
 * value means "not computed") and the state flags, and reads and writes the JSON form that
 * both subclasses share.
 */
public abstract class AbstractCategory implements JSONable {

	/**
	 * Reasons why a category could not be created, updated or found.
	 */
	public enum Error {
		/**
		 * Constants are written to JSON with name() and read back with valueOf, so renaming one
		 * breaks stored categories. Inside this class and its subclasses, Error means this enum,
		 * not java.lang.Error.
		 */
		DUPLICATE_CATEGORY_NAME, MISSING_CATEGORY_NAME, CATEGORY_NOT_FOUND, PARENT_CATEGORY_NOT_FOUND
	}

	/**
	 * isRoot compares the id with this value.
	 */
	public static final String ROOT_ID = "__ROOT__";

	protected String id;
	protected String name;
	protected String parentId;
	protected String path;
	protected String annotation;
	protected String label;
	protected String code;
	/**
	 * -1 means unset; setNewlyCreated treats any value of 0 or less as unset.
	 */
	protected long creationTime = -1;
	protected long modificationTime = -1;

	/**
	 * May stay null until getSubcatIds creates it; toJSONObject writes it only when it holds ids.
	 */
	protected List<String> subcatIds;

	/**
	 * -1 means not computed. putIfPositive leaves these out of the JSON until a value of 0 or more
	 * is set.
	 */
	protected int nbSubcats = -1;
	protected int nbSubcatsR = -1;
	protected int nbDescriptors = -1;
	protected int nbDescriptorsR = -1;
	protected int nbDescriptorsGenR = -1;
	protected int nbDocs = -1;
	protected int nbAnnotationsR = -1;
	protected int nbCodesR = -1;

	protected boolean isSelected = false;
	/**
	 * status and isSelected are copied by copyBasicAttributesFromTo but are never written to or
	 * read from JSON.
	 */
	protected String status;
	protected boolean modified = false;
	protected boolean newlyCreated = false;
	protected boolean extended = false;
	protected boolean createMe = false;
	protected Error error;

	public AbstractCategory() {
	}

	/**
	 * Reads a category (and, through {@link #addSubcats(JSONObject)}, its subcategories) from
	 * the JSON form written by {@link #toJSONObject()}.
	 */
	public AbstractCategory(JSONObject obj) throws DescriptorParseException {
		// readJSON calls the abstract addDescriptor and addSubcats from here. Those overrides
		// therefore run before the subclass's field initializers and constructor body.
		readJSON(obj);
	}

	// ------------------------- Abstract part ----------------- //

	protected abstract void addSubcats(JSONObject obj) throws DescriptorParseException;

	public abstract List<String> getDescriptors();

	public abstract void setDescriptors(List<String> descriptors) throws DescriptorParseException;

	public abstract boolean addDescriptor(String descriptor) throws DescriptorParseException;

	public abstract int calculateNbDescriptorsR();

	public abstract int getNbDescriptors();

	public abstract List<? extends AbstractCategory> getSubcats();

	public abstract boolean addSubcat(AbstractCategory subcat);

	public abstract List<String> getMatches();

	public abstract int calculateNbSubcatsR();

	/**
	 * @return the parsed descriptors, or null when only the descriptor strings are known.
	 */
	public List<DescriptorExpr> getDescriptorExprs() {
		return null;
	}

	// ------------------------- Comparators ----------------- //
	// All ascending. Ties are broken on name, then id, so that two distinct categories never
	// compare equal (they are kept in sorted sets).

	private static int compareStrings(String s1, String s2) {
		if (s1 == null) {
			// null sorts before any string and equals null. Example: compareStrings(null, "a") is
			// -1 and compareStrings("a", null) is 1.
			return s2 == null ? 0 : -1;
		}
		return s2 == null ? 1 : s1.compareTo(s2);
	}

	private static int breakTie(AbstractCategory c1, AbstractCategory c2) {
		int cmp = compareStrings(c1.getName(), c2.getName());
		// Returns 0 only when both the names and the ids are equal, nulls included.
		return cmp != 0 ? cmp : compareStrings(c1.getId(), c2.getId());
	}

	public static final Comparator<AbstractCategory> BY_NAME = new Comparator<AbstractCategory>() {
		@Override
		public int compare(AbstractCategory c1, AbstractCategory c2) {
			return breakTie(c1, c2);
		}
	};

	public static final Comparator<AbstractCategory> BY_CODE = new Comparator<AbstractCategory>() {
		@Override
		public int compare(AbstractCategory c1, AbstractCategory c2) {
			int cmp = compareStrings(c1.getCode(), c2.getCode());
			return cmp != 0 ? cmp : breakTie(c1, c2);
		}
	};

	public static final Comparator<AbstractCategory> BY_NB_DESCRIPTORS_R = new Comparator<AbstractCategory>() {
		@Override
		public int compare(AbstractCategory c1, AbstractCategory c2) {
			// getNbDescriptorsR may compute and cache the count, so sorting can fill these caches
			// across the categories.
			int cmp = Integer.compare(c1.getNbDescriptorsR(), c2.getNbDescriptorsR());
			return cmp != 0 ? cmp : breakTie(c1, c2);
		}
	};

	public static final Comparator<AbstractCategory> BY_NB_DESCRIPTORS_GEN_R = new Comparator<AbstractCategory>() {
		@Override
		public int compare(AbstractCategory c1, AbstractCategory c2) {
			// Uses the stored value only, so an unset -1 sorts before every known count.
			int cmp = Integer.compare(c1.getNbDescriptorsGenR(), c2.getNbDescriptorsGenR());
			return cmp != 0 ? cmp : breakTie(c1, c2);
		}
	};

	public static final Comparator<AbstractCategory> BY_NB_DOCS = new Comparator<AbstractCategory>() {
		@Override
		public int compare(AbstractCategory c1, AbstractCategory c2) {
			// Reads the field directly rather than through a getter.
			int cmp = Integer.compare(c1.nbDocs, c2.nbDocs);
			return cmp != 0 ? cmp : breakTie(c1, c2);
		}
	};

	public static final Comparator<AbstractCategory> BY_NB_DOCSR = new Comparator<AbstractCategory>() {
		@Override
		public int compare(AbstractCategory c1, AbstractCategory c2) {
			// getNbDocsR returns -1 unless a subclass overrides it; without an override this
			// orders by name and id only.
			int cmp = Integer.compare(c1.getNbDocsR(), c2.getNbDocsR());
			return cmp != 0 ? cmp : breakTie(c1, c2);
		}
	};

	// ------------------------- Getters/Setters ----------------- //

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getModificationTime() {
		return modificationTime;
	}

	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
	}

	/**
	 * @return the live list of subcategory ids (created empty if needed).
	 */
	public List<String> getSubcatIds() {
		if (subcatIds == null) {
			subcatIds = new ArrayList<String>();
		}
		return subcatIds;
	}

	public void setSubcatIds(List<String> subcatIds) {
		// The list passed in becomes the live list itself, not a copy. Subcategory counts are
		// reset because the ids changed.
		clearSubcatCounts();
		this.subcatIds = subcatIds;
	}

	public void addSubcatId(String subcatId) {
		clearSubcatCounts();
		getSubcatIds().add(subcatId);
	}

	/**
	 * @return true if the id was added, false if it was already there.
	 */
	public boolean addSubcatIdIfNotPresent(String subcatId) {
		// Does a linear search of the list.
		if (getSubcatIds().contains(subcatId)) {
			return false;
		}
		addSubcatId(subcatId);
		return true;
	}

	/**
	 * @return the number of descriptors of the tree, computed when not yet known.
	 */
	public int getNbDescriptorsR() {
		if (nbDescriptorsR < 0) {
			// The value is cached until clearDescriptorCounts resets it. A negative result from
			// calculateNbDescriptorsR is recomputed on every call.
			nbDescriptorsR = calculateNbDescriptorsR();
		}
		return nbDescriptorsR;
	}

	public int getNbDescriptorsGenR() {
		return nbDescriptorsGenR;
	}

	public void setNbDescriptorsGenR(int nbDescriptorsGenR) {
		this.nbDescriptorsGenR = nbDescriptorsGenR;
	}

	public int getNbAnnotationsR() {
		return nbAnnotationsR;
	}

	public void setNbAnnotationsR(int nbAnnotationsR) {
		this.nbAnnotationsR = nbAnnotationsR;
	}

	public int getNbCodesR() {
		return nbCodesR;
	}

	public void setNbCodesR(int nbCodesR) {
		this.nbCodesR = nbCodesR;
	}

	/**
	 * @return the number of documents matching the tree, -1 if not known.
	 */
	public int getNbDocsR() {
		// With -1, toJSONObject leaves nbDocsR out.
		return -1;
	}

	protected void clearDescriptorCounts() {
		nbDescriptors = -1;
		nbDescriptorsR = -1;
	}

	protected void clearSubcatCounts() {
		nbSubcats = -1;
		nbSubcatsR = -1;
	}

	// ------------------------- State ----------------- //

	/**
	 * Marks the category as new; stamps its creation (and, if unset, modification) time.
	 */
	public void setNewlyCreated() {
		newlyCreated = true;
		// Example: a fresh category with both times at -1 gets the current time in both. A
		// creation time read from JSON is kept and copied into an unset modification time.
		if (creationTime <= 0) {
			creationTime = System.currentTimeMillis();
		}
		if (modificationTime <= 0) {
			modificationTime = creationTime;
		}
	}

	public boolean isNewlyCreated() {
		return newlyCreated;
	}

	/**
	 * Marks the category as modified and stamps its modification time.
	 */
	public void setModified() {
		modified = true;
		// Overwritten on every call, unlike setNewlyCreated, which keeps times already set.
		modificationTime = System.currentTimeMillis();
	}

	public boolean isModified() {
		return modified;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public boolean isExtended() {
		return extended;
	}

	public void setExtended(boolean extended) {
		this.extended = extended;
	}

	public boolean isCreateMe() {
		return createMe;
	}

	public void setCreateMe(boolean createMe) {
		this.createMe = createMe;
	}

	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}

	public boolean isRoot() {
		return ROOT_ID.equals(id);
	}

	protected static void copyBasicAttributesFromTo(AbstractCategory from, AbstractCategory to) {
		// Copies identity, texts, times and flags only. Descriptors, subcategories, subcategory
		// ids, createMe and every counter except nbDescriptorsGenR stay as they are in the target.
		to.id = from.getId();
		to.name = from.getName();
		to.parentId = from.getParentId();
		to.path = from.path;
		to.annotation = from.getAnnotation();
		to.label = from.getLabel();
		to.code = from.getCode();
		to.creationTime = from.getCreationTime();
		to.modificationTime = from.getModificationTime();
		to.nbDescriptorsGenR = from.getNbDescriptorsGenR();
		to.status = from.status;
		to.isSelected = from.isSelected;
		to.modified = from.modified;
		to.newlyCreated = from.newlyCreated;
		to.extended = from.extended;
		to.error = from.error;
	}

	// ------------------------- Tree ----------------- //

	/**
	 * Codes the tree by rank: this category gets "rank", its subcategories "rank.1", "rank.2",
	 * ... in list order, and so on downwards.
	 */
	public void autogenerateCodeR(int rank) {
		// Overwrites every existing code. Example: rank 2 with two subcategories, the first having
		// one child, yields "2", "2.1", "2.1.1" and "2.2".
		autogenerateCodeR(Integer.toString(rank));
	}

	private void autogenerateCodeR(String newCode) {
		setCode(newCode);
		int subRank = 1;
		for (AbstractCategory subcat : getSubcats()) {
			subcat.autogenerateCodeR(newCode + "." + subRank++);
		}
	}

	/**
	 * @return the descriptors of the whole tree, this category's first.
	 */
	public List<String> getDescriptorsR() {
		// Starts from a copy, so adding descendants never changes this category's own list;
		// duplicates across categories are kept.
		List<String> descriptors = new ArrayList<String>(getDescriptors());
		for (AbstractCategory subcat : getSubcats()) {
			descriptors.addAll(subcat.getDescriptorsR());
		}
		return descriptors;
	}

	/**
	 * @return true if some descriptor belongs to two categories of the tree.
	 */
	public boolean hasSharedDescriptors() {
		return hasSharedDescriptorsR(new HashMap<String, AbstractCategory>());
	}

	private boolean hasSharedDescriptorsR(Map<String, AbstractCategory> descriptor2cat) {
		for (String descriptor : getDescriptors()) {
			// put records this category and returns the previous owner, and a descriptor listed
			// twice in one category does not count as shared. Example: A lists "x" and its child B
			// also lists "x", so B's put returns A and the search stops with true.
			AbstractCategory owner = descriptor2cat.put(descriptor, this);
			if (owner != null && owner != this) {
				return true;
			}
		}
		for (AbstractCategory subcat : getSubcats()) {
			if (subcat.hasSharedDescriptorsR(descriptor2cat)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the ids of the tree's categories.
	 */
	public Set<String> getIdsR() {
		Set<String> ids = new LinkedHashSet<String>();
		// A null id is skipped. The linked set keeps parent-first order and drops repeated ids.
		if (id != null) {
			ids.add(id);
		}
		for (AbstractCategory subcat : getSubcats()) {
			ids.addAll(subcat.getIdsR());
		}
		return ids;
	}

	public void setAnnotationR(String annotation) {
		// Overwrites the annotation of every category in the tree with the same value, null
		// included.
		setAnnotation(annotation);
		for (AbstractCategory subcat : getSubcats()) {
			subcat.setAnnotationR(annotation);
		}
	}

	// ------------------------- JSON ----------------- //

	@SuppressWarnings("unchecked")
	@Override
	public Object toJSONObject() {
		JSONObject obj = new JSONObject();
		putIfNotNull(obj, "id", getId());
		putIfNotNull(obj, "name", getName());
		putIfNotNull(obj, "parentId", getParentId());
		putIfNotNull(obj, "annotation", getAnnotation());
		putIfNotNull(obj, "label", getLabel());
		putIfNotNull(obj, "code", getCode());
		// Times are always written, even -1, while null strings are left out.
		obj.put("creationTime", getCreationTime());
		obj.put("modificationTime", getModificationTime());
		JSONArray descriptors = new JSONArray();
		// Written even when empty, so the key is always present.
		descriptors.addAll(getDescriptors());
		obj.put("descriptors", descriptors);
		if (subcatIds != null && !subcatIds.isEmpty()) {
			JSONArray ids = new JSONArray();
			ids.addAll(subcatIds);
			obj.put("subcatIds", ids);
		}
		if (!getSubcats().isEmpty()) {
			JSONArray subcats = new JSONArray();
			for (AbstractCategory subcat : getSubcats()) {
				// Subcategories are written whole and recursively, so their ids can appear both
				// here and in subcatIds.
				subcats.add(subcat.toJSONObject());
			}
			obj.put("subcats", subcats);
		}
		if (!getMatches().isEmpty()) {
			JSONArray matches = new JSONArray();
			matches.addAll(getMatches());
			obj.put("matches", matches);
		}
		// Writes values of 0 or more and drops only the -1 unknowns.
		putIfPositive(obj, "nbDescriptors", nbDescriptors);
		putIfPositive(obj, "nbDescriptorsR", nbDescriptorsR);
		putIfPositive(obj, "nbDescriptorsGenR", nbDescriptorsGenR);
		putIfPositive(obj, "nbSubcats", nbSubcats);
		putIfPositive(obj, "nbSubcatsR", nbSubcatsR);
		putIfPositive(obj, "nbDocs", nbDocs);
		// Taken from getNbDocsR; readJSON reads no nbDocsR key.
		putIfPositive(obj, "nbDocsR", getNbDocsR());
		putIfPositive(obj, "nbAnnotationsR", nbAnnotationsR);
		putIfPositive(obj, "nbCodesR", nbCodesR);
		if (error != null) {
			obj.put("error", error.name());
		}
		return obj;
	}

	@SuppressWarnings("unchecked")
	private static void putIfNotNull(JSONObject obj, String key, String value) {
		if (value != null) {
			obj.put(key, value);
		}
	}

	@SuppressWarnings("unchecked")
	private static void putIfPositive(JSONObject obj, String key, int value) {
		if (value >= 0) {
			obj.put(key, value);
		}
	}

	/**
	 * Fills this category from its JSON form. Counters are read last, since adding
	 * descriptors and subcategories clears them.
	 */
	protected void readJSON(JSONObject obj) throws DescriptorParseException {
		// A missing key gives null, and a value of another JSON type throws ClassCastException.
		// These fields are replaced, not merged.
		id = (String) obj.get("id");
		name = (String) obj.get("name");
		parentId = (String) obj.get("parentId");
		annotation = (String) obj.get("annotation");
		label = (String) obj.get("label");
		code = (String) obj.get("code");
		// Missing or non-numeric values fall back to -1.
		creationTime = getLong(obj, "creationTime", -1);
		modificationTime = getLong(obj, "modificationTime", -1);
		JSONArray descriptors = (JSONArray) obj.get("descriptors");
		if (descriptors != null) {
			for (Object descriptor : descriptors) {
				// Appends to the descriptors already present, because readJSON does not clear this
				// category first.
				addDescriptor((String) descriptor);
			}
		}
		JSONArray ids = (JSONArray) obj.get("subcatIds");
		if (ids != null) {
			for (Object subcatId : ids) {
				// Appends ids to any ids already held.
				addSubcatId((String) subcatId);
			}
		}
		addSubcats(obj);
		// A counter missing from the JSON keeps its current value, since that value is passed to
		// getLong as the default. The cast keeps only the low 32 bits of a larger number.
		nbDescriptors = (int) getLong(obj, "nbDescriptors", nbDescriptors);
		nbDescriptorsR = (int) getLong(obj, "nbDescriptorsR", nbDescriptorsR);
		nbDescriptorsGenR = (int) getLong(obj, "nbDescriptorsGenR", nbDescriptorsGenR);
		nbSubcats = (int) getLong(obj, "nbSubcats", nbSubcats);
		nbSubcatsR = (int) getLong(obj, "nbSubcatsR", nbSubcatsR);
		nbDocs = (int) getLong(obj, "nbDocs", nbDocs);
		nbAnnotationsR = (int) getLong(obj, "nbAnnotationsR", nbAnnotationsR);
		nbCodesR = (int) getLong(obj, "nbCodesR", nbCodesR);
		String errorName = (String) obj.get("error");
		if (errorName != null) {
			// An unknown name makes valueOf throw IllegalArgumentException; a missing key keeps
			// the current error.
			error = Error.valueOf(errorName);
		}
	}

	private static long getLong(JSONObject obj, String key, long defaultValue) {
		Object value = obj.get(key);
		// longValue truncates a fractional number, so 3.7 becomes 3.
		return value instanceof Number ? ((Number) value).longValue() : defaultValue;
	}

	/**
	 * Fills this category from a JSONObject and returns it.
	 */
	@Override
	public JSONable fromJSON(Object json) {
		try {
			// Fills this object and returns it rather than a new one. The checked parse error is
			// wrapped because the interface method declares none.
			readJSON((JSONObject) json);
		} catch (DescriptorParseException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	@Override
	public String toJSON() {
		return serialize(false);
	}

	public String toJSON_Formatted() {
		return serialize(true);
	}

	private String serialize(boolean formatted) {
		try {
			// On IOException the stack trace is printed and null is returned, so toJSON and
			// toJSON_Formatted can return null.
			return ((JSONObject) toJSONObject()).serialize(formatted);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
