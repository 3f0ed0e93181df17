/*
 * Splits UTF-8 text into records of string fields. It reads one physical line at a time and pulls
 * in further lines while a quoted field is still open. The quote state lives only inside one
 * next() call; the reader is the only state kept between calls, replaced by open and released by
 * close.
 */
package com.ibm.spss.textanalytics.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma-separated values, one record per call to next(). Fields may be quoted with
 * double quotes; inside quotes a doubled quote stands for one quote, and commas and line breaks
 * are part of the field. Input is read as UTF-8.
 */
public class CSVParser {

	private static final String ENCODING = "UTF-8";
	private static final char SEPARATOR = ',';
	private static final char QUOTE = '"';

	private BufferedReader reader = null;

	public CSVParser() {
	}

	/**
	 * Opens a file.
	 * @param path the CSV file
	 */
	public void open(String path) throws FileNotFoundException, UnsupportedEncodingException {
		// Any previously opened input is closed first, so reopening does not leave a reader
		// behind.
		close();
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), ENCODING));
	}

	/**
	 * Opens a stream.
	 * @param in the CSV content
	 */
	public void open(InputStream in) throws UnsupportedEncodingException {
		close();
		reader = new BufferedReader(new InputStreamReader(in, ENCODING));
	}

	/**
	 * @return the fields of the next record, or null at the end of the input
	 * @throws IOException on a read error
	 */
	public List<String> next() throws IOException {
		// Before open, or after close, there is nothing to read and the result is null.
		if (reader == null)
			return null;
		String line = reader.readLine();
		if (line == null)
			return null;
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		// This flag survives the end of a line; it is what makes the loop read on.
		boolean inQuotes = false;
		while (true) {
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (inQuotes) {
					if (c == QUOTE) {
						// A doubled quote inside quotes gives one quote and skips the second:
						// "a""b" yields a"b.
						if (i + 1 < line.length() && line.charAt(i + 1) == QUOTE) {
							field.append(QUOTE);
							i++;
						} else {
							inQuotes = false;
						}
					} else {
						field.append(c);
					}
				} else if (c == QUOTE) {
					inQuotes = true;
				} else if (c == SEPARATOR) {
					fields.add(field.toString());
					field.setLength(0);
				} else {
					field.append(c);
				}
			}
			if (!inQuotes)
				break;
			// a quoted field goes on over the line break
			line = reader.readLine();
			// At the end of input inside an open quote, the text gathered so far is kept as the
			// last field.
			if (line == null)
				break;
			// readLine strips the terminator, so any original line break, including \r\n, becomes
			// a single \n in the field.
			field.append('\n');
		}
		// The last field is always added: an empty line gives one empty field, and "a," gives "a"
		// and "".
		fields.add(field.toString());
		return fields;
	}

	/**
	 * Closes the input; closing twice does nothing.
	 */
	public void close() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				// A close failure is only printed, and the reader is dropped anyway, so the parser
				// can be reopened.
				e.printStackTrace();
			}
			reader = null;
		}
	}
}
