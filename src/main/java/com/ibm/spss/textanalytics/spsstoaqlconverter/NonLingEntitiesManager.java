/*
 * Turns non-linguistic entity definitions (named regular expressions with case and accent flags,
 * reusable macros and a part-of-speech tag) into two generated rule modules per language.
 * Definitions are loaded into the two shared lists from a parsed SPSSML bean (Extractor service,
 * NONLINGUISTIC_ENTITIES groups) or from native text lines, and a set of part-of-speech tags is
 * returned alongside. checkValidity then compiles each macro-expanded regexp with java.util.regex
 * to flag the usable ones. generateNonLingModule writes per-entity extract and consolidated views,
 * and generatePosModule merges those views into per-part-of-speech views. Loading must come before
 * generation, because both generators read only the lists.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLTypeBean;
import com.qualara.rosetta.spssml.SPSSMLTypesBean;
import com.qualara.rosetta.spssml.SPSSMLValBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * One instance holds the macros and entities of one load; a later SPSSML load or
 * isGenerateAqlRequired call replaces them, while native-file loads append to them.
 */
public class NonLingEntitiesManager {

	private static final Logger log = Logger.getLogger(NonLingEntitiesManager.class);

	/**
	 * Macros in load order; expandMacro substitutes them in this order and repeats whole passes,
	 * so a macro may refer to one defined after it.
	 */
	List<NonLingMacro> lNonLingMacros = new ArrayList<NonLingMacro>();
	/**
	 * Entities in load order; this order sets the order of the generated views and union branches,
	 * and name lookups return the first case-insensitive match.
	 */
	List<NonLingEntity> lNonLingEntities = new ArrayList<NonLingEntity>();

	/**
	 * Runs one conversion: parses a fixed SPSSML file as UTF-8, collects English parts of speech
	 * from language dictionaries under the current directory, and writes both modules below it;
	 * exceptions are only printed.
	 */
	public static void main(String[] args) {

		try {

			BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream("C:\\Users\\jdoe\\Documents\\spss_dicts\\extract_input.xml"), "UTF-8"));
			SPSSMLRawBean bean = new SPSSMLRawBean();
			SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();

			xercesReader.readSPSSML(stream, bean);

			Set<String> lLangDictPoses = LangDicsManager.getPosesFromLangDicts(".", "en");

			NonLingEntitiesManager myNonLingEntitiesManager = new NonLingEntitiesManager();
			myNonLingEntitiesManager.generateAqlFromSPSSML(bean, "en", ".", lLangDictPoses);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the bean for lang, then writes nonling_<lang>.aql before pos_<lang>.aql under
	 * textAnalytics/src, creating directories as needed; the pos module selects from views that
	 * the nonling module exports. It returns true whenever no exception is thrown. For outputDir
	 * "." and lang "en" the files are ./textAnalytics/src/nonling_en/nonling_en.aql and
	 * ./textAnalytics/src/pos_en/pos_en.aql.
	 */
	public boolean generateAqlFromSPSSML(SPSSMLRawBean bean, String lang, String outputDir, Set<String> lLangDictPoses) throws IOException {

		Set<String> lnonling_pos = loadFromSPSSML(bean, lang);

		BufferedWriter aql;

		String dir = outputDir + "/textAnalytics/src/nonling_" + lang;
		File file = new File(dir);
		file.mkdirs();
		String path = dir + "/nonling_" + lang + ".aql";
		aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		generateNonLingModule(aql, lang, lnonling_pos, lLangDictPoses);
		aql.close();

		dir = outputDir + "/textAnalytics/src/pos_" + lang;
		file = new File(dir);
		file.mkdirs();
		path = dir + "/pos_" + lang + ".aql";
		aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		generatePosModule(aql, lang, lnonling_pos, lLangDictPoses);
		aql.close();

		return true;
	}

	/**
	 * Resets both lists first, so each call reflects only this bean; macros load before entities,
	 * and part-of-speech tags load last because they are attached to entities found by name.
	 */
	private Set<String> loadFromSPSSML(SPSSMLRawBean bean, String lang) {
		lNonLingMacros = new ArrayList<NonLingMacro>();
		lNonLingEntities = new ArrayList<NonLingEntity>();

		loadMacrosFromSPSSML(bean, lang);
		loadEntitiesFromSPSSML(bean, lang);
		return loadPosFromSPSSML(bean);
	}

	/**
	 * Collects every def of each MACRO group under NONLINGUISTIC_ENTITIES of any Extractor
	 * service; the group's language is not checked, so lang has no effect here.
	 */
	private void loadMacrosFromSPSSML(SPSSMLRawBean bean, String lang) {
		for (Object textServiceObj : bean.getTextServices()) {
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {
				for (Object defGroupObj : textServiceBean.getDefGroups()) {
					SPSSMLDefGroupBean defGroupBean = (SPSSMLDefGroupBean) defGroupObj;
					if (defGroupBean.getRole().equalsIgnoreCase("NONLINGUISTIC_ENTITIES")) {

						for (Object defGroup2Obj : defGroupBean.getDefGroups()) {
							SPSSMLDefGroupBean defGroup2Bean = (SPSSMLDefGroupBean) defGroup2Obj;
							if (defGroup2Bean.getRole().equalsIgnoreCase("MACRO")) {
								for (Object defsObj : defGroup2Bean.getDefs()) {
									SPSSMLDefBean defBean = (SPSSMLDefBean) defsObj;
									String name = defBean.getName();
									String exp = "";
									for (Object valsObj : defBean.getVals()) {
										SPSSMLValBean valBean = (SPSSMLValBean) valsObj;
										// Only the last val survives; a def with no vals gives a
										// macro with an empty value.
										exp = valBean.getV();
									}
									addMacro(name, exp);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Creates one entity per REGEX group whose language matches: the requested lang, "all", or
	 * empty when the document's own language equals lang. For example, with lang "en" a group
	 * marked "all" is kept, and an unmarked group is kept only if bean.getLang() is "en".
	 */
	private void loadEntitiesFromSPSSML(SPSSMLRawBean bean, String lang) {

		String mainLang = bean.getLang();

		for (Object textServiceObj : bean.getTextServices()) {
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {
				for (Object defGroupObj : textServiceBean.getDefGroups()) {
					SPSSMLDefGroupBean defGroupBean = (SPSSMLDefGroupBean) defGroupObj;
					if (defGroupBean.getRole().equalsIgnoreCase("NONLINGUISTIC_ENTITIES")) {
						for (Object defGroup2Obj : defGroupBean.getDefGroups()) {
							SPSSMLDefGroupBean defGroup2Bean = (SPSSMLDefGroupBean) defGroup2Obj;
							if (defGroup2Bean.getRole().equalsIgnoreCase("REGEX")
									&& (defGroup2Bean.getLang().equalsIgnoreCase(lang) || defGroup2Bean.getLang().equalsIgnoreCase("all") || (defGroup2Bean.getLang().equalsIgnoreCase("")
											&& mainLang.equalsIgnoreCase(lang)))) {

								NonLingEntity current_NonLingEntity = addEntity(defGroup2Bean.getName());
								// Counts regexp defs only, giving suffixes _1, _2, ... in order; a
								// first def named "regexp" becomes "regexp_1", so each regexp gets
								// a distinct view-name suffix even when def names repeat.
								int idregexp = 1;

								for (Object defsObj : defGroup2Bean.getDefs()) {
									SPSSMLDefBean defBean = (SPSSMLDefBean) defsObj;
									if (defBean.getName().equalsIgnoreCase("caseSensitive")) {
										// Defaults to "0" (off) when the def has no val; otherwise
										// the last val wins, and only "1" turns the flag on.
										String val = "0";
										for (Object valsObj : defBean.getVals()) {
											SPSSMLValBean valBean = (SPSSMLValBean) valsObj;
											val = valBean.getV();
										}
										current_NonLingEntity.setCaseSensitive(val.equals("1"));
									} else {
										if (defBean.getName().equalsIgnoreCase("accentSensitive")) {
											String val = "0";
											for (Object valsObj : defBean.getVals()) {
												SPSSMLValBean valBean = (SPSSMLValBean) valsObj;
												val = valBean.getV();
											}
											current_NonLingEntity.setAccentSensitive(val.equals("1"));
										} else {
											// Defs that are neither flag nor start with "regexp"
											// are ignored.
											if (defBean.getName().startsWith("regexp")) {
												String val = "";
												for (Object valsObj : defBean.getVals()) {
													SPSSMLValBean valBean = (SPSSMLValBean) valsObj;
													val = valBean.getV();
												}
												current_NonLingEntity.addRegExp(defBean.getName() + "_" + idregexp, val);
												idregexp++;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads NONLING type lists. For each type whose name matches a loaded entity (ignoring case),
	 * it sets that entity's part of speech and adds the tag to the returned set. Types without an
	 * entity add nothing, so entities must be loaded first.
	 */
	public Set<String> loadPosFromSPSSML(SPSSMLRawBean bean) {
		Set<String> lnonling_pos = new HashSet<String>();
		for (Object typesObj : bean.getTypess()) {
			SPSSMLTypesBean typesBean = (SPSSMLTypesBean) typesObj;
			if (typesBean.getRole().equalsIgnoreCase("NONLING")) {
				for (Object typeObj : typesBean.getTypes()) {
					SPSSMLTypeBean typeBean = (SPSSMLTypeBean) typeObj;
					String name = typeBean.getName();
					NonLingEntity nonlingentity = getNonLingEntitiyByName(name);
					if (nonlingentity != null) {
						lnonling_pos.add(typeBean.getPoses());
						nonlingentity.setPos(typeBean.getPoses());
					}
				}
			}
		}
		return lnonling_pos;
	}

	/**
	 * Unlike loadFromSPSSML, this leaves the lists as they are, so repeated calls append to
	 * earlier loads.
	 */
	public Set<String> loadFromNativeFiles(String[] nonling, String[] nonling_pos) {
		loadMacrosFromNativeFile(nonling);
		loadEntitiesFromNativeFile(nonling);
		return loadPosFromNativeFile(nonling_pos);
	}

	/**
	 * Reads name=value lines after a "[macros]" header and skips lines starting with "#". It
	 * returns at the first other line starting with "[", whether or not "[macros]" was seen. Only
	 * the value is trimmed, e.g. "digit=  [0-9] " gives name "digit" and value "[0-9]".
	 */
	private void loadMacrosFromNativeFile(String[] text) {

		boolean bmacro = false;

		for (String line : text) {
			if (!line.startsWith("#")) {
				if (line.equalsIgnoreCase("[macros]")) {
					bmacro = true;
				} else {
					if (line.startsWith("[")) {
						return;
					}
					if (bmacro) {
						int isep = line.indexOf('=');
						// isep > 0 skips lines without '=' and lines whose name would be empty.
						if (isep > 0) {
							String name = line.substring(0, isep);
							String exp = line.substring(isep + 1).trim();
							addMacro(name, exp);
						}
					}
				}
			}
		}
	}

	private void addMacro(String name, String value) {
		NonLingMacro macro = new NonLingMacro(name, value);
		lNonLingMacros.add(macro);
	}

	/**
	 * Each "[name]" header other than "[macros]" starts a new entity, named by stripping the
	 * header's first and last characters. Later name=value lines set its flags or add a regexp
	 * named after the key. Lines before the first header are ignored, and keys are compared
	 * exactly, so "CaseSensitive" would be stored as a regexp.
	 */
	private void loadEntitiesFromNativeFile(String[] text) {

		boolean bentity = false;
		NonLingEntity current_NonLingEntity = null;

		for (String line : text) {

			if (!line.startsWith("#")) {
				if (!line.equalsIgnoreCase("[macros]")) {
					if (line.startsWith("[")) {
						bentity = true;
						String entity = line.substring(1, line.length() - 1);
						current_NonLingEntity = addEntity(entity);
					}
					if (bentity) {
						int isep = line.indexOf('=');
						if (isep > 0) {
							String name = line.substring(0, isep);
							String value = line.substring(isep + 1).trim();

							if (current_NonLingEntity != null) {
								if (name.equals("caseSensitive")) {
									current_NonLingEntity.setCaseSensitive(value.equals("1"));
								} else {
									if (name.equals("accentSensitive")) {
										current_NonLingEntity.setAccentSensitive(value.equals("1"));
									} else {
										current_NonLingEntity.addRegExp(name, value);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each non-comment line must have exactly three tab-separated fields: entity name first, part
	 * of speech third, and the middle field ignored. The tag joins the returned set even when no
	 * entity has that name; for "Email\tx\tn" the set gains "n" and a loaded entity Email gets pos
	 * "n".
	 */
	public Set<String> loadPosFromNativeFile(String[] nonling_pos) {

		// =======================
		// load nonling_pos file
		// =======================
		Set<String> lnonling_pos = new HashSet<String>();

		for (String line : nonling_pos) {
			if (!line.startsWith("#")) {
				String[] tokens = line.split("\t");
				if (tokens.length == 3) {
					String name = tokens[0];
					String pos = tokens[2];
					lnonling_pos.add(pos);
					NonLingEntity nonlingentity = getNonLingEntitiyByName(name);
					if (nonlingentity != null) {
						nonlingentity.setPos(pos);
					}
				}
			}
		}

		return lnonling_pos;
	}

	/**
	 * Linear case-insensitive scan; with duplicate names only the first entity is returned.
	 */
	private NonLingEntity getNonLingEntitiyByName(String name) {
		for (NonLingEntity nlentity : lNonLingEntities) {
			if (nlentity.getName().equalsIgnoreCase(name)) {
				return nlentity;
			}
		}
		return null;
	}

	/**
	 * Names are not checked for duplicates, so a repeated name adds a second entity.
	 */
	private NonLingEntity addEntity(String name) {
		NonLingEntity entity = new NonLingEntity(name);
		lNonLingEntities.add(entity);
		return entity;
	}

	public void loadFromSPSSML(String[] spssml) {
	}

	/**
	 * Changes both sets passed in: "s" and any part of speech whose entities are all invalid are
	 * removed from lnonling_pos, and "all_hyphen",
	 * "s_compound" and "all" are removed from lLangDictPoses. Callers see the smaller sets
	 * afterwards.
	 */
	public void generatePosModule(BufferedWriter aql, String lang, Set<String> lnonling_pos, Set<String> lLangDictPoses) throws IOException {

		aql.write("-- -----------------------------------------------------");
		aql.newLine();
		aql.write("-- auto generated by NonLingEntitiesManager::generatePosModule");
		aql.newLine();
		aql.write("-- -----------------------------------------------------");
		aql.newLine();
		aql.newLine();

		aql.write("module pos_" + lang + ";");
		aql.newLine();
		aql.newLine();
		aql.write("import view Sentences_" + lang + " from module sentence_" + lang + " as Sentences;");
		aql.newLine();
		aql.write("import module pos_base_and_forced_" + lang + ";");
		aql.newLine();
		aql.write("import module nonling_" + lang + ";");
		aql.newLine();
		aql.newLine();

		// for each part of speech with at least one non ling entity attached,
		// generate a view uniting the consolidated views of those entities

		lnonling_pos.remove("s");
		// Recomputes validity so that isValid below reflects the current lists and macros.
		checkValidity();
		for (NonLingEntity nonling : lNonLingEntities) {
			// A tag is dropped only when an entity carrying it is invalid and no valid entity
			// carries it, so no view with an empty union is written for it.
			if (!nonling.isValid() && getNbNonLingWithPos(nonling.getPos()) == 0) {
				lnonling_pos.remove(nonling.getPos());
			}
		}

		// Iterates a HashSet, so the order of these views in the file is not specified. Each view
		// unions the exported _Consolidated views of the valid entities that have this tag.
		for (String nonling_pos : lnonling_pos) {
			aql.write("-- Nonling with PoS " + nonling_pos);
			aql.newLine();
			aql.write("create view Nonling_pos_" + nonling_pos + "_" + lang + " as");
			aql.newLine();
			boolean first = true;
			for (NonLingEntity nonling : lNonLingEntities) {
				if (nonling.isValid() && nonling.getPos().equalsIgnoreCase(nonling_pos)) {
					if (!first) {
						aql.write("union all");
						aql.newLine();
					}
					int nbpos = getNbNonLingWithPos(nonling_pos);
					// Each branch is wrapped in parentheses only when the union has more than one
					// branch.
					if (nbpos > 1) {
						aql.write("(");
					}
					aql.write("select nonling_" + lang + "." + nonling.getNameForView(lang) + "_Consolidated.partOfSpeech from nonling_" + lang + "." + nonling.getNameForView(lang)
							+ "_Consolidated");
					if (nbpos > 1) {
						aql.write(")");
					}
					aql.newLine();
					first = false;
				}
			}
			aql.write(";");
			aql.newLine();
		}
		aql.newLine();

		// For each remaining tag, the imported base-and-forced view and the nonling matches are
		// unioned and consolidated left to right, giving one view per tag that includes nonling
		// spans.
		for (String nonling_pos : lnonling_pos) {
			if (!nonling_pos.equals("s")) {

				aql.write("create view pos_" + nonling_pos + "_with_nonling_unconsolidated_" + lang + " as");
				aql.newLine();
				aql.write("(select pos_base_and_forced_" + lang + ".pos_base_and_forced_" + nonling_pos + "_" + lang + ".partOfSpeech as partOfSpeech from pos_base_and_forced_" + lang
						+ ".pos_base_and_forced_" + nonling_pos + "_" + lang + ")");
				aql.newLine();
				aql.write("union all");
				aql.newLine();
				aql.write("(select Nonling_pos_" + nonling_pos + "_" + lang + ".partOfSpeech as partOfSpeech from Nonling_pos_" + nonling_pos + "_" + lang + ");");
				aql.newLine();
				aql.newLine();

				aql.write("create view pos_base_and_forced_" + nonling_pos + "_with_nonling_" + lang + " as");
				aql.newLine();
				aql.write("select * from pos_" + nonling_pos + "_with_nonling_unconsolidated_" + lang);
				aql.newLine();
				aql.write("consolidate on pos_" + nonling_pos + "_with_nonling_unconsolidated_" + lang + ".partOfSpeech using 'LeftToRight';");
				aql.newLine();
				aql.newLine();
				// Only the n view is exported from this loop.
				if (nonling_pos.equals("n")) {
					aql.write("export view pos_base_and_forced_n_with_nonling_" + lang + ";");
					aql.newLine();
					aql.newLine();
				}
			}
		}

		// Makes sure pos_base_and_forced_n_with_nonling_<lang> is always defined and exported;
		// without nonling n entities it just passes the base n view through.
		if (!lnonling_pos.contains("n")) {
			aql.write("create view pos_base_and_forced_n_with_nonling_" + lang + " as");
			aql.newLine();
			String vname = "pos_base_and_forced_" + lang + ".pos_base_and_forced_" + "n" + "_" + lang;
			aql.write("select " + vname + ".partOfSpeech as partOfSpeech from " + vname + ";");
			aql.newLine();
			aql.newLine();
			aql.write("export view pos_base_and_forced_n_with_nonling_" + lang + ";");
			aql.newLine();
			aql.newLine();
		}

		for (String pos : lLangDictPoses) {
			// all_hyphen, all and n get no unconsolidated view here; the combined view for n is
			// written above.
			if ((!pos.equals("all_hyphen")) && (!pos.equals("all")) && (!pos.equals("n"))) {

				// A tag that has nonling entities reads from its merged view; other tags read
				// straight from the imported base view.
				if (lnonling_pos.contains(pos)) {
					aql.write("create view pos_" + pos + "_unconsolidated_" + lang + " as");
					aql.newLine();
					String vname = "pos_base_and_forced_" + pos + "_with_nonling_" + lang;
					aql.write("select " + vname + ".partOfSpeech from " + vname + ";");
					aql.newLine();
					aql.newLine();
				} else {
					aql.write("create view pos_" + pos + "_unconsolidated_" + lang + " as");
					aql.newLine();
					String vname = "pos_base_and_forced_" + lang + ".pos_base_and_forced_" + pos + "_" + lang;
					aql.write("select " + vname + ".partOfSpeech from " + vname + ";");
					aql.newLine();
					aql.newLine();
				}

				aql.write("-- output view pos_" + pos + "_unconsolidated_" + lang + ";");
				aql.newLine();
				aql.newLine();
			}
		}

		// remove the hyphen, compound and all sub types from the list
		lLangDictPoses.remove("all_hyphen");
		lLangDictPoses.remove("s_compound");
		lLangDictPoses.remove("all");

		// The compound and hyphen spans of all tags form one view, and each remaining tag is
		// unioned with it below.
		aql.write("create view pos_base_and_forced_all_compound_and_hyphen_" + lang + " as");
		aql.newLine();
		aql.write("(select P.partOfSpeech from pos_base_and_forced_" + lang + ".pos_base_and_forced_all_compound_" + lang + " P)");
		aql.newLine();
		aql.write("union all");
		aql.newLine();
		aql.write("(select P.partOfSpeech from pos_base_and_forced_" + lang + ".pos_base_and_forced_all_hyphen_" + lang + " P);");
		aql.newLine();
		aql.newLine();

		// For each dictionary tag left, its own spans are unioned with the compound and hyphen
		// spans and consolidated left to right. The last view keeps only the own spans equal to a
		// span that survived consolidation, so own spans removed in favour of a compound or hyphen
		// span are dropped.
		for (String pos : lLangDictPoses) {
			aql.write("create view pos_" + pos + "_and_all_compound_unconsolidated_" + lang + " as");
			aql.newLine();
			// For m, pos_m_unconsolidated_<lang> is used, which reads the merged nonling view when
			// m is a nonling tag.
			if (pos.equals("m")) {
				// m reads from its own unconsolidated view
				aql.write("(select P.partOfSpeech from pos_" + pos + "_unconsolidated_" + lang + " P)");
			} else {
				aql.write("(select P.partOfSpeech from pos_base_and_forced_" + lang + ".pos_base_and_forced_" + pos + "_" + lang + " P)");
			}
			aql.newLine();
			aql.write("union all");
			aql.newLine();
			aql.write("(select P.partOfSpeech from pos_base_and_forced_all_compound_and_hyphen_" + lang + " P);");
			aql.newLine();
			aql.newLine();

			aql.write("create view pos_" + pos + "_and_all_compound_" + lang + " as");
			aql.newLine();
			aql.write("select * from pos_" + pos + "_and_all_compound_unconsolidated_" + lang + "");
			aql.newLine();
			aql.write("consolidate on pos_" + pos + "_and_all_compound_unconsolidated_" + lang + ".partOfSpeech using 'LeftToRight';");
			aql.newLine();
			aql.newLine();

			aql.write("create view pos_" + pos + "_" + lang + " as");
			aql.newLine();
			aql.write("select A.partOfSpeech as partOfSpeech");
			aql.newLine();
			if (pos.equals("m")) {
				// m reads from its own unconsolidated view
				aql.write("from pos_" + pos + "_unconsolidated_" + lang + " A, pos_" + pos + "_and_all_compound_" + lang + " B");
			} else {
				aql.write("from pos_base_and_forced_" + lang + ".pos_base_and_forced_" + pos + "_" + lang + " A, pos_" + pos + "_and_all_compound_" + lang + " B");
			}
			aql.newLine();
			aql.write("where Equals(A.partOfSpeech, B.partOfSpeech);");
			aql.newLine();
			aql.newLine();
			aql.write("export view pos_" + pos + "_" + lang + ";");
			aql.newLine();
			aql.newLine();
			aql.write("-- output view pos_" + pos + "_" + lang + ";");
			aql.newLine();
			aql.newLine();
		}

		aql.write("create view pos_Z_" + lang + "_unclean as");
		aql.newLine();
		boolean first_time = true;

		// Works on a copy, so lLangDictPoses itself keeps s.
		Set<String> lcandidateForPoSZ = new HashSet<String>(lLangDictPoses);
		lcandidateForPoSZ.remove("s"); // remove s
		lcandidateForPoSZ.add("u"); // and add u instead

		for (String pos : lcandidateForPoSZ) {
			// Only one-character tag names are unioned; u was added above, so at least one branch
			// is always written.
			if (pos.length() == 1) {
				if (!first_time) {
					aql.write("union all");
					aql.newLine();
				}
				aql.write("(select P.partOfSpeech from pos_" + pos + "_" + lang + " P)");
				aql.newLine();
				first_time = false;
			}
		}
		aql.write(";");
		aql.newLine();

	}

	/**
	 * For each valid entity it writes one extract view per valid regexp, a prioritised union when
	 * there are several, and an exported _Consolidated view. It then writes a union over all valid
	 * entities, consolidates it and filters it by context into the exported Nonling_<lang> view.
	 * lnonling_pos and lLangDictPoses are not read.
	 */
	public void generateNonLingModule(BufferedWriter aql, String lang, Set<String> lnonling_pos, Set<String> lLangDictPoses) throws IOException {

		aql.write("-- -----------------------------------------------------");
		aql.newLine();
		aql.write("-- auto generated by NonLingEntitiesManager::generateNonLingModule");
		aql.newLine();
		aql.write("-- -----------------------------------------------------");
		aql.newLine();
		aql.newLine();
		aql.write("module nonling_" + lang + ";");
		aql.newLine();
		aql.newLine();
		aql.write("import module udf;");
		aql.newLine();

		aql.write("import view Doc_" + lang + " from module doc_" + lang + " as Doc_" + lang + ";");
		aql.newLine();
		aql.newLine();
		aql.write("set default dictionary language as '" + lang + "';");
		aql.newLine();
		aql.newLine();

		// Must run before the loop, since it sets the validity flags read below.
		checkValidity();

		// for each valid entity generate one extract view per valid regexp;
		// with more than one regexp, the views are united with a priority level
		// and consolidated on it

		for (NonLingEntity nonling : lNonLingEntities) {
			if (!nonling.isValid()) {
				continue;
			}
			for (NonLingEntityRegExp regexp : nonling.getValidRegExps()) {
				aql.write("create view " + nonling.getNameForView(lang));
				// With several regexps, each extract view gets the regexp name as a suffix, e.g.
				// <view>_regexp_1 and <view>_regexp_2, which leaves the bare name for their union.
				if (nonling.getValidRegExps().size() > 1) {
					aql.write("_" + regexp.getName());
				}
				aql.write(" as");
				aql.newLine();
				aql.write("extract");
				aql.newLine();

				// The macros are expanded and the spacing loosened here in the same way
				// checkValidity tested the pattern.
				aql.write("regex /" + expandMacro(regexp.getRegexp().trim()) + "/");
				aql.newLine();

				// Matching is case-insensitive unless the entity was marked caseSensitive.
				if (nonling.isCaseSensitive() == false) {
					aql.write("with flags 'CASE_INSENSITIVE'");
					aql.newLine();
				}
				aql.write("on between 1 and 20 tokens in D.text as partOfSpeech");
				aql.newLine();
				aql.write("from Doc_" + lang + " D;");
				aql.newLine();
				aql.newLine();
			}

			// Priorities follow regexp order ('1' for the first, '2' for the second, and so on),
			// so consolidation settles overlaps between one entity's regexps by that order.
			if (nonling.getValidRegExps().size() > 1) {
				int i = 1;
				boolean first_time = true;
				aql.write("create view " + nonling.getNameForView(lang) + " as");
				aql.newLine();
				for (NonLingEntityRegExp regexp : nonling.getValidRegExps()) {
					if (!first_time) {
						aql.write("union all");
						aql.newLine();
					}
					aql.write("(select '" + i + "' as priorityLevel, R.partOfSpeech as partOfSpeech from " + nonling.getNameForView(lang) + "_" + regexp.getName() + " R)");
					aql.newLine();
					i++;
					first_time = false;
				}
				aql.write(";");
				aql.newLine();
			}
			aql.write("create view " + nonling.getNameForView(lang) + "_Consolidated as");
			aql.newLine();
			aql.write("select * from " + nonling.getNameForView(lang));
			aql.newLine();
			// A single-regexp entity's _Consolidated view is a plain copy of its extract view.
			if (nonling.getValidRegExps().size() > 1) {
				aql.write("consolidate on " + nonling.getNameForView(lang) + ".partOfSpeech using 'LeftToRight' with priority from " + nonling.getNameForView(lang) + ".priorityLevel;");
			} else {
				aql.write(";");
			}
			aql.newLine();
			aql.newLine();

			aql.write("export view " + nonling.getNameForView(lang) + "_Consolidated;");
			aql.newLine();
			aql.newLine();
			aql.write("-- output view " + nonling.getNameForView(lang) + "_Consolidated;");
			aql.newLine();
			aql.newLine();
		}

		// union of all entities, consolidated, then filtered on the surrounding context

		boolean first_time = true;
		aql.write("create view Nonling_union_unconsolidated_" + lang + " as");
		aql.newLine();
		for (NonLingEntity nonling : lNonLingEntities) {
			if (!nonling.isValid()) {
				continue;
			}
			if (!first_time) {
				aql.write("union all");
				aql.newLine();
			}
			// Multi-regexp entities are read from their _Consolidated view, where overlaps are
			// already settled; single-regexp entities are read from the base view.
			String consolidated = "";
			if (nonling.getValidRegExps().size() > 1) {
				consolidated = "_Consolidated";
			}
			// Whether branches get parentheses depends on the total entity count, invalid entities
			// included.
			if (lNonLingEntities.size() > 1) {
				aql.write("(");
			}
			aql.write("select '" + nonling.getTypeName() + "' as typeName, " + nonling.getNameForView(lang) + consolidated + ".partOfSpeech as concept from "
					+ nonling.getNameForView(lang) + consolidated);
			if (lNonLingEntities.size() > 1) {
				aql.write(")");
			}
			aql.newLine();
			first_time = false;
		}
		// With no valid entity the union is an extraction that never matches, so the view keeps
		// its columns and the module stays valid.
		if (first_time) {
			aql.write("extract '' as typeName, regex /[^\\s\\S]/ on D.text as concept from Doc_" + lang + " D");
			aql.newLine();
		}
		aql.write(";");
		aql.newLine();
		aql.newLine();

		aql.write("create view Nonling_union_" + lang + " as");
		aql.newLine();
		aql.write("select * from Nonling_union_unconsolidated_" + lang + " V");
		aql.newLine();
		aql.write("consolidate on V.concept using 'LeftToRight';");
		aql.newLine();
		aql.newLine();

		aql.write("create view Nonling_" + lang + " as");
		aql.newLine();
		aql.write("select * from Nonling_union_" + lang + " V");
		aql.newLine();
		// Drops a match whose two characters of left context are a non-space followed by ':', '/'
		// or '-', or a digit followed by '.' or ','; the right-context test mirrors this. For
		// example, a match on "5" in "12.5" has left context "2." and is removed, so fragments of
		// larger numbers, paths or dates are not reported.
		aql.write("where Not(MatchesRegex(/[^\\p{Space}][:\\/-]|[0-9][.,]/, LeftContext(V.concept, 2)))");
		aql.newLine();
		aql.write("and Not(MatchesRegex(/[:\\/-][^\\p{Space}]|[.,][0-9]/, RightContext(V.concept, 2)));");
		aql.newLine();
		aql.newLine();

		aql.write("export view Nonling_" + lang + ";");
		aql.newLine();
		aql.newLine();

	}

	/**
	 * Compiles each macro-expanded regexp with java.util.regex. An entity is set valid as soon as
	 * one of its regexps compiles, and each regexp that fails is set invalid and logged.
	 */
	private void checkValidity() {
		for (NonLingEntity nonling : lNonLingEntities) {
			for (NonLingEntityRegExp regexp : nonling.getRegExps()) {
				String sregexp = expandMacro(regexp.getRegexp().trim());
				try {
					Pattern.compile(sregexp);
					nonling.setValid(true);
				} catch (PatternSyntaxException e) {
					log.warn("error in non ling regexp (skipped) " + nonling.getName() + "/" + regexp.getName() + ": " + e);
					regexp.setValid(false);
				}
			}
		}
	}

	/**
	 * Counts the valid entities whose tag equals nonling_pos ignoring case; used both to drop tags
	 * and to decide on parentheses.
	 */
	private int getNbNonLingWithPos(String nonling_pos) {
		int nb = 0;
		for (NonLingEntity nonling : lNonLingEntities) {
			if (nonling.isValid() && nonling.getPos().equalsIgnoreCase(nonling_pos)) {
				nb++;
			}
		}
		return nb;
	}

	/**
	 * Expands macros until a full pass changes nothing, so nested references resolve. For example,
	 * with year=$(d)$(d) and d=[0-9], "$(year)" becomes "[0-9][0-9]" after the passes. The loop
	 * compares strings ignoring case.
	 */
	private String expandMacro(String regexp) {
		// replace $(name) macro references until nothing changes any more
		String prev_regexp = "";
		while (!prev_regexp.equalsIgnoreCase(regexp)) {
			prev_regexp = regexp;
			for (NonLingMacro nlmacro : lNonLingMacros) {
				String s = "$(" + nlmacro.getName() + ")";
				regexp = regexp.replace(s, nlmacro.getValue());
			}
		}

		// allow any number of spaces where a single optional space was written
		regexp = regexp.replace("[ -]?", "([-]?|[ ]*)");
		// Like "[ -]?" above, which becomes "([-]?|[ ]*)", "[ .,]?" becomes an optional '.' or ','
		// or any run of spaces. Both rewrites run before the plain "[ ]?" rewrite, which would
		// otherwise not touch them but must not run first on text they produce.
		regexp = regexp.replace("[ .,]?", "([.,]?|[ ]*)");
		regexp = regexp.replace("[ ]?", "[ ]*");
		// A literal space between groups becomes any run of spaces, e.g. "(a) (b)" becomes "(a)[
		// ]*(b)"; the next line does the same after a starred token.
		regexp = regexp.replace(") (", ")[ ]*(");
		regexp = regexp.replace("* (", "*[ ]*(");
		return regexp;
	}

	/**
	 * Loads the delta bean into this instance, replacing any lists loaded earlier, and reports
	 * whether it held any macro or entity for lang. Macros count whatever their language, so a
	 * delta with only macros still returns true.
	 */
	public boolean isGenerateAqlRequired(SPSSMLRawBean deltaBean, String lang) {
		loadFromSPSSML(deltaBean, lang);
		// Generate AQL if the current non ling data contains something
		// Don't generate AQL if current non ling data is empty
		return !lNonLingMacros.isEmpty() || !lNonLingEntities.isEmpty();
	}
}
