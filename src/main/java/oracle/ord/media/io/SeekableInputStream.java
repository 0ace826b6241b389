/*
 * A random-access byte source. SeekableInputStreamAdapter gives any JAI SeekableStream this shape;
 * BlobInputStream and BfileInputStream implement it directly. Every method may throw Exception,
 * because implementors surface the failures of their own sources.
 */
package oracle.ord.media.io;

/**
 * Interface of an input stream whose read position can be queried and set.
 */
public interface SeekableInputStream
{
  /** @return the current read position, counted in bytes from the start. */
  long getFilePointer() throws Exception;

  /** Moves the read position to pos; reads past the end return -1. */
  void seek(long pos) throws Exception;

  int read() throws Exception;

  int read(byte[] buffer, int offset, int length) throws Exception;

  int read(byte[] buffer) throws Exception;

  long skip(long n) throws Exception;

  void close() throws Exception;
}
