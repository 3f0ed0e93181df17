/*
 * Treats each line of a text file, decoded with the given encoding, as one record with an empty
 * first Record argument.
 */
package com.ibm.spss.textanalytics.extractor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class RecordReaderTextFile implements RecordReader {

    BufferedReader br = null;
    
    @Override
    public void init(String filename, String encoding) {
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filename),encoding));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public Record getNextRecord() {
        try {
            String nextLine;
            // readLine strips the line terminator; null means end of file, and a read error also
            // yields null after printing.
            if ((nextLine = br.readLine()) != null) {
                return (new Record("", nextLine));
            }
            else
                return null;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getNbRecords() {
        // Returns 0 because lines are not counted ahead of reading.
        return 0;
    }
}
