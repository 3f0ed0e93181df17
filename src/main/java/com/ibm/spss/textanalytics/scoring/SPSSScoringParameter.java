/*
 * Holds the scoring settings and their string defaults, which are filled either by setters or by
 * the ini constructor, and that constructor hands each key=value line to setParameter. save writes
 * the settings back in a form that constructor reads. Selected categories are kept as a map from
 * path to code, and isSelectedCategory, getNbSelectedCategories and getOutputCategoryName read
 * that map during scoring. Mode strings are stored and saved as given and are compared ignoring
 * case only when read through isConceptModel, isCategoryModel,
 * ignoreExcludedSubcategoriesDescriptors and getOutputCategoryName.
 */
package com.ibm.spss.textanalytics.scoring;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Scoring settings, optionally read from an ini file of "key=value" lines (keys ignore case,
 * lines starting with '#' or ';' and lines without '=' are skipped):
 * <pre>
 * Debug=false
 * FixPunctuation=false
 * InteractiveScoring=false
 * Language=en
 * ModelType=Categories                       (Categories or Concepts)
 * ScoringMode=Fields                         (Fields or Records)
 * ExcludedSubcategoriesDescriptors=Include   (Include or Ignore)
 * CategoryPath=Full                          (Full or Abbreviated)
 * Category.&lt;code&gt;=&lt;category path&gt;             (one line per selected category, e.g. Category.1=Food/Pizza)
 * </pre>
 */
public class SPSSScoringParameter {

	private static final Logger log = Logger.getLogger(SPSSScoringParameter.class);

	/**
	 * name of the file written by save
	 */
	public static final String INI_FILE_NAME = "scoring.ini";

	/**
	 * Lower case because it is compared with the lowercased key.
	 */
	private static final String CATEGORY_PREFIX = "category.";

	private boolean debug = false;
	private boolean fixPunctuation = false;
	private boolean interactiveScoring = false;
	private String language = "en";
	private String modelType = "Categories";
	private String scoringMode = "Fields";
	private String excludedSubcategoriesDescriptors = "Include";
	private String categoryPath = "Full";

	/**
	 * selected category path -> category code
	 */
	private HashMap<String, String> selectedCategoriesCodes = new HashMap<String, String>();

	/**
	 * Default parameters: no category selected, so every category is scored by the converter.
	 */
	public SPSSScoringParameter() {
	}

	/**
	 * Reads the parameters from an ini file. A missing or unreadable file is reported and the
	 * defaults are kept for what was not read.
	 */
	public SPSSScoringParameter(String iniPath) {
		BufferedReader reader = null;
		try {
			// Read as UTF-8, the same encoding save writes.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(iniPath), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Lines are trimmed first, so indented comment lines and lines holding only spaces
				// are skipped too.
				if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
				int isep = line.indexOf('=');
				// isep <= 0 drops both lines with no '=' and lines starting with it, which would
				// give an empty key; only the first '=' splits, so "Category.1=a=b" gives key
				// "Category.1" and value "a=b".
				if (isep <= 0) continue;
				setParameter(line.substring(0, isep).trim(), line.substring(isep + 1).trim());
			}
		} catch (IOException e) {
			// Settings read before the failure are kept and the rest stay at their defaults; the
			// error is logged and printed, never thrown.
			log.error("cannot read scoring parameters " + iniPath + ": " + e);
			System.err.println("cannot read scoring parameters " + iniPath + ": " + e);
		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException e) { /* nothing read anymore */ }
			}
		}
	}

	private void setParameter(String key, String value) {
		// Matching uses the lowercased key, but the code is cut from the original key, so
		// "CATEGORY.A1" keeps the code "A1".
		String k = key.toLowerCase();
		if (k.startsWith(CATEGORY_PREFIX)) {
			// The path is the map key: two lines with the same path keep only the code read last,
			// while two paths sharing a code are both kept.
			selectedCategoriesCodes.put(value, key.substring(CATEGORY_PREFIX.length()));
		} else if (k.equals("debug")) {
			debug = isTrue(value);
		} else if (k.equals("fixpunctuation")) {
			fixPunctuation = isTrue(value);
		} else if (k.equals("interactivescoring")) {
			interactiveScoring = isTrue(value);
		} else if (k.equals("language")) {
			language = value;
		} else if (k.equals("modeltype")) {
			modelType = value;
		} else if (k.equals("scoringmode")) {
			scoringMode = value;
		} else if (k.equals("excludedsubcategoriesdescriptors")) {
			excludedSubcategoriesDescriptors = value;
		} else if (k.equals("categorypath")) {
			categoryPath = value;
		} else {
			// An unknown key is only logged, and parsing goes on with the next line.
			log.warn("unknown scoring parameter ignored: " + key);
		}
	}

	private static boolean isTrue(String value) {
		// "true" or "yes" in any case, or exactly "1", count as true; any other value, "on"
		// included, sets false.
		return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes");
	}

	/**
	 * Writes the parameters as <dir>/scoring.ini, in the form the ini constructor reads. Write errors
	 * are reported, not thrown.
	 */
	public void save(String dir) {
		File fdir = new File(dir);
		// The result of mkdirs is not checked; a directory that cannot be created shows up as the
		// IOException of the FileOutputStream below.
		fdir.mkdirs();
		String path = new File(fdir, INI_FILE_NAME).getPath();
		try {
			BufferedWriter ini = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
			// Booleans print as "true" or "false", which isTrue reads back correctly.
			ini.write("Debug=" + debug); ini.newLine();
			ini.write("FixPunctuation=" + fixPunctuation); ini.newLine();
			ini.write("InteractiveScoring=" + interactiveScoring); ini.newLine();
			ini.write("Language=" + language); ini.newLine();
			ini.write("ModelType=" + modelType); ini.newLine();
			ini.write("ScoringMode=" + scoringMode); ini.newLine();
			ini.write("ExcludedSubcategoriesDescriptors=" + excludedSubcategoriesDescriptors); ini.newLine();
			ini.write("CategoryPath=" + categoryPath); ini.newLine();
			// sorted by path so that the file is stable
			for (Map.Entry<String, String> entry : new TreeMap<String, String>(selectedCategoriesCodes).entrySet()) {
				ini.write("Category." + entry.getValue() + "=" + entry.getKey()); ini.newLine();
			}
			ini.close();
		} catch (IOException e) {
			log.error("cannot save scoring parameters " + path + ": " + e);
			System.err.println("cannot save scoring parameters " + path + ": " + e);
		}
	}

	public boolean isDebugEnabled() {
		return debug;
	}

	public boolean isFixPunctuationEnabled() {
		return fixPunctuation;
	}

	/**
	 * @return the selected categories: category path -> category code (empty when none is selected)
	 */
	public HashMap<String, String> getSelectedCategoriesCodes() {
		// The field itself is returned, so changes made by a caller change the selection.
		return selectedCategoriesCodes;
	}

	/**
	 * Every category is selected in interactive scoring, or when no category is selected at all.
	 */
	public boolean isSelectedCategory(String categoryPath) {
		// Interactive scoring or an empty selection selects every path; otherwise the path must
		// equal a key exactly, case included.
		if (interactiveScoring || selectedCategoriesCodes.isEmpty()) return true;
		return selectedCategoriesCodes.containsKey(categoryPath);
	}

	public int getNbSelectedCategories() {
		return selectedCategoriesCodes.size();
	}

	public boolean isInteractiveScoring() {
		return interactiveScoring;
	}

	public void setInteractiveScoring(boolean interactiveScoring) {
		this.interactiveScoring = interactiveScoring;
	}

	public boolean isConceptModel() {
		// A model type that is neither "Concepts" nor "Categories" makes both this and
		// isCategoryModel false.
		return modelType.equalsIgnoreCase("Concepts");
	}

	public boolean isCategoryModel() {
		return modelType.equalsIgnoreCase("Categories");
	}

	/**
	 * true when the descriptors of the subcategories that are not selected are not folded into
	 * their parent category
	 */
	public boolean ignoreExcludedSubcategoriesDescriptors() {
		return excludedSubcategoriesDescriptors.equalsIgnoreCase("Ignore");
	}

	/**
	 * @return the comma separated list of languages
	 */
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	public String getScoringMode() {
		return scoringMode;
	}

	public void setScoringMode(String scoringMode) {
		this.scoringMode = scoringMode;
	}

	public void setExcludedSubcategoriesDescriptors(String excludedSubcategoriesDescriptors) {
		this.excludedSubcategoriesDescriptors = excludedSubcategoriesDescriptors;
	}

	public String getCategoryPath() {
		return categoryPath;
	}

	public void setCategoryPath(String categoryPath) {
		this.categoryPath = categoryPath;
	}

	/**
	 * The name written for a target: its full path ("Food/Pizza"), or with CategoryPath=Abbreviated
	 * only its last part ("Pizza").
	 */
	public String getOutputCategoryName(String target) {
		if (categoryPath.equalsIgnoreCase("Abbreviated")) {
			// lastIndexOf gives -1 when there is no '/', so the whole target is returned;
			// "Food/Pizza" gives "Pizza", and a trailing slash gives "".
			return target.substring(target.lastIndexOf('/') + 1);
		}
		return target;
	}
}
