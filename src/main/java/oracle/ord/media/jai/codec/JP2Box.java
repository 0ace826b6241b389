package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

import oracle.ord.media.img.ImgUtils;

/**
 * Representation of a box in a JP2 datastream.
 */
public class JP2Box {
  /** Length of the box, including field lengths */
  long m_valLBox      = -1;
  /** Box type */
  int  m_valTBox      = -1;
  /** Gigantic box length */
  long m_valXLBox     = -1;
  /** Track down where we start in the stream */
  long m_startDBox    = -1;
  /** Data box length */
  long m_lengthDBox   = -1;
  /** Length of LBox and TBox fields together */
  int  m_lenLXLT      = -1;

  private JP2Box (SeekableStream aStr) throws IOException {
    /* 1st box field is LBox */
    m_valLBox = aStr.readUnsignedInt ();
    /* LBox field is read, 32bit, so 4 bytes */
    m_lenLXLT = 4;
    if (m_valLBox == 0L) {
      /* LBox 0: the box runs to the end of the stream */
      m_valLBox = ImgUtils.seekableStreamLength (aStr) - aStr.getFilePointer () + 4L;
    }
    long lThisLength = m_valLBox - 4L;
    if ((m_valLBox == 1L)) {
      throw new IllegalArgumentException ("XLBox support not yet implemented ");
    } else if (m_valLBox < 8) {
      throw new RuntimeException ("Invalid box length: " + m_valLBox);
    }
    /* 2nd field is the TBox */
    m_valTBox = aStr.readInt ();
    m_lenLXLT += 4;
    lThisLength -= 4;
    // TODO: proper checks for length might be welcome here

    // save the last bit of information needed for data box access
    m_startDBox = aStr.getFilePointer ();
    m_lengthDBox = lThisLength;
  }

  public static JP2Box parseBox (SeekableStream aStr) throws IOException {
    return new JP2Box (aStr);
  }
  
  @Override
  public String toString () {
    StringBuffer sTBOX = new StringBuffer (4);
    for (int i = 0; i < 4; i++) {
      sTBOX.append ((char)((m_valTBox & (0xFF << (8*(3-i))))>>(8*(3-i))));
    }
    return new StringBuffer ()
      .append ("JP2Box (LBox,TBox,XLBox, DBoxStart:DBoxLength) (")
      .append (m_valLBox).append (",0x").append (Integer.toHexString (m_valTBox)).append ("=\"").append (sTBOX).append ('"').append (',')
      .append (m_valXLBox).append (", 0x").append (Long.toHexString (m_startDBox)).append (':').append (m_lengthDBox)
      .append (')').toString ();
  }

  public long getDataBoxOffset () {
    return m_startDBox;
  }
  public long getDataBoxLength () {
    return m_lengthDBox;
  }
  public long getBoxOffset () {
    return m_startDBox - m_lenLXLT;
  }
  public long getBoxLength () {
    return m_valLBox;
  }
  public int getBoxType () {
    return m_valTBox;
  }
}
