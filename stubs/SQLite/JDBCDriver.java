/*
 * Stand-in for SQLite.JDBCDriver, the JDBC driver class that RecordReaderDatacache loads by name
 * to read a DataCache corpus. No registry serves a package with that class: this stand-in hands
 * on to the served SQLite JDBC driver (org.xerial:sqlite-jdbc), whose loading registers it with
 * DriverManager for jdbc:sqlite: URLs.
 */
package SQLite;

/**
 * Unlike SQLite.JDBCDriver of the SQLite Java wrapper, this class implements no java.sql.Driver;
 * only its static loading of org.sqlite.JDBC has an effect.
 */
public class JDBCDriver {

    static {
        try {
            Class.forName("org.sqlite.JDBC");
        }
        catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
