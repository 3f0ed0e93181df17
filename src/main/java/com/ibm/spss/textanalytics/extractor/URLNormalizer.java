/*
 * Normalizes URL entities by returning the text unchanged. initialize only records the language
 * and always returns 0, and resource lines are ignored.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

public class URLNormalizer extends NonLingEntityNormalizer {

    URLNormalizer(String name, NonLingEntityNormalizers normalizers, SPSSMLRawBean bean) {
        super(name, normalizers, bean);
    }

    @Override
    public int initialize(Language language) {
        int ret = 0;
        if (m_bInitialized && m_language == language)
            return 0;

        m_bInitialized = true;
        m_language = language;

        return ret;
    }

    @Override
    String normalize(String sString) {
        return sString;
    }


    @Override
    int manageResourceLine(String sLine) {
        return 0;
    }
}
