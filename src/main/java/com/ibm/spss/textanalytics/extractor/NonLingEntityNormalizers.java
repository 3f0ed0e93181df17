/*
 * Keeps one normalizer per nonlinguistic entity type name and routes each request to the one
 * registered under that name. Every normalizer gets a reference back to this registry, so one
 * normalizer can fetch another by name, as the percent and time normalizers do with "Digit".
 * normalize looks up the normalizer, initializes it for the language, and falls back to the
 * unchanged text.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.HashMap;
import java.util.Map;

public class NonLingEntityNormalizers {

    private Map<String, NonLingEntityNormalizer> m_lNormalizers = new HashMap<String, NonLingEntityNormalizer>();


    /**
     * The key must match exactly and is case-sensitive, so "digit" finds nothing; an unregistered
     * name returns null.
     */
    public NonLingEntityNormalizer getNormalizer(String sName) {
        return m_lNormalizers.get(sName);
    }


    public NonLingEntityNormalizers(SPSSMLRawBean bean) {
        m_lNormalizers.put("url", new URLNormalizer("url", this, bean));
        m_lNormalizers.put("PhoneNumber", new PhoneNumberNormalizer("PhoneNumber", this, bean));
        m_lNormalizers.put("SocialSecurityNumber", new SocialSecurityDigitNormalizer("SocialSecurityNumber", this, bean));
        m_lNormalizers.put("Digit", new DigitNormalizer("Digit", this, bean));
        m_lNormalizers.put("Currency", new CurrencyNormalizer("Currency", this, bean));
        m_lNormalizers.put("Percent", new PercentNormalizer("Percent", this, bean));
        m_lNormalizers.put("Delay", new DelayNormalizer("Delay", this, bean));
        // Period uses the same class as Delay but gets its own instance, constructed with the name
        // "Period".
        m_lNormalizers.put("Period", new DelayNormalizer("Period", this, bean));
        m_lNormalizers.put("Weights-Measures", new WeightMeasureNormalizer("Weights-Measures", this, bean));
        m_lNormalizers.put("Date", new DateNormalizer("Date", this, bean));
        m_lNormalizers.put("Time", new TimeNormalizer("Time", this, bean));
        m_lNormalizers.put("Units", new UnitNormalizer("Units", this, bean));
    }

    /**
     * The input comes back unchanged for Japanese, for a name with no normalizer, or when
     * initialize returns a negative value; exceptions thrown by the chosen normalizer propagate to
     * the caller.
     */
    public String normalize(String sNonling, String sName, Language language) throws NonLingNormalizerException {

        if (language != Language.jp) {
            NonLingEntityNormalizer normalizer = getNormalizer(sName);
            
            // The && short-circuits, so initialize runs only when a normalizer was found.
            if (normalizer != null &&
            	normalizer.initialize(language) >= 0)
                return normalizer.normalize(sNonling);
        }
        
        return sNonling;
    }
}
