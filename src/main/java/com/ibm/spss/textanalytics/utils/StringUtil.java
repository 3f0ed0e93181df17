package com.ibm.spss.textanalytics.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods for manipulating string data
 *
 */
public class StringUtil {

    public static final char ESCAPE_CHAR = '\\';

    /**
     * Puts the separator only between items, so an empty collection gives "" and a single item
     * comes back without a separator.
     */
    public static String join(Collection<String> components, String separator) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String component : components) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(component);
            i++;
        }
        return sb.toString();
    }

    public static String join(Collection<String> components, char separator) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String component : components) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(component);
            i++;
        }
        return sb.toString();
    }

    /**
     * Each item has its own separator chars prefixed with ESCAPE_CHAR, so splitWithEscape with the
     * same separator yields the same item count, with the escape chars still in the items.
     */
    public static String joinWithEscape(Collection<String> components, char separator) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String component : components) {
            // The post-increment skips the separator before the first item only.
            if (i++ > 0) {
                sb.append(separator);
            }
            sb.append(escape(component, separator));
        }
        return sb.toString();
    }

    /**
     * Splits on separators not directly preceded by ESCAPE_CHAR, keeping the escape char in the
     * item. For example, a\,b,c with ',' gives "a\,b" and "c". Null or empty input gives an empty
     * list; otherwise n live separators give n+1 items, empty ones included.
     */
    public static List<String> splitWithEscape(String stringWithSeparators, char separator) {
        List<String> result = new ArrayList<String>();
        if (stringWithSeparators != null && (!stringWithSeparators.isEmpty())) {
            // Starting from 0 means the first char is never treated as escaped.
            char lastChar = 0;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < stringWithSeparators.length(); i++) {
                char c = stringWithSeparators.charAt(i);
                // a separator preceded by the escape char is kept as part of the item
                if (c == separator && lastChar != ESCAPE_CHAR) {
                    result.add(sb.toString());
                    sb = new StringBuilder();
                } else {
                    sb.append(c);
                }
                lastChar = c;
            }
            // The last item is added even when empty, so a trailing separator yields a trailing
            // "".
            result.add(sb.toString());
        }

        return result;
    }

    /**
     * Counts unescaped separators, not items: "a,b,c" gives 2 while splitWithEscape gives 3 items.
     * Null or empty gives 0.
     */
    public static int count(String stringWithSeparators, char separator) {
        if (stringWithSeparators != null && (!stringWithSeparators.isEmpty())) {
            char lastChar = 0;
            int itemCount = 0;
            for (int i = 0; i < stringWithSeparators.length(); i++) {
                char c = stringWithSeparators.charAt(i);
                if (c == separator && lastChar != ESCAPE_CHAR) {
                    itemCount++;
                }
                lastChar = c;
            }
            return itemCount;
        } else {
            return 0;
        }
    }

    /**
     * Existing escape chars are not doubled. A null string throws NullPointerException.
     */
    public static String escape(String string, char charToEscape) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == charToEscape) {
                sb.append(ESCAPE_CHAR);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Any char found in charsToEscape gets one ESCAPE_CHAR in front of it.
     */
    public static String escape(String string, String charsToEscape) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (charsToEscape.indexOf(c) > -1) {
                sb.append(ESCAPE_CHAR);
            }
            sb.append(c);
        }
        return sb.toString();
    }


    public static String join(Collection<String> components) {
        return join(components, " ");
    }

    public static String join(String[] components) {
        return join(components, " ");
    }

    public static String join(String[] components, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(components[i]);
        }
        return sb.toString();
    }

    /**
     * Matches exactly "1" or "true", case-sensitive. Anything else is false, and null throws
     * NullPointerException.
     */
    public static boolean isTrue(String bString) {
        return bString.equals("1") || bString.equals("true");
    }

    /**
     * Null or empty gives null rather than false. Only "1", "true", "0" and "false" are accepted,
     * case-sensitive; any other value throws.
     */
    public static Boolean getBoolean(String bString) throws Exception {
        if (bString == null || bString.isEmpty()) {
            return null;
        }
        if (bString.equals("1") || bString.equals("true")) {
            return Boolean.TRUE;
        }
        if (bString.equals("0") || bString.equals("false")) {
            return Boolean.FALSE;
        }
        throw new Exception("Unexpected value for boolean parameter:" + bString);
    }

    /**
     * Pattern.quote keeps regex metacharacters in chars literal inside the class. The match index
     * is relative to the substring, so start is added back: find_first_of("hello", "lo", 3) gives
     * 3. A start past the end throws StringIndexOutOfBoundsException.
     */
    public static int find_first_of(String string, String chars, int start) {
        Pattern p = Pattern.compile("[" + Pattern.quote(chars) + "]");
        Matcher m = p.matcher(string.substring(start));
        if (m.find()) {
            return start + m.start();
        }
        return -1;
    }

    /**
     *
     * Simulates the C++ string method find_first_of e.g. returns the index
     * within the string where any of the characters in the set of chars are
     * found.
     *
     * @param string A string
     * @param chars A list of characters which can appear
     * @return index within the string where any of the characters in the set of
     * chars are found, or -1 if none are found
     *
     */
    public static int find_first_of(String string, String chars) {
        return find_first_of(string, chars, 0);
    }

    /**
     * Same offset rule as find_first_of. For example, ("bigdata", "abcdegi") gives 5, the 't'.
     */
    public static int find_first_not_of(String string, String notOf, int start) {
        Pattern p = Pattern.compile("[^" + Pattern.quote(notOf) + "]");
        Matcher m = p.matcher(string.substring(start));
        if (m.find()) {
            return start + m.start();
        }
        return -1;
    }

    /**
     *
     * Simulates the C++ string method find_first_not_of e.g. returns the index
     * within the string where any of the characters not in the set of chars are
     * found.
     *
     * @param string A string
     * @param notOf A list of excluded characters which can appear
     * @return index within the string where any of the characters not in the
     * set of chars are found, or -1 if none are found
     *
     */
    public static int find_first_not_of(String string, String notOf) {
        return find_first_not_of(string, notOf, 0);
    }

    /**
     * lastIndexOf searches backwards from i inclusive, and the highest hit across all chars wins.
     * An empty set gives -1.
     */
    public static int find_last_of(String string, String lastof, int i) {
        char[] chars = lastof.toCharArray();
        int res = -1;
        for (char c : chars) {
            int pos = string.lastIndexOf(c, i);
            if (pos > res) {
                res = pos;
            }
        }
        return res;
    }

    /**
     * Simulates the C++ string method find_last_of e.g. returns the index
     * within the string of the last occurrence of any of the characters in the
     * set of chars
     *
     * @param string A string
     * @return index within the string where any of the characters in the set of
     * lastof are found, or -1 if none are found
     *
     */
    public static int find_last_of(String string, String lastof) {
        // Passing the length makes the backward search cover the whole string.
        return find_last_of(string, lastof, string.length());
    }

    /**
     * Removes the range [begin, end).
     */
    public static String erase(String string, int begin, int end) {
        return string.substring(0, begin) + string.substring(end);
    }

    /**
     * Keeps only the first begin chars.
     */
    public static String erase(String string, int begin) {
        return string.substring(0, begin);
    }

    public static String stripBackslashes(String string) {
        return stringRemoveChar(string, '\\');
    }

    public static String stringRemoveChar(String string, char charToRemove) {
        StringBuilder sb = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c != charToRemove) {
                sb.append(c);
            }

        }
        return sb.toString();
    }

    /**
     * Each char is quoted, so regex metacharacters such as '.' are removed literally.
     */
    public static String stringRemoveChars(String string, String listofCharsToremove) {
        char[] chars = listofCharsToremove.toCharArray();
        String result = string;
        for (char c : chars) {
            String exp = "";
            exp += c;
            result = result.replaceAll(Pattern.quote(exp), "");
        }
        return result;
    }

    /**
     *
     * Trims leading and trailing blanks from a string and converts inter-word
     * spacing to a single space
     *
     * @param string A string to trim and normalise
     * @return a String with leading and trailing white space trimmed and inner
     * spacing converted to a single space
     *
     */
    public static String trimAndNormaliseSpacing(String string) {
        StringBuilder sb = new StringBuilder();
        for (char c : string.toCharArray()) {
            // Any whitespace (tab, newline) counts. Leading runs are skipped, and every later run
            // collapses to one ' '.
            if (Character.isWhitespace(c)) {
                if (sb.length() == 0) {
                    continue;
                }
                char lastChar = sb.charAt(sb.length() - 1);
                // Every whitespace char ever appended is ' ', so this check catches any run.
                if (Character.isWhitespace(lastChar)) {
                    continue;
                } else {
                    c = ' ';
                }
            }
            sb.append(c);
        }

        // Runs collapse, so at most one trailing space can be left to remove: "  apple \t pie  "
        // becomes "apple pie".
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
            return sb.substring(0, sb.length() - 1).toString();
        }
        return sb.toString();
    }

    /**
     * Prints 5.
     */
    public static void main(String[] args) {
        System.out.println(find_first_not_of("bigdata", "abcdegi"));
    }

    /**
     * Only ASCII digits '0' to '9' count.
     */
    public static boolean containsDigit(String string) {
        for (char c : string.toCharArray()) {
            if (c >= '0' && c <= '9') {
                return true;
            }
        }
        return false;
    }

    /**
     * False for values outside the int range, such as "2147483648", and for null. A leading '+' or
     * '-' is accepted.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }


    /**
     * Counts non-overlapping matches.
     */
    public static int count(String s, Pattern re) {
        Matcher matcher = re.matcher(s);

        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;

    }

    /**
     * Compiles the pattern on every call.
     */
    public static int count(String s, String re) {
        return count(s, Pattern.compile(re));

    }

    /**
     * Reads only the leading ASCII digits: "42abc" gives 42, while "-5", " 5" or "" give 0. More
     * digits than an int can hold make parseInt throw NumberFormatException.
     */
    public static int atoi(String string) {
        String num = "";
        for (char c : string.toCharArray()) {
            if (c >= '0' && c <= '9') {
                num += c;
            } else {
                break;
            }

        }
        if (!num.isEmpty()) {
            return Integer.parseInt(num);
        }
        return 0;
    }

    /**
     * The result is always taken from a: ("page", "pages") gives "page".
     */
    public static String longestCommonPrefix(String a, String b) {
        final int minLength = Math.min(a.length(), b.length());
        for (int i = 0; i < minLength; i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return a.substring(0, i);
            }
        }
        return a.substring(0, minLength);
    }

}
