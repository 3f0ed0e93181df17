/*
 * Wraps every token group that scored above zero in a span of class "hit" when a Lucene
 * highlighter formats text, and strips those tags out again on request. TAG_PATTERN captures the
 * text between a start and end tag, matching lazily so neighbouring hits stay separate.
 */
package com.ibm.spss.textanalytics.tla;

import java.util.regex.Pattern;

import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.TokenGroup;

public class TLAHighlightFormatter implements Formatter {

    public static final String START_TAG = "<span class=\"hit\">";
    public static final String END_TAG = "</span>";
    public static int START_TAG_LENGTH = START_TAG.length();
    public static int END_TAG_LENGTH = END_TAG.length();
    public static final Pattern TAG_PATTERN = Pattern.compile(START_TAG + "(.+?)" + END_TAG);


    @Override
    public String highlightTerm(String originalText, TokenGroup tokenGroup) {
        StringBuffer returnBuffer = new StringBuffer();

        // A score of zero means no query term matched this group, so its text passes through
        // untagged.
        if (tokenGroup.getTotalScore() > 0) {
            returnBuffer.append(START_TAG);
        }

        returnBuffer.append(originalText);

        if (tokenGroup.getTotalScore() > 0) {
            returnBuffer.append(END_TAG);
        }

        return returnBuffer.toString();
    }

    public static String stripTags(String textWithTags) {
        // Removes every start and end tag but keeps the text between them, so "a <span
        // class="hit">b</span>" becomes "a b".
        return textWithTags.replaceAll(START_TAG + "|" + END_TAG, "");
    }
}
