// Stands in for the database's CLOB locator (oracle.sql.CLOB): an in-memory java.sql.Clob with a writable character stream.
package oracle.sql;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class CLOB implements Clob {
    private final StringBuilder text;

    public CLOB() {
        this("");
    }

    public CLOB(String content) {
        text = new StringBuilder(content);
    }

    public long length() throws SQLException {
        return text.length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        if (pos < 1 || pos - 1 > text.length() || length < 0)
            throw new SQLException("invalid position " + pos + " or length " + length);
        return text.substring((int) pos - 1, (int) Math.min(text.length(), pos - 1 + length));
    }

    public Reader getCharacterStream() throws SQLException {
        return new StringReader(text.toString());
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        // Unsupported here, unlike the real CLOB, which returns a Reader over length characters
        // starting at pos.
        throw new SQLFeatureNotSupportedException("getCharacterStream");
    }

    /** A Writer that overwrites from pos (1-based) and extends the CLOB past its end. */
    public Writer setCharacterStream(long pos) throws SQLException {
        if (pos < 1 || pos - 1 > text.length())
            throw new SQLException("invalid position " + pos);
        return new Writer() {
            private int at = (int) pos - 1;

            public void write(char[] c, int off, int len) {
                text.replace(at, Math.min(at + len, text.length()), new String(c, off, len));
                at += len;
            }

            public void flush() {
            }

            public void close() {
            }
        };
    }

    public int setString(long pos, String str) throws SQLException {
        // Both setString overloads throw in this stub, whereas the real CLOB writes the string at
        // pos and returns the number of characters written.
        throw new SQLFeatureNotSupportedException("setString");
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException("setString");
    }

    public void truncate(long len) throws SQLException {
        if (len < 0 || len > text.length())
            throw new SQLException("invalid length " + len);
        text.setLength((int) len);
    }

    public void free() throws SQLException {
    }

    public InputStream getAsciiStream() throws SQLException {
        // ASCII streams and the position searches below all throw here; the real CLOB supports
        // them.
        throw new SQLFeatureNotSupportedException("getAsciiStream");
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("setAsciiStream");
    }

    public long position(String searchstr, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException("position");
    }

    public long position(Clob searchstr, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException("position");
    }
}
