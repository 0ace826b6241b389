/*
 * Exercises the BLOB-backed streams with in-memory BLOBs. It covers ExtBlobOutputStream and
 * BlobInputStream obtained through ImgUtils, with seeks, short reads, end of data and repeated
 * closes. It checks the database message both streams keep when a BLOB call throws SQLException.
 * It also checks OracleSegmentedSeekableStream where its parent stream ends.
 */
package oracle.ord.media.jai.io;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.media.jai.codec.ByteArraySeekableStream;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.ord.media.img.ImgUtils;
import oracle.sql.BLOB;

import org.junit.jupiter.api.Test;

class BlobStreamsTest
{
  /** A BLOB whose reads and writes fail as a broken database connection would. */
  static class FailingBlob extends BLOB
  {
    FailingBlob() { super(new byte[10]); }

    public byte[] getBytes(long pos, int length) throws SQLException { throw new SQLException("ORA-22922 read"); }

    public int setBytes(long pos, byte[] b, int off, int len) throws SQLException { throw new SQLException("ORA-22922 write"); }
  }

  /**
   * Byte i holds (byte) i, so values wrap past 127: index 10 holds 10 and index 250 holds -6.
   */
  private static byte[] bytes(int n)
  {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++)
      b[i] = (byte) i;
    return b;
  }

  @Test
  void outputSeeksBackOverwritesAndTrimsOnClose() throws Exception
  {
    BLOB blob = new BLOB(new byte[100]);
    // The BLOB starts at 100 bytes, more than is written, so the final check shows closing cuts it
    // to the 40 bytes written.
    ExtBlobOutputStream out = ImgUtils.getPrivilegedOutputStream(blob, 16);
    out.write(bytes(40));
    out.seek(2);
    out.write(new byte[] { 'X', 'Y' });
    // Seeking past the end without writing moves the pointer to 60 but leaves the length at 40,
    // and nothing from 40 to 60 is kept.
    out.seek(60);
    assertEquals(40, out.length());
    assertEquals(60, out.getFilePointer());
    // Repeated closes, including one through ImgUtils, must not throw; only a write afterwards
    // does.
    out.close();
    out.close();
    ImgUtils.closePrivilegedOutputStream(out);
    assertThrows(IOException.class, () -> out.write(1));
    assertSame(blob, out.getBlob());
    byte[] expected = bytes(40);
    expected[2] = 'X';
    expected[3] = 'Y';
    assertArrayEquals(expected, blob.getBytes(1, (int) blob.length()));
  }

  @Test
  void inputSeeksAndReadsToTheEnd() throws Exception
  {
    BlobInputStream in = ImgUtils.getPrivilegedInputStream(new BLOB(bytes(300)), 64);
    in.seek(250);
    byte[] b = new byte[100];
    // With 50 bytes left after 250, the read may return fewer, so readFully fetches the rest of
    // the 50.
    int n = in.read(b, 0, 100);
    assertTrue(n > 0 && n <= 50);
    in.readFully(b, n, 50 - n);
    assertArrayEquals(Arrays.copyOfRange(bytes(300), 250, 300), Arrays.copyOf(b, 50));
    assertEquals(-1, in.read());
    assertEquals(-1, in.read(b, 0, 10));
    in.seek(10);
    assertEquals(10, in.read());
    // After index 10 is read the pointer is 11, so skip(1000) stops at the end and reports 300 -
    // 11 = 289.
    assertEquals(289, in.skip(1000));
    // Seeking to 400, past the 300-byte end, is allowed, and the next read returns -1.
    in.seek(400);
    assertEquals(-1, in.read());
    ImgUtils.closePrivilegedStream(in);
    ImgUtils.closePrivilegedStream(in);
  }

  @Test
  void failedBlobCallsKeepTheDatabaseMessage() throws Exception
  {
    // The read wraps the SQLException as the IOException's cause and keeps its message for
    // getDBErrorMessage.
    BlobInputStream in = new BlobInputStream(new FailingBlob());
    IOException e = assertThrows(IOException.class, () -> in.read());
    assertInstanceOf(SQLException.class, e.getCause());
    assertTrue(in.hasDBErrorMessage());
    assertEquals("ORA-22922 read", in.getDBErrorMessage());

    ExtBlobOutputStream out = new ExtBlobOutputStream(new FailingBlob());
    assertFalse(out.hasDBErrorMessage());
    // write(1) returns without calling either failing BLOB method; the failing setBytes is reached
    // on flush, and its message is kept.
    out.write(1);
    assertThrows(IOException.class, () -> out.flush());
    assertEquals("ORA-22922 write", out.getDBErrorMessage());
  }

  @Test
  void segmentsEndWhereTheParentStreamEnds() throws Exception
  {
    // One segment starting at 4 claims 20 bytes, but the parent holds 10, so reads end after 6
    // bytes and the segment's position stays at 6.
    OracleSegmentedSeekableStream in = new OracleSegmentedSeekableStream(new ByteArraySeekableStream(bytes(10)),
        new long[] { 4 }, new int[] { 20 });
    byte[] b = new byte[20];
    assertEquals(6, in.read(b, 0, 20));
    assertArrayEquals(Arrays.copyOfRange(bytes(10), 4, 10), Arrays.copyOf(b, 6));
    assertEquals(-1, in.read(b, 0, 20));
    assertEquals(-1, in.read());
    assertEquals(6, in.getFilePointer());
  }
}
