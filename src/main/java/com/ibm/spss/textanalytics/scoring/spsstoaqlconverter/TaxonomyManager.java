/*
 * Generates the AQL scoring module files from the TAXONOMY categories of an SPSSML bean and
 * answers lead/follow-term lookups over the same bean. convertSPSSML fixes the output folder and
 * registers each selected category that has sub-targets in targets. It then writes four files in
 * order: base descriptors, target descriptors, categories and the MatchingTargets union. The
 * generators only read targets and baseDescriptors, which also grow through the public addTarget
 * and addBaseDescriptor, so output order follows registration order. Lead/follow maps are built
 * lazily on first lookup and cached for the manager's lifetime.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.ibm.spss.textanalytics.scoring.SPSSScoringParameter;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class TaxonomyManager {
	private static final Logger log = Logger.getLogger(TaxonomyManager.class);
	
	public TaxonomyManager(SPSSMLRawBean bean, boolean bApplyTLA, SPSSScoringParameter scoringParameter) {
		this.bean = bean;
		this.bApplyTLA = bApplyTLA;
		this.scoringParameter = scoringParameter;
	
		// The selected categories are only logged here; filtering happens later through
		// isSelectedCategory.
		HashMap<String, String> lSelectedCategories = scoringParameter.getSelectedCategoriesCodes();
		
		// print selected categories
		if (lSelectedCategories != null && lSelectedCategories.size() != 0) {
			log.debug("Selected categories:");
			Iterator it = lSelectedCategories.entrySet().iterator();
			while (it.hasNext()) {
				log.debug(it.next());
			}
		}
	}
	
	public boolean applyTLA() {
		return bApplyTLA;
	}
	
	public int convertSPSSML(String outputDir) throws IOException {
		// Every generator writes below this folder, so convertSPSSML must set it before any
		// generate method runs.
		scoringOutputDir = outputDir + "/textAnalytics/src/scoring";
		
		// create the output folder
		File file = new File(scoringOutputDir);
		file.mkdirs();
		
		Iterator itTextModels = bean.getTextModels().iterator();
		while (itTextModels.hasNext()) {
			SPSSMLTextModelBean textModel = (SPSSMLTextModelBean) itTextModels.next();
			
			Iterator itLexGroups = textModel.getLexGroups().iterator(); 
			while (itLexGroups.hasNext()) {
				SPSSMLLexGroupBean lexGroup = (SPSSMLLexGroupBean) itLexGroups.next();
				// Only lex groups whose role is exactly "TAXONOMY" contribute categories; other
				// roles are ignored here.
				if (lexGroup.getRole().equals("TAXONOMY")) {
					Iterator itCategories = lexGroup.getCategories().iterator();
					
					while (itCategories.hasNext()) {
						SPSSMLCategoryBean category = (SPSSMLCategoryBean) itCategories.next();
						AQLScoringCategory aqlCategory = new AQLScoringCategory(this, "", 1, category);
						
						// A category is registered only if it is selected and has at least one
						// sub-target, because a category view with no sub-target would have an
						// empty union.
						if (scoringParameter.isSelectedCategory(aqlCategory.getName())) {
							if (aqlCategory.getSubTargets().size() != 0) {
								getLogger().debug("Add target category: " + aqlCategory.getName() + " Nb descriptors: " + aqlCategory.getSubTargets().size());
								
								addTarget(aqlCategory);
							}
						}
					}
				}
			}
		}
		
		// generate intermediary aql module for base descriptors
		generateBaseDescriptors();
		
		// generate aql module(s) for target descriptors
		generateTargetDescriptors();
		
		// generate the aql module of the categories
		generateCategories();
		
		// generate the aql module matching the lower level categories
		generateMatchingTargets();
		
		log.debug("Number of targets: " + targets.size());
		
		// The count is the size of targets, which includes anything registered through addTarget,
		// not just the categories added in the loop above.
		return targets.size();
	}
	
	private void buildLeadFollowTerms() {
		// All three maps are created together, so the non-null check makes the build run once;
		// later changes to the bean are not seen.
		if (null != lLeadFollowTerms && null != lLeadTerms) return;
		
		lLeadTerms = new ArrayList<String>();
		lLeadFollowTerms = new HashMap<String, ArrayList<String>>();
		lFollowLeadTerms = new HashMap<String, String>();
		
		
		for (Object textModelObj : bean.getTextModels()) {
    		SPSSMLTextModelBean textModelBean = (SPSSMLTextModelBean)textModelObj;
    		
    		for (Object lexGroupObj : textModelBean.getLexGroups()) {
    			SPSSMLLexGroupBean lexGroup = (SPSSMLLexGroupBean) lexGroupObj;
    			
    			// Lead terms come from "XT_LEAD_TERMS" groups and follow terms from
    			// "XT_FOLLOW_TERMS"; each follow term carries its lead through getL().
    			if (lexGroup.getRole().equals("XT_LEAD_TERMS")) {
	    			for (Object termObj : lexGroup.getTms()) {
	    				SPSSMLTermBean termBean = (SPSSMLTermBean) termObj;
	    				
	    				lLeadTerms.add(termBean.getF());
	    			}
    			}
    			else if (lexGroup.getRole().equals("XT_FOLLOW_TERMS")) {
    				for (Object termObj : lexGroup.getTms()) {
	    				SPSSMLTermBean termBean = (SPSSMLTermBean) termObj;
	    				SPSSMLTermBean lTermBean = termBean.getL();
	    				
	    				ArrayList<String> current;
	    				// Example: follow terms "cars" and "autos" with lead "car" give {"car":
	    				// ["car","cars","autos"]} plus the reverse entries cars→car and autos→car;
	    				// the lead is put first only when its list is created.
	    				if (lLeadFollowTerms.containsKey(lTermBean.getF())) {
	    					current = lLeadFollowTerms.get(lTermBean.getF());
	    				}
	    				else {
	    					current = new ArrayList<String>();
	    					lLeadFollowTerms.put(lTermBean.getF(), current);
	    					
	    					current.add(lTermBean.getF());
			 			}
	    					
	    				current.add(termBean.getF());
	    				lFollowLeadTerms.put(termBean.getF(), lTermBean.getF());
			 		}
    			}
    		}
        }
	}
	
	/**
	 * Returns null, not an empty list, when the term is not the lead of any follow term.
	 */
	public ArrayList<String> getLeadFollowTerms(String lead) {
		buildLeadFollowTerms();
		
		ArrayList<String> current = null;
		if (lLeadFollowTerms.containsKey(lead)) {
			current = lLeadFollowTerms.get(lead);
		}
		
		return current;
	}
	
	public String getLeadTerm(String term) {
		buildLeadFollowTerms();
		if (lFollowLeadTerms.containsKey(term)) {
			return lFollowLeadTerms.get(term);
		}
		
		return term;
	}
	
	public ArrayList<String> getLeadTerms() {
		buildLeadFollowTerms();
		return lLeadTerms;
	}
	
	/** 
	 * 
	 * @return Scoring parameter that control the output
	 */
	public SPSSScoringParameter getScoringParameter() {
		return scoringParameter;
	}
	
	public void addTarget(AQLTarget target) {
		targets.add(target);
	}
	
	public void addBaseDescriptor(AQLBaseDescriptor baseDescriptor) {
		baseDescriptors.add(baseDescriptor);
	}
	
	/**
	 * Generates the AQL Module of the target descriptors
	 */
	private void generateTargetDescriptors() {
		// This file is written even when no target descriptors exist, in which case it holds only
		// the module header.
		String path = scoringOutputDir + "/target_descriptors.aql";
		log.debug("generateTargetDescriptors: " + path);
		
		List<String> results = new ArrayList<String>();
		
		results.add("module scoring;") ;
		results.add("") ;
		if (scoringParameter.isInteractiveScoring()) {
			results.add("import module udf;") ;
			results.add("") ;
		}
		
		Iterator<AQLTarget> it = targets.iterator();
		// View names already emitted are remembered, so a descriptor sharing a view name with an
		// earlier one produces no second definition.
		HashSet<String> names = new HashSet<String>();
		while (it.hasNext()) {
			AQLTarget target = it.next();
	
			if (target instanceof AQLScoringTargetDescriptor) {
				AQLScoringTargetDescriptor descriptor = (AQLScoringTargetDescriptor)target;
				
				// We are very likely to have many patterns that generates the same descriptor view. This is filtered here by
				// keeping trace of all generated descriptors
				if (!names.contains(descriptor.getViewName())) {
					// Add the name to the list of names
					names.add(descriptor.getViewName());
					
					// Then, generate it
					results.add("create view " + descriptor.getViewName()) ;
					results.add("as") ;
					
					// The Name column uses the descriptor's descs text when present and falls back
					// to its name; both are escaped for a single-quoted AQL literal.
					if (descriptor.getDescs() == null || descriptor.getDescs().length() == 0) {
						results.add("select '' as Id, '" + escapeColumn(descriptor.getName()) + "' as Name,") ;
					}
					else {
						results.add("select '' as Id, '" + escapeColumn(descriptor.getDescs()) + "' as Name,") ;
					}
					
					// Only non-interactive concept-model scoring carries real occurrence counts
					// from the first view; every other setup reports a constant 1.
					if (!scoringParameter.isInteractiveScoring() && scoringParameter.isConceptModel()) {
						results.add("X1.occ as occ") ;
					}
					else {
						results.add("1 as occ") ;
					}
										
					// Generate the where clause (this is where the magic happens)
					List<String> viewNames = new ArrayList<String>();
					// The list passed in collects the views the where clause refers to; they
					// become the aliases X1..Xn in the from clause and in the match expression
					// below.
					String whereClause = descriptor.getWhereClause(viewNames);
					
					// generate the match document in the interactive scoring
					if (scoringParameter.isInteractiveScoring()) {
						StringBuffer bf = new StringBuffer();
						
						int nbDescriptors = viewNames.size();
						
						// add the lists of matches of all the subdescriptors
						bf.append("X1.match");						
						// Each step wraps what has been built so far, e.g. three views give
						// udf.concatLists(udf.concatLists(X1.match, X2.match), X3.match), which is
						// then wrapped in udf.uniq.
						for (int ii = 1; ii < nbDescriptors; ii++) {
							bf.insert(0, "udf.concatLists(");
							bf.append(", X");
							bf.append(ii+1);
							bf.append(".match)");
						}
						
						// remove the duplicates
						bf.insert(0, "udf.uniq(");
						bf.append(")");
						bf.append(" as match");
						
						results.add(", " + bf.toString());
					}
					
					results.add("from") ;
					// Add the used views
					for (int ii = 0; ii < viewNames.size(); ii++) {
						String viewName = viewNames.get(ii);
						// Every view except the last gets a trailing comma, so two views give "V1
						// X1," and "V2 X2".
						if (ii != viewNames.size()-1) {
							results.add(viewName + " X" + (ii+1) + ","); 
						}
						else {
							results.add(viewName + " X" + (ii+1));
						}
					}
					results.add("where") ;
					results.add(whereClause) ;
					results.add(";") ;
							
					// Output the view
					results.add("-- output view " + descriptor.getViewName() + ";") ;
					results.add("") ;
				}
			}
		}
			    			    		
		// save the AQL
		saveAqlInFile(results, path);		
	}
	
	/**
	 * Generates the AQL Modules of the intermediary base descriptors
	 */
	private void generateBaseDescriptors() {
		// No file is written when no base descriptors were registered.
		if (baseDescriptors.size() != 0) {
			String path = scoringOutputDir + "/base_descriptors.aql";
			log.debug("generateBaseDescriptors: " + path);
							
			List<String> results = new ArrayList<String>();
					
			results.add("module scoring;") ;
			results.add("") ;
					
			results.add("import module concepts;") ;
			// The tla import, and the udf import for interactive scoring, are added only when TLA
			// applies; concepts is always imported.
			if (bApplyTLA) {
				results.add("import module tla;") ;
				results.add("") ;
						
				if (scoringParameter.isInteractiveScoring()) {
					results.add("import module udf;") ;
					results.add("") ;
				}
			}
			
			Iterator<AQLBaseDescriptor> it = baseDescriptors.iterator();
			HashSet<String> names = new HashSet<String>();
			while (it.hasNext()) {
				AQLBaseDescriptor descriptor = it.next();
		
				// We are very likely to have many patterns that generates the same descriptor view. This is filtered here by
				// keeping trace of all generated descriptors
				if (!names.contains(descriptor.getViewName())) {
					// Add the name to the list of names
					names.add(descriptor.getViewName());
				
					// Each base descriptor supplies its complete AQL text, which is copied
					// verbatim with a blank line after it.
					Iterator<String> itResults = descriptor.getAQLDefinition().iterator();
					while (itResults.hasNext()) {
						String aql = itResults.next();
						
						results.add(aql);
					}
					results.add("");
				}
			}
			
			// save the AQL
			saveAqlInFile(results, path);
		}
	}
	
	/**
	 * Generates the AQL Module of the categories
	 */
	private void generateCategories() {
		String path = scoringOutputDir + "/categories.aql";
		log.debug("generateCategories: " + path);
		
		List<String> results = new ArrayList<String>();
		
		results.add("module scoring;") ;
		results.add("") ;
					
		Iterator<AQLTarget> it = targets.iterator();
		while (it.hasNext()) {
			AQLTarget target = it.next();
	
			if (target instanceof AQLScoringCategory) {
				AQLScoringCategory category = (AQLScoringCategory)target;

				// Check if we can generate a view
				if (category.getSubTargets().size() != 0) {					
					results.add("-- Category: " + category.getName()) ;
						
					results.add("create view " + category.getViewName()) ;
					results.add("as") ;
					
					// copy all matching targets of all the subTargets
					List<AQLTarget> subTargets = category.getSubTargets();
					int ii = 0;
					// With two sub-targets the body is "(select … from V1 X)", "union all",
					// "(select … from V2 X …)"; a single sub-target is left without parentheses.
					for (ii = 0; ii < subTargets.size(); ii++) {
						if (ii != 0)
							results.add("union all");
						
						AQLTarget subTarget = subTargets.get(ii);
						
						if (subTargets.size() != 1) {
							results.add("(");
						}
						
						results.add("select '" + escapeColumn(category.getId()) + "' as Id, '" + escapeColumn(category.getName()) + "' as Name, X.occ as occ");

						if (scoringParameter.isInteractiveScoring()) {
							results.add(", X.match as match");
						}
						results.add("from " + subTarget.getViewName() + " X");
						
						// Rows from target-descriptor sub-targets with zero occurrences are
						// dropped, while rows from other sub-target types are kept whatever their
						// count.
						if (subTarget instanceof AQLScoringTargetDescriptor) {
							results.add("where Not(Equals(X.occ, 0))");
						}
						
						if (subTargets.size() != 1) {
							results.add(")");
						}
					}
							
					results.add(";") ;
						
					results.add("-- output view " + category.getViewName() + ";") ;
					results.add("") ;
				}
			}
		}
		
		// save the AQL
		saveAqlInFile(results, path);
	}
	
	/**
	 * Generates the AQL Module that computes for all matching targets, the matching documents
	 */
	private void generateMatchingTargets() {
		// No file is written when there are no targets; when targets exist but none pass the
		// filter, the file holds only the header.
		if (targets.size() != 0) {
			String path = scoringOutputDir + "/matching_targets.aql";
			log.debug("generateMatchingTargets: " + path);
			
			List<String> results = new ArrayList<String>();
			
			results.add("module scoring;") ;
			results.add("") ;
			
			if (!scoringParameter.isInteractiveScoring() && scoringParameter.isConceptModel()) {
				results.add("import view Final_Concepts from module concepts as Concepts;") ;
				results.add("") ;
			}
			
			// count targets
			Iterator<AQLTarget> it = targets.iterator();
			// This first pass counts targets with the same filter as the emitting pass below; the
			// count decides whether MatchingTargets is created and whether each select needs
			// parentheses, so both filters must stay identical.
			int nbTargets = 0;
			while (it.hasNext()) {
				AQLTarget target = it.next();
				if (target instanceof AQLScoringCategory) {
					AQLScoringCategory category = (AQLScoringCategory)target;
					if (category.getSubTargets().size() == 0) continue;
					
					if (!scoringParameter.isSelectedCategory(category.getName())) continue;
				}
				else if (target instanceof AQLScoringTargetDescriptor) {
					// Target descriptors appear in MatchingTargets only for interactive scoring;
					// other target types always pass.
					if (!scoringParameter.isInteractiveScoring()) continue;
				}
				
				nbTargets++;
			}
			
			if (nbTargets != 0) {
				int ii = 0;
				results.add("create view MatchingTargets");
				results.add("as");			
				
				it = targets.iterator();
				while (it.hasNext()) {
					AQLTarget target = it.next();
					
	                if (target instanceof AQLScoringCategory) {
	                    AQLScoringCategory category = (AQLScoringCategory) target;
	                    if (category.getSubTargets().size() == 0) continue;
	                    
	                    if (!scoringParameter.isSelectedCategory(category.getName())) continue;
	                }
	                else if (target instanceof AQLScoringTargetDescriptor) {
	                    if (!scoringParameter.isInteractiveScoring()) continue;
	                }
	                
					if (ii != 0)
						results.add("union all");
					
					ii++;
					
					// In non-interactive concept-model scoring each target is joined with the
					// imported concepts view, matching names case-insensitively, to add typeName.
					if (!scoringParameter.isInteractiveScoring() && scoringParameter.isConceptModel()) {
						if (nbTargets == 1) {
							results.add("select X1.Id as Id, X1.Name as Name, X1.occ as occ, X2.typeName as typeName from " + target.getViewName() + " X1, Concepts X2 where Equals(ToLowerCase(GetText(X1.Name)), ToLowerCase(GetText(X2.concept))) consolidate on X1.Name");
						}
						else {
							results.add("(select X1.Id as Id, X1.Name as Name, X1.occ as occ, X2.typeName as typeName from " + target.getViewName() + " X1, Concepts X2 where Equals(ToLowerCase(GetText(X1.Name)), ToLowerCase(GetText(X2.concept))) consolidate on X1.Name)");
						}
					}
					else {
						if (nbTargets == 1) {
							results.add("select X.Id as Id, X.Name as Name, X.occ as occ" + (scoringParameter.isInteractiveScoring() ? ", X.match as match" : "") + "  from " + target.getViewName() + " X consolidate on X.Name");
						}
						else {
							results.add("(select X.Id as Id, X.Name as Name, X.occ as occ" + (scoringParameter.isInteractiveScoring() ? ", X.match as match" : "") + "  from " + target.getViewName() + " X consolidate on X.Name)");
						}
					}
				}
				
				results.add(";") ;
				results.add("output view MatchingTargets;");
			}
			
			// save the AQL
			saveAqlInFile(results, path);
		}
	}
	
	private static void saveAqlInFile(List<String> aql, String path) {
		File file = new File(path);
		// Missing parent folders are created first; write errors are printed and not propagated,
		// so callers are never told that a file failed.
		File parent = new File(file.getParent());
		parent.mkdirs();
		
		try {
			// Output is UTF-8, and newLine uses the platform line separator.
			BufferedWriter fw = new BufferedWriter (new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) ;
			Iterator<String> it = aql.iterator();
			while (it.hasNext()) {
				String line = it.next();
				fw.write(line);
				fw.newLine();
			}
			fw.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Escape non compatible aql view characters
     */
	public static String createViewName(String name)
	{
		StringBuffer bf = new StringBuffer();
		
		for (int ii =0; ii < name.length(); ii++) {
			char c = name.charAt(ii);
			
			// Listed punctuation and whitespace become '_' and the listed lowercase accented
			// letters lose their accent; anything else is kept, e.g. "Prix: é-t" becomes
			// "Prix__e_t".
			switch (c) {
			case ':':
			case '#':
			case '\'':
			case '\"':
			case '-':
			case '+':
			case '$':
			case '.':
			case ',':
			case ' ':
			case '`':
			case ';':
			case '/':
			case '\\':
			case '[':
			case ']':
			case '<':
			case '>':
			case '(':
			case ')':
			case '&':
				bf.append('_');
				break;
				
			case 'é':
			case 'è':
			case 'ê':
			case 'ë':
				bf.append('e');
				break;
							
			case 'ç':
				bf.append('c');
				break;
				
			case 'à':
			case 'â':
			case 'ä':
			case 'ã':
				bf.append('a');
				break;
				
			case 'ï':
			case 'î':
				bf.append('i');
				break;
				
			case 'ö':
			case 'ô':
			case 'ó':
			case 'õ':
				bf.append('o');
				break;
				
			case 'ù':
			case 'û':
			case 'ü':
				bf.append('u');
				break;
				
			default:
				bf.append(c);
				break;
			}
		}
		
		return bf.toString();
	}
	
	public static String escapeColumn(String name) {
		StringBuffer bf = new StringBuffer();
		
		for (int ii =0; ii < name.length(); ii++) {
			char c = name.charAt(ii);
			
			switch(c) {
	        	case '\\':
	        	case '\'':
	               // Backslashes and single quotes get a leading backslash so the text fits inside
	               // a single-quoted AQL literal, e.g. O'Neil becomes O\'Neil.
	               bf.append('\\');
	               // fall through
	             default:
	                bf.append(c);
	             break;
			}
		}
		
		return bf.toString();
	}
	
	public static Logger getLogger() {
        return log;
    }
   
	/**
	 * Registration order is kept and drives the order of the generated views and union branches.
	 */
	private List<AQLTarget> targets = new ArrayList<AQLTarget>();
	private List<AQLBaseDescriptor> baseDescriptors = new ArrayList<AQLBaseDescriptor>();
	private SPSSMLRawBean bean;
    private boolean bApplyTLA;
    private SPSSScoringParameter scoringParameter;
    private String scoringOutputDir;
    
    private HashMap<String, ArrayList<String>> lLeadFollowTerms = null;
    private ArrayList<String> lLeadTerms = null;
    private HashMap<String, String> lFollowLeadTerms = null;
}
