package com.ibm.spss.textanalytics.lucene;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public class LuceneUtils {

	/**
	 * create a lucene query object based on the search form and anchor
	 * 
	 * @param searchForm
	 * @param anchor
	 * @param fieldName fieldName to search
	 * @return the lucene query object
	 * 
	 */
	public static Query makeAnchoredQuery(String searchForm, Anchor anchor,String fieldName) {
		Object result = null;

		// A null anchor throws NullPointerException here; an anchor matching no case returns null.
		switch (anchor) {
		case EXACT:
			result = new TermQuery(new Term(fieldName, searchForm));
			break;

		case STARTWITH:
			result = new PrefixQuery(new Term(fieldName, searchForm));
			break;

		case ENDWITH:
			// searchForm is not escaped, so any '*' or '?' in it also acts as a wildcard.
			result = new WildcardQuery(new Term(fieldName, "*" + searchForm));
			break;

		case CONTAINS:
			result = new WildcardQuery(new Term(fieldName, "*" + searchForm + "*"));
			break;

		}

		return (Query) result;
	}

	public static String AND_OPERATOR = "<AND>";
	public static String OR_OPERATOR = "<OR>";
	public static String NOT_OPERATOR = "<NOT>";
	/**
	 * Splits on <OR>, <NOT>, <AND> and parentheses, absorbing surrounding whitespace.
	 */
	public static Pattern BOOLEAN_SEPRATOR_PATTERN = Pattern.compile("\\s*(" + OR_OPERATOR + "|" + NOT_OPERATOR
			+ "|" + AND_OPERATOR + "|\\(|\\))\\s*");

	/**
	 * 
	 * Converts a string boolean expression to a <code>BooleanQuery</code>.
	 * Terms in the query must be surrounded by parentheses, for example:
	 * 
	 *  (term1) AND (term2) NOT (term3) OR (term4)
	 * 
	 * If boolquery is null or empty, no query is performed and <code>MatchAllDocsQuery</code>
	 * is returned
	 * 
	 * @param fieldname the field to search
	 * @param boolquery the boolean expression
	 * @return a <code>Query</code> containing the boolean expression
	 * @throws StorageException
	 */
	public static Query convertToBoolQuery(String fieldname, String boolquery) throws StorageException {
		
		return convertToBoolQuery(BOOLEAN_SEPRATOR_PATTERN, fieldname, boolquery);
	}

	public static String makeStringExpression(Collection<String> items, boolean isOr) {
		// Joins with the same operator tokens that BOOLEAN_SEPRATOR_PATTERN recognizes.
		return isOr ? StringUtil.join(items, OR_OPERATOR) : StringUtil.join(items, AND_OPERATOR);
		

	}

	private static Query convertToBoolQuery(Pattern separatorPattern, String fieldname, String boolquery)
			throws StorageException {
		
		if(boolquery != null && !boolquery.isEmpty()){
			//
			// if the search query contains wildcards, convert the query string to a lucene query
			//
			if(boolquery.contains("*")){
				//
				// we have a wildcard query expression
				// 
				Analyzer analyzer = new KeywordAnalyzer();
				// Any '*' sends the whole string to QueryParser with fieldname as the default field.
				QueryParser parser = new QueryParser(StorageManagerLucene.LUCENE_VERSION,  fieldname, 
						analyzer);
		        // Needed for terms such as *abc; without it the parser rejects a leading '*'.
		        parser.setAllowLeadingWildcard(true);
				Query query = null;
				try {
					query = parser.parse(boolquery);
				} catch (ParseException e) {
					throw new StorageException(e);
				}
		        return query;		
			}

			BooleanQuery mainquery = new BooleanQuery();
			BooleanQuery currentQuery = mainquery;

			TermQuery currentTerm = null;
			// SHOULD by default, so terms with no operator between them are optional.
			Occur currentOper = Occur.SHOULD;
		
			List<String> items = MorphoUtils.tokenizeWithDelimiters(boolquery, separatorPattern);
			boolean first = true;
			for (String match : items) {
				// Parentheses are dropped and do not nest; every term goes into the single flat
				// mainquery.
				if (match.equals("(") || match.equals(")")) {
					continue;
				}
				if (match.equals(AND_OPERATOR)) {
					currentOper = Occur.MUST;
					continue;
				}
				if (match.equals(OR_OPERATOR)) {
					currentOper = Occur.SHOULD;
					continue;
				}
				if (match.equals(NOT_OPERATOR)) {
					currentOper = Occur.MUST_NOT;
					continue;
				}
				if (match.matches("\\s*")) {
					continue;
				}

				// this is an item, so create new term clause.
				if (null != currentTerm)
				{
					// a leading NOT cannot stand alone, so the first clause is optional instead
					Occur oper = null;
					// For example, "a NOT b" adds a as SHOULD and b as MUST_NOT.
					if (first && currentOper == Occur.MUST_NOT) {
						oper = Occur.SHOULD;
					} else {
						oper = currentOper;
					}
					// A term is added only when the next term is read, using the operator between
					// them; "a OR b AND c" gives a SHOULD, b MUST, c MUST.
					currentQuery.add(currentTerm, oper);
					first = false;
				}
				currentTerm = new TermQuery(new Term(fieldname, match.trim()));
			}

			

			// if last item is not empty
			if (null != currentTerm) {
				// The last term takes the last operator seen.
				currentQuery.add(currentTerm, currentOper);
			}
			return mainquery;
		
		}
		
		 Query d = new MatchAllDocsQuery();
		 return d;
	}

}
