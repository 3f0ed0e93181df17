package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Normalizes nonlinguistic entities.
 */
public class NonLingNormalizer {


    /**
     * Keyed by original form; only pairs of one language are loaded, and a later pair with the
     * same original form replaces the earlier one.
     */
    private Map<String, NormalizedNonLing> mapOrigToNormalized;
    private NonLingEntityNormalizers normalizers;


    /**
     * Construct an empty nonLingNormalizer.
     */
    public NonLingNormalizer() {
        mapOrigToNormalized = new HashMap<String, NormalizedNonLing>();
    }
    
    /**
     * Must run before normalizeNonLing; until then normalizers is null.
     */
    public void initFromSPSSML(SPSSMLRawBean bean) {
        normalizers = new NonLingEntityNormalizers(bean);    
    }
    
    /**
     * Init mapOrigToNormalized from the normalized pairs of the given language
     * @param normalizedNonLings normalized pairs
     * @param lang language of the pairs to keep
     */
    public void initFromNormalizedPairs(Iterable<NormalizedNonLing> normalizedNonLings, Language lang) {
    
        for (NormalizedNonLing normalizedNonLing : normalizedNonLings) {
            if (normalizedNonLing.getLang()==lang) {
                mapOrigToNormalized.put(normalizedNonLing.getOriginalForm(),normalizedNonLing);        
            }
        }
    }

    /**
     * 
     * Function that uses a normalizer to compute a nonlinguistic entity given its type.
     * @param nonling nonlinguistic entity as it appears in the text
     * @param typeName kind of nonlinguistic entity (dictionary category)
     * @param lang language of the text
     * @return normalized string
     * @throws NonLingNormalizerException if nonlinguistic entity cannot be normalized
     */
    public String normalizeNonLing(String nonling, String typeName, Language lang) throws NonLingNormalizerException {
        // Every exception, including runtime ones such as a null normalizers, is wrapped in
        // NonLingNormalizerException.
        try {
            return normalizers.normalize(nonling, typeName, lang);
        }
        catch (Exception e) {
            throw new NonLingNormalizerException(e);
        }
    }

    /**
     * Method to search for normalized non linguistic entities in the list of given concept (morpho delimited BoW)
     * @param concept ordered list of terms (morpho delimited BoW)
     * @return normalized string 
     */
    public String normalizeConcept(String concept) {

        String result = "";
        // generates the ordered sub word sequences of the concept
        List<String> subSequences = MorphoUtils.createOrderedSubWordSequences(concept);

        String remains = null;
        // List.get throws if no sub-sequence is produced.
        String previous = subSequences.get(0);
        int current_pos = 0;

        // for all sub words
        for (String subSequence : subSequences) {

            // skip unnecessary new sub words from previously normalized
            if (remains != null) {
                // After a match, sub-sequences are skipped until one equals the text left after
                // the match and its separator; scanning restarts there, and previous is cleared so
                // the matched words are not flushed again.
                if (!remains.equals(subSequence))
                    continue;
                else {
                    previous = null;
                    remains = null;
                }
            }

            // flush the previous subsequence when the current one does not extend it
            if (previous != null && !previous.startsWith(subSequence)) {

                // add previous terms
                if (!result.isEmpty())
                    result += " ";
                result += previous;

                // Advances the search start so indexOf below finds the occurrence after the text
                // already emitted.
                current_pos += previous.length();
            }

            if (mapOrigToNormalized.containsKey(subSequence)) {

                if (!result.isEmpty())
                    result += " ";
                result += mapOrigToNormalized.get(subSequence);

                int pos = concept.indexOf(subSequence, current_pos);
                // Only the one separator character after the match is skipped; a match that
                // reaches the end of the concept leaves an empty remainder.
                if (pos + subSequence.length() < concept.length()) {
                    // skip the separator following the match
                    remains = concept.substring(pos + subSequence.length() + 1);
                }
                else {
                    remains = "";
                }
                current_pos = pos + subSequence.length();
            }

            previous = subSequence;
        }

        // When a match's remainder was never reached, the last sub-sequence is not appended, since
        // the normalized form already covers it.
        if (remains == null) {
            if (!result.isEmpty())
                result += " ";
            result += previous;
        }

        return result;
    }

    /**
     * Method to clear the original-to-normalized map
     * before recomputing.
     */
    public void reset() {
        // Only the pairs are cleared; the normalizers built by initFromSPSSML are kept.
        mapOrigToNormalized.clear();
    }

}
