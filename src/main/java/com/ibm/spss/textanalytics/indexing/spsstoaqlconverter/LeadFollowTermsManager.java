/*
 * Turns lead, follow and pseudo-term groups from a parsed SPSSML bean into one AQL module per
 * language, concepts_<lang>, plus a UTF-8 dictionary file per type. The bean overload first fills
 * the id-to-name map from the type lists, then gathers each group's terms under a resolved type
 * name, and hands the resulting map to the map overload, which writes the dictionaries and the
 * .aql text. In external-dictionary mode no terms are gathered and each dictionary is only
 * declared as external. generateExternalDicts writes dictionary files alone, in a different folder
 * layout and with a dict_ prefix.
 */
package com.ibm.spss.textanalytics.indexing.spsstoaqlconverter;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.scoring.spsstoaqlconverter.TaxonomyManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.SPSSToAQLConverter;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;
import com.qualara.rosetta.spssml.SPSSMLTypeBean;
import com.qualara.rosetta.spssml.SPSSMLTypesBean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LeadFollowTermsManager {

	/**
	 * Maps type id to display name and is filled by loadTypes; entries from earlier calls on the
	 * same instance stay in the map.
	 */
	private HashMap<String,String> lTypeNames = new HashMap<String, String>();
	
	/**
	 * Both loops below walk the same unchanged HashMap, so the per-type views and the union
	 * branches come out in the same order. lang must name a Language enum constant, since
	 * Language.valueOf throws otherwise.
	 */
	public void generateLeadFollowTerms(HashMap<String, ArrayList<String>> lTypeLeadFollowTerms,String lang, String outputDir, boolean bFixPunctuation, boolean bexternalDicts) throws IOException {
			
		String indexingOutputDir = outputDir + File.separator + "textAnalytics";
		indexingOutputDir = indexingOutputDir + File.separator + "src" + File.separator + "concepts_" + lang;
		
		// create dir if required
		File file = new File(indexingOutputDir);
	 	file.mkdirs();
	 	
		String path = indexingOutputDir + "/concepts_" + lang + ".aql";
		
		
		List<String> results = new ArrayList<String>();
		
		results.add("module concepts_" + lang + ";");
		results.add("");
		results.add("import view Sentences_" + lang +" from module sentence_" + lang + " as Sentences;");
		results.add("");
		
		//Make sure that there is at least one candidate term
		if(lTypeLeadFollowTerms.isEmpty()){
			// The placeholder gives the union view below at least one select branch, and it is
			// written into the caller's map.
			ArrayList<String> current = new ArrayList<String>();
			current.add("Unknown-XXXXXX");
			lTypeLeadFollowTerms.put("Unknown", current);
		}
		
		for(Map.Entry<String, ArrayList<String>> entry: lTypeLeadFollowTerms.entrySet()) {
			
			String typeName = entry.getKey();
            // For example, type Positive Qualifiers with lang en gives Positive_Qualifiers, so the
            // view is Positive_Qualifiers_en and its dictionary is
            // ./dict/Positive_Qualifiers_en.dict; diacritics are removed first.
            String aqlTypeName = MorphoUtils.stripDiacritics(typeName,Language.valueOf(lang)).replace("-","_").replace(" ", "_");

            // External dictionaries are only declared here, with required false, so no file is
            // written and the entry's term list is never read; the bean overload passes null lists
            // in this mode.
            if (bexternalDicts) {
            	// dict
            	results.add("create external dictionary dict_" + aqlTypeName + "_" + lang + " required false;");
            } else {
            	String dictdir = indexingOutputDir + "/dict";
            	
            	// create dir if required
            	file = new File(dictdir);
            	file.mkdirs();
            	
            	ArrayList<String> value = entry.getValue();
	            String dictpath = dictdir + "/" + aqlTypeName + "_" + lang + ".dict";
	            BufferedWriter dict = new BufferedWriter(
	            		new OutputStreamWriter(new FileOutputStream(dictpath), "UTF-8"));
				generateDict(aqlTypeName + "_" + lang, dict, value);
				dict.close();
				
	            // dict
	            results.add("create dictionary dict_" + aqlTypeName + "_" + lang);
	            results.add("from file './dict/" + aqlTypeName + "_" + lang + ".dict'");
	            results.add("with language as '" + lang + "'");
	            results.add("and case insensitive;");
	            results.add("");
            }
            
            // view
            results.add("create view " + aqlTypeName + "_" + lang + " as");
            // The typeName column holds the type name before sanitizing, so output keeps its
            // spaces and diacritics.
            results.add("select '" + typeName + "' as typeName, X.concept as concept");
            results.add("from (extract dictionary dict_" + aqlTypeName + "_" + lang + " on S.sentence as concept from Sentences S) X;");
            results.add("");
	            
		}
		
		results.add("create view " + "Final_Concepts_Unconsolidated_" + lang);
		results.add("as");
		
		// create final view and handle punctuation as required.
		// handle punctuation is enabled by removing the where clause.
		int ii = 1;
		for(Map.Entry<String, ArrayList<String>> entry: lTypeLeadFollowTerms.entrySet()) {
			
			String typeName = entry.getKey();
            String aqlTypeName = MorphoUtils.stripDiacritics(typeName,Language.valueOf(lang)).replace("-","_").replace(" ", "_");
            
            // a single view is selected without parentheses
            if(lTypeLeadFollowTerms.size()==1)
				results.add("select X.typeName as typeName, X.concept as concept from " + aqlTypeName + "_" + lang + " X");
            else
            	results.add("(select X.typeName as typeName, X.concept as concept from " + aqlTypeName + "_" + lang + " X)");
        	
            // ii counts branches from 1, so with three types union all follows only the first and
            // second select.
            if(ii!=lTypeLeadFollowTerms.size())
        		results.add("union all");
        	ii++;
            
		}
		results.add(";");
		results.add("");
		
		results.add("create view Final_Concepts_" + lang);
		results.add("as");
		results.add("select *");
		results.add("from Final_Concepts_Unconsolidated_" + lang + " X");
		
		// When punctuation fixing is off, the where clause drops matches whose left neighbour is
		// one of the listed characters, or whose next two characters are such a character followed
		// by a non-space; when it is on, every match is kept.
		if (bFixPunctuation == false) {
			results.add("-- Fix punctuation: List of characters to be normalized: ./:;,()[]{}+|\\");
			results.add("--Comment where command when fixPunctuation is enabled");
			results.add("where");	
			results.add("-- Previous character must not be one of the normalized character");
			results.add("\tNot (MatchesRegex(/[.\\/:;,()\\[\\]{}+\\|\\\\]/, LeftContext(X.concept, 1))) and");
			results.add("-- Following character must not be one of the normalized character followed by anything but anything but space");	
			results.add("\tNot (MatchesRegex(/[.\\/:;,()\\[\\]{}+\\|\\\\][^\\s]/, RightContext(X.concept, 2)))");
		}
		
		// Overlapping concepts from all types are consolidated left to right into one result view.
		results.add("consolidate on X.concept using 'LeftToRight'");
		results.add(";");
		results.add("");
		results.add("export view Final_Concepts_" + lang + ";");

		
		SPSSToAQLConverter.saveAqlInFile(results, path);
		
	}
	
	
	public void generateLeadFollowTerms(SPSSMLRawBean bean, String lang, String outputDir, boolean bFixPunctuation) throws IOException {	
		generateLeadFollowTerms(bean, lang, outputDir, bFixPunctuation, false);
	}
	
	public void generateLeadFollowTerms(SPSSMLRawBean bean, String lang, String outputDir, boolean bFixPunctuation, boolean bexternalDicts) throws IOException {	
		
		// loadTypes must run first so that group type ids can be mapped to names below.
		loadTypes(bean);
		HashMap<String, ArrayList<String>> lTypeLeadFollowTerms = new HashMap<String, ArrayList<String>>();
		
		Iterator iterator0 = null;
		// In external mode each known type name maps to null, so the map overload declares one
		// external dictionary per type and never reads terms.
		if (bexternalDicts) {	
			for (String typeName : lTypeNames.values()) {
				lTypeLeadFollowTerms.put(typeName,null);
			}	
			// skip textModels loop if externalDicts is asked
		} else {
			iterator0 = bean.getTextModels().iterator();
		}

		// if not external dicts : we generate all dicts from SPSSML in text files
		while (iterator0!=null && iterator0.hasNext()) {
			SPSSMLTextModelBean textModelBean = (SPSSMLTextModelBean)iterator0.next();
			Iterator iterator = textModelBean.getLexGroups().iterator();
			
			while (iterator.hasNext()) {
				SPSSMLLexGroupBean lexGroup = (SPSSMLLexGroupBean)iterator.next();
	
				// Only these three roles contribute terms; other groups are ignored.
				if(lexGroup.getRole().equals("XT_LEAD_TERMS")|| lexGroup.getRole().equals("TLA_PSEUDO_TERM") || lexGroup.getRole().equals("XT_FOLLOW_TERMS")){
					
		            // Get type name
				 	String typeName = lTypeNames.get( lexGroup.getType());
				 	// An id with no declared type falls back to the group's own name, so its terms
				 	// still get a dictionary.
				 	if (typeName==null) { 
						typeName=lexGroup.getName();
						TaxonomyManager.getLogger().info("Type not defined: " + lexGroup.getType());
			        }
					ArrayList<String> current=null;
				 	// Groups that share a type name append into one list in encounter order, and
				 	// duplicate terms are kept.
				 	if(lTypeLeadFollowTerms.containsKey(typeName))
				 		current = lTypeLeadFollowTerms.get(typeName);
				 	else {
				 		current = new ArrayList<String>();
				 		lTypeLeadFollowTerms.put(typeName,current);
				 	}
					Iterator iterator2 = lexGroup.getTms().iterator();
					while(iterator2.hasNext()){
						SPSSMLTermBean  termBean = (SPSSMLTermBean )iterator2.next();
						current.add(termBean.getF());
					}
				}
			}
		}
	
	 	// generate dict files and AQL for each lead and follow terms
	 	generateLeadFollowTerms(lTypeLeadFollowTerms,lang,outputDir, bFixPunctuation, bexternalDicts);
	}
	
	// create all external dicts files in the output dir
	public void generateExternalDicts(HashMap<String, ArrayList<String>> lTypeLeadFollowTerms, String lang, String outputDir) throws IOException {
				
		// Files land directly in outputDir/concepts_<lang> with a dict_ prefix, and unlike the
		// main path the type name keeps its diacritics; only hyphens and spaces become
		// underscores.
		File OutputDirIndexing = new File(outputDir + File.separator + "concepts_" + lang);
		OutputDirIndexing.mkdirs();
		
		// generate/append dicts in files
		for(Map.Entry<String, ArrayList<String>> entry: lTypeLeadFollowTerms.entrySet()) {
 			
			String typeName = entry.getKey();
            String aqlTypeName = typeName.replace("-","_").replace(" ", "_");

    		ArrayList<String> value = entry.getValue();
            String dictpath = OutputDirIndexing + File.separator + "dict_" + aqlTypeName + "_" + lang + ".dict";
            BufferedWriter dict = new BufferedWriter(
            		new OutputStreamWriter(new FileOutputStream(dictpath), "UTF-8"));
			generateDict(aqlTypeName + "_" + lang, dict, value);
			dict.close();	

          
	     }

	}
	
	//Add the list of leads and follows to the dictionary, keeping their order
	private void generateDict(String dictname, BufferedWriter dict,
			ArrayList<String> lterms) throws IOException {
		
		 // An empty term list still writes the dictionary name as a line, followed by a blank
		 // line.
		 if(lterms.size()==0)
	            dict.write(dictname + "\r\n\r\n");
	            
	     for (String term : lterms) {
	     	// escape backslashes for AQL dictionaries
		  dict.write(term.replace("\\", "\\\\"));
		  // Each term ends with CRLF and a blank line closes the file; for example a\b is written
		  // as a\\b.
		  dict.write("\r\n");
		}
	    dict.write("\r\n");
		
	}
	

	private void loadTypes(SPSSMLRawBean bean) {

		// Walks every types container and every type in it; a repeated id keeps the last name
		// seen.
		Iterator iterator = bean.getTypess().iterator();		
		while (iterator.hasNext()) { 
			SPSSMLTypesBean typess = (SPSSMLTypesBean)iterator.next();
			Iterator iterator2 = typess.getTypes().iterator();
			
			while (iterator2.hasNext()) { 
				SPSSMLTypeBean type = (SPSSMLTypeBean)iterator2.next();
				lTypeNames.put(type.getId(), type.getName());
			}			
		}		
	}
	

}
