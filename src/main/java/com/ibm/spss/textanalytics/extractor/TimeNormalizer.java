/*
 * Converts a spelled or numeric time expression into hh:mm:ss, adding an a.m. or p.m. suffix only
 * for English. normalize applies the Portuguese rewrites, turns colons into spaces and splits the
 * text into components at spaces and at each change between digit and non-digit characters. It
 * then walks the components, skipping filler words and acting on quarter, half, to/past, noon,
 * midnight and am/pm keywords. Every other component goes through the "Digit" normalizer to fill
 * hour, then minute, then second. A last pass adjusts the hour for "to" forms, for 12 and 24, and
 * for the language's clock convention; no resource file is used.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.ArrayList;
import java.util.List;

public class TimeNormalizer extends NonLingEntityNormalizer {


    public TimeNormalizer(String name, NonLingEntityNormalizers normalizers, SPSSMLRawBean bean) {
        super(name, normalizers, bean);
    }


    /**
     * Only records the language, since there is nothing to load, and always returns 0.
     */
    @Override
    public int initialize(Language language) {
        int ret = 0;
        if (m_bInitialized && m_language == language)
            return 0;

        m_bInitialized = true;
        m_language = language;

        return ret;
    }


    @Override
    String normalize(String sString) throws NonLingNormalizerException {

        // -1 marks a field as unset; an unset minute or second is printed as 00.
        int iHour = -1;
        int iMin = -1;
        int iSec = -1;

        // preprocess
        switch (m_language) {
        // Joins the two-word noon and midnight forms to match the keyword lists, and removes the
        // "e" between "vinte" and a unit, or after a word ending in "ta". For example, "vinte e
        // cinco" becomes "vintecinco", one component, while "sete e meia" and "vinte e meia" keep
        // their hour and half apart.
        case pt:
            sString = sString.replace("meio dia", "meio-dia");
            sString = sString.replace("meia noite", "meia-noite");
            sString = sString.replaceAll("vinte e (?=um|dois|duas|tr[eê]s|quatro|cinco|seis|sete|oito|nove)", "vinte");
            sString = sString.replace("ta e ", "ta");
            break;
        default:
            break;
        }

        DigitNormalizer digitNormalizer = (DigitNormalizer) m_normalizers.getNormalizer("Digit");
        // The return value is ignored here, unlike in PercentNormalizer.
        digitNormalizer.initialize(m_language);

        // Turns "12:30" into "12 30", so the two numbers become separate components.
        sString = sString.replaceAll(":", " ");

        boolean bNumeric = false;
        List<String> lComponents = new ArrayList<String>();

        String sComponent = "";
        // Splits at spaces and at each change between digit and non-digit characters, e.g.
        // "7h30pm" gives "7", "h", "30", "pm"; "12.30" gives "12", ".", "30", while "a.m." stays
        // whole because it contains no digit.
        for (char car : sString.toCharArray()) {
            if (car >= '0' && car <= '9') {
                if (!bNumeric) {
                    if (!sComponent.isEmpty())
                        lComponents.add(sComponent);
                    sComponent = "";
                }

                sComponent += car;
                bNumeric = true;
            }
            else if (car == ' ') {
                if (!sComponent.isEmpty())
                    lComponents.add(sComponent);
                sComponent = "";
                bNumeric = false;
            }
            else {
                if (bNumeric) {
                    if (!sComponent.isEmpty())
                        lComponents.add(sComponent);
                    sComponent = "";
                    bNumeric = false;
                }

                sComponent += car;
            }
        }

        // Flushes the last component, which no space follows.
        if (!sComponent.isEmpty())
            lComponents.add(sComponent);

        int iConvert;
        boolean bPreviousHour = false;
        boolean bAM = false;
        boolean bPM = false;
        for (String sComponent2 : lComponents) {
            sComponent = sComponent2;

            // Filler words are skipped case-insensitively wherever they appear, so "7 horas e
            // meia" is read as 7 and half.
            if (sComponent.equalsIgnoreCase("h") ||
                sComponent.equalsIgnoreCase("o'clock") ||
                sComponent.equalsIgnoreCase("dia") ||
                sComponent.equalsIgnoreCase("e") ||
                sComponent.equalsIgnoreCase("horas") ||
                sComponent.equalsIgnoreCase("minutos") ||
                sComponent.equalsIgnoreCase("as") ||
                sComponent.equalsIgnoreCase("da") ||
                sComponent.equalsIgnoreCase("et") ||
                sComponent.equalsIgnoreCase("heures") ||
                sComponent.equalsIgnoreCase("minutes") ||
                sComponent.equalsIgnoreCase("de") ||
                sComponent.equalsIgnoreCase("du") ||
                sComponent.equalsIgnoreCase("le") ||
                sComponent.equalsIgnoreCase("und") ||
                sComponent.equalsIgnoreCase("uhr") ||
                sComponent.equalsIgnoreCase("minuten") ||
                sComponent.equalsIgnoreCase("las") ||
                sComponent.equalsIgnoreCase("la") ||
                sComponent.equalsIgnoreCase("en") ||
                sComponent.equalsIgnoreCase("uur"))
                continue;

            /* Minute blocks */
            if (sComponent.equalsIgnoreCase("quarter") ||
                sComponent.equalsIgnoreCase("quarto") ||
                sComponent.equalsIgnoreCase("cuarto") ||
                sComponent.equalsIgnoreCase("quart")) {
                /*
                 * quarter could be either 15 if past, or 45 if to
                 */
                if (bPreviousHour)
                    iMin = 45;
                else
                    iMin = 15;
            }
            else if (sComponent.equalsIgnoreCase("half") ||
                     sComponent.equalsIgnoreCase("meia") ||
                     sComponent.equalsIgnoreCase("media") ||
                     sComponent.equalsIgnoreCase("demi")) {
                // Half always sets 30, whatever word came before it.
                iMin = 30;
            }
            /* to, past */
            else if (sComponent.equalsIgnoreCase("to") ||
                     sComponent.equalsIgnoreCase("para") ||
                     sComponent.equalsIgnoreCase("zu")) {
                // A number read before "to" was a minute count, not an hour. For "20 to 5", 20
                // moves to the minute, the minute becomes 60 - 20 = 40, 5 becomes the hour, and
                // the final decrement gives "04:40:00". For "quarter to 3", the minute is 15 and
                // then 45, and the result is "02:45:00".
                if (iHour != -1) {
                    iMin = iHour;
                    iHour = -1;
                }

                iMin = 60 - iMin;
                bPreviousHour = true;
            }
            else if (sComponent.equalsIgnoreCase("past") ||
                     sComponent.equalsIgnoreCase("nach")) {
                // For "10 past 4", 10 moves from the hour to the minute and 4 becomes the hour,
                // giving "04:10:00".
                if (iHour != -1) {
                    iMin = iHour;
                    iHour = -1;
                }
            }
            else if (sComponent.equalsIgnoreCase("moins") || sComponent.equalsIgnoreCase("menos")) {
                // Only sets the flag, so a following number becomes 60 minus itself and a
                // following quarter becomes 45. For "5 menos 10", the minute is 50 and the hour
                // drops to 4, giving "04:50:00".
                bPreviousHour = true;
            }
            /*
             * noon blocks
             */
            else if (sComponent.equalsIgnoreCase("noon") ||
                     sComponent.equalsIgnoreCase("midday") ||
                     sComponent.equalsIgnoreCase("midi") ||
                     sComponent.equalsIgnoreCase("middag") ||
                     sComponent.equalsIgnoreCase("mittag") ||
                     sComponent.equalsIgnoreCase("mediodía") ||
                     sComponent.equalsIgnoreCase("mediodia") ||
                     sComponent.equalsIgnoreCase("mezzogiorno") ||
                     sComponent.equalsIgnoreCase("meiodia") ||
                     sComponent.equalsIgnoreCase("meio-dia")) {
                // Once the hour is 12, a number read afterwards fills the minute, not the hour.
                iHour = 12;
                bPM = true;
            }
            else if (sComponent.equalsIgnoreCase("midnight") ||
                     sComponent.equalsIgnoreCase("minuit") ||
                     sComponent.equalsIgnoreCase("middernacht") ||
                     sComponent.equalsIgnoreCase("mittnacht") ||
                     sComponent.equalsIgnoreCase("medianoche") ||
                     sComponent.equalsIgnoreCase("mezzanotte") ||
                     sComponent.equalsIgnoreCase("meianoite") ||
                     sComponent.equalsIgnoreCase("meia-noite")) {
                iHour = 12;
                bAM = true;
            }
            /*
             * am, pm
             */
            else if (sComponent.equalsIgnoreCase("am") ||
                     sComponent.equalsIgnoreCase("a.m.") ||
                     sComponent.equalsIgnoreCase("mañana") ||
                     sComponent.equalsIgnoreCase("manana") || /* without ñ */
                     sComponent.equalsIgnoreCase("noche") ||
                     sComponent.equalsIgnoreCase("manha") ||
                     sComponent.equalsIgnoreCase("noite") ||
                     sComponent.equalsIgnoreCase("matin") ||
                     sComponent.equalsIgnoreCase("mat")) {
                // These words only set the a.m. flag; the hour itself is adjusted after the loop.
                bAM = true;
            }

            else if (sComponent.equalsIgnoreCase("pm") ||
                     sComponent.equalsIgnoreCase("p.m.") ||
                     sComponent.equalsIgnoreCase("tarde") ||
                     sComponent.equalsIgnoreCase("soir") ||
                     sComponent.equalsIgnoreCase("l'apres-midi") ||
                     sComponent.equalsIgnoreCase("l'après-midi") ||
                     sComponent.equalsIgnoreCase("l'aprem")) {
                bPM = true;
            }
            else if (sComponent.equalsIgnoreCase(".")) {
                continue;
            }
            else {

                // The first number fills the hour. The second fills the minute, stored as 60 minus
                // the value after to/menos. Each later number overwrites the second.
                sComponent = digitNormalizer.normalize(sComponent);
                iConvert = StringUtil.atoi(sComponent);

                if (iHour == -1) {
                    iHour = iConvert;
                }
                else if (iMin == -1) {
                    if (bPreviousHour)
                        iMin = 60 - iConvert;
                    else
                        iMin = iConvert;
                }
                else {
                    iSec = iConvert;
                }
            }
        }

        // Applies whenever any to/menos word was seen, regardless of the order of the words.
        if (bPreviousHour) {
            /* 1 hour to, is actually the past-hour -- 11:45 */
            iHour--;
        }

        // An exact 12 becomes 00 with an AM flag and stays 12 with a PM flag; both flags are then
        // cleared, so no suffix is added. In English "12:30 am" keeps its hour and suffix; in
        // other languages an a.m. 12 becomes 00.
        if (iHour == 12) {
            // noon or midnight
            if ((iMin == -1 || iMin == 0) && (iSec == -1 || iSec == 0)) {
                if (bAM) {
                    bAM = false;
                    bPM = false;
                    iHour = 0;
                }
                else if (bPM) {
                    bAM = false;
                    bPM = false;
                    iHour = 12;
                }
            }
            else if (bAM && m_language != Language.en) {
                iHour = 0;
            }
        }
        else if (iHour == 24) {
            bAM = false;
            bPM = false;
            iHour = 0;
        }
        else if (iHour <= 24) {
            // English hours 13 to 23 switch to 12-hour form with p.m., even if a.m. was given. For
            // example, "15:20" gives "03:20:00 p.m.".
            if (iHour > 12 && m_language == Language.en) {
                bAM = false;
                bPM = true;
                iHour -= 12;
            }
            else
                // convert p.m. hours to 24-hour form outside English
                if (bPM && iHour < 12 && m_language != Language.en) {
                    // French "7h soir" reads hour 7 with the p.m. flag and yields "19:00:00",
                    // without a suffix.
                    iHour += 12;
                }
        }

        String cTime = "";
        // Hours above 24 are printed without zero padding, e.g. 30 gives "30:00:00".
        if (iHour > 24) {
            cTime =
                String.format("%d:%02d:%02d", iHour, (iMin == -1) ? 0 : iMin,
                              (iSec == -1) ? 0 : iSec);
        }
        else {
            // %02d pads each field, so hour 7 with no minute gives "07:00:00".
            cTime =
                String.format("%02d:%02d:%02d", iHour, (iMin == -1) ? 0 : iMin,
                              (iSec == -1) ? 0 : iSec);
        }

        // Both flags are tested independently, so each set flag adds its own suffix.
        if (m_language == Language.en) {
            if (bAM)
                cTime += " a.m.";
            if (bPM)
                cTime += " p.m.";
        }

        sString = cTime;
        return sString;
    }


    /**
     * No resource lines are used, so each line is accepted and ignored.
     */
    @Override
    int manageResourceLine(String sLine) {
        return 0;
    }
}
