/*
 * Reads extracted records from a CSV file one row at a time. initFromCsvFile must be called first
 * to open the parser. Each getNext call then refills and returns the same XtrRecord instance, so a
 * caller that keeps rows must copy them with XtrRecord's copy constructor.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.utils.CSVParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class XtrRecordManager {

	private XtrRecord currentRecord = new XtrRecord();
	private CSVParser csvparser = new CSVParser();

	public XtrRecordManager(){

	}

	public void initFromCsvFile(String path) {
		try {
			csvparser.open(path);
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		} catch (UnsupportedEncodingException e) {
			throw new UncheckedIOException(e);
		}

	}

	public XtrRecord getNext() {
		try {
			List<String> fieldsList = csvparser.next();
			// End of input closes the parser and returns null, which ends iteration.
			if(fieldsList == null) {
				csvparser.close();
				return null;
			}
			String [] fields = fieldsList.toArray(new String[fieldsList.size()]);
			if(fields.length >= 8){
				currentRecord.init(fields[0],fields[1],fields[2],fields[3],fields[4],fields[5],fields[6],fields.length == 8 ? fields[7] : "0");
				if(fields.length == 9){
					currentRecord.setKey(fields[8]);
				}
			}
			else{
				// A row with fewer than 8 fields yields a placeholder record with offsets -1
				// rather than ending the loop.
				currentRecord.init("","-1","-1", "","0","","","0");
			}
			
			return currentRecord;
		} catch (IOException e) {
			e.printStackTrace();
			// A read error ends the input, as at end of file.
			return null;
		}
	}

}
