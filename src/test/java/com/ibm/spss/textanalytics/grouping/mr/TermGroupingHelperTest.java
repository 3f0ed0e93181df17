package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.grouping.Dictionary;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TermGroupingHelperTest {

    // en dictionary
    Dictionary dictionary = null;
    Language lang = Language.en;

    /**
     * Returns the record with a given concept (or null if not found)
     *
     * @param conceptName the name (concept) of the searched record
     * @param records the list of list of records to search in
     * @return  the searched record (null if not found)
     */
    private XtrRecord getRecord(String conceptName, List<List<XtrRecord>> records) {
        // Returns the first record with that concept, so each concept must be unique within one
        // test.
        for (List<XtrRecord> group : records) {
            for (XtrRecord record : group) {
                if (record.getConcept().equals(conceptName)) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Returns the grouping key of a given record (or null if not found)
     *
     * @param conceptName the name (concept) of the searched record
     * @param records the list of list of records to search in
     * @return  the key of the searched record (null if not found)
     */
    private String getRecordKey(String conceptName, List<List<XtrRecord>> records) {
        XtrRecord record = getRecord(conceptName, records);
        return (record == null ? null :record.getKey());
    }

    @Before
    public void setUp() throws Exception {
        // A fresh dictionary per test, so optional elements added here never build up across
        // tests.
        dictionary = new Dictionary(lang);
        dictionary.loadFirstNames();
        // Both spellings of the title are registered; test_groupUnknownWithPerson_title expects
        // "mr" to be absent from the key.
        dictionary.addUserOptionalElements("mr.");
        dictionary.addUserOptionalElements("mr");
    }

    /**
     * Basic test for reProcessKeys.
     * Unigram Unknown record of a 2-word Person record.
     */
    @Test
    public final void test_groupUnknownWithPerson_basic() {

        String key = "doe";

        // records (person record has a key groupable with the unknown -first- term)
        XtrRecord johnDoe = new XtrRecord();
        johnDoe.setConcept("john doe");
        johnDoe.setTypeName("Person");
        johnDoe.setKey(key);
        // Only Person group totals are compared: the single "doe.john" group has 1 occurrence, 1 >
        // 0 with no tie, so "doe" joins it even though "doe" itself has 4.
        johnDoe.incrementNbOccs();

        XtrRecord doe = new XtrRecord();
        doe.setConcept("doe");
        doe.setTypeName("Unknown");
        doe.setKey(key);
        doe.incrementNbOccs();
        // nbocc(johndoe) < nb occ(doe)
        doe.incrementNbOccs();
        doe.incrementNbOccs();
        doe.incrementNbOccs();

        List<XtrRecord> sameKeyRecords = new ArrayList<XtrRecord>();
        sameKeyRecords.add(johnDoe);
        sameKeyRecords.add(doe);

        // process
        List<List<XtrRecord>> result = TermGroupingHelper.reProcessKeys(sameKeyRecords, dictionary);

        // assert
        // one grouped key - since john doe and doe have been clustered
        Assert.assertTrue(result.size() == 1);
        // records have the expected key
        Assert.assertTrue(getRecordKey("john doe", result).equals("doe.john"));
        // Key components are sorted: "doe" < "john" gives "doe.john".
        Assert.assertTrue(getRecordKey("doe", result).equals("doe.john"));
    }

    /**
     * Basic test for reProcessKeys.
     * Unigram Unknown record of a 2-word Person record, with terms separated by an hyphen
     */
    @Test
    public final void test_groupUnknownWithPerson_hyphen() {

        String key = "guérin";

        // records (person record has a key groupable with the unknown -first- term)
        XtrRecord marieClaudeGuerin = new XtrRecord();
        // The hyphenated first name stays one component, and "guérin" sorts before "marie-claude",
        // giving "guérin.marie-claude".
        marieClaudeGuerin.setConcept("marie-claude guérin");
        marieClaudeGuerin.setTypeName("Person");
        marieClaudeGuerin.setKey(key);
        marieClaudeGuerin.incrementNbOccs();

        XtrRecord guerin = new XtrRecord();
        guerin.setConcept("guérin");
        guerin.setTypeName("Unknown");
        guerin.setKey(key);
        guerin.incrementNbOccs();

        List<XtrRecord> sameKeyRecords = new ArrayList<XtrRecord>();
        sameKeyRecords.add(marieClaudeGuerin);
        sameKeyRecords.add(guerin);

        // process
        List<List<XtrRecord>> result = TermGroupingHelper.reProcessKeys(sameKeyRecords, dictionary);

        // assert
        // one grouped key
        Assert.assertTrue(result.size() == 1);
        // records have the expected key
        Assert.assertTrue(result.get(0).get(0).getKey().equals("guérin.marie-claude"));
    }

    /**
     * Test for reProcessKeys.
     * Unigram Unknown record of several 2-word Person records with different frequencies.
     */
    @Test
    public final void groupUnknownWithPerson_diffrentFreq() {

        String key = "kennedy";

        // records (person record has a key groupable with the unknown -first- term)
        XtrRecord jackieKennedy = new XtrRecord();
        jackieKennedy.setConcept("jackie kennedy");
        jackieKennedy.setTypeName("Person");
        jackieKennedy.setKey(key);
        jackieKennedy.incrementNbOccs();

        XtrRecord johnKennedy = new XtrRecord();
        johnKennedy.setConcept("john kennedy");
        johnKennedy.setTypeName("Person");
        johnKennedy.setKey(key);
        johnKennedy.incrementNbOccs();

        // The test requires this record to share the "john kennedy" key; the combined group's
        // total of 2 is then above jackie's 1, so "kennedy" joins it.
        XtrRecord johnFKennedy = new XtrRecord();
        johnFKennedy.setConcept("john f kennedy");
        johnFKennedy.setTypeName("Person");
        johnFKennedy.setKey(key);
        johnFKennedy.incrementNbOccs();

        // John Kennedy has the highest frequency and so is the group to combine
        XtrRecord kennedy = new XtrRecord();
        kennedy.setConcept("kennedy");
        kennedy.setTypeName("Unknown");
        kennedy.setKey(key);
        kennedy.incrementNbOccs();

        List<XtrRecord> sameKeyRecords = new ArrayList<XtrRecord>();
        sameKeyRecords.add(jackieKennedy);
        sameKeyRecords.add(johnKennedy);
        sameKeyRecords.add(johnFKennedy);
        sameKeyRecords.add(kennedy);

        // process
        List<List<XtrRecord>> result = TermGroupingHelper.reProcessKeys(sameKeyRecords, dictionary);

        // assert
        // two grouped keys - the john kennedy group and the jackie kennedy group
        Assert.assertTrue(result.size() == 2);
        // <john kennedy>, <john f kennedy> and <kennedy> share the same key
        Assert.assertTrue(getRecordKey("john kennedy", result).equals(getRecordKey("john f kennedy", result)));
        Assert.assertTrue(getRecordKey("john kennedy", result).equals(getRecordKey("kennedy", result)));
        // The lower-frequency Person keeps its own sorted key and is not merged.
        Assert.assertTrue(getRecordKey("jackie kennedy", result).equals("jackie.kennedy"));
    }

    /**
     * Test for reProcessKeys.
     * Unigram Unknown record of several 2-word Person records with similar frequencies.
     */
    @Test
    public final void test_groupUnknownWithPerson_sameFreq() {

        String key = "paleck";

        // records (person record has a key group-able with the unknown -first- term)
        XtrRecord paulPaleck = new XtrRecord();
        paulPaleck.setConcept("paul paleck");
        paulPaleck.setTypeName("Person");
        paulPaleck.setKey(key);
        paulPaleck.incrementNbOccs();
        // Both Person groups total 2, a tie, so the Unknown record stays alone with its original
        // key.
        paulPaleck.incrementNbOccs();

        XtrRecord janePaleck = new XtrRecord();
        janePaleck.setConcept("jane paleck");
        janePaleck.setTypeName("Person");
        janePaleck.setKey(key);
        janePaleck.incrementNbOccs();
        janePaleck.incrementNbOccs();

        // Unknown is combined with none of the Person records (equal frequencies)
        XtrRecord paleck = new XtrRecord();
        paleck.setConcept("paleck");
        paleck.setTypeName("Unknown");
        paleck.setKey(key);
        paleck.incrementNbOccs();

        List<XtrRecord> sameKeyRecords = new ArrayList<XtrRecord>();
        sameKeyRecords.add(paulPaleck);
        sameKeyRecords.add(janePaleck);
        sameKeyRecords.add(paleck);

        // process
        List<List<XtrRecord>> result = TermGroupingHelper.reProcessKeys(sameKeyRecords, dictionary);

        // assert
        // three grouped key - one group per record
        Assert.assertTrue(result.size() == 3);
        Assert.assertTrue(getRecordKey("jane paleck", result).equals("jane.paleck"));
        Assert.assertTrue(getRecordKey("paul paleck", result).equals("paleck.paul"));
        // The unmoved Unknown record keeps the key passed in, not a recomputed one.
        Assert.assertTrue(getRecordKey("paleck", result).equals("paleck"));
    }


    /**
     * Basic test for with title removal (mr..)
     * Several Person records, one of them with a title, and no Unknown record.
     */
    @Test
    public final void test_groupUnknownWithPerson_title() {

        // With no Unknown record only the Person keys are recomputed; nothing is regrouped.
        String key = "kennedy";

        // records
        XtrRecord mrTomKennedy = new XtrRecord();
        mrTomKennedy.setConcept("mr tom kennedy");
        mrTomKennedy.setTypeName("Person");
        mrTomKennedy.setKey(key);
        mrTomKennedy.incrementNbOccs();

        // this record gets the same key as the mr tom kennedy record
        XtrRecord tomKennedy = new XtrRecord();
        tomKennedy.setConcept("tom kennedy");
        tomKennedy.setTypeName("Person");
        tomKennedy.setKey(key);
        tomKennedy.incrementNbOccs();

        // this person record contains 3 terms - will go to another group
        XtrRecord tomJohnKennedy = new XtrRecord();
        tomJohnKennedy.setConcept("tom john kennedy");
        tomJohnKennedy.setTypeName("Person");
        tomJohnKennedy.setKey(key);
        tomJohnKennedy.incrementNbOccs();

        List<XtrRecord> sameKeyRecords = new ArrayList<XtrRecord>();
        sameKeyRecords.add(mrTomKennedy);
        sameKeyRecords.add(tomKennedy);
        sameKeyRecords.add(tomJohnKennedy);

        // process
        List<List<XtrRecord>> result = TermGroupingHelper.reProcessKeys(sameKeyRecords, dictionary);

        // Assert
        // the title is ignored in the key
        Assert.assertTrue(getRecordKey("mr tom kennedy",result).equals("kennedy.tom"));
        Assert.assertTrue(getRecordKey("tom kennedy",result).equals("kennedy.tom"));
        // Three components sort to "john.kennedy.tom", which differs from "kennedy.tom", so this
        // record forms its own group.
        Assert.assertTrue(getRecordKey("tom john kennedy", result).equals("john.kennedy.tom"));
    }

    /**
     * Basic test for with title removal (mr..)
     * Unigram unknown record of person records with one of the words being the same as the unknown record
     */
    @Test
    public final void test_groupUnnownWithPerson_title2() {

        String key = "braunberger";

        // records (person record has a key groupable with the unknown last term)
        XtrRecord mrJamesBraunberger = new XtrRecord();
        mrJamesBraunberger.setConcept("mr james braunberger");
        mrJamesBraunberger.setTypeName("Person");
        mrJamesBraunberger.setKey(key);
        mrJamesBraunberger.incrementNbOccs();

        // this record is combinable with the mr james braunberger record
        XtrRecord jamesBraunberger = new XtrRecord();
        jamesBraunberger.setConcept("james braunberger");
        jamesBraunberger.setTypeName("Person");
        jamesBraunberger.setKey(key);
        jamesBraunberger.incrementNbOccs();

        // this person record contains an initial
        XtrRecord jamesXBraunberger = new XtrRecord();
        jamesXBraunberger.setConcept("james x. braunberger");
        jamesXBraunberger.setTypeName("Person");
        jamesXBraunberger.setKey(key);
        jamesXBraunberger.incrementNbOccs();

        // A single-component Unknown record, as the helper's assertion on tokenize requires.
        XtrRecord braunberger = new XtrRecord();
        braunberger.setConcept("braunberger");
        braunberger.setTypeName("Unknown");
        braunberger.setKey(key);
        braunberger.incrementNbOccs();

        List<XtrRecord> sameKeyRecords = new ArrayList<XtrRecord>();
        sameKeyRecords.add(mrJamesBraunberger);
        sameKeyRecords.add(jamesBraunberger);
        sameKeyRecords.add(jamesXBraunberger);
        sameKeyRecords.add(braunberger);

        // process
        List<List<XtrRecord>> result = TermGroupingHelper.reProcessKeys(sameKeyRecords, dictionary);

        // Assert
        // only one grouped key
        Assert.assertTrue(result.size() == 1);
        Assert.assertTrue(getRecordKey("james braunberger",result).equals("braunberger.james"));
    }
    /**
     * Basic test  permuted names
     */
    @Test
    public final void test_groupPermuted() {

        String key = "kennedy";

        // records (same components in a different order)
        XtrRecord johnKennedy = new XtrRecord();
        johnKennedy.setConcept("john kennedy");
        johnKennedy.setTypeName("Person");
        johnKennedy.setKey(key);
        johnKennedy.incrementNbOccs();

        XtrRecord kennedyJohn = new XtrRecord();
        kennedyJohn.setConcept("kennedy john");
        kennedyJohn.setTypeName("Person");
        kennedyJohn.setKey(key);
        kennedyJohn.incrementNbOccs();

        List<XtrRecord> sameKeyRecords = new ArrayList<XtrRecord>();
        sameKeyRecords.add(johnKennedy);
        sameKeyRecords.add(kennedyJohn);

        // process
        List<List<XtrRecord>> result = TermGroupingHelper.reProcessKeys(sameKeyRecords, dictionary);

        // assert
        // both records get the same key
        Assert.assertTrue(getRecordKey("john kennedy",result).equals("john.kennedy"));
        // Sorting the components makes both word orders produce the same key.
        Assert.assertTrue(getRecordKey("kennedy john",result).equals("john.kennedy"));
    }
}
