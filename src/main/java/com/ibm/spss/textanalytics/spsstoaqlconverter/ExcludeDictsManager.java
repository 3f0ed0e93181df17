/*
 * Reads excluded terms and synonym rules from a parsed SPSSML bean and turns them into output for
 * one language. Excluded terms come from Extractor lex groups with role EXCLUDED_EXTRACT_TERM and
 * are written either as a dictionary file or as a quoted CSV list.
 * getExcludesForMatchRegexFromSPSSML builds one alternation regex from the wildcard excludes. It
 * widens that regex with the source term of every synonym rule whose target the regex matches.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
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

public class ExcludeDictsManager {
	
	boolean first_time = true;

	/**
	 * Pairs one synonym source term with the target term it maps to, as read by
	 * getSynoRulesFromSPSSML.
	 */
	class SynoRule {
		private String source;
		private String target;
		
		public SynoRule(String source, String target) {
			this.source = source;
			this.target = target;
		}

		public String getSource() {
			return source;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public String getTarget() {
			return target;
		}

		public void setTarget(String target) {
			this.target = target;
		}
	}	
	
	/**
	 * Parses a sample SPSSML file as UTF-8 and writes the English CSV under the current directory;
	 * any failure is only printed.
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
			ExcludeDictsManager myExcludeDictsManager =
					new ExcludeDictsManager();
			
			myExcludeDictsManager.generateCsvFromSPSSML(bean, "en", ".");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes outputDir/textAnalytics/externalDicts/excludes_<lang>/excludes_<lang>.dict, so each
	 * language gets its own directory; terms keep SPSSML order and duplicates.
	 */
	public void generateDictFromSPSSML(SPSSMLRawBean bean, String lang, String outputDir) throws IOException {
		ArrayList<String> lexcludes = getExcludesFromSPSSML(bean, lang);
		String dir = outputDir + "/textAnalytics/externalDicts/excludes_" + lang;
		File file = new File(dir);
		file.mkdirs();
		String path = dir + "/excludes_" + lang + ".dict";
		BufferedWriter dict = new BufferedWriter(
        		new OutputStreamWriter(
        								new FileOutputStream(path),
        								"UTF-8"));	
		generateDict(dict, lexcludes);
		dict.close();
	}
	
	/**
	 * Writes outputDir/temp/exclude.csv with each term in double quotes on its own CRLF line, plus
	 * a final blank line; the file name does not depend on lang.
	 */
	public void generateCsvFromSPSSML(SPSSMLRawBean bean, String lang, String outputDir) throws IOException {
		ArrayList<String> lexcludes = getExcludesFromSPSSML(bean, lang);
		String dir = outputDir + "/temp";
		File file = new File(dir);
		file.mkdirs();
		String path = dir + "/exclude.csv";
		BufferedWriter dict = new BufferedWriter(
        		new OutputStreamWriter(
        								new FileOutputStream(path),
        								"UTF-8"));
		for (String exclude:lexcludes) {
			dict.write("\"" + exclude + "\"");
			dict.write("\r\n");
		}	
		dict.write("\r\n");
		dict.close();
	}
	
	private ArrayList<String> getExcludesFromSPSSML(SPSSMLRawBean bean, String lang) {
		ArrayList<String> result = new ArrayList<String>();
		String mainLang = bean.getLang();
		for (Object textServiceObj:bean.getTextServices()) {
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {
				for (Object lexGroupObj:textServiceBean.getLexGroups()) {
					SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean) lexGroupObj;			
					// A group matches when its language equals lang ignoring case, or when it has
					// no language and the document's main language equals lang.
					if (lexGroupBean.getRole().equalsIgnoreCase("EXCLUDED_EXTRACT_TERM") && 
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
	
	/**
	 * Keeps only the excludes that contain '*', in their original order.
	 */
	private ArrayList<String> getExcludesRegexpFromSPSSML(SPSSMLRawBean bean, String lang) {
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<String> excludes = getExcludesFromSPSSML(bean, lang);
		
		for (String exclude:excludes) {
			if (exclude.indexOf('*') != -1) {
				result.add(exclude);
			}
		}
		return result;
	}
	
	public String getExcludesForMatchRegexFromSPSSML(SPSSMLRawBean bean, String lang) {
		ArrayList<String> excludes = getExcludesRegexpFromSPSSML(bean, lang);
		String regexp = convertBusinessRulesToRegExp(excludes);
		
		List<SynoRule> lsynoRules = getSynoRulesFromSPSSML(bean);
		
		Set<String> excludesBySynoRules = new HashSet<String>();
		
		// Each rule whose whole target matches the wildcard regex adds its source term. With no
		// wildcard excludes the regex is "", which String.matches accepts only for an empty
		// target.
		for (SynoRule rule:lsynoRules) {
			String target = rule.getTarget();
			if (target.matches(regexp)) {
				excludesBySynoRules.add(rule.getSource());
			}
		}
		
		// The set then also takes the raw wildcard excludes, and the combined list, in set order,
		// is converted again into one alternation.
		for (String exclude:excludes) {
			excludesBySynoRules.add(exclude);
		}
		
		ArrayList<String> lexcludesBySynoRules = new ArrayList<String>(excludesBySynoRules);
		
		String result = convertBusinessRulesToRegExp(lexcludesBySynoRules);
		return result;
	}
	
	/**
	 * Applies four replacements in fixed order and joins the results with "|". The last step turns
	 * every "?", including those just inserted, into "*". E.g. "* bank" gives "([^ ]+ )*bank" and
	 * "ban*" gives "ban[^ ]*". Empty input gives "".
	 */
	private String convertBusinessRulesToRegExp(ArrayList<String> excludes) {
		String result = "";
		
		for (String exclude:excludes) {
			String exp = "";
			exp = exclude.replaceAll("^\\* ", "([^ ]+ )?");
			exp = exp.replaceAll(" \\*", "( [^ ]+)?");
			exp = exp.replaceAll("\\*",  "[^ ]?");
			exp = exp.replaceAll("\\?",  "*");
			if (result.length() > 0) {
				result += "|";
			}
			result += exp;
		}
		
		return result;
	}
	
	/**
	 * Writes one term per CRLF line plus a trailing blank line; the caller closes the writer.
	 */
	private void generateDict(BufferedWriter dict, ArrayList<String> lexcludes) throws IOException {
		for (String exclude:lexcludes) {
			dict.write(exclude);
			dict.write("\r\n");
		}	
		dict.write("\r\n");
	}
	
	/**
	 * In each Extractor SYNONYM_TERMS group the first term is the target, and each later term
	 * becomes a rule mapping it to that target. A group with a single term yields no rule, and no
	 * language filter applies.
	 */
	public List<SynoRule> getSynoRulesFromSPSSML(SPSSMLRawBean bean) {
		List<SynoRule> lSynoRules = new ArrayList<SynoRule>();
		
		for (Object textServiceObj:bean.getTextServices()) {
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {
				for (Object lexGroupObj:textServiceBean.getLexGroups()) {
					SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean) lexGroupObj;			
					if (lexGroupBean.getRole().equalsIgnoreCase("SYNONYM_TERMS")) {
						boolean first = true;
						String target = null;
						String source = null;
						for (Object termObj:lexGroupBean.getTms()) {
							SPSSMLTermBean termBean = (SPSSMLTermBean) termObj;
							if (first) {
								target = termBean.getF();
								first = false;
							}
							else {
								source = termBean.getF();
								SynoRule newSynoRule = new SynoRule(source, target);
								lSynoRules.add(newSynoRule);
							}
						}
					}
				}
			}
		}
		return lSynoRules;
	}
	
	/**
	 * True when the delta bean holds any excluded term for lang; synonym groups are not
	 * considered.
	 */
	public boolean isGenerateAqlRequired(SPSSMLRawBean deltaBean, String lang) {
		ArrayList<String> lexcludes = getExcludesFromSPSSML(deltaBean, lang);
		return !lexcludes.isEmpty();
	}	
}
