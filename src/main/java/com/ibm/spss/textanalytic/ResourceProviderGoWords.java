package com.ibm.spss.textanalytic;

import com.ibm.spss.textanalytics.Language;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Supplies the go-words list for a language from the classpath, under "gowords".
 */
public class ResourceProviderGoWords {
  static private final Logger log = Logger.getLogger(ResourceProviderGoWords.class);
  static private String rootPath = "gowords";
  /**
   * It returns correct stream of file with go words for given Language.
   * @param language
   * @return InputStream byte stream of go words, or null if not found
   */
  public static InputStream getGoWords(Language language) {
    String f = getGoWordsResourceFileName(language);
    if (f == null || rootPath == null) {
      log.warn("fatal error when getting embedded resources " + f);
      return null;
    } else {
      String p = rootPath + "/" + getGoWordsResourceFileName(language);
      // The class loader resolves paths from the classpath root, with no leading slash, e.g.
      // "gowords/go_words_big_en.txt".
      InputStream in = ResourceProviderGoWords.class.getClassLoader().getResourceAsStream(p);
      // A missing resource is only logged, so callers get null and must check for it.
      if (in == null) {
        log.warn("fatal error when getting embedded resources " + p);
      }
      return in;
    }
  }

  public static String getGoWordsResourceFileName(Language language) {
    // The enum constant name is used, e.g. en_fr gives "go_words_big_en_fr.txt".
    return "go_words_big_" + language + ".txt";
  }
}
