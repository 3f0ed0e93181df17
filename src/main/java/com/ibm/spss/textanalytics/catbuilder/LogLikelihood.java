/*
 * Ranks the words of a test text by how far their frequency departs from a reference word list,
 * using the G2 log-likelihood statistic. loadReferenceCorpus fills scaled reference counts and
 * sets the reference size, loadTestCorpus counts tokens and sets the test size, and loadStopwords
 * fills the exclusion set. All three must run before compare, which reads these shared fields.
 * compare builds one WordLL per surviving word, assigns dense ranks by frequency and by G2, and
 * prints the top 100 rows by G2 to standard output.
 */
package com.ibm.spss.textanalytics.catbuilder;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogLikelihood {

    /**
     * Token totals of the test and reference corpora; both must be set before logLikelihood, which
     * divides by their sum.
     */
    int sizeOfCorpus1 = 0;
    int sizeOfCorpus2 = 0;

    /**
     * Compares observed counts with the counts expected if the word were spread evenly over both
     * corpora combined. With sizes 1000 and 9000 and counts 10 and 20, the rate is 30/10000 =
     * 0.003, expected counts are 3 and 27, and G2 = 2*(10*ln(10/3) + 20*ln(20/27)) ≈ 12.08. A
     * large value means the word is unusually frequent or unusually rare in the test corpus.
     */
    double logLikelihood( int nbTokensWordInCorpus1, int nbTokensWordInCorpus2 ) {

        int freqWordInBothCorpora = nbTokensWordInCorpus1 + nbTokensWordInCorpus2;
        int sizeOfBothCorpora = sizeOfCorpus1 + sizeOfCorpus2;
        float relativeFreqWordInBothCorpora = ((float)freqWordInBothCorpora/sizeOfBothCorpora);
        float expectedInCorpus1 = sizeOfCorpus1*relativeFreqWordInBothCorpora;
        float expectedInCorpus2 = sizeOfCorpus2*relativeFreqWordInBothCorpora;
        
        // G2 statistic over both corpora
        double g2 = 2.0*(  (nbTokensWordInCorpus1 * Math.log(nbTokensWordInCorpus1/expectedInCorpus1)) +
                (nbTokensWordInCorpus2 * Math.log(nbTokensWordInCorpus2/expectedInCorpus2))    );
        
        return g2;
    }

    /**
     * One output row per test word; freqRank and llRank are filled in by compare after sorting.
     */
    static class WordLL {
        String word;
        int freq;
        int freqRank;
        double ll;
        int llRank;
        int freqInRefCorpus;
    }

    /**
     * With allowInterpolation false, words absent from the reference list are dropped; with it
     * true they take leastFreq, rounded, as their reference count.
     */
    void compare(boolean allowInterpolation) {
        List<WordLL> results = new ArrayList<WordLL>();

        for( String word : word2testFreq.keySet() ) {

            if( stopWords.contains(word) ) {
                continue;
            }

            int testFreq = word2testFreq.get(word);
            Integer refFreq = word2refFreq.get(word);
            if( refFreq == null ) {
                if( allowInterpolation ) {
                    refFreq = Math.round(leastFreq);// maybe should add stddev ...?
                }
                else {
                    continue;
                }
            }

            double ll = logLikelihood(testFreq, refFreq);

            WordLL wll = new WordLL();
            wll.word = word;
            wll.freq = testFreq;
            wll.ll = ll;
            wll.freqInRefCorpus = refFreq;

            results.add(wll);
        }

        // Dense ranking: the rank rises only when the value drops, so frequencies 9, 9, 5 get
        // ranks 1, 1, 2. The first entry is caught by the lastFreq == 0 test.
        Collections.sort(results, BY_DESCENDING_FREQ);
        int freqRank = 0;
        int lastFreq = 0;
        for( WordLL wll : results ) {
            if( wll.freq < lastFreq || lastFreq == 0 ) {
                freqRank += 1;
            }
            wll.freqRank = freqRank;
            lastFreq = wll.freq;
        }

        // Re-sorted by G2, so the printed rows come out highest G2 first; llRank uses the same
        // dense scheme as freqRank.
        Collections.sort(results, BY_DESCENDING_LL);

        int llRank = 0;
        double lastLL = 0.0;
        int minRankDiff = 0;
        for( WordLL wll : results)
        {
            if( wll.ll < lastLL || lastLL == 0.0 ) {
                llRank += 1;
            }
            wll.llRank = llRank;
            lastLL = wll.ll;
        }

        // Prints word, G2 rank, frequency rank, G2 rounded to two decimals, test count and
        // reference count, tab separated, for at most 100 rows.
        int maxRecords = 100;
        int recordsDisplayed = 0;
        System.out.println("Size of test corpus: " + sizeOfCorpus1 + " words");
        for( WordLL wll : results ) {

            int rankDiff = wll.freqRank - wll.llRank;
            int pct = Math.round( (float)rankDiff / wll.freqRank * 100 );

            if( recordsDisplayed < maxRecords )
            {
                System.out.println(wll.word + "\t" +
                                   wll.llRank + "\t" +
                                   wll.freqRank + "\t" +
                                   Math.round(wll.ll*100)/100f + "\t" +
                                   wll.freq + "\t" +
                                   wll.freqInRefCorpus );
                recordsDisplayed++;
            }
        }
    }


    public static final Comparator<WordLL> BY_DESCENDING_LL = new Comparator<WordLL>() {
        public int compare(WordLL t1, WordLL t2) {
            double len1 = t1.ll;
            double len2 = t2.ll;
            if( len1 == len2 ) {
                return t1.word.compareTo(t2.word);
            }
            else {
                return Double.compare(len2, len1);
            }
        }
    };

    /**
     * Reverses the whole order, including the word tie-break, which then runs in reverse
     * lexicographic order.
     */
    public static final Comparator<WordLL> BY_ASCENDING_LL = Collections.reverseOrder(BY_DESCENDING_LL);

    /**
     * Higher count first, with ties broken by ascending word.
     */
    public static final Comparator<WordLL> BY_DESCENDING_FREQ = new Comparator<WordLL>() {
            public int compare(WordLL t1, WordLL t2) {
             double len1 = t1.freq;
             double len2 = t2.freq;
             if( len1 == len2 ) {
                 return t1.word.compareTo(t2.word);
             }
             else {
                 return (int) (len2 - len1);
             }
        }
    };

    /**
     * Orders by how many places a word climbs from its frequency rank to its G2 rank, largest
     * first; a drop counts as 0. freqRank 10 and llRank 3 give 7, while freqRank 2 and llRank 5
     * give 0.
     */
    public static final Comparator<WordLL> BY_DESCENDING_RANK_BOOST = new Comparator<WordLL>() {
        @Override
        public int compare(WordLL t1, WordLL t2) {
            int len1 = t1.freqRank - t1.llRank;
            if( len1 < 0 ) {
                len1 = 0;
            }
            int len2 = t2.freqRank - t2.llRank;
            if( len2 < 0 ) {
                len2 = 0;
            }
            if( len1 == len2 ) {
                return t1.word.compareTo(t2.word);
            }
            else {
                return len2 - len1;
            }
        }
   };

    Map<String,Integer> word2testFreq = new HashMap<String,Integer>();

    /**
     * Splits each line on runs of characters other than ASCII letters, apostrophes and hyphens, so
     * "Don't stop-now!" yields "Don't" and "stop-now". Counting is case-sensitive, empty tokens
     * from leading separators are skipped, and every counted token adds one to sizeOfCorpus1.
     */
    void loadTestCorpus( String file ) throws IOException {
        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);

        String line = null;
        int nbLoaded = 0;
        int testCorpusSize = 0;
        while( (line = br.readLine()) != null) {
            // ignore punctuation
            for(  String word : line.split("[^'\u2019a-zA-Z\\-]+")) {
                if( word.isEmpty() ) {
                    continue;
                }
                Integer cnt = word2testFreq.get(word);
                if( cnt == null ) {
                    cnt = 1;
                }
                else {
                    cnt = cnt + 1;
                }

                word2testFreq.put(word, cnt);

                testCorpusSize += 1;
            }
        }

        sizeOfCorpus1 = testCorpusSize;
    }

    Map<String,Integer> word2refFreq = new HashMap<String,Integer>();
    float referenceCorpusSize = 181.376f; // In millions of words
    /**
     * Reference count given to words missing from the reference list when compare interpolates;
     * set by loadReferenceCorpus.
     */
    float leastFreq = 0f;

    /** Load normalized word freqs */
    void loadReferenceCorpus(String file) throws IOException {
        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);

        String line = null;
        int nbLoaded = 0;
        while( (line = br.readLine()) != null) {
            // Only lines with exactly three single-space separated fields count: rank, normalized
            // frequency and word. The frequency is multiplied by referenceCorpusSize and rounded,
            // so 2.0 becomes 362.752 and is stored as 363.
            String [] fields = line.split(" ");
            if( fields.length == 3 ) {
                String rank = fields[0];
                String sNormalisedFreq = fields[1];
                String word = fields[2];

                float normalizedFreq = Float.parseFloat(sNormalisedFreq);
                float freq = normalizedFreq * referenceCorpusSize;
                // Overwritten after the loop, so the interpolation value does not depend on the
                // last line of the file.
                leastFreq = freq;

                word2refFreq.put(word, Math.round(freq));
                nbLoaded += 1;
            }
        }
        System.out.println(nbLoaded + " reference word freqs loaded");
        // The reference size and the fallback count are fixed values, independent of the lines
        // read.
        sizeOfCorpus2 = 181376006;
        leastFreq = 1.57f * referenceCorpusSize;
    }

    Set<String> stopWords = new HashSet<String>();
    /**
     * Lines are trimmed but matched case-sensitively against test words in compare.
     */
    void loadStopwords(String file) throws IOException {
        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);

        String line = null;
        while( (line = br.readLine()) != null) {
            line = line.trim();
            // An empty line adds "" as a stop word.
            stopWords.add(line);
        }

    }

    /**
     * Reference list, test corpus and stopwords are loaded first because compare reads all three;
     * missing reference words are then dropped rather than interpolated.
     */
    public static void main(String[] args) throws Exception {

        String WORDFREQ_REFERENCE = "C:/Documents and Settings/jdoe/workspace/CategoryBuilder/test_data/word_freq_data/internet-en-forms.txt";
        String STOPWORDS = "C:/Documents and Settings/jdoe/workspace/CategoryBuilder/test_data/word_freq_data/stopwords_en.txt";

        String TEST_CORPUS = "C:/Program Files/IBM/SPSS/MyResources/MySampleCorpora/portable_music_q2.txt";

        LogLikelihood ll = new LogLikelihood();
        ll.loadReferenceCorpus(WORDFREQ_REFERENCE);
        ll.loadTestCorpus(TEST_CORPUS);
        ll.loadStopwords(STOPWORDS);
        
        boolean allowInterpolationOfMissingRefValues = false;
        ll.compare(allowInterpolationOfMissingRefValues);

    }

}
