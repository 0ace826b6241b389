/*
 * Exposes the blob accessors that BlobOutputStream keeps protected as public methods of a
 * subclass, so code outside the package can read or replace the target blob of a stream it built.
 * Both constructors and both accessors only forward to the superclass, so all buffering, writing
 * and error behaviour comes from BlobOutputStream.
 */
package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * This class is an extension of BlobOutputStream to provide access to protected
 * members of BlobOutputStream to classes outside of oracle.ord.media.jai.io.
 */
public class ExtBlobOutputStream extends BlobOutputStream
{
  /**
   * Create a BlobOutputStream instance.
   *
   * @param blob The blob to write to; cannot be null.
   *
   * @throws IOException I/O error during read or write.
   * @throws SQLException SQL error during read or write.
   */
  public ExtBlobOutputStream(Blob blob) throws IOException, SQLException
  {
    // Forwards unchanged; any IOException or SQLException raised by the superclass reaches the
    // caller.
    super(blob);
  }

  /**
   * Create a BlobOutputStream instance.
   *
   * @param blob The blob to write to; cannot be null.
   * @param cacheSize The buffer size, for writing, in bytes.
   *
   * @throws IOException I/O error during read or write.
   * @throws SQLException SQL error during read or write.
   */
  public ExtBlobOutputStream(Blob blob, int cacheSize)
    throws IOException, SQLException
  {
    // The buffer size is passed through with no range check here, so the superclass decides what a
    // zero or negative size does.
    super(blob, cacheSize);
  }

  /**
   * Get the blob associated with this object.
   *
   * @return Blob associated with this object.
   */
  public Blob getBlob() throws IOException
  {
    // Widening access to public is all this override adds; the result is whatever the superclass
    // holds.
    return super.getBlob();
  }

  /**
   * Change the blob associated with this object.
   *
   * @param blob New blob to associate with this object.
   */
  public void setBlob(Blob blob) throws IOException, SQLException
  {
    // The switch is left entirely to the superclass; nothing is done here before or after it.
    super.setBlob(blob);
  }
}
