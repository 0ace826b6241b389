// Stands in for the database's BLOB locator (oracle.sql.BLOB): an in-memory, growable java.sql.Blob.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

public class BLOB implements Blob {
    public static final int DURATION_SESSION = 10;

    private byte[] data;
    private int size;

    public BLOB() {
        this(new byte[0]);
    }

    public BLOB(byte[] content) {
        data = content.clone();
        size = content.length;
    }

    /** A new empty temporary LOB; the stand-in keeps every LOB in memory, so the arguments change nothing. */
    public static BLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        return new BLOB();
    }

    public static void freeTemporary(BLOB blob) throws SQLException {
        blob.free();
    }

    public int getChunkSize() throws SQLException {
        // Fixed at 8192 here, whereas the real BLOB reports the chunk size of the LOB's storage
        // from the database.
        return 8192;
    }

    public long length() throws SQLException {
        check();
        return size;
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        check();
        if (pos < 1 || length < 0)
            throw new SQLException("invalid position " + pos + " or length " + length);
        int from = (int) Math.min(pos - 1, size);
        return Arrays.copyOfRange(data, from, Math.min(from + length, size));
    }

    public InputStream getBinaryStream() throws SQLException {
        return getBinaryStream(1, size);
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return new ByteArrayInputStream(getBytes(pos, (int) Math.min(length, Integer.MAX_VALUE)));
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    /** Writes at pos (1-based); writing at or past the end grows the LOB, a gap is zero-filled. */
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        check();
        if (pos < 1 || pos - 1 + len > Integer.MAX_VALUE - 8)
            throw new SQLException("invalid position " + pos);
        int end = (int) (pos - 1) + len;
        if (end > data.length)
            data = Arrays.copyOf(data, Math.max(end, data.length * 2));
        System.arraycopy(bytes, offset, data, (int) (pos - 1), len);
        size = Math.max(size, end);
        return len;
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        // Throws in this stub, while the real BLOB returns a stream that writes into the LOB from
        // pos.
        throw new SQLFeatureNotSupportedException("setBinaryStream");
    }

    public void truncate(long len) throws SQLException {
        check();
        if (len < 0 || len > size)
            throw new SQLException("invalid length " + len);
        Arrays.fill(data, (int) len, size, (byte) 0);
        size = (int) len;
    }

    public void free() throws SQLException {
        data = null;
    }

    public long position(byte[] pattern, long start) throws SQLException {
        // Pattern search is unsupported here; the real BLOB returns the 1-based offset where the
        // pattern starts, or -1 if it is absent.
        throw new SQLFeatureNotSupportedException("position");
    }

    public long position(Blob pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException("position");
    }

    private void check() throws SQLException {
        if (data == null)
            throw new SQLException("the LOB has been freed");
    }
}
