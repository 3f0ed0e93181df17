/*
 * Turns number expressions into plain digit strings. Strings made only of digits, separators,
 * spaces and signs are cleaned directly: manageDotComma settles which dot or comma is decimal,
 * then leading zeros are stripped. Any other text goes to convert, which matches word entries
 * loaded by manageResourceLine into m_dico against the end of the string. Each match is folded
 * into the shared accumulator fields, so a single instance cannot run two conversions at once. A
 * power of ten left in iTempPower is appended by normalize as trailing zeros.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class DigitNormalizer extends NonLingEntityNormalizer {


    private static final Logger log = Logger.getLogger(DigitNormalizer.class);

    /**
     * SUPPRESS and REPLACE have no case in act, so an entry with either action is consumed by
     * convert without changing the value.
     */
    public enum Action {
        NUM, PREFIX, POWPREFIX, SUFFIX, INVERT, SUPPRESS, REPLACE;
    }

    class Litteral {
        public String sString;
        public Action action;
        public long lValue;
    }

    /**
     * Accumulator state, all reset by convert: lTotal is the running value, lMult the multiplier
     * for the next number, lOldPre the last prefix factor, lNewMult a pending prefix or power,
     * lSuffix a value added to the next number, and iTempPower a power emitted as trailing zeros.
     */
    public long lTotal;
    public long lMult;
    public long lOldPre;
    public long lNewMult;
    public long lSuffix;
    public int iTempPower;
    /**
     * Entries are grouped by text length, with keys in descending order, so findLitteral tries
     * longer texts first.
     */
    Map<Integer, List<Litteral>> m_dico = new TreeMap<Integer, List<Litteral>>(Collections.reverseOrder());

    DigitNormalizer(String name, NonLingEntityNormalizers normalizers,
            SPSSMLRawBean bean) {
        super(name, normalizers, bean);

    }

    @Override
    public int initialize(Language language) {
        int ret = 0;

        // The resource is loaded once per language; a negative loadResource result leaves the
        // normalizer uninitialized, so the next call retries.
        if (m_bInitialized && m_language == language)
            return 0;
        if ((ret = loadResource(language, m_sName)) >= 0) {
            m_bInitialized = true;
            m_language = language;
        }

        return ret;
    }

    @Override
    String normalize(String sString) {
        return normalize(sString, false);
    }

    /**
     * Example: "1,000" takes the digit branch and becomes "1000". A single character such as "5"
     * goes to convert, which returns -1 for numeric text, so "5" comes back trimmed.
     */
    public String normalize(String sString, boolean bWithoutAmbiguity) {
        String sLitteral = sString;
        String sNormalizedNumber;
        if (sString.length() > 1
                && StringUtil.find_first_not_of(sString, "0123456789,. +-") == -1) {
            // Spaces and plus signs are dropped and one trailing minus is removed; a leading minus
            // is kept.
            sString = StringUtil.stringRemoveChars(sString, " +");
            if (sString.charAt(sString.length() - 1) == '-')
                sString = StringUtil.erase(sString, sString.length() - 1);

            // normalization of dots and commas
            sString = manageDotComma(sString, bWithoutAmbiguity);

            // suppression of the leading 0

            int pos = 0;
            pos = StringUtil.find_first_not_of(sString, "0");
            // One zero is kept before a separator: "00.5" gives pos 2, stepped back to 1, so "0.5"
            // remains. An all-zero string becomes "0".
            if (pos != 0 && pos != -1) {
                if (sString.charAt(pos) == '.' || sString.charAt(pos) == ',')
                    pos--;
                if (pos != 0) {
                    sString = StringUtil.erase(sString, 0, pos);
                }
            } else if (pos == -1) {
                sString = "0";
            }
            sNormalizedNumber = sString;
        } else {
            // litteral number

            long lValue = convert(sLitteral, bWithoutAmbiguity);

            if (lValue == -1)
                return sString.trim();
            String value = Long.toString(lValue);

            // Trailing zeros for a power seen before any digit, for example "2.5" followed by a
            // powprefix 6 entry leaves 25 with iTempPower 5, giving "2500000".
            for (int ii = 0; ii < iTempPower; ii++)
                value += "0";

            sNormalizedNumber = value;
        }

        sString = "";
        if (sNormalizedNumber == ".")
            sString = "0";
        else
            sString = sNormalizedNumber;
        return sString;
    }

    @Override
    int manageResourceLine(String sLine) {

        // Expects text:action:value, and the text is stored without spaces or a trailing dot. A
        // non-numeric value makes Long.parseLong throw. Returns 0 in every case, so bad lines are
        // only logged.
        String[] elems = sLine.split(":");
        if (elems.length == 3) {
            String str = elems[0];

            String action = elems[1];

            long lValue = Long.parseLong(elems[2].trim());

            String sStr;
            sStr = str;
            sStr = StringUtil.stringRemoveChars(sStr, " ");
            if (sStr.charAt(sStr.length() - 1) == '.')
                sStr = StringUtil.erase(sStr, sStr.length() - 1);
            addLitteral(sStr, action, lValue);
        } else {
            log.warn(
                    "Badly formatted line: " + sLine + " in " + "normalization initialization file: ");
        }

        return 0;
    }

    private int act(Litteral litteral) {
        int ret = 0;
        switch (litteral.action) {
        case NUM:
            ret = num(litteral.lValue);
            break;
        case PREFIX:
            ret = prefix(litteral.lValue);
            break;
        case POWPREFIX:
            ret = powprefix(litteral.lValue);
            break;
        case SUFFIX:
            ret = suffix(litteral.lValue);
            break;
        case INVERT:
            ret = invert();
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * A pending power in lNewMult first becomes a multiplier of 10^(lNewMult - iTempPower), so the
     * part already emitted as zeros is not applied twice; gaps over 9 fail. Decimal digits are
     * absorbed by iTempPower when it is larger, otherwise they are divided away with truncation.
     */
    private int num(long lValue, int iDecimal) {
        long val = lValue;
        if (lNewMult != 0) {
            if (lNewMult - iTempPower > 9)
                return -1;
            if (prefix(power(10, (int) (lNewMult - iTempPower))) < -1) {
                return -1;
            }
        }
        if (lSuffix != 0) {
            val += lSuffix;
            lSuffix = 0;
        }

        if (iTempPower > iDecimal) {
            iTempPower -= iDecimal;
            iDecimal = 0;
        }
        long lAdd = ((val * lMult) / power(10, iDecimal));
        if (Long.MAX_VALUE - lAdd < lTotal)
            return -1;
        // English multiplies when the new part is no larger than the total: with "hundred" as num
        // 100, "fivehundred" gives 100, then 5 * 100 = 500.
        if (lAdd > lTotal || m_language != Language.en)
            lTotal += lAdd;
        else
            lTotal *= lAdd;
        lNewMult = 0;
        return 0;
    }

    private int num(long lValue) {
        return num(lValue, 0);
    }

    private int suffix(long lValue) {
        lSuffix = lValue;
        return 0;
    }

    /**
     * A factor larger than the previous one restarts the multiplier at 1, a smaller one compounds
     * onto it; -1 on overflow.
     */
    private int prefix(long lValue) {
        long pre = lValue;
        if (pre > lOldPre)
            lMult = 1;
        if (Long.MAX_VALUE / lMult < pre) {
            return -1;
        }
        lMult *= pre;
        lOldPre = pre;
        lNewMult = lValue;
        return 0;
    }

    /**
     * A smaller pending power is flushed first with num(1). Before any number is added, the
     * exponent also goes to iTempPower. Otherwise it only scales the next number:
     * "twothousandfive" with thousand as powprefix 3 gives 5, then 2 * 1000, so 2005.
     */
    private int powprefix(long lValue) {
        if (lNewMult != 0 && lNewMult < lValue) {
            num(1);
        }
        if (lTotal == 0) {
            lNewMult += lValue;
            iTempPower += ((int) lValue);
        } else
            lNewMult += lValue;
        return 0;
    }

    private int invert() {
        lTotal *= -1;
        return 0;
    }

    /**
     * Returns the first entry whose text ends sString, longest first, or null.
     */
    private Litteral findLitteral(String sString) {
        for (Integer val : m_dico.keySet()) {
            List<Litteral> lLitterals = m_dico.get(val);
            for (Litteral litteral : lLitterals) {
                int pos;
                if ((pos = sString.lastIndexOf(litteral.sString)) != -1
                        && pos + litteral.sString.length() == sString.length())
                    return litteral;
            }
        }
        return null;
    }

    private void addLitteral(String sString, String sAction, long lValue) {
        Litteral litteral = new Litteral();
        litteral.sString = sString;
        if (sAction.equalsIgnoreCase("num"))
            litteral.action = Action.NUM;
        else if (sAction.equalsIgnoreCase("prefix"))
            litteral.action = Action.PREFIX;
        else if (sAction.equalsIgnoreCase("powprefix"))
            litteral.action = Action.POWPREFIX;
        else if (sAction.equalsIgnoreCase("suffix"))
            litteral.action = Action.SUFFIX;
        else if (sAction.equalsIgnoreCase("invert"))
            litteral.action = Action.INVERT;
        else if (sAction.equalsIgnoreCase("sub"))
            litteral.action = Action.SUPPRESS;
        litteral.lValue = lValue;
        if (!m_dico.containsKey(sString.length())) {
            List<Litteral> lnewLiteral = new ArrayList<Litteral>();
            m_dico.put(sString.length(), lnewLiteral);
        }
        List<Litteral> lLiteral = m_dico.get(sString.length());
        lLiteral.add(litteral);
    }

    /**
     * Two separators of the same kind are grouping and are removed, so "1,234,567" gives
     * "1234567". With different kinds the last one is decimal, so "1.234,50" gives "1234.5". A
     * lone separator with exactly three digits after it is read as grouping only for "000", unless
     * bWithoutAmbiguity makes a comma decimal. Any other lone separator is decimal, so "3,00"
     * gives "3".
     */
    private String manageDotComma(String sNumber, boolean bWithoutAmbiguity) {
        sNumber = sNumber.replaceAll("\\. ", " ");
        int pos1;
        if ((pos1 = StringUtil.find_last_of(sNumber, ",.")) != -1) {
            char car1 = sNumber.charAt(pos1);
            int pos2;
            if (pos1 != 0
                    && ((pos2 = StringUtil.find_last_of(sNumber, ",.", pos1 - 1))) != -1) {
                char car2 = sNumber.charAt(pos2);
                if (car1 == car2) {
                    sNumber = StringUtil.stringRemoveChars(sNumber, ".,");
                } else {
                    switch (car1) {
                    case ',':
                        sNumber = StringUtil.stringRemoveChars(sNumber, ".");
                        sNumber = sNumber.replaceAll(",", ".");
                        break;
                    case '.':
                        sNumber = StringUtil.stringRemoveChars(sNumber, ",");
                        break;
                    default:
                        break;
                    }
                    while (sNumber.charAt(sNumber.length() - 1) == '0') {
                        sNumber = StringUtil.erase(sNumber, sNumber.length() - 1);
                    }
                }
            } else {
                switch (car1) {
                case ',':
                    if (sNumber.length() - pos1 - 1 == 3) {
                        if (bWithoutAmbiguity)
                            sNumber = sNumber.replaceAll(",", ".");
                        else {
                            String sPossibleDecimalPart = sNumber.substring(pos1 + 1);
                            if (sPossibleDecimalPart.equalsIgnoreCase("000"))
                                sNumber = StringUtil.stringRemoveChars(sNumber, ",");
                        }
                    } else {
                        sNumber = sNumber.replaceAll(",", ".");
                        while (sNumber.charAt(sNumber.length() - 1) == '0') {
                            sNumber = StringUtil.erase(sNumber, sNumber.length() - 1);
                        }
                        if (sNumber.charAt(sNumber.length() - 1) == '.')
                            sNumber = StringUtil.erase(sNumber, sNumber.length() - 1);
                    }
                    break;
                case '.':
                    if (sNumber.length() - pos1 - 1 == 3) {
                        String sPossibleDecimalPart = sNumber.substring(pos1 + 1);
                        if (sPossibleDecimalPart.equalsIgnoreCase("000"))
                            sNumber = StringUtil.stringRemoveChars(sNumber, ".");
                    } else {
                        while (sNumber.charAt(sNumber.length() - 1) == '0') {
                            sNumber = StringUtil.erase(sNumber, sNumber.length() - 1);
                        }
                        if (sNumber.charAt(sNumber.length() - 1) == '.')
                            sNumber = StringUtil.erase(sNumber, sNumber.length() - 1);
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // A trailing separator is dropped, and a leading one gets a zero, so ".5" becomes "0.5".
        if (sNumber.length() != 0) {
            if (sNumber.charAt(sNumber.length() - 1) == ','
                    || sNumber.charAt(sNumber.length() - 1) == '.')
                sNumber = StringUtil.erase(sNumber, sNumber.length() - 1);

            if (sNumber.charAt(0) == ',' || sNumber.charAt(0) == '.')
                sNumber = "0" + sNumber;
        }

        return sNumber;
    }

    static long power(long lValue, int iExp) {
        long lResult = 1;
        for (int ii = 0; ii < iExp; ii++)
            lResult *= lValue;
        return lResult;
    }

    /**
     * Returns -1 when the text is purely numeric, empty after cleanup, has an unreadable tail, or
     * overflows. Entries are consumed from the end of the string.
     */
    long convert(String sLitteral, boolean bWithoutAmbiguity) {
        String sTemp = sLitteral;
        sTemp = sTemp.toLowerCase();
        sTemp = manageDotComma(sTemp, bWithoutAmbiguity);

        if (StringUtil.find_first_not_of(sTemp, "0123456789,. +-") == -1)
            return -1;

        // Connector words and then spaces and hyphens are removed, so entries match run-together
        // text.
        sTemp = sTemp.replaceAll(" and ", "");
        sTemp = sTemp.replaceAll(" a ", "");
        sTemp = sTemp.replaceAll(" of ", "");

        // German
        sTemp = sTemp.replaceAll(" und ", "");

        // French
        sTemp = sTemp.replaceAll(" de ", "");
        sTemp = sTemp.replaceAll(" de$", "");
        sTemp = sTemp.replaceAll(" d' ", "");
        sTemp = sTemp.replaceAll(" d'", "");
        sTemp = sTemp.replaceAll(" et ", "");

        // Spanish
        sTemp = sTemp.replaceAll(" y ", "");

        // Portuguese
        sTemp = sTemp.replaceAll(" e ", "");

        // Italian
        sTemp = sTemp.replaceAll(" di ", "");

        // Dutch
        sTemp = sTemp.replaceAll(" en ", "");
        sTemp = sTemp.replaceAll("-en-", "");
        sTemp = sTemp.replaceAll("tweeen", "twee");
        sTemp = sTemp.replaceAll("drieen", "drie");

        sTemp = StringUtil.stringRemoveChars(sTemp, " -");

        if (sTemp.isEmpty())
            return -1;

        lNewMult = 0;
        lSuffix = 0;
        lOldPre = 0;
        lTotal = 0;
        lMult = 1;
        iTempPower = 0;

        Litteral litteral = new Litteral();
        int pos;
        while (true) {
            if ((pos = sTemp.length()) == 0)
                break;
            if ((litteral = findLitteral(sTemp)) != null) {
                if (act(litteral) < 0) {
                    return -1;
                }
                sTemp = StringUtil.erase(sTemp, pos - (litteral.sString.length()));
                continue;
            }

            // With no entry matching, English ordinal endings are cut before the digits are read,
            // so "21st" reads as 21.
            if ((pos = sTemp.length()) >= 2) {
                String sSuffix = sTemp.substring(pos - 2);
                if (sSuffix.equals("st") || sSuffix.equals("nd") || sSuffix.equals("rd") || sSuffix.equals("th")) {
                    sTemp = StringUtil.erase(sTemp, pos - 2);
                    pos = sTemp.length();
                }
            }

            int ii = 0;
            int decimal = 0;
            long lValue = 0;

            // Digits are read right to left. A dot records how many digits follow it, and the
            // digits before it are weighted one place lower: "2.5" gives 5, then decimal 1, then
            // 20, so 25.
            while (pos != 0 && (sTemp.charAt(pos - 1) >= '0' && sTemp.charAt(pos - 1) <= '9'
                    || sTemp.charAt(pos - 1) == '.')) {
                if (sTemp.charAt(pos - 1) == '.')
                    decimal = ii;
                else
                    lValue += (((sTemp.charAt(pos - 1) - 48) * power(10, (decimal != 0 ? ii - 1 : ii))));
                ii++;
                pos--;
            }
            if (lValue == 0)
                return -1;
            if (num(lValue, decimal) < 0) {
                return -1;
            }
            sTemp = StringUtil.erase(sTemp, sTemp.length() - ii);

        }
        // A power with nothing before it counts once: "thousand" as powprefix 3 gives 1 with
        // iTempPower 3, which normalize turns into "1000".
        if (lNewMult != 0)
            num(1);
        return lTotal;
    }

}
