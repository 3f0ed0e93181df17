package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Normalize strings containing a respected date as defined in m_mapMonths.
 */
public class DateNormalizer extends NonLingEntityNormalizer {
	
	boolean m_bEuropeanFormat; //true if european format, false if US

	/**
	 * Reverse order puts a key before any shorter key that is its prefix, so the prefix match
	 * below picks the longest such key first.
	 */
	Map<String, Integer> m_mapMonths = new TreeMap<String, Integer>(Collections.reverseOrder()); //String are reverse sorted
	String m_lMonths[] = new String[12];
	
	class DateField {
		public String sValue;
		public int lValue;
		public boolean bAnalyzed;
	}

	public DateNormalizer(String sName, NonLingEntityNormalizers normalizers, SPSSMLRawBean bean) {
		super(sName, normalizers, bean);
	}

	@Override
	public int initialize(Language language) {
		int ret = 0;
		
		if (m_bInitialized && (m_language == language))// no need for reinit
			return 0;
		if ((ret = loadResource(language, m_sName)) < 0)
			return ret;
		m_bInitialized = true;
		m_language = language;
		return ret;
	}
	
	/**
	 * Normalizes a date string into a numeric or month based form.
	 */
	@Override
	String normalize(String sString) throws NonLingNormalizerException {
		List<DateField> dateFields = new ArrayList<DateField>();

		String sTempString = sString;
		// Connector words are dropped so the remaining fields are only day, month and year.
		sTempString = sTempString.replace("of", "");
		sTempString = sTempString.replace("de ", "");

		int nbAnalyzed = 0;
		int iMonth = 0, iDay = 0, iYear = -1;
		DateField dateField = new DateField();
		int pos_begin = 0, pos_end = -1;
		int pos_numeric;
		boolean bYear = false;

		// Skipped for purely numeric strings, so dotted dates such as 12.03.2009 keep their dots
		// as delimiters.
		if (StringUtil.find_first_not_of(sTempString, "0123456789.", pos_begin) != -1) { //non digit in string
			//erase dots used as thousands separators (digit before, three digits after)
			while ((pos_end = sTempString.indexOf(".", pos_begin)) != -1) {	
				// A dot after a digit and before three digits is a thousands separator, e.g. Jan
				// 1.999 becomes Jan 1999.
				if ((pos_end == 0 || Character.isDigit(sTempString.charAt(pos_end - 1)))
						&& ( pos_end == sTempString.length() - 4 ||
								(pos_end + 3 < sTempString.length() && Character.isDigit(sTempString.charAt(pos_end + 1)) && Character.isDigit(sTempString.charAt(pos_end + 2)) && Character.isDigit(sTempString.charAt(pos_end + 3)))))
					sTempString = StringUtil.erase(sTempString, pos_end, pos_end + 1);
				pos_begin = pos_end + 1;
			}
		}
		pos_begin = 0;//restart at beginning of the date
		String delimiters = " ./-,";
		/* Loop is used to process each date section separated by delimiters.
		 * Process first majority of string.
		 * Process last section of string (if not processed already by first `majority process´)
		 */
		while ((pos_end = StringUtil.find_first_of(sTempString, delimiters, pos_begin)) != -1) {
			// Consecutive delimiters yield no empty field.
			if (pos_end == pos_begin) {
				pos_begin++;
				continue;
			}
			String sValue = sTempString.substring(pos_begin, pos_end);
			pos_numeric = StringUtil.find_first_of(sValue, "0123456789.");
			dateField = new DateField();
			// A field starting with letters then digits, e.g. Jan12, is split; the digits are
			// rescanned from their position.
			if (pos_numeric != 0 && pos_numeric != -1) {
				//we save first chars in a group
				dateField.sValue = sValue.substring(0, pos_numeric);
				dateField.lValue = 0;
				dateField.bAnalyzed = false;
				dateFields.add(dateField);
				pos_begin += pos_numeric;
				continue; //TODO no need to continue here ? See last section of string process.
			}
			dateField.sValue = sTempString.substring(pos_begin, pos_end);
			dateField.lValue = 0;
			dateField.bAnalyzed = false;
			dateFields.add(dateField);
			pos_begin = pos_end + 1;
			// A comma marks the final field as the year, as in July 18, 2009.
			if (sTempString.charAt(pos_end) == ',')
				bYear = true;
		}
		//Now process last part of string
		if (pos_begin != sTempString.length()) {
			String sValue = sTempString.substring(pos_begin);
			pos_numeric = StringUtil.find_first_of(sValue, "0123456789.");
			dateField = new DateField();
			if (pos_numeric != 0 && pos_numeric != -1) {
				dateField.sValue = sValue.substring(0, pos_numeric);
				dateField.bAnalyzed = false;
				dateFields.add(dateField);
				pos_begin += pos_numeric;
				dateField = new DateField();
			}
			dateField.sValue = sTempString.substring(pos_begin);
			dateField.lValue = 0;
			if (bYear && (dateField.lValue = StringUtil.atoi(dateField.sValue)) != 0) {
				dateField.bAnalyzed = true;
				nbAnalyzed++;
				iYear = dateField.lValue;
			}
			else {
				dateField.bAnalyzed = false;
			}
			dateFields.add(dateField);
		}
		boolean bYearInLastPosition = false; //True to indicate year has been defined at third(last) position
		//let's analyze first strings
		int pos = 1;
		// pos counts only fields not already analyzed, so pos 3 means the third such field.
		for (DateField itDateField : dateFields) {
			if (itDateField.bAnalyzed)  //yyyy.mm.dd case for instance
				continue;

			itDateField.sValue = itDateField.sValue.replace(".", "");
			// Non-numeric text is matched as a month-name prefix, else converted by the Digit
			// normalizer; a second month name or a failed conversion throws.
			if ((itDateField.lValue = StringUtil.atoi(itDateField.sValue)) == 0) {
				for (String key : m_mapMonths.keySet()) {
					if (!key.toLowerCase().startsWith(itDateField.sValue.toLowerCase()))
						continue;
					itDateField.lValue = m_mapMonths.get(key);
					itDateField.bAnalyzed = true;
					nbAnalyzed++;
					if (iMonth != 0)//multiple month detection, forget it
						throw new NonLingNormalizerException("Time can't be normalized");
					iMonth = m_mapMonths.get(key);
					break;
				}
				if (itDateField.lValue == 0) {
					DigitNormalizer digitNormalizer = (DigitNormalizer) m_normalizers.getNormalizer("Digit");
					if (digitNormalizer.initialize(m_language) >= 0) {
						if ((itDateField.lValue = (int) digitNormalizer.convert(itDateField.sValue, true)) == -1)
							throw new NonLingNormalizerException("Time can't be normalized");
						itDateField.bAnalyzed = true;
						nbAnalyzed++;
						iDay = itDateField.lValue;
					}
				}
			} else //year or day
				if (StringUtil.find_first_not_of(itDateField.sValue, "0123456789") != -1) { //catch year between parenthesis, 2-04-04, etc...
					itDateField.bAnalyzed = true;
					nbAnalyzed++;
					iDay = itDateField.lValue;
				} else if (iYear == -1 && itDateField.lValue > 31){
					itDateField.bAnalyzed = true;
					nbAnalyzed++;
					iYear = itDateField.lValue;
					if (pos == 3)
						bYearInLastPosition = true;
				}
			pos++;
		}

		boolean bCompliant = true;
		if (nbAnalyzed != 0) {
			//Now analyze second strings if compliant with previous ones
			for (DateField itDateField : dateFields) {
				if (itDateField.bAnalyzed)
					continue;
				switch (m_language) {
				case en:
					if (iYear != -1) {
						if (iMonth != 0) {
							if (iDay == 0 && itDateField.lValue <= 31) //eg July 18 <=> eg July 18, 2009.
								iDay = itDateField.lValue;
							else
								bCompliant = false;
						} else if (bYearInLastPosition) { //case date has been identified up to year(mmm-dd-yyyy eg Apr-08-1944).
							//mm-dd-yyyy vs. dd-mm-yyyy
							if (m_bEuropeanFormat) {
								if (iDay == 0 && itDateField.lValue <= 31) //dd-mm-yyyy
									iDay = itDateField.lValue;
								else if (iMonth == 0) { //mm-dd-yyyy
									if (itDateField.lValue <= 12)
										iMonth = itDateField.lValue;
									else {
										// European format with a value above 12: the day found
										// earlier becomes the month, e.g. 05-18-1944 gives month
										// 5, day 18.
										iMonth = iDay;
										if (itDateField.lValue <= 31)
											iDay = itDateField.lValue;
										else
											bCompliant = false;
									}
								}
							} else { //US
								// US format reads the first value up to 12 as the month, e.g.
								// 05-18-1944; 18-05-1944 still gives day 18, month 5.
								if (iMonth == 0 && itDateField.lValue <= 12) //mm-dd-yyyy
									iMonth = itDateField.lValue;
								else if (iDay == 0) { //dd-mm-yyyy
									if (itDateField.lValue <= 31)
										iDay = itDateField.lValue;
									else
										bCompliant = false;
								}
							}
						} else if (itDateField.lValue <= 12) //wrong date that is unlikely, should be dd-yyyy
							iMonth = itDateField.lValue;
						else { //same as above atm
							if (iDay == 0 && itDateField.lValue <= 31)
								iDay = itDateField.lValue;
						}
					}
					else
						iYear = itDateField.lValue;
					break;
				//TODO: perform a more efficient approach for other locales
				default:
					// Other languages fill day, then month (up to 12), then year, in field order.
					if (iDay != 0) {
						if (iMonth != 0) {
							if (iYear == -1)
								iYear = itDateField.lValue;
						}
						else if (itDateField.lValue <= 12)
							iMonth = itDateField.lValue;
						else
							bCompliant = false;
					} else
						if (itDateField.lValue <= 31) //eg June 16
							iDay = itDateField.lValue;
						else
							bCompliant = false;
					break;
				}
			}
		
			if (bCompliant) {
				//format the normalized date
				String date;
				switch (m_language) {
				case en:
					// English writes year/month/day, e.g. 2009/07/18; a year below 100 is
					// zero-padded; without a year the month name is used, as in July 18.
					if (iDay != 0 && iMonth != 0) {
						if (iYear >= 100)
							date = String.format("%d/%02d/%02d", iYear, iMonth, iDay);
						else if (iYear >= 0)
							date = String.format("%02d/%02d/%02d", iYear, iMonth, iDay);
						else
							date = String.format("%s %02d", m_lMonths[iMonth - 1], iDay);
						sString = date;
					} else if (iMonth != 0) {
						if (iYear >= 100)
							date = String.format("%s %d", m_lMonths[iMonth - 1], iYear);
						else if (iYear >= 0)
							date = String.format("%s %02d", m_lMonths[iMonth - 1], iYear);
						else
							date = String.format("%s", m_lMonths[iMonth - 1]);
						sString = date;
					}
					break;
				//TODO: perform a more efficient approach for other locales
				default:
					// Other languages write day/month/year.
					if (iDay != 0 && iMonth != 0) {
						if (iYear >= 100)
							date = String.format("%02d/%02d/%02d", iDay, iMonth, iYear);
						else if (iYear >= 0)
							date = String.format("%02d/%02d/%02d", iDay, iMonth, iYear);
						else
							date = String.format("%d %s", iDay, m_lMonths[iMonth - 1]);
						sString = date;
					} else if (iMonth != 0) {
						if (iYear >= 100)
							date = String.format("%s %d", m_lMonths[iMonth - 1], iYear);
						else if (iYear >= 0)
							date = String.format("%s %02d", m_lMonths[iMonth - 1], iYear);
						else
							date = String.format("%s", m_lMonths[iMonth - 1]);
						sString = date;
					}
					break;
				}
			}
		} else if (dateFields.size() == 3) //of the form 03/11/12
		{ //TODO: will be used even if not analyzed before?
			String date = String.format("%02d/%02d/%02d", dateFields.get(0).lValue, dateFields.get(1).lValue, dateFields.get(2).lValue);
			sString = date;
		}

		// When the fields do not form a date, the input is returned unchanged.
		return sString;
	}


	/**
	 * Parses a line of the date resources.
	 * Expected format is: 1:January:Jan
	 */
	int manageResourceLine(String sLine) {
		// A format line sets the European flag unless it names US. A month line stores fields[1]
		// as the display name and maps every name to the month, e.g. 1:January:Jan maps January
		// and Jan to 1.
		String[] fields = sLine.split(":");
		if (fields[0].equalsIgnoreCase("format")) { /* Must be the `format´ field */
			if (fields[1].equalsIgnoreCase("US")) // "US"(=mm-dd-yyyy date format assumed)
				m_bEuropeanFormat = false;
			else
				m_bEuropeanFormat = true;
			return 0;
		}

		int value = StringUtil.atoi(fields[0]); /* First field is number(month) */
		if (value < 1 || value > 12)
			return 0; //only months 1 to 12 are considered
		m_lMonths[value - 1] = fields[1];
		m_mapMonths.put(fields[1], value);
		for (int i=2; i < fields.length ; i++)
			m_mapMonths.put(fields[i], value);
		
		return 0;
	}

}
