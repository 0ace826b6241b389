/*
 * Makes any JAI SeekableStream usable where a SeekableInputStream is expected.
 * getSeekableInputStream is the entry point: it returns the argument itself when it already
 * implements the interface, and otherwise wraps it. Every instance method forwards to the wrapped
 * stream and keeps no state of its own. The position, end-of-stream results and exceptions are
 * therefore those of the wrapped stream, surfaced through the broader Exception the interface
 * declares.
 */
package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import oracle.ord.media.io.SeekableInputStream;

/**
 * Adapter that turns a SeekableStream into a SeekableInputStream.
 * 
 * <b>Usage:</b><br/><blockquote><pre>    
 *       SeekableInputStream input = SeekableInputStreamAdapter.getSeekableInputStream(
 *                                        new FileSeekableStream(file) );
 * </pre></blockquote>
 */
public class SeekableInputStreamAdapter implements SeekableInputStream
{
  // The stream being adapted.
  private SeekableStream m_localStream=null;
  
  /**
     * Create an adapter based on the provided SeekableStream.
     * 
     * @param stream Underlying SeekableStream used by the adapter for most operations.
     * @exception IllegalArgumentException Null SeekableStream.
     */
  public SeekableInputStreamAdapter(SeekableStream stream)
  {
    // Null is rejected here once, so none of the forwarding methods needs its own check.
    if ( stream==null )
    {
      throw new IllegalArgumentException("Null SeekableStream.");
    }
    m_localStream=stream;
  }

  
  /**
     * Static utility method that adapts a SeekableStream if it does not already
     * implement SeekableInputStream.
     * 
     * @param stream Input stream to adapt.
     * @return A SeekableInputStream based on the provided stream.
     * @exception IllegalArgumentException Null SeekableStream.
     */
  public static SeekableInputStream getSeekableInputStream(SeekableStream stream)
  {
    SeekableInputStream result;
    // Avoids wrapping a stream that already has the interface. In that case the caller gets the
    // very same object, so in either branch closing the result closes the argument.
    if ( stream instanceof SeekableInputStream )
    {
      result=(SeekableInputStream)stream;
    }
    else
    {
      // A null argument fails the instanceof test and reaches the constructor, which throws
      // IllegalArgumentException.
      result=new SeekableInputStreamAdapter(stream);
    }
    return result;
  }
  
  
  /**
     * Get the file pointer.
     * 
     * @return API required (See SeekableInputStream.getFilePointer).
     * @exception Exception  API required  (See SeekableInputStream.getFilePointer).
     */
  public long getFilePointer() throws Exception
  {
    // No position is cached in the adapter, so the answer always reflects direct use of the
    // wrapped stream too.
    return m_localStream.getFilePointer();
  }
  
  
  /**
     * Seek to the file pointer.
     * 
     * @param pos API required (See SeekableInputStream.seek).
     * @exception Exception  API required  (See SeekableInputStream.seek).
     */
  public void seek(long pos) throws Exception
  {
    m_localStream.seek(pos);
  }
  
  
  /**
     * Read a byte of data.
     * 
     * @return API required (See InputStream.read()).
     * @exception Exception  API required  (See InputStream.read()).
     */
  public int read() throws Exception
  {
    // Returns -1 at end of stream exactly as the wrapped stream reports it.
    return m_localStream.read();
  }
  
  /**
     * Read a number of bytes of data into a buffer.
     * 
     * @param buffer API required (See InputStream.read(byte[],int,int)).
     * @param offset API required (See InputStream.read(byte[],int,int)).
     * @param length API required (See InputStream.read(byte[],int,int)).
     * @return API required (See InputStream.read(byte[],int,int)).
     * @exception Exception  API required  (See InputStream.read(byte[],int,int)).
     */
  public int read(byte[] buffer, int offset, int length) throws Exception
  {
    // Bounds checks and short reads are those of the wrapped stream.
    return m_localStream.read(buffer, offset, length);
  }
  
  
  /**
     * Read a number of bytes of data into a buffer.
     * 
     * @param buffer API required (See InputStream.read(byte[])).
     * @return API required (See InputStream.read(byte[])).
     * @exception Exception  API required  (See InputStream.read(byte[])).
     */
  public int read(byte[] buffer) throws Exception
  {
    return m_localStream.read(buffer);
  }


  /**
     * Skip a number of bytes in the stream.
     * 
     * @param n API required (See InputStream.skip).
     * @return API required (See InputStream.skip).
     * @exception Exception  API required  (See InputStream.skip).
     */
  public long skip(long n) throws Exception
  {
    // The returned count may be less than n if the wrapped stream stops early.
    return m_localStream.skip(n);
  }

  
  /**
     * Close an open stream.
     * 
     * @exception Exception  API required  (See InputStream.close).
     */
  public void close() throws Exception
  {
    // Closes the wrapped stream itself; the adapter keeps its reference, so later calls reach a
    // closed stream.
    m_localStream.close();
  }

}
