package com.ibm.spss.textanalytic;

import com.ibm.spss.textanalytics.Language;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class ResourceProviderMorpho {
    static private final Logger log = Logger.getLogger(ResourceProviderMorpho.class);
    static private String rootPath = "morpho";

    /**
     * It returns correct stream of file with morpho resources/dictionaries for given Language.
     *
     * @param language
     * @return InputStream byte stream of morpho
     * @throws ResourceProviderException
     */
    public static InputStream getMorpho(Language language) throws ResourceProviderException {
        // Throws ResourceProviderException when the file is absent, where the go-words and
        // semantic-net providers return null.
        String fileName = getMorphoResourceFileName(language);
        return getResource(fileName);
    }

    /**
     * Get morphology file name of given language.
     *
     * @param language
     * @return
     */
    public static String getMorphoResourceFileName(Language language) {
        // For example, Language.de gives "morpho_de.xml".
        return "morpho_" + language + ".xml";
    }

    /**
     * It returns correct stream of FirstNames only resources/dictionaries. FirstNames are language
     * independent.
     *
     * @return InputStream byte stream of FirstNames
     * @throws ResourceProviderException
     */
    public static InputStream getFirstNames() throws ResourceProviderException {
        // The same file serves every language, loaded as "morpho/name.txt".
        String fileName = "name.txt";
        return getResource(fileName);
    }

    /**
     * Failures take two forms: a null name gives null, while a name with no matching resource
     * throws. Callers must handle both.
     */
    private static InputStream getResource(String file) throws ResourceProviderException {
        log.debug("ResourceProviderMorpho load " + file);
        if (file == null || rootPath == null) {
            log.warn("fatal error when getting embedded resources " + file);
            return null;
        } else {
            String p = rootPath + "/" + file;
            log.debug("ResourceProviderMorpho load embeded " + p);
            // The class loader resolves paths from the classpath root, so p must not start with
            // "/".
            InputStream in = ResourceProviderMorpho.class.getClassLoader().getResourceAsStream(p);
            if (in == null) {
                log.warn("fatal error when getting embedded resources " + p);
                throw new ResourceProviderException("fatal error when getting embedded resources " + p);
            }
            return in;
        }
    }
}
