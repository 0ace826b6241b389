/*
 * Writes into a database BLOB through a write cache, with random access: a seek back followed by a
 * write overwrites. The length is the end of the furthest write; close() trims the BLOB to it, but
 * only when this stream wrote something, so a BLOB handed over by setBlob is left as it is. getBlob
 * and the error accessors keep working after close, and close may run twice. A failed BLOB call
 * keeps its message for hasDBErrorMessage/getDBErrorMessage and surfaces as an IOException.
 */
package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Seekable, cached output stream into a Blob.
 */
public class BlobOutputStream extends SeekableOutputStream
{
  private Blob blob;
  private final byte[] cache;
  private int cacheLen = 0;      // bytes pending in the cache
  private long cacheStart = 0;   // stream position of cache[0]
  private long pos = 0;
  private long length = 0;
  private boolean written = false;
  private boolean closed = false;
  private String dbErrorMessage = null;

  public BlobOutputStream(Blob blob) throws IOException, SQLException
  {
    this(blob, LobInputStream.DEFAULT_CACHE_SIZE);
  }

  /** @param bufferHint the size of the write cache, in bytes. */
  public BlobOutputStream(Blob blob, int bufferHint) throws IOException, SQLException
  {
    if (blob == null)
      throw new IOException("Null Blob");
    this.blob = blob;
    cache = new byte[bufferHint > 0 ? bufferHint : LobInputStream.DEFAULT_CACHE_SIZE];
  }

  public boolean hasDBErrorMessage() { return dbErrorMessage != null; }

  public String getDBErrorMessage() { return dbErrorMessage; }

  private IOException dbError(SQLException e)
  {
    dbErrorMessage = e.getMessage();
    return new IOException(e.getMessage(), e);
  }

  private void ensureOpen() throws IOException
  {
    if (closed)
      throw new IOException("Stream closed");
  }

  public void write(int b) throws IOException
  {
    write(new byte[] { (byte) b }, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    ensureOpen();
    while (len > 0)
    {
      if (cacheLen == cache.length || (cacheLen > 0 && pos != cacheStart + cacheLen))
        flush();
      if (cacheLen == 0)
        cacheStart = pos;
      int n = Math.min(len, cache.length - cacheLen);
      System.arraycopy(b, off, cache, cacheLen, n);
      cacheLen += n;
      off += n;
      len -= n;
      pos += n;
      length = Math.max(length, pos);
      written = true;
    }
  }

  /** Writes the pending bytes into the Blob. */
  public void flush() throws IOException
  {
    if (cacheLen == 0)
      return;
    try
    {
      blob.setBytes(cacheStart + 1, cache, 0, cacheLen);
      cacheLen = 0;
    }
    catch (SQLException e)
    {
      throw dbError(e);
    }
  }

  public long getFilePointer() { return pos; }

  public void seek(long p) throws IOException
  {
    ensureOpen();
    pos = p;
  }

  public long length() { return length; }

  /** Flushes and, when this stream wrote anything, trims the Blob to length(). */
  public void close() throws IOException
  {
    if (closed)
      return;
    flush();
    closed = true;
    if (written)
    {
      try
      {
        blob.truncate(length);
      }
      catch (SQLException e)
      {
        throw dbError(e);
      }
    }
  }

  /** @return the Blob written to, with the pending bytes flushed; also after close. */
  protected Blob getBlob() throws IOException
  {
    flush();
    return blob;
  }

  /** Flushes into the current Blob, then writes into blob from position 0 on. */
  protected void setBlob(Blob blob) throws IOException, SQLException
  {
    flush();
    this.blob = blob;
    pos = length = 0;
    written = false;
  }
}
