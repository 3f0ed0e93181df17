/*
 * Turns the score records of one document into Modeler rows. The rows are built once in the
 * constructor and then only read through getModelerScoreRecords. getDataModel derives the columns
 * from the same SPSSScoringParameter, so both must see the same settings for the values to line up
 * with their fields. The mode test is a case-insensitive comparison with "Records"; any other
 * value, including an unknown one, gives the Fields layout.
 */
package com.ibm.spss.textanalytics.scoring;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Modeler friendly result of the scoring of one document: flat rows whose values are described by
 * {@link #getDataModel(SPSSScoringParameter)}.
 * <ul>
 * <li>scoring mode "Records": one row per matched target, with the target name (as
 * SPSSScoringParameter.getOutputCategoryName gives it), for a concept model its type, and its
 * number of occurrences; no row when nothing matched.</li>
 * <li>any other scoring mode ("Fields"): one row per document with one flag ("T" or "F") per
 * selected category, in the order of the category paths.</li>
 * </ul>
 */
public class ModelerScoreResult {

	public static final String FLAG_TRUE = "T";
	public static final String FLAG_FALSE = "F";

	/**
	 * Counts every score record, so a target returned twice counts twice.
	 */
	private int nbMatchedTargets = 0;
	private List<ModelerScoreRecord> records = new ArrayList<ModelerScoreRecord>();

	public ModelerScoreResult(SPSSScoringParameter scoringParameter, ScoreResult scoreResult) {
		// Full target paths, used only to set the flags of the Fields row.
		Set<String> matchedTargets = new HashSet<String>();
		Iterator<ScoreRecord> it = scoreResult.getScoreRecords();
		while (it.hasNext()) {
			ScoreRecord scoreRecord = it.next();
			nbMatchedTargets++;
			matchedTargets.add(scoreRecord.getTarget());
			if (isRecordsMode(scoringParameter)) {
				List<String> fields = new ArrayList<String>();
				fields.add(scoringParameter.getOutputCategoryName(scoreRecord.getTarget()));
				// The type value is added only for a concept model, which matches the extra "Type"
				// field of getDataModel.
				if (scoringParameter.isConceptModel()) {
					fields.add(scoreRecord.getTypeName());
				}
				fields.add(Integer.toString(scoreRecord.getNbOcc()));
				records.add(new ModelerScoreRecord(fields));
			}
		}
		// In Fields mode exactly one row is written even when nothing matched, with every flag
		// "F"; the row is empty when no category is selected.
		if (!isRecordsMode(scoringParameter)) {
			List<String> fields = new ArrayList<String>();
			// Paths come back sorted, in the same order as the fields of getDataModel: with
			// Food/Pizza and Drinks selected and only Food/Pizza matched, the columns are Drinks,
			// Food/Pizza and the row is ["F", "T"].
			for (String path : getSelectedPaths(scoringParameter)) {
				// Flags compare full paths; CategoryPath=Abbreviated changes only the column
				// names.
				fields.add(matchedTargets.contains(path) ? FLAG_TRUE : FLAG_FALSE);
			}
			records.add(new ModelerScoreRecord(fields));
		}
	}

	/**
	 * @return the number of targets matched by the document
	 */
	public int getNbMatchedTargets() {
		return nbMatchedTargets;
	}

	public Iterator<ModelerScoreRecord> getModelerScoreRecords() {
		return records.iterator();
	}

	/**
	 * @return the fields of the rows, in the order of their values
	 */
	public static List<ModelerScoreField> getDataModel(SPSSScoringParameter scoringParameter) {
		List<ModelerScoreField> dataModel = new ArrayList<ModelerScoreField>();
		if (isRecordsMode(scoringParameter)) {
			if (scoringParameter.isConceptModel()) {
				dataModel.add(new ModelerScoreField("Concept", ModelerScoreField.Storage.STRING, "Nominal"));
				dataModel.add(new ModelerScoreField("Type", ModelerScoreField.Storage.STRING, "Nominal"));
			} else {
				dataModel.add(new ModelerScoreField("Category", ModelerScoreField.Storage.STRING, "Nominal"));
			}
			dataModel.add(new ModelerScoreField("Count", ModelerScoreField.Storage.INT, "Continuous"));
		} else {
			for (String path : getSelectedPaths(scoringParameter)) {
				dataModel.add(new ModelerScoreField(scoringParameter.getOutputCategoryName(path), ModelerScoreField.Storage.BOOL, "Flag"));
			}
		}
		return dataModel;
	}

	private static boolean isRecordsMode(SPSSScoringParameter scoringParameter) {
		return "Records".equalsIgnoreCase(scoringParameter.getScoringMode());
	}

	private static Set<String> getSelectedPaths(SPSSScoringParameter scoringParameter) {
		// The keys of the selected map are category paths; the TreeSet sorts them so that rows and
		// data model share one order.
		return new TreeSet<String>(scoringParameter.getSelectedCategoriesCodes().keySet());
	}
}
