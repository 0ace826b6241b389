/*
 * Reads an image held in a database BLOB as a JAI SeekableStream (see LobInputStream).
 */
package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Seekable, cached input stream over a Blob.
 */
public class BlobInputStream extends LobInputStream
{
  private final Blob blob;

  public BlobInputStream(Blob blob) throws IOException, SQLException
  {
    this(blob, DEFAULT_CACHE_SIZE);
  }

  /** @param bufferHint the size of the read cache, in bytes. */
  public BlobInputStream(Blob blob, int bufferHint) throws IOException, SQLException
  {
    super(blob.length(), bufferHint);
    this.blob = blob;
  }

  /** @return the Blob this stream reads. */
  public Blob getBlob() { return blob; }

  byte[] getBytes(long lobPos, int len) throws SQLException { return blob.getBytes(lobPos, len); }

  void closeLob() {}
}
