/*
 * Turns wildcard descriptors into Java regular expressions for matching terms, where a star stands
 * for any run of characters that are neither stars nor whitespace. component2Regex handles a
 * single word by copying characters and replacing each unescaped star. wildCard2Regex walks a
 * multi-word descriptor with a three-state machine (START, IN_WORD, OUT_WORD) and uses lookahead
 * and escaped to classify each star by its neighbours. In the result, words are joined by runs of
 * spaces or hyphens, and a standalone star expands to zero or more extra words.
 */
package com.ibm.spss.textanalytics.utils;

public class WildCardUtils {
    
    static char STAR_ESCAPE_CHAR = '\\';
    
    final static String WORD_CHAR = "[^\\*\\s]"; // any char except star or white space (eg space, tab, newline)
    final static String WORD_CHAR_PLUS = "[^\\*\\s]+";
    /**
     * Expansion of an in-word star; a hyphen is neither a star nor whitespace, so this can also
     * swallow a hyphenated tail, e.g. "69*" matches "69-years".
     */
    final static String WORD_CHAR_STAR = "[^\\*\\s]*";
    final static String WORD_SEP_CHAR = "[ \\-]"; // a space or a hyphen
    final static String WORD_SEP_CHAR_STAR = "[ \\-]*";
    final static String WORD_SEP_CHAR_PLUS = "[ \\-]+";
   
    final static String WORDS = "([^\\*\\s]+[ \\-]*)*"; 
    /**
     * Expansion of a leading standalone star: zero or more words, each followed by separators, so
     * "* page" matches both "page" and "test page".
     */
    final static String LEFT_WORDS = "([^\\*\\s]+[ \\-]+)*"; 
    /**
     * Expansion of a trailing standalone star: zero or more words, each preceded by separators, so
     * "page *" matches both "page" and "page break data".
     */
    final static String RIGHT_WORDS = "([ \\-]+[^\\*\\s]+)*"; 
    
    private enum State { START, IN_WORD, OUT_WORD };
    
    /**
     * True only when a character exists right after index i and equals c, so at the end of the
     * descriptor it returns false.
     */
    private static boolean lookahead(String wcd, int i, char c) {
        int j = i + 1;
        if ((j < wcd.length()) && (wcd.charAt(j) == c) ) {
            return true;
        }
        else return false;
    }
    
    /**
     * Only the single preceding character is checked, so a star counts as escaped whenever a
     * backslash sits directly before it.
     */
    private static boolean escaped(String wcd, int i) {
        int j = i - 1;
        if ((j >= 0) && (wcd.charAt(j) == STAR_ESCAPE_CHAR)) {
            return true;
        }
        else return false;
    }
    
    /**
     * Every character except an unescaped star is copied verbatim, so the backslash in iphone\*s
     * stays in the regex and makes that star literal; anchor wraps the result in ^ and $.
     */
    public static String component2Regex(String component, boolean anchor) {
        StringBuilder sb = new StringBuilder();
        if (anchor)
            sb.append('^');
        
        for (int j=0; j<component.length(); j++) {
            char c = component.charAt(j);
            if (c == '*' && !escaped(component,j)) { // star
                sb.append(WORD_CHAR_STAR);
            }
            else {
                sb.append(c);
            }
        }
        if (anchor)
            sb.append('$');
        return sb.toString();
    }

    /*
     * convert a Wild Card Descriptor to a regular expression
     *
     */
    public static String wildCard2Regex(String wcd) {
        StringBuilder sb = new StringBuilder();
        sb.append('^');
 
        State state = State.START;
                
        boolean lastChar = false;
        
        for (int j=0; j<wcd.length(); j++) {
            // Lets OUT_WORD treat a star on the final character as a trailing word wildcard even
            // when no space follows it.
            lastChar = (j + 1 == wcd.length());
            char c = wcd.charAt(j);
 
            switch (state) { 
                case START:

                    switch (c) {
                        case ' ':
                            continue;   // ignore leading spaces
                        case '*':
                            // A star followed by a space is a whole-word wildcard: LEFT_WORDS
                            // already ends with its own separators, so the state stays START, the
                            // next space is skipped, and the following word gets no extra
                            // separator.
                            if (lookahead(wcd,j,' ')) {    // star followed by whitespace
                                sb.append(LEFT_WORDS);
                            }
                            else if (escaped(wcd,j)) {
                                sb.append(c);
                                state = State.IN_WORD;
                            }
                            else {
                                sb.append(WORD_CHAR_STAR);
                                state = State.IN_WORD;
                            }
                            continue;
                        default:    // word char
                            sb.append(c);
                            state = State.IN_WORD;                           
                   }
                    break;
                    
                case IN_WORD:
                    
                    switch (c) {
                        // The separator is not written here but only when the next word arrives in
                        // OUT_WORD, so trailing spaces add nothing to the regex.
                        case ' ':   // end of current word
                            state = State.OUT_WORD;
                            continue;
                        case '*':   // star
                            if (escaped(wcd,j)) {
                                sb.append(c);
                            }
                            else {
                                sb.append(WORD_CHAR_STAR);
                                // Letters that follow an in-word star stay in the same word.
                                state = State.IN_WORD;
                            }
                            continue;
                        default:    // word char
                            sb.append(c);
                    }
                    break;

                case OUT_WORD:
                    
                    switch (c) {
                        case ' ':
                            continue;
                        case '*':
                            // The state stays OUT_WORD after RIGHT_WORDS, so a later word still
                            // gets WORD_SEP_CHAR_PLUS; e.g. "page * data" yields ^page([
                            // \-]+[^\*\s]+)*[ \-]+data$.
                            if (lastChar || lookahead(wcd,j,' ')) {  // star followed by white space or last star
                                sb.append(RIGHT_WORDS);
                                break;
                            }
                            // star followed by word char eg abc *def
                            sb.append(WORD_SEP_CHAR_PLUS);    
                            sb.append(WORD_CHAR_STAR);  // zero or more word chars for star
                            state = State.IN_WORD;                            
                            break;

                        default:    // word char
                            // A new word after spaces is joined by one or more spaces or hyphens,
                            // so "page break" also matches "page-break".
                            sb.append(WORD_SEP_CHAR_PLUS);
                            sb.append(c);                           
                            state = State.IN_WORD;
                    }
                    break;
                    
            }
        }
        
        sb.append('$');
        return sb.toString();

    }
    
    
    /**
     * For each test descriptor, prints the terms whose whole text matches the generated regex, so
     * the star rules can be checked by eye.
     */
    public static void main(String[] args) {
        final String[] terms    = {"pages","page","stoppage","stoppages",
                                    "test page","test pages","work stoppage","work stoppages",
                                    "test front page", "test front pages",
                                    "page data","page breaks","page break data",
                                    "pages break", "pages break data",
                                    "test page break data", "test pages break data",
                                    "stoppage loss","stoppages losses",
                                    "stoppage data","stoppages data","test stoppages data"
        };

        final String[] testDescriptors = {
                                            "page*","page* break*","page *","page * data",
                                            "* *page * data",
                                            "page* *","page* * data",
                                            "* page","* front page","*page","* *page ",
                                            "*page*","*page *","* page*","* page *",
                                           "* *page *", "* *page*","* page* *","*page* *",
                                           "* *page* *"};
        
        for(int i=0; i < testDescriptors.length; i++) {
           String regex = wildCard2Regex(testDescriptors[i]);
           System.out.println(testDescriptors[i] + ":\t");
           for(int j=0; j<terms.length; j++) {
                String term = terms[j];
                if(term.matches(regex)) 
                    System.out.print(term+", ");
           }
           System.out.println();
           System.out.println();
        }
    }
       

}
