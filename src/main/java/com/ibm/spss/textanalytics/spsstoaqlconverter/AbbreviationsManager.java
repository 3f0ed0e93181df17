/*
 * Collects abbreviations from a parsed SPSSML bean and writes them to a plain-text dictionary file
 * for one language. The list has two sources: the terms of Extractor lex groups whose role is
 * ABBREVIATION, and every period-ending token found in TYPE_TERM groups. generateDictFromSPSSML
 * merges both lists, drops duplicates and writes one entry per line. isGenerateAqlRequired runs
 * the same two lookups on a delta bean to decide whether any output is needed.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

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
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AbbreviationsManager {
	
	boolean fisrt_time = true;

	/**
	 * Reads a sample SPSSML file as UTF-8, parses it into an SPSSMLRawBean and writes the English
	 * dictionary under a relative "aql" directory; any failure is only printed.
	 */
	public static void main(String[] args) {
		
		try {
			
	        // load the spssml from a file
	        BufferedReader stream = new BufferedReader(
	        		new InputStreamReader(				
			            new FileInputStream("C:\\Users\\sampleuser\\Documents\\spss_dicts\\extract_input.xml"),
	                    "UTF-8"));
			
			SPSSMLRawBean bean = new SPSSMLRawBean();
			SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
			xercesReader.readSPSSML(stream,bean);
			AbbreviationsManager myAbbreviationsManager =
					new AbbreviationsManager();
			
			myAbbreviationsManager.generateDictFromSPSSML(bean, "en", "aql");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Writes outputDir/textAnalytics/externalDicts/abbreviations_<lang>.dict, creating the
	 * directories first so the FileOutputStream can open the file.
	 */
	public void generateDictFromSPSSML(SPSSMLRawBean bean, String lang, String outputDir)
			throws IOException {
		String dir = outputDir + "/textAnalytics/externalDicts";
		File file = new File(dir);
		file.mkdirs();
		String path =
				dir +
				"/abbreviations_" + lang + ".dict";
		ArrayList<String> labbrev1 = getAbbreviationsFromSPSSML(bean, lang);
		ArrayList<String> labbrev2 = getAbbreviationsInUserTermsFromSPSSML(bean, lang);
		// Passing through a HashSet removes entries found by both lookups, so the written order
		// follows the set rather than the SPSSML.
		Set<String> setabbrev = new HashSet<String>(labbrev1);
		setabbrev.addAll(labbrev2);
		ArrayList<String> labbrev = new ArrayList<String>(setabbrev);
		// When nothing is found, one placeholder entry is written so the dictionary never has zero
		// entries.
		if (labbrev.isEmpty()) {
			labbrev.add("ibm.spss.copyright");
		}
		BufferedWriter dict = new BufferedWriter(
        		new OutputStreamWriter(
        				new FileOutputStream(path),
                        "UTF-8"));	
		generateDict(dict, labbrev);
		dict.close();
	}
	
	/**
	 * Returns the surface form of each term in Extractor lex groups with role ABBREVIATION and a
	 * matching language; duplicates are kept.
	 */
	private ArrayList<String> getAbbreviationsFromSPSSML(SPSSMLRawBean bean, String lang) {
		ArrayList<String> result = new ArrayList<String>();
		String mainLang = bean.getLang();
		for (Object textServiceObj:bean.getTextServices()) {
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {
				for (Object lexGroupObj:textServiceBean.getLexGroups()) {
					SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean) lexGroupObj;			
					// A group matches when its language equals lang ignoring case, or when it has
					// no language and the document's main language equals lang.
					if (lexGroupBean.getRole().equalsIgnoreCase("ABBREVIATION") && 
							   (lexGroupBean.getLang().equalsIgnoreCase(lang)
								||
								(lexGroupBean.getLang().equalsIgnoreCase("") && mainLang.equalsIgnoreCase(lang))
							   ) 
						) {
						for (Object termObj:lexGroupBean.getTms()) {
							SPSSMLTermBean termBean = (SPSSMLTermBean) termObj;
							result.add(termBean.getF());
						}
					}
				}
			}
		}
		return result;
	}
	
	// Look up in the business terms for tokens ending with a period, like U.S.A.
	// A language might have no abbreviation list while some terms still contain an abbreviation like U.S.A.;
	// the abbreviation U.S. must then be considered as well.
	
	public ArrayList<String> getAbbreviationsInUserTermsFromSPSSML(SPSSMLRawBean bean, String lang) {
		ArrayList<String> result = new ArrayList<String>();
		// The pattern is greedy up to the last period of a run without spaces: "see U.S.A. now"
		// yields "U.S.A.", and "a.b c" yields "a." after backtracking.
		Pattern pattern = Pattern.compile("[^ ]+\\.");
		Map<String,SPSSMLTypeBean> mapTypeIdToType = new HashMap<String,SPSSMLTypeBean>();
		
		for (Object typesObj:bean.getTypess()) {
			 SPSSMLTypesBean typesBean = (SPSSMLTypesBean) typesObj;
			 for (Object typeObj:typesBean.getTypes()) {
				 SPSSMLTypeBean typeBean = (SPSSMLTypeBean) typeObj;
				 mapTypeIdToType.put(typeBean.getId(), typeBean);
			 }
		}
		
		// Unlike the abbreviation groups, TYPE_TERM groups are scanned whatever their language, so
		// lang does not narrow this result.
		for (Object textServiceObj:bean.getTextServices()) {
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {
				for (Object lexGroupObj:textServiceBean.getLexGroups()) {
					SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean) lexGroupObj;			
					if (lexGroupBean.getRole().equalsIgnoreCase("TYPE_TERM")) {
						for (Object termObj:lexGroupBean.getTms()) {
							SPSSMLTermBean termBean = (SPSSMLTermBean) termObj;
							String term = termBean.getF();
		
		                    Matcher m = pattern.matcher(term);
		
		                    while (m.find()) {
		                    	result.add(m.group(0));
		                    }					
						}
					}
				}
			}
		}
		return result;		
	}
	
	/**
	 * Writes each entry followed by CRLF, then one extra CRLF, so the file always ends with a
	 * blank line; the caller closes the writer.
	 */
	private void generateDict(BufferedWriter dict, ArrayList<String> labbreviations)
			throws IOException {
		for (String abbreviation:labbreviations) {
			dict.write(abbreviation);
			dict.write("\r\n");
		}
		dict.write("\r\n");
	}
	
	/**
	 * True when the delta bean holds at least one abbreviation from either source; nothing is
	 * written.
	 */
	public boolean isGenerateAqlRequired(SPSSMLRawBean deltaBean, String lang) {
		ArrayList<String> labbrev1 = getAbbreviationsFromSPSSML(deltaBean, lang);
		ArrayList<String> labbrev2 = getAbbreviationsInUserTermsFromSPSSML(deltaBean, lang);
		return !labbrev1.isEmpty() || !labbrev2.isEmpty();
	}
}
