/*
 * Answers wildcard searches over the permuterm index, where each lead term is stored as every
 * rotation of the term plus a # marker, with _ in place of spaces. A rotation reads suffix#prefix,
 * so a pattern can put the unknown part after # and become a wildcard or regex on one token. For
 * example, #org* finds terms that start with org, and org#* finds terms that end with it. The
 * constructor points the parent reader at the permuterm directory, and open adds a searcher. Two
 * builders turn a DescriptorExpr's four star flags into query-parser text or a regex, optionally
 * combined with a lead term type, and getQueryResult runs the result.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RegexpQuery;
import org.apache.lucene.search.TermQuery;

public class LeadTermPermuTermReaderLucene extends LeadTermMappingReaderLucene {
	private QueryParser parser = null;
	
	/**
	 * These must equal the writer's markers, or the built queries never match the indexed
	 * rotations.
	 */
	public static char PERMUTERM_START_MARKER = '#';
	public static char PERMUTERM_WORD_SEPARATOR = '_';

	
	public LeadTermPermuTermReaderLucene(StorageManagerLucene parent){
		super(parent);
		
		dirName = StorageManagerLucene.LEADERM_PERMUTERM_INDEX.DIR_NAME;
		// Unqualified query text goes to the permuterms field, and the whitespace analyzer leaves
		// each rotation as one token.
		parser =
		        new QueryParser(StorageManagerLucene.LUCENE_VERSION, "permuterms", new WhitespaceAnalyzer(StorageManagerLucene.LUCENE_VERSION));
	}
	
	@Override
	public void open() throws StorageException{
		super.open();
		// The searcher needs the reader that super.open sets up, so it is built after that call.
		searcher = new IndexSearcher(reader);
	}
	
	/**
	 * Builds classic query-parser text from the flags: the isWStar flags admit extra whole words
	 * at that end, and the isAStar flags admit extra characters within the same word. For example,
	 * with only isWStarEND set and form org the result is (#org OR #org_*), meaning the term is
	 * org or starts with the word org. AND NOT clauses drop rotations where a _ follows the form
	 * when only characters, not words, may follow.
	 */
	private String makePrefixQueryFromWildCardDescriptor(DescriptorExpr wc){
		assert wc.isWildCard();
		
		String wildCardFreeForm = wc.getWildCardFreeForm();
		// Spaces become _ to match how the writer encodes word breaks inside rotations.
		wildCardFreeForm = wildCardFreeForm.replace(' ', PERMUTERM_WORD_SEPARATOR);
	
		String exp = "";
		
		if(wc.isWStarSTART()){
			if(wc.isWStarEND()){
				if(wc.isAStarSTART()){
					if(wc.isAStarEND()){
						// * ORG *
						exp = wildCardFreeForm + "*" + PERMUTERM_START_MARKER + "*";
					}else{
						// * ORG ]
						exp = or(wildCardFreeForm+ PERMUTERM_WORD_SEPARATOR + "*" + PERMUTERM_START_MARKER + "*" ,
								 wildCardFreeForm+ PERMUTERM_START_MARKER + "*"
								 );								 
					}
					
				}else{
					if(wc.isAStarEND()){
						// [ ORG *
						exp += or( PERMUTERM_WORD_SEPARATOR + wildCardFreeForm + "*" + PERMUTERM_START_MARKER + "*",
								   PERMUTERM_START_MARKER + wildCardFreeForm + "*");
						
					}else{
						// [ ORG ]
						
						exp = or(PERMUTERM_WORD_SEPARATOR + wildCardFreeForm + PERMUTERM_WORD_SEPARATOR +  "*" + PERMUTERM_START_MARKER + "*",
								 PERMUTERM_WORD_SEPARATOR + wildCardFreeForm +  PERMUTERM_START_MARKER + "*",
								 PERMUTERM_START_MARKER + wildCardFreeForm +  PERMUTERM_WORD_SEPARATOR + "*",
								 PERMUTERM_START_MARKER + wildCardFreeForm						   
								);							
							
					}
				}
				
			}else{
				if(wc.isAStarSTART()){
					if(wc.isAStarEND()){
						// * org *  
						
						exp = wildCardFreeForm + "*" + PERMUTERM_START_MARKER + "*" +
								 andNot(wildCardFreeForm + "_" + "*" + PERMUTERM_START_MARKER + "*");
					}else{
						// * org	
						exp = wildCardFreeForm +  PERMUTERM_START_MARKER + "*";
					}
					
				}else{
					// Here the rotation must start at org, and the term's last word must begin
					// with org. Take big organ: its rotation organ#big_ matches org*#*_ and has no
					// _ between org and #, so it is kept. big organ pipe gives organ_pipe#big_,
					// which the AND NOT clause drops.
					if(wc.isAStarEND()){
						//org * 
						exp = or(
								 wildCardFreeForm + "*" + PERMUTERM_START_MARKER + "*" + PERMUTERM_WORD_SEPARATOR,
								 PERMUTERM_START_MARKER +  wildCardFreeForm + "*"
								) + andNot(
										wildCardFreeForm + "*" + PERMUTERM_WORD_SEPARATOR + "*" + PERMUTERM_START_MARKER + "*"
										);
							
					}else{
						//org
						exp = or(
								 PERMUTERM_WORD_SEPARATOR + wildCardFreeForm + PERMUTERM_START_MARKER + "*",
								 PERMUTERM_START_MARKER + wildCardFreeForm
								);
					}
				}
			}
			
		}else{
			if(wc.isWStarEND()){
				
				if(wc.isAStarSTART()){
					if(wc.isAStarEND()){
						// * org *  
						exp += wildCardFreeForm + "*" + PERMUTERM_START_MARKER + "*" +						
								andNot(PERMUTERM_WORD_SEPARATOR + wildCardFreeForm + "*" + PERMUTERM_START_MARKER + "*"
								);
						
					}else{
						// *org 
						exp = or(wildCardFreeForm + PERMUTERM_WORD_SEPARATOR + "*" + PERMUTERM_START_MARKER + "*",
								 wildCardFreeForm + PERMUTERM_START_MARKER + "*"
								 ) +
								   
								   andNot(wildCardFreeForm + "*" + PERMUTERM_START_MARKER + "*" + PERMUTERM_WORD_SEPARATOR + "*"); 
					}
					
				}else{
					if(wc.isAStarEND()){
						//org*
						exp = PERMUTERM_START_MARKER +  wildCardFreeForm + "*" 						 
							  ;
						
					}else{
						//org
						exp = or(
								  PERMUTERM_START_MARKER + wildCardFreeForm,
								  PERMUTERM_START_MARKER + wildCardFreeForm +  PERMUTERM_WORD_SEPARATOR + "*"									 
								  )
								;
					}
				}

			}else{
				// org org
				
				if(wc.isAStarSTART()){
					if(wc.isAStarEND()){
						// * org *  
						
						exp = wildCardFreeForm + "*" + PERMUTERM_START_MARKER + "*" +
								andNot(
								   or(PERMUTERM_WORD_SEPARATOR + wildCardFreeForm + "*" + PERMUTERM_START_MARKER + "*",
										   wildCardFreeForm + PERMUTERM_WORD_SEPARATOR + "*" + PERMUTERM_START_MARKER + "*"
								   )					
			                     );
					}else{
						// * org	
						exp = wildCardFreeForm +  PERMUTERM_START_MARKER + "*" +
								andNot(PERMUTERM_WORD_SEPARATOR + wildCardFreeForm + PERMUTERM_START_MARKER + "*");
					}
					
				}else{
					if(wc.isAStarEND()){
						//org * => #org* but not ..   #org_* 
						exp = 
								PERMUTERM_START_MARKER + wildCardFreeForm + "*" +
								andNot(PERMUTERM_START_MARKER + wildCardFreeForm + PERMUTERM_WORD_SEPARATOR + "*")
								;
							
					}else{
						//org
						exp = PERMUTERM_START_MARKER + wildCardFreeForm;
					}
				}	

				
			}
	
			
		}
		
		return exp;
	}

	private static String quote(String exp){
		return "\"" + exp + "\"";
	}
	
	/**
	 * Joins alternatives as (a OR b ...); with no further arguments it yields (a).
	 */
	private static String or(String exp1, String... exps){
		String orResult = "(" + exp1;
		for (String exp : exps) {
			orResult += " OR " + exp;
		}
		return orResult + ")";
	}
	
	/**
	 * The leading space lets this be appended straight after an expression; in classic parser
	 * syntax X AND NOT (Y) makes X required and Y prohibited.
	 */
	private static String andNot(String exp){
		return " AND NOT (" + exp + " )";
	}

	/**
	 * Regex fragments for optional trailing words, optional leading words, any text, and text that
	 * stays within one word.
	 */
	private static String REGEX_RIGHT_WORD_SEQ = "(_.*)?";
	private static String REGEX_LEFT_WORD_SEQ = "(.*_)?";
	
	private static String REGEX_CHARS_SEQ = ".*";
	private static String REGEX_NONSEP_SEQ = "[^_]*";
	
	/**
	 * Builds the same patterns as one Lucene regular expression over a single rotation. (_.*)?
	 * lets whole words follow the form, (.*_)? lets whole words precede it (they sit after # in
	 * the rotation), and [^_]* lets characters continue without crossing a word break. With no
	 * flags the result is #org, which matches only the term org; with isAStarEND alone it is
	 * #org[^_]*, a single-word term starting with org.
	 */
	private String makeRegexQueryFromWildCardDescriptor(DescriptorExpr wc){
		assert wc.isWildCard();
		
		String wildCardFreeForm = wc.getWildCardFreeForm();
		wildCardFreeForm = wildCardFreeForm.replace(' ', PERMUTERM_WORD_SEPARATOR);
	
		String exp = "";
		
		if(wc.isWStarSTART()){
			if(wc.isWStarEND()){
				if(wc.isAStarSTART()){
					if(wc.isAStarEND()){
						// * ORG *
						exp = wildCardFreeForm +  REGEX_CHARS_SEQ + 
						      PERMUTERM_START_MARKER + REGEX_CHARS_SEQ  
						      ;
						
					}else{
						// * ORG ]
						  exp = wildCardFreeForm + REGEX_RIGHT_WORD_SEQ +
						 		 PERMUTERM_START_MARKER + REGEX_CHARS_SEQ 
							 								 
								 ;								 
					}
					
				}else{
					if(wc.isAStarEND()){
						// [ ORG *
						exp = wildCardFreeForm + REGEX_CHARS_SEQ + PERMUTERM_START_MARKER + REGEX_LEFT_WORD_SEQ;
						
					}else{
						// [ ORG ]
						
						exp =   wildCardFreeForm + REGEX_RIGHT_WORD_SEQ + 
							    PERMUTERM_START_MARKER + REGEX_LEFT_WORD_SEQ;							
							
					}
				}
				
			}else{
				if(wc.isAStarSTART()){
					if(wc.isAStarEND()){
						// * org *  
						
						exp = wildCardFreeForm + REGEX_NONSEP_SEQ +  PERMUTERM_START_MARKER  + REGEX_CHARS_SEQ;
					}else{
						// * org	
						exp = wildCardFreeForm + PERMUTERM_START_MARKER +  REGEX_CHARS_SEQ;
					}
					
				}else{
					// With only isWStarSTART set, the result org#(.*_)? matches org itself and
					// big_org through its rotation org#big_; isAStarEND adds [^_]* so that org may
					// run on within its word.
					if(wc.isAStarEND()){
						//org * 
						exp = wildCardFreeForm + REGEX_NONSEP_SEQ + PERMUTERM_START_MARKER + REGEX_LEFT_WORD_SEQ;
												
					}else{
						//org
						exp = wildCardFreeForm + PERMUTERM_START_MARKER + REGEX_LEFT_WORD_SEQ;  
					}
				}
			}
			
		}else{
			if(wc.isWStarEND()){
				
				if(wc.isAStarSTART()){
					if(wc.isAStarEND()){
						// * org *  
						exp = wildCardFreeForm +  REGEX_CHARS_SEQ + 
							  PERMUTERM_START_MARKER + REGEX_NONSEP_SEQ;						
						
					}else{
						// *org 
						exp = wildCardFreeForm + REGEX_RIGHT_WORD_SEQ +  
								PERMUTERM_START_MARKER + REGEX_NONSEP_SEQ;
					}
					
				}else{
					if(wc.isAStarEND()){
						//org*
						exp = PERMUTERM_START_MARKER +  wildCardFreeForm + REGEX_CHARS_SEQ ;  
					}else{
						//org
						exp = PERMUTERM_START_MARKER + wildCardFreeForm + REGEX_RIGHT_WORD_SEQ; 
					}
				}

			}else{
				// org org
				
				if(wc.isAStarSTART()){
					if(wc.isAStarEND()){
						// * org *  
						
						exp = wildCardFreeForm + REGEX_NONSEP_SEQ + PERMUTERM_START_MARKER + REGEX_NONSEP_SEQ; 
						
					}else{
						// * org	
						exp = wildCardFreeForm +   PERMUTERM_START_MARKER + REGEX_NONSEP_SEQ;
					}
					
				}else{
					if(wc.isAStarEND()){
						//org * 
						exp =  PERMUTERM_START_MARKER + wildCardFreeForm +  REGEX_NONSEP_SEQ ;
					}else{
						//org
						exp = PERMUTERM_START_MARKER + wildCardFreeForm;
					}
				}	
			}
		}
		
		return exp;
	}

	public List<TermTypePair> getLeadTermsByPermuTermPrefixQuery(DescriptorExpr wildCardDescriptor, String typeName, int maxResults) throws StorageException {
		String queryString = makePrefixQueryFromWildCardDescriptor(wildCardDescriptor);
		
		if(typeName !=null && !typeName.isEmpty()){
			// typeName is escaped, so parser syntax inside it is taken literally; a null or empty
			// typeName searches all types.
			queryString+= " AND leadtermType:" + QueryParser.escape(typeName);
		}
		
		try {
			Query query = parser.parse(queryString);
			return getQueryResult(query, maxResults);
		} catch (IOException exce) {
			throw new StorageException("error ... ");			
		} catch (ParseException e) {
			throw new StorageException(e);
		}
		
	}

	@Override
	public List<TermTypePair> getLeadTermsWhichContainString(String substring,String typeName)
			throws StorageException {
		// Searches the whole leadterm field rather than the rotations, with wildcards at both
		// ends. Whitespace is backslash-escaped so that a multiword substring stays one term: pine
		// apple becomes *pine\ apple*.
		String queryString = "*" + QueryParser.escape(substring).replaceAll("(\\s)", "\\\\$1") + "*";
		
		if(typeName !=null && !typeName.isEmpty()){
			queryString+= " AND leadtermType:" + QueryParser.escape(typeName);
		}
		
		// A separate parser is built because this search defaults to leadterm and needs a leading
		// *, which the shared parser is not set to allow.
		QueryParser myParser =
		        new QueryParser(StorageManagerLucene.LUCENE_VERSION, "leadterm", new WhitespaceAnalyzer(StorageManagerLucene.LUCENE_VERSION));
		myParser.setAllowLeadingWildcard(true);
		
		try {
			Query query = myParser.parse(queryString);
			return getQueryResult(query, 1000000);
		} catch (IOException exce) {
			throw new StorageException("error ... ");			
		} catch (ParseException e) {
			throw new StorageException(e);
		}
	}

   public List<TermTypePair> getLeadTermsByPermuTermRegexQuery(DescriptorExpr wildCardDescriptor, String typeName, int maxResults) throws StorageException {
		String regexString = makeRegexQueryFromWildCardDescriptor(wildCardDescriptor);
		
		try {
			
			// Flag 0 turns off Lucene's optional regex operators, among them # for the empty
			// language, so the marker is matched as a plain character.
			RegexpQuery query =  new RegexpQuery(new Term("permuterms", regexString), 0);
   		    // Both clauses are MUST, so with a type given a hit needs the regex match and exactly
   		    // that leadtermType term, which is neither escaped nor analyzed here.
   		    BooleanQuery queryWithType = new BooleanQuery();
   			queryWithType.add(query, BooleanClause.Occur.MUST);
		   
   			if(typeName !=null && !typeName.isEmpty()){
   				queryWithType.add(new TermQuery(new Term("leadtermType", typeName)), BooleanClause.Occur.MUST);  			
   			}
   			
			return getQueryResult(queryWithType, maxResults);
		} catch (IOException exce) {
			throw new StorageException(exce);			
		} 
	}
	
	public static void main(String[] args) {
	
	
	}

	
}
