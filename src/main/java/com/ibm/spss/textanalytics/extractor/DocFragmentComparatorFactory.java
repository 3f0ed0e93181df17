/*
 * Builds comparators that order document fragments by their tag-free text prefix or by document
 * id. Each order can run ascending or reversed, and the Collator follows the language's locale.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.Language;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class DocFragmentComparatorFactory {

    private DocTextSort sortOn = DocTextSort.AtoZ;

    public static Comparator<DocFragment> getComparator(DocTextSort sortOn, Language lang) {
        Collator collator = Collator.getInstance(Language.getLocale(lang));

        // Any other sort value falls back to ascending text order.
        switch (sortOn) {
        case AtoZ:
            return new AtoZ(collator);
        case ZtoA:
            return Collections.reverseOrder(new AtoZ(collator));
        case userID_AtoZ:
            return new UserID_AtoZ(collator);
        case userID_ZtoA:
            return Collections.reverseOrder(new UserID_AtoZ(collator));
        default:
            return new AtoZ(collator);
        }
    }


    public static class AtoZ implements Comparator<DocFragment> {
        protected Collator collator = Collator.getInstance(Locale.US);

        public AtoZ(Collator collator) {
            this.collator = collator;
        }

        public int compare(DocFragment o1, DocFragment o2) {
            // Calling getTagFreeTextPrefix fills each fragment's cached prefix as a side effect of
            // sorting.
            return collator.compare(o1.getTagFreeTextPrefix(), o2.getTagFreeTextPrefix());
        }
    }

    public static class UserID_AtoZ implements Comparator<DocFragment> {
        protected Collator collator = Collator.getInstance(Locale.US);

        public UserID_AtoZ(Collator collator) {
            this.collator = collator;
        }

        public int compare(DocFragment o1, DocFragment o2) {
            return collator.compare(o1.getDocId(), o2.getDocId());
        }
    }
}
