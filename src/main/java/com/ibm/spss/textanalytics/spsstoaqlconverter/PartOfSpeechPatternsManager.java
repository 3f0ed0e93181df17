/*
 * Converts the part-of-speech patterns in a parsed SPSSML document into one AQL module file for a
 * language. generateAqlFromSPSSML drives the flow: getPatternsFromSPSSML collects the pattern
 * strings for the language, and isValidPattern keeps those whose every letter is an allowed tag.
 * Next, generateAql writes the module header and one extraction view per pattern, and
 * generateAqlUnion writes a view that combines them all. The allowed-tag set is instance state
 * read during generation. One BufferedWriter is opened and closed by generateAqlFromSPSSML and
 * passed through the writers in a fixed order: header and pattern views first, then the union.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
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

import org.apache.log4j.Logger;

public class PartOfSpeechPatternsManager {

    private static final Logger log = Logger.getLogger(PartOfSpeechPatternsManager.class);

    /**
     * Holds single-letter part-of-speech tags a pattern may use, each stored as a one-character
     * string. It starts empty and is replaced whole by setValidPoses, which must be called before
     * generateAqlFromSPSSML for its tags to count.
     */
    private Set<String> lValidPoses = new HashSet<String>();

    /**
     * Runs one conversion on a fixed local SPSSML file for English, with default ConverterSettings
     * and output under a relative "aql" directory. Read, parse and write errors only print a stack
     * trace.
     */
    public static void main(String[] args) {

        try {

            BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(
                    "C:\\Users\\exampleuser\\Documents\\spss_dicts\\extract_input.xml"), "UTF-8"));
            SPSSMLRawBean bean = new SPSSMLRawBean();
            SPSSMLXercesReader reader = new SPSSMLXercesReader();
            reader.readSPSSML(stream, bean);

            PartOfSpeechPatternsManager myPoSPatternManager = new PartOfSpeechPatternsManager();
            ConverterSettings settings = new ConverterSettings();

            myPoSPatternManager.generateAqlFromSPSSML(bean, "en", "aql", settings);

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (SPSSMLHelperException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true whenever it returns. Failing to create or close the output file throws
     * IOException, while write errors inside the generators are only logged or printed. Patterns
     * come from a HashSet, so the order of views and union members in the file is not fixed.
     */
    public boolean generateAqlFromSPSSML(SPSSMLRawBean bean, String lang, String outputDir, ConverterSettings converterSettings) throws IOException {

        Set<String> lpatterns = getPatternsFromSPSSML(bean, lang);
        // Without setValidPoses only these three letters are valid. A set given to setValidPoses
        // is stored by reference, so these three letters are added to the caller's own set. They
        // are added before the validity loop so that patterns built from them are accepted.
        lValidPoses.add("m");
        lValidPoses.add("u");
        lValidPoses.add("z");

        // Invalid patterns are dropped with a warning. An empty pattern passes the check, since it
        // has no letter to reject.
        List<String> lvalidPatterns = new ArrayList<String>();
        for (String pattern : lpatterns) {
            if (isValidPattern(pattern)) {
                lvalidPatterns.add(pattern);
            }
            else {
                log.warn("pattern '" + pattern + "' skipped (unknown Part Of Speech)");
            }
        }

        // For outputDir "aql" and lang "en", the file is
        // aql/textAnalytics/src/pospatterns_en/pospatterns_en.aql. mkdirs creates any missing
        // directories, and an existing file is overwritten.
        String dir = outputDir + "/textAnalytics/src/pospatterns_" + lang;
        File file = new File(dir);
        file.mkdirs();
        String path = dir + "/pospatterns_" + lang + ".aql";
        BufferedWriter aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));

        //if extractUniterms add $m pattern to aql to get single words
        if (converterSettings.isExtractUniterms() && !lvalidPatterns.contains("m")) {
            // The single-word pattern is added before generateAql runs, so it also gets its own
            // PosPattern_m_<lang> view.
            lvalidPatterns.add("m");
        }

        generateAql(aql, lang, lvalidPatterns);
        // if uppercase algorithm, add the "ZZ" patterns to the union
        if (converterSettings.isUseUppercaseAlgo()) {
            // These four are appended after generateAql has run, so they become union members, but
            // no view is written for them in this file. They also skip the validity check.
            lvalidPatterns.add("ZZZZZ");
            lvalidPatterns.add("ZZZZ");
            lvalidPatterns.add("ZZZ");
            lvalidPatterns.add("ZZ");
        }
        generateAqlUnion(lvalidPatterns, lang, aql);

        // Closing flushes the buffered AQL to disk; the generators only write into the buffer.
        aql.close();

        return true;
    }

    /**
     * Checks letter by letter, so a pattern is valid only when each of its letters is in
     * lValidPoses. With {m,u,z}, "mu" passes and "mn" fails at 'n'.
     */
    private boolean isValidPattern(String pattern) {

        for (int i = 0; i < pattern.length(); i++) {

            String pos = pattern.substring(i, i + 1);
            if (!lValidPoses.contains(pos)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Searches every text service named Extractor, ignoring case, for def groups with role
     * DYNAMIC_POS_PATTERNS and a matching language. From each def named pattern in those groups,
     * every val adds its V string to the result.
     */
    private Set<String> getPatternsFromSPSSML(SPSSMLRawBean bean, String lang) {

        Set<String> result = new HashSet<String>();
        String mainLang = bean.getLang();

        for (Object textServiceObj : bean.getTextServices()) {

            SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
            if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {

                for (Object defGroupObj : textServiceBean.getDefGroups()) {

                    SPSSMLDefGroupBean defGroupBean = (SPSSMLDefGroupBean) defGroupObj;
                    // For lang "en", a group tagged "EN" matches. A group with an empty language
                    // takes the document language from bean.getLang(), so it matches only when the
                    // document itself is "en".
                    if (defGroupBean.getRole().equalsIgnoreCase("DYNAMIC_POS_PATTERNS")
                            && (defGroupBean.getLang().equalsIgnoreCase(lang) || (defGroupBean.getLang().equalsIgnoreCase("") && mainLang.equalsIgnoreCase(lang)))) {

                        for (Object defsObj : defGroupBean.getDefs()) {

                            SPSSMLDefBean defBean = (SPSSMLDefBean) defsObj;
                            if (defBean.getName().equalsIgnoreCase("pattern")) {

                                for (Object valsObj : defBean.getVals()) {

                                    SPSSMLValBean valBean = (SPSSMLValBean) valsObj;

                                    // The set already drops repeats; this check adds a warning, so
                                    // a pattern listed twice still yields one view.
                                    if (result.contains(valBean.getV())) {
                                        log.warn("Pattern '" + valBean.getV() + "' skipped (duplicate)");
                                    }

                                    result.add(valBean.getV());
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns every distinct letter used in the language's patterns, without consulting
     * lValidPoses. For patterns "nm" and "mu" the result is {n, m, u}.
     */
    public Set<String> getPosesUsedByPatterns(SPSSMLRawBean bean, String lang) {

        Set<String> posPatterns = getPatternsFromSPSSML(bean, lang);
        Set<String> result = new HashSet<String>();
        for (String pattern : posPatterns) {
            for (char pos : pattern.toCharArray()) {
                result.add(String.valueOf(pos));
            }
        }

        return result;
    }

    /**
     * Reads one pattern per line and drops blank lines. The '#' test runs before trimming, so only
     * lines with '#' in the first column are skipped. On a missing or unreadable file it prints
     * the stack trace and returns the lines read so far, possibly none.
     */
    private List<String> getPatternsFromFile(String path) {

        List<String> lpatterns = new ArrayList<String>();
        FileInputStream fstream;
        try {
            fstream = new FileInputStream(path);
            BufferedReader br = new BufferedReader(new InputStreamReader(fstream, "UTF-8"));
            String strLine;

            // Read File Line By Line
            while ((strLine = br.readLine()) != null) {
                if (strLine.startsWith("#")) {
                    continue;
                }
                String pattern = strLine.trim();
                if (!pattern.isEmpty()) {
                    lpatterns.add(pattern);
                }
            }

            br.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return lpatterns;
    }

    /**
     * Writes the module header once: the module name, imports of the pos_base_, pos_ and doc_
     * modules and the Doc_ view for the language, and the default dictionary language. It then
     * writes one view per pattern through the single-pattern overload. Any exception is logged and
     * stops further writing without reaching the caller.
     */
    private void generateAql(BufferedWriter aql, String lang, List<String> lpatterns) {

        try {
            aql.write("-- ---------------------------------------------------------");
            aql.newLine();
            aql.write("-- auto generated by PartOfSpeechPatternManager::generateAql");
            aql.newLine();
            aql.write("-- ---------------------------------------------------------");
            aql.newLine();
            aql.newLine();

            aql.write("module pospatterns_" + lang + ";");
            aql.newLine();
            aql.newLine();
            aql.write("import module pos_base_" + lang + ";");
            aql.newLine();
            aql.write("import module pos_" + lang + ";");
            aql.newLine();
            aql.write("import view Doc_" + lang + " from module doc_" + lang + " as Doc_" + lang + ";");
            aql.newLine();
            aql.newLine();

            aql.write("set default dictionary language as '" + lang + "';");
            aql.newLine();

            aql.newLine();

            aql.write("--");
            aql.newLine();
            aql.write("-- we want to be hyphen insensitive but only if it's a real hyphen (stick to words) ");
            aql.newLine();
            aql.write("-- ");
            aql.newLine();
            aql.newLine();

            for (String spattern : lpatterns) {

                generateAql(aql, lang, spattern);
            }

        }
        catch (Exception e) {
            log.error("error", e);
        }
    }

    /**
     * Writes a view PosPattern_<pattern>_<lang> that extracts one token per pattern letter. Each
     * letter selects the view pos_<letter>_<lang> from module pos_<lang> and forms the alias
     * p<letter><position>.
     */
    private void generateAql(BufferedWriter aql, String lang, String pattern) {

        try {

            aql.write("create view PosPattern_");
            aql.write(pattern + "_" + lang + " as");
            aql.newLine();
            aql.write("extract ");
            aql.newLine();

            String pos = null;
            for (int i = 0; i < pattern.length(); i++) {

                int j = i + 1;

                // A 'z' letter reuses the m view and alias, here and in the two later loops, so
                // the alias names stay the same across all three clauses.
                if (pattern.charAt(i) == 'z') {
                    pos = "m";
                }
                else {
                    pos = Character.toString(pattern.charAt(i));
                }

                // For pattern "nz" this writes "pn1.partOfSpeech as token1," and "pm2.partOfSpeech
                // as token2,", each ending in a comma before the pattern clause.
                aql.write("p" + pos + "" + j + ".partOfSpeech as token" + j + ",");
                aql.newLine();
            }
            aql.write("pattern ");

            String previous_pos = null;
            for (int i = 0; i < pattern.length(); i++) {

                int j = i + 1;
                if (pattern.charAt(i) == 'z') {
                    pos = "m";
                }
                else {
                    pos = Character.toString(pattern.charAt(i));
                }

                // In English and Dutch, a token that follows an m, u, n or f token may be preceded
                // by an optional apostrophe or apostrophe-s. For "nm" in "en" the clause is
                // <pn1.partOfSpeech> ('\''|'\'s')? <pm2.partOfSpeech>. The i > 0 test comes first,
                // so the null previous_pos is never read on the first letter. A preceding 'z'
                // counts as 'm'.
                if (i > 0 && (lang.equals("en") || lang.equals("nl"))
                        && (previous_pos.charAt(0) == 'm' || previous_pos.charAt(0) == 'u' || previous_pos.charAt(0) == 'n' || previous_pos.charAt(0) == 'f')) {
                    aql.write(" ('\\''|'\\'s')? ");
                }
                else {
                    aql.write(" ");
                }

                aql.write("<p" + pos + j + ".partOfSpeech>");

                if (pattern.charAt(i) == 'z') {
                    // A 'z' letter requires a literal hyphen right after its token in the match.
                    aql.write(" '-'");
                }

                previous_pos = pos;
            }
            aql.newLine();
            aql.write("return group 0 as concept ");
            aql.newLine();
            aql.write("from ");
            // The from list must use the same aliases as the extract and pattern clauses. For "nz"
            // in "en" it is pos_en.pos_n_en pn1,pos_en.pos_m_en pm2.
            for (int i = 0; i < pattern.length(); i++) {
                int j = i + 1;
                String modulePrefix = "pos_";

                if (pattern.charAt(i) == 'z') {
                    pos = "m";
                }
                else {
                    pos = Character.toString(pattern.charAt(i));
                }
                if (i > 0) {
                    aql.write(",");
                }
                aql.write(modulePrefix + lang + ".pos_" + pos + "_" + lang + " p" + pos + j);
            }
            aql.write(";");
            aql.newLine();
            aql.newLine();

            // The output statement is written commented out, so the view is not output on its own.
            aql.write("-- output view PosPattern_");
            aql.write(pattern + "_" + lang + ";");
            aql.newLine();
            aql.newLine();

        }
        catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes PosPattern_All_<lang> as a union all with one select per pattern, then exports it.
     * Each select tags the concept with its source view name in ruleId and with a fixed typeName
     * of 'Unknown'. Each listed pattern names a PosPattern view that the select reads from.
     */
    private void generateAqlUnion(List<String> lpatterns, String lang, BufferedWriter aql) {

        int imax = 0;
        for (String spattern : lpatterns) {
            if (imax < spattern.length()) {
                imax = spattern.length();
            }
        }

        try {
            aql.write("-- Pos Pattern");
            aql.newLine();
            aql.newLine();

            aql.write("-- Step 1: Union all pattern matches");
            aql.newLine();
            aql.write("-- Note 1: Pad any missing extra attributes with an empty value,");
            aql.newLine();
            aql.write("--         or a null value, to ensure the schemas are union compatible");
            aql.newLine();
            aql.write("-- Note 2: Carry an extra attribute ruleId to ensure the output of each pattern ");
            aql.newLine();
            aql.write("--         can be reconstructed after consolidation");
            aql.newLine();
            aql.newLine();
            aql.write("create view PosPattern_All_" + lang + " as");
            aql.newLine();

            boolean first_time = true;
            for (String pattern : lpatterns) {

                // "union all" is written between members, never before the first one.
                if (!first_time) {
                    aql.write("union all");
                    aql.newLine();
                }

                String prefix = "";

                aql.write("(select 'Unknown' as typeName, '" + "PosPattern_" + pattern + "_" + lang + "' as ruleId, ");

                aql.write("P.concept from " + prefix + "PosPattern_" + pattern + "_" + lang + " P)");

                aql.newLine();

                first_time = false;
            }
            aql.write(";");
            aql.newLine();
            aql.newLine();

            aql.write("export view PosPattern_All_" + lang + ";");
            aql.newLine();
            aql.newLine();

        }
        catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Passing null makes the next generateAqlFromSPSSML call throw NullPointerException when it
     * adds m, u and z.
     */
    public void setValidPoses(Set<String> lPoses) {
        lValidPoses = lPoses;
    }

    /**
     * Returns true when the delta document holds at least one pattern for lang. No validity check
     * is applied here, so invalid patterns count too.
     */
    public boolean isGenerateAqlRequired(SPSSMLRawBean deltaBean, String lang) {

        Set<String> posPatterns = getPatternsFromSPSSML(deltaBean, lang);

        return !posPatterns.isEmpty();
    }
}
