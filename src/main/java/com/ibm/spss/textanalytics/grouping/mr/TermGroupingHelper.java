package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.grouping.Dictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TermGroupingHelper {

    /** the character separator in a key */
    public static char KEY_SEPARATOR_CHAR = '.';

    /** Person typeName */
    public static String PERSON_TYPENAME = "Person";

    /** Unknown typeName */
    public static String UNKNOWN_TYPENAME = "Unknown";

    /**
     * Decide which Unknown records under a same key can be regrouped with any Person record by reprocessing
     * the key, and return a list of list of records.
     * @param sameKeyRecords a list of records of the same key
     * @param dict the dictionary used to tokenize terms and componentize person names
     * @return a list of list of records (regrouped sub-groups included)
     */
    public static List<List<XtrRecord>> reProcessKeys(List<XtrRecord> sameKeyRecords, Dictionary dict) {
        // Stays null until a Person record is seen, so null later means "no Person record in the
        // group".
        List<XtrRecord> personRecords = null;
        List<XtrRecord> unknownRecords = null;
        String lastKey = null;
        List<List<XtrRecord>> outputRecords = new ArrayList<List<XtrRecord>>();

        // Deep copy to make sure we don't modify the method argument
        List<XtrRecord> sameKeyRecordsCopy = new ArrayList<XtrRecord>(sameKeyRecords.size());
        for (XtrRecord record : sameKeyRecords) {
            // Keys are rewritten below, so only the copies are changed; the caller's records keep
            // their keys.
            sameKeyRecordsCopy.add(new XtrRecord(record));
        }
        // Collect the person and unknown records in sameKeyRecords (and check consistency)
        for (XtrRecord record : sameKeyRecordsCopy) {
            String key = record.getKey();
            // Checked only when assertions are enabled (-ea): every record must share one key.
            assert (lastKey == null || key.equals(lastKey));
            if (record.getTypeName() != null && record.getTypeName().equals(PERSON_TYPENAME)) {
                if (personRecords == null) {
                    personRecords = new ArrayList<XtrRecord>();
                }
                personRecords.add(record);
            } else if (record.getTypeName() != null && record.getTypeName().equals(UNKNOWN_TYPENAME)) {
                if (unknownRecords == null) {
                    unknownRecords = new ArrayList<XtrRecord>();
                }
                unknownRecords.add(record);
            }
            lastKey = record.getKey();
        }

        // With no Person record, the caller's own list comes back as the single group, keys
        // unchanged.
        if (personRecords == null) {
            // Nothing to regroup
            outputRecords.add(sameKeyRecords);
            return outputRecords;
        }

        // 0-1 Unknown record per key
        assert unknownRecords == null || unknownRecords.size() == 1;
        XtrRecord unknown = null;
        if (unknownRecords != null) {
            unknown = unknownRecords.get(0);
            // Unknown records should always have one component
            assert dict.tokenize(unknown.getConcept()).size() == 1;
        }
        // Step 1: calculate keys for the person records
        Map<String, List<XtrRecord>> key2persons = new HashMap<String, List<XtrRecord>>();
        for (XtrRecord record : personRecords) {
            List<String> personTermComponents = dict.componentizePersonNames(record.getConcept(), false);
            // Sorting makes the key independent of word order, e.g. "john doe" gives components
            // [doe, john] and key "doe.john"; "kennedy john" and "john kennedy" both give
            // "john.kennedy".
            Collections.sort(personTermComponents);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < personTermComponents.size(); i++) {
                if (i > 0) {
                    sb.append(KEY_SEPARATOR_CHAR);
                }
                sb.append(personTermComponents.get(i));
            }
            String key = sb.toString();
            // do not retrieve/update the nbDocs at this stage
            record.setKey(key);
            List<XtrRecord> keyGroup = key2persons.get(key);
            if (keyGroup == null) {
                keyGroup = new ArrayList<XtrRecord>();
                key2persons.put(key, keyGroup);
            }
            keyGroup.add(record);
        }
        // Step 2: decide which, if any, person group can be combined with the unknown record and combine
        if (unknown != null) {
            // Starting at 0 means a group totalling 0 occurrences never becomes maxGroup; if every
            // total is 0, max and second stay 0 and the test below skips the regroup, so maxGroup
            // is never read while null.
            int maxSummedNbOcc = 0;
            List<XtrRecord> maxGroup = null;

            // Step 1: Find the group(s) with max total nbOccs
            // ( two groups (or more) can share the max, if so no update will be done to the unknown record)
            int secondHighestSummedNbOcc = 0;
            for (List<XtrRecord> group : key2persons.values()) {
                int summedNbOcc = 0;
                for (XtrRecord record : group) {
                    summedNbOcc += record.getNbOccs();
                }
                // A total equal to the current max marks the max as shared, e.g. totals 2 and 2
                // give max 2 and second 2, so the Unknown record is not moved.
                if (summedNbOcc == maxSummedNbOcc) {
                    secondHighestSummedNbOcc = summedNbOcc;
                } else if (summedNbOcc > maxSummedNbOcc) {
                    maxGroup = group;
                    maxSummedNbOcc = summedNbOcc;
                }
            }

            // Step 2: Group the unknown only if a single group has the highest frequency
            if (secondHighestSummedNbOcc < maxSummedNbOcc) {
                // All records in a group share the computed key, so the first one's key stands for
                // the group.
                String key = maxGroup.get(0).getKey();
                unknown.setKey(key);
                personRecords.add(unknown);
            }
        }
        // put the records with the same key together in their own list
        Map<String, List<XtrRecord>> key2records = new HashMap<String, List<XtrRecord>>();
        // Groups are rebuilt from the copies by their updated keys, so the new key on the Unknown
        // record is what moves it into the chosen group. Records that are neither Person nor
        // Unknown keep their original key. Group order follows HashMap iteration, not input order.
        for (XtrRecord record : sameKeyRecordsCopy) {
            List<XtrRecord> keyGroup = key2records.get(record.getKey());
            if (keyGroup == null) {
                keyGroup = new ArrayList<XtrRecord>();
                key2records.put(record.getKey(), keyGroup);
            }
            keyGroup.add(record);
        }
        for (List<XtrRecord> group : key2records.values()) {
            outputRecords.add(group);
        }
        return outputRecords;
    }
}
