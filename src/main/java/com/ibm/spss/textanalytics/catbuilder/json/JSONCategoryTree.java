/*
 * Extends a category with a "subcats" key that holds child categories as nested JSONCategoryTree
 * objects, forming a tree of full objects instead of a list of id references. parse and the
 * private JSONObject constructor build that tree recursively, addSubcat and getOrCreateSubcats
 * grow it, and getSubcatsAsList and calculateNbSubcatsR walk it, casting each child to
 * JSONCategoryTree. getSubcatIdsAsList returns the stored subcatIds when present and otherwise
 * derives ids from the child objects.
 */
package com.ibm.spss.textanalytics.catbuilder.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A class for representing a category tree structure in JSON form.
 */

public class JSONCategoryTree extends JSONCategory {

	final static String JSON_CAT_CHILDREN_ATTRIBUTE = "subcats";

	/**
	 * Same orderings as the JSONCategory comparators, typed for trees, with the same need for the
	 * compared key to be set.
	 */
	public static Comparator<JSONCategoryTree> BY_NAME = new Comparator<JSONCategoryTree>(){
		@Override
		public int compare(JSONCategoryTree cat1, JSONCategoryTree cat2) {
			return cat1.getName().compareTo(cat2.getName());

		}
	};

	public static Comparator<JSONCategoryTree> BY_CODE = new Comparator<JSONCategoryTree>(){
		@Override
		public int compare(JSONCategoryTree cat1, JSONCategoryTree cat2) {
			return cat1.getCode().compareTo(cat2.getCode());
		}
	};

	public static Comparator<JSONCategoryTree> BY_NB_DESCRIPTORS_R = new Comparator<JSONCategoryTree>(){
		@Override
		public int compare(JSONCategoryTree cat1, JSONCategoryTree cat2) {
			return (cat1.getNbDescriptorsR() < cat2.getNbDescriptorsR() ? -1 :
				(cat1.getNbDescriptorsR() == cat2.getNbDescriptorsR() ? 0: 1));
		}
	};

	public JSONCategoryTree(){
		super();
	}

	public JSONCategoryTree(String name) {
		super(name);
	}

	/**
	 * Converts a JSONCategory instance to a JSONCategoryTree instance.
	 * @param cat the category to be converted to a category tree structure.
	 */
	public JSONCategoryTree(JSONCategory cat) {
		// The implicit no-arg super constructor runs first, so name is the first key; the other
		// fields are copied only when non-null. Descriptors and subcatIds are shared by reference
		// with cat, so appending through either object changes both.
		this.setName(cat.getName());
		String id = cat.getId();
		if (id != null)
			this.setId(id);
		String parentId = cat.getParentId();
		if (parentId != null)
			this.setParentId(parentId);
		String annotation = cat.getAnnotation();
		if (annotation != null)
			this.setAnnotation(annotation);
		String code = cat.getCode();
		if (code != null)
			this.setCode(code);
		String label = cat.getLabel();
		if (label != null)
			this.setLabel(label);
		JSONArray descriptors = cat.getDescriptors();
		if (descriptors != null)
			this.setDescriptors(descriptors);
		JSONArray subcatIds = cat.getSubcatIds();
		if (subcatIds != null)
			this.setSubcatIds(subcatIds);
		
	}

	public JSONCategoryTree(String name, String descriptor) {
		super(name, descriptor);
	}

	public JSONCategoryTree(String name, List<String> descriptors) {
		super(name, descriptors);
	}

    /**
     * Passes null for subcatIds, so no subcatIds key is created; children can be attached through
     * addSubcat.
     */
    public JSONCategoryTree(String id, String name, String parentId, String annotation, List<String> descriptors) {
                super(id, name, parentId, annotation, descriptors, null);
    }

	/**
	 * Creates a JSONCategoryTree instance from a JSON string representing a category tree structure.
	 * 
	 * @param  jsonString A JSON string representing a category tree structure.
	 * @return            A JSONCategoryTree instance.
	 */
	public static JSONCategoryTree parse(String jsonString){
        JSONObject object = null;
		try {
			object = JSONObject.parse(jsonString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new JSONCategoryTree(object);
	}

	public JSONCategoryTree(CategoryInfo catInfo){
		super(catInfo);
	}

	/**
	 * Reads name, descriptors and shared as the JSONCategory parser does, but takes children from
	 * "subcats", falling back to "children", and turns each into a JSONCategoryTree by recursion,
	 * so a nested JSON tree becomes nested objects of this class. Subcat ids in obj are not read.
	 */
	private JSONCategoryTree(JSONObject obj) {

		this((String) obj.get(JSON_CAT_NAME_ATTRIBUTE));

		JSONArray descs = (JSONArray) obj.get(JSON_CAT_DESCRIPTORS_ATTRIBUTE);
		if (descs == null)
			// Fall back to the legacy "descs" key
			descs = (JSONArray) obj.get("descs");
		if (descs != null)
			this.put(JSON_CAT_DESCRIPTORS_ATTRIBUTE, descs);

		Boolean shared  = (Boolean) obj.get(JSON_CAT_SHARED_ATTRIBUTE);
		if (shared != null )
			this.put(JSON_CAT_SHARED_ATTRIBUTE, shared);

		JSONArray children = (JSONArray) obj.get(JSONCategoryTree.JSON_CAT_CHILDREN_ATTRIBUTE);
		if (children == null)
			children = (JSONArray) obj.get("children");
		if (children != null)
			for (Object child : children)
				this.addSubcat(new JSONCategoryTree((JSONObject) child));
	}

	/**
	 * Returns a plain JSONCategory whose "subcats" key holds an empty array; it has no subcatIds
	 * key.
	 */
	public static JSONCategory createRootCategory() {
		JSONCategory root = new JSONCategory(JSON_ROOT_CAT_NAME);
		JSONArray children = new JSONArray();
		root.put(JSON_CAT_CHILDREN_ATTRIBUTE, children);
		return root;
	}

	@Override
	public boolean isTree(){
		return true;
	}

	public JSONArray getSubcats() {
		return (JSONArray) this.get(JSON_CAT_CHILDREN_ATTRIBUTE);
	}

	public JSONArray getOrCreateSubcats(){
		JSONArray children = getSubcats();
		if (children == null){
			children = new JSONArray();
			this.put(JSON_CAT_CHILDREN_ATTRIBUTE, children);
		}
		return children;
	}

	public List<JSONCategoryTree> getSubcatsAsList() {
		List<JSONCategoryTree> subcatsList = new ArrayList<JSONCategoryTree>();
		JSONArray subcats = getSubcats();
		if (subcats == null)
			return subcatsList;

		// Every element must be a JSONCategoryTree; setSubcats accepts any array, so an element of
		// another type makes this cast throw ClassCastException.
		for (Object subcatObj : subcats)
			subcatsList.add((JSONCategoryTree) subcatObj);
		return subcatsList;
	}

	public void setSubcats(JSONArray subcats) {
		this.put(JSON_CAT_CHILDREN_ATTRIBUTE, subcats);
	}

	/**
	 * Appends the child object itself, not its id; getSubcatIdsAsList uses these children only
	 * when no subcatIds key is present.
	 */
	public void addSubcat(JSONCategoryTree child){
		getOrCreateSubcats().add(child);
	}

	@Override
	public List<String> getSubcatIdsAsList() {
		// A stored subcatIds array wins even when it differs from the children; each derived id is
		// whatever the child's getId returns, which is null for a child built without an id.
		List<String> subcatIds = new ArrayList<String>();
		JSONArray sids = getSubcatIds();
		if (sids == null) {
			// Generate the subcat ids from the subcats
			JSONArray subcats = getSubcats();
			if (subcats != null) {
				for (Object obj : subcats) {
					JSONCategoryTree subcat = (JSONCategoryTree) obj;
					subcatIds.add(subcat.getId());
				}
			}
			return subcatIds;
		}

		for (Object sid : sids) {
			subcatIds.add((String) sid);
		}
		return subcatIds;
	}
	
	/**
	 * Counts all descendants: each level adds its direct children plus their own totals, and a
	 * leaf returns 0. For two children where the first has three leaf children, 2 + 3 + 0 = 5.
	 */
	public int calculateNbSubcatsR(){
		JSONArray subcats = getSubcats();
		if (subcats == null)
			return 0;
		int nbSubcatsR = subcats.size();
		for (Object obj : subcats) {
			JSONCategoryTree subcat = (JSONCategoryTree) obj;
            nbSubcatsR += subcat.calculateNbSubcatsR();
		}
		return nbSubcatsR;
	}
	
}
