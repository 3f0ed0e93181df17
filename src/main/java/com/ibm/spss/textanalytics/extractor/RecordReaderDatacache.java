/*
 * Reads records from the cache table of an SQLite database. init loads the driver, opens the
 * connection, stores the row count and leaves a result cursor over the data column. Each
 * getNextRecord advances that cursor. When the value names an existing file, it returns the file's
 * bytes decoded as UTF-8 with the path as the first Record argument; otherwise it returns the
 * value itself with an empty first argument.
 */
package com.ibm.spss.textanalytics.extractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class RecordReaderDatacache implements RecordReader {

    private ResultSet rs;
    private int nbRecords = 0;

    @Override
    public void init(String path, String encoding) {
        try {
            // Loading the driver class by name lets DriverManager resolve the jdbc:sqlite URL on
            // the next line.
            Class.forName("SQLite.JDBCDriver");
            Connection conn = DriverManager.getConnection("jdbc:sqlite:" + path);
            Statement stat = conn.createStatement();
            rs = stat.executeQuery("select count(*) as nbRecords from cache");
            if (rs.next()) {
                // The count is read as a string and parsed; if the query yields no row, nbRecords
                // stays 0.
                nbRecords = Integer.parseInt(rs.getString("nbRecords"));
                rs.close();
            }
            // The second query reuses the same Statement, so the count result set is closed before
            // this cursor replaces it.
            rs = stat.executeQuery("select data from cache");
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getNbRecords() {
        return nbRecords;
    }

    @Override
    public Record getNextRecord() {
        try {
            // null signals both the end of the rows and any SQL or I/O error, which is only
            // printed.
            if (rs.next()) {
                String data = rs.getString("data");
                File f = new File(data);
                if (f.isFile()) {
                    FileInputStream fr = new FileInputStream(data);
                    byte[] buf = new byte[fr.available()];
                    fr.read(buf);
                    fr.close();
                    return new Record(data, new String(buf, "UTF-8"));
                }
                else
                    return new Record("", data);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

}
