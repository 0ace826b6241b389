/*
 * The common part of BlobInputStream and BfileInputStream: a seekable stream over a database LOB
 * that reads through a cache of bufferHint bytes (64 KB by default). A failed LOB call keeps its message for
 * hasDBErrorMessage/getDBErrorMessage and surfaces as an IOException with the SQLException as
 * cause. Positions are 0-based here and 1-based in the LOB.
 */
package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.sql.SQLException;

import oracle.ord.media.io.SeekableInputStream;

abstract class LobInputStream extends SeekableStream implements SeekableInputStream
{
  static final int DEFAULT_CACHE_SIZE = 65536;

  private final int cacheSize;
  private final long length;
  private byte[] cache = new byte[0];
  private long cacheStart = 0;
  private long pos = 0;
  private boolean closed = false;
  private String dbErrorMessage = null;

  LobInputStream(long length, int cacheSize)
  {
    this.length = length;
    this.cacheSize = cacheSize > 0 ? cacheSize : DEFAULT_CACHE_SIZE;
  }

  /** Reads len bytes of the LOB from the 1-based position. */
  abstract byte[] getBytes(long lobPos, int len) throws SQLException;

  /** Releases the LOB; called once, by the first close. */
  abstract void closeLob() throws SQLException;

  public boolean hasDBErrorMessage() { return dbErrorMessage != null; }

  public String getDBErrorMessage() { return dbErrorMessage; }

  IOException dbError(SQLException e)
  {
    dbErrorMessage = e.getMessage();
    return new IOException(e.getMessage(), e);
  }

  /** Makes the cache hold the byte at pos; false at or past the end. */
  private boolean fill() throws IOException
  {
    if (closed)
      throw new IOException("Stream closed");
    if (pos >= cacheStart && pos < cacheStart + cache.length)
      return true;
    if (pos >= length)
      return false;
    try
    {
      cache = getBytes(pos + 1, (int) Math.min(cacheSize, length - pos));
      cacheStart = pos;
    }
    catch (SQLException e)
    {
      throw dbError(e);
    }
    return cache.length > 0;
  }

  public int read() throws IOException
  {
    return fill() ? cache[(int) (pos++ - cacheStart)] & 0xff : -1;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (len <= 0)
      return 0;
    if (!fill())
      return -1;
    int n = (int) Math.min(len, cacheStart + cache.length - pos);
    System.arraycopy(cache, (int) (pos - cacheStart), b, off, n);
    pos += n;
    return n;
  }

  public long skip(long n) throws IOException
  {
    long s = Math.max(0, Math.min(n, length - pos));
    pos += s;
    return s;
  }

  public void seek(long p) { pos = p; }

  public long getFilePointer() { return pos; }

  public long length() { return length; }

  public boolean canSeekBackwards() { return true; }

  public void close() throws IOException
  {
    if (closed)
      return;
    closed = true;
    cache = new byte[0];
    try
    {
      closeLob();
    }
    catch (SQLException e)
    {
      throw dbError(e);
    }
  }
}
