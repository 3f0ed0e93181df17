package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helper class for exchanging information about a category.
 *
 */
public class CategoryInfo extends AbstractCategory {

	// Subcats as CategoryInfo objects. (Subcat IDs are stored at super level).
	protected List<CategoryInfo> subcats;

	// Descriptors of this category:
	protected List<String> descriptors;

	// Matches belonging to this category.
	protected List<String> matches;

	// Fields for category analysis:
	// number of docs matching each descriptor. The order corresponds to the descriptor order:
	protected List<Integer> nbDescriptorMatches;

	/**
	 * The set of document identities matching this category.
	 */
	protected Set<String> matchingDocsIds;

	/**
	 * Empty constructor.
	 */
	public CategoryInfo() {
	}

	/**
	 * Create a new category that is to be added as a subcategory of a given
	 * parent node.
	 *
	 * @param catName   category name.
	 * @param parentCat parent category node.
	 */
	public CategoryInfo(String catName, CategoryInfo parentCat) {
		// The new node is appended as the parent's last child, and the parent's cached subcategory
		// counts are cleared. parentCat must not be null.
		this(catName);
		parentCat.addSubcat(this);
	}

	/**
	 * Create a node with a given name.
	 *
	 * @param catName node name.
	 */
	public CategoryInfo(String catName) {
		this.name = catName;
	}

	/**
	 * Create a node with name, simple descriptors and subnodes.
	 *
	 * @param catName        node name.
	 * @param stringPatterns string patterns, making up the descriptors.
	 * @param subcats        subcategories.
	 */
	public CategoryInfo(String catName, List<String> stringPatterns,
	                    CategoryInfo... subcats) {
		this(catName);
		// The list is stored as given, not copied, so later addDescriptor calls change the
		// caller's list. A fixed-size list such as one from Arrays.asList rejects those additions.
		setDescriptors(stringPatterns);
		for (CategoryInfo subcat : subcats) {
			addSubcat(subcat);
		}
	}

	/**
	 * Create a node from "raw" field values. Use nulls for missing fields.
	 * parentId and children have to be validated by caller.
	 *
	 * @param id            category identifier.
	 * @param categoryName  category name.
	 * @param parentId      parent identifier.
	 * @param formattedDesc annotation of the node.
	 * @param descriptors   list of descriptors making up the node.
	 * @param childIds      identifiers for the subcategories.
	 */
	public CategoryInfo(String id, String categoryName, String parentId,
	                    String formattedDesc, List<String> descriptors, List<String> childIds) {
		// Null arguments leave their fields unset. Children are recorded only as IDs, so
		// getSubcats stays empty while getNbSubcats reports childIds.size().
		setId(id);
		if (categoryName != null)
			setName(categoryName);
		if (parentId != null)
			setParentId(parentId);
		if (descriptors != null) {
			for (String d : descriptors)
				addDescriptor(d);
		}
		if (childIds != null) {
			for (String c : childIds)
				addSubcatId(c);
		}
		if (formattedDesc != null)
			setAnnotation(formattedDesc);
	}

	/**
	 * Copy constructor. Copies the basic attributes, the descriptors and the
	 * subcategory ids of the given category.
	 *
	 * @param copy     object copy.
	 * @param copySubs if true, the subcategories are added as well.
	 */
	public CategoryInfo(CategoryInfo copy, boolean copySubs) {
		// Descriptors and subcategory IDs go into fresh lists. Subcategories are shared objects,
		// not deep copies, so changing a child changes it in both trees.
		copyBasicAttributesFromTo(copy, this);
		if (copy.descriptors != null) {
			for (String d : copy.descriptors)
				addDescriptor(d);
		}
		if (copy.subcatIds != null) {
			for (String c : copy.getSubcatIds()) {
				addSubcatId(c);
			}
		}
		if (copy.subcats != null && copySubs) {
			for (CategoryInfo subcatCat : copy.getSubcats())
				addSubcat(subcatCat);
		}
	}

	/**
	 * Deserialize/Read method, corresponding to the {@link #toJSONObject()} method.
	 *
	 * @param catTreeStringObj the serialized Category tree String object
	 * @return read Category tree.
	 * @throws IOException                  error.
	 * @throws DescriptorParseException error.
	 */
	public static CategoryInfo deserialize(String catTreeStringObj) throws IOException,
			DescriptorParseException {
		JSONObject catTreeObj = JSONObject.parse(catTreeStringObj);
		return new CategoryInfo(catTreeObj);
	}

	/**
	 * Remove a direct subcategory.
	 *
	 * @param child the category to remove as a child.
	 * @return true if category child was removed.
	 */
	public boolean removeChild(CategoryInfo child) {
		// Counts are cleared even when nothing is removed. Removal matches with equals().
		clearSubcatCounts();
		return subcats == null ? false : subcats.remove(child);
	}

	// ------------------------- Getters/Setters ----------------- //

	/**
	 * @return the number of subcategories, recursively counted.
	 */
	public int getNbSubcatsR() {
		// A negative value means "not computed yet". The result is cached until clearSubcatCounts
		// resets it.
		if (nbSubcatsR < 0)
			nbSubcatsR = calculateNbSubcatsR();
		return nbSubcatsR;
	}

	/**
	 * Set method.
	 */
	public void setNbSubcatsR(int nbSubcatsR) {
		this.nbSubcatsR = nbSubcatsR;
	}

	/**
	 * Set method.
	 */
	public void setNbSubcats(int nbSubcats) {
		this.nbSubcats = nbSubcats;
	}

	/**
	 * @return current category path, or null if not calculated.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Set category's path.
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the category's simple descriptors, if any.
	 */
	@Override
	public List<String> getDescriptors() {
		// The list is created lazily so callers can add to the returned list. Adding through it
		// does not clear the cached descriptor counts.
		if (descriptors == null)
			descriptors = new ArrayList<String>();
		return descriptors;
	}

	/**
	 * Set node's descriptors. Any existing descriptors will be discarded.
	 */
	@Override
	public void setDescriptors(List<String> descriptorNames) {
		// Null is accepted; getNbDescriptors then reports 0.
		clearDescriptorCounts();
		descriptors = descriptorNames;
	}

	/**
	 * Add a descriptor to this node. If descriptors were set previously,
	 * this descriptor is added as the last descriptor.
	 */
	@Override
	public boolean addDescriptor(String descriptor) {
		if (descriptors == null) {
			descriptors = new ArrayList<String>(3);
		}
		clearDescriptorCounts();
		return descriptors.add(descriptor);
	}

	/**
	 * Add a set of descriptors to this node. If descriptors were set previously,
	 * the set of descriptors are added at a given insertion point.
	 *
	 * @param at the insertion point.
	 * @return if descriptors were added.
	 */
	public boolean addDescriptors(int at, List<String> newDescriptors) {
		if (descriptors == null) {
			descriptors = new ArrayList<String>(3);
		}
		clearDescriptorCounts();
		// "at" must lie between 0 and the current size. A node with no descriptors accepts only 0.
		return descriptors.addAll(at, newDescriptors);
	}

	/**
	 * @return the recursively calculated number of descriptors for this category.
	 */
	@Override
	public int calculateNbDescriptorsR() {
		// This stores the total on every node of the subtree. Example: 2 own descriptors plus a
		// child with 3 gives 5.
		nbDescriptorsR = getNbDescriptors();
		for (CategoryInfo subcat : getSubcats()) {
			nbDescriptorsR += subcat.calculateNbDescriptorsR();
		}
		return nbDescriptorsR;
	}

	/**
	 * @return the number of descriptors. Defaults to 0, if not set or no descriptors specified.
	 */
	@Override
	public int getNbDescriptors() {
		// The value is cached. The set and add methods reset it through clearDescriptorCounts.
		if (nbDescriptors < 0)
			nbDescriptors = descriptors == null ? 0 : descriptors.size();
		return nbDescriptors;
	}

	/**
	 * Set nb descriptors.
	 */
	public void setNbDescriptors(int nbDescriptors) {
		this.nbDescriptors = nbDescriptors;
	}

	/**
	 * Sets the total recursive count of descriptors.
	 */
	public void setNbDescriptorsR(int nbDescriptorsR) {
		this.nbDescriptorsR = nbDescriptorsR;
	}

	/**
	 * @return the number of direct subcategories.
	 */
	public int getNbSubcats() {
		// Without an explicit count, subcategory IDs take precedence over subcategory objects, and
		// the result is not cached. If both are null, the negative unset value is returned.
		if (nbSubcats < 0) {
			if (subcatIds != null) {
				return subcatIds.size();
			} else if (subcats != null)
				return subcats.size();
		}
		return nbSubcats;
	}

	/**
	 * @return the number of matches for each descriptor, in descriptor order.
	 */
	public List<Integer> getDescriptorNbMatches() {
		// The empty list is immutable. Use addDescriptorNbMatches to fill it.
		return nbDescriptorMatches == null ? Collections.<Integer>emptyList() : nbDescriptorMatches;
	}

	/**
	 * Set for a descriptor the number of matches.
	 */
	public void addDescriptorNbMatches(int nbMatches) {
		if (nbDescriptorMatches == null) {
			nbDescriptorMatches = new ArrayList<Integer>();
		}
		// Position matters: the i-th call holds the count for the i-th descriptor.
		nbDescriptorMatches.add(nbMatches);
	}

	/**
	 * Get the recursive number of documents matching this category. The value has to be previously
	 * set calling {@link #setMatchingDocsIds(Set)}.
	 *
	 * @return the number of documents, or -1 if not set.
	 */
	@Override
	public int getNbDocsR() {
		// Distinct document IDs are counted. An empty set gives 0, never-set gives -1.
		return matchingDocsIds == null ? -1 : matchingDocsIds.size();
	}

	/**
	 * Set method
	 */
	public void setNbDocs(int nbDocs) {
		this.nbDocs = nbDocs;
	}

	/**
	 * Get method.
	 *
	 * @return a Set with document item IDs, or an empty Set.
	 */
	public Set<String> getMatchingDocsIds() {
		// The empty set is immutable. Use the add or set methods instead.
		return matchingDocsIds == null ? Collections.<String>emptySet() : matchingDocsIds;
	}

	/**
	 * Add a set of matching doc item IDs to this category.
	 *
	 * @param matchingDocsIds set items to add.
	 */
	public void addMatchingDocsIds(Collection<String> matchingDocsIds) {
		if (this.matchingDocsIds == null) {
			// The HashSet drops duplicates. Adding {a,b} then {b,c} gives 3 IDs, not 4.
			this.matchingDocsIds = new HashSet<String>();
		}
		this.matchingDocsIds.addAll(matchingDocsIds);
	}

	/**
	 * Set method.
	 *
	 * @param matchingDocsIds set items to add.
	 */
	public void setMatchingDocsIds(Set<String> matchingDocsIds) {
		// The set is kept as given, so a later addMatchingDocsIds modifies the caller's set.
		this.matchingDocsIds = matchingDocsIds;
	}

	/**
	 * Remove a given subcategory id from the subcategory ids.
	 *
	 * @param subcatId the id of the subcategory to remove.
	 * @return boolean the value of the subcategory list "remove"
	 * method call.
	 */
	public boolean removeSubcatId(String subcatId) {
		return subcatIds == null ? false : subcatIds.remove(subcatId);
	}

	// Other:

	/**
	 * @return subcategories, or an empty list.
	 */
	@Override
	public List<CategoryInfo> getSubcats() {
		return subcats == null ? Collections.<CategoryInfo>emptyList() : subcats;
	}

	/**
	 * Get a child of a given name. Search is recursive on the names.
	 *
	 * @param childName the name of the child sought.
	 * @return this category or a subcategory, or null if not found.
	 */
	public CategoryInfo getSubcatNamedR(String childName) {
		// This node is checked first, then children depth-first; the first match wins. A null name
		// on any visited node throws.
		if (getName().equals(childName))
			return this;

		// Only subcategory objects are searched, never subcategory IDs.
		if (subcats == null)
			return null;
		for (CategoryInfo subcat : getSubcats()) {
			CategoryInfo subcatNamed = subcat.getSubcatNamedR(childName);
			if (subcatNamed != null)
				return subcatNamed;
		}
		return null;
	}

	/**
	 * Add a subcategory to this node.
	 */
	@Override
	public boolean addSubcat(AbstractCategory subcat) {
		if (subcats == null) {
			subcats = new ArrayList<CategoryInfo>();
		}
		clearSubcatCounts();
		// Anything that is not a CategoryInfo throws ClassCastException. Duplicates are not
		// checked.
		return subcats.add((CategoryInfo) subcat);
	}

	/**
	 * Add a match to this node.
	 */
	public boolean addMatch(String match) {
		if (matches == null) {
			matches = new ArrayList<String>();
		}
		return matches.add(match);
	}

	/**
	 * @return the category matches, or an empty list.
	 */
	@Override
	public List<String> getMatches() {
		if (matches == null)
			return Collections.<String>emptyList();
		return matches;
	}

	/**
	 * @return the recursively calculated number of subcategories.
	 */
	@Override
	public int calculateNbSubcatsR() {
		// This is not cached here; getNbSubcatsR stores it. Example: 2 children, one having 3
		// children, gives 2 + 3 = 5.
		List<CategoryInfo> subcatsCatInfos = getSubcats();
		if (subcatsCatInfos != null && !subcatsCatInfos.isEmpty()) {
			int nbSubcats = subcatsCatInfos.size();
			for (CategoryInfo subcat : subcatsCatInfos) {
				nbSubcats += subcat.calculateNbSubcatsR();
			}
			return nbSubcats;
		}
		return 0;
	}

	/**
	 * Remove (from this category's subcategories, at any depth) each subcategory whose single descriptor is found
	 * in mpDescriptorsToRemove set. We assume that we deal here with categories having a single descriptor
	 * and no subcat ids.
	 *
	 * @param mpDescriptorsToRemove set of the descriptors to remove.
	 */
	public void removeMPDescriptors(Set<String> mpDescriptorsToRemove) {
		// The assertions run only with -ea. This node's own descriptor is never tested, only its
		// children's. A child without descriptors throws at get(0).
		assert (getDescriptors().size() == 1); // failure will mean that code of caller is incorrect
		assert (subcatIds == null); // failure will mean that code of caller is incorrect
		// Collect the subcats to remove and remove them at the end instead of deleting them while iterating:
		List<CategoryInfo> subcatsToRemove = new ArrayList<CategoryInfo>();
		if (subcats != null) {
			for (CategoryInfo subcat : subcats) {
				// if subcat's only descriptor is in mpDescriptorsToRemove, remove the subcat:
				if (mpDescriptorsToRemove.contains(subcat.getDescriptors().get(0))) {
					subcatsToRemove.add(subcat);
				} else {
					// Traverse subcats of non-removed subcats:
					subcat.removeMPDescriptors(mpDescriptorsToRemove);
				}
			}
			// removeAll matches with equals(). Counts are cleared only when something was removed.
			if (!subcatsToRemove.isEmpty()) {
				clearSubcatCounts();
				subcats.removeAll(subcatsToRemove);
			}
		}
	}

	/**
	 * Remove (from this category's subcategories, at any depth) each subcategory whose single descriptor
	 * has a 'has_pref_top' link to a term other than the given one.
	 *
	 * @param term2topReader LinkReader.
	 * @param term2topType   the expected target term of the 'has_pref_top' link.
	 * @throws StorageException
	 */
	public void removeMPDescriptors(LinkReader term2topReader, String term2topType) throws StorageException {
		assert (getDescriptors().size() == 1); // failure will mean that code of caller is incorrect
		assert (subcatIds == null); // failure will mean that code of caller is incorrect

		// Collect the subcats to remove and remove them at the end instead of deleting them while iterating:
		List<CategoryInfo> subcatsToRemove = new ArrayList<CategoryInfo>();
		clearDescriptorCounts();
		if (subcats != null && !subcats.isEmpty()) {
			for (CategoryInfo subcatCatInfo : subcats) {

				// Check the descriptor against the target of the 'has_pref_top' link
				String theCheckedDesc = subcatCatInfo.getDescriptors().get(0);
				// Only the first link is looked at. A descriptor with no link keeps its
				// subcategory, and that subcategory is traversed.
				Iterator<LinkInfo> theCheckedDescIter = term2topReader.getLinks(theCheckedDesc, LinkType.HAS_PREF_TOP);
				// A different target removes the subcategory, otherwise its subcats are traversed:
				if (theCheckedDescIter.hasNext() && !theCheckedDescIter.next().getTargetTerm().equals(term2topType)) {
					subcatsToRemove.add(subcatCatInfo);
				} else {
					subcatCatInfo.removeMPDescriptors(term2topReader, term2topType);
				}
			}
			if (!subcatsToRemove.isEmpty()) {
				clearSubcatCounts();
				subcats.removeAll(subcatsToRemove);
			}
		}
	}

	/**
	 * @return the SPSSML representation of this category.
	 */
	public String toSPSSML(DescriptorExpr.TermAndTypeReferencesWithIds ttRefsWithIds) {
		StringBuilder sb = new StringBuilder();
		toSPSSML(sb, ttRefsWithIds);
		return sb.toString();
	}

	/**
	 * Appends the SPSSML representation of this category. Not implemented.
	 *
	 * @param sb            the StringBuilder to append to.
	 * @param ttRefsWithIds term and type references.
	 */
	public void toSPSSML(StringBuilder sb, DescriptorExpr.TermAndTypeReferencesWithIds ttRefsWithIds) {
		// This always throws, so toSPSSML(ttRefsWithIds) always fails too.
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public String toString() {
		return "StorageCategory [name=" + name + ", id=" + id + ", path=" + path + ", descriptors=" + descriptors
				+ ", childrenIds=" + subcatIds + ", parentId=" + parentId + "]";
	}

	/**
	 * JSON deserialization, used with {@link #deserialize(String)} method.
	 *
	 * @param cat the serialized object.
	 * @throws DescriptorParseException parse error.
	 */
	public CategoryInfo(JSONObject cat) throws DescriptorParseException {
		super(cat);
	}

	@Override
	protected void addSubcats(JSONObject obj) throws DescriptorParseException {
		// Get subcategories.
		JSONArray subcats = (JSONArray) obj.get("subcats");
		// A missing "subcats" key gives no children. Each entry must be a JSONObject and is built
		// recursively through the JSON constructor.
		if (subcats != null) {
			for (Object subcatObj : subcats) {
				CategoryInfo subcat = new CategoryInfo((JSONObject) subcatObj);
				addSubcat(subcat);
			}
		}
	}

	// Code to test this class
	public static void main(String[] args) throws StorageException, DescriptorParseException {
		CategoryInfo cat = new CategoryInfo("pizza",
				Arrays.asList(new String[]{"pizza", "cheese pizza"}),
				new CategoryInfo("Pizza Crust", Arrays.asList(new String[]{"deep-crust pizza", "this-crust pizza"}))
		);
		// Round trip: a tree is written to JSON, read back and printed.
		Object jsonCat = cat.toJSONObject();
		CategoryInfo _cat = new CategoryInfo((JSONObject) jsonCat);
		System.out.println(_cat.toJSON_Formatted());
	}
}
