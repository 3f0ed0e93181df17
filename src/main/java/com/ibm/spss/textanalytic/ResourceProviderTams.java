/*
 * Copies language-specific TAM files and a language POS dictionary text file from the classpath
 * into directories on disk. The two public entry points each pick a list of template names and a
 * destination, then hand off to copyResources. copyResources turns each template into a concrete
 * file name by substituting the language, opens it through getResource and writes it to the
 * destination with Commons IO. A missing resource stops the copy with an IOException, and files
 * copied before it stay on disk.
 */
package com.ibm.spss.textanalytic;

import com.ibm.spss.textanalytics.Language;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ResourceProviderTams {
    static private final Logger log = Logger.getLogger(ResourceProviderTams.class);
    static private String rootPathTams = "tams";
    static private String rootPathLangDicPoses = "langDicPoses";

    /**
     * Templates whose "<lang>" placeholder is filled with Language.name(), so with en
     * "langDictPoses_<lang>.txt" becomes "langDictPoses_en.txt".
     */
    static String[] PROVIDED_TEMPS_FOR_EXTRACTION  =  {"langDictPoses_<lang>.txt"};

    static String[] PROVIDED_TAMS_FOR_EXTRACTION   =  {"udf.tam", "type_base.tam", "doc_<lang>.tam", "pos_base_<lang>.tam", "sentence_<lang>.tam", "abbrev_<lang>.tam"};
    /**
     * The scoring set is the extraction set minus "type_base.tam" and "pos_base_<lang>.tam".
     */
    static String[] PROVIDED_TAMS_FOR_SCORING      =  {"udf.tam",                 "doc_<lang>.tam",                          "sentence_<lang>.tam", "abbrev_<lang>.tam"};

    public static void copyResourcesForScoring(Language lang, String outputDir) throws IOException {

        copyResources(rootPathTams, PROVIDED_TAMS_FOR_SCORING, lang, outputDir);
    }

    /**
     * TAMs go to outputRootDir/textAnalytics/bin and the POS dictionary to outputRootDir/temp;
     * with root "/out" and en on Unix, the results include "/out/textAnalytics/bin/udf.tam" and
     * "/out/temp/langDictPoses_en.txt".
     */
    public static void copyResourcesForExtraction(Language lang, String outputRootDir) throws IOException {

        String destDirTams = outputRootDir + File.separator + "textAnalytics" + File.separator + "bin";

        copyResources(rootPathTams, PROVIDED_TAMS_FOR_EXTRACTION, lang, destDirTams);

        String destDirLangDicPoses = outputRootDir + File.separator + "temp";

        copyResources(rootPathLangDicPoses, PROVIDED_TEMPS_FOR_EXTRACTION, lang, destDirLangDicPoses);

    }

    /**
     * Resources are processed in array order, and the first failed lookup throws before later
     * entries are tried.
     */
    private static void copyResources(String rootPath, String[] lresources, Language language, String outputDir) throws IOException {
        for (String resource : lresources) {
            String fileName = getResourceFileName(resource, language);
            InputStream is = getResource(rootPath, fileName);
            File targetFile = new File(outputDir + File.separator + fileName);
            FileUtils.copyInputStreamToFile(is, targetFile);
        }
    }

    private static InputStream getResource(String rootPath, String file) throws IOException {
        if (file == null || rootPath == null) {
            log.warn("fatal error when getting embedded resources " + file);
            throw new IOException("fatal error when getting embedded resources " + file);
        } else {
            // The leading "/" makes Class.getResourceAsStream resolve from the classpath root
            // rather than relative to this class's package.
            String p = "/" + rootPath + "/" + file;
            InputStream in = ResourceProviderTams.class.getResourceAsStream(p);
            if (in == null) {
                log.warn("fatal error when getting embedded resources " + p);
                throw new IOException("fatal error when getting embedded resources " + p);
            }
            return in;
        }
    }

    /**
     * Only the first "<lang>" is replaced; '<' and '>' have no special meaning in Java regex, so
     * the pattern matches literally.
     */
    public static String getResourceFileName(String resourceName, Language language) {
        return resourceName.replaceFirst("<lang>", language.name());
    }
}
