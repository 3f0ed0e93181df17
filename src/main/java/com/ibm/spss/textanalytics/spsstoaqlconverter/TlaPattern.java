/*
 * Turns one text-analysis pattern into AQL view definitions written to a BufferedWriter.
 * initTlaGroups splits the normalized pattern value at top-level spaces into numbered TlaGroup
 * objects. It also records, for each group number, the AQL capture group where that group begins,
 * both plainly and with the block parentheses used for patterns of more than ten groups. Outputs
 * must be added before initTlaGroups, because the group mapping calls isUsedInOutput, and
 * initTlaGroups must run before generateAql, which reads the groups and maps. generateAql writes
 * one extract view, then one view per output and an _output_all view; when a group starts with '!'
 * it first builds helper TlaPattern instances and joins their views with minus and union all.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class TlaPattern {

	private int patternSetId;
	private String patternSetName;
	private String name;
	private String value;
	private boolean valid = true;
	/**
	 * Running counters for initTlaGroups: tlaGrpId numbers TLA groups from 1 and aqlGrpId is the
	 * AQL capture group where that TLA group begins; aqlGrpIdGrouping only supplies the start
	 * value 2 for the first group under block grouping.
	 */
	int tlaGrpId = 1;
	int aqlGrpId = 1;
	int aqlGrpIdGrouping = 2;

	private static int longPatternThreshold = 10;           // If the pattern size is > longPatternThreshold then we may use grouping
	private static int longPatternGroupSizeMin = 5;         // The group size is at least longPatternGroupSizeMin

	private int longPatternGroupSize;                          // Size of an aql group (in term of tla sub-expressions)
	/**
	 * Set only by planGrouping when a usable block size exists; the private generateAql then picks
	 * the grouping map and wraps every longPatternGroupSize groups in an extra parenthesis.
	 */
	private boolean isLongPattern;                                                       

	private ArrayList<TlaOutput> outputs = new ArrayList<TlaOutput>();
	/**
	 * Next number handed out by addOutput(String); it starts at 1 and the two-argument overload
	 * does not advance it.
	 */
	int iOutput = 1;
	private ArrayList<TlaGroup> lTlaGroups = new ArrayList<TlaGroup>();

	/**
	 * Map from TLA group number to the AQL group number where it begins, both as decimal strings.
	 * initTlaGroups fills it, including one extra key for the position after the last group; the
	 * private generateAql points this field at the grouping or no-grouping map and restores it in
	 * its finally block.
	 */
	private Map<String, String> lTlaToAqlGroupIds = new HashMap<String, String>();
	/**
	 * Same keys as lTlaToAqlGroupIds, but shifted by the block parentheses; planGrouping fills it
	 * only when grouping is possible.
	 */
	private Map<String, String> lTlaToAqlGroupIdsGrouping = new HashMap<String, String>();
	/**
	 * Keeps the map built by initTlaGroups so it can be restored after generateAql has pointed
	 * lTlaToAqlGroupIds at the grouping map.
	 */
	private Map<String, String> lTlaToAqlGroupIdsNoGrouping;

	public int getPatternSetid() {
		return patternSetId;
	}

	public void setPatternSetid(int setid) {
		this.patternSetId = setid;
	}

	public String getPatternSetName() {
		return patternSetName;
	}

	public void setPatternSetName(String name) {
		this.patternSetName = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String svalue) {
		// Trims and collapses every whitespace run, including tabs and newlines, to one space, so
		// initTlaGroups can treat each single space at depth zero as a group separator; a null
		// argument throws NullPointerException.
		this.value = svalue.trim().replaceAll("\\s+"," ");
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isValid() {
		return valid;
	}

	ArrayList<TlaGroup> getTlaGroups(){
		return this.lTlaGroups;
	}

	public void addOutput(String soutput,String snum) {
		TlaOutput output = new TlaOutput();
		output.setValue(soutput);
		output.setNum(snum);
		this.outputs.add(output);
	}

	public void addOutput(String soutput) {
		// Example: on a fresh pattern, two calls give outputs numbered "1" and "2".
		addOutput(soutput, Integer.toString(iOutput));
		iOutput++;
	}

	/**
	 * TLA Group id may be refered in output by $1 notation that means that the first tla group.
	 * When a TLA group id is refered 2 ways are possible depending on the final AQL expression
	 * depending on it is a simple expression or not:
	 * - If it is a simple expression the ref is replaced by the value of the expression
	 * - else the output is the concept that match the group.
	 * - This methods computes the mapping between TLAGroups and AQL groups (that means the pattern is 
	 *   specified in a single AQL expression)
	 * @param availableTypes
	 */
	public void initTlaGroups(Set<String> availableTypes) {
		// Only the group list is reset; the two maps keep earlier entries and are overwritten key
		// by key, so a repeated call does not remove keys left from a longer earlier value.
		this.lTlaGroups = new ArrayList<TlaGroup>();
		this.longPatternGroupSize = this.longPatternGroupSizeMin;
		int nbParenthesis = 0;
		StringBuffer sexpr = new StringBuffer();
		this.tlaGrpId = 1;
		this.aqlGrpId = 1;
		// Without block grouping, TLA group 1 always begins at AQL group 1.
		this.lTlaToAqlGroupIds.put(Integer.toString(this.tlaGrpId), Integer.toString(this.aqlGrpId));

		this.aqlGrpIdGrouping = 2;
		// With block grouping, the first block's opening parenthesis is AQL group 1, so TLA group
		// 1 begins at AQL group 2.
		this.lTlaToAqlGroupIdsGrouping.put(Integer.toString(this.tlaGrpId), Integer.toString(this.aqlGrpIdGrouping));

		// Splits the value at spaces outside parentheses; spaces inside keep the parenthesized
		// text in one group. Example: "a (b c)? d" yields the groups "a", "(b c)?" and "d". If the
		// parentheses never balance again, the rest of the value stays in the current group.
		for (int i = 0; i < this.getValue().length(); i++) {
			char ch = this.getValue().charAt(i);
			switch (ch) {
			case ' ':
				if (nbParenthesis == 0) {
					managelTlaToAqlGroupIds(sexpr,availableTypes);
					sexpr.delete(0, sexpr.length());
				}
				else sexpr.append(ch);
				break;
			case '$':
				sexpr.append(ch);
				break;
			case '(':
				sexpr.append(ch);
				nbParenthesis++;
				break;
			case ')':
				nbParenthesis--;
				sexpr.append(ch);
				break;
			default:
				sexpr.append(ch);
			}
		}
		// Flushes the last group, which has no trailing space. An empty value reaches
		// managelTlaToAqlGroupIds with an empty buffer, where sexpr.charAt(0) throws
		// StringIndexOutOfBoundsException.
		managelTlaToAqlGroupIds(sexpr,availableTypes);
		this.lTlaToAqlGroupIdsNoGrouping=this.lTlaToAqlGroupIds; // as initTlaGroups may be called several times we keep the 
		                                                         // degenerated matching when grouping match in case of a grouping
		planGrouping();
	}

	/**
	 * Adds the buffered text as the next TLA group and records where the following group begins in
	 * AQL numbering. Each group takes one AQL group for its outer parenthesis. It takes one more
	 * per parenthesized sub-expression unless it is an OR expression referenced by an output, and
	 * one more when it starts with '(' but does not end with ')'. Example: a non-OR group at AQL 3
	 * with two sub-expressions puts the next group at AQL 6.
	 */
	private void managelTlaToAqlGroupIds(StringBuffer sexpr,Set<String> availableTypes) {
		TlaGroup group = addTlaGroup(sexpr.toString(),availableTypes);

		this.tlaGrpId++;
		this.aqlGrpId++;

		if (!group.isOrExpr() || !isUsedInOutput(group.getNum())) {
			if (group.getNbParenthizedSubExpr()>0) {
				// If the group is not an OR expression,
				// or it is not used in an output, then the sub-expressions
				// form as many groups
				this.aqlGrpId+=group.getNbParenthizedSubExpr();
			}
		}

		if (sexpr.charAt(0)=='(' && sexpr.charAt(sexpr.length()-1)!=')'){
			// The current tla group starts with a parenthesis that has no match 
			// It is an AQL extraction group.
			this.aqlGrpId++;
		}
		// Also runs after the last group, so the map always holds one key more than there are
		// groups.
		this.lTlaToAqlGroupIds.put(Integer.toString(this.tlaGrpId), Integer.toString(this.aqlGrpId));
	}

	/**
	 * AQL extract grouping: for long patterns, chooses a group size such that
	 * no AQL group consists only of optional TLA groups, and computes the
	 * mapping between TLA groups and AQL groups when grouping is used.
	 */
	private void planGrouping() {
		this.isLongPattern = false;

		// First check if we have a long pattern
		if (this.lTlaGroups.size() <= longPatternThreshold) return; // short pattern grouping is not necessary

		// Then loop on different possible groupings
		// Compute optional groups
		ArrayList<Integer> groupOptional = new ArrayList<Integer>();
		// Flags 0 for optional groups and 1 for required ones; a group counts as optional when
		// TlaGroup says so or when its value matches re.
		for (TlaGroup group : this.lTlaGroups) {
			if (group.isOptional() || isOptional(group.getValue())) groupOptional.add(0);
			else groupOptional.add(1);
		}
		this.longPatternGroupSize = this.longPatternGroupSizeMin;
		// Tries block sizes from longPatternGroupSizeMin upward and keeps the first where every
		// block, including a shorter last block, holds at least one required group. Example with
		// 12 groups: size 5 gives blocks 1-5, 6-10 and 11-12; if groups 6 to 10 are all optional,
		// size 6 is tried with blocks 1-6 and 7-12. Sizes stay below the group count, so when none
		// fits isLongPattern stays false and no grouping is used.
		nextgroupsize: while (this.longPatternGroupSize < this.lTlaGroups.size()) {

			int j = 0;
			for (int i = 1; i <= this.lTlaGroups.size()  ; i++) {
				j+=groupOptional.get(i-1);
				// j sums the required flags of the current block and is reset at each full block;
				// after the loop it holds the count for the partial last block.
				if ( i%this.longPatternGroupSize == 0) {
					if (j==0) {
						// All the tlagroups in the aql group are optional
						// the current size is not good
						this.longPatternGroupSize++;
						continue nextgroupsize;
					}
					j=0;
				}
			}
			if ( this.lTlaGroups.size()%this.longPatternGroupSize!=0 
				&& j ==0) {
				// All the last tlagroups in the aql group are optional
				// the current size is not good
				this.longPatternGroupSize++;
				continue nextgroupsize;
			}
			this.isLongPattern = true;
			break;
		}
		if (!this.isLongPattern) return; // Aql grouping cannot be implemented

		// Recompute the map ids between tlagroups and aqlgroups when there is grouping
		for (int g = 1 ; g <= this.lTlaGroups.size(); g++) {
			int ag = Integer.parseInt(this.lTlaToAqlGroupIds.get(Integer.toString(g)));
			this.lTlaToAqlGroupIdsGrouping.put(Integer.toString(g),
					Integer.toString(ag + (g - 1)/longPatternGroupSize +  1 ));
		}

	}


	/**
	 * Matches a value ending in '?' after optional trailing whitespace, or a parenthesized value
	 * whose '?' comes just before the closing ')'. Example: "(to my)?" and "(to my?)" both match,
	 * "(to my)" does not.
	 */
	static  String re = "^\\s*\\(.*\\)\\s*\\?\\s*$|^\\s*.*\\s*\\?\\s*$|^\\s*\\(.*\\s*\\?\\s*\\)\\s*$";

	private boolean isOptional(String element) {
		if (element == null || element.isEmpty()) return true;
		if (element.matches(re)) return true;
		else return false;
	}
	private TlaGroup addTlaGroup(String svalue,Set<String> availableTypes){

		TlaGroup group = new TlaGroup();
		group.setValue(svalue.trim(),availableTypes);
		// Group numbers are 1-based list positions, which stay in step with tlaGrpId because
		// initTlaGroups resets the list before counting.
		group.setNum(this.lTlaGroups.size()+1);
		this.lTlaGroups.add(group);
		return group;
	}

	/**
	 * Splits an output into its tab-separated sub-expressions, in order, and appends them to
	 * loutputs.
	 */
	private void getTlaOutputSubExprs(String output,ArrayList<TlaOutputSubExpr> loutputs) {
		output = output.replace("\\t","\t"); // \t written as 2 characters is turned into a TAB character
		Scanner myScanner = new Scanner(output);
		myScanner.useDelimiter("\t");
		while (myScanner.hasNext()){
			String svalue = myScanner.next();

			TlaOutputSubExpr myOutputSubExpr = new TlaOutputSubExpr();
			myOutputSubExpr.setValue(svalue);
			loutputs.add(myOutputSubExpr);
		}
		myScanner.close();
	}

	/**
	 * Tokenizes one sub-expression into $n value references, #n type references and runs of other
	 * text; spaces never match and are skipped. Example: "$1 of #2x" gives "$1", "of", "#2" and
	 * "x". A '$' or '#' without digits matches no alternative and is skipped.
	 */
	private void getTlaOutputSimpleElem(String output,ArrayList<TlaOutputSubExpr> loutputs) {

		//\$[0-9]+ <=> $1 , 
		//#[0-9]+  <=> #2
		//[^\\$# ]+  <=> any sequence of characters except $, # or space
		Pattern pattern = Pattern.compile("\\$[0-9]+|#[0-9]+|[^\\$# ]+");
		Scanner myScanner = new Scanner(output);
		for (String s = myScanner.findInLine(pattern); s != null;s = myScanner.findInLine(pattern)) {
			if (!s.equalsIgnoreCase(" ")) {
				TlaOutputSubExpr myOutputSubExpr = new TlaOutputSubExpr();
				myOutputSubExpr.setValue(s.trim());
				loutputs.add(myOutputSubExpr);
			}
		}
		myScanner.close();

	}

	/**
	 * Entry point for writing this pattern's AQL. Without a '!' group it writes the extract view
	 * and the output views in one call. With a '!' group, only the first such group drives the
	 * helper patterns. Any IOException from the writes made here is rethrown as
	 * ConverterException.
	 */
	void generateAql(BufferedWriter aql, String lang, Set<String> availableTypes) throws ConverterException {
		try {
			TlaGroup groupNeg = getGroupHavingNotOperator();
			if (groupNeg != null) {
				// The negated group is replaced by @{1,10}

				String name_orig = getName();
				// Helper pattern in which every '!' group becomes a gap of one to ten tokens.
				// Example: "a !b c" becomes "a @{1,10} c", with an extra output "$2" numbered
				// "_gap", so its view exposes the gap text as concept_gap_1, the column compared
				// in the Equals below.
				TlaPattern patternAllToken = new TlaPattern();
				patternAllToken.setName(name_orig+"_all_positive");
				String val = "";
				for (TlaGroup group : this.lTlaGroups) {
					String grpval = group.getValue();
					if (!val.isEmpty())	val += " ";
					if (grpval.startsWith("!")) val=val+"@{1,10}";
					else val += grpval;
				}
				patternAllToken.setValue(val);
				TlaOutput output = new TlaOutput();
				output.setValue("$"+groupNeg.getNum());
				output.setNum("_gap");
				// Copies the output list so that adding the gap output does not change this
				// pattern's own outputs, which later feed its output views.
				ArrayList<TlaOutput> loutput = new ArrayList<TlaOutput>(getOutputs());
				loutput.add(output);
				patternAllToken.setOutputs(loutput);
				// initTlaGroups runs after setOutputs because the group mapping checks which
				// groups the outputs reference. Helpers are written with bgenerateoutputs false,
				// so only their extract views are produced.
				patternAllToken.initTlaGroups(availableTypes);
				patternAllToken.generateAql(aql, lang,true,false);

				TlaPattern patternNegPart = new TlaPattern();
				patternNegPart.setName(name_orig+"_negative_part");

				// Strips every '!' and any {x,y} quantifier with single-character bounds, e.g.
				// "!b{1,3}" becomes "b"; this helper has no outputs, so its view exposes only
				// pattern_val and the name columns.
				patternNegPart.setValue(groupNeg.getValue().replaceAll("!","").replaceAll("\\{.,.\\}",""));
				patternNegPart.initTlaGroups(availableTypes);
				patternNegPart.generateAql(aql, lang, true,false);

				// Matches of the all-positive pattern whose gap text equals a match of the negated
				// part.
				aql.write("create view "+this.getAqlName(lang)+"_with_negative_part_in_gap as");
				aql.newLine();
				aql.newLine();
				aql.write("select X.* from "+patternAllToken.getAqlName(lang)+" X, "+patternNegPart.getAqlName(lang)+" N");
				aql.newLine();
				aql.write("where");
				aql.newLine();
				aql.write("Equals(X.concept_gap_1, N.pattern_val)");
				aql.newLine();
				aql.write(";");
				aql.newLine();
				aql.newLine();

				// Removes those matches with minus, leaving only matches whose gap text does not
				// equal a negated-part match.
				aql.write("create view "+this.getAqlName(lang)+"_with_no_negative_part as");
				aql.newLine();
				aql.write("(select X.* from "+patternAllToken.getAqlName(lang)+" X)");
				aql.newLine();
				aql.write("minus");
				aql.newLine();
				aql.write("(select X.* from "+this.getAqlName(lang)+"_with_negative_part_in_gap X)");
				aql.newLine();
				aql.write(";");
				aql.newLine();
				aql.newLine();


				// An optional negated group may also be absent, so a third helper built from the
				// remaining groups adds its matches with union all.
				if (groupNeg.isOptional()) {
					val = "";
					for (TlaGroup group : this.lTlaGroups) {
						String grpval = group.getValue();
						if (!grpval.startsWith("!")){
							if (!val.isEmpty())	val += " ";
							val += grpval;
						}

					}				 
					TlaPattern patternNotToken = new TlaPattern();
					patternNotToken.setName(name_orig+"_without_gap");
					patternNotToken.setValue(val);
					// Output references to groups after the removed one are renumbered down by one
					// to fit the shorter pattern.
					patternNotToken.setOutputs(recomputeOutputs(getOutputs(),groupNeg.getNum()));
					patternNotToken.initTlaGroups(availableTypes);
					patternNotToken.generateAql(aql, lang,true,false);

					aql.write("create view "+this.getAqlName(lang)+"_with_optional_non_negative_part as");
					aql.newLine();
					aql.write("(select");
					aql.newLine();   
					for  (TlaOutput tlaoutput : this.outputs){
						generateAqlSelectForConcepts(aql, tlaoutput);
					}
					generateAqlSelectForTypes(aql,this.outputs);
					aql.write("   X.pattern_val as pattern_val,");
					aql.newLine();
					aql.write("   '"+this.getAqlName(lang)+"' as patternName,");
					aql.newLine();
					aql.write("   '"+this.getPatternSetName()+"' as patternSetName");
					aql.newLine();
					aql.write(" from "+this.getAqlName(lang)+"_with_no_negative_part X)");
					aql.newLine();
					aql.write("union all");
					aql.newLine();

					// Concept column names depend only on output number and position, so selecting
					// them by this pattern's outputs also fits the helper's view, whose outputs
					// keep the same numbers.
					aql.write("(select");
					aql.newLine();   
					for  (TlaOutput tlaoutput : this.outputs){


						generateAqlSelectForConcepts(aql, tlaoutput);

					}
					// Renames the helper's type columns back to the original group numbers so both
					// union branches expose the same names. Example: removing group 2 turns #3
					// into #2 in the helper, and its type2 column is selected here as type3.
					generateAqlSelectForTypes(aql,patternNotToken.outputs,groupNeg.getNum());
					aql.write("   X.pattern_val as pattern_val,");
					aql.newLine();
					aql.write("   '"+this.getAqlName(lang)+"' as patternName,");
					aql.newLine();
					aql.write("   '"+this.getPatternSetName()+"' as patternSetName");
					aql.newLine();
					aql.write(" from "+patternNotToken.getAqlName(lang)+" X)");
					aql.newLine();
					aql.write(";");
					aql.newLine();
					aql.newLine();

				}

				// The final view takes this pattern's AQL name, so the output views written next
				// by generateAql(aql, lang, false, true) read from it like a normal extract view.
				aql.write("create view "+this.getAqlName(lang)+" as");
				aql.newLine();
				if (groupNeg.isOptional()) aql.write("select * from "+this.getAqlName(lang)+"_with_optional_non_negative_part;");
				else aql.write("select * from "+this.getAqlName(lang)+"_with_no_negative_part;");
				aql.newLine();
				aql.newLine();
				aql.write("export view "+this.getAqlName(lang)+";");
				aql.newLine();
				this.generateAql(aql, lang,false,true);

			}
			else this.generateAql(aql, lang,true,true);
		} catch (IOException e) {
			throw new ConverterException(e);
		}

	}

	/**
	 * Rewrites each output for a pattern with group numGroupRemoved taken out: $n and #n
	 * references above that number drop by one, references to the removed group and plain text are
	 * copied unchanged, and elements are rejoined with single spaces. Example: removing group 2
	 * turns "$1 #3" into "$1 #2". Output numbers are kept, so the column names derived from them
	 * stay the same.
	 */
	private ArrayList<TlaOutput> recomputeOutputs(ArrayList<TlaOutput> lOrigOutputs,int numGroupRemoved) {

		ArrayList<TlaOutput> loutput = new ArrayList<TlaOutput>();


		for (TlaOutput origOutput : lOrigOutputs){

			ArrayList<TlaOutputSubExpr> loutputsubexpr = new ArrayList<TlaOutputSubExpr>();
			getTlaOutputSubExprs(origOutput.getValue(),loutputsubexpr);

			String recomputedValue = "";

			for (TlaOutputSubExpr subexpr : loutputsubexpr){

				if (!recomputedValue.isEmpty()) recomputedValue = recomputedValue +"\\\\t";
				ArrayList<TlaOutputSubExpr> lsimpleElems = new ArrayList<TlaOutputSubExpr>();
				getTlaOutputSimpleElem(subexpr.getValue(),lsimpleElems);

				String recomputedSimpleValue ="";

				for (TlaOutputSubExpr simpleElem : lsimpleElems){

					if (!recomputedSimpleValue.isEmpty()) recomputedSimpleValue = recomputedSimpleValue + " ";

					if (simpleElem.isRefToSubExprType() || simpleElem.isRefToSubExprValue()) {

						if (simpleElem.getTlaGroupPosition() > numGroupRemoved){
							if (simpleElem.isRefToSubExprType()) recomputedSimpleValue = recomputedSimpleValue + "#";
							else recomputedSimpleValue = recomputedSimpleValue + "$";
							recomputedSimpleValue = recomputedSimpleValue + (simpleElem.getTlaGroupPosition() -1); 
						}
						else recomputedSimpleValue = recomputedSimpleValue + simpleElem.getValue(); 
					}
					else recomputedSimpleValue = recomputedSimpleValue + simpleElem.getValue(); 
				}

				recomputedValue = recomputedValue + recomputedSimpleValue;
			}                	

			TlaOutput recomputedTlaOutput = new TlaOutput();
			recomputedTlaOutput.setValue(recomputedValue);
			recomputedTlaOutput.setNum(origOutput.getNum());

			loutput.add(recomputedTlaOutput);
		} 
		return loutput;
	}

	private ArrayList<TlaOutput> getOutputs() {
		return outputs;
	}

	private void setOutputs(ArrayList<TlaOutput> outputs) {
		this.outputs = outputs;
	}

	/**
	 * Returns the first group whose value starts with '!', or null when none does.
	 */
	private TlaGroup getGroupHavingNotOperator(){
		for (TlaGroup group : this.lTlaGroups) {
			if (group.getValue().startsWith("!")) return group;
		}
		return null;
	}


	/**
	 * Generates the AQL view for a pattern made of a repeatable group:
	 * the concept, its type name and the matched value are extracted
	 * from the sentences.
	 *  
	 * @param aql
	 * @param lang
	 * @throws IOException
	 */
	public void generateAqlForRepeatableGroup(BufferedWriter aql, String lang)  throws IOException{
		aql.write("--"); aql.newLine();
		aql.write("-- name  ="+this.getName()); aql.newLine();
		aql.write("-- value ="+this.getValue()); aql.newLine();

		aql.newLine();aql.newLine();

		aql.write("create view "+this.getAqlName(lang)+" as");   aql.newLine();
		aql.write("select");  aql.newLine();
		aql.write("   X.concept as concept"); aql.write(","); aql.newLine(); 
		aql.write("   X.typeName as typeName"); aql.write(","); aql.newLine();
		aql.write("   X.pattern_val as pattern_val"); aql.newLine();
		aql.write("from (");  aql.newLine();
		aql.write("   extract"); aql.newLine();
		String viewName = "";
		// The view name comes from the first group, or, when it has none, from the first group's
		// second sub-expression without its first character, sanitized and suffixed with the
		// language. This needs at least one group, and in the second case at least two
		// sub-expressions.
		if (this.lTlaGroups.get(0).getAqlViewName()!=null) viewName = this.lTlaGroups.get(0).getAqlViewName();
		else viewName = ConverterUtil.sanitizeName(this.lTlaGroups.get(0).getTlaSubExprs().get(1).getValue().substring(1))+"_"+lang;
		aql.write("   "+viewName+"1.typeName as typeName,");    
		aql.newLine();
		aql.newLine();
		aql.write("   pattern");  
		aql.newLine();
		aql.write("     ");
		Map<String,String> mapRefToCounter = new HashMap<String,String>();
		// Each group is written as the concept of a numbered alias of the same view; a group
		// starting with '(' keeps its opening parenthesis, and the text from its last ')' onward
		// is appended. Example: "(x)+" becomes "(<V1.concept>)+" for view V.
		for (TlaGroup group : this.lTlaGroups) {
			addRef(mapRefToCounter,group.getAqlViewName());
			if (group.getValue().startsWith("(")) aql.write("(");
			aql.write("<"+viewName+mapRefToCounter.get(group.getAqlViewName())+".concept>");
			if (group.getValue().lastIndexOf(')')!=-1){
				aql.write(ConverterUtil.sanitizePattern(group.getValue().substring(group.getValue().lastIndexOf(')'))));
			}
		}
		aql.newLine();
		aql.write("   return");  
		aql.newLine();
		aql.write("     group 0 as concept and");  
		aql.newLine();
		aql.write("     group 0 as pattern_val");  
		aql.newLine();
		aql.write("   with inline_match");
		aql.newLine();
		aql.write("   on Sentences.sentence");
		aql.newLine();
		aql.write("   from");
		aql.newLine();
		// The from clause lists one alias of the view per group, numbered from 1 in group order,
		// which is the order the pattern above used.
		mapRefToCounter = new HashMap<String,String>();
		for (TlaGroup group : this.lTlaGroups) {
			if (!mapRefToCounter.isEmpty()) {
				aql.write(", ");
				aql.newLine();
			}
			addRef(mapRefToCounter,viewName); 
			aql.write("      tla_pattern_base_"+lang+"."+viewName );
			aql.write (" "+viewName+mapRefToCounter.get(viewName));
		}
		aql.newLine();aql.newLine();
		aql.write(") X");aql.newLine();
		aql.write("consolidate on X.pattern_val;");aql.newLine();aql.newLine();
		aql.write("export view "+this.getAqlName(lang)+";");aql.newLine();
		aql.newLine();
	}

	/**
	 * 
	 * @param aql
	 * @param lang
	 * @param bgeneratepattern
	 * @param bgenerateoutputs
	 * @throws ConverterException
	 */

	private void generateAql(BufferedWriter aql,String lang, 
			boolean bgeneratepattern, boolean bgenerateoutputs) throws ConverterException {
		// Writes the extract view when bgeneratepattern is set and the output views when
		// bgenerateoutputs is set; both parts read the group list and maps left by the last
		// initTlaGroups call.
		try {

			// Return-clause group numbers are resolved through lTlaToAqlGroupIds, so it must point
			// at the map that fits the block parentheses written below.
			if (this.isLongPattern) this.lTlaToAqlGroupIds = this.lTlaToAqlGroupIdsGrouping;

			else this.lTlaToAqlGroupIds = this.lTlaToAqlGroupIdsNoGrouping;


			/* Check that no reference to a group with option in the output */     
			for (TlaGroup group : this.lTlaGroups) {
				// Any $n in an output that names an optional group stops generation with
				// ConverterException before anything is written.
				if (group.isOptional()) {
					for (TlaOutput output : this.outputs){ 
						ArrayList<String> ltlagrpids = getTlaGroupIdsFromTlaOutput(output.getValue());
						for (String grpid_in_output : ltlagrpids) {
							if (new Integer(grpid_in_output)==group.getNum()) {
								throw new ConverterException("Unauthorized reference in output to group with repetitive or optional modifier");
							}
						}
					}
				}
			}

			// Counts '@' sub-expressions; each gets its own Tok alias, both in the pattern and in
			// the from clause.
			int nbTokViewRequired = 0;

			if (bgeneratepattern) {
				aql.write("--"); aql.newLine();
				aql.write("-- name  ="+getName()); aql.newLine();
				aql.write("-- value ="+getValue()); aql.newLine();
				for (TlaOutput output : this.outputs) {
					aql.write("-- output("+output.getNum()+")="+output.getValue()); aql.newLine();
				}
				aql.write("--"); aql.newLine();

				aql.write("create view "+this.getAqlName(lang)+" as");   aql.newLine();
				aql.write("select");  aql.newLine();

				for (TlaOutput output : this.outputs) {
					generateAqlSelectForConcepts(aql,output);
				}
				generateAqlSelectForTypes(aql, this.outputs);
				aql.write("   X.pattern_val as pattern_val,");
				aql.newLine();
				aql.write("   '"+this.getAqlName(lang)+"' as patternName,");
				aql.newLine();
				aql.write("   '"+this.getPatternSetName()+"' as patternSetName");
				aql.newLine();
				aql.write("from (");  aql.newLine();
				aql.write("   extract");aql.newLine();
				generateAqlTypeNameRef(aql,this.outputs);
				aql.newLine();
				aql.write("   pattern");  aql.newLine();
				aql.write("     ");

				Map<String,String> mapRefToCounter = new HashMap<String,String>();
				/* 
				 * For long patterns the tla groups are enclosed by blocks of longPatternGroupSize
				 * within parenthesis, e.g.
				 *  (<.concept><.concept><.concept><.concept><.concept>)(<.concept>)
				 */
				int groupNum = -1; 
				boolean isGroupParentheisOpen = false;
				for (TlaGroup group : this.lTlaGroups) {
					groupNum++;
					// Opens a block parenthesis before group 0, size, 2*size and so on, closing
					// the previous block first; the last block is closed after the loop. These are
					// the parentheses planGrouping counted when shifting AQL group numbers.
					if (this.isLongPattern && groupNum%this.longPatternGroupSize==0){
						if (isGroupParentheisOpen) {
							aql.write(")");
							isGroupParentheisOpen = false;
						}
						aql.write("(");
						isGroupParentheisOpen = true;
					}
					// Each group is enclosed within parenthesis unless its value
					// is already enclosed within parenthesis.
					// Examples:  (<aViewName.concept>) or (the)
					//
					boolean isNeedParenthesis = false;
					// Groups with an AQL view name are always wrapped, even when their value is
					// already parenthesized.
					if (group.getAqlViewName() != null ||
							!(group.getValue().startsWith("(") && group.getValue().endsWith(")"))   ) {
						aql.write("(");
						isNeedParenthesis = true;
					}
					// Aliases come out in the same order here, in the from clause and in
					// getTlaGroupIdToViewName, since all three call addRef per view in group
					// order; alias V2 therefore names the second occurrence of view V everywhere.
					if (group.getAqlViewName()!=null) {
						addRef(mapRefToCounter,group.getAqlViewName());
						if (group.isRepeatableElementUsedInOutput()) {
							//when a repeatable element is referenced we are not interested
							//in the concept but in its type
							//Example: {player}
							aql.write("<"+group.getAqlViewName()+mapRefToCounter.get(group.getAqlViewName())+".concept>");
						} 
						else {
							// A value that does not end with ')' must still contain one, otherwise
							// lastIndexOf returns -1 and substring throws
							// StringIndexOutOfBoundsException.
							if (!group.getValue().endsWith(")")){
								//if the wohle group is enclosed within parenthesis the group as already a parenthesis
								//otherwise write an opening parenthesis
								aql.write("(");
								//Example: (<tla_pattern_base_en.id_facility>*((to my)?)?)
							}
							aql.write("<"+group.getAqlViewName()+mapRefToCounter.get(group.getAqlViewName())+".concept>");
							if (!group.getValue().endsWith(")")) {
								//The part of the value after the last closing parenthesis is written
								//after the concept and the parenthesis is closed
								aql.write(ConverterUtil.sanitizePattern(
										(group.getValue().substring(group.getValue().lastIndexOf(')'))).substring(1)
										));
								aql.write(")");
							}
						}
					}else {
						// Without a view name the group is written sub-expression by
						// sub-expression: a reference becomes the concept of a numbered alias of
						// its sanitized name without the first character, '@' becomes a numbered
						// Tok match, and anything else becomes its own AQL text.
						for (TlaSubExpr subexpr : group.getTlaSubExprs()) {
							if (subexpr.isRef()) {
								String viewName = ConverterUtil.sanitizeName(subexpr.getValue().substring(1));
								addRef(mapRefToCounter,viewName);
								aql.write("<"+viewName+mapRefToCounter.get(viewName)+".concept>");
							}
							else {
								if (subexpr.getValue().equalsIgnoreCase("@") ){
									nbTokViewRequired++;
									aql.write("<Tok"+Integer.toString(nbTokViewRequired)+".match>");
								}
								else aql.write(subexpr.toAql());
							}
						}
					}
					if (isNeedParenthesis) aql.write(")");

					aql.write(" ");
				}

				if (isGroupParentheisOpen) {
					aql.write(")");
					isGroupParentheisOpen = false;
				}

				aql.newLine();  aql.write("   return"); aql.newLine();

				// Each output adds one return entry per $n reference, each ending in 'and', so
				// group 0 as pattern_val closes the list.
				for (TlaOutput output : this.outputs) {
					generateAqlGroup(aql,  output);
				}

				aql.write("     group 0 as pattern_val");

				aql.newLine();
				aql.write("   with inline_match"); aql.newLine();
				aql.write("   on Sentences.sentence"); aql.newLine();
				aql.write("   from"); aql.newLine();
				// Aliases restart here and are rebuilt in the pattern's order, so every alias
				// written above gets a matching from entry; reference sub-expressions add the
				// language suffix to the table name but not to the alias.
				mapRefToCounter = new HashMap<String,String>();
				boolean refAdded = false;
				for (TlaGroup group : this.lTlaGroups) {

					if (group.getAqlViewName() !=null) {
						if (!mapRefToCounter.isEmpty()) {
							aql.write(", ");
							aql.newLine();
						}

						addRef(mapRefToCounter,group.getAqlViewName()); 
						aql.write("      tla_pattern_base_"+lang+"."+group.getAqlViewName());
						aql.write (" "+group.getAqlViewName()+mapRefToCounter.get(group.getAqlViewName()));
						refAdded = true;
					}
					else
						for (TlaSubExpr subexpr : group.getTlaSubExprs()) {
							if (subexpr.isRef()) {
								if (!mapRefToCounter.isEmpty()) {
									aql.write(", ");
									aql.newLine();
								}
								String viewName = ConverterUtil.sanitizeName(subexpr.getValue().substring(1));
								addRef(mapRefToCounter,viewName); 
								aql.write("      tla_pattern_base_"+lang+"."+viewName+"_"+lang);
								aql.write (" "+viewName+mapRefToCounter.get(viewName));
								refAdded = true;
							}
						}

				} 
				for (int iTokViewRequired = 0; iTokViewRequired < nbTokViewRequired ; iTokViewRequired++){
					if (!mapRefToCounter.isEmpty()) {
						aql.write(", ");
						aql.newLine();
					}

					aql.write("      tla_pattern_base_"+lang+".Tok");
					aql.write (" Tok"+Integer.toString(iTokViewRequired + 1));
					refAdded = true;
				}

				// With no view references and no '@', the bare Tok view is still listed so that
				// the from clause is not empty.
				if (!refAdded) {
					aql.write("      tla_pattern_base_"+lang+".Tok");
				}
				aql.newLine();aql.newLine();
				aql.write(") X");aql.newLine();
				aql.write("consolidate on X.pattern_val;");aql.newLine();aql.newLine();
				aql.write("export view "+this.getAqlName(lang)+";");aql.newLine();
				aql.newLine();
			}		

			// Output views are written after the extract view because each one selects from it.
			if (bgenerateoutputs) {
				for (TlaOutput output : this.outputs) {

					generateOutputView(aql, lang, output);

				}
				if (this.outputs.size()>1) {
					//create view Ptn_..._output_all as
					//(select X.* from Ptn_..._output1 X)
					// union all
					//(select X.* from Ptn_..._output2 X)
					//;
					aql.write("create view "+this.getAqlName(lang)+"_output_all "+ "as");
					aql.newLine();
					boolean first = true;
					for (TlaOutput output : this.outputs) {
						if (! first) {
							aql.write("union all");aql.newLine();
						}
						aql.write("("+"select X.* from "+this.getAqlName(lang)+"_output"+output.getNum()+" X)");
						aql.newLine();
						first=false;
					}
					aql.write(";");aql.newLine();
					aql.newLine();
				}

				// The export uses _output_all both for a single output, whose only view carries
				// that name, and for several, where it names the union view.
				if (this.outputs.size()>0) {
					aql.write("export view "+this.getAqlName(lang)+ "_output_all"+";");
					aql.newLine();
					aql.newLine();
				}

			}
		}
		catch(IOException e) {
			// Write failures are printed here and not rethrown; the finally block still restores
			// the no-grouping map.
			e.printStackTrace();		
		}       finally
		{
			this.lTlaToAqlGroupIds=this.lTlaToAqlGroupIdsNoGrouping;

		}

	}

	/**
	 * Increments the alias counter for sref, starting at "1"; a second call for the same name
	 * gives "2". A null name is a valid HashMap key and is counted the same way.
	 */
	private void addRef(Map<String, String> mapRefToCounter, String sref) {

		String id="1";
		if (mapRefToCounter.containsKey(sref)) { 
			id = mapRefToCounter.get(sref);
			id = Integer.toString(Integer.parseInt(id) + 1);
		}
		mapRefToCounter.put(sref,id);
	}

	/**
	 * Writes one concept column per $n in the output, in order and with repeats, named
	 * concept<outputNum>_<position>. Example: output 2 with "$3 $1" gives concept2_1 and
	 * concept2_2.
	 */
	private static void generateAqlSelectForConcepts(BufferedWriter aql, TlaOutput output)
			throws IOException {
		ArrayList<String> ltlagrpids = getTlaGroupIdsFromTlaOutput(output.getValue());
		int pos=1;
		for (int i=0;i<ltlagrpids.size();i++) {
			String sconcept = "concept"+output.getNum()+"_"+pos;
			aql.write("   X."+sconcept+" as "+sconcept); aql.write(",");
			aql.newLine();
			pos++;
		}

	}

	/**
	 * Writes one column per distinct #n across all outputs; the TreeSet orders ids as strings, so
	 * "10" comes before "2".
	 */
	private static void generateAqlSelectForTypes(BufferedWriter aql, ArrayList<TlaOutput>  outputs) 
			throws IOException {
		Set<String> setTypeIds = getTlaTypeIdsFromTlaOutputs(outputs);
		for (String tlatypeid : setTypeIds){ 
			String stype = "type"+tlatypeid;
			aql.write("   X."+stype+" as "+stype); aql.write(",");
			aql.newLine();
		}
	}

	/**
	 * Variant for a branch built from a pattern with group negativeGroupRank removed: ids at or
	 * above that rank are written one higher, mapping the helper's type columns back to the
	 * original numbering.
	 */
	private static void generateAqlSelectForTypes(BufferedWriter aql,  ArrayList<TlaOutput>  outputs,int negativeGroupRank) 
			throws IOException{
		Set<String> setTypeIds = getTlaTypeIdsFromTlaOutputs(outputs);
		for (String tlatypeid : setTypeIds){
			String stype = "type"+tlatypeid;
			aql.write("   X."+stype+" as type");
			if (negativeGroupRank > Integer.parseInt(tlatypeid)) aql.write(Integer.toString( Integer.parseInt(tlatypeid)));
			else aql.write(Integer.toString( Integer.parseInt(tlatypeid) + 1));
			aql.write(",");

			aql.newLine();
		}
	}

	/**
	 * Collects the digits after each '#' in every output into a sorted set, so a type referenced
	 * twice yields one id.
	 */
	private static Set<String> getTlaTypeIdsFromTlaOutputs(ArrayList<TlaOutput> outputs){
		Set<String> setTypeIds = new TreeSet<String>();
		for (TlaOutput output : outputs) {

			/* TlaTypeIds #[0-9]+ */
			Pattern pattern = Pattern.compile("#[0-9]+");
			Scanner myScanner = new Scanner(output.getValue());
			for (String s = myScanner.findInLine(pattern); s != null;s = myScanner.findInLine(pattern)) {

				setTypeIds.add(s.substring(1));
			}
			myScanner.close();
		}
		return setTypeIds;
	}

	/**
	 * Returns the digits after each '$' in order, with repeats; the position in this list is what
	 * names concept columns and return groups.
	 */
	private static ArrayList<String> getTlaGroupIdsFromTlaOutput(String soutput){
		ArrayList<String> result = new ArrayList<String>();
		/* TlaGroupIds $[0-9]+ */
		Pattern pattern = Pattern.compile("\\$[0-9]+");
		Scanner myScanner = new Scanner(soutput);


		for (String s = myScanner.findInLine(pattern); s != null;s = myScanner.findInLine(pattern)) {

			result.add(s.substring(1));
		}
		myScanner.close();
		return result;
	}

	public String getAqlName(String lang){
		return ConverterUtil.sanitizeName("Ptn_"+getName()+"_"+lang);
	}

	/**
	 * Maps each 1-based group position to the alias used for it in the extract view, counting with
	 * addRef in the same order as the pattern and from clause. For a group without a view name,
	 * the last reference sub-expression wins; a group with no reference gets no entry.
	 */
	private Map<String,String> getTlaGroupIdToViewName() {
		Map<String,String> mapTlaGroupIdToViewName = new HashMap<String,String>();
		Map<String,String> mapRefToCounter = new HashMap<String,String>();
		int pos =1;
		for (TlaGroup group : this.lTlaGroups) { 

			if (group.getAqlViewName()!=null) {
				addRef(mapRefToCounter,group.getAqlViewName());
				mapTlaGroupIdToViewName.put(Integer.toString(pos),
						group.getAqlViewName()+mapRefToCounter.get(group.getAqlViewName()));
			}
			else {
				for (TlaSubExpr subexpr : group.getTlaSubExprs()) {
					if (subexpr.isRef()) {
						String viewName = ConverterUtil.sanitizeName(subexpr.getValue().substring(1));
						addRef(mapRefToCounter,viewName);
						mapTlaGroupIdToViewName.put(Integer.toString(pos), viewName+mapRefToCounter.get(viewName));
					}
				}
			}
			pos++;
		}   
		return mapTlaGroupIdToViewName;
	}

	// Writes the typeName of each group referenced as #n in the outputs as typen
	private void generateAqlTypeNameRef(BufferedWriter aql,  ArrayList<TlaOutput>  outputs) 
			throws IOException, ConverterException{
		Set<String> ltlatypesids = getTlaTypeIdsFromTlaOutputs(outputs);
		Map<String,String> mapTlaGroupIdToViewName= getTlaGroupIdToViewName();

		// Each #n must name a group that has an alias and is not optional, otherwise
		// ConverterException is thrown. The id goes through parseInt, so "#02" is looked up as
		// group 2 and written as type2.
		for (String tlatypeid : ltlatypesids) {
			String typeid = Integer.toString(Integer.parseInt(tlatypeid));
			String stype = "type"+typeid;

			if (mapTlaGroupIdToViewName.get(typeid)==null){
				throw new ConverterException("Reference to unknown group in output for pattern "+getName());
			}
			int rank = new Integer(typeid);
			rank--;
			if (rank < 0 || rank > this.lTlaGroups.size())
				throw new ConverterException("Reference to unknown group in output for pattern "+getName());

			if (this.lTlaGroups.get(rank).isOptional()){
				throw new ConverterException("Unauthorized reference to group with optional modifier");
			}
			aql.write("   "+mapTlaGroupIdToViewName.get(typeid)+".typeName as "+stype+","); aql.newLine();
		}   
	}

	/**
	 * Maps each $n of the output to its AQL group through lTlaToAqlGroupIds, so it relies on the
	 * map chosen by generateAql. Example: in the block-size-5 case traced in planGrouping, $6 is
	 * written as group 8.
	 */
	private void generateAqlGroup(BufferedWriter aql, TlaOutput output)  throws IOException{

		ArrayList<String> ltlagrpids = getTlaGroupIdsFromTlaOutput(output.getValue());
		int pos=1;
		for (String tlagrpid : ltlagrpids) {
			aql.write("     group "+this.lTlaToAqlGroupIds.get(tlagrpid)+" as concept"+output.getNum()+"_"+pos+" and");
			aql.newLine();
			pos++;
		}
	}

	/**
	 * Sub-expressions of the output fill concept and type slots in turn: odd ones are concepts,
	 * even ones types, and pos advances after each pair. Example: output 1 with the tab-separated
	 * parts $1, #1 and foo gives concept1 from X.concept1_1, type1 from X.type1, concept2 'foo'
	 * and type2 'Null'; slots 3 to 6 are then padded.
	 */
	private void generateOutputView(BufferedWriter aql, String lang, TlaOutput output) throws IOException{
		Map<String,String>  lTlaGroupIdToConcepts = getConceptAndGroupMapping(output);
		ArrayList<TlaOutputSubExpr> loutputsubexpr = new ArrayList<TlaOutputSubExpr>();
		getTlaOutputSubExprs(output.getValue(),loutputsubexpr);

		// With one output the view itself is named _output_all, which matches getOutputViews and
		// the export in generateAql.
		if (this.outputs.size()==1) aql.write("create view "+this.getAqlName(lang)+"_output_all "+ "as");
		else aql.write("create view "+this.getAqlName(lang)+"_output"+output.getNum()+ " as");

		aql.newLine();
		aql.write("select");  aql.newLine();
		int pos = 1;
		boolean impair = true;
		for(TlaOutputSubExpr outputSubexpr : loutputsubexpr) {

			// Several-span values become right-nested udf.addWordToStringLeft calls: elements a, b
			// and c are written as udf.addWordToStringLeft(a, udf.addWordToStringLeft(b, c)). Each
			// $n element is its concept text combined with '<*>' by two more calls.
			if (outputSubexpr.isSeveralSpansExprValue()) {

				ArrayList<TlaOutputSubExpr> loutputElems = new ArrayList<TlaOutputSubExpr>();
				getTlaOutputSimpleElem(outputSubexpr.getValue(),loutputElems);
				int i=0;
				for (TlaOutputSubExpr loutputElem : loutputElems) {

					if (i>0) aql.write(", ");
					if (i+1 <loutputElems.size()) aql.write("udf.addWordToStringLeft(");
					if (loutputElem.isRefToSubExprValue()) {              
						// replace $1 by the text of its concept surrounded by <*>:
						//udf.addWordToStringLeft(udf.addWordToStringLeft('<*>',GetText(X.concept1_1)), '<*>')
						aql.write("udf.addWordToStringLeft(udf.addWordToStringLeft('<*>',");
						aql.write("GetText("+"X."+lTlaGroupIdToConcepts.get(loutputElem.getValue().substring(1))+")");
						aql.write("), '<*>')");
					}
					else {
						aql.write("'"+loutputElem.getValue()+"'");
					}
					i++;
				}
				int nbSpan = 0;
				while (nbSpan < loutputElems.size()-2) {
					aql.write(")");
					nbSpan ++;
				}
				aql.write(") as concept"+pos);

			}
			else if (outputSubexpr.isRefToSubExprValue()) {
				aql.write("   X."+lTlaGroupIdToConcepts.get(outputSubexpr.getValue().substring(1))+" as concept"+pos); 
			}   
			else {
				if (outputSubexpr.isRefToSubExprType()) 
					aql.write("   X."+"type"+outputSubexpr.getValue().substring(1)+" as type"+pos); 
				else  
					if (impair)  aql.write("   '"+outputSubexpr.getValue()+"'"+" as concept"+pos);
					else         aql.write("   '"+outputSubexpr.getValue()+"'"+" as type"+pos);
			}

			if (!impair) pos++;

			impair = !impair;//to alternate between concept and type

			aql.write(",");      aql.newLine();

		}

		if (!impair) {//in case of odd number of sub-expressions -> add an empty type
			aql.write("   'Null' as type"+pos);aql.write(",");aql.newLine();
			pos++;
		}       

		// Pads concept and type columns up to slot 6 so that output views share one column layout
		// for the union all view; nothing is padded once six slots are used.
		for  (int i=pos;i<7;i++){
			aql.write("   'Null' as concept"+i+", 'Null' as type"+i+",");aql.newLine();
		}   	    

		aql.write("   X.pattern_val as pattern_val,");
		aql.newLine();
		aql.write("   '"+output.getNum()+"' as outputRank,");
		aql.newLine();
		aql.write("   '"+this.getAqlName(lang)+"' as patternName,");
		aql.newLine();
		aql.write("   '"+this.getPatternSetName()+"' as patternSetName");
		aql.newLine();
		aql.write("from "+this.getAqlName(lang)+" X");
		aql.newLine();
		aql.write("consolidate on X.pattern_val;");
		aql.newLine();
		aql.newLine();
	}

	private Map<String,String> getConceptAndGroupMapping(TlaOutput output) 
			throws IOException{
		Map<String,String> lTlaGroupIdToConcepts = new HashMap<String,String> ();
		ArrayList<String> ltlagrpids = getTlaGroupIdsFromTlaOutput(output.getValue());
		int pos=1;
		for (String tlagrpid : ltlagrpids) { 
			// parseInt normalizes ids such as "01" to "1"; a group referenced twice keeps the
			// column of its last reference.
			String tlagroupid = Integer.toString(Integer.parseInt(tlagrpid));
			String sconcept = "concept"+output.getNum()+"_"+pos;
			lTlaGroupIdToConcepts.put(tlagroupid,sconcept); 
			pos++;
		}
		return lTlaGroupIdToConcepts;
	}

	/**
	 * True when any $n or #n in any output equals num; value and type references are not told
	 * apart.
	 */
	public boolean isUsedInOutput(int num) {
		Pattern pattern = Pattern.compile("\\$[0-9]+|#[0-9]+");
		for (TlaOutput output : this.outputs){ 
			Scanner myScanner = new Scanner(output.getValue());
			for (String s = myScanner.findInLine(pattern); s != null;s = myScanner.findInLine(pattern)) {
				int id = Integer.parseInt(s.substring(1));
				if (id==num) {
					myScanner.close();
					return true;
				}
			}
			myScanner.close();
		}
		return false;
	}

	/**
	 * Names match the views written by generateOutputView: _output_all for a single output,
	 * otherwise one _output<num> per output.
	 */
	public ArrayList<String> getOutputViews(String lang) {
		ArrayList<String> result = new ArrayList<String>();
		for (TlaOutput output : this.outputs){
			if (this.outputs.size()==1) result.add(this.getAqlName(lang)+"_output_all");
			else result.add(this.getAqlName(lang)+"_output"+output.getNum());
		}

		return result;
	}

	/*
	 * Module name: tla_pattern_<lang>_set<patternSetId>_<sanitized pattern name>
	 */
	public String getModuleName(String lang){
		return "tla_pattern_"+
				lang+
				"_set"+getPatternSetid()+
				"_"+ConverterUtil.sanitizeName(getName());
	}
}
