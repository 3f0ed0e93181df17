package com.ibm.spss.textanalytics;

import com.ibm.spss.textanalytics.utils.MorphoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RegexpQuery;

/**
 * Transforms an STE query in a Lucene query. <br>
 * 
 * <p>
 * Items of the form field:expression are combined with the AND/OR operators and () delimiters.
 * Each item becomes a RegexpQuery on the field; a "*" at the beginning or at the end of the
 * expression matches any text, elsewhere it is matched literally.
 * 
 * For example:
 * <br>&nbsp;&nbsp;&nbsp;query string:  type1:*Unknown* AND (type2:Positive OR type2:PositiveAttitude)
 * <br>&nbsp;&nbsp;&nbsp;Lucene query:  +type1:/.*Unknown.*&#47; +(type2:/Positive/ type2:/PositiveAttitude/)
 *
 */
public class TAQueryParser {
	/**
	 * AND and OR count as operators only when surrounded by at least one space and written in
	 * upper case, so "aANDb" stays one item.
	 */
	public static final String operatorRegexString = "( +(AND|OR) +)";
	public static final Pattern operatorRegex = Pattern.compile(operatorRegexString);

	/**
	 * Same as operatorRegex, but also splits on parentheses, which need no surrounding spaces.
	 */
	public static final String operatorRegexString2 = "( +(AND|OR) +)|\\(|\\)";
	public static final Pattern operatorRegex2 = Pattern.compile(operatorRegexString2);

	private static class Expr {
		// the expression
		enum Op {
			AND,
			OR,
			TERM
		}

		Op op;
		String value; // used only if this is a leaf
		List<Expr> children = new ArrayList<Expr>();
		Expr parent;

		Expr(Op op) {
			this.op = op;
		}

		Expr(String term) {
			this.op = Op.TERM;
			this.value = term;
		}

		boolean add(Expr expr) {
			expr.parent = this;
			return children.add(expr);
		}

		public String toString() {
			return "Expr [" + (op == null ? "" : "op=" + op) + (value == null ? "" : " data=" + value)
					+ ((parent == null || parent.value == null) ? "" : ", parent=" + parent.value) + ", children=" + children
					+ "]";
		}

	}

	public TAQueryParser() {
	}

	public Query parse(String queryString) throws TAQueryParserException {
		List<String> items = MorphoUtils.tokenizeWithDelimiters(queryString, operatorRegex2);
		// The root starts as an OR node, so a single item becomes a one-clause query.
		Expr tree = new Expr(Expr.Op.OR); // root of the expression tree
		for(int k = 0; k < items.size(); k++) {
			String item = items.get(k);
			item = item.trim();
			if(item.isEmpty())
				continue;
			// "(" opens a new OR child and descends into it; ")" climbs back to its parent.
			if(item.equals("(")) {
				Expr child = new Expr(Expr.Op.OR);
				if(tree != null)
					tree.add(child);
				tree = child;
			}
			else if(item.equals(")")) {
				tree = tree.parent;
			}
			else if(item.equals("AND") || item.equals("OR")) {
				Expr.Op op = Expr.Op.valueOf(item);
				// Operators have no precedence and apply left to right. If the node has at most
				// one child, its operator is just switched. Otherwise the node is wrapped under a
				// new node. For example, "a OR b AND c" becomes AND(OR(a, b), c).
				if(tree.op != op) {
					if(tree.children.size() > 1) {
						Expr parent = new Expr(op);
						if(tree.parent != null) {
							tree.parent.children.set(tree.parent.children.indexOf(tree), parent);
							parent.parent = tree.parent;
						}
						parent.add(tree);
						tree = parent;
					}
					else {
						tree.op = op;
					}
				}
			}
			else
				tree.add(new Expr(item));

		}
		if(tree != null) {
			Query query = new BooleanQuery();
			// The root has no parent, so its clauses go straight into this BooleanQuery.
			parseTree2Query(tree, query);
			return query;
		}
		return null;
	}

	/**
	 * Children are added as MUST clauses when their parent is AND, and as SHOULD otherwise.
	 */
	private void parseTree2Query(Expr expr, Query query) throws TAQueryParserException {
		if(expr.op == Expr.Op.TERM) {
			String item = expr.value;
			int i = item.indexOf(':');
			// A colon is required and cannot be first, so ":x" and "x" are rejected.
			if(i < 1) {
				throw new TAQueryParserException("Expected : in item " + item);
			}
			String term = item.substring(0, i);
			String expression = item.substring(i + 1);
			expression = expression.trim();
			String expressionRegex = expressionToRegex(expression);
			Query reQuery = new RegexpQuery(new Term(term, expressionRegex));
			if(expr.parent == null) {
				query = reQuery;
			}
			else {
				((BooleanQuery) query).add(reQuery, expr.parent.op == Expr.Op.AND ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD);
			}
		}
		else {
			BooleanQuery boolQuery = null;
			if(expr.parent == null) {
				boolQuery = (BooleanQuery) query;
			}
			else {
				boolQuery = new BooleanQuery();
				((BooleanQuery) query).add(boolQuery, expr.parent.op == Expr.Op.AND ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD);
			}
			for(Expr child : expr.children) {
				parseTree2Query(child, boolQuery);
			}
		}
	}

	/**
	 * For example, "*Unk*n*" becomes ".*Unk\*n.*". A lone "*" is at index 0, so it becomes ".*".
	 */
	private String expressionToRegex(String expression) {
		StringBuilder regexSb = new StringBuilder();
		for(int j = 0; j < expression.length(); j++) {
			char c = expression.charAt(j);
			if(c == '*') {
				if(j == 0 || j + 1 == expression.length()) {
					regexSb.append(".*"); // if * is at the beginning or at the end, its meaning is Lucene's
				}
				else {
					regexSb.append("\\*"); // else must be exact match
				}
			}
			else if(c == '/') // escape the RegExp delimiter
				regexSb.append("//");
			else
				// other char
				regexSb.append(c);
		}
		return regexSb.toString();
	}

	private Query testLuceneQuery(String queryString) {
		Query query = null;
		Analyzer analyzer = new KeywordAnalyzer();

		QueryParser parser = new QueryParser(StorageManagerLucene.LUCENE_VERSION, "type_1", analyzer);
		parser.setAllowLeadingWildcard(true); // allow queries starting with a *
		try {
			query = parser.parse(queryString);
		}
		catch(ParseException e) {
			e.printStackTrace();
		}
		return query;
	}

	/**
	 * Parses sample queries and prints the Lucene query of each; parse errors are printed too.
	 */
	public static void main(String[] args) {
		TAQueryParser tapars = new TAQueryParser();
		try {
			System.out.println(tapars.parse(" (term1:*t1* OR term2:t2) AND  (term2:t3 OR term2:t4)"));
			System.out.println(tapars.parse(" term1:t1 AND term2:t2"));
			System.out.println(tapars.parse(" term1:t1"));
			System.out.println(tapars.parse(" term1:*t1* OR term2:t2"));
			System.out.println(tapars.parse(" term1:*t1* OR term2:t2 OR term2:t3"));
		}
		catch(TAQueryParserException e) {
			e.printStackTrace();
		}

	}

}
