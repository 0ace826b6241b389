/*
 * An output stream that can move its write position, so that encoders can go back and fill in
 * offsets and lengths once they are known. Writing at the file pointer advances it; the length is
 * the end of the furthest write, so a seek past the end changes the length only at the next write.
 */
package oracle.ord.media.jai.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Abstract output stream with a settable write position.
 */
public abstract class SeekableOutputStream extends OutputStream
{
  /** @return the current write position, in bytes from the start. */
  public abstract long getFilePointer() throws IOException;

  /** Moves the write position; a later write overwrites what is there. */
  public abstract void seek(long pos) throws IOException;

  /** @return the number of bytes up to the end of the furthest write. */
  public abstract long length() throws IOException;

  /**
   * Returns out itself when it is a SeekableOutputStream. Otherwise returns a write-through
   * wrapper that counts from 0 and can only "seek" to its current position.
   */
  public static SeekableOutputStream wrapOutputStream(final OutputStream out)
  {
    if (out instanceof SeekableOutputStream)
      return (SeekableOutputStream) out;
    return new SeekableOutputStream()
    {
      private long pos = 0;

      public void write(int b) throws IOException { out.write(b); pos++; }

      public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); pos += len; }

      public void flush() throws IOException { out.flush(); }

      public void close() throws IOException { out.close(); }

      public long getFilePointer() { return pos; }

      public long length() { return pos; }

      public void seek(long p) throws IOException
      {
        if (p != pos)
          throw new IOException("Cannot seek in a plain OutputStream");
      }
    };
  }
}
