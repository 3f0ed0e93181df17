/*
 * Holds one group of a pattern expression and splits its text into an ordered list of TlaSubExpr
 * pieces. setValue first rewrites redundant range markers, then stores the text through the parent
 * class, then runs initTlaSubExprs. initTlaSubExprs scans the text character by character into two
 * buffers, one for term text and one for syntax such as parentheses, '|', '?', '!' and {min,max}
 * gaps, and flushes each finished piece through addTlaSubExpr. A second pass splits a multi-word
 * term followed by '?' into one piece per word. isOptional and isRepetitive inspect only the last
 * {…} suffix of the stored text.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TlaGroup extends TlaSubExpr {
    private int num = 0;
    /**
     * getAqlViewName returns this passed through ConverterUtil.sanitizeName, or null when it was
     * never set.
     */
    private String aqlViewName = null;

    /**
     * Rebuilt by every initTlaSubExprs call. getTlaSubExprs hands out this list itself, not a
     * copy.
     */
    private ArrayList<TlaSubExpr> lTlaSubExprs = new ArrayList<TlaSubExpr>();

    /**
     * The rewrite must come before super.setValue, because initTlaSubExprs reads the stored value
     * back through getValue(). availableTypes is used only to recognise multi-word $ types.
     */
    @Override
    public void setValue(String svalue, Set<String> availableTypes) {
        svalue = removeOptionalRedundant(svalue);
        super.setValue(svalue, availableTypes);

        initTlaSubExprs(availableTypes);
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getAqlViewName() {
        if (aqlViewName != null) {
            return ConverterUtil.sanitizeName(aqlViewName);
        }

        return aqlViewName;
    }

    public void setAqlViewName(String aqlViewName) {
        this.aqlViewName = aqlViewName;
    }

    public ArrayList<TlaSubExpr> getTlaSubExprs() {
        return lTlaSubExprs;
    }

    /**
     * Each operator flushes termType before syntax, so pieces keep their text order. For example,
     * "(a|b)" gives the pieces "(", "a", "|", "b", ")".
     */
    void initTlaSubExprs(Set<String> availableTypes) {

        lTlaSubExprs = new ArrayList<TlaSubExpr>();

        // An empty value yields no pieces; a value of exactly "-" or "@" yields that single piece.
        if (getValue().length() == 0)
            return;
        if (getValue().compareToIgnoreCase("-") == 0) {
            addTlaSubExpr(getValue());
            return;
        }
        if (getValue().compareToIgnoreCase("@") == 0) {
            addTlaSubExpr("@");
            return;
        }

        StringBuffer syntax = new StringBuffer();
        StringBuffer termType = new StringBuffer();

        // True between '{' and '}', so the digits and comma of a gap such as {0,2} stay in syntax
        // instead of starting a term.
        boolean bWordGap = false;

        for (int i = 0; i < getValue().length(); i++) {
            char ch = getValue().charAt(i);

            switch (ch) {
                case '$': {
                    if (syntax.length() != 0) {
                        addTlaSubExpr(syntax.toString());
                        syntax.delete(0, syntax.length());
                    }
                    // A '$' starts a type reference. The text up to the next space may be the
                    // start of a longer multi-word type.
                    termType.append(ch);
                    break;
                }

                case ' ': {
                    boolean bspaceConsumed = false;

                    if (termType.length() != 0 && termType.charAt(0) == '$') {
                        // Asks TlaMacro for the longest known type starting here. When it is
                        // longer than the buffered text, i is advanced so that the loop's own i++
                        // lands just past the type. For "$my type x" with "$my type" known, at the
                        // space (i=3) i becomes 7, and scanning resumes at i=8, the space before
                        // x.
                        String type = TlaMacro.getLonguestValidType(termType.toString(), i, getValue(), availableTypes);
                        if (type == null)
                            addTlaSubExpr(termType.toString());
                        else {
                            addTlaSubExpr(type);

                            if (type.length() > termType.length()) {
                                i += (type.length() - termType.length() - 1);
                                bspaceConsumed = true;
                            }
                        }

                        termType.delete(0, termType.length());
                    }

                    // When no type consumed the space, a space inside a plain term stays in the
                    // term, so "credit card" is one piece. After a $ reference the buffer was
                    // cleared, so the space goes to syntax.
                    if (!bspaceConsumed) {
                        if (termType.length() != 0)
                            termType.append(' ');
                        else
                            syntax.append(' ');
                    }

                    break;
                }

                case '?': {
                    if (termType.length() != 0) {
                        addTlaSubExpr(termType.toString());
                        termType.delete(0, termType.length());
                    }

                    if (syntax.length() != 0) {
                        addTlaSubExpr(syntax.toString());
                        syntax.delete(0, syntax.length());
                    }

                    syntax.append(ch);
                    break;
                }

                case '@': {
                    if (termType.length() != 0) {
                        addTlaSubExpr(termType.toString());
                        termType.delete(0, termType.length());
                    }

                    if (syntax.length() != 0) {
                        addTlaSubExpr(syntax.toString());
                        syntax.delete(0, syntax.length());
                    }

                    // '@' always becomes its own piece and never joins neighbouring syntax.
                    addTlaSubExpr("@");
                    break;
                }

                case '{': {
                    bWordGap = true;
                    syntax.append(ch);
                    break;
                }

                case '}': {
                    syntax.append(ch);
                    bWordGap = false;
                    break;
                }

                case '(': {
                    if (termType.length() != 0) {
                        addTlaSubExpr(termType.toString());
                        termType.delete(0, termType.length());
                    }

                    if (syntax.length() != 0) {
                        addTlaSubExpr(syntax.toString());
                        syntax.delete(0, syntax.length());
                    }

                    syntax.append(ch);
                    break;
                }

                case '|': {
                    if (termType.length() != 0) {
                        addTlaSubExpr(termType.toString());
                        termType.delete(0, termType.length());
                    }

                    if (syntax.length() != 0) {
                        addTlaSubExpr(syntax.toString());
                        syntax.delete(0, syntax.length());
                    }

                    syntax.append(ch);
                    break;
                }

                case ')': {
                    if (termType.length() != 0) {
                        addTlaSubExpr(termType.toString());
                        termType.delete(0, termType.length());
                    }

                    if (syntax.length() != 0) {
                        addTlaSubExpr(syntax.toString());
                        syntax.delete(0, syntax.length());
                    }

                    syntax.append(ch);
                    break;
                }
                // '!' is appended without flushing, so "(!" stays one syntax piece.
                case '!': {
                    syntax.append(ch);
                    break;
                }

                default: {
                    // Outside a gap, a term character ends any pending syntax piece; inside a gap
                    // it is part of the gap text.
                    if (bWordGap) {
                        syntax.append(ch);
                    }
                    else {
                        if (syntax.length() != 0) {
                            addTlaSubExpr(syntax.toString());
                            syntax.delete(0, syntax.length());
                        }

                        termType.append(ch);
                    }

                    break;
                }
            }
        }

        if (termType.length() != 0)
            addTlaSubExpr(termType.toString());

        if (syntax.length() != 0)
            addTlaSubExpr(syntax.toString());

        // split a multi-word term followed by '?' into one sub-expression per token
        ArrayList<TlaSubExpr> tlaSubExpr2 = new ArrayList<TlaSubExpr>();
        String word = "";
        // A multi-word term for which isWord() holds is kept in word until the next piece decides
        // what happens to it. A following "?" splits it on spaces, so "credit card", "?" becomes
        // "credit", "card", "?". Any other piece, or a later multi-word term, emits it whole
        // first.
        for (TlaSubExpr subexpr : lTlaSubExprs) {

            if (subexpr.isWord() && subexpr.getValue().contains(" ")) {
                if (!word.isEmpty()) {
                    TlaSubExpr nsubExpr = new TlaSubExpr();
                    nsubExpr.setValue(word, null);
                    tlaSubExpr2.add(nsubExpr);
                }
                word = subexpr.getValue();
                continue;
            }
            else if (!word.isEmpty() && subexpr.getValue().equalsIgnoreCase("?")) {
                String[] ltoken = word.split(" ");
                for (String token : ltoken) {
                    TlaSubExpr nsubExpr = new TlaSubExpr();
                    nsubExpr.setValue(token, null);
                    tlaSubExpr2.add(nsubExpr);
                }

                word = "";
            }
            else if (!word.isEmpty()) {
                TlaSubExpr nsubExpr = new TlaSubExpr();
                nsubExpr.setValue(word, null);
                tlaSubExpr2.add(nsubExpr);

                word = "";
            }

            tlaSubExpr2.add(subexpr);
        }

        // A multi-word term at the end of the list is emitted unsplit.
        if (!word.isEmpty()) {
            TlaSubExpr nsubExpr = new TlaSubExpr();
            nsubExpr.setValue(word, null);
            tlaSubExpr2.add(nsubExpr);
        }

        // Refills the same list object rather than assigning tlaSubExpr2 to the field.
        lTlaSubExprs.clear();
        lTlaSubExprs.addAll(tlaSubExpr2);
    }

    /**
     * Adds the trimmed text, then a separate " " piece when the text ended with a space, so word
     * separators survive as pieces of their own. "bank " gives "bank" and " ", while a lone " "
     * gives just " ".
     */
    private void addTlaSubExpr(String svalue) {
        if (!svalue.equalsIgnoreCase(" ")) {
            TlaSubExpr subExpr = new TlaSubExpr();
            subExpr.setValue(svalue.trim(), null);
            lTlaSubExprs.add(subExpr);
        }

        if (svalue.endsWith(" ")) {
            TlaSubExpr subExpr = new TlaSubExpr();
            subExpr.setValue(" ", null);
            lTlaSubExprs.add(subExpr);
        }
    }

    /**
     * Looks only at the text from the last '{'. "$x{0,2}" leaves "{0,2}", whose second character
     * is '0', so it is optional. "{1,3}" is not optional, and a value with no '{' never is.
     */
    public boolean isOptional() {
        if (getValue().lastIndexOf('{') == -1)
            return false;

        String ends = getValue().substring(getValue().lastIndexOf('{'));

        return (ends != null && ends.length() > 2 && ends.charAt(1) == '0');
    }

    public boolean isRepetitive() {
        if (getValue().lastIndexOf('{') == -1)
            return false;

        // The suffix from the last '{' must be exactly {min,max}, and it counts as repetitive only
        // when min < max. So {0,2} is repetitive, while {2,2} and {1,3}x are not. A bound too
        // large for an int makes parseInt throw NumberFormatException.
        Pattern pattern = Pattern.compile("(\\)?)\\{([0-9]+),([0-9]+)\\}");
        Matcher matcher = pattern.matcher(getValue().substring(getValue().lastIndexOf('{')));

        if (matcher.matches()) {
            int minval = Integer.parseInt(matcher.group(2));
            int maxval = Integer.parseInt(matcher.group(3));

            if (minval < maxval) {
                return true;
            }
        }

        return false;
    }

    /**
     * Drops a '?' that follows a {0,n} or {1,n} range and lowers a minimum of 1 to 0.
     * "$mdet{0,2}?" becomes "$mdet{0,2}", and "$mdet{1,3}?" becomes "$mdet{0,3}".
     */
    static private String removeOptionalRedundant(String svalue) {
        return svalue.replaceAll("\\{0,([0-9]+)\\}\\?", "{0,$1}").replaceAll("\\{1,([0-9]+)\\}\\?", "{0,$1}");
    }

    /**
     * Prints the removeOptionalRedundant results for two sample values.
     */
    public static void main(String[] args) {

        String x = removeOptionalRedundant("$mdet{0,2}?");
        String y = removeOptionalRedundant("$mdet{1,3}?");

        System.out.println(x);
        System.out.println(y);
    }

    /**
     * Tests the sanitized name returned by getAqlViewName, not the stored one. An unset name gives
     * false.
     */
    public boolean isRepeatableElementUsedInOutput() {

        if (getAqlViewName() != null && getAqlViewName().startsWith("Ptn_Repeatable_")) {
            return true;
        }

        return false;
    }
}
