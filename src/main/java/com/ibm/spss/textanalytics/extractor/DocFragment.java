/*
 * Holds one document's marked-up text with its number and id. It builds a tag-free prefix of that
 * text on first use and keeps it until the text changes.
 */
package com.ibm.spss.textanalytics.extractor;

public class DocFragment {

    private String textWithTags;
    private String tagFreeTextPrefix;
    private int docNum = -1;
    private String docId = "";
    private int maxPrefixLength = 40;

    public DocFragment(String textWithTags, int docNum, String docId) {
        super();
        this.docNum = docNum;
        this.docId = docId;
        this.textWithTags = textWithTags;
    }

    public int getDocNum() {
        return docNum;
    }

    public void setDocNum(int docNum) {
        this.docNum = docNum;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setTagFreeTextPrefix(String tagFreeTextPrefix) {
        this.tagFreeTextPrefix = tagFreeTextPrefix;
    }

    public String getTextWithTags() {
        return textWithTags;
    }

    public void setTextWithTags(String text) {
        this.textWithTags = text;
        this.tagFreeTextPrefix = null;
    }


    /**
     * Computed on first use and cached. setTextWithTags clears the cache, and setTagFreeTextPrefix
     * can set the value directly.
     */
    public String getTagFreeTextPrefix() {
        if (tagFreeTextPrefix == null)
            tagFreeTextPrefix = stripTags(this.textWithTags, maxPrefixLength);
        return tagFreeTextPrefix;
    }

    public int getMaxPrefixLength() {
        return maxPrefixLength;
    }

    public void setMaxPrefixLength(int maxPrefixLength) {
        // A prefix that is already cached is rebuilt at the new length; one not yet computed stays
        // null.
        if (maxPrefixLength != this.maxPrefixLength && this.tagFreeTextPrefix != null)
            this.tagFreeTextPrefix = stripTags(this.textWithTags, maxPrefixLength);
        this.maxPrefixLength = maxPrefixLength;
    }

    /**
     * Skips from each '<' through the next '>', or to the end if no '>' follows. The length is
     * checked before each append, so up to maxStrippedLength + 1 characters are kept: "<b>Hi</b>
     * there" with 3 gives "Hi t".
     */
    public static String stripTags(String s, int maxStrippedLength) {
        StringBuilder sb = new StringBuilder();
        char c;
        int j;
        for (int i = 0; i < s.length() && sb.length() <= maxStrippedLength; i++) {
            c = s.charAt(i);
            if (c == '<') {
                // ok we hit a tag so skip ahead to end of tag
                for (j = i + 1; j < s.length() && s.charAt(j) != '>'; j++) {
                }
                i = j;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
