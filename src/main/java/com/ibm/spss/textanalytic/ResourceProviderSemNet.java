package com.ibm.spss.textanalytic;

import com.ibm.spss.textanalytics.Language;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class ResourceProviderSemNet {
    static private final Logger log = Logger.getLogger(ResourceProviderSemNet.class);
    static private String rootPath = "semnet";


    /**
     * It returns correct stream of file with semantic net resources/dictionaries for given Language.
     *
     * @param language
     * @return InputStream byte stream of the semantic net, or null if not found
     */
    public static InputStream getSemNet(Language language) {
        String f = getSemNetResourceFileName(language);
        if (f == null || rootPath == null) {
            log.warn("fatal error when getting embedded resources " + f);
            return null;
        } else {
            // For example, fr resolves to "semnet/classifier_sn_fr.xml" on the classpath.
            String p = rootPath + "/" + getSemNetResourceFileName(language);
            InputStream in = ResourceProviderSemNet.class.getClassLoader().getResourceAsStream(p);
            // A missing resource is only logged; null is returned and the caller must handle it.
            if (in == null) {
                log.warn("fatal error when getting embedded resources " + p);
            }
            return in;
        }
    }

    public static String getSemNetResourceFileName(Language language) {
        // Built from the enum constant name, e.g. de gives "classifier_sn_de.xml".
        return "classifier_sn_" + language + ".xml";
    }
}
