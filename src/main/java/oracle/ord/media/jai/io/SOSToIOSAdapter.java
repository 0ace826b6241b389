/*
 * Lets code that expects an ImageIO ImageOutputStream write into a SeekableOutputStream. Writes,
 * seeks and position queries all go straight to the wrapped stream, which therefore holds the only
 * position that matters. The read methods that ImageOutputStreamImpl requires always throw
 * RuntimeException.
 */
package oracle.ord.media.jai.io;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStreamImpl;

/**
 * This class adapts SeekableOutputStreams to ImageOutputStreams. Read functions are
 * not implemented because SeekableOutputStreams offer only write functionality.
 */

public class SOSToIOSAdapter extends ImageOutputStreamImpl
{
	/**
	 * Set once by the constructor and never null afterwards.
	 */
	private SeekableOutputStream m_sos = null;

	/**
	 * Make an ImageOutputStream out of a SeekableOutputStream. Bytes written this way
	 * are also written to the underlying SeekableOutputStream.
	 * 
	 * @param sos an object of type SeekableOutputStream, undergoes a null-pointer check
	 */
	public SOSToIOSAdapter(SeekableOutputStream sos)
	{
		if (sos == null) throw new IllegalArgumentException("null stream to adapt");
		
		m_sos = sos;
	}
	  
	/**
	 * Writes a single byte to the underlying SeekableOutputStream at offset
	 * getStreamPosition().
	 */
	public void write(int b) throws IOException
	{
		m_sos.write(b);
	}
	 
	/**
	 * Moves the wrapped stream rather than the superclass's own position, so getStreamPosition
	 * below stays in step with it.
	 */
	public void seek(long pos) throws IOException
	{
		m_sos.seek(pos);
	}
	  
	/**
	 * Reports the wrapped stream's pointer, matching seek above.
	 */
	public long getStreamPosition() throws IOException
	{ 
    return m_sos.getFilePointer(); 
  }
	   
	/**
	 * Array writes are passed on in one call, with no bounds checks added here.
	 */
	public void write(byte[] buffer, int off, int len) throws IOException
	{
		m_sos.write(buffer,off,len); 
  }
	  
	/**
   * Read functions are not implemented because SeekableOutputStream does not offer them.
   * 
   * @throws RuntimeException always
   */
	public int read() throws IOException
	{ 
    throw new RuntimeException("SOSToIOSAdapter is only for write, not read"); 
  }
	  
	/**
   * Read functions are not implemented because SeekableOutputStream does not offer them.
   * 
   * @throws RuntimeException always
   */
	public int read(byte[] b, int off, int len) throws IOException { throw new RuntimeException("SOSToIOSAdapter is only for write, not read"); }
}
