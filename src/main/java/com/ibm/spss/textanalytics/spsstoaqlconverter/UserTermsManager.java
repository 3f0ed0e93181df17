/*
 * Converts the user terms, PoS terms, types, macros and TLA patterns held in an SPSSML bean into
 * dictionary files, a PoS text file and AQL modules under an output directory. translateFromSPSSML
 * drives everything: it writes the forced-concept dictionaries through generateDict, feeds
 * inflected variants back into the term list, builds the TypeUser table through generateTables and
 * generateTable, writes the PoS definitions, and then gathers every type named in declarations,
 * macros or patterns for generateTypeViews. The getters read terms and types straight from the
 * bean. The variant generator and the two inflection counters live on the instance, so counts
 * build up across every translateFromSPSSML call on the same object.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.ibm.spss.spssml.SpssmlAnchor;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.VariantTermGenerator;
import com.ibm.spss.textanalytics.synorules.SynoRule;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLTypeBean;
import com.qualara.rosetta.spssml.SPSSMLTypesBean;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * UserTermsManager manages collections of terms with types and possibly with poses info
 */
public class UserTermsManager
{
	private final static Logger	log	= Logger.getLogger(UserTermsManager.class);

	/**
	 * Builds inflected variants for terms flagged as inflected; stays null if the constructor's
	 * GrouperException is caught.
	 */
	VariantTermGenerator	myVariantTermGenerator	= null;
	/**
	 * Total number of variants added by generateDict; it is never reset, so it keeps growing
	 * across calls.
	 */
	int						nbFlexions				= 0;
	/**
	 * Number of entire, inflected terms that generateDict asked the variant generator about.
	 */
	int						nbConceptsWithFlexions	= 0;

	/**
	 * test main
	 */
	public void main(final String[] args)
	{
		UserTermsManager myUserTermManager = new UserTermsManager();
		try
		{
			// Reads a UTF-8 SPSSML file into a raw bean, extracts its user terms for English and
			// runs the full translation with "aql" as output directory.
			final BufferedReader stream = new BufferedReader(new InputStreamReader(
					new FileInputStream("C:\\Users\\example\\Documents\\spss_dicts\\extract_input.xml"), "UTF-8"));
			final SPSSMLRawBean bean = new SPSSMLRawBean();
			final SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
			xercesReader.readSPSSML(stream, bean);
			ArrayList<UserTerm> userTerms = getUserTermsFromSPSSML(bean, "en");
			myUserTermManager.translateFromSPSSML(bean, userTerms, "en", "aql");
		}
		catch (final FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		catch (SPSSMLHelperException e)
		{
			e.printStackTrace();
		}

	}

	public UserTermsManager()
	{
		try
		{
			// On a GrouperException the stack trace is printed, construction still completes and
			// myVariantTermGenerator stays null.
			myVariantTermGenerator = new VariantTermGenerator();
		}
		catch (GrouperException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * translate the UserTerm into AQL and Dicts concept_user_xx
	 * @param userTerms list of UserTerm to trslate
	 * @param lang language
	 * @param outputDir output directory
	 * @throws IOException
	 */
	public void translateFromSPSSML(SPSSMLRawBean bean, ArrayList<UserTerm> userTerms, String lang, String outputDir)
			throws IOException
	{
		// generate concept dict
		String dir = outputDir + "/textAnalytics/externalDicts/pos_" + lang;
		File file = new File(dir);
		file.mkdirs();
		String path = dir + "/user_forced_concept_" + lang + ".dict";
		// Both dictionary writers stay open across the two generateDict calls below, so user terms
		// and synonym terms land in the same files; they are closed only after both calls.
		BufferedWriter dict = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		String path_inflected = dir + "/user_forced_concept_inflected_" + lang + ".dict";
		BufferedWriter dict_inflected = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path_inflected),
				"UTF-8"));
		ArrayList<UserTerm> userTermsAddedByInflection = generateDict(dict, dict_inflected, userTerms, lang);
		// Merging the inflected variants into userTerms before generateTables puts each variant
		// into the TypeUser row of its source term, because generateDict copies the type priority
		// onto it.
		userTerms.addAll(userTermsAddedByInflection);

		// add synonyms src and tgt to the dict as new concept_userXX
		ArrayList<UserTerm> termsForcedBySyno = this.getTermsForcedBySyno(bean);
		// The returned inflected variants of synonym terms are not merged into userTerms, and
		// synonym terms have no type, so they reach the dictionaries only and not the TypeUser
		// table.
		generateDict(dict, dict_inflected, termsForcedBySyno, lang);
		dict.close();
		dict_inflected.close();

		// generate type_user_xx AQL based on concept_user_xx
		dir = outputDir + "/textAnalytics/src/type_user_" + lang;
		file = new File(dir);
		file.mkdirs();
		path = dir + "/type_user_" + lang + ".aql";
		BufferedWriter aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		// generateTables closes the aql writer itself.
		generateTables(aql, lang, userTerms);

		// generate concept_user_poses_xx
		ArrayList<UserTerm> posesTerms = getPosesTermsFromSPSSML(bean, lang);
		// ensure priority for unknown default value
		posesTerms.add(new UserTerm("1", "Unknown", "s", "ENT", false)); //$NON-NLS-1$
		// Nothing creates outputDir/temp here, so that directory must already exist or
		// FileOutputStream throws FileNotFoundException.
		path = outputDir + "/temp/forced_definition_" + lang + ".txt";
		BufferedWriter txt = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		generateDictPoses(txt, posesTerms, lang);
		txt.close();

		// generate type_xx AQL based on defined types and types used in macros
		Set<String> types = getTypesFromSPSSML(bean);
		ArrayList<TlaMacro> lmacros = TlaMacroManager.getMacrosFromSPSSML(bean, lang);
		for (TlaMacro macro : lmacros)
		{
			ArrayList<TlaSubExpr> lSubExprs = macro.getTlaSubExprs(types);
			for (TlaSubExpr subExpr : lSubExprs)
			{
				if (subExpr.isTypeRef())
				{
					// Drops the leading character of a type reference to get the bare type name;
					// SEP is never added as a type.
					String type = subExpr.getValue().substring(1);
					if (!types.contains(type) && !type.equals("SEP"))
					{
						log.warn("Type '" + type + "' not declared but used in macro " + macro.getName());
						types.add(type);
					}
				}
			}
		}
		// add types used in TlaPattern
		ArrayList<TlaPattern> ltlaPatterns = TlaPatternManager.getAllPatternsFromSPSSML(bean, lang, types);
		for (TlaPattern tlaPattern : ltlaPatterns)
		{
			ArrayList<TlaGroup> lTlaGroups = tlaPattern.getTlaGroups();
			for (TlaGroup tlaGroup : lTlaGroups)
			{
				ArrayList<TlaSubExpr> lSubExprs = tlaGroup.getTlaSubExprs();
				for (TlaSubExpr subExpr : lSubExprs)
				{
					if (subExpr.isTypeRef())
					{
						String type = subExpr.getValue().substring(1);
						if (!types.contains(type) && !type.equals("SEP"))
						{
							log.warn("Type '" + type + "' not declared but used in TLA pattern "
									+ tlaPattern.getName());
							types.add(type);
						}
					}
				}
			}
		}

		dir = outputDir + "/textAnalytics/src/tla_pattern_base_" + lang;
		file = new File(dir);
		file.mkdirs();
		path = dir + "/typeViews_" + lang + ".aql";
		BufferedWriter typeViews = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		// generateTypeViews closes typeViews itself.
		generateTypeViews(typeViews, lang, types);

		// inflection statistics
		log.info("Number of Terms with inflected flag (lang=" + lang + "): " + nbConceptsWithFlexions);
		log.info("Total terms add by inflection (lang=" + lang + "):" + nbFlexions);
	}

	/**
	 * Collects the source and target of each synonym rule anchored "ENT" as untyped, non-inflected
	 * terms, two terms per rule; rules with any other anchor are skipped.
	 */
	private ArrayList<UserTerm> getTermsForcedBySyno(SPSSMLRawBean bean)
	{
		ArrayList<UserTerm> terms = new ArrayList<UserTerm>();

		SynoRulesManager mySynoRulesManager = new SynoRulesManager();
		List<SynoRule> lSynoRules = mySynoRulesManager.getSynoRulesFromSPSSML(bean);
		for (SynoRule syno : lSynoRules)
		{
			if ("ENT".equals(syno.getAnchor())) //$NON-NLS-1$
			{
				// force both the src and the tgt of ENT synonyms
				UserTerm src = new UserTerm(syno.getSource(), null, null, null, false);
				terms.add(src);
				UserTerm tgt = new UserTerm(syno.getTarget(), null, null, null, false);
				terms.add(tgt);
			}
		}
		return terms;
	}

	/**
	 * generate type_xx typed views based on defined type and type used in TlaPattern's
	 * @param aql AQL buffer
	 * @param lang language
	 * @param types defined types
	 * @throws IOException
	 */
	public void generateTypeViews(BufferedWriter aql, String lang, Set<String> types) throws IOException
	{
		aql.write("-- -----------------------------------------------------");
		aql.newLine();
		aql.write("-- auto generated by UserTermsManager::generateTypeViews");
		aql.newLine();
		aql.write("-- -----------------------------------------------------");
		aql.newLine();
		aql.newLine();
		// Each type view reads the Final_Concepts view imported from the concepts module of the
		// same language.
		aql.write("module tla_pattern_base_" + lang + ";"); //$NON-NLS-1$
		aql.newLine();
		aql.newLine();
		aql.write("import view Final_Concepts_" + lang + " from module concepts_" + lang + " as Final_Concepts;"); //$NON-NLS-1$
		aql.newLine();
		aql.newLine();
		// The order of the views follows the Set passed in, which for a HashSet is unspecified.
		for (String type : types)
		{
			// For type Person and language en this writes a view named sanitizeName("Person") +
			// "_en"; the where clause compares against the raw type name, so the view keeps only
			// concepts whose typeName text equals Person.
			aql.write("create view " + ConverterUtil.sanitizeName(type) + "_" + lang + " as"); //$NON-NLS-1$
			aql.newLine();
			aql.write("select C.concept as concept, C.typeName as typeName");
			aql.newLine();
			aql.write("from Final_Concepts C");
			aql.newLine();
			aql.write("where Equals('" + type + "', GetText(C.typeName));");
			aql.newLine();
			aql.newLine();
			aql.write("export view " + ConverterUtil.sanitizeName(type) + "_" + lang + ";");
			aql.newLine();
			aql.newLine();
		}
		aql.close();
	}

	/**
	 * the outputDir/textAnalytics/src/type_user_xx/type_user_xx.aql file
	 * @param userTerms
	 * @param aql
	 * @param lang
	 * @throws IOException
	 */
	private void generateTables(BufferedWriter aql, String lang, ArrayList<UserTerm> userTerms) throws IOException
	{
		aql.write("-- -----------------------------------------------");
		aql.newLine();
		aql.write("-- auto generated by UserTermsManager::generateTable");
		aql.newLine();
		aql.write("-- -----------------------------------------------");
		aql.newLine();
		aql.newLine();
		aql.write("module type_user_" + lang + ";"); //$NON-NLS-1$
		aql.newLine();
		aql.newLine();
		aql.write("set default dictionary language as '" + lang + "';"); //$NON-NLS-1$
		aql.newLine();
		aql.newLine();

		// regroup the terms per relative priority of types
		TreeMap<Integer, List<UserTerm>> mapUserTerms = new TreeMap<Integer, List<UserTerm>>();
		for (UserTerm userTerm : userTerms)
		{
			if (!mapUserTerms.containsKey(userTerm.getTypePriority()))
			{
				List<UserTerm> lUserTerm = new ArrayList<UserTerm>();
				mapUserTerms.put(userTerm.getTypePriority(), lUserTerm);
			}
			List<UserTerm> lUserTerm = mapUserTerms.get(userTerm.getTypePriority());
			lUserTerm.add(userTerm);
		}

		// core types take their priority level from TypeDictsManager instead of the relative one
		TreeMap<Integer, List<UserTerm>> mapUserTermsWithFinalPriorityLevel = new TreeMap<Integer, List<UserTerm>>();
		for (Integer priorityLevel : mapUserTerms.keySet())
		{
			List<UserTerm> lUserTerms = mapUserTerms.get(priorityLevel);
			if (!lUserTerms.isEmpty())
			{
				// Terms sharing a priority come from the same type id (or all from Unknown at 999,
				// or from inflection, which copies the priority), so the first term's type name
				// stands for the whole group.
				UserTerm userTerm = lUserTerms.get(0);
				String typeName = userTerm.getTypeName();

				Integer finalPriorityLevel = priorityLevel;
				// A core type listed in TypeDictsManager takes that map's priority in place of its
				// position in the SPSSML; a put at a level already used replaces the earlier list.
				if (TypeDictsManager.mapCoreTypeName2Priority.containsKey(typeName))
				{
					finalPriorityLevel = TypeDictsManager.mapCoreTypeName2Priority.get(typeName);
				}
				// Groups named Unknown, which getUserTermsFromSPSSML gives priority 999, are left
				// out of the table.
				if (!("Unknown".equals(typeName))) //$NON-NLS-1$
				{
					// ignore Unknown types - using user types
					mapUserTermsWithFinalPriorityLevel.put(finalPriorityLevel, lUserTerms);
				}
			}
		}
		generateTable(aql, lang, mapUserTermsWithFinalPriorityLevel);

		aql.close();
	}

	/**
	 * generate the contents of TypeUser table and its export in the AQL
	 * @param aql
	 * @param lang
	 * @param mapUserTerms
	 * @throws IOException
	 */
	private void generateTable(BufferedWriter aql, String lang, TreeMap<Integer, List<UserTerm>> mapUserTerms)
			throws IOException
	{
		// Controls the comma placed between value rows so that no comma follows the last row.
		boolean fisrt_time = true;
		aql.write("create table TypeUser( priorityLevel Integer, matchType Text, typeName Text ) as values"); //$NON-NLS-1$
		aql.newLine();
		for (Integer priorityLevel : mapUserTerms.keySet())
		{
			List<UserTerm> lUserTerms = mapUserTerms.get(priorityLevel);
			String big_regexp = "";
			String typeName = "";
			for (UserTerm userTerm : lUserTerms)
			{
				typeName = userTerm.getTypeName();
				if (userTerm.getTypeName().equalsIgnoreCase("Unknown")) //$NON-NLS-1$
				{
					continue;
				}
				// Lowercases the wildcard form before it becomes a regexp; a term with no anchor
				// is converted with the ENT anchor.
				String cleansedForm = userTerm.getFormWithWildcard().toLowerCase();
				String regexp = SpssmlAnchor.convertToRegexp(cleansedForm,
						userTerm.getKeyWordAnchor() == null ? "ENT" : userTerm.getKeyWordAnchor(), true); //$NON-NLS-1$

				// Joins the group's regexps as alternatives, e.g. regexps r1 and r2 at priority 2
				// become r1|r2.
				if (!big_regexp.isEmpty())
				{
					big_regexp += "|"; //$NON-NLS-1$
				}
				big_regexp += regexp;
			}
			if (!fisrt_time)
			{
				aql.write(",");
				aql.newLine();
			}
			else
			{
				fisrt_time = false;
			}
			// Backslashes are doubled and single quotes escaped so the regexp survives inside the
			// AQL string literal, e.g. a\b becomes a\\b; the row reads (2, 'r1|r2' , 'TypeName').
			aql.write("(" + priorityLevel + ", '" + big_regexp.replace("\\", "\\\\").replace("'", "\\'") + "' , '"
					+ typeName + "')"); //$NON-NLS-1$
			fisrt_time = false;
		}

		// An empty map yields a create table statement with no value rows before the semicolon.
		aql.write(";");
		aql.newLine();
		aql.newLine();
		aql.write("export table TypeUser;");
		aql.newLine();
		aql.newLine();
	}

	/**
	 * write out the dict file user_forced_concept_xx.dict
	 * Add flexion(s) if required
	 * 
	 * @param dict
	 *            the output file
	 * @param userTerms
	 *            the terms to translate
	 * @param lang
	 *            the language
	 * @throws IOException
	 */
	private ArrayList<UserTerm> generateDict(BufferedWriter dict, BufferedWriter dict_inflected,
			ArrayList<UserTerm> userTerms, String lang) throws IOException
	{
		// Only variants built from inflected terms go in here; the caller decides whether they
		// join the type table.
		ArrayList<UserTerm> ltermsAddedByInflection = new ArrayList<UserTerm>();
		try {
			for (UserTerm userTerm : userTerms)
			{
				// Terms whose isEntire() is false are not written at all.
				if (userTerm.isEntire())
				{
					dict.write(userTerm.getForm().replace("\\", "\\\\")); //$NON-NLS-1$
					dict.newLine();
					// Hyphenated forms get a second line with spaces, so "G-wash" is written as
					// both "G-wash" and "G wash".
					if (userTerm.getForm().contains("-"))
					{
						// also write "G wash" for "G-wash"
						dict.write(userTerm.getForm().replace("\\", "\\\\").replace('-', ' '));
						dict.newLine();
					}

					if (userTerm.isInflected())
					{

						nbConceptsWithFlexions++;
						Set<String> flexs = null;
						// Language.valueOf requires lang to match an enum constant name exactly,
						// otherwise IllegalArgumentException is thrown.
						flexs = myVariantTermGenerator.generateVariantTerms(userTerm.getForm(), Language.valueOf(lang));

						if (flexs != null)
						{
							nbFlexions += flexs.size();
							log.info("add flexion(s) for '" + userTerm.getForm() + "': " + flexs.toString());
							for (String flex : flexs)
							{
								if (flex != null)
								{
									dict_inflected.write(flex.replace("\\", "\\\\")); //$NON-NLS-1$
									dict_inflected.newLine();
									// Add the infleted word to type_user_xx
									UserTerm newUserTerm = new UserTerm(flex, userTerm.getTypeName(), userTerm
											.getPoses(), userTerm.getKeyWordAnchor(), false);
									newUserTerm.setTypePriority(userTerm.getTypePriority());
									ltermsAddedByInflection.add(newUserTerm);
									if (flex.contains("-"))
									{
										dict_inflected.write(flex.replace("\\", "\\\\").replace('-', ' '));
										dict_inflected.newLine();
										// A hyphenated variant also adds a spaced twin, both in
										// the inflected dictionary and as an extra term.
										newUserTerm = new UserTerm(flex.replace('-', ' '), userTerm.getTypeName(),
												userTerm.getPoses(), userTerm.getKeyWordAnchor(), false);
										newUserTerm.setTypePriority(userTerm.getTypePriority());
										ltermsAddedByInflection.add(newUserTerm);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (GrouperException e)
		{
			// A GrouperException stops the whole loop and surfaces as an IOException; variants
			// collected so far are not returned.
			throw new IOException(e);
		}

		return ltermsAddedByInflection;
	}

	/**
	 * generate poses dict (for display purpose) of user force concept
	 * @param dict
	 * @param userTerms
	 * @param lang
	 * @throws IOException
	 */
	private void generateDictPoses(BufferedWriter dict, ArrayList<UserTerm> userTerms, String lang) throws IOException
	{
		for (UserTerm userTerm : userTerms)
		{
			// Each line has the form wildcard-form:poses, and inflected variants below reuse the
			// source term's poses.
			dict.write(userTerm.getFormWithWildcard() + ":" + userTerm.getPoses()); //$NON-NLS-1$
			dict.newLine();
			if (userTerm.isInflected())
			{
				Set<String> flexs = null;
				try
				{
					// Unlike generateDict, a GrouperException here only prints a stack trace, and
					// the term's own line is still kept; these variants are not added to the
					// inflection counters.
					flexs = myVariantTermGenerator.generateVariantTerms(userTerm.getForm(), Language.valueOf(lang));
				}
				catch (GrouperException e)
				{
					e.printStackTrace();
				}
				log.info("add flexion(s) for '" + userTerm.getForm() + ":" + userTerm.getPoses() + "':"
						+ (flexs == null ? "null" : flexs.toString()));
				if (flexs != null)
				{
					for (String flex : flexs)
					{
						dict.write(flex + ":" + userTerm.getPoses()); //$NON-NLS-1$
						dict.newLine();
					}
				}
			}
		}
	}

	/**
	 * return all the types declared in spssml
	 * @param bean
	 * @return
	 */
	public static Set<String> getTypesFromSPSSML(SPSSMLRawBean bean)
	{
		// Holds type names rather than ids, so a name declared twice, even in separate types
		// blocks, appears once.
		Set<String> mapTypeIdToType = new HashSet<String>();
		for (Object typesObj : bean.getTypess())
		{
			SPSSMLTypesBean typesBean = (SPSSMLTypesBean) typesObj;
			for (Object typeObj : typesBean.getTypes())
			{
				SPSSMLTypeBean typeBean = (SPSSMLTypeBean) typeObj;
				mapTypeIdToType.add(typeBean.getName());
			}
		}
		return mapTypeIdToType;
	}

	/**
	 * return the UserTerm array found in SPSSMLRawBean bean and according anchoring synth/sem
	 * @param bean
	 * @return
	 */
	public ArrayList<UserTerm> getUserTermsFromSPSSML(SPSSMLRawBean bean, String lang)
	{
		ArrayList<UserTerm> result = new ArrayList<UserTerm>();
		Map<String, SPSSMLTypeBean> mapTypeIdToType = new HashMap<String, SPSSMLTypeBean>();
		Map<String, Integer> mapTypeIdToPriority = new HashMap<String, Integer>();

		// Priority is each type's position across all types blocks in document order, starting at
		// 1; types A and B in one block and C in the next get 1, 2 and 3.
		int priority = 1;
		for (Object typesObj : bean.getTypess())
		{
			SPSSMLTypesBean typesBean = (SPSSMLTypesBean) typesObj;
			for (Object typeObj : typesBean.getTypes())
			{
				SPSSMLTypeBean typeBean = (SPSSMLTypeBean) typeObj;
				mapTypeIdToType.put(typeBean.getId(), typeBean);
				mapTypeIdToPriority.put(typeBean.getId(), priority);
				priority++;
			}
		}
		for (Object textServiceObj : bean.getTextServices())
		{
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			// get only dicts for Extractor user terms
			if (textServiceBean.getName().equalsIgnoreCase("Extractor"))
			{
				for (Object lexGroupObj : textServiceBean.getLexGroups())
				{
					SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean) lexGroupObj;
					if (lexGroupBean.getRole().equalsIgnoreCase("TYPE_TERM"))
					{

						SPSSMLTypeBean typeBean = mapTypeIdToType.get(lexGroupBean.getType());

						// A lex group whose type id matches no declared type keeps priority 999
						// and the type name Unknown.
						Integer typePriority = 999; // Unknown
						if (typeBean != null)
						{
							typePriority = mapTypeIdToPriority.get(lexGroupBean.getType());
						}

						for (Object termObj : lexGroupBean.getTms())
						{
							SPSSMLTermBean termBean = (SPSSMLTermBean) termObj;
							// Anchor, poses and inflected flag each fall back to the type's own
							// value when the term leaves them null.
							String sanchor = termBean.getKeyWordAnchor();
							if (sanchor == null && typeBean != null)
							{
								sanchor = typeBean.getKeyWordAnchor();
							}
							String poses = termBean.getPoses();
							if (poses == null && typeBean != null)
							{
								poses = typeBean.getPoses();
							}
							String sinflected = termBean.getInflected();
							if (sinflected == null && typeBean != null)
							{
								sinflected = typeBean.getInflected();
							}
							boolean inflected = false;
							// Only the value "1", in any case, marks a term as inflected; any
							// other value or null leaves it false.
							if (sinflected != null && sinflected.equalsIgnoreCase("1")) //$NON-NLS-1$
							{
								inflected = true;
							}
							String typeName = "Unknown";
							if (typeBean != null)
							{
								typeName = typeBean.getName();
							}
							UserTerm nUserTerm = new UserTerm(termBean.getF(), typeName, typePriority, poses, sanchor,
									inflected);
							result.add(nUserTerm);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * return the POS array found in SPSSMLRawBean bean
	 *
	 * @param bean
	 * @return
	 */
	public ArrayList<UserTerm> getPosesTermsFromSPSSML(SPSSMLRawBean bean, String lang)
	{
		ArrayList<UserTerm> result = new ArrayList<UserTerm>();
		// The document's main language, used for PoS lex groups that name no language.
		String mainLang = bean.getLang();
		for (Object textServiceObj : bean.getTextServices())
		{
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			// get only dicts for Extractor user terms
			if (textServiceBean.getName().equalsIgnoreCase("Extractor"))
			{
				for (Object lexGroupObj : textServiceBean.getLexGroups())
				{
					SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean) lexGroupObj;
					// A PoS group counts when its language equals lang, or when it has an empty
					// language and the document's main language equals lang; with lang fr, a group
					// with an empty language is taken only if the main language is fr.
					if ((lexGroupBean.getRole().equalsIgnoreCase("PoS"))
							&& (lexGroupBean.getLang().equalsIgnoreCase(lang) || // dict in the same lang
									(lexGroupBean.getLang().equalsIgnoreCase("") && (mainLang.equalsIgnoreCase(lang))))) // may
																														// lang'!='dict-lang:
																														// in
																														// Multi
																														// main
																														// language
																														// case
					{
						for (Object termObj : lexGroupBean.getTms())
						{
							SPSSMLTermBean termBean = (SPSSMLTermBean) termObj;
							String poses = termBean.getPoses();
							String sinflected = termBean.getInflected();
							boolean inflected = false;
							if (sinflected != null && sinflected.equalsIgnoreCase("1"))
							{
								inflected = true;
							}
							// PoS terms carry no type name and no anchor, only form, poses and the
							// inflected flag.
							UserTerm nUserTerm = new UserTerm(termBean.getF(), null, poses, null, inflected);
							result.add(nUserTerm);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * test if a call to translateFromSPSSML is required or not
	 */
	public boolean isGenerateAqlRequired(SPSSMLRawBean deltaBean, String lang)
	{
		// check there is no user terms (will generate concept_user_xx)
		ArrayList<UserTerm> userTerms = getUserTermsFromSPSSML(deltaBean, lang);
		// Checks are made in order user terms, PoS terms, declared types, returning true at the
		// first non-empty one; false means the bean holds none of the three.
		if (!userTerms.isEmpty())
		{
			return true;
		}
		// check there is no pos terms (will generate concept_user_poses_xx dict)
		ArrayList<UserTerm> posesTerms = getPosesTermsFromSPSSML(deltaBean, lang);
		if (!posesTerms.isEmpty())
		{
			return true;
		}
		// check there is no types (will generate type_xx)
		Set<String> types = getTypesFromSPSSML(deltaBean);
		if (!types.isEmpty())
		{
			return true;
		}
		return false;
	}

}
