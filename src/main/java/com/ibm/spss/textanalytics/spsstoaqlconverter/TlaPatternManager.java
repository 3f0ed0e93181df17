/*
 * Turns the TLA pattern definitions of an SPSSML bean into AQL modules on disk.
 * generateAqlFromSPSSML first reads every non-deleted pattern under the Extractor service's TLA
 * pattern sets. It then writes a shared base module with merge and repeatable-element views, one
 * module per pattern, one union module per pattern set, and a final module that unions all sets
 * into Final_Tlas_<lang>. The same TlaPattern and TlaGroup objects flow through every step. The
 * base-module step stores AQL view names on their groups, so it must run before the per-pattern
 * modules are generated. Patterns whose AQL generation throws are marked invalid, left out of the
 * unions and returned by module name.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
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
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TlaPatternManager {
  private static final Logger log = Logger.getLogger(TlaPatternManager.class);;
  /**
   * Prefix of the synthetic pattern names built for repeatable groups;
   * getViewNameForRepeatableGroupUsedInOuput puts 'Ptn_' before it and '_<lang>' after the
   * sanitized value to form the view name later stored on those groups.
   */
  public static final String PREFIX_REPEATABLE = "Repeatable_";
  // An extraction that never matches, with the columns of the set views: the body of a TLA view
  // that has no pattern to select from, so its module stays valid.
  private static final String NO_TLA_MATCH = "extract 0 as priorityLevel, 'Null' as concept1, 'Null' as type1,"
      + " 'Null' as concept2, 'Null' as type2, 'Null' as concept3, 'Null' as type3, 'Null' as concept4, 'Null' as type4,"
      + " 'Null' as concept5, 'Null' as type5, '0' as outputRank, '' as patternName, '' as patternSetName,"
      + " regex /[^\\s\\S]/ on D.text as pattern_val from Document D";
                
  boolean fisrt_time = true;
  /**
   * Command-line entry point: parses one SPSSML file, read as UTF-8, into a raw bean with the
   * Xerces reader and generates its AQL for language 'en' under the relative folder 'aql'. Every
   * listed failure only prints its stack trace.
   */
  public static void main(String[] args) {
    try {
      BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream("C:/spss/text-analytics/systemt/defects/ECM00216582 AQL compilation error with specific rule from opinions template/tmp236.xml"),"UTF-8"));
      SPSSMLRawBean bean = new SPSSMLRawBean();
      SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
      xercesReader.readSPSSML(stream, bean);
  
      TlaPatternManager myTlaPatternManager = new TlaPatternManager();
      myTlaPatternManager.generateAqlFromSPSSML(bean,"en","aql");

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (SPSSMLHelperException e) {
      e.printStackTrace();
    } catch (ConverterException e) {
      e.printStackTrace();
    }
  }


  //-----------------------------------------------------------------------------------------------------------------------------------
  public List<String> generateAqlFromSPSSML(SPSSMLRawBean bean, String lang, String outputDir) throws ConverterException {
    // Collects the module name of each pattern whose AQL generation failed; this list is the
    // method's result and stays empty when every pattern generated.
    List<String> invalidPatterns = new ArrayList<String>();

    // All files go under <outputDir>/textAnalytics/src: the base module, one folder per pattern
    // module, and the set and sets files in tla_<lang>. Any IOException, including failure to open
    // an output file, is rethrown as a ConverterException.
    try {
      // retrieve all types used in output clauses
      Set<String> availableTypes = UserTermsManager.getTypesFromSPSSML(bean);


      // get all patterns

      // generate global patterns
      ArrayList<TlaPattern> allpatterns = getAllPatternsFromSPSSML(bean, lang, availableTypes);

      // output global patterns file
      {
        // Base module tla_pattern_base_<lang>: holds the Tok view, the OR-expression merge views
        // and the repeatable-element patterns, and every pattern module imports it.
        String dir = outputDir + "/textAnalytics/src/tla_pattern_base_" + lang;
        File file = new File(dir);
        file.mkdirs();
        String path = dir + "/tlapatterns_base_"+lang+".aql";
        BufferedWriter aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));

        aql.write("module tla_pattern_base_"+lang+";");
        aql.newLine();
        aql.newLine();
        aql.newLine();
        aql.newLine();
        aql.write("import view Sentences_"+lang+" from module sentence_"+lang+" as Sentences;");
        aql.newLine();
        aql.newLine();

        // generate merge views
        generateAqlMergeViews(aql,lang, allpatterns, availableTypes);
                
        // to generate elements used in outputs as a pattern
        generateAqlRepeatableElementsUsedInOutput(aql, lang, allpatterns, availableTypes);

        // close common file 
        aql.close();
      }
      
      // get all pattern sets
      int nbPatternSets = getNbPatternSets(bean,lang);      
            
      // process by pattern set, generate aql for patterns
      for (int ipatternSetId = 0; ipatternSetId < nbPatternSets; ipatternSetId++) {
        // getPatternsFromSPSSML numbers accepted sets from 0 in document order, so this loop index
        // matches the stored set ids. A set with no patterns gives an empty list and gets the
        // never-matching view in its set file.
        ArrayList<TlaPattern> patterns = getPatternInPatternSet(allpatterns, ipatternSetId);

        // output pattern modules        
        {
          String dir = outputDir + "/textAnalytics/src";
          File file = new File(dir);
          file.mkdirs();
  
          // The count includes patterns that may still turn out invalid during generation just
          // below.
          log.info(patterns.size() + " TLA patterns found in Pattern Set #"+ipatternSetId);
  
          // Runs after the base module is written, because
          // generateAqlRepeatableElementsUsedInOutput has by then stored on the shared groups the
          // view names that the patterns' output references use.
          generateAqlPatterns(dir,lang,patterns, availableTypes);
  
          // Validity is only known after generateAqlPatterns, which clears it for any pattern
          // whose generation threw a ConverterException.
          for (TlaPattern pattern : patterns) {
            if (!pattern.isValid()) {
              invalidPatterns.add(pattern.getModuleName(lang));
            }
          }
        }

        // output patterns set file        
        {
          String dir = outputDir + "/textAnalytics/src/tla_" + lang;
          File file = new File(dir);
          file.mkdirs();
          // Example: set 0 with lang en gives tla_en/tlapatterns_set0_en.aql. Every set file
          // declares the same module tla_<lang>, as does tlasets_<lang>.aql.
          String path = dir + "/tlapatterns_set"+Integer.toString(ipatternSetId)+"_" + lang + ".aql";
          BufferedWriter aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
          generateAqlPatternsUnion(aql,lang,Integer.toString(ipatternSetId),patterns, availableTypes);
          aql.close();
        }
      }
      
      // output tlasets_XX 
      {
        String dir = outputDir + "/textAnalytics/src/tla_" + lang;
        File file = new File(dir);
        file.mkdirs();
        // Written after the loop, since it selects Final_Tlas_set<i>_unconsolidated_<lang> for
        // every i below nbPatternSets, and each of those views is defined by a set file from the
        // loop.
        String path = dir + "/tlasets_" + lang + ".aql";
        BufferedWriter aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
        generateAqlSetsUnion(aql, lang, nbPatternSets);
        aql.close();
      }
      return invalidPatterns;
    } catch (IOException e) {
      throw new ConverterException(e);
    }
  }

  /**
   * Filters the shared pattern list by the set id stored on each pattern. The result holds the
   * same TlaPattern objects, so validity flags cleared later are also seen through allpatterns.
   */
  private ArrayList<TlaPattern> getPatternInPatternSet(ArrayList<TlaPattern> allpatterns, int ipatternSetId) {
    ArrayList<TlaPattern> result = new ArrayList<TlaPattern>();
    for (TlaPattern p : allpatterns) {
      if (p.getPatternSetid() == ipatternSetId) {
        result.add(p);
      }
    }
    return result;
  }

  //-----------------------------------------------------------------------------------------------------------------------------------
  private void generateAqlSetsUnion(BufferedWriter aql,String lang, int nbPatternSets) throws IOException {
    // Writes the sets module: Final_Tlas_unconsolidated_<lang> unions each set's final view, and
    // Final_Tlas_<lang> re-selects it ordered by the begin of pattern_val and is exported. The
    // writer is closed here after the last line.
    aql.write("-- ----------------------------------------------");
    aql.newLine();
    aql.write("-- auto generated by FinalPatternManager::generateAqlSetsUnion");
    aql.newLine();   
    aql.write("-- ----------------------------------------------");
    aql.newLine();   
    aql.newLine();
    aql.write("module tla_"+lang+";");
    aql.newLine();
    aql.newLine();
    aql.newLine();
    aql.write("create view Final_Tlas_unconsolidated_"+lang);
    aql.newLine();
    aql.write("as");
    aql.newLine();

    // union all patterns in all pattern sets
    for (int i=0 ; i<nbPatternSets ; i++){
      if (i>0){
        aql.write("union all");
        aql.newLine();
      }
      // Selects are parenthesised only when there are two or more sets. With 2 sets and lang en
      // the body is '(select * from tla_en.Final_Tlas_set0_unconsolidated_en)', then 'union all',
      // then '(select * from tla_en.Final_Tlas_set1_unconsolidated_en)'.
      if (nbPatternSets>1){
        aql.write("(");
      }
      aql.write("select * from tla_"+lang+".Final_Tlas_set"+i+"_unconsolidated_"+lang);
      if (nbPatternSets>1){
        aql.write(")");
      }
      aql.newLine();
    }    
    // With no pattern set the union is an extraction that never matches.
    if (nbPatternSets==0){
      aql.write(NO_TLA_MATCH);
      aql.newLine();
    }

    aql.write(";");
    aql.newLine();
    aql.newLine();
    aql.write("-- to force all results to have the correct order (required for lucene)");
    aql.newLine();
    aql.write("create view Final_Tlas_" + lang+" as");
    aql.newLine();    
    aql.write("select * from Final_Tlas_unconsolidated_"+lang+" X");
    aql.newLine();      
    // Ordering by the start offset of pattern_val fixes the row order of the exported view
    // whatever order the set unions produce.
    aql.write("order by GetBegin(X.pattern_val);");
    aql.newLine();   
    aql.newLine();
    aql.write("export view Final_Tlas_" + lang+";");
    aql.newLine();    
    aql.newLine();
    aql.write("-- output view Final_Tlas_" + lang + ";");
    aql.newLine();   
       
    aql.close();
  }

  //-----------------------------------------------------------------------------------------------------------------------------------
  private int getNbPatternSets(SPSSMLRawBean bean, String lang) {
    // Returns the count of non-deleted PATTERN_SET children of the first PATTERN_SETS group found,
    // or 0 when there is none.
    for (Object textServiceBean : bean.getTextServices()) {
      // Walks the same Extractor, TLA, PATTERN_SETS, PATTERN_SET path as getPatternsFromSPSSML;
      // service names and roles are compared ignoring case.
      SPSSMLTextServiceBean textServiceBean2 = (SPSSMLTextServiceBean) textServiceBean;
      if (textServiceBean2.getName().equalsIgnoreCase("Extractor")) {
        for (Object defGroupBean2 : textServiceBean2.getDefGroups()) {
          SPSSMLDefGroupBean defGroupBean3 = (SPSSMLDefGroupBean) defGroupBean2;
          if (defGroupBean3.getRole().equalsIgnoreCase("TLA")) {
            for (Object defGroupBean4 : defGroupBean3.getDefGroups()) {
              SPSSMLDefGroupBean defGroupBean5 = (SPSSMLDefGroupBean) defGroupBean4;
              if (defGroupBean5.getRole().equalsIgnoreCase("PATTERN_SETS")) {
                
                // found correct ptn_sets tag
                int nbPatternSets = 0;
                for (Object defGroupBean6 : defGroupBean5.getDefGroups()) {
                  SPSSMLDefGroupBean defGroupBean7 = (SPSSMLDefGroupBean) defGroupBean6;
                  if (defGroupBean7.getRole().equalsIgnoreCase("PATTERN_SET") &&
                      !defGroupBean7.getStatus().equalsIgnoreCase(SPSSMLUtils.SPSSML_STATUS_FLAG.DELETED.name())) {
                    nbPatternSets++;
                  }
                }
                return nbPatternSets;

              }
            }
          }
        }
      }
    }
    return 0;
  }

  //-----------------------------------------------------------------------------------------------------------------------------------
  public static ArrayList<TlaPattern> getAllPatternsFromSPSSML(SPSSMLRawBean bean, String lang, Set<String> availableTypes) {
    // Rank -1 selects every pattern set; deleted sets and patterns are skipped.
    return  getPatternsFromSPSSML(bean,lang, -1, availableTypes,true);
  }
  /**
   * Same as above, but lets the caller keep deleted sets and patterns, as isGenerateAqlRequired
   * does.
   */
  public static ArrayList<TlaPattern> getAllPatternsFromSPSSML(SPSSMLRawBean bean, String lang, Set<String> availableTypes,boolean skipDeleted) {
    return getPatternsFromSPSSML(bean,lang, -1, availableTypes,skipDeleted);
  }
  //-----------------------------------------------------------------------------------------------------------------------------------
  public static ArrayList<TlaPattern> getPatternsFromSPSSML(SPSSMLRawBean bean, String lang, int patternSetId, Set<String> availableTypes) {
    // Defaults to skipping deleted sets and patterns; patternSetId is the 0-based rank among the
    // accepted sets.
    return getPatternsFromSPSSML(bean, lang, patternSetId, availableTypes, true);
  }
  /**
   * Builds one TlaPattern for each PATTERN group found under each PATTERN_SET of every
   * PATTERN_SETS group, inside the TLA groups of every text service named Extractor. Sets are
   * ranked from 0 in document order. With skipDeleted, a deleted set takes no rank, so with a
   * single PATTERN_SETS group the ranks run from 0 to getNbPatternSets minus one.
   */
  public static ArrayList<TlaPattern> getPatternsFromSPSSML(SPSSMLRawBean bean, String lang,int patternSetRank, 
      Set<String> availableTypes, boolean skipDeleted) {
    ArrayList<TlaPattern> patterns = new ArrayList<TlaPattern>();
    
    int currentPatternSetRank = 0;
    
    for (Object textServiceBean : bean.getTextServices()) {
      SPSSMLTextServiceBean textServiceBean2 = (SPSSMLTextServiceBean) textServiceBean;
      if (textServiceBean2.getName().equalsIgnoreCase("Extractor")) {
        for (Object defGroupBean2 : textServiceBean2.getDefGroups()) {
          SPSSMLDefGroupBean defGroupBean3 = (SPSSMLDefGroupBean) defGroupBean2;
          if (defGroupBean3.getRole().equalsIgnoreCase("TLA")) {
            for (Object defGroupBean4 : defGroupBean3.getDefGroups()) {
              SPSSMLDefGroupBean defGroupBean5 = (SPSSMLDefGroupBean) defGroupBean4;
              if (defGroupBean5.getRole().equalsIgnoreCase("PATTERN_SETS")) {
                for (Object defGroupBean6 : defGroupBean5.getDefGroups()) {
                  SPSSMLDefGroupBean defGroupBean7 = (SPSSMLDefGroupBean) defGroupBean6;
                  if (defGroupBean7.getRole().equalsIgnoreCase("PATTERN_SET") &&
                      (!skipDeleted || !defGroupBean7.getStatus().equalsIgnoreCase(SPSSMLUtils.SPSSML_STATUS_FLAG.DELETED.name()))) {

                    // Sets that do not match the requested rank still increment the counter below,
                    // so the rank counts every accepted set, not only the selected ones.
                    if (patternSetRank == -1 || currentPatternSetRank == patternSetRank) {

                      // loop over pattern in current pattern set
                      for (Object defGroupBean8 : defGroupBean7.getDefGroups()) {
                        SPSSMLDefGroupBean defGroupBean9 = (SPSSMLDefGroupBean) defGroupBean8;
                        if (defGroupBean9.getRole().equalsIgnoreCase("PATTERN") &&
                            (!skipDeleted || !defGroupBean9.getStatus().equalsIgnoreCase(SPSSMLUtils.SPSSML_STATUS_FLAG.DELETED.name()))) {

                          TlaPattern tlaPattern = new TlaPattern();
                          // The rank stored here is the id that getPatternInPatternSet filters on.
                          tlaPattern.setPatternSetid(currentPatternSetRank);
                          tlaPattern.setPatternSetName(defGroupBean7.getName());
                          tlaPattern.setName(defGroupBean9.getName());

                          for (Object defBean : defGroupBean9.getDefs()) {
                            SPSSMLDefBean defBean2 = (SPSSMLDefBean) defBean;
                            // If the value def has several vals, each one overwrites the last, so
                            // the pattern keeps the final val. Output vals are appended in their
                            // order.
                            if (defBean2.getName().equalsIgnoreCase("value")) {
                              for (Object valBean : defBean2.getVals()) {
                                SPSSMLValBean valBean2 = (SPSSMLValBean) valBean;
                                tlaPattern.setValue(valBean2.getV());
                              }
                            }
                            if (defBean2.getName().equalsIgnoreCase("output")) {
                              for (Object valBean : defBean2.getVals()) {
                                SPSSMLValBean valBean2 = (SPSSMLValBean) valBean;
                                tlaPattern.addOutput(valBean2.getV());
                              }
                            }
                          }

                          // Groups are parsed only after value and outputs are set; availableTypes
                          // is handed through to that parsing.
                          tlaPattern.initTlaGroups(availableTypes);

                          patterns.add(tlaPattern);
                        }
                      }
                    }
                    currentPatternSetRank++;
                  }
                }
              }
            }
          }
        }
      }
    }
    return patterns;
  }

  //-----------------------------------------------------------------------------------------------------------------------------------
  private void loadPatternsFromNativeFile(String[] inputs,
      ArrayList<TlaPattern> patterns, Set<String> availableTypes) {
    // Parses an INI-like text. A line starting '[pattern' opens a new pattern, any other '[' line
    // ends the current one, and '#' lines are skipped. Lines starting name, value or output set
    // fields. Lines after a value line are appended, trimmed, to the value until another key or
    // section line. An unrecognised line outside a value ends the current pattern. A pattern's
    // groups are initialised when the next '[pattern' line is met.
    boolean bInValue = false;
    TlaPattern currentPattern = null;
    for (String line : inputs) {
      if (line.startsWith("[pattern")) {
        if (currentPattern != null) {
          currentPattern.initTlaGroups(availableTypes);
        }
        patterns.add(new TlaPattern());
        currentPattern = patterns.get(patterns.size() - 1);
        bInValue = false;
      } else if (line.startsWith("[")) {
        bInValue = false;
        currentPattern = null;
      } else if (line.startsWith("#")) {
        bInValue = false;
      } else {
        if (currentPattern != null) {
          if (line.startsWith("name")) {
            // Only the text between the first and second '=' is kept, trimmed.
            String[] s = line.split("=");
            currentPattern.setName(s[1].trim());
            bInValue = false;
          } else if (line.startsWith("value")) {
            String[] s = line.split("=");
            currentPattern.setValue(s[1].trim());
            bInValue = true;
          } else if (line.startsWith("output")) {
            String[] s = line.split("=");
            // Takes the single character after the first '(' of the key; for example,
            // 'output(3)=...' gives '3'.
            String snum = s[0].substring(s[0].indexOf('(') + 1, s[0].indexOf('(') + 2);
            currentPattern.addOutput(s[1].trim(), snum);
            bInValue = false;
          } else {
            if (bInValue) {
              currentPattern.setValue(currentPattern.getValue() + line.trim());
            } else {
              bInValue = false;
              currentPattern = null;
            }
          }
        }
      }
    }
  }

  //-----------------------------------------------------------------------------------------------------------------------------------
  private void generateAqlPatterns(String outputDir, String lang, ArrayList<TlaPattern> patterns, Set<String> availableTypes)
      throws IOException, ConverterException {
    // Each pattern's AQL is first rendered into a StringWriter, so a ConverterException from
    // generateAql comes before its module folder and file are created. Such a pattern is logged,
    // marked invalid and skipped, and the loop goes on with the next one.
    for (TlaPattern pattern : patterns) {

      StringWriter s = new StringWriter();
      BufferedWriter aql_pattern = new BufferedWriter(s);
      try {
        pattern.generateAql(aql_pattern, lang, availableTypes);

        // Folder and file share the pattern's module name: <outputDir>/<module>/<module>.aql.
        String moduleName = pattern.getModuleName(lang);
        
        String dir = outputDir + "/" + moduleName;
        File file = new File(dir);
        file.mkdirs();
        String path = dir + "/"+moduleName+".aql";
        BufferedWriter aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));         

        // file header
        aql.write("-- ----------------------------------------------");
        aql.newLine();
        aql.write("-- auto generated by TlaPatternManager::generateAqlPatterns");
        aql.newLine();
        aql.write("-- ------------------------------------------------");
        aql.newLine();
        aql.newLine();

        // The header imports udf, the sentence view as Sentences, and the base module whose merge
        // and repeatable views the pattern body may select from.
        aql.write("module " + moduleName + ";");
        aql.newLine();
        aql.newLine();
        aql.write("import module udf;");
        aql.newLine();
        aql.write("import view Sentences_" + lang + " from module sentence_"+lang+" as Sentences;");
        aql.newLine();       
        aql.write("import module tla_pattern_base_" + lang + ";");
        aql.newLine();
        aql.newLine();
        aql.write("set default dictionary language as '" + lang + "';");
        aql.newLine();
        aql.newLine();

        // Flushes the buffered pattern text into the StringWriter before copying it; without this
        // the tail of the body could be missing from the file.
        aql_pattern.flush();
        aql.write(s.toString());
        aql.newLine();
        aql.newLine();

        // close file
        aql.close();
        
        
      } catch (ConverterException e) {
        log.warn("Invalid pattern (skipped)" + pattern.getName() + " (see details below)"); //$NON-NLS-1$ //$NON-NLS-2$
        pattern.setValid(false);
        log.warn(e);
      }
    }
  }

  //-----------------------------------------------------------------------------------------------------------------------------------
  private void generateAqlPatternsUnion(BufferedWriter aql, String lang, String patternSetId,
      ArrayList<TlaPattern> patterns, Set<String> availableTypes) throws IOException {

    // file header
    aql.write("-- ------------------------------------------------");
    // Writes one pattern set's part of module tla_<lang>. It imports each valid pattern module,
    // unions their outputs and their matches with a 1-based priority, and consolidates the
    // matches. It then joins back the outputs of the surviving matches into
    // Final_Tlas_set<id>_unconsolidated_<lang>, which it exports.
    aql.newLine();
    aql.write("-- auto generated by TlaPatternManager::generateAqlPatternsUnion");
    aql.newLine();
    aql.write("-- ------------------------------------------------");
    aql.newLine();
    aql.newLine();

    aql.write("module tla_"+lang+";");
    aql.newLine();
    aql.newLine();

    if(patterns.size()>0){

      // first loop over all valid pattern imported modules
      for (TlaPattern pattern : patterns) {
        if(!pattern.isValid()){
          continue;
        }
        aql.write("import module "+pattern.getModuleName(lang)+";");
        aql.newLine();
      }
      aql.newLine();

      // now output pattern union output 
      aql.write("create view pattern_set" + patternSetId + "_outputs_union_unconsolidated as");
      aql.newLine();      

      // union them all 
      boolean first = true;
      // singlePattern is judged on all patterns, valid or not. A lone select is written without
      // parentheses; several are wrapped so they can be joined by 'union all'.
      boolean singlePattern = patterns.size() == 1;
      // Ranks grow only for valid patterns, in list order. With patterns A, B (invalid) and C, A
      // gets priorityLevel 1 and C gets 2. The second union repeats the same numbering, so each
      // pattern has the same priority in both views.
      int rank = 1;
      for (TlaPattern pattern : patterns) {

        if(!pattern.isValid()){
          continue;
        }
        
        if (!first) {
          aql.write("union all");
          aql.newLine();
        }
        if (singlePattern) {
          // Each pattern's _output_all view supplies the concept/type columns, outputRank and
          // names that the final view below selects from Y.
          aql.write("select " + rank + " as priorityLevel, X.* from " + pattern.getModuleName(lang) + "." + pattern.getAqlName(lang) + "_output_all X");
        } else {
          aql.write("(select " + rank + " as priorityLevel, X.* from " + pattern.getModuleName(lang) + "." + pattern.getAqlName(lang) + "_output_all X)");
        }
        aql.newLine();
        first = false;
        rank++;
      }

      aql.write(";");
      aql.newLine();

      // now output pattern union 
      aql.write("create view patterns_set" + patternSetId + "_union_unconsolidated as");
      aql.newLine();      

      // union them all 
      first = true;
      rank = 1;
      for (TlaPattern pattern : patterns) {

        if(!pattern.isValid()){
          continue;
        }

        if (!first) {
          aql.write("union all");
          aql.newLine();
        }

        if (singlePattern) {
          // Only the span and the pattern name are kept here, since consolidation and the later
          // join need nothing else.
          aql.write("select "+rank+" as priorityLevel, X.pattern_val, X.patternName from " + pattern.getModuleName(lang) + "." + pattern.getAqlName(lang) + " X");
        } else {
          aql.write("(select "+rank+" as priorityLevel, X.pattern_val, X.patternName from " + pattern.getModuleName(lang) + "." + pattern.getAqlName(lang) + " X)");
        }
        aql.newLine();
        first = false;
        rank++;
      }

      aql.write(";");
      aql.newLine();

      // outputs
      aql.write("create view patterns_set" + patternSetId + "_union_consolidated as");
      aql.newLine(); 
      aql.write("select * from patterns_set" + patternSetId + "_union_unconsolidated X");
      aql.newLine();   
      // LeftToRight consolidation runs over the spans of all patterns in the set, with
      // priorityLevel deciding between competing matches. The join below then keeps only the
      // outputs whose pattern and span survived.
      aql.write("consolidate on X.pattern_val using 'LeftToRight' with priority from X.priorityLevel;");
      aql.newLine();   
      aql.newLine();      
      aql.write("-- output view patterns_set" + patternSetId + "_union_consolidated;");
      aql.newLine();

      // to put back all outputs of consolidated patterns
      aql.newLine();      
      aql.write("-- to put back all outputs of consolidated patterns");
      aql.newLine();      
      aql.write("create view Final_Tlas_set"+patternSetId+"_unconsolidated_" + lang+" as");
      aql.newLine();  
      aql.write("select");
      aql.newLine();  
      aql.write("Y.priorityLevel as priorityLevel,");
      aql.newLine();  
      aql.write("Y.concept1 as concept1, Y.type1 as type1,");
      aql.newLine();  
      aql.write("Y.concept2 as concept2, Y.type2 as type2,");
      aql.newLine();  
      aql.write("Y.concept3 as concept3, Y.type3 as type3,");
      aql.newLine();  
      aql.write("Y.concept4 as concept4, Y.type4 as type4,");
      aql.newLine();  
      aql.write("Y.concept5 as concept5, Y.type5 as type5,");
      aql.newLine();  
      aql.write("Y.pattern_val as pattern_val,");
      aql.newLine();  
      aql.write("Y.outputRank as outputRank,");
      aql.newLine();  
      aql.write("Y.patternName as patternName,");
      aql.newLine();  
      aql.write("Y.patternSetName as patternSetName");
      aql.newLine();  
      aql.write("from patterns_set"+patternSetId+"_union_consolidated X, pattern_set"+patternSetId+"_outputs_union_unconsolidated Y");
      aql.newLine();
      aql.write("where ");
      aql.newLine();
      // The join keys are the same pattern-name text and the same span, so each surviving match
      // brings back every output row its pattern produced for that span.
      aql.write("Equals(GetText(X.patternName), GetText(Y.patternName))");
      aql.newLine();
      aql.write("and");
      aql.newLine();
      aql.write("Equals(X.pattern_val, Y.pattern_val);");     
      aql.newLine();    
      aql.newLine();    

      aql.newLine();
      aql.write("export view Final_Tlas_set"+patternSetId+"_unconsolidated_" + lang +";");
      aql.newLine();

    }
    else {
      // tlasets_<lang>.aql selects the final view of every set, so a set without patterns has one.
      aql.write("create view Final_Tlas_set"+patternSetId+"_unconsolidated_" + lang+" as");
      aql.newLine();
      aql.write(NO_TLA_MATCH + ";");
      aql.newLine();
      aql.write("export view Final_Tlas_set"+patternSetId+"_unconsolidated_" + lang +";");
      aql.newLine();
    }
  }


  //-----------------------------------------------------------------------------------------------------------------------------------
  private void generateAqlMergeViews(BufferedWriter aql, String lang, ArrayList<TlaPattern> patterns, Set<String> availableTypes) throws IOException, ConverterException {
        
    // file header
    aql.write("-- ------------------------------------------------");
    // Writes the base module's first part: the Tok view, a typed view for each sequence used
    // inside OR groups, one dictionary view per literal atom, and one exported PtnMerge_ view per
    // distinct OR expression. Only OR groups that their pattern uses in an output are considered.
    // Each such group gets its merge view name stored on it for later steps.
    aql.newLine();
    aql.write("-- auto generated by TlaPatternManager::generateAqlMergeViews");
    aql.newLine();
    aql.write("-- ------------------------------------------------");
    aql.newLine();
    aql.newLine();    

    aql.write("-- KNOWN ISSUE: the use of <token> in a pattern match is incompatible with the \"inline_match on sentence\" clause");
    aql.newLine();
    aql.write("-- need to use our own definition of Token (Tok).");
    aql.newLine();
    aql.newLine();
    // Each Tok row is one token of a sentence, matched by a regex over exactly 1 token.
    aql.write("create view Tok as");
    aql.newLine();
    aql.write("  extract");
    aql.newLine();
    aql.write("    regex /.+/");
    aql.newLine();
    aql.write("    on 1 token in s.sentence ");
    aql.newLine();
    aql.write("    as match");
    aql.newLine();
    aql.write("  from");
    aql.newLine();
    aql.write("    Sentences s");
    aql.newLine();
    aql.write(";");
    aql.newLine();
    aql.newLine();
    aql.write("export view Tok;");
    aql.newLine();
    aql.newLine();    

    // create view for all elements in prefix/suffix/OR expression of the pattern that are of long sequence type
    Set<String> lSeqExprs = new HashSet<String>();
    // Sequences are collected in a set, so a sequence that appears in several OR groups gets a
    // single view.
    for (TlaPattern pattern : patterns) {
      for (TlaGroup group : pattern.getTlaGroups()) {
        if (group.isOrExpr()) {
          if (pattern.isUsedInOutput(group.getNum())) {

            Set<TlaSubExpr> lexpr = getSortedOrExpr(group.getValue());

            for (TlaSubExpr sexpr : lexpr) {
              if (sexpr.isSequence()) {
                lSeqExprs.add(sexpr.getValue());
              }
            }
          }
        }
      }
    }

    // we need to put it in a dedicate map so we can use it later, when using the expression in OR expr
    Map<String, String> lSeqTypeUnknownExprs= new HashMap<String, String>();
    for (String seqExpr : lSeqExprs) {
      // Each sequence is compiled as a separate pattern named from 'Seq_' plus its text. It is
      // then wrapped in a view that gives every match the type 'Unknown', so it has the
      // typeName/concept shape of the merge union.
      TlaPattern pattern = new TlaPattern();
      pattern.setValue(seqExpr);
      pattern.setName(ConverterUtil.sanitizeName("Seq_"+seqExpr));
      pattern.initTlaGroups(availableTypes);
      pattern.generateAql(aql, lang, availableTypes);
      
      // we need to transform this to an seqtypunknown
      String viewName = pattern.getAqlName(lang).replace("Seq_","SeqTypeUnknown_");
      aql.write("create view " + viewName + " as");
      aql.newLine();
      aql.write("select");
      aql.newLine();
      aql.write("   'Unknown' as typeName,");
      aql.newLine();
      aql.write("   X.pattern_val as concept");
      aql.newLine();
      aql.write("from " + pattern.getAqlName(lang) + " X");
      aql.newLine();
      aql.write("consolidate on X.pattern_val;");  
      aql.newLine();
      aql.newLine();
      lSeqTypeUnknownExprs.put(pattern.getValue(),viewName);
    }


    // search all OR expression
    // only if part of an output clause
    Set<String> lOrExprs = new HashSet<String>();
    // This pass must follow the construction of the sequence map, because the view name stored on
    // each group embeds SeqTypeUnknown_ names taken from that map.
    for (TlaPattern pattern : patterns) {
      for (TlaGroup group : pattern.getTlaGroups()) {
        if (group.isOrExpr()) {
          if (pattern.isUsedInOutput(group.getNum())) {

            // cleanOrExpr gives one string per set of alternatives, so OR groups listing the same
            // atoms in a different order share one merge view.
            lOrExprs.add(cleanOrExpr(group.getValue()));

            // set group viewname for proper merge
            group.setAqlViewName(getAqlViewNameFromOrExpr(group.getValue(),lang,lSeqTypeUnknownExprs));
          }
        }
      }
    }

    // search all atoms in OR expression
    Set<String> ldict = new HashSet<String>();
    // ldict spans all OR expressions, so an atom shared by several of them gets only one
    // dictionary and one view.
    for(String sOrExpr : lOrExprs){

      aql.write("-- " + sOrExpr);
      aql.newLine();

      Set<TlaSubExpr> lexpr = getSortedOrExpr(sOrExpr);

      for(TlaSubExpr sexpr : lexpr){
        // Atoms starting with '$' refer to patterns and get no dictionary.
        if (!sexpr.getValue().startsWith("$")) { // not a reference to a pattern
          if (!ldict.contains(sexpr.getValue())){ // not already processed

            ldict.add(sexpr.getValue());

            // create dictionary
            String dictname = ConverterUtil.sanitizeName(sexpr.getValue())+"Dict_"+lang;
            // Both names are the sanitized atom with 'Dict_<lang>' or '_<lang>' appended; the
            // union below rebuilds the view name the same way.
            String vname = ConverterUtil.sanitizeName(sexpr.getValue())+"_"+lang;

            // Single quotes in the atom are backslash-escaped for the AQL string literal; for
            // example, atom it's gives ('it\'s').
            aql.write("create dictionary " + dictname +" as ('"+sexpr.getValue().replace("'", "\\'")+"');");
            aql.newLine();

            aql.write("create view "+ vname +" as");
            aql.newLine();
            aql.write("select X.typeName as typeName, X.concept as concept");
            aql.newLine();
            aql.write("from (");
            aql.newLine();
            aql.write(" extract 'token' as typeName, dictionary '" + dictname + "' on Sentences.sentence as concept");
            aql.newLine();
            aql.write(" from Sentences )X");
            aql.newLine();
            aql.write("consolidate on X.concept;");  
            aql.newLine();
            aql.newLine();

          }
        }
      }

      // build the merge view as a union of all atoms
      aql.write("create view " + getAqlViewNameFromOrExpr(sOrExpr,lang,lSeqTypeUnknownExprs) + " as");
      aql.newLine();

      int i = 0;
      for (TlaSubExpr subExpr : lexpr) {

        if (i > 0 ) {
          aql.newLine();
          aql.write("union all");
          aql.newLine();
        }

        aql.write("(select X.typeName as typeName, X.concept as concept from ");
        
        // Sequence atoms read from their SeqTypeUnknown_ view. Every other atom, including '$'
        // pattern references, reads from a view named by sanitizing the atom and adding '_<lang>'.
        if (lSeqTypeUnknownExprs.containsKey(subExpr.getValue())) {
          aql.write(lSeqTypeUnknownExprs.get(subExpr.getValue()));
        } else {
          String sexpr = ConverterUtil.sanitizeName(subExpr.getValue());
          aql.write(sexpr); 
          aql.write("_"+lang); 
        }
        aql.write(" X)");


        i++;
      }

      aql.write(";");
      aql.newLine();
      aql.newLine();

      aql.write("export view " + getAqlViewNameFromOrExpr(sOrExpr,lang,lSeqTypeUnknownExprs) + ";");
      aql.newLine();
      aql.newLine();
    }
  }


  //-----------------------------------------------------------------------------------------------------------------------------------
  private void generateAqlRepeatableElementsUsedInOutput(BufferedWriter aql, String lang,
      ArrayList<TlaPattern> allpatterns, Set<String> availableTypes) throws IOException, ConverterException {

    // get all repeatable seq or type unkown in outputs
    // we keep already processed in a map not to have duplicate code	  
    Map<String, TlaGroup> mapRepeatableGroupsUsedInOutput = new HashMap<String, TlaGroup>();
    // Only required, repetitive groups that their pattern uses in an output qualify. The map keeps
    // one group per distinct value, with a later group replacing an earlier one, so each element's
    // AQL is written once. The list keeps every group so that each one receives the shared view
    // name at the end.
    List<TlaGroup> lRepeatableGroupsUsedInOutput = new ArrayList<TlaGroup>();
    for (TlaPattern pattern : allpatterns) {	
      for (TlaGroup group : pattern.getTlaGroups()) {
        if (!group.isOptional()) {		
          if (group.isRepetitive()){
            if (pattern.isUsedInOutput(group.getNum())) {
              mapRepeatableGroupsUsedInOutput.put(group.getValue(), group);
              lRepeatableGroupsUsedInOutput.add(group);
            }
          }
        }
      }
    }

    // create aql compatible repeatable elements
    aql.write("-- ------------------------------------------------");
    aql.newLine();
    aql.write("-- auto generated by TlaPatternManager::generateAqlRepeatableElementsUsedInOutput");
    aql.newLine();
    aql.write("-- ------------------------------------------------");
    aql.newLine();    
    aql.newLine(); 

    for (TlaGroup group : mapRepeatableGroupsUsedInOutput.values()) {

      TlaPattern pattern = new TlaPattern();
      pattern.setPatternSetid(0);
      pattern.setPatternSetName("_set_repeatable");
      pattern.setName(PREFIX_REPEATABLE + ConverterUtil.sanitizeName(group.getValue()));
      
      // consolidateRepeatable rewrites the group as one mandatory copy followed by the remaining
      // repetitions, and that text becomes the new pattern's value.
      String result = consolidateRepeatable(group);

      pattern.setValue(result);
      pattern.addOutput("$1" + "\t" + "#" + "1");
      pattern.initTlaGroups(availableTypes);

      // check if we have an aql view name in order to generate merge view inside the pattern
      if (group.getAqlViewName()!=null && group.getAqlViewName().startsWith("PtnMerge")) {
        for (TlaGroup tlaGroup : pattern.getTlaGroups()) {
          tlaGroup.setAqlViewName(group.getAqlViewName());
        }
      }

      pattern.generateAqlForRepeatableGroup(aql, lang);      
    }


    // we have to set properly the AQL view name of group so that reference to outputs are generated correctly
    for (TlaGroup group : lRepeatableGroupsUsedInOutput) {
      // Overwrites each qualifying group's view name, replacing any PtnMerge_ name, so that output
      // references point to the repeatable view. The per-pattern modules are generated after this
      // and read the new name.
      group.setAqlViewName(getViewNameForRepeatableGroupUsedInOuput(group.getValue(),lang));	  
    }
  }

  private String getViewNameForRepeatableGroupUsedInOuput(String value,
      String lang) {
    // Example: value V with lang en gives 'Ptn_Repeatable_' + sanitizeName(V) + '_en'.
    return "Ptn_"+PREFIX_REPEATABLE+ConverterUtil.sanitizeName(value)+"_"+lang;
  }


  //-----------------------------------------------------------------------------------------------------------------------------------
  private String consolidateRepeatable(TlaGroup group) {

    // The last sub-expression is taken as the interval, so the group needs at least one
    // sub-expression. An empty string is returned when that interval is not {min,max}, optionally
    // preceded by ')', and the caller uses it as the pattern value anyway.
    String result = "";

    ArrayList<TlaSubExpr> subExprs = group.getTlaSubExprs();

    String base = "";
    // An OR group's base is its stored merge view name; for any other group it is all
    // sub-expressions except the last, concatenated in order.
    if (group.isOrExpr()) {
      base = group.getAqlViewName();
    } else {
      for (int i = 0; i < subExprs.size() - 1; i++) {
        base += subExprs.get(i).getValue(); // already cleaned with '\' in case of  repeatable quoted string 
      }
    }

    String interval = subExprs.get(subExprs.size() - 1).getValue();
    // interval is like {minval,maxval} where minval, maxval are int
    // => (expr) (expr){minval-1,maxval-1}
    Pattern pattern = Pattern.compile("(\\)?)\\{([0-9]+),([0-9]+)\\}");
    Matcher matcher = pattern.matcher(interval);
    if (matcher.matches()) {
      // Both bounds drop by one because the first copy is written outside the interval. For
      // example, base 'ab' with '{2,4}' gives '(ab) (ab){1,3}', and a {1,n} interval gets a lower
      // bound of 0.
      int minval = Integer.parseInt(matcher.group(2)) - 1;
      int maxval = Integer.parseInt(matcher.group(3)) - 1;
      result = "(" + base + ")" + " (" + base + "){" + minval + "," + maxval + "}";                               
    }
    return result;
  }

  //-----------------------------------------------------------------------------------------------------------------------------------
  // Added Seq Type Unknown types mapping to the group aql view names.

  private String getAqlViewNameFromOrExpr(String sOrExpr, String lang, Map<String, String> lSeqTypeUnknownExprs) {
    // Builds 'PtnMerge', then '_' plus one name per alternative in sorted order, then '_<lang>',
    // and sanitizes the whole. An alternative contributes its SeqTypeUnknown_ view name if mapped,
    // its name without '$' if it is a pattern reference, or else the sub-expression's string form.
    // Example: '($Foo)' with lang en gives sanitizeName('PtnMerge_Foo_en').
    Set<TlaSubExpr> lexpr = getSortedOrExpr(sOrExpr);

    String sresult = "PtnMerge";

    for (TlaSubExpr sexpr : lexpr) {
      sresult = sresult + "_";

      if (lSeqTypeUnknownExprs.containsKey(sexpr.getValue())) {
        sresult = sresult + lSeqTypeUnknownExprs.get(sexpr.getValue());
      }
      else {  	   
        if(sexpr.getValue().startsWith("$")) { // a pattern name
          sresult = sresult + sexpr.getValue().substring(1);
        }
        else { // dictionary
          sresult = sresult + sexpr;
        }
      }

    }
    sresult = sresult + "_" + lang;

    sresult = ConverterUtil.sanitizeName(sresult); // remove forbidden character

    return sresult;
  }

  //-----------------------------------------------------------------------------------------------------------------------------------
  private Set<TlaSubExpr> getSortedOrExpr(String sOrExpr) {
    // Keeps the text between the first character and the last ')', turns '|' into commas and drops
    // inner parentheses; '(a|(b|c))' becomes 'a,b,c'. The input must contain ')', or substring
    // throws. A TreeSet holds the alternatives, so the result follows TlaSubExpr's ordering and
    // alternatives that compare equal are kept once.
    sOrExpr = sOrExpr.substring(1, sOrExpr.lastIndexOf(")"));
    sOrExpr = sOrExpr.replace("|", ",");
    sOrExpr = sOrExpr.replace("(", "");
    sOrExpr = sOrExpr.replace(")", "");

    Scanner myScanner = new Scanner(sOrExpr);
    myScanner.useDelimiter(",");
    SortedSet<TlaSubExpr> lexpr = new TreeSet<TlaSubExpr>();
    while (myScanner.hasNext()) {
      String svalue = myScanner.next();
      TlaSubExpr subExpr = new TlaSubExpr();        
      subExpr.setValue(svalue,null);// no pos
      lexpr.add(subExpr);
    } 
    myScanner.close();
    return lexpr;
  }

  //-----------------------------------------------------------------------------------------------------------------------------------
  private String cleanOrExpr(String sOrExpr) {
    // Rebuilds the expression from the sorted set, for example '(a|b)'. Two OR expressions with
    // the same alternatives therefore give the same string, whatever order they were written in.
    String sout = "";
    Set<TlaSubExpr> lexpr = getSortedOrExpr(sOrExpr);
    for (TlaSubExpr exp : lexpr) {
      if (!sout.isEmpty()) {
        sout += "|";
      }
      sout += exp.getValue();
    }
    sout = "(" + sout + ")";
    return sout;
  }

  //-----------------------------------------------------------------------------------------------------------------------------------
  public boolean isGenerateAqlRequired(SPSSMLRawBean deltaBean, String lang) {
    // Deleted sets and patterns are kept here, so a delta whose only change is a deletion still
    // requires AQL generation. Types are not gathered, since the check only asks whether any
    // pattern exists.
    Set<String> availableTypes = new HashSet<String>();
    ArrayList<TlaPattern> patterns = getAllPatternsFromSPSSML(deltaBean, lang, availableTypes, false);

    if(!patterns.isEmpty()) {
      return true;
    }

    return false;
  }

  //-----------------------------------------------------------------------------------------------------------------------------------
  public List<String> getAddedOrModifiedPatterns(SPSSMLRawBean deltaBean, String lang) {
    // Unlike isGenerateAqlRequired, this skips deleted sets and patterns, so only patterns still
    // present in the delta are listed, each by its module name.
    List<String> result = new ArrayList<String>();
    Set<String> availableTypes = new HashSet<String>();
    ArrayList<TlaPattern> patterns = getAllPatternsFromSPSSML(deltaBean,lang, availableTypes);
    for (TlaPattern pattern : patterns) {
      result.add(pattern.getModuleName(lang));
    }   

    return result;
  }

}
