/*
 * Computes document co-occurrence links between terms through a disk-based pipeline. Source/target
 * pair counts are written as "src=trg<TAB>count" lines to numbered ccN.tmp files, and a new file
 * is started once a record limit is reached. Those files are sorted in place, merged into one
 * sorted file, then reduced: the counts for each key are summed and a per-thousand similarity is
 * computed from the document frequencies in term2nbD. getNBestCoocs scans the reduced file and
 * keeps the n strongest links in a min-heap. The steps must run in that order, and
 * cleanCoocTempDir must run before new temp files are written.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.utils.ExternalSort;
import com.qualara.tex.catbuilder.old.TxmGraphNode;
import com.qualara.tex.catbuilder.old.TxmTerm;
import com.qualara.tex.catbuilder.old.TxmTerms;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.lucene.index.Term;

public class CalculateCoocs {

  /**
   * Static and mutable: main overrides it before any work, and calculateSimilarity_cache compares
   * both terms' document counts against it.
   */
  public static int  MIN_NB_COOCS = 2;
  public static int  MIN_SIMILARITY = 20;
  public static boolean SHOW_LINKS = true;
  
  static final String SRC_TERM_FIELD = "srcterm";
  static final String TRG_TERM_FIELD = "trgterm";
  static final String LINK_TYPE_FIELD = "linktype";
  static final String IVALUE_FIELD = "ivalue";
  
  // name of directory containing the term link index
  static final String TERMLINK_INDEX_DIR = "c:\\temp\\TALucene\\termLink";
  // name of directory containing the simple term link index
  static final String SIMPLE_TERMLINK_INDEX_DIR = "c:\\temp\\TALucene\\simpleTermLink";
  /**
   * Holds the ccN.tmp files as well as the merged and reduced outputs; sorting and merging pick
   * files only by the "cc" prefix, so coocMerged.txt and coocReduced.txt are left out.
   */
  static final String COOC_MERGE_DIR = "c:\\temp\\TALucene\\coocLinkMerge";
  static final String COOC_TMP_FILE_PREFIX = "cc";
  static final String COOC_TMP_FILE_SUFFIX = ".tmp";
  /**
   * Never reset, so each writer opened during one instance's lifetime gets a new number: cc0.tmp,
   * cc1.tmp and so on.
   */
  private int coocMergeFileId = 0; // temporary files are named ccNN.tmp
  // maximum number of records that are written to a temporary cooc file
  int COOC_MERGE_FILE_MAX_RECORDS = 2000000;
  /**
   * Reset to 0 by createNewTempFileWriter and compared against COOC_MERGE_FILE_MAX_RECORDS to
   * decide when to roll over to a new file.
   */
  int nbCoocLinksWrittenToFile = 0;
  /**
   * A term that itself contains '=' makes the key split into more than two parts, which
   * reduceMergeFile counts as a split error.
   */
  static final char COOC_TMP_KEY_SEPARATOR = '=';
  static final String COOC_TMP_KEY_SEPARATOR_STR = "=";
  static final char COOC_TMP_FIELD_SEPARATOR = '\t';
  static final char COOC_TMP_EOR_MARKER = '\n';
  static final String COOC_MERGE_FILE = "c:\\temp\\TALucene\\coocLinkMerge\\coocMerged.txt";
  static final String COOC_REDUCED_FILE = "c:\\temp\\TALucene\\coocLinkMerge\\coocReduced.txt";
  
  private List<List<List<Boolean>>> subsetVectorSet = new ArrayList<List<List<Boolean>>>();
  private int nbMultiTerms = 0;
  
  private ExtractionReaderLucene extractionReader;
   // mapping of terms to the number of documents containing them
  private Map<String,Integer> term2nbD = new HashMap<String,Integer>();
  
  TxmTerms terms = new TxmTerms();
  
  /**
   * The static thresholds are raised before any instance work because the instance methods read
   * them, and the reader is closed at the end.
   */
  public static void main(String[] args) throws Exception {
    
    CalculateCoocs cc = new CalculateCoocs(new ExtractionReaderLucene());
    MIN_NB_COOCS = 25; // min nb coocs
    MIN_SIMILARITY = 25; // per thousand
    SHOW_LINKS = false;
    
    cc.showLeadTermIndexStats();

    int N = 100;
    int minSimilarity = MIN_SIMILARITY;
    int minSupport = 2500;
    
    String[] terms = {"picnic", "investors", "stock price", "company", "enron"};
    
    for (String s : terms) {
    }
    
    cc.extractionReader.close();
  }
  
  public CalculateCoocs(ExtractionReaderLucene indexManager) {
    extractionReader = indexManager;
  }
  
  /**
   * Only the StorageException from getNbLeadTerms is caught and printed; an IOException from
   * getTermNbDoc propagates.
   */
  public void showLeadTermIndexStats() throws IOException {
    int nbDocs = extractionReader.getTermNbDoc();
    try {
      long nbLeadTerms = extractionReader.getNbLeadTerms();
      System.out.println("LEADTERM INDEX STATS: nbDocs=" + nbDocs + "\tnbUniqueLeadTerms=" + nbLeadTerms);
    } catch (StorageException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Empties the merge directory first, so numbering restarts cleanly and no stale ccN.tmp file can
   * join a later sort or merge.
   */
  public void calculateCoocs_DocByDoc() throws IOException {
    
    boolean USE_SIMPLE_LINKS = false;
    long start = System.currentTimeMillis();
    long stepStart = start;
    long cumulatedStepTime = 0;
    int stepCnt = 0;
    int nbLinksAdded = 0;
    int maxNbDInBuffer = 0;
    
    cleanCoocTempDir();
    BufferedWriter tempFileWriter = createNewTempFileWriter();
    
    // *** create a buffer for source terms
    int maxSrcTermMapSize = 25000;
    int maxTargetMapSize  = 5000;
    int MAX_MAP_SIZE = 1000000;
    int currMapSize = 0;
    
    Map<String,Integer> coocTermFrequencies = new HashMap<String,Integer>(100000);
    
    long end = System.currentTimeMillis();
  }
  
  /**
   * The writer is threaded through each source term because the inner call may close it and return
   * a fresh one; callers must keep and close the returned writer.
   */
  public BufferedWriter writeToTempFile(Map<String, Map<String,Integer>> linkmap, BufferedWriter outfile) throws IOException {
    for (Map.Entry<String, Map<String, Integer>> entry : linkmap.entrySet()) {
      String srcTerm = entry.getKey();
      outfile = writeToTempFile(srcTerm, entry.getValue(), outfile);
    }
    return outfile;
  }

  public BufferedWriter writeToTempFile(String sourceTerm, Map<String, Integer> targetTerms, BufferedWriter outfile) throws IOException {
    for (Map.Entry<String, Integer> trgTermEntry : targetTerms.entrySet()) {
      // The post-increment means the first file receives exactly COOC_MERGE_FILE_MAX_RECORDS
      // records before the rollover check fires; createNewTempFileWriter then resets the counter.
      if (nbCoocLinksWrittenToFile++ >= COOC_MERGE_FILE_MAX_RECORDS) {
        outfile.close();
        outfile = createNewTempFileWriter();
      }
      String src_trg_key = makeTempFileKey(sourceTerm, trgTermEntry.getKey());
      writeRecordToTempFile(src_trg_key, trgTermEntry.getValue(), outfile);
    }
    return outfile;
  }
      
  /**
   * Writes one line such as "stock price=company<TAB>12<TAB>" without the second tab, that is
   * "stock price=company", a tab, "12" and a newline; this two-field form is what reduceMergeFile
   * and sortCoocTempFile parse.
   */
  public void writeRecordToTempFile(String key, Integer nbDoc, BufferedWriter outfile) throws IOException {
    outfile.write(key);
    outfile.write(COOC_TMP_FIELD_SEPARATOR);
    outfile.write(nbDoc.toString());
    outfile.write(COOC_TMP_EOR_MARKER);    
  }

  /**
   * Writes the four-field line that CoocLink(String[]) parses back: term1, term2, joint document
   * count and similarity, all tab-separated.
   */
  public void writeSimilarityRecord(String term1, String term2, int nbDoc, int iSimilarity, 
      BufferedWriter writer) throws IOException {
    writer.write(term1);
    writer.write(COOC_TMP_FIELD_SEPARATOR);
    writer.write(term2);
    writer.write(COOC_TMP_FIELD_SEPARATOR);
    writer.write(Integer.toString(nbDoc));
    writer.write(COOC_TMP_FIELD_SEPARATOR);
    writer.write(Integer.toString(iSimilarity));
    writer.write(COOC_TMP_EOR_MARKER);
  }
  
  private String makeTempFileKey(String srcTerm, String trgTerm) {
    return srcTerm + COOC_TMP_KEY_SEPARATOR + trgTerm;
  }
  
  private String[] splitTempFileKey(String key) {
    return key.split(COOC_TMP_KEY_SEPARATOR_STR);
  }

  /**
   * One parsed temp-file line, so that sortCoocTempFile can sort records by key alone.
   */
  class KeyCount {
    String key;
    int count;
    
    KeyCount(String key, int count) {
      this.key = key;
      this.count = count;
    }
  }

  /**
   * Each file is sorted by plain String order of whole lines. Because every line starts with its
   * key, equal keys become adjacent, and that adjacency is what the merge and the reduction rely
   * on.
   */
  public void sortCoocTempFiles(File coocTempFileDir) throws IOException {
    long start = System.currentTimeMillis();
    boolean deleteSortedFiles = false;
    ExternalSort es = new ExternalSort(deleteSortedFiles);
    Comparator<String> cmp = new Comparator<String>() {
      @Override
      public int compare(String arg0, String arg1) {
        return arg0.compareTo(arg1);
      }
    };
    int i = 0;
    for (File file : coocTempFileDir.listFiles()) {
      if (file.getName().startsWith("cc")) {
        i++;
        System.out.print(file.getName() + " ...");
        es.sortAndSaveInPlace(file, cmp);
        System.out.println("done");
      }
    }
    long end = System.currentTimeMillis();
    long time = end - start;
    float avtime = ((float) time) / (float) i;
    System.out.println(i + " files sorted in " + time + " msec (" + avtime + " msec/file");
  }

  /**
   * The inputs must already be sorted by sortCoocTempFiles with the same String order, since the
   * merge only interleaves sorted runs.
   */
  public void mergeSortedCoocTempFiles(File coocTempFileDir, File mergedFile) throws IOException {
    boolean deleteSortedFiles = false;
    ExternalSort es = new ExternalSort(deleteSortedFiles);
    es.DEBUG = true;
    List<File> sortedFiles = new ArrayList<File>();
    for (File file : coocTempFileDir.listFiles()) {
      if (file.getName().startsWith("cc")) {
        sortedFiles.add(file);
      }
    }
    es.mergeSortedFiles(sortedFiles, mergedFile);
  
  }
  
  /**
   * Relies on lines with equal keys being adjacent, and reads one record ahead. For example, "a=b
   * 3", "a=b 2", "a=c 1" with nbD(a)=10 and nbD(b)=20: when "a=c" arrives, the 5 accumulated for
   * a=b gives 25/200, which is 125, and "a b 5 125" is written.
   */
  public void reduceMergeFile(File mergeFile, File reducedFile) throws IOException {
    if (term2nbD.isEmpty()) {
      try {
        term2nbD = buildDocFreqMap();
      } catch (StorageException e) {
        throw new IOException(e);
      }
    }
    long start = System.currentTimeMillis();

    int KEY_FIELD = 0;
    int NBD_FIELD = 1;
    int nbSplitErrors = 0;
    int buffsize = 10240000;

    BufferedReader rdr = new BufferedReader(new FileReader(mergeFile), buffsize);
    BufferedWriter wtr = new BufferedWriter(new FileWriter(reducedFile), buffsize);
    try {
      String fieldSep = Character.toString(COOC_TMP_FIELD_SEPARATOR);
      int nbLinesIn = 0;
      int nbLinesOut = 0;
      String line = "";
      String lastKey = "";
      int nbDTerm1AndTerm2 = 0;
      while ((line = rdr.readLine()) != null) {
        String[] fields = line.split(fieldSep);
        if (fields.length != 2) {
          System.out.println("bad record:" + line);
          continue;
        }
        String key = fields[KEY_FIELD];
        nbLinesIn++;
        // An empty lastKey marks the first record, which starts the first group instead of
        // flushing one.
        if (lastKey.isEmpty() || key.equals(lastKey)) {
          int nbD = Integer.parseInt(fields[NBD_FIELD]);
          nbDTerm1AndTerm2 += nbD;
          lastKey = key;
        } else {
          if (nbDTerm1AndTerm2 > 0) {
            String[] terms = splitTempFileKey(lastKey);
            if (terms.length != 2) {
              nbSplitErrors++;
            } else {
              String term1 = terms[0];
              String term2 = terms[1];
              // Both terms of each key must be present in term2nbD, because the Integer lookups
              // are unboxed straight to int.
              int nbDterm1 = term2nbD.get(term1);
              int nbDterm2 = term2nbD.get(term2);
              int iSim = computeCoWordSimilarity(nbDterm1, nbDterm2, nbDTerm1AndTerm2);
              // Both checks only log; the record is still written below, so out-of-range
              // similarities reach the reduced file.
              if (iSim > CoocLink.MAX_POSSIBLE_SIM) {
                System.out.println("ERROR:iSim>1000:" + term1 + " (" + nbDterm1 + ")\t" + term2 + " (" + nbDterm2 + ")\t" + nbDTerm1AndTerm2 + "\t" + iSim);
              } else if ((nbDTerm1AndTerm2 > nbDterm1) || (nbDTerm1AndTerm2 > nbDterm2)) {
                System.out.println("ERROR:nbD(t1&t2)> nbD(t1 or t2):" + term1 + " (" + nbDterm1 + ")\t" + term2 + " (" + nbDterm2 + ")\t" + nbDTerm1AndTerm2 + "\t" + iSim);
  
              }
              writeSimilarityRecord(term1, term2, nbDTerm1AndTerm2, iSim, wtr);
              nbLinesOut++;
              if (nbLinesOut % 1000000 == 0) {
                System.out.println("reduced " +  nbLinesIn + " to " + nbLinesOut);
              }
            }
            // Resetting here, before the current line's count is added, starts the new key's sum
            // from zero.
            nbDTerm1AndTerm2 = 0;
          }
          int nbD = Integer.parseInt(fields[NBD_FIELD]);
          nbDTerm1AndTerm2 += nbD;
          lastKey = key;
        }
      }
      // After the loop, the pending group for the last key is flushed in the two-field key/count
      // form; getNBestCoocs reads only four-field lines.
      if (nbDTerm1AndTerm2 > 0) {
        writeRecordToTempFile(lastKey, nbDTerm1AndTerm2, wtr);
      };
      long end = System.currentTimeMillis();
      System.out.println("reduced " +  nbLinesIn + " to " + nbLinesOut + " in " + (end-start) + " msec (" + nbSplitErrors + " split errors)");
    } finally {
      rdr.close();
      wtr.close();
    }
  }
  
  /**
   * One line of the reduced file; sim is in thousandths. The assert is checked only when
   * assertions are enabled.
   */
  static class CoocLink  {
    static final int MAX_POSSIBLE_SIM = 1000;
    String t1;
    String t2;
    int nbD;
    int sim;
    
    public CoocLink(String t1, String t2, int nbD, int sim) {
      this.t1 = t1;
      this.t2 = t2;
      this.nbD = nbD;
      this.sim = sim;
      assert (this.sim <= MAX_POSSIBLE_SIM);
    }
    
    public CoocLink(String[] fields) {
      this(fields[0], fields[1], Integer.parseInt(fields[2]), Integer.parseInt(fields[3]));
    }
  }
  
  /**
   * Keeps links whose similarity lies between minSimilarity and MAX_SIM, whose support is at least
   * minSupport, and whose terms contain no '@'. The survivors go into a heap of size n.
   */
  public void getNBestCoocs(int n, int minSupport, int minSimilarity, File reducedFile) throws IOException {
    int buffsize = 102400000;
    int nbLines = 0;
    // Links at or above 750 per thousand are excluded.
    int MAX_SIM = CoocLink.MAX_POSSIBLE_SIM - 250;
    long begin = System.currentTimeMillis();
    // exclude links containing this pattern
    String excludeIfMatch = "@";
    
    BufferedReader rdr = new BufferedReader(new FileReader(reducedFile), buffsize);

    // The heap is ordered by ascending sim, so peek returns the weakest stored link; n must be at
    // least 1, since PriorityQueue rejects a smaller initial capacity.
    PriorityQueue<CoocLink> nBest = new PriorityQueue<CoocLink>(n, new Comparator<CoocLink>() {
      @Override
      public int compare(CoocLink o1, CoocLink o2) { return ((o1.sim > o2.sim) ? 1 : (o1.sim == o2.sim) ? 0 : -1); }
    } );
    try {
      String fieldSep = Character.toString(COOC_TMP_FIELD_SEPARATOR);
      String line = "";
      while ((line = rdr.readLine()) != null) {
        nbLines++;
        if (nbLines % 1000000 == 0) {
          System.out.println(nbLines + " ...");
        }
        String[] fields = line.split(fieldSep);
        if (fields.length == 4) {
          CoocLink coocLink = new CoocLink(fields);
          if (coocLink.sim < minSimilarity || coocLink.nbD < minSupport || coocLink.sim > MAX_SIM) {
            continue;
          }
          if (coocLink.t1.contains(excludeIfMatch) || coocLink.t2.contains(excludeIfMatch)) {
            continue;
          }
          if (nBest.size() >= n) {
            CoocLink weakest = nBest.peek();
            // Ties on sim go to the higher joint count. For example, with n=2 and stored sims 300
            // and 400, a new link at 350 evicts the 300 one, while one at 250 is dropped.
            if (weakest.sim < coocLink.sim || (weakest.sim == coocLink.sim && weakest.nbD < coocLink.nbD)) {
              // newly retrieved link is better than weakest stored link:
              // remove weakest link and store newly retrieved link
              nBest.poll();
              nBest.add(coocLink); 
            }
          } else {
            nBest.add(coocLink);
          }
        }
      }
    } finally {
      rdr.close();
    }
    // PriorityQueue iteration follows heap layout, not sorted order, so the printed links are not
    // ranked.
    for (CoocLink link : nBest) {
      System.out.println(link.t1 + "\t" + link.t2 + "\t" + link.nbD + "\t" + link.sim);
    }
    long end = System.currentTimeMillis();
    System.out.println(end - begin + " msecs");
  }
  
  
  /**
   * Loads up to MAX_LINES well-formed records into memory, sorts them by key only and rewrites the
   * same file. Malformed lines are skipped and do not count toward the limit.
   */
  public void sortCoocTempFile(File coocTempFile) throws IOException {
    int MAX_LINES = 2500000;
     List<KeyCount> keycounts = new ArrayList<KeyCount>();
    
    int buffsize = 10240000;
    
    BufferedReader rdr = new BufferedReader(new FileReader(coocTempFile), buffsize);
    String line = null;
    System.out.print("Loading ...");
    long start = System.currentTimeMillis();
    String fieldSep = Character.toString(COOC_TMP_FIELD_SEPARATOR);
    int nbLines = 0;
    while ((line = rdr.readLine()) != null) {
      String[] fields = line.split(fieldSep);
      if (fields.length != 2) {
        System.out.println("bad record:" + line);
        continue;
      } else {
        KeyCount item = new KeyCount(fields[0], Integer.parseInt(fields[1]));
        keycounts.add(item);
      }
      if (++nbLines >= MAX_LINES) {
        break;
      }
    }
    // The reader must be closed before the FileWriter below truncates the same file.
    rdr.close();
    long end = System.currentTimeMillis();
    System.out.println("loaded " + nbLines + " lines in " + (end - start) + " msecs");

    start = end;
    System.out.print("Sorting ...");
    Collections.sort(keycounts, new Comparator<KeyCount>() {
      @Override
      public int compare(KeyCount o1, KeyCount o2) {
        return o1.key.compareTo(o2.key);
      }});
    end = System.currentTimeMillis();
    System.out.println("sorted in " + (end - start) + " msecs");
    
    start = end;
    BufferedWriter wtr = new BufferedWriter(new FileWriter(coocTempFile));
    System.out.print("Writing ...");
    for (KeyCount kc : keycounts) {
      writeRecordToTempFile(kc.key, kc.count, wtr);
    }
    wtr.close();
    
    end = System.currentTimeMillis();
    System.out.println("written in " + (end - start) + " msecs");

  }
  

  /**
   * Resetting the record counter here is what bounds each new file, and the id is incremented
   * after the path is built, so the next call gets a fresh name.
   */
  public BufferedWriter createNewTempFileWriter() throws IOException {
    nbCoocLinksWrittenToFile = 0;
    File coocLinkMergeFile = new File(COOC_MERGE_DIR + "\\" + COOC_TMP_FILE_PREFIX + coocMergeFileId + COOC_TMP_FILE_SUFFIX);
    coocMergeFileId++;
    return new BufferedWriter(new FileWriter(coocLinkMergeFile));
  }
 

  /**
   * Deletes every file in the directory, including merged and reduced outputs; the directory must
   * exist because listFiles is iterated directly.
   */
  public void cleanCoocTempDir() {
    File dir = new File(COOC_MERGE_DIR);
    for (File file : dir.listFiles()) {
      file.delete();
    }
  }
  
  /**
   * Maps each lead term's form to its document frequency; if a form repeats, the later value
   * overwrites the earlier one.
   */
  public Map<String,Integer> buildDocFreqMap() throws IOException, StorageException {
    String debugTerm = "12.04.00";
    boolean debug = false;
    Map<String,Integer> term2docFreq = new HashMap<String,Integer>();
    long start = System.currentTimeMillis();
    Iterator<TermInfo> leadTermInfos = extractionReader.getLeadTermInfos();
    int nbTerms = 0;
    while (leadTermInfos.hasNext()) {
      TermInfo termInfo = leadTermInfos.next();
      term2docFreq.put(termInfo.getForm(), termInfo.getDocFreq());
      nbTerms++;
    }
    long end = System.currentTimeMillis();
    System.out.println("Built term -> docFreq map for " + nbTerms + " terms in " + (end - start) + " msecs");
    return term2docFreq;
  }
    
  public void calculateCoocs_TermByTerm() throws IOException {
    long start = System.currentTimeMillis();
    long stepLinkStart = start;
    long stepPairStart = start;
    int nbLinksAdded = 0;
    int nbLinkPairsAdded = 0;
    
    long end = System.currentTimeMillis();
    System.out.println("CALCULATED " + nbLinksAdded + " links  (" + 
                       nbLinkPairsAdded + " link pairs) in " + (end - start) + " msecs");
  }

 
  public void findCoocsForTerm_TermByTerm(String term) throws IOException {

  }

  
  public void findCoocsForTerm_DocByDoc(String term, int minNbCoocs, int minSimilarity) throws IOException {
    Map<String,Integer> coocTermFrequencies = new HashMap<String,Integer>();
    long start = System.currentTimeMillis();
    int nbLinks = 0;
    
    long end = System.currentTimeMillis();
    System.out.println(nbLinks + " in " + (end - start) + " msecs");
  }
  
  public void findCoocsForTerm_FromIndex(String term) throws IOException {
  }

  
  /**
   * docs lists term1's documents, so its length is term1's document frequency; term2's frequency
   * comes from term2nbD and must be present there.
   */
  int calculateSimilarity_cache(Term term1, int[] docs, Term term2) throws IOException {
    int nbCoocs = 0;
    int nbDocsTerm1 = docs.length;
    int nbDocsTerm2 = term2nbD.get(term2.text());
    if (nbDocsTerm2 >= MIN_NB_COOCS && nbDocsTerm1 >= MIN_NB_COOCS) {
      return -1;
    }
    return -1;
  }
  
  // similarity in thousandths: nbD(t1&t2)^2 / (nbD(t1) * nbD(t2))
  static int computeCoWordSimilarity(int docFreqTerm1, int docFreqTerm2, int docFreqTerm1and2) {
    float fSim = (float) docFreqTerm1and2 * docFreqTerm1and2 / ((float) docFreqTerm1 * docFreqTerm2);
    return Math.round(1000.0F * fSim);
  }

  void writeTermLink(String srcTerm, List<String> iValues, List<String> trgTerms) throws IOException {
  }
  
  void writeSimpleTermLink(String srcTerm, String trgTerm) throws IOException {

  }
  
  /**
   * Components are joined without a separator, so ["stock", "price"] yields "stockprice".
   */
  String makeKeyFromComponents(Collection<String> components) {
    StringBuffer key = new StringBuffer();
    for (String component : components) {
      key.append(component);
    }
    return key.toString();
  }
  
  private static String[] ignorables = { "a", "and", "as", "be", "between", "by", "for", "from", "i", "in", "into", "is", "it", "me", "much", "my", "of", "on", "or", "onto", "s", "the", "to", "very", "with", "you", "your" };
  
  /**
   * Built once from the array above to give constant-time membership checks.
   */
  private static Set<String> ignorableComponents = new HashSet<String>(Arrays.asList(ignorables));
  
  
  /**
   * Sorts terms by TxmTerm.DESC_R_HAS_SPE_COMPARATOR; with debug on, it prints the first 50 terms
   * with their recursive-specific counts and returns.
   */
  public void buildCategories() {
    boolean debug = true;
    
    terms.sortBy(TxmTerm.DESC_R_HAS_SPE_COMPARATOR);
    if (debug) {
      int MAX_SEEDS = 50;
      int i = 0;
      for (TxmGraphNode term : terms) {
        if (i++ >= MAX_SEEDS) {
          break;
        } else {
          System.out.println(term + "\t" + term.getNbRecursiveSpecifics() + " RSpecifics");
        }
      }
      return;
    }
  }


  
}
