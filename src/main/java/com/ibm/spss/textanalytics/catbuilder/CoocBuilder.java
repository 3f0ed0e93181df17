/*
 * Builds co-occurrence links between the terms of a Lucene index of extracted concepts, or of term
 * patterns when params.bUsePatterns is set, and writes them through a LinkWriterLucene so that a
 * CoocModel can read them back by the same index name. A build method picks the term source and
 * creates the writer, then calculateCoocs_TermByTerm visits each ordered pair of terms once. For
 * each pair it filters by type and support, merges the two document postings lists, and counts
 * in-document co-occurrences by document, term positions or character offsets within sentences or
 * paragraphs. It then scores the pair with co-word or Dice and writes the pair when the score
 * reaches iMinCoocValue. The shared params object is changed along the way, since support
 * percentages are turned into absolute support limits.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.ExtendedBreakIterator;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TextUnit;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams.CategoryParams.CoocMeasure;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams.CategoryParams.CoocWindowUnit;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams.CategoryParams.TypeNameCombination;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAIndexReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;

import java.io.IOException;
import java.text.BreakIterator;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.SlowCompositeReaderWrapper;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Holds the readers and category parameters taken from one context; each build path creates its
 * own link writer before the calculation runs.
 */
public class CoocBuilder {

	/**
	 * Source of the storage directory, language, category parameters and extraction reader.
	 */
	private CategoryBuilderContext context;

	/**
	 * Directory in which the link index is created, copied from the context at construction.
	 */
	private String STORAGE_DIR = null;

	/**
	 * Created fresh by each build method under the name "cooclink_concept" or "cooclink_tl";
	 * calculateCoocs_TermByTerm opens it, writes the links and closes it.
	 */
	private LinkWriterLucene linkWriter;
	@SuppressWarnings("unused")
	private LinkReaderLucene linkReader;

	private ExtractionReaderLucene extractionReader;
	/**
	 * Index of concept lead terms; getReader prefers its IndexReader for stored document text and
	 * for the final close.
	 */
	private ExtractionIndexReaderLucene leadTermIndexReader;

	/**
	 * Set only by getTLTerms; getReader falls back to it when the lead term reader has no
	 * IndexReader.
	 */
	@SuppressWarnings("unused")
	private TLAIndexReaderLucene termPatternIndexReader;

	public static boolean SHOW_LINKS= true;

	/**
	 * Shared with the context and changed in place: calculateCoocs_TermByTerm overwrites
	 * iMinCoocSupport and iMaxCoocSupport when percentages are set, so a later run with the same
	 * params starts from the derived values.
	 */
	private CategoryBuilderParams.CategoryParams params;

	/**
	 * The context's extraction reader must be an ExtractionReaderLucene, otherwise the cast throws
	 * ClassCastException.
	 */
	public CoocBuilder(CategoryBuilderContext context) {
		this.context= context;
		this.STORAGE_DIR= context.getStorageDir();
		this.params= context.getCategoryParams();
		this.extractionReader= (ExtractionReaderLucene)context.getExtractionReader();
		// get the lead term index reader, which allows us to iterate through all terms
		this.leadTermIndexReader= extractionReader.getLeadTermReader();
	}

	/**
	 * getConceptTerms must run first because it opens the extraction reader. The writer must exist
	 * before the calculation, which asserts it is non-null. The model reads the same index name
	 * once the calculation has closed the writer.
	 */
	public CoocModel buildConceptCoocModel() throws IOException, StorageException {
		Terms conceptTerms= getConceptTerms();
		linkWriter= new LinkWriterLucene(STORAGE_DIR, "cooclink_concept");
		calculateCoocs_TermByTerm(conceptTerms);
		return new CoocModel(context, "cooclink_concept");
	}

	/**
	 * The document-by-document variant prints pair lines to standard output and returns null, so
	 * its result cannot be used as a model.
	 */
	public CoocModel buildConceptCoocModel_MR() throws IOException, StorageException {
		linkWriter= new LinkWriterLucene(STORAGE_DIR, "cooclink_concept");
		calculateCoocs_DocByDoc();
		return null;
	}

	/**
	 * Same flow as the concept build, but the terms come from the term pattern index that
	 * getTLTerms opens.
	 */
	public CoocModel buildTLCoocModel() throws IOException, StorageException {
		Terms tlTerms= getTLTerms();
		linkWriter= new LinkWriterLucene(STORAGE_DIR, "cooclink_tl");
		calculateCoocs_TermByTerm(tlTerms);
		return new CoocModel(context, "cooclink_tl");
	}


	/**
	 * Chooses term patterns or concepts from params.bUsePatterns.
	 */
	public CoocModel build() throws IOException, StorageException {
		if(params.bUsePatterns) {
			return buildTLCoocModel();
		} else {
			return buildConceptCoocModel();
		}
	}

	/**
	 * Pattern mode throws UnsupportedOperationException here; only concepts have a
	 * document-by-document path.
	 */
	public CoocModel build_MR() throws IOException, StorageException {
		if(params.bUsePatterns) {
			throw new UnsupportedOperationException("Not implemented yet");
		} else {
			return buildConceptCoocModel_MR();
		}
	}

	/**
	 * Scores c squared divided by f1 times f2, multiplied by 1000 and rounded; with c at most f1
	 * and f2 the result lies in 0..1000. Example f1=10, f2=20, c=5: 25/200=0.125, which gives 125.
	 * When all three counts are zero the float division yields NaN and Math.round returns 0.
	 */
	static int computeCoWordSimilarity(int docFreqTerm1, int docFreqTerm2, int docFreqTerm1and2) {

		assert docFreqTerm1and2<=docFreqTerm1;
		assert docFreqTerm1and2<=docFreqTerm2;

		// get co-word similarity
		float fSim= ((float)docFreqTerm1and2*(float)docFreqTerm1and2) / ((float)docFreqTerm1*(float)docFreqTerm2);
		return Math.round(fSim * 1000);
	}

	/**
	 * Scores 2c/(f1+f2), multiplied by 1000 and rounded, in 0..1000. Example f1=10, f2=20, c=5:
	 * 2*(5/30)=0.333, which gives 333. The same counts score 125 under co-word, because Dice
	 * weighs rare shared use less harshly.
	 */
	static int computeDice(int docFreqTerm1, int docFreqTerm2,	int docFreqTerm1and2) {

		assert docFreqTerm1and2<=docFreqTerm1;
		assert docFreqTerm1and2<=docFreqTerm2;

		// get dice coefficient
		float fSim= 2f*( (float)docFreqTerm1and2 / ((float)docFreqTerm1+(float)docFreqTerm2));
		return Math.round(fSim * 1000);
	}


	static int computeLogLikelihood(int docFreqTerm1, int docFreqTerm2,	int docFreqTerm1and2) {

		assert docFreqTerm1and2<=docFreqTerm1;
		assert docFreqTerm1and2<=docFreqTerm2;

		int nbTextUnitsWithoutTerm1orTerm2= -1;

		int O_11= docFreqTerm1and2;
		int O_12= docFreqTerm1-docFreqTerm1and2;
		int O_21= docFreqTerm2-docFreqTerm1and2;
		int O_22= nbTextUnitsWithoutTerm1orTerm2;

		int R_1= docFreqTerm1;
		int C_1= docFreqTerm2;

		// get dice coefficient TODO: placeholder - should be loglike coefficient
		float fSim= 2f*( (float)docFreqTerm1and2 / ((float)docFreqTerm1+(float)docFreqTerm2));
		return Math.round(fSim * 1000);
	}

	/**
	 * Returns the lead term IndexReader when it is set, else the term pattern one. In pattern mode
	 * getTLTerms must have run, or the fallback dereferences a null field.
	 */
	IndexReader getReader() {
		if(leadTermIndexReader.getReader()==null) {
			return termPatternIndexReader.getReader();
		} else {
			return leadTermIndexReader.getReader();
		}
	}

	/**
	 * In DOCUMENT mode the count is maxDoc, which includes deleted slots. Otherwise the stored
	 * "content" of every document is fed to the break iterator and each boundary returned by
	 * next() adds one unit; a text with three sentences gives 3. The iterator is only used outside
	 * DOCUMENT mode, where createBreakIterator returns non-null for sentence, paragraph and line
	 * units.
	 */
	private int countTextUnits(BreakIterator breakIterator) throws IOException {
		IndexReader reader= getReader();
		int maxDoc= reader.maxDoc();
		int nbTextUnits= 0;
		if(params.eCoocTextUnit == TextUnit.DOCUMENT) {
			nbTextUnits= maxDoc;
		} else {
			for(int i=0; i<maxDoc; i++) {
				Document doc= reader.document(i);
				String docText= doc.get("content");
				breakIterator.setText(docText);
				int docUnits= 0;
				while(breakIterator.next() != BreakIterator.DONE) {
					++docUnits;
				}
				nbTextUnits+= docUnits;
			}
		}
		return nbTextUnits;
	}

	/**
	 * Diagnostic pass that opens both readers, walks every "content" term of the lead term index
	 * with at least iMinCoocSupport documents, prints each position with its document, offset and
	 * payload, then reports the totals and the elapsed time and closes both readers.
	 */
	private void checkPositions() throws IOException, StorageException {

		long start= System.currentTimeMillis();
		int nbTerms= 0;
		int nbPositions= 0;
		this.leadTermIndexReader.open();
		this.extractionReader.open();		// NEED TO OPEN THE extraction index reader to get positions

		// Wrapping gives one atomic view over all segments, so termPositionsEnum and document work
		// with index-wide document ids.
		AtomicReader ar= SlowCompositeReaderWrapper.wrap(leadTermIndexReader.getReader());
		String fieldName= "content";
		Terms terms= ar.terms(fieldName);
		int nbDocs= ar.numDocs();
		int nbDocsFoundForTerm= 0;

		TermsEnum termsEnum1= null;
		DocsAndPositionsEnum leadtermDocs1= null;
		termsEnum1= terms.iterator(termsEnum1);
		BytesRef term1= null;

		while( (term1= termsEnum1.next()) !=null ) {
			++nbTerms;
			String form1= term1.utf8ToString();
			int nbDocsTerm1= termsEnum1.docFreq();
			int nbDocsForTerm= termsEnum1.docFreq();
			nbDocsFoundForTerm= 0;

			int pct= Math.round(((float)nbDocsForTerm/nbDocs)*100F);
			if(nbDocsTerm1<params.iMinCoocSupport) {
				continue;
			}

			Bits liveBits1= MultiFields.getLiveDocs(leadTermIndexReader.getReader());				// NO NEED TO OPEN THE leadterm index reader, need to open extraction index reader
			leadtermDocs1= ar.termPositionsEnum(new Term("content", form1));
			int d1= -1;

			BreakIterator breakIterator= BreakIterator.getSentenceInstance(Locale.US);
			while( (d1= leadtermDocs1.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {

				Document doc= ar.document(d1);
				String txt= doc.get("content");
				++nbDocsFoundForTerm;

				int pos1= -1;

				int max= leadtermDocs1.freq();
				for(int k=0; k<max; k++) {

					pos1= leadtermDocs1.nextPosition();

					if(k==0) {
						BytesRef typeNameBr= leadtermDocs1.getPayload();	// textual type name of the concept term e.g. NNP, ORG etc
						if(typeNameBr == null) {
							System.err.println("missing typename: " + form1);
						} else {
							String typeName= typeNameBr.utf8ToString();
							if(form1.equals("london")) {
							}
						}
					}
					assert(pos1>=0);
					++nbPositions;
					int startOffset1_old= leadtermDocs1.startOffset();
					System.out.println(form1 + "\t" + d1 + "\t" + pos1 + "\tOFFSET\t" + startOffset1_old + "\t" + leadtermDocs1.getPayload().utf8ToString());
				}
			}
			assert(nbDocsFoundForTerm==nbDocsForTerm);
		}
		System.out.println("checkPositions() REPORT:" + nbPositions + " positions found for " + nbTerms + " terms");
		long finish= System.currentTimeMillis();
		System.out.println((finish-start) + " msecs");
		this.extractionReader.close();
		this.leadTermIndexReader.close();
	}

	/**
	 * SENTENCE uses a sentence iterator for the context language's locale. PARAGRAPH and LINE both
	 * use the paragraph iterator, so lines are split like paragraphs. DOCUMENT yields null; each
	 * user of the iterator tests for DOCUMENT first, and the offsets code only calls preceding
	 * outside DOCUMENT because of short-circuit evaluation.
	 */
	private BreakIterator createBreakIterator() {
		BreakIterator breakIterator= null;
		Locale baseLocaleForLanguage= context.getLanguage().getLocale();
		if(params.eCoocTextUnit == TextUnit.SENTENCE) {
			breakIterator= BreakIterator.getSentenceInstance(baseLocaleForLanguage);
		} else {
			if(params.eCoocTextUnit == TextUnit.PARAGRAPH || params.eCoocTextUnit == TextUnit.LINE) {
				breakIterator= ExtendedBreakIterator.getParagraphInstance();
			}
		}
		return breakIterator;
	}

	private enum ConceptOrTL {
		CONCEPT,
		TL
	}

	/**
	 * Points the TLA reader at the extraction storage path, stores and opens the term pattern
	 * index reader, and returns its "content" terms; Lucene returns null when that field is
	 * absent.
	 */
	private Terms getTLTerms() throws StorageException, IOException {
		TLAReaderLucene tlaReader= extractionReader.getTLAReader();
		tlaReader.setStoragePath(extractionReader.getStoragePath());
		this.termPatternIndexReader= tlaReader.getTermPatternIndexReader();
		termPatternIndexReader.open();
		Fields fields= termPatternIndexReader.getIndexFields();
		return fields.terms("content");
	}

	/**
	 * Opening the extraction reader is what makes the lead term index readable; the terms come
	 * from its "content" field.
	 */
	private Terms getConceptTerms() throws StorageException, IOException {
		extractionReader.open();
		Fields fields= leadTermIndexReader.getIndexFields();
		return fields.terms("content");
	}

	/**
	 * Each entry is "term_freq", and split keeps pieces 0 and 1, so the term must hold no
	 * underscore. For every unordered pair i<j it prints "a_b,1,freqA,freqB" with the terms in
	 * lexicographic order and the frequencies following that order. Example ["b_3","a_5"] prints
	 * "a_b,1,5,3". Equal terms keep the input order, because compareTo returning 0 is below 1.
	 */
	void createUniquePairs_MR(List<String> term_and_freq_pairs) {
		for (int i = 0; i < term_and_freq_pairs.size(); i++) {
			String[] tf1 = term_and_freq_pairs.get(i).split("_");

			String t1 = tf1[0];
			String freq1 = tf1[1];

			for (int j = i+1; j < term_and_freq_pairs.size(); j++) {

				String[] tf2 = term_and_freq_pairs.get(j).split("_");

				String t2 = tf2[0];
				String freq2 = tf2[1];

				String key;
				if (t1.compareTo(t2) < 1) {
				    key = t1 + "_" + t2;
				    System.out.println(key + "," + "1" + "," + freq1 + "," + freq2);
				} else {
				    key = t2 + "_" + t1;
				    System.out.println(key + "," + "1" + "," + freq2 + "," + freq1);
				}
			}
		}
	}

/**
 * For each document with a "content" term vector, every vector term is paired with each term after
 * it in vector order; seekExact followed by next starts past the term itself, so no self pairs
 * appear. Each line carries the two index-wide document frequencies, so a pair found in n
 * documents is printed n times. Documents without a term vector are skipped.
 */
private void calculateCoocs_DocByDoc() throws IOException, StorageException {
	long start= System.currentTimeMillis();

	ExtractionIndexReaderLucene ltr= extractionReader.getLeadTermReader();
	ltr.open();

	IndexReader rdr= ltr.getReader();
	for(int i=0; i<rdr.maxDoc(); i++) {
		Terms terms= rdr.getTermVector(i, "content");
		if(terms == null) {
			continue;
		}
		Document d= rdr.document(i);

		TermsEnum termsEnum= terms.iterator(null);
		BytesRef termText= null;
		while ((termText= termsEnum.next()) != null) {
			String leadTerm= termsEnum.term().utf8ToString();
			int nbDoc= rdr.docFreq(new Term("content", termText));
			TermsEnum termsEnum2= terms.iterator(null);
			termsEnum2.seekExact(termText);
			BytesRef termText2= null;
			while ((termText2= termsEnum2.next()) != null) {
				String leadTerm2= termsEnum2.term().utf8ToString();
				int nbDoc2= rdr.docFreq(new Term("content", termText2));
				String cooc= leadTerm + "_" + leadTerm2;
				System.out.println(cooc + "," + nbDoc + "," + nbDoc2);
			}
		}
	}
	ltr.close();
}

/**
 * Needs linkWriter set and the term source's reader open. It closes that reader and the writer
 * when it finishes.
 */
private void calculateCoocs_TermByTerm(Terms terms) throws IOException, StorageException {

	long start= System.currentTimeMillis();
	int nbLinksAdded= 0;
	int nbLinkPairsAdded= 0;
	// Type filters are built once and consulted for every pair.
	CoocTypePairs allowedTypePairs= createCoocTypePairs();
	assert(linkWriter!=null);
	linkWriter.open();

	BreakIterator breakIterator= createBreakIterator();

	// for convenience, count number of text units in the doc
	int nbTextUnits= countTextUnits(breakIterator);
	// Example: 500 units at 1% gives round(5.0)=5. At 0.2% the result is round(1.0)=1, which is
	// raised to 2, so a pair must always share at least two units under a percentage setting.
	if(params.iMinCoocSupportPercent>0) {
		params.iMinCoocSupport= Math.round((params.iMinCoocSupportPercent/100F) * nbTextUnits);
		if(params.iMinCoocSupport < 2) {
			params.iMinCoocSupport= 2;
		}
	}
	// The percentage replaces any absolute maximum: 50% of 500 units gives round(250.0)=250.
	if(params.iMaxCoocSupportPercent>0) {
		if(params.iMaxCoocSupportPercent==100) {
			params.iMaxCoocSupport= nbTextUnits;
		}
		params.iMaxCoocSupport= Math.round((params.iMaxCoocSupportPercent/100F) * nbTextUnits);
	}

	// set the windowsize
	boolean ignoreWindowSize= params.eCoocWindowUnit == CoocWindowUnit.NONE ||
			params.iCoocWindowSize == -1 ||
			params.iCoocWindowSize== Integer.MAX_VALUE;

	// for short display
	long nbTermsTotal= terms.size();
	// Counts visited outer terms for the progress line.
	long nbTerms= 0;

	Bits liveDocs= null;		// by default, live docs = all docs (no deletions)
	TermsEnum termsEnum1= null;
	DocsAndPositionsEnum docsAndPositions1= null;
	DocsAndPositionsEnum docsAndPositions2= null;
	// Both enums walk the same Terms. The inner one is repositioned on the outer term each round
	// and next() starts just after it, so each unordered pair is seen once with form1 before form2
	// in index order.
	termsEnum1= terms.iterator(termsEnum1);				// termsEnum1= outer term iteration
	TermsEnum termsEnum2= terms.iterator(null);			// termsEnum2= inner term iteration from term1 onwards
	BytesRef term1= null;
	long lastPercent= 0;
	// A line is printed only when the rounded percentage rises. With 200 terms the first term
	// gives round(0.5)=1, so "1% ..." is printed.
	while( (term1= termsEnum1.next()) !=null ) {
		++nbTerms;
		double percent= ((double)nbTerms/(double)nbTermsTotal)*100D;
		long iPercent= Math.round(percent);	// display rule: every x %
		if(iPercent > lastPercent) {
			System.out.println(iPercent + "% ...");
			lastPercent= iPercent;
		}

		// FORM 1
		String form1= term1.utf8ToString();
		Set<String> otherTypes;
		otherTypes = null;

		// totalTermFreq is -1 when frequencies are not indexed, and the guard lets such terms
		// through. Otherwise the occurrence count bounds the unit count, so a term with too few
		// occurrences is dropped before the costlier unit count.
		long nbOccTerm1= termsEnum1.totalTermFreq();
		if(nbOccTerm1 >=0 && nbOccTerm1 < params.iMinCoocSupport) {
			continue;
		}

		// Term1 must fall inside both support limits; term2 is only checked against the minimum
		// further down.
		int nbTextUnitsTerm1= countTextUnitsForATerm(breakIterator, form1, termsEnum1);
		if(nbTextUnitsTerm1 < params.iMinCoocSupport || nbTextUnitsTerm1 > params.iMaxCoocSupport) {
			continue;
		}

		TypeAndPos typeAndPos1= null;
		String type1= null;

		// Restarts the inner iteration just after term1 for this outer term.
		termsEnum2.seekExact(term1);
		BytesRef term2= null;

		// While true, term1's type and first occurrence are read from its fresh enum; once a pair
		// has been merged the type is kept and the first occurrence is no longer consumed ahead of
		// time.
		boolean checkTerm1Type= true;
		// inner loop on form2
		while( (term2= termsEnum2.next()) !=null ) {

			// FORM 2
			String form2= term2.utf8ToString();

			// New enums are taken for every pair because each merge consumes positions; offsets
			// feed the window checks and payloads carry the type names.
			docsAndPositions1= termsEnum1.docsAndPositions(liveDocs, null, DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS);
			docsAndPositions2= termsEnum2.docsAndPositions(liveDocs, null, DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS);

			// Both terms have postings, so the first document exists; getTermType needs a current
			// document.
			int d1= docsAndPositions1.nextDoc();			// fast-forward to first doc in docs1
			int d2= docsAndPositions2.nextDoc();			// fast-forward to first doc in docs2
			assert(d1 != DocIdSetIterator.NO_MORE_DOCS);
			assert(d2 != DocIdSetIterator.NO_MORE_DOCS);

			// The type comes from the payload of term1's first occurrence in its first document
			// only.
			if(checkTerm1Type) {
				typeAndPos1= getTermType(docsAndPositions1);
				type1= typeAndPos1.typeName;

				// Breaking out abandons every remaining pair for term1 when its type is excluded
				// or has no allowed partner. A null type finds no partners, so it also breaks in
				// inclusion mode.
				if(!allowedTypePairs.allowAnyPair()) {
					if(allowedTypePairs.usingExclusion()) {
						if(allowedTypePairs.isExcluded(type1)) {
							break;
						}
					} else {
						// otherTypes is filled only in inclusion mode, the only mode in which it
						// is read below.
						otherTypes= allowedTypePairs.getOtherTypes(type1);
						if(otherTypes.isEmpty()) {
							break;
						}
					}
				}
			}

			// as we have a type combination filter, we need to get the first doc and position,
			// and check that combination of types in present

			TypeAndPos typeAndPos2= getTermType(docsAndPositions2);
			// Unlike the term1 check, a rejected term2 type skips only this pair.
			String type2= typeAndPos2.typeName;
			if(! allowedTypePairs.allowAnyPair()) {
				if(allowedTypePairs.usingExclusion()) {
					if(allowedTypePairs.isExcluded(type2) ) {
						continue;
					}
				} else {
					if(! otherTypes.contains(type2)) {
						continue;
					}
				}
			}

			// the 2nd term count (occurrs or docs) is ignored
			int nbDocsTerm2= termsEnum2.docFreq();
			// Same occurrence guard as for term1, with -1 meaning frequencies are not indexed.
			long nbOccTerm2= termsEnum2.totalTermFreq();
			if(nbOccTerm2 >=0 && nbOccTerm2 < params.iMinCoocSupport) {
				continue;
			}
			// Term2's unit count is recomputed for every term1 it is paired with.
			int nbTextUnitsTerm2= countTextUnitsForATerm(breakIterator, form2, termsEnum2);
			if(nbTextUnitsTerm2 < params.iMinCoocSupport) {
				continue;
			}

			// getTermType consumed the first position in these starting documents only, so the
			// recorded values are passed on only while the merge is still in those documents.
			int startingDoc1= d1;
			int startingDoc2= d2;
			int nbLinkCoocs= 0;

			// Merges two ascending document id lists: the lower side advances, and equal ids are
			// counted and then both sides advance. Example [2,5,9] against [5,7,9]: 2 advances, 5
			// matches, 9 against 7 advances side two, 9 matches, then side one ends, giving two
			// shared documents.
			while(true) {
				if(d1==d2 && d1 != DocIdSetIterator.NO_MORE_DOCS) {

					// same docs. If span=doc, can just count these
					if(params.eCoocTextUnit == TextUnit.DOCUMENT && ignoreWindowSize) {
						nbLinkCoocs++;
					} else if(params.eCoocTextUnit == TextUnit.DOCUMENT && params.eCoocWindowUnit == CoocWindowUnit.TERMS) {
						// first positions were already read when getting the term types
						int pos1= -1;
						int pos2= -1;
						if(checkTerm1Type && startingDoc1==d1) {
							pos1= typeAndPos1.firstPos;
						}
						if(startingDoc2==d2) {
							pos2= typeAndPos2.firstPos;
						}

						int posWindowCoocs= calculateInDocCoocs_Positions(form1, form2, docsAndPositions1, pos1, docsAndPositions2, pos2);
						nbLinkCoocs+= posWindowCoocs;
						// Prints a trace line when one document yields more than one windowed
						// co-occurrence.
						if(posWindowCoocs>1) {
							System.out.println("POSWINDOW" + "\t" + form1 + "\t" + posWindowCoocs + "\t" + "in same doc " + d1 + "\t" + form2);
						}
					} else if(params.eCoocTextUnit == TextUnit.DOCUMENT && params.eCoocWindowUnit != CoocWindowUnit.CHARACTERS
							|| params.eCoocWindowUnit == CoocWindowUnit.TERMS && !ignoreWindowSize) {
						// A window in terms is counted on positions, which only the document unit reads.
						throw new UnsupportedOperationException("Unrecognised CoocParameters setting");
					} else {
						// The remaining cases are character windows or no window, counted from
						// offsets and, for sentence or paragraph units, the break iterator.
						assert(
								params.eCoocWindowUnit == CoocWindowUnit.CHARACTERS ||
								params.eCoocWindowUnit == CoocWindowUnit.NONE);

						int startOffset1= -1;
						int startOffset2= -1;
						int endOffset1= -1;
						int endOffset2= -1;

						// Same rule as for positions: the first offsets are handed over only where
						// getTermType already consumed them.
						if(checkTerm1Type && startingDoc1==d1) {
							startOffset1= typeAndPos1.firstStartOffset;
							endOffset1= typeAndPos1.firstEndOffset;
						}
						if(startingDoc2==d2) {
							startOffset2= typeAndPos2.firstStartOffset;
							endOffset2= typeAndPos2.firstEndOffset;
						}

						int sentenceCoocs= calculateInDocCoocs_Offsets(breakIterator, form1, form2, docsAndPositions1,
								startOffset1, endOffset1, docsAndPositions2, startOffset2, endOffset2);

						nbLinkCoocs+= sentenceCoocs;
					}
					// Both sides advance after a match; once either ends no shared document
					// remains, so the loop stops.
					d1= docsAndPositions1.nextDoc();
					if(d1==DocIdSetIterator.NO_MORE_DOCS) {
						break;
					}
					d2= docsAndPositions2.nextDoc();
					if(d2==DocIdSetIterator.NO_MORE_DOCS) {
						break;
					}
				} else if(d1 < d2) {
					// Only the lower document id advances, which keeps the merge in step.
					assert(d2 != DocIdSetIterator.NO_MORE_DOCS);
					d1= docsAndPositions1.nextDoc();
					if(d1==DocIdSetIterator.NO_MORE_DOCS) {
						break;
					}
				} else {
					assert(d1!= DocIdSetIterator.NO_MORE_DOCS);
					d2= docsAndPositions2.nextDoc();
					if(d2==DocIdSetIterator.NO_MORE_DOCS) {
						break;
					}
				}
			}
			// Later pairs for this term1 reuse type1 and pass -1 for its first position, since the
			// new enum has not been read ahead.
			checkTerm1Type= false;		// we only need to get the type info the first time round
			// A pair's support must lie within the same limits applied to term1.
			if(nbLinkCoocs >=params.iMinCoocSupport && nbLinkCoocs<=params.iMaxCoocSupport) {

				// Measures other than COWORD and DICE leave 0, so such pairs pass only when
				// iMinCoocValue is at most 0.
				int iVal1= 0;

				if(params.eCoocMeasure==CoocMeasure.COWORD) {
					iVal1= computeCoWordSimilarity(nbTextUnitsTerm1, nbTextUnitsTerm2, nbLinkCoocs);
				} else if(params.eCoocMeasure==CoocMeasure.DICE) {
					iVal1= computeDice(nbTextUnitsTerm1, nbTextUnitsTerm2, nbLinkCoocs);
				}
				if(iVal1>=params.iMinCoocValue) {
					System.out.println(form1 + "\t" + iVal1 + "\t" + nbLinkCoocs + "\t" + form2);
					
					nbLinksAdded++;
					if(nbLinksAdded %100==0) {
						System.out.println("\t" + nbLinksAdded + " links added");						
					}
					// Each written link stores both forms and types, the scaled score and the raw
					// co-occurrence count.
					linkWriter.write(form1, type1, LinkType.HAS_COOC, iVal1, nbLinkCoocs, form2, type2);					
				}
			}
		}
	}

	// closes the lead term reader, or the term pattern reader for TLs
	getReader().close();

	// Closed only after all pairs are written; CoocModel reads this index under the same name.
	linkWriter.close();
	long end= System.currentTimeMillis();
	System.out.println("CALCULATED " + nbLinksAdded + " links  (" + nbLinkPairsAdded + " link pairs) in " + (end-start) + " msecs");
}


/**
 * Values read from a term's first position in its current document, with -1 meaning not read.
 */
private static class TypeAndPos {
	int firstPos= -1;
	String typeName= null;
	int firstStartOffset= -1;
	int firstEndOffset= -1;
}

/**
 * Reads the first position of the current document; its payload holds the type name. This consumes
 * that position, so callers pass the recorded values on. The type name is null when that position
 * has no payload.
 */
TypeAndPos getTermType(DocsAndPositionsEnum docsAndPositions) throws IOException {
	// Must be called right after nextDoc; a second call would read the second position instead of
	// the first.
	int pos= docsAndPositions.nextPosition();
	BytesRef payload= docsAndPositions.getPayload();
	TypeAndPos res= new TypeAndPos();
	if(payload!=null) {		// payload holds the term type name
		String termTypeName= payload.utf8ToString();
		res.typeName= termTypeName;
	}
	res.firstPos= pos;
	res.firstStartOffset= docsAndPositions.startOffset();
	res.firstEndOffset= docsAndPositions.endOffset();
	return res;
}

/**
 * Collects both terms' offsets in the current document, then scans them from the left in pairs. A
 * pair counts when one occurrence ends before the other starts, the gap fits the character window
 * unless the window is ignored, and for sentence or paragraph units preceding(start of the later
 * occurrence) lies before the end of the earlier one. Example "A b. C d." with breaks at 0, 5 and
 * 9: "A" (0-1) and "b" (2-3) give preceding(2)=0<1, which counts; "A" and "d" (7-8) give
 * preceding(7)=5, which does not.
 */
private int calculateInDocCoocs_Offsets(BreakIterator sentenceOrLineIterator,
		String termForm1, String termForm2, DocsAndPositionsEnum docsAndPositions1,
		int startOffset1, int endOffset1, DocsAndPositionsEnum docsAndPositions2,
		int startOffset2, int endOffset2) throws IOException {

	// the following should be the case before this function is called
	int nbWindowCoocs= 0;
	assert((startOffset1==-1 && endOffset1==-1) || (startOffset1>-1 && endOffset1 >1));
	assert((startOffset2==-1 && endOffset2==-1) || (startOffset2>-1 && endOffset2 >1));

	assert(docsAndPositions1.docID() == docsAndPositions2.docID());
	assert(docsAndPositions1.docID() != DocsAndPositionsEnum.NO_MORE_DOCS);

	// In DOCUMENT mode the length stays at MAX_VALUE, so the end offset clipping below never
	// applies.
	int docLen= Integer.MAX_VALUE;

	boolean ignoreWindowSize= params.eCoocWindowUnit == CoocWindowUnit.NONE ||
			params.iCoocWindowSize == -1 ||
			params.iCoocWindowSize== Integer.MAX_VALUE;

	// set breaks (line breaks or sentence breaks per doc)
	if(params.eCoocTextUnit != TextUnit.DOCUMENT) {
		assert(params.eCoocTextUnit == TextUnit.SENTENCE || params.eCoocTextUnit == TextUnit.PARAGRAPH);
			Document doc= getReader().document(docsAndPositions1.docID());
			String docText= doc.get("content");
			sentenceOrLineIterator.setText(docText);
			docLen= docText.length();
	}

	// get offset lists for term1 and term2
	int freq1= docsAndPositions1.freq();
	int freq2= docsAndPositions2.freq();
	int[] startOffsets1= new int[freq1];
	int[] endOffsets1= new int[freq1];

	int pos;
	int j=0;
	// The first occurrence was consumed by getTermType, so its recorded offsets fill slot 0 and
	// the loop reads the rest.
	if(startOffset1>-1) {
		// the first occurrence was already read when getting the term type
		j=1;
		startOffsets1[0]=startOffset1;
		// End offsets are clipped to the last character index of the stored text.
		endOffsets1[0]= (endOffset1 < docLen) ? endOffset1 : (docLen-1);
	}
	for(; j<freq1; j++) {
		pos= docsAndPositions1.nextPosition();
		assert (pos>=0);

		int startOffset= docsAndPositions1.startOffset();
		int endOffset= docsAndPositions1.endOffset();
		startOffsets1[j]= startOffset;
		endOffsets1[j]= (endOffset < docLen) ? endOffset : (docLen-1);
	}
	int[] startOffsets2= new int[freq2];
	int[] endOffsets2= new int[freq2];

	int k=0;
	if(startOffset2>-1) {
		k=1;
		startOffsets2[0]= startOffset2;
		endOffsets2[0]= (endOffset2 < docLen) ? endOffset2 : (docLen-1);
	}
	for(; k<freq2; k++) {
		pos= docsAndPositions2.nextPosition();
		assert (pos>=0);
		startOffsets2[k]= docsAndPositions2.startOffset();
		int endOffset= docsAndPositions2.endOffset();
		endOffsets2[k]= (endOffset < docLen) ? endOffset : (docLen-1);
	}

	// scan both offset lists from left to right. Each matching pair counts as one cooc,
	// and moves both pointers on.
	int idx1= 0;
	int idx2= 0;
	int startOffset_1= -1;
	int startOffset_2= -1;
	int endOffset_1= -1;
	int endOffset_2= -1;
	// for occurrences which are not involved in span cooc calculations
	int term1OnlyTextUnits= 0;
	int term2OnlyTextUnits= 0;

	// iterate through offset pairs representing linked text terms end to start
	while (idx1<freq1 && idx2 <freq2) {
		startOffset_1= startOffsets1[idx1];
		startOffset_2= startOffsets2[idx2];
		endOffset_1= endOffsets1[idx1];
		endOffset_2= endOffsets2[idx2];
		assert(startOffset_1>=0);
		assert(startOffset_2>=0);

		if(endOffset_1 < startOffset_2
				&& (ignoreWindowSize || (Math.abs(startOffset_2 - endOffset_1) <= params.iCoocWindowSize) )
				&&		(params.eCoocTextUnit == TextUnit.DOCUMENT || sentenceOrLineIterator.preceding(startOffset_2) < endOffset_1)
				) {
			// A counted pair uses up one occurrence of each term, so two occurrences of term1
			// before a single term2 yield one co-occurrence.
			nbWindowCoocs++;
			++idx1;
			++idx2;
		} else if(endOffset_2 < startOffset_1
				&&	(ignoreWindowSize || (Math.abs(startOffset_1 - endOffset_2) <= params.iCoocWindowSize) )
				&&		(params.eCoocTextUnit == TextUnit.DOCUMENT || sentenceOrLineIterator.preceding(startOffset_1) < endOffset_2)
				){
			nbWindowCoocs++;
			++idx1;
			++idx2;
		} else {
			// On no match, an earlier term1 occurrence is dropped; otherwise term2's occurrence
			// goes, which includes overlapping spans.
			if(endOffset_1 < startOffset_2) {
				++idx1;
				++term1OnlyTextUnits;
			} else {
				++idx2;
				++term1OnlyTextUnits;
			}
		}
	}
	return nbWindowCoocs;
}

/**
 * Counts the units of the current document holding the term. An occurrence starting at or after
 * the stored break opens a new unit, and the next break after its end becomes the new limit. A
 * single occurrence returns 1 without reading any text.
 */
private int countNbTextUnitsForTermInDoc_OLD(BreakIterator iterator, String termForm1,
		DocsAndPositionsEnum docsAndPositions1, int startOffset1,
		int endOffset1) throws IOException {

	int nbTextUnitsForTermInDoc=0;
	int freq1= docsAndPositions1.freq();
	int previousBreakPosition= 0;
	if(freq1==1)
		return 1;
	int docLen= -1;
	if(params.eCoocTextUnit != TextUnit.DOCUMENT) {
		assert(params.eCoocTextUnit == TextUnit.SENTENCE || params.eCoocTextUnit == TextUnit.PARAGRAPH);
		Document doc= leadTermIndexReader.getReader().document(docsAndPositions1.docID());
		String docText= doc.get("content");
		iterator.setText(docText);
		docLen= docText.length();
	}
	int pos;
	int j=0;
	if(startOffset1>-1) {
		j=1;
		// the first occurrence was already read, and starts the first text unit
		nbTextUnitsForTermInDoc++;
		previousBreakPosition= iterator.following(endOffset1);
	}
	for(; j<freq1; j++) {
		pos= docsAndPositions1.nextPosition();
		assert (pos>=0);
		int startOffset= docsAndPositions1.startOffset();
		int endOffset= docsAndPositions1.endOffset();
		// if the word does not belong to the current text unit...
		if(startOffset>=previousBreakPosition) {
			// we start a new window
			nbTextUnitsForTermInDoc++;
			previousBreakPosition= iterator.following(endOffset);
		}
	}
	return nbTextUnitsForTermInDoc;
}

private static class TypeAndNbTextUnits {
	String termForm= null;
	String termType= null;
	int nbTextUnits= -1;
	Set<String> otherTypes= null;
	static TypeAndNbTextUnits WRONG_TYPE= new TypeAndNbTextUnits();
}

/**
 * An empty set stands for excluded, no partner, no payload and also no filter at all, so callers
 * cannot tell these cases apart.
 */
Set<String> checkType(CoocTypePairs allowedTypePairs, TermsEnum termsEnum) throws IOException {
	DocsAndPositionsEnum docsAndPositions1= termsEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS);
	BytesRef payload= docsAndPositions1.getPayload();
	// check if we have a type filter
	if(payload!=null ) {		// payload holds the term type name
		String termTypeName= payload.utf8ToString();
		if(! allowedTypePairs.allowAnyPair()) {
			// filter on types
			if(allowedTypePairs.isExcluded(termTypeName)) {
				return Collections.emptySet();
			} else {
				Set<String> otherTypes= allowedTypePairs.getOtherTypes(termTypeName);
				if(otherTypes.isEmpty()) {
					return Collections.emptySet();
				} else {
					return otherTypes;
				}
			}
		}
	}
	return Collections.emptySet();
}

/**
 * DOCUMENT mode uses docFreq. Otherwise a fresh enum with no live-docs filter is walked and the
 * per-document unit counts are summed.
 */
int countTextUnitsForATerm(BreakIterator iterator, String termForm1, TermsEnum termsEnum) throws IOException {

	if(params.eCoocTextUnit == TextUnit.DOCUMENT) {
		return termsEnum.docFreq();
	} else {
		// count the number of text units the term occurs in
		int nbTextUnitsForTerm= 0;
		DocsAndPositionsEnum docsAndPositions1= termsEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS);
		int doc= -1;
		while( (doc= docsAndPositions1.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
			nbTextUnitsForTerm+= countTextUnitsForATermInADoc(iterator, termForm1, docsAndPositions1);
		}
		return nbTextUnitsForTerm;
	}
}

/**
 * Occurrences are visited in position order. One starting at or after the last break opens a new
 * unit, and following(end) sets the next limit. Example "A b. C d." with the term at 0-1 and 7-8:
 * 0>=0 counts and following(1)=5; then 7>=5 counts and following(8)=9, giving 2. In DOCUMENT mode
 * it returns the occurrence count, not 1.
 */
int countTextUnitsForATermInADoc(BreakIterator iterator, String termForm1,
		DocsAndPositionsEnum docsAndPositions1) throws IOException {

	int previousBreakPosition= 0;
	int textUnitsForTermInDoc=0;
	int docLen= -1;

	// for documents, the number of occurrences is returned
	int freq= docsAndPositions1.freq();
	if(params.eCoocTextUnit == TextUnit.DOCUMENT)
		return freq;

	for(int j=0; j<freq; j++) {

		if(j==0) {
			// set the doc text on the iterator
			assert(params.eCoocTextUnit == TextUnit.SENTENCE || params.eCoocTextUnit == TextUnit.PARAGRAPH);
			Document doc= getReader().document(docsAndPositions1.docID());
			String docText= doc.get("content");
			iterator.setText(docText);
			docLen= docText.length();
		}
		// A single occurrence is one unit, so no positions are read; the document text is still
		// set first.
		if(j==0 && freq==1) {
			return freq;
		}

		docsAndPositions1.nextPosition();
		// if the word does not belong to the current sentence...
		int startOffset= docsAndPositions1.startOffset();
		int endOffset= docsAndPositions1.endOffset();
		if(startOffset>=previousBreakPosition) {
			// we start a new window/text unit
			textUnitsForTermInDoc++;
			previousBreakPosition= iterator.following(endOffset);
		}
	}
	return textUnitsForTermInDoc;
}

/**
 * Fills both ascending position lists, handing over any first position already read, then scans
 * them in pairs. Terms within iCoocWindowSize+1 positions count once, after which the earlier
 * term's cursor skips past the later position and the later cursor moves by one. Example with
 * window 3, positions1 [10,11,30] and positions2 [13]: diff 3<=4 counts, the first cursor skips 11
 * to reach 30, and the second list ends, giving 1.
 */
int calculateInDocCoocs_Positions(String termForm1, String termForm2,
		DocsAndPositionsEnum docsAndPositions1, int pos1, DocsAndPositionsEnum docsAndPositions2, int pos2) throws IOException {

	int nbWindowCoocs= 0;
	assert(params.eCoocWindowUnit == CoocWindowUnit.TERMS);
	assert(params.eCoocTextUnit == TextUnit.DOCUMENT);
	assert(docsAndPositions1.docID() != DocsAndPositionsEnum.NO_MORE_DOCS);
	assert(docsAndPositions2.docID() != DocsAndPositionsEnum.NO_MORE_DOCS);

	int freq1= docsAndPositions1.freq();
	int freq2= docsAndPositions2.freq();
	int[] positions1= new int[freq1];
	int j=0;
	if(pos1>-1) {
		j=1;
		positions1[0]= pos1;
	}
	for(; j<freq1; j++) {
		int pos= docsAndPositions1.nextPosition();
		assert (pos>=0);
		positions1[j]= pos;
	}
	int[] positions2= new int[freq2];
	int k=0;
	if(pos2>-1) {
		k=1;
		positions2[0]= pos2;
	}
	for(; k<freq2; k++) {
		int pos= docsAndPositions2.nextPosition();
		assert (pos>=0);
		positions2[k]= pos;
	}

	int idxPos1= 0;
	int pos_1= -1;
	int pos_2= -1;
	int idxPos2= 0;
	while (idxPos1<freq1 && idxPos2 <freq2) {
		pos_1= positions1[idxPos1];
		pos_2= positions2[idxPos2];
		assert(pos_1 != pos_2);
		int diff= pos_2-pos_1;

		if(Math.abs(diff) <= params.iCoocWindowSize+1) {
			nbWindowCoocs++;
			if(pos_1<pos_2) {
				while(pos_1<pos_2 && ++idxPos1<freq1) {
					pos_1= positions1[idxPos1];
				}
				idxPos2++;
			} else {
				while(pos_2<pos_1 && ++idxPos2<freq2) {
					pos_2= positions2[idxPos2];
				}
				idxPos1++;
			}
		} else {
			// Out of range: the cursor on the smaller position advances, since only a later
			// position can come closer.
			if(diff<0) {
				idxPos2++;
			} else {
				idxPos1++;
			}
		}
	}

	return nbWindowCoocs;
}

/**
 * Floor division, plus one when the remainder is at least 2. Example 10 positions with window 4
 * gives 2+1=3, while 9 gives 2. A window of 0 throws ArithmeticException.
 */
int nbWindowsInDoc(int nbPositionsInDoc, int windowSize) {
	int nb= nbPositionsInDoc/windowSize;
	if(nbPositionsInDoc%windowSize >=2)
		nb++;
	return nb;
}

/**
 * Holds either an exclusion set or a symmetric map from each type to its allowed partner types.
 * allowAnyPair stays true until something is added. When both are configured,
 * calculateCoocs_TermByTerm checks only the exclusions.
 */
static class CoocTypePairs {
	private Set<String> excludedTypes= new HashSet<String>();
	private Map<String,Set<String>> type2othertypes= new HashMap<String,Set<String>>();
	boolean allowAnyPair= true;

	/**
	 * Registers the pair in both directions, as addTypeCombination does.
	 */
	void add(CoocTypePair filter) {
		addType(filter.type1, filter.type2);
		addType(filter.type2, filter.type1);
	}

	/**
	 * Returns the stored set itself when present, so changing it changes the filter.
	 */
	Set<String> getOtherTypes(String type) {
		Set<String> otherTypes= type2othertypes.get(type);
		return otherTypes==null ? Collections.<String>emptySet() : otherTypes;
	}

	/**
	 * Gets or creates the partner set and stores it again; duplicates collapse in the HashSet, and
	 * any addition turns filtering on.
	 */
	private void addType(String type1, String type2) {
		Set<String> otherTypes= type2othertypes.get(type1);
		if(otherTypes==null) {
			otherTypes= new HashSet<String>();
		}
		otherTypes.add(type2);
		type2othertypes.put(type1, otherTypes);
		allowAnyPair= false;
	}

	/**
	 * Registers the combination in both directions.
	 */
	private void addTypeCombination(TypeNameCombination typePair) {
		List<String> typeNames= typePair.getTypeNames();
		assert(typeNames.size()==2);
		addType(typeNames.get(0), typeNames.get(1));
		addType(typeNames.get(1), typeNames.get(0));
	}

	void addExcludedType(String typeName) {
		excludedTypes.add(typeName);
		allowAnyPair= false;
	}

	boolean allowAnyPair() {
		return allowAnyPair;
	}

	boolean usingExclusion() {
		return !excludedTypes.isEmpty();
	}

	boolean isExcluded(String typeName) {
		return excludedTypes.contains(typeName);
	}
}

/**
 * contains is true when either side equals the given type; type1 and type2 must be non-null for
 * the call to work.
 */
static class CoocTypePair {
	String type1= null;
	String type2= null;

	CoocTypePair(String type1, String type2) {
		this.type1= type1;
		this.type2= type2;
	}

	boolean contains(String type) {
		return type1.equals(type) || type2.equals(type);
	}
}

/**
 * Exclusions are added before allowed combinations. When the params list neither, allowAnyPair
 * stays true and no type filtering happens.
 */
private CoocTypePairs createCoocTypePairs() {
	CoocTypePairs coocTypePairs= new CoocTypePairs();
	for(String typeName : params.eExcludedCoocTypeNames) {
		coocTypePairs.addExcludedType(typeName);
	}
	for(TypeNameCombination comb : params.getAllowedCoocTypeNamePairs()) {
		coocTypePairs.addTypeCombination(comb);
	}
	return coocTypePairs;
}

	/**
	 * Sample driver that builds an English context over a stored index and a parameter file, runs
	 * the concept build, and prints the best links overall and for a few sample terms.
	 */
	public static void main(String[] args) throws Exception {

		String STORAGE_DIR= "C:/Documents and Settings/sampleuser/workspace/CategoryBuilder/test_data/music_survey/talucene";

		String SPSSML_PARAMS_DIR= "C:/Documents and Settings/sampleuser/workspace/CategoryBuilder/test_data/spssml/params";
		String spssmlParamsFile= "LINKS_COOC_localMap.xml";

		String paramsFilePath= SPSSML_PARAMS_DIR + "/" + spssmlParamsFile;

		boolean USE_LUCENE= true;

		ExtractionReader ir= null;
		LinkWriterLucene lw= null;

		try {
			ir= new ExtractionReaderLucene();
			ir.setStoragePath(STORAGE_DIR);
			CategoryBuilderContext context= new CategoryBuilderContext(Language.en, ir, null, paramsFilePath);
			CoocBuilder cb= new CoocBuilder(context);

			CoocModel coocModel= cb.buildConceptCoocModel();

			int nBest= 100;
			System.out.println("Retrieving N best links where N=" + nBest);
			for(CoocLinkInfo link : coocModel.getNBestCoocLinks(nBest)) {
				System.out.println(link.getSourceTerm() + "\t" + link.getiValue() + "\t" + link.getTargetTerm());
			}
			int nBestPerTerm= 25;
			String [] testTerms= new String[] { "good", "trades", "lunch", "gas" };
			for(String testTerm : testTerms) {
				System.out.println("Retrieving " + nBestPerTerm + " best cooc links for term: " + testTerm);
				for(CoocLinkInfo link : coocModel.getNBestCoocLinks(testTerm, 2)) {
					System.out.println(testTerm + "\t" + link.getiValue() + "\t" + link.getTargetTerm());
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}


	}

}
