/*
 * Converts text-analytics resources (language and type dictionaries, or an SPSSML document) into
 * AQL module source files under outputDir/textAnalytics/src, choosing one of three command-line
 * modes. main reads flag/value pairs into locals and the static language arrays, then calls
 * convertDicts, convertSPSSML or finalize. The convertSPSSML overloads pass path, stream and bean
 * inputs down to the bean-plus-delta version. That version copies embedded AQL templates for each
 * language, rewrites their placeholder markers, hands dictionary and pattern work to manager
 * classes, and collects the names of modules that need recompiling. The static helpers take line
 * lists and return new lists, and saveAqlInFile writes them out as UTF-8.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.ibm.spss.spssml.ExtractionSettingsHelper;
import com.ibm.spss.textanalytics.utils.FileContentProvider;
import com.ibm.spss.textanalytics.utils.FileUtils;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLParametersBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.log4j.Logger;

public class SPSSToAQLConverter
{
	private final static Logger log = Logger.getLogger(SPSSToAQLConverter.class);
	/**
	 * Prints the usage text to standard output; main calls it for -help or any unrecognised flag
	 * and then returns without converting.
	 */
	private static void showHelp()
	{	
		String usage = "";
		usage += "Usage: SPSSToAQLConverter -mode [dict|[spssml]|final] [convert_options]\n";
		usage += "\t               (to convert TA resources into AQL modules)\n";
		usage += "\n";
		usage += "with -mode [dict|[spssml]|final]:\n";
		usage += "             set the step of conversion to perform\n";
		usage += "             dict   = first step to generate AQL modules from language + type dictionaries\n";
		usage += "             spssml = second step to generate AQL module from input SPSSML\n";
		usage += "             final  = third step to finalize main modules regarding languages taken into account during previous steps\n";
		usage += "where convert_options includes:\n";
		usage += "       -lang <list of language ids separated by ,> or all\n";
		usage += "             set the list of languge to take into account during conversion\n";
		usage += "       -input <path of the input TA resources to convert>\n";
		usage += "             if -mode dict, path must point to the directory having TA languages + type dictionaries\n";
		usage += "             if -mode spssml, path must point to the file having the input SPSSML to convert\n";
		usage += "       -typing udf|equal\n";
		usage += "             set the function use to perform typing\n";
		usage += "             if udf then use the User Defined Function that types using TA needs (based on Anchors)\n";
		usage += "             but this is a very slow performance (built in function requested to SystemT)\n";
		usage += "             if equal then use a simple compare function to type concepts (not based on Anchors)\n";
		usage += "       -pospatternsep all|hyphen|apos|blank\n";
		usage += "             set the optional separators accepted between 'Part Of Speeches' in 'Part Of Speech Patterns'\n";
		usage += "             apos = 's and ' (in addition to blank)\n";
		usage += "             hyphen = - (in addition to blank)\n";
		usage += "             all = hyphen + apos (in addition to blank)\n";
		usage += "       -outputdir <path of the conversion output directory >\n";
		System.out.println(usage);
	}

	/**
	 * Flat array of alternating language id and dictionary file name; main folds each pair into
	 * mLangToDictFile, so index 0 "nl" maps to index 1 "dutch.txt", and the length must stay even
	 * or the pair loop reads past the end.
	 */
	static String [] dict_files = {"nl", "dutch.txt", "en", "english.txt", "fr", "french.txt", "de", "german.txt", "it", "italian.txt", "pt", "portuguese.txt", "es", "spanish.txt"};
	/**
	 * Languages handled by convertDicts; main replaces them when -lang is given with anything
	 * other than "all".
	 */
	static String [] base_langs = {"nl", "en", "fr", "de", "it", "es", "pt"};
	/**
	 * Languages handled by the spssml, index and final modes; -lang replaces it together with
	 * base_langs.
	 */
	static String [] spssml_langs = {"nl", "en", "fr", "de", "it", "es", "pt"};
	/**
	 * Language id to dictionary file name, filled only by main, so convertDicts depends on main
	 * having run first.
	 */
	static Map<String,String> mLangToDictFile = new HashMap<String, String>();

    public static void main( String[] args )
    {   
    	// Step of two walks the id/file pairs of dict_files.
    	for (int i=0; i<dict_files.length; i+=2)
    		mLangToDictFile.put(dict_files[i], dict_files[i+1]);
    	
    	System.out.println("SPSS TA Extractor Prototype for v17 - Converter Module Started (type -help for details).");
    	System.out.println("");
    	System.out.println("started");
        // Defaults used when the matching flag is absent: SPSSML mode, input extract_input.xml,
        // output to the working directory, and no settings merge or merge output.
        String inputFilePath="extract_input.xml";
        String xtrSettingsPath = null;
        String outputDir=".";
        String mode="spssml";
        String outputmerge= null;
        // Arguments are read as flag/value pairs, so every flag except -help needs a following
        // value; a trailing flag without one makes args[i+1] throw ArrayIndexOutOfBoundsException.
        for (int i=0; i<args.length; i=i+2) {
			if (args[i].equalsIgnoreCase("-help")) { showHelp(); return; }
			if (args[i].equalsIgnoreCase("-input"))
	            inputFilePath = args[i+1];
			else if (args[i].equalsIgnoreCase("-xtrsettings"))
				xtrSettingsPath = args[i+1];
			else if (args[i].equalsIgnoreCase("-outputdir"))
	            outputDir = args[i+1];
	        else if (args[i].equalsIgnoreCase("-mode"))
	            mode = args[i+1];
	        else if (args[i].equalsIgnoreCase("-lang"))
	        {
	        	// "all" keeps the built-in seven languages; otherwise the comma list replaces both
	        	// arrays, e.g. "en,fr" gives {"en","fr"}, and each array comes from its own split.
	        	if (!args[i+1].equalsIgnoreCase("all"))
	        	{
	        		spssml_langs = args[i+1].split(",");
		            base_langs = args[i+1].split(",");
	        	}
	        }
			else if (args[i].equalsIgnoreCase("-outputmerge"))
			{
				outputmerge=  args[i+1];
			}
			else { showHelp(); return;}
        }
        
        SPSSToAQLConverter myConverter = new SPSSToAQLConverter();
        Date start = new Date();
        try
        {
        	// "index" is handled exactly like "spssml"; any other mode value does nothing, yet the
        	// completion time is still printed.
        	if (mode.equalsIgnoreCase("dict"))
        	{
        		myConverter.convertDicts(inputFilePath, outputDir);
        	}
        	else if (mode.equalsIgnoreCase("spssml") || mode.equalsIgnoreCase("index"))
        	{
				InputStream spssmlInputStream = null;
				// With -xtrsettings, the extractor parameters taken from that SPSSML replace those
				// of the input's service extractor, and the merged document is serialised and fed
				// to the converter in place of the input file.
				if (xtrSettingsPath != null && !xtrSettingsPath.isEmpty()) {
					System.out.println("Merging Xtr Settings into SPSSML...");
					InputStream xtrSettingsSpssmlStream = new FileInputStream(xtrSettingsPath);
					SPSSMLRawBean xtrSettingsBean = SPSSMLUtils.loadSPSSML(new BOMInputStream(xtrSettingsSpssmlStream));
					List<SPSSMLParametersBean> xtrParameters = SPSSMLUtils.getExtractorParameters(xtrSettingsBean);
					
					FileInputStream spssmlStream = new FileInputStream(inputFilePath);
					SPSSMLRawBean spssmlBean = SPSSMLUtils.loadSPSSML(new BOMInputStream(spssmlStream));
					SPSSMLTextServiceBean serviceExtractor = SPSSMLUtils.getServiceExtractor(spssmlBean);
					serviceExtractor.setParameterss(xtrParameters);
					StringBuffer spssmlStringBuffer = new StringBuffer();
					spssmlBean.write(spssmlStringBuffer);
					
					// Encoded as UTF-8 because convertSPSSML decodes its stream as UTF-8.
					spssmlInputStream = new ByteArrayInputStream(spssmlStringBuffer.toString().getBytes("UTF-8"));
					xtrSettingsSpssmlStream.close();
					spssmlStream.close();

					// Optionally saves a copy of the merged SPSSML, UTF-8 encoded, to the
					// -outputmerge path.
					if(outputmerge != null) {
						File file = new File(outputmerge);
						FileOutputStream foutputStream = new FileOutputStream(file);
						if(!file.exists())
							file.createNewFile();
						foutputStream.write(spssmlStringBuffer.toString().getBytes("UTF-8"));
						foutputStream.flush();
						foutputStream.close();
					}

				}
				else
					spssmlInputStream = new FileInputStream(inputFilePath);
				// The command-line path always enables typing; other settings keep
				// ConverterSettings defaults.
				ConverterSettings settings = new ConverterSettings();
				settings.setLanguages(spssml_langs);
				settings.setTypingEnabled(true);
        		myConverter.convertSPSSML(spssmlInputStream, outputDir, settings);
        	}
        	else if (mode.equalsIgnoreCase("final"))
        		finalize(spssml_langs,outputDir);
        }        
        catch (IOException e) { e.printStackTrace();}
        catch (ConverterException e) { e.printStackTrace();}
		catch (SPSSMLHelperException e) { e.printStackTrace();}
        // Printed even when one of the exceptions above was caught and only its stack trace
        // printed.
        System.out.println("Conversion completed in: " + TimeUtil.getElapsedTime(start));
    }    
    
    /**
     * Copies the shared tokens module, then builds dictionaries and a POS module for each base
     * language from the dictionary file named in mLangToDictFile. It then generates type
     * dictionaries across all languages and copies four per-language templates with <lang> filled
     * in. IOException from loading templates is passed to the caller.
     */
    public void convertDicts(String inputFilePath, String outputDir) throws IOException
    {
		List<String> aqltokens = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/lw_tokens.aql");
    	saveAqlInFile(aqltokens,outputDir+"/textAnalytics/src/lw_tokens/lw_tokens.aql");


		for(String lang : base_langs)
    	{    
    		// One map per language, shared by generateDictsBase and generateModuleDicBasePos.
    		Map<String, List<String>> posToRegexpEntries = new HashMap<String, List<String>>(); 		
    		// With input "res" and language "fr" the path is "res/french.txt"; a language absent
    		// from the map gives "res/null".
    		Set<String> lLangDictPoses = LangDicsManager.generateDictsBase((inputFilePath +  "/" + mLangToDictFile.get(lang)), lang, outputDir, posToRegexpEntries);
    		LangDicsManager.savePosesFromLangDicts(lLangDictPoses,lang,outputDir);
    		LangDicsManager.generateModuleDicBasePos(lLangDictPoses, lang, outputDir, posToRegexpEntries);
    	}
		TypeDictsManager myDictsTypesManager = new TypeDictsManager();
		myDictsTypesManager.generateAql(inputFilePath,outputDir,base_langs);
		
	    for(String lang : base_langs)
	    {
			List<String> aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/sentence.aql");
	    	// With outputDir "out" and language "en" this writes
	    	// out/textAnalytics/src/sentence_en/sentence_en.aql; the other three templates follow
	    	// the same module-folder pattern.
	    	saveAqlInFile(substituteLang(aql,lang),outputDir +"/textAnalytics/src/sentence_"+lang+"/sentence_" + lang + ".aql");		
	    	aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/abbrev.aql");
	    	saveAqlInFile(substituteLang(aql,lang),outputDir +"/textAnalytics/src/abbrev_"+lang+"/abbrev_" + lang + ".aql");
			aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/pos_base_u.aql");
			saveAqlInFile(substituteLang(aql,lang), outputDir +"/textAnalytics/src/pos_base_"+lang+"/pos_base_u_" + lang + ".aql");
			aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/doc.aql");
			saveAqlInFile(substituteLang(aql,lang), outputDir +"/textAnalytics/src/doc_"+lang+"/doc_" + lang + ".aql");

		}
    }
    
	
	/**
	 * Opens the file and wraps a missing file in ConverterException so callers see one exception
	 * type.
	 */
	public List<String> convertSPSSML (String inputFilePath, String outputDir, ConverterSettings settings) throws ConverterException
	{
		try
		{
			return convertSPSSML(new FileInputStream(inputFilePath), outputDir, settings);
		}
		catch (FileNotFoundException e)
		{
			throw new ConverterException(e);
		}
	}

	public List<String> convertSPSSML (InputStream inputStream, String outputDir, ConverterSettings settings) throws ConverterException
	{
		try
		{
			// BOMInputStream drops a leading byte-order mark before decoding as UTF-8, so the XML
			// reader starts at the real content.
			Reader stream = new BufferedReader(new InputStreamReader(new BOMInputStream(inputStream), "UTF-8"));
			SPSSMLRawBean bean = new SPSSMLRawBean();
			SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
			xercesReader.readSPSSML(stream, bean);
			return convertSPSSML(bean, outputDir, settings);
		}
		catch (SPSSMLHelperException e)
		{
			throw new ConverterException(e);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new ConverterException(e);
		}
	}
     
    /**
     * A null delta makes every "deltaBean == null ||" test in the full overload true, so every
     * part is regenerated.
     */
    public List<String> convertSPSSML (SPSSMLRawBean bean, String outputDir, ConverterSettings converterSettings) throws ConverterException
    {
		SPSSMLRawBean deltaBean = null;
		return convertSPSSML(bean, outputDir, converterSettings, deltaBean);
	}

	/**
	 * Converts the bean for each configured language and returns the module-name prefixes (and,
	 * for TLA deltas, pattern names) that need recompiling. The result comes from a set, so
	 * duplicates collapse and order is not kept. With a delta, each manager's
	 * isGenerateAqlRequired decides whether its part is rebuilt. The uppercase, tla, excludes and
	 * pos_m templates are written only when their file is absent, so existing copies are kept. The
	 * set is shared across languages, so a prefix added for one language also affects the checks
	 * made for later ones.
	 */
	public List<String> convertSPSSML (SPSSMLRawBean bean, String outputDir, ConverterSettings converterSettings, SPSSMLRawBean deltaBean) throws ConverterException
    {
		Set<String> listModulesToCompil = new HashSet<String>();
		try
    	{	
	    	for(String lang : converterSettings.getLanguages())
	    	{	            
				AbbreviationsManager myAbbreviationsManager = new AbbreviationsManager();
				if (deltaBean == null || myAbbreviationsManager.isGenerateAqlRequired(deltaBean, lang))
					myAbbreviationsManager.generateDictFromSPSSML(bean, lang, outputDir);
			}

			for(String lang : converterSettings.getLanguages())
			{
				List<String> aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/pos_u.aql");
				// pos_u is only rewritten when the Normalization setting changed; otherwise the
				// existing file stays as it is.
				if (converterSettings.hasChanged(ExtractionSettingsHelper.ParamName.Normalization)) {
					if (converterSettings.isAccomodatePunctuationError()) {
						System.out.println("Enabling AccomodatePunctuationError for lang=" + lang + ".");
						log.info("Enabling AccomodatePunctuationError for lang=" + lang + ".");
						aql = enableAccomodatePunctuationError(aql);
					} else {
						System.out.println("Disabling AccomodatePunctuationError for lang=" + lang + ".");
						log.info("Disabling AccomodatePunctuationError for lang=" + lang + ".");
						aql = disableAccomodatePunctuationError(aql);
					}
					saveAqlInFile(substituteLang(aql,lang), outputDir +"/textAnalytics/src/pos_"+lang+"/pos_u_"+lang+".aql");
				}
				// Write-once templates: created on first conversion and left untouched afterwards.
				String aqlPath = outputDir + "/textAnalytics/src/pos_" + lang + "/pos_uppercase_" + lang + ".aql";
				File aqlFile = new File(aqlPath);
				if(!aqlFile.exists()) {
					aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/pos_uppercase.aql");
					saveAqlInFile(substituteLang(aql, lang), aqlPath);
				}
				aqlPath = outputDir + "/textAnalytics/src/pospatterns_" + lang + "/uppercase_pospattern_" + lang + ".aql";
				aqlFile = new File(aqlPath);
				if(!aqlFile.exists()) {
					aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/uppercase_pospattern.aql");
					saveAqlInFile(substituteLang(aql, lang), aqlPath);
				}

				aqlPath = outputDir + "/textAnalytics/src/tla_pattern_base_" + lang + "/tla_" + lang + ".aql";
				aqlFile = new File(aqlPath);
				if(!aqlFile.exists()) {
					aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/tla.aql");
					saveAqlInFile(substituteLang(aql, lang), aqlPath);
				}

				ExcludeDictsManager myExcludeDictsManager = new ExcludeDictsManager();
				// Stays empty when excludes need no regeneration; the substitution below then
				// recomputes it from the bean anyway.
				String excludeRegex = "";
				if (deltaBean == null || myExcludeDictsManager.isGenerateAqlRequired(deltaBean, lang)) {
					listModulesToCompil.add("concepts_");
					myExcludeDictsManager.generateDictFromSPSSML(bean, lang, outputDir);
					myExcludeDictsManager.generateCsvFromSPSSML(bean, lang, outputDir);
					excludeRegex = myExcludeDictsManager.getExcludesForMatchRegexFromSPSSML(bean, lang);
				}
				aqlPath = outputDir + "/textAnalytics/src/concepts_" + lang + "/concepts_" + lang + ".aql";
				aqlFile = new File(aqlPath);
				// The concepts template is reloaded for each language so markers replaced for one
				// language do not carry over.
				aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/concepts.aql");
				if (converterSettings.isTypingEnabled()) {
					System.out.println("Enabling typing for lang=" + lang + ".");
					log.info("Enabling typing for lang=" + lang + ".");
					aql = enableTyping(aql);
				} else {
					System.out.println("Disabling typing for lang=" + lang + ".");
					log.info("Disabling typing for lang=" + lang + ".");
					aql = disableTyping(aql);
				}
				UserTermsManager myUserTermManager = new UserTermsManager();
				// Stays empty unless user terms must be regenerated, so translateFromSPSSML below
				// may receive an empty list when only TLA patterns changed.
				ArrayList<UserTerm> userTerms = new ArrayList<UserTerm>();
				if (deltaBean == null || myUserTermManager.isGenerateAqlRequired(deltaBean, lang)) {
					userTerms =  myUserTermManager.getUserTermsFromSPSSML(bean, lang);
				}
				// A missing concepts file or a non-empty exclude regex forces the concepts module
				// to be rewritten and recompiled.
				if(!aqlFile.exists() || !excludeRegex.isEmpty()){
					listModulesToCompil.add("concepts_");
				}
				aql = substituteExcludeRegex(aql, excludeRegex.isEmpty() ? myExcludeDictsManager.getExcludesForMatchRegexFromSPSSML(bean, lang) : excludeRegex);
				// The concepts file is written only when concepts_ is queued, by this language or
				// an earlier one, or when the ExtractNonLingEntities setting changed.
				if (listModulesToCompil.contains("concepts_") || converterSettings.hasChanged(ExtractionSettingsHelper.ParamName.ExtractNonLingEntities)) {
					listModulesToCompil.add("concepts_");
					if (converterSettings.isExtractNonLing()) {
						System.out.println("Enabling NonLinguisticEntities matching for lang=" + lang + ".");
						log.info("Enabling NonLinguisticEntities matching for lang=" + lang + ".");
						aql = enableNonLing(aql);
					} else {
						System.out.println("Disabling NonLinguisticEntities matching for lang=" + lang + ".");
						log.info("Disabling NonLinguisticEntities matching for lang=" + lang + ".");
						aql = disableNonLing(aql);
					}
					saveAqlInFile(
							substituteLang(aql, lang),
							outputDir + "/textAnalytics/src/concepts_" + lang + "/concepts_" + lang + ".aql");
				}
				String excludePath = outputDir + "/textAnalytics/src/excludes_" + lang + "/excludes_" + lang + ".aql";
				File aqlFileExcludes = new File(excludePath);
				if(!aqlFileExcludes.exists()) {
					aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/excludes.aql");
					saveAqlInFile(substituteLang(aql, lang), excludePath);
				}
				String posmPath = outputDir + "/textAnalytics/src/pos_" + lang + "/pos_m_" + lang + ".aql";
				File aqlFilePosM = new File(posmPath);
				if(!aqlFilePosM.exists()) {
					aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/pos_m.aql");
					saveAqlInFile(substituteLang(aql, lang), posmPath);
				}

				TlaPatternManager userTermsTlaPatternManager = new TlaPatternManager();
				// && binds tighter than ||, so this reads: no delta, or user terms changed, or
				// (TLA conversion on and TLA patterns changed); short-circuiting means the TLA
				// check only runs with a non-null delta.
				if (deltaBean == null || myUserTermManager.isGenerateAqlRequired(deltaBean, lang)
						|| converterSettings.isConvertTLA() && userTermsTlaPatternManager.isGenerateAqlRequired(deltaBean, lang))
				{		
					if (deltaBean == null || myUserTermManager.isGenerateAqlRequired(deltaBean, lang))
					{
						listModulesToCompil.add("pos_");
						listModulesToCompil.add("type_user_");
					}
					if (deltaBean == null || (converterSettings.isConvertTLA()  && userTermsTlaPatternManager.isGenerateAqlRequired(deltaBean, lang))) {
						listModulesToCompil.add("tla_");
						listModulesToCompil.add("tla_pattern_base_");
					}
					myUserTermManager.translateFromSPSSML(bean, userTerms, lang, outputDir);
				}

				NonLingEntitiesManager myNonLingEntitiesManager = new NonLingEntitiesManager();
				PartOfSpeechPatternsManager myPoSPatternManager = new PartOfSpeechPatternsManager();
				Set<String> posesUsedByPatterns = new HashSet<String> ();
				if (deltaBean == null || myNonLingEntitiesManager.isGenerateAqlRequired(deltaBean, lang)
						|| myPoSPatternManager.isGenerateAqlRequired(deltaBean, lang)
						|| myUserTermManager.isGenerateAqlRequired(deltaBean, lang))
				{
					// Collects the POS tags the patterns use; for a full conversion or a non-empty
					// result the fixed base tags below are added, while a delta with no pattern
					// tags leaves the set empty.
					posesUsedByPatterns = myPoSPatternManager.getPosesUsedByPatterns(bean, lang);
					if (deltaBean == null || !posesUsedByPatterns.isEmpty())
					{
						posesUsedByPatterns.add("n");
						posesUsedByPatterns.add("s");
						posesUsedByPatterns.add("all_compound");
						posesUsedByPatterns.add("s_compound");
						posesUsedByPatterns.add("all");
						posesUsedByPatterns.add("all_hyphen");
					}
				}
				// This map is new and empty here, so the forced-dictionary branch effectively runs
				// only when patterns use some POS tag.
				Map<String, List<String>> posToRegexpEntries = new HashMap<String, List<String>>();
				Set<String> lForcedPoses = new HashSet<String>();
				if (!posToRegexpEntries.isEmpty() || !posesUsedByPatterns.isEmpty())
				{
					// Deletes the old forced dictionaries for this language before regenerating
					// them from temp/forced_definition_<lang>.txt.
					String external_forced_dicts = outputDir + "/textAnalytics/externalDicts/pos_forced_" + lang;
					FileUtils.deletePath(external_forced_dicts, true);
					lForcedPoses = LangDicsManager.generateDictsForced(outputDir + "/temp/forced_definition_" + lang + ".txt", lang, outputDir, posToRegexpEntries, posesUsedByPatterns);
				}

				Set<String> lLangDictPoses = LangDicsManager.getPosesFromLangDicts(outputDir, lang);
				// Keeps only the dictionary tags the patterns use; with an empty pattern set both
				// tag sets become empty and no forced AQL is produced.
				lLangDictPoses.retainAll(posesUsedByPatterns);

				lForcedPoses.retainAll(posesUsedByPatterns);
				if(!lForcedPoses.isEmpty()){
					listModulesToCompil.add("pos_base_and_forced_");
					listModulesToCompil.add("pos_forced_");
					LangDicsManager.generateAql(lLangDictPoses, lForcedPoses, lang, outputDir, posToRegexpEntries);
				}

				// The union of dictionary and forced tags is what the non-linguistic entity
				// generator may reference.
				lLangDictPoses.addAll(lForcedPoses);
				// Non-linguistic entities are also rebuilt whenever pos_ was queued, i.e. whenever
				// user terms changed.
				if (deltaBean == null || myNonLingEntitiesManager.isGenerateAqlRequired(deltaBean, lang) || listModulesToCompil.contains("pos_"))
				{
					listModulesToCompil.add("nonling_");
					myNonLingEntitiesManager.generateAqlFromSPSSML(bean, lang, outputDir, lLangDictPoses);
				}

				lLangDictPoses.addAll(lForcedPoses);
				// The valid tag set must be given to the pattern manager before
				// generateAqlFromSPSSML below.
				myPoSPatternManager.setValidPoses(lLangDictPoses);
				if (deltaBean == null || myPoSPatternManager.isGenerateAqlRequired(deltaBean, lang))
				{
					listModulesToCompil.add("pospatterns_");
					myPoSPatternManager.generateAqlFromSPSSML(bean, lang, outputDir, converterSettings);
				}

				if (converterSettings.isConvertTLA()) {
					TlaMacroManager myTlaMacroManager = new TlaMacroManager();
					if (deltaBean == null || myTlaMacroManager.isGenerateAqlRequired(deltaBean, lang))
					{
						listModulesToCompil.add("tla_pattern_base_");
						myTlaMacroManager.generateAqlFromSPSSML(bean, lang, outputDir);
					}
					TlaPatternManager myTlaPatternManager = new TlaPatternManager();
					if (deltaBean == null || myTlaPatternManager.isGenerateAqlRequired(deltaBean, lang))
					{
						listModulesToCompil.add("tla_");
						List<String> lpatternsToCompile = new ArrayList<String>();
						// With a delta, added or modified TLA pattern names go into the returned
						// set. A pattern reported invalid after generation is dropped first, e.g.
						// modified {p1,p2} with invalid {p2} adds only p1.
						if (deltaBean != null) {
							lpatternsToCompile = myTlaPatternManager.getAddedOrModifiedPatterns(deltaBean, lang);
						}
						List<String> invalidPatterns = myTlaPatternManager.generateAqlFromSPSSML(bean, lang, outputDir);
						if (deltaBean != null) {
							for (String invalidPattern : invalidPatterns) {
								for (String patternToCompile : lpatternsToCompile) {
									if (patternToCompile.equals(invalidPattern)) {
										// Breaking right after the removal stops the for-each from
										// continuing over the list it just changed.
										lpatternsToCompile.remove(patternToCompile);
										break;
									}
								}
							}
							listModulesToCompil.addAll(lpatternsToCompile);
						}
					}
				}
			}
			// Runs once after every language has been processed, so the final modules see all
			// per-language output.
			finalize(converterSettings.getLanguages(), outputDir);
		}
		catch (IOException e) { throw new ConverterException(e);}
		return new ArrayList<String>(listModulesToCompil);
    }
	    

    /**
     * Generates the cross-language concepts, TLA and non-linguistic modules, in that order, for
     * the given languages; an IOException stops the remaining steps and reaches the caller.
     */
    private static void finalize(String [] langs, String outputDir) throws IOException
	{
		FinalConceptsManager myFinalConceptsManager = new FinalConceptsManager(); 
		myFinalConceptsManager.generateAql(langs, outputDir);	
		
		FinalTlasManager myFinalTlasManager = new FinalTlasManager(); 
		myFinalTlasManager.generateAql(langs, outputDir);

		FinalNonLingsManager myFinalNonLingManager = new FinalNonLingsManager();
		myFinalNonLingManager.generateAql(langs, outputDir);
	}	
    
	/**
	 * Creates the parent directories, then writes each line followed by the platform line
	 * separator as UTF-8, replacing any existing file. I/O errors are only printed, so callers
	 * cannot tell that a write failed. The path needs a directory part, since getParent returns
	 * null for a bare file name.
	 */
	public static void saveAqlInFile(List<String> aql, String path)
	{
		File file = new File(path);
        File parent = new File(file.getParent());
        parent.mkdirs();   
        BufferedWriter fw;
		try
		{
			fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
			for(String line : aql)
			{
				fw.write(line);
				fw.newLine();
			}	
			fw.close();
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}	
	}	
	/**
	 * Returns a new list with every "<lang>" marker replaced, e.g. "output view X_<lang>;" with
	 * "en" becomes "output view X_en;"; the input list is left unchanged.
	 */
	public static List<String> substituteLang(List<String> aql, String lang)
	{
		List<String> result = new ArrayList<String>();
		for(String line : aql)
		{
			line = line.replaceAll("<lang>", lang);
			result.add(line);
		}
		return result;
	}
	/**
	 * The regex is passed as a replaceAll replacement string, in which backslashes and dollar
	 * signs have special meaning.
	 */
	private static List<String> substituteExcludeRegex(List<String> aql, String regex)
	{
		List<String> result = new ArrayList<String>();
		for(String line : aql)
		{
			line = line.replaceAll("<excludes_regex_list>", regex);
			result.add(line);
		}
		return result;
	}

	/**
	 * Lines marked <typing_enabled> become active and lines marked <typing_disabled> get a "--"
	 * prefix, which comments them out in AQL; disableTyping does the reverse.
	 */
	private static List<String> enableTyping(List<String> aql)
	{
		List<String> result = new ArrayList<String>();
		for(String line : aql)
		{
			line = line.replaceAll("<typing_enabled>", "");
			line = line.replaceAll("<typing_disabled>", "--");
			result.add(line);
		}
		return result;
	}
	private static List<String> disableTyping(List<String> aql)
	{
		List<String> result = new ArrayList<String>();
		for(String line : aql)
		{
			line = line.replaceAll("<typing_enabled>", "--");
			line = line.replaceAll("<typing_disabled>", "");
			result.add(line);
		}
		return result;
	}

	/**
	 * Removing the single marker leaves the non-linguistic lines active; disableNonLing turns the
	 * same marker into "--" to comment them out.
	 */
	private static List<String> enableNonLing(List<String> aql)
	{
		List<String> result = new ArrayList<String>();
		for(String line : aql)
		{
			line = line.replaceAll("<enable_nonling>", "");
			result.add(line);
		}
		return result;
	}
	private static List<String> disableNonLing(List<String> aql)
	{
		List<String> result = new ArrayList<String>();
		for(String line : aql)
		{
			line = line.replaceAll("<enable_nonling>", "--");
			result.add(line);
		}
		return result;
	}
	/**
	 * The marker is named for disabling: enabling the punctuation-error handling comments out
	 * lines marked <disable_accomodatePunctuationError>, and disabling leaves those lines active.
	 */
	private static List<String> enableAccomodatePunctuationError(List<String> aql)
	{
		List<String> result = new ArrayList<String>();
		for(String line : aql)
		{
			line = line.replaceAll("<disable_accomodatePunctuationError>", "--");
			result.add(line);
		}
		return result;
	}
	private static List<String> disableAccomodatePunctuationError(List<String> aql)
	{
		List<String> result = new ArrayList<String>();
		for(String line : aql)
		{
			line = line.replaceAll("<disable_accomodatePunctuationError>", "");
			result.add(line);
		}
		return result;
	}
}
