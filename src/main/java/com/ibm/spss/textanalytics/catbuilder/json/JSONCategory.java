/*
 * Wraps one category as an ordered JSON object whose keys are the constants below, so every getter
 * and setter reads or writes one key of the object itself rather than a Java field. List-valued
 * keys (descriptors, subcatIds) are created lazily through the getOrCreate methods, and the add
 * methods append to that same array, so a caller holding the returned array sees later additions.
 * Counts such as nbDescriptorsR are only stored through their setters; nothing in this class
 * computes them. parse builds an instance from a JSON string by copying selected keys, and
 * prettyPrint renders any JSON object as indented text by recursing through nested objects and
 * arrays.
 */
package com.ibm.spss.textanalytics.catbuilder.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A class for representing a category in JSON form.
 */
public class JSONCategory extends JSONErrors {

        private static final long serialVersionUID = 1L;

        /**
         * Name given to the node built by createRootCategory.
         */
        static final String JSON_ROOT_CAT_NAME = "_ROOT_";

        static final String JSON_CAT_NAME_ATTRIBUTE = 		"name";
        
        static final String JSON_CAT_ID_ATTRIBUTE = 		"id";
        static final String JSON_CAT_PARENT_ID_ATTRIBUTE = 	"parentId";

        /**
         * nbDescriptors and nbDescriptorsR hold counts supplied by callers through the setters;
         * BY_NB_DESCRIPTORS_R sorts on the second.
         */
        static final String JSON_CAT_DESCRIPTORS_ATTRIBUTE = "descriptors";
        static final String JSON_CAT_NBDESCRIPTORS_ATTRIBUTE = "nbDescriptors";
        static final String JSON_CAT_NBDESCRIPTORSR_ATTRIBUTE = "nbDescriptorsR";
        
        /**
         * Holds child category ids as strings; the tree subclass stores whole child objects under
         * its own "subcats" key instead.
         */
        static final String JSON_CAT_SUBCAT_IDS_ATTRIBUTE = "subcatIds";
        static final String JSON_CAT_NBSUBCATS_ATTRIBUTE = "nbSubcats";
        static final String JSON_CAT_NBSUBCATSR_ATTRIBUTE = "nbSubcatsR";
        
        static final String JSON_CAT_SHARED_ATTRIBUTE = 	"shared";
        static final String JSON_CAT_ANNOTATION_ATTRIBUTE = "annotation";
        static final String JSON_CAT_CREATION_TIME_ATTRIBUTE = "creationTime";
        static final String JSON_CAT_MODIFICATION_TIME_ATTRIBUTE = "modificationTime";
        
        static final String JSON_CAT_LABEL_ATTRIBUTE = 		"label";
        static final String JSON_CAT_CODE_ATTRIBUTE = 		"code";
        
        
        /**
         * Orders by the name key in case-sensitive String order, so "Zeta" sorts before "alpha";
         * both categories must have a name or the call throws NullPointerException.
         */
        public static Comparator<JSONCategory> BY_NAME = new Comparator<JSONCategory>(){
            @Override
            public int compare(JSONCategory cat1, JSONCategory cat2) {
                return cat1.getName().compareTo(cat2.getName());

            }
        };

        /**
         * Same as BY_NAME but on the code key, which must be set on both categories before
         * sorting.
         */
        public static Comparator<JSONCategory> BY_CODE = new Comparator<JSONCategory>(){
            @Override
            public int compare(JSONCategory cat1, JSONCategory cat2) {
                return cat1.getCode().compareTo(cat2.getCode());
            }
        };

        /**
         * Ascending by nbDescriptorsR, e.g. 3 against 5 gives -1 and 5 against 5 gives 0; both
         * values must have been set, since getNbDescriptorsR unboxes the stored Integer.
         */
        public static Comparator<JSONCategory> BY_NB_DESCRIPTORS_R = new Comparator<JSONCategory>(){
                @Override
                public int compare(JSONCategory cat1, JSONCategory cat2) {
                        return (cat1.getNbDescriptorsR() < cat2.getNbDescriptorsR() ? -1 :
                                (cat1.getNbDescriptorsR() == cat2.getNbDescriptorsR() ? 0: 1));
                }
        };


        public JSONCategory(){
                super();
        }

    /**
     * Instantiates a JSONCategory instance using a CategoryInfo instance.
     * 
     * @param catInfo The category information.
     */
        public JSONCategory(CategoryInfo catInfo) {
                // Sets the name first through the String constructor, then parent id and
                // annotation, then appends each descriptor and subcat id in the order catInfo
                // returns them; no id is set here.
                this(catInfo.getName());
                setParentId(catInfo.getParentId());
                setAnnotation(catInfo.getAnnotation());
                for (String desc : catInfo.getDescriptors())
                        this.addDescriptor(desc);
                for (String subcatId : catInfo.getSubcatIds())
                        this.addSubcatId(subcatId);
        }

        /**
         * The CategoryInfo, descriptor, descriptor-list and JSONObject constructors all pass
         * through here, so for them name is the first key inserted.
         */
        public JSONCategory(String name) {
                this();
                this.put(JSON_CAT_NAME_ATTRIBUTE, name);
        }

        public JSONCategory(String name, String descriptor) {
                this(name);
                this.addDescriptor(descriptor);
        }

        public JSONCategory(String name, List<String> descriptors) {
                this(name);
                for (String desc : descriptors)
                        this.addDescriptor(desc);
        }

        /**
         * Unlike the other arguments, id is always written, so the id key exists even when null is
         * passed; every other argument is skipped when null, leaving its key absent so its getter
         * returns null and the AsList methods return empty lists. Keys go in as id, name,
         * parentId, descriptors, subcatIds, annotation.
         */
        public JSONCategory(String id, String name, String parentId, String annotation, List<String> descriptors, List<String> subcatIds) {
                this();
    		setId(id);
    		if (name != null)
    			setName(name);
    		if (parentId != null)
    			setParentId(parentId);
    		if (descriptors != null)
    			for (String desc : descriptors)
    				this.addDescriptor(desc);
    		if (subcatIds != null)
    			for (String subcatId : subcatIds)
    				this.addSubcatId(subcatId);
    		if (annotation != null)
    			setAnnotation(annotation);
        }

        /**
         * Only the name, descriptors, shared flag and subcat ids are read from obj; any other key
         * such as id or parentId is dropped. The descriptors array is stored as the same object
         * found in obj, while subcat ids are copied one by one into a new array.
         */
        private JSONCategory(JSONObject obj) {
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
                
                // Each element is cast to String, so a non-string entry in the array throws
                // ClassCastException.
                JSONArray subcatIdsArray = (JSONArray) obj.get(JSON_CAT_SUBCAT_IDS_ATTRIBUTE);
                if (subcatIdsArray!= null) {
                        for (Object child : subcatIdsArray) {
                                String subcatId = (String) child;
                                this.addSubcatId(subcatId);
                        }

                }
        }

        /**
         * Unlike a plain category, the root starts with an empty subcatIds array, so getSubcatIds
         * returns an empty array rather than null before any child id is added.
         */
        public static JSONCategory createRootCategory() {
                JSONCategory root = new JSONCategory(JSON_ROOT_CAT_NAME);
                JSONArray children = new JSONArray();
                root.put(JSON_CAT_SUBCAT_IDS_ATTRIBUTE, children);
                return root;
        }

        public String getName() {
                return (String) this.get(JSON_CAT_NAME_ATTRIBUTE);
        }

        public void setName(String name) {
                this.put(JSON_CAT_NAME_ATTRIBUTE, name);
        }

        public String getAnnotation() {
                return (String) this.get(JSON_CAT_ANNOTATION_ATTRIBUTE);
        }

        public void setAnnotation(String annotation) {
                this.put(JSON_CAT_ANNOTATION_ATTRIBUTE, annotation);
        }

        public String getCreationTime() {
                return (String) this.get(JSON_CAT_CREATION_TIME_ATTRIBUTE);
        }

        public void setCreationTime(String creationTime) {
                this.put(JSON_CAT_CREATION_TIME_ATTRIBUTE, creationTime);
        }
        
        public String getModificationTime() {
                return (String) this.get(JSON_CAT_MODIFICATION_TIME_ATTRIBUTE);
        }

        public void setModificationTime(String modificationTime) {
                this.put(JSON_CAT_MODIFICATION_TIME_ATTRIBUTE, modificationTime);
        }

        
        public String getLabel() {
                return (String) this.get(JSON_CAT_LABEL_ATTRIBUTE);
        }

        public void setLabel(String label) {
                this.put(JSON_CAT_LABEL_ATTRIBUTE, label);
        }

        public String getCode() {
                return (String) this.get(JSON_CAT_CODE_ATTRIBUTE);
        }

        public void setCode(String code) {
                this.put(JSON_CAT_CODE_ATTRIBUTE, code);
        }

        public String getId() {
                return (String) this.get(JSON_CAT_ID_ATTRIBUTE);
        }
        public void setId(String id) {
                this.put(JSON_CAT_ID_ATTRIBUTE, id);
        }

        public String getParentId() {
                return (String) this.get(JSON_CAT_PARENT_ID_ATTRIBUTE);
        }
        public void setParentId(String parentId) {
                this.put(JSON_CAT_PARENT_ID_ATTRIBUTE, parentId);
        }

        /**
         * Count keys are stored as boxed Integers; each count getter unboxes the stored value, so
         * reading a count that was never set throws NullPointerException.
         */
        public int getNbSubcats() {
                return (Integer) this.get(JSON_CAT_NBSUBCATS_ATTRIBUTE);
        }

        public void setNbSubcats(int nbD) {
                this.put(JSON_CAT_NBSUBCATS_ATTRIBUTE, nbD);
        }
        
        public int getNbSubcatsR() {
                return (Integer) this.get(JSON_CAT_NBSUBCATSR_ATTRIBUTE);
        }

        public void setNbSubcatsR(int nbSubcatsR) {
                this.put(JSON_CAT_NBSUBCATSR_ATTRIBUTE, nbSubcatsR);
        }


        public int getNbDescriptors() {
                return (Integer) this.get(JSON_CAT_NBDESCRIPTORS_ATTRIBUTE);
        }

        public void setNbDescriptors(int nbD) {
                this.put(JSON_CAT_NBDESCRIPTORS_ATTRIBUTE, nbD);
        }

        public int getNbDescriptorsR() {
                return (Integer) this.get(JSON_CAT_NBDESCRIPTORSR_ATTRIBUTE);
        }

        public void setNbDescriptorsR(int nbD) {
                this.put(JSON_CAT_NBDESCRIPTORSR_ATTRIBUTE, nbD);
        }

        /**
         * Creates and stores the array on first use; addSubcatId goes through here, so the array
         * returned is the live one held by this object.
         */
        public JSONArray getOrCreateSubcatIds(){
                JSONArray subcatIds = getSubcatIds();
                if (subcatIds == null){
                        subcatIds = new JSONArray();
                        this.put(JSON_CAT_SUBCAT_IDS_ATTRIBUTE, subcatIds);
                }
                return subcatIds;
        }
        
        public JSONArray getSubcatIds() {
                return (JSONArray) this.get(JSON_CAT_SUBCAT_IDS_ATTRIBUTE);
        }
        
        public void setSubcatIds(JSONArray subcatIds) {
        	this.put(JSON_CAT_SUBCAT_IDS_ATTRIBUTE, subcatIds);
        }

    	/**
    	 * Returns a new list, empty when no subcatIds key exists; the tree subclass overrides this
    	 * to fall back on its child objects.
    	 */
    	public List<String> getSubcatIdsAsList() {
    		List<String> subcatIds = new ArrayList<String>();
            JSONArray sids = getSubcatIds();
            if (sids == null)
                    return subcatIds;
            
            for (Object sid : sids)
            	subcatIds.add((String) sid);
            return subcatIds;
    	}

    	
        public void addSubcatId(String subcatId){
                getOrCreateSubcatIds().add(subcatId);
        }
        
        /**
         * Stores the given array itself, so later changes made through the caller's reference or
         * through addDescriptor show on both sides.
         */
        public void setDescriptors(JSONArray descriptors) {
                this.put(JSON_CAT_DESCRIPTORS_ATTRIBUTE, descriptors);
        }

        public JSONArray getDescriptors() {
                JSONArray descriptors = (JSONArray) this.get(JSON_CAT_DESCRIPTORS_ATTRIBUTE);
                return descriptors;
        }


        public List<String> getDescriptorsAsList() {
                List<String> descStrings = new ArrayList<String>();
                JSONArray descs = getDescriptors();
                if (descs == null)
                        return descStrings;
                
                for (Object desc : descs)
                        descStrings.add((String) desc);
                return descStrings;
        }
        
        /**
         * Adds the specified descriptors to this category.
         * @param descriptors The descriptors to add.
         */
        public void addDescriptors(Collection<String> descriptors){
        		// Appends after any existing descriptors, creating the array first if absent; no
        		// check for duplicates is made.
        		JSONArray descriptorsArray = getOrCreateDescriptors();
        		descriptorsArray.addAll(descriptors);
        }
        
        /**
         * Sets the descriptors of this category to those in the specified list
         * 
         * @param descriptors The descriptors to add.
         */
        public void setDescriptorsAsList(List<String> descriptors){
    		// Clears the existing array in place instead of replacing it, so any object sharing
    		// this array, such as a JSONCategoryTree built from this category, sees the new
    		// contents; clearDescriptors instead puts in a fresh array.
    		JSONArray descriptorsArray = getOrCreateDescriptors();
    		descriptorsArray.clear();
    		descriptorsArray.addAll(descriptors);
        }
        
        public JSONArray getOrCreateDescriptors(){
                JSONArray descriptors = getDescriptors();
                if (descriptors == null){
                        descriptors = new JSONArray();
                        this.put(JSON_CAT_DESCRIPTORS_ATTRIBUTE, descriptors);
                }
                return descriptors;
        }

        /**
         * Replaces the descriptors with a new empty array and returns it; arrays handed out
         * earlier keep their old contents.
         */
        public JSONArray clearDescriptors(){
                JSONArray descriptors = new JSONArray();
                this.put(JSON_CAT_DESCRIPTORS_ATTRIBUTE, descriptors);
                return descriptors;
        }

        /**
         * A missing shared key reads as false.
         */
        public boolean getIsShared(){
                Boolean b = (Boolean) this.get(JSON_CAT_SHARED_ATTRIBUTE);
                if (b == null) return false;
                return b.booleanValue();
        }
        /**
         * Only true is stored; passing false leaves the key as it was, so a category already
         * marked shared stays shared.
         */
        public void setIsShared(boolean b){
                if (b)
                        this.put(JSON_CAT_SHARED_ATTRIBUTE, Boolean.TRUE);
        }

        public void addDescriptor(String descriptor){
                getOrCreateDescriptors().add(descriptor);
        }

        /**
        * Creates a JSONCategory instance from a JSON string representing a category.
        * 
        * @param  jsonString A JSON string representing a category.
        * @return            A JSONCategory instance.
        */
        public static JSONCategory parse(String jsonString){
                JSONObject object = null;
        		try {
        			object = JSONObject.parse(jsonString);
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        		// Returns a new JSONCategory rather than the parsed object, so keys the private
        		// constructor does not read are not kept.
        		return new JSONCategory(object);
        }

        /**
         * Checks if this JSONCategory represents a category tree structure.
         * @return True if this is a category tree structure, false if not.
         */
        public boolean isTree(){
                // Lets callers tell a flat category from a JSONCategoryTree, which overrides this
                // to return true.
                return false;
        }
        
        
        /**
         * Returns a "pretty printed" representation of the given JSON object.
         * @return A "pretty printed" representation of the given JSON object.
         */
        public static String prettyPrint(JSONObject obj) {
                // Starts at depth 0, so top-level keys get no indentation and the outer object is
                // not wrapped in braces. For {"name":"a","descriptors":["x","y"]} the output is a
                // newline, "name":"a", a comma, a newline, "descriptors":["x","y", a newline, then
                // ] and a final newline.
                StringBuilder sb = new StringBuilder();
            prettyPrint(obj, sb, 0);
            return sb.toString();
        }


        private static void prettyPrint(JSONArray array, StringBuilder sb, int depth) {

                // Compute padding
            StringBuilder padding = new StringBuilder();
            // One space per depth level, used only before the closing bracket.
            for (int i = 0; i < depth; i++) {
                padding.append(' ');
            }

            sb.append("[");
            boolean isFirst;
            int j = 0;
            // Object elements are printed as objects; other elements are written as values.
            for (Object obj : array) {
                // A comma goes before every element but the first.
                isFirst = (j == 0);
                if (!isFirst)
                        sb.append(',');
                // Object elements go one level deeper and get no surrounding braces, since the
                // object printer writes only its entries.
                if (obj instanceof JSONObject)
                        prettyPrint((JSONObject) obj, sb, depth+1);
                else if (obj instanceof String)
                        sb.append('\"').append(obj).append('\"');
                else
                        sb.append(obj);
                j++;
            }

            // The closing bracket sits on its own line at this array's padding and is followed by
            // a newline, so a comma written next by the enclosing object starts a fresh line.
            sb.append("\n");
            sb.append(padding);
            sb.append("]");
            sb.append("\n");
        }

        private static void prettyPrint(JSONObject obj, StringBuilder sb, int depth) {
                // Compute padding
                StringBuilder padding = new StringBuilder();
                // One space per depth level, written before every key.
                for (int i = 0; i < depth; i++) {
                    padding.append(' ');
                }

            boolean isFirst;
            int j = 0;
            for (Object obj2 : obj.entrySet()) {
                // entrySet is iterated as raw objects, so each one is cast to a String-keyed entry
                // before use.
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) obj2;
                isFirst = (j == 0);
                if (!isFirst)
                        sb.append(',');
                sb.append("\n");
                sb.append(padding);
                sb.append('\"');
                sb.append((entry.getKey()));
                sb.append('\"');
                sb.append(':');

                // Arrays print at the same depth as their key, nested objects get braces and
                // depth+1, and any other value such as a Boolean or Integer is appended through
                // its toString.
                if (entry.getValue() instanceof JSONArray) {
                        prettyPrint(((JSONArray) entry.getValue()), sb, depth);
                } else if (entry.getValue() instanceof String) {
                        sb.append('\"');
                        sb.append(entry.getValue());
                        sb.append('\"');
                } else if (entry.getValue() instanceof JSONObject) {
                        sb.append('{');
                        prettyPrint((JSONObject) entry.getValue(), sb, depth+1);
                        sb.append('}');
                } else {
                        sb.append(entry.getValue());
                }
                j++;
            }
        }
}
