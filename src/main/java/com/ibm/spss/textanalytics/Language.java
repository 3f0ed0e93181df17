/*
 * Lists the languages the text analytics handles and maps each one to an English display name and
 * to JDK Locale objects. getLocale and getLocales search the runtime's available locales for a
 * language code equal to the constant name, so their results depend on the JVM. toLocaleConstant
 * instead returns fixed Locale constants. The constant names also serve as file-name suffixes in
 * the resource providers, for example "morpho_en.xml".
 */
package com.ibm.spss.textanalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum Language {
    de, en, es, fr, it, jp, nl, pt, all, en_fr;

    public String getLanguageName() {
        return getLanguageName(this);
    }

    public static String getLanguageName(Language lang) {
        switch (lang) {
            case de: return "German";
            case en: return "English";
            case es: return "Spanish";
            case fr: return "French";
            case it: return "Italian";
            case jp: return "Japanese";
            case nl: return "Dutch";
            case pt: return "Portuguese";
            case all: return "All";
            case en_fr: return "English_French";
            // This branch is not reached while every constant has its own case.
            default: return "";
        }
    }

    /**
     * Returns the first bare-language locale in the available-locales order, such as "en" but not
     * "en_US", or null if there is none.
     */
    public Locale getLocale() {
        for(Locale locale : Locale.getAvailableLocales()) {
            if (locale.getLanguage().equals(this.toString())
                && locale.getCountry().isEmpty() 
                && locale.getVariant().isEmpty()) {
                return locale;
            }
        }
        return null;
    }

    public static Locale getLocale(Language lang) {
        for(Locale locale : Locale.getAvailableLocales()) {
            if (locale.getLanguage().equals(lang.toString())
                && locale.getCountry().isEmpty() 
                && locale.getVariant().isEmpty()) {
                return locale;
            }
        }
        return null;
    }
    public List<Locale> getLocales() {
        return getLocales(this);
    }

    /**
     * Collects every available locale with that language, whatever its country or variant, and
     * returns an empty list if none match.
     */
    public static List<Locale> getLocales(Language lang) {
        List<Locale> locales = new ArrayList<Locale>();
        for(Locale locale : Locale.getAvailableLocales()) {
            if (locale.getLanguage().equals(lang.toString())) {
                locales.add(locale);
            }
        }
        return locales;
    }

    public Locale toLocaleConstant() {
        return toLocaleConstant(this);
    }
    
    /**
     * es, nl and pt return null, so callers must handle null. en, all and en_fr all map to US
     * English.
     */
    public static Locale toLocaleConstant(Language lang) {
        switch (lang) {
            case de: return Locale.GERMAN;
            case en: return Locale.US;
            case es: return null;
            case fr: return Locale.FRANCE;
            case it: return Locale.ITALY;
            case jp: return Locale.JAPAN;
            case nl: return null;
            case pt: return null;
            case all: return Locale.US;
            case en_fr: return Locale.US;
            default: return Locale.ROOT;
        }
    }

}
