/*
 * Drives the conversion of an SPSSML resource into AQL modules and dictionary files under
 * outputDir, one language at a time. main parses flag/value pairs, builds a converter with the
 * punctuation setting and calls the file overload, which opens the file and parses it into a bean.
 * The bean overload decides once whether TLA output is needed, runs the per-language managers in a
 * fixed order and then calls finalize to write the cross-language final views. Small helpers read
 * settings from the EXTRACTOR text service parameters or scan the serialized bean.
 */
package com.ibm.spss.textanalytics.indexing.spsstoaqlconverter;

import com.ibm.spss.textanalytics.spsstoaqlconverter.AbbreviationsManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterException;
import com.ibm.spss.textanalytics.spsstoaqlconverter.FinalConceptsManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.FinalTlasManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.SPSSToAQLConverter;
import com.ibm.spss.textanalytics.spsstoaqlconverter.TlaMacroManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.TlaPatternManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.UserTermsManager;
import com.ibm.spss.textanalytics.utils.FileContentProvider;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLParamBean;
import com.qualara.rosetta.spssml.SPSSMLParametersBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.input.BOMInputStream;

/* this is the main class to execute for converting 
 * SPSSML content to indexing AQL output modules
 */
public class SPSSIndexingToAQLConverter {
    // supported languages in SPSS ML
	static String[] spssml_langs={"nl","en","fr","de","it","es","pt"};
	/**
	 * This flag is passed to every LeadFollowTermsManager call; true omits the punctuation where
	 * clause in the final concepts view.
	 */
	private boolean bFixPunctuation=false;
	
	
	private static void showHelp()
	{
		String usage="";
		usage+="Usage: SPSSIndexingToAQLConverter [convert_options]\n";
		usage+="\t               (to convert TA resources into AQL modules)\n";
		usage+="\n";
		usage+="where convert_options includes:\n";
		usage+="       -input <path of the input SPSSML resources to convert>\n";
		usage+="       -lang <list of language ids separated by ,> or all\n";
		usage+="             set the list of languge to take into account during conversion\n";
		
        System.out.println(usage);
	}
	
	public static void main(String[] args)
	{
		System.out.println("SPSS TA Indexing Prototype for v18 - Indexing Converter Module Started (type -help for details).");
		System.out.println("");
		System.out.println("started");
		// the spssml file
		String inputFilePath="inputSpssml.xml";
		// the place where the AQL/dict modules will be generated
		String outputDir=".";
		boolean bFixPunctuation=false;
		
		// Arguments are read as flag/value pairs, so every flag except -help must be followed by a
		// value; unknown flags are skipped together with their value.
		for(int i=0;i<args.length;i+=2)
		{
			if (args[i].equalsIgnoreCase("-help"))
			{
				showHelp();
				return;
			}
			else if (args[i].equalsIgnoreCase("-input"))
				inputFilePath=args[i+1];
			else if (args[i].equalsIgnoreCase("-lang"))
			{
				// all keeps the built-in list of seven languages; any other value replaces the
				// static list, so en,fr gives {en, fr}.
				if (!args[i+1].equalsIgnoreCase("all"))
			    	spssml_langs=args[i+1].split(",");
			}	
			else if (args[i].equalsIgnoreCase("-fixpunctuation"))
				bFixPunctuation=args[i+1].compareToIgnoreCase("true")==0 ? true : false;
		}		
	        
		SPSSIndexingToAQLConverter myConverter =new SPSSIndexingToAQLConverter(bFixPunctuation);
	        
		// The start time is taken before conversion, so the printed elapsed time covers parsing
		// and output; an IOException is printed and the timing line still appears.
		Date start = new Date();
		
	    try {
			myConverter.convertSPSSML(spssml_langs, inputFilePath, outputDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("Conversion completed in: " + TimeUtil.getElapsedTime(start));
	}

	public SPSSIndexingToAQLConverter(boolean bFixPunctuation) {		
		this.bFixPunctuation = bFixPunctuation;
	}
	
	/* reads the spssml file content of the resource
	 */
    public void convertSPSSML(String[] langs, String inputFilePath, String outputDir) throws IOException {
		
		convertSPSSML(langs, new FileInputStream(inputFilePath), outputDir);
	}
	
	public void convertSPSSML(String[] langs, InputStream inputStream, String outputDir) throws IOException {
			
		// BOMInputStream drops a leading byte order mark before UTF-8 decoding, so the XML parser
		// does not see it.
		Reader stream = new BufferedReader(new InputStreamReader(new BOMInputStream(inputStream), "UTF-8"));  
		SPSSMLRawBean bean = new SPSSMLRawBean();
		try {
			SPSSMLXercesReader xercesReader=new SPSSMLXercesReader();
			xercesReader.readSPSSML(stream, bean);
		} catch (SPSSMLHelperException e) {			
			// A parse failure is reported on stderr and the method returns without throwing.
			e.printStackTrace();
			return;
		}
	}

	public void convertSPSSML(String[] langs, SPSSMLRawBean bean, String outputDir) throws IOException {
		
		// TLA output is produced if the ApplyTLA parameter is 1 or any descriptor uses op="TL";
		// the flag is computed once and applies to every language.
		boolean bApplyTLA = getApplyTLA(bean) || hasTaxonomyTLADescriptors(bean);
		
		for(String lang : langs){					
			
			// read abbreviations
			AbbreviationsManager myAbbreviationsManager=new AbbreviationsManager();
			myAbbreviationsManager.generateDictFromSPSSML(bean, lang, outputDir);
			
			// generate Tla.aql
			if(bApplyTLA) {
				// tla.aql is read from the classpath, passed through substituteLang for this
				// language and saved into tla_pattern_base_<lang>.
				List<String> aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/tla.aql");
				SPSSToAQLConverter.saveAqlInFile(SPSSToAQLConverter.substituteLang(aql, lang), outputDir + "/textAnalytics/src/tla_pattern_base_" + lang + "/tla_" + lang + ".aql");
			}
				
			// read Lead and follow terms
			LeadFollowTermsManager manager=new LeadFollowTermsManager();
			// The four-argument overload uses inline dictionaries, writing one dict file per type
			// under concepts_<lang>/dict.
			manager.generateLeadFollowTerms(bean, lang, outputDir, bFixPunctuation);
			
			if(bApplyTLA) {
				// Create type to typeview association
				String dir = outputDir + "/textAnalytics/src/tla_pattern_base_" + lang;
	
				// create dir if required
				File file;
				file = new File(dir);
				file.mkdirs();
				String path = dir + "/typeViews_" + lang + ".aql";
				BufferedWriter typeViews = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
				
				UserTermsManager userTermsManager = new UserTermsManager();
				// Type names from the bean decide which type views are written to
				// typeViews_<lang>.aql, in the same folder as tla.aql.
				Set<String> types = UserTermsManager.getTypesFromSPSSML(bean);
				userTermsManager.generateTypeViews(typeViews, lang, types);
			}
					
			if(bApplyTLA) {		
				TlaMacroManager myTlaMacroManager=new TlaMacroManager();
				myTlaMacroManager.generateAqlFromSPSSML(bean, lang, outputDir);
			}
			
			// read ability to have conjunction terms of concept
			if(bApplyTLA) {
				try {
					TlaPatternManager myTlaPatternManager = new TlaPatternManager();
					// A ConverterException from pattern generation is swallowed, so the remaining
					// languages and finalize still run.
					myTlaPatternManager.generateAqlFromSPSSML(bean, lang, outputDir);
				} catch (ConverterException e) {
					// ignored: operation supported but cannot be processed
				}
			}
		}
		
		// finalize runs once with the full language list, after all per-language modules are
		// written.
		finalize(langs, outputDir, bApplyTLA);
	}	
	
	public void convertSPSSMLAsExternalDicts(String[] langs, SPSSMLRawBean bean, String outputDir) throws IOException {
		
		for(String lang : langs){					
			
			// read abbreviations
			AbbreviationsManager myAbbreviationsManager=new AbbreviationsManager();
			myAbbreviationsManager.generateDictFromSPSSML(bean, lang, outputDir);
		}
		// generate only ONE dict file (only for first language)
		LeadFollowTermsManager leadFollowManager=new LeadFollowTermsManager();
		// Lead and follow terms are declared as external dictionaries only once, under langs[0],
		// so langs must be non-empty; abbreviations are still written per language above. No TLA
		// files are made and finalize is not called here, only the final concepts AQL.
		leadFollowManager.generateLeadFollowTerms(bean, langs[0], outputDir, bFixPunctuation, true);
	
		// generate final AQL
		FinalConceptsManager myFinalConceptsManager=new FinalConceptsManager();
		myFinalConceptsManager.generateAql(langs, outputDir);
	}
	
	public void createExternalDicts(HashMap<String, ArrayList<String>> mapTypeToConcepts, String lang, String outputDir) throws IOException {
		LeadFollowTermsManager leadFollowManager=new LeadFollowTermsManager();
		// Delegates to generateExternalDicts, which writes dict_<type>_<lang>.dict files under
		// outputDir/concepts_<lang> without an AQL module.
		leadFollowManager.generateExternalDicts(mapTypeToConcepts, lang, outputDir);		
	}
	
	/**
	 * Used by the bean overload and callable on its own: the final concepts AQL is always written,
	 * and the final TLA AQL only when bApplyTLA is true.
	 */
	public static void finalize(String[] langs, String outputDir, boolean bApplyTLA) throws IOException{
	
		// Generate the final concept output file for each language
		FinalConceptsManager myFinalConceptsManager=new FinalConceptsManager();
		myFinalConceptsManager.generateAql(langs, outputDir);
		
		if(bApplyTLA) {	
			FinalTlasManager myFinalTlasManager=new FinalTlasManager();
			myFinalTlasManager.generateAql(langs, outputDir);
	
		}
		
	}
	
	/**
	 * Returns the first Language parameter found under EXTRACTOR / DocumentSettings, scanning
	 * services and parameter groups in order; en is the default when none exists.
	 */
	public String getLanguage(SPSSMLRawBean bean){	
		// look if no language already defined in params with effective supported languages
		Iterator iterator0 = bean.getTextServices().iterator();
		while (iterator0.hasNext()) {
			SPSSMLTextServiceBean textService = (SPSSMLTextServiceBean) iterator0.next();
			
			// extraction
			if (textService.getName().equals("EXTRACTOR")) {
				
				Iterator iterator = textService.getParameterss().iterator();		
				while (iterator.hasNext()) {
					SPSSMLParametersBean context = (SPSSMLParametersBean)iterator.next();
					// include
					if (context.getName().equals("DocumentSettings")) {
						
						Iterator iterator2 = context.getParams().iterator();
						while (iterator2.hasNext()) {
							SPSSMLParamBean param = (SPSSMLParamBean)iterator2.next();
							if (param.getName().equals("Language")) {
								return param.getVal();
							}
						}
					}
				}
			}
		}
		
		return new String("en");
	}
	
	/**
	 * The first ApplyTLA parameter under EXTRACTOR / IndexationSettings decides: only the exact
	 * value 1 gives true, and a missing parameter gives false.
	 */
	public boolean getApplyTLA(SPSSMLRawBean bean){
		
		// look if APPLYTLA is already defined in params
		Iterator iterator0 = bean.getTextServices().iterator();
		while (iterator0.hasNext()) {
			SPSSMLTextServiceBean textService = (SPSSMLTextServiceBean) iterator0.next();
			
			// extraction
			if (textService.getName().equals("EXTRACTOR")) {
				
				Iterator iterator = textService.getParameterss().iterator();		
				while (iterator.hasNext()) {
					SPSSMLParametersBean context = (SPSSMLParametersBean)iterator.next();
					// include
					if (context.getName().equals("IndexationSettings")) {
						
						Iterator iterator2 = context.getParams().iterator();
						while (iterator2.hasNext()) {
							SPSSMLParamBean param = (SPSSMLParamBean)iterator2.next();
							if (param.getName().equals("ApplyTLA")) {
								return (param.getVal().compareTo("1") == 0) ? true : false;
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true if SPSSML descriptors contain TLA direction
	 * @param bean
	 * @return
	 */
	public Boolean hasTaxonomyTLADescriptors(SPSSMLRawBean bean) {
		// The whole bean is serialized into a buffer and searched for the literal op="TL", so any
		// element that carries that attribute counts.
		StringBuffer buf = new StringBuffer();
		bean.write(buf);
		if(buf.indexOf("op=\"TL\"")!=-1){
			return true;
		}
		return false;
	}


	public static String escapeCharacters(String name) {
		
		StringBuffer bf = new StringBuffer();
		for(int ii=0;ii<name.length();ii++){
			char c= name.charAt(ii);
			// Both cases fall through to the default, so a quote or backslash is prefixed with a
			// backslash: it's becomes it\'s and a\b becomes a\\b.
			switch(c){
				case '\'':
				case '\\': bf.append('\\');
			    default: bf.append(c);
			    	
			}			
		}
		
		return bf.toString();
	}
}
