// Stands in for the database's BFILE locator (oracle.sql.BFILE): a read-only file outside the database.
package oracle.sql;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

public class BFILE {
    private final File file;
    private RandomAccessFile raf;

    /**
     * Wraps a local java.io.File, whereas the real BFILE is a locator obtained from the database
     * through a connection and names a directory object and file.
     */
    public BFILE(File file) {
        this.file = file;
    }

    public void openFile() throws SQLException {
        if (raf != null)
            throw new SQLException("file is already open: " + file);
        try {
            raf = new RandomAccessFile(file, "r");
        } catch (IOException e) {
            throw new SQLException("cannot open file " + file, e);
        }
    }

    public void closeFile() throws SQLException {
        try {
            if (raf != null)
                raf.close();
        } catch (IOException e) {
            throw new SQLException(e);
        } finally {
            raf = null;
        }
    }

    public long length() throws SQLException {
        try {
            return open().length();
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /** Up to length bytes from pos (1-based); fewer at the end of the file. */
    public byte[] getBytes(long pos, int length) throws SQLException {
        if (pos < 1 || length < 0)
            throw new SQLException("invalid position " + pos + " or length " + length);
        try {
            RandomAccessFile f = open();
            byte[] b = new byte[(int) Math.max(0, Math.min(length, f.length() - (pos - 1)))];
            f.seek(pos - 1);
            f.readFully(b);
            return b;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    private RandomAccessFile open() throws SQLException {
        if (raf == null)
            throw new SQLException("file is not open: " + file);
        return raf;
    }
}
