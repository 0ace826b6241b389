/*
 * Reads and writes XMP packets that GIF files carry as application extension blocks, under the
 * format name GIF. getMetadata walks the GIF89a block structure and stores the stream in m_instr
 * so that skipData can step over data sub-blocks. It hands the bytes of the first XMP block to an
 * XMP meta handler. putMetadata checks the encoding, then either rewrites a GIF87a file as GIF89a
 * or copies a GIF89a file while dropping every XMP block. Both paths end in writeAppExt, which
 * appends a new XMP block and the 0x3B trailer, and the input position is restored afterwards.
 */
package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.codec.GIFFileHeader;
import oracle.ord.media.jai.codec.GIFImage;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.MetaHandlerFactory;
import oracle.ord.media.metadata.Utils;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

/** 
 * We interface between MDHandlers and the GIF handling Java classes
 */
public class GIFHandler extends ImgHandler
{
  // this is the internal class type. 
  private static final int MY_META = Utils.XMP_METADATA; 

  /**
   * Stream that skipData reads from; getMetadata sets it before any skipData call, so skipData on
   * a fresh handler would hit a null reference.
   */
  private SeekableStream m_instr = null;
  
  private byte[] m_xmpBuffer = null; 
  
  private static DebugPrinter debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);
  /**
   * Chunk size for the copy loop in putMetadata87a.
   */
  private int m_bufferSize = 8192;
  
  public GIFHandler()
  {
   // empty
  }
  
  /**
   * {@inheritDoc} What is the name of the file format it can handle.
   */
   public String getFormatName()
   {
    return "GIF";
   }

  /**
   * {@inheritDoc} Get the XMP metadata as a list of XML documents. 
   */
  public List getMetadata(SeekableStream instr, int metadataType) 
    throws IOException
  {
    List resultList = new ArrayList();

    XMLDocument result = null;
    
    GIFFileHeader   giffileheader = new GIFFileHeader();
    int                  nCurrentPos = 0;
    //-- XMP constructs goes here.
    boolean isXMP = false ;
    boolean EOF = false ;
    // Bytes expected after the 0x21 0xFF labels: the block size byte 0x0B followed by the eleven
    // identifier characters, compared one by one against the stream.
    int[] xmpid = new int[12];

    xmpid[0] = 0x0b;
    xmpid[1] = (int) 'X';
    xmpid[2] = (int) 'M';
    xmpid[3] = (int) 'P';
    xmpid[4] = (int) ' ';
    xmpid[5] = (int) 'D';
    xmpid[6] = (int) 'a';
    xmpid[7] = (int) 't';
    xmpid[8] = (int) 'a';
    xmpid[9] = (int) 'X';
    xmpid[10] = (int) 'M';
    xmpid[11] = (int) 'P';
    
    m_instr = instr;
    
    // first check to see if input is compatible.
    if (!Utils.supportsMetadataType(MY_META, metadataType))
    {
      // A request without the XMP bit gets an empty list and the stream is not read.
      return resultList;
    }
        
    try
    {
      // Reads the signature and version; only version 2 is parsed below.
      giffileheader.readMagicIDVersion(instr);
      
      switch (giffileheader.getVersion())
      {
        case 2:    // GIF89a
          // Logical screen descriptor: 4 bytes of width and height, then the flags byte.
          instr.skipBytes(4);         // skip width & height
          int  nFlags = instr.readUnsignedByte();
          nCurrentPos += 5;
        
          // Bit 0x80 flags a global color table of 3 * 2^(N+1) bytes, where N is the low three
          // bits; flags 0xF7 give 3 * (2 << 7) = 768 bytes.
          int nToSkip = ((nFlags & 0x80) != 0) ?
                        3 * (2 << (nFlags & 0x07)) :
                        0;
            
          instr.skipBytes(2 + nToSkip );  // skip background and aspect ratio
          nCurrentPos += (1 + nToSkip);
          
          // Reads one block introducer per pass until the first XMP block is found or the 0x3B
          // trailer is seen. Bytes that match no case are consumed and ignored. Running out of
          // data ends the scan through the EOFException handler below.
          while (!isXMP && !EOF)
          {
            switch (instr.readUnsignedByte())
            { 
              case 0x21:    // extension introducer
                if (0xFF != (instr.readUnsignedByte()) )   // application extension label
                {
                  skipData();      
                } 
                else 
                {
                  // Offset just after the 0xFF label, so that a non-XMP application block can be
                  // rewound and skipped as ordinary sub-blocks.
                  long begoff = instr.getFilePointer() ;
                  isXMP = true;
                  for (int i = 0  ; i < xmpid.length ; i++)
                  {
                    if (xmpid[i] != instr.readUnsignedByte())
                    {
                      isXMP = false;
                      break;
                    }          
                  }
                  if (!isXMP)
                  {
                    instr.seek(begoff);
                    skipData();      
                  } 
                  else 
                  {
                    // The packet is stored raw, not as sub-blocks, yet skipData can still walk it.
                    // The magic trailer makes a length byte read anywhere in its descending run
                    // land on the final 0x00; reading 0x10, for example, skips 16 bytes onto it.
                    begoff = instr.getFilePointer() ;  
                    skipData() ;
                    long endoff = instr.getFilePointer() ;
                    // drop the 258 byte magic trailer
                    long xmpLen = endoff - begoff - 2 - 256;
                    // endoff - begoff counts the packet plus its trailer, so a 1000-byte packet
                    // gives 1258 - 258 = 1000. A negative value means fewer than 258 bytes were
                    // walked.
                    if (xmpLen < 0)
                    {
                      throw new RuntimeImgException(
                        "GIF file terminated in-between an XMP Extension block", 705);
                    }
                    int n = new Long(xmpLen).intValue();
                    instr.seek(begoff);
                    byte[] xval = new byte[n];
                    instr.readFully(xval);
                    // The raw bytes are parsed by the XMP meta handler; a null result adds nothing
                    // to the list.
                    result = MetaHandlerFactory
                               .createMetaHandler(Utils.XMP_METADATA, 
                               Utils.GIF_FORMAT)
                               .getMetadata(new ByteArraySeekableStream(xval));
                    if (null != result)
                    {
                      resultList.add(result);
                    }
                  }    
                }
              break ;
  
              // Image descriptor: 8 bytes of position and size, a flags byte whose local color
              // table is sized as above, then the LZW minimum code size byte and the image data
              // sub-blocks.
              case 0x2C:    // image descriptor
                instr.skipBytes(8);               // skip position and size
                nFlags = instr.readUnsignedByte();
                nCurrentPos += 9;
                nToSkip = ((nFlags & 0x80) != 0) ? 3 * (2 << (nFlags & 0x07)) : 0;
                instr.skipBytes(1 + nToSkip);  // skip color table
                nCurrentPos += (1 + nToSkip);
                skipData();
              break ;  
  
              case 0x3B:    // trailer
                EOF = true ;                
              break ;
              
              default:
              break ;
            }
          }
        break;
    
        // Version 1 is not scanned, so the result stays empty.
        case 1:    // GIF87a
        break;
      }
    }
    catch (EOFException ioe)
    {
    }
    
    // A stream that ends mid-scan is caught above and still returns whatever was collected.
    return resultList;
  }
  
/**
 * Skips a chain of data sub-blocks on m_instr: each length byte is followed by that many bytes,
 * and a zero length ends the chain with the pointer just past it.
 */
private void skipData() throws IOException 
{
  int n = m_instr.readUnsignedByte();
  while (n != 0) 
  {
    m_instr.skipBytes(n);
    n = m_instr.readUnsignedByte();
  }
}
  /**
   * {@inheritDoc}
   */
  public void putMetadata(SeekableStream instr, 
                          SeekableOutputStream outstr,
                          Document doc, int metadataType, 
                          String encoding) throws IOException
  {    
    debugPrinter.print("GIFHandler begin putMetadata"); 
      
    // A null encoding fails first with its own code; otherwise only UTF-8 is accepted, compared
    // case-insensitively so that utf-8 also passes.
    if (encoding == null)
    {
    	throw new RuntimeImgException( 
      		"encoding value is null or invalid", 212);

    }
    
    // xmp packet must be converted to UTF-8, other encodings not supported
    else if (!"UTF-8".equals(encoding.toUpperCase(Locale.US)))
    {      
    	throw new RuntimeImgException( 
    		"encoding must be UTF-8 for GIF format images", 202);      
    } 
    
    // Built from the caller's document and type; writeAppExt later rejects any handler whose
    // format type is not XMP.
    MetaHandler metaHandler = MetaHandlerFactory
      .createMetaHandler(metadataType, doc);

    //save the initial pointer
    long initPtr = instr.getFilePointer();

    // The header is read only for its version and length; both write paths reposition instr
    // themselves.
    GIFFileHeader gfh = new GIFFileHeader();
    gfh.readMagicIDVersion(instr) ;

    int version = gfh.getVersion();

    // Header length is the number of leading bytes that putMetadata89a copies unchanged.
    long curPtr = gfh.getHeaderLength();

    if (version == 1)
    {
      debugPrinter.print("Handling gif87a"); 
      putMetadata87a(instr, outstr, metaHandler, encoding);
    }
    else if (version == 2)
    {
      debugPrinter.print("Handling gif89a"); 
      putMetadata89a(instr, outstr, metaHandler, encoding, curPtr);
    }
    else
    {
      throw new RuntimeImgException("Neither GIF89a or GIF87a", 705);
    }
    // Restores the caller's input position; the output is left just past the new trailer.
    instr.seek(initPtr);
  }    
    
  /*
  *  Copy a gif87 file as gif89a and append an XMP App Ext block
  *  before the terminator
   */
private void putMetadata87a(SeekableStream instr,
                             SeekableOutputStream outstr,
                             MetaHandler mdHandler,
                             String encoding)
  throws IOException
{   
  //skip the file header of gif87a:could have been 'GIF87a'

  instr.seek(GIFImage.MAGIC_ID.length + 2);
  
  //convert it to gif89a:change only the version#
  
  outstr.write("GIF89a".getBytes("UTF-8"));
  
  //write the rest of the file

  int nRead;
  
  // The last two bytes of the whole stream are tracked across chunks so that the trailer can be
  // located after copying.
  byte lastByte = 0;
  
  byte secondLastByte = 0;
  
  byte[] buf = new byte[m_bufferSize];

  while ((nRead = instr.read(buf, 0, m_bufferSize)) != -1)
  {
    // With a one-byte chunk, the previous chunk's last byte becomes the second-to-last, which
    // keeps the pair correct across chunk boundaries.
    secondLastByte = (nRead > 1) ? buf[nRead - 2] : lastByte;
    lastByte = buf[nRead - 1];
    outstr.write(buf, 0, nRead);
  }
  
  //reposition: check for terminator 3b
  
  if (lastByte == 0x3b)
  {
    // Rewinding the output over the trailer lets the new block overwrite it.
    outstr.seek(outstr.getFilePointer() - 1);  //remove 3b
  } 
  else if (secondLastByte == 0x3b) 
  {
    // The trailer is second-to-last, so the byte after it is dropped as well.
    outstr.seek(outstr.getFilePointer() - 2);   //remove the last 2 bytes
  }
  else
  {
      // No trailer in the last two bytes means nothing is appended.
      throw new RuntimeImgException("No GIF terminator at the end of the file", 705);
  } 

  //write application extension and term

  writeAppExt(outstr, mdHandler, encoding);
}

/**
 * Copies a GIF89a stream byte by byte, removing every XMP application block, then appends a new
 * one. arrayCtr counts how many bytes of the 14-byte block header have matched so far. A full
 * match drops the rest of the block through skipRestXMPApp. A broken match writes the matched
 * bytes back out before the current byte.
 */
private void putMetadata89a(SeekableStream instr,
                              SeekableOutputStream outstr,
                              MetaHandler mdHandler,
                              String encoding,  
                              long curPtr)
  throws IOException
{
  //go back to the beginning of the stream

  instr.seek(0);
  
  //write the header-like part
  
  byte[] headerbuf = new byte[(int) curPtr];
  
  instr.readFully(headerbuf, 0, (int) curPtr);

  outstr.write(headerbuf);
  
  //skip over the application extension: its implicit 

  int ch = 0;
  
  byte term = 0 ;   

  // 0x21 0xFF 0x0B XMP DataXMP 0x01 [0xFF..0x00] 0x00
  byte xmpid[] = new byte[14];

  int b1 = 0;
  
  int b2 = 0;       // last 2 bytes

  xmpid[0] = 0x21;
  xmpid[1] = (byte) 0xff;
  xmpid[2] = (byte) 0x0b;
  xmpid[3] = (byte) 'X';
  xmpid[4] = (byte) 'M';
  xmpid[5] = (byte) 'P';
  xmpid[6] = (byte) ' ';
  xmpid[7] = (byte) 'D';
  xmpid[8] = (byte) 'a';
  xmpid[9] = (byte) 't';
  xmpid[10] = (byte) 'a';
  xmpid[11] = (byte) 'X';
  xmpid[12] = (byte) 'M';
  xmpid[13] = (byte) 'P';

  int arrayCtr = 0;
  
  boolean bNearTerm = false ;   

  while ((ch = instr.read()) != -1) 
  {
    // The two bytes read ahead after a 0x3B either start an XMP header (0x21 0xFF), which resumes
    // matching at position 2, or are written out as data.
    if (bNearTerm)
    {
      arrayCtr = 0;
      if ((b1 == (int) xmpid[0]) 
        && (b2 == (int) xmpid[1]))
      {
        arrayCtr = 2;
      } 
      else 
      {
        outstr.write(b1);
        outstr.write(b2);
      }
    }
    
    // xmpid[1] holds (byte) 0xFF, which widens to -1 and never equals a read() result, so the
    // separate 0xff test below is what lets position 1 match.
    bNearTerm = false;

    // also accept a lowercase 'd' and the unsigned 0xFF label
    if (ch == (int) xmpid[arrayCtr] 
    || ((arrayCtr == 7) 
    && (ch == (int) 'd')) 
    || ((arrayCtr == 1) 
    && (ch == 0xff))) 
    { 
      arrayCtr++;
      if (arrayCtr == xmpid.length) 
      {
        // Header fully matched: the packet and its magic trailer are consumed without output, and
        // matching restarts with the next byte.
        skipRestXMPApp(instr);
        arrayCtr = 0;
      }
    }
    else
    {
      if (arrayCtr > 0)
      {
        outstr.write(xmpid, 0, arrayCtr);
      }
      arrayCtr = 0;      
      if (ch == 0x3b)
      {
        // A 0x3B may be the file trailer, so two more bytes are read ahead. If the stream ends
        // within them, the 0x3B stays unwritten because writeAppExt appends its own.
        bNearTerm = true;
        if (((b1 = instr.read()) == -1) 
        ||  ((b2 = instr.read()) == -1))
        {
          break;
        }
        outstr.write(ch);
      } 
      else 
      {
        outstr.write(ch);
      }
    }
  }
  
  // bNearTerm is still set here only when the stream ended during the look-ahead after a 0x3B or
  // on the read right after it.
  if (!bNearTerm)  // never read the terminator: TRAILER
  {
      throw new RuntimeImgException("No GIF terminator at the end of the file", 705);
  }
      
  //write the application extension and term

  writeAppExt(outstr, mdHandler, encoding);
}
  
/**
 * Appends an XMP application extension: the 14-byte header, the packet written by the meta
 * handler, the 258-byte magic trailer and the 0x3B file trailer. Handlers of any other format type
 * are rejected before anything is written.
 */
private void writeAppExt(SeekableOutputStream outstr,
                           MetaHandler mdHandler,
                           String encoding) 
throws IOException
{
  int mdtype = mdHandler.getFormatType();

  if (mdtype == Utils.XMP_METADATA)
  {
    byte[] xval = 
     {0x21, (byte) 0xff, 0x0b, (byte) 'X', (byte) 'M', (byte) 'P',
       (byte) ' ', (byte) 'D', (byte) 'a', (byte) 't', (byte) 'a', 
       (byte) 'X', (byte) 'M', (byte) 'P'};
    
    int nIndex;
    
    outstr.write(xval);
    
    mdHandler.putMetadata(outstr, encoding, -1L);

    // magic trailer: 0x01 [0xFF -- 0x00] 0x00
    if (mdtype == Utils.XMP_METADATA)
    { 
      outstr.write(1);  

      // Writes 255 down to 0; together with the leading 0x01 and the closing 0x00 the trailer is
      // 258 bytes, the count that getMetadata subtracts.
      for (nIndex = 255; nIndex >= 0; nIndex--)
      {
        outstr.write((byte) nIndex);
      }
      
      outstr.write(0);
    }

    // New file trailer, which takes the place of the one removed during copying.
    outstr.write(0x3b);
  } 
  else 
  {
    throw new RuntimeImgException(
    	"The meta handler is not xmp but " + mdtype, 201);
  }
}  

/* find the end of an XMP AppExt block by looking for its magic trailer
 * 0x01, 0xFF down to 0x00, followed by 0x00 (i.e., block terminator)   */
  
private void skipRestXMPApp(SeekableStream instr) throws IOException
  {
    // The pattern is the full 258-byte trailer: 0x01, then 255 down to 0 at indexes 1 to 256, then
    // 0x00. The index 255 - nIndex + 1 puts 255 at index 1 and 0 at index 256.
    int[] xval = new int[258];

    xval[xval.length - 1] = 0;
    xval[0] = 1;
    
    int nIndex;
    
    for (nIndex = 255; nIndex >= 0; nIndex--)
    {
      xval[255 - nIndex + 1] = nIndex;
    }

    int ch = 0;

    int nVal = 0;
    
    boolean bFoundIt = false;

    // Consumes bytes until the whole pattern has been seen in sequence, which leaves instr just
    // past the block terminator; a mismatch restarts the count from zero.
    while ((ch = instr.read()) != -1) 
    {
      if (ch == xval[nVal]) 
      {
        nVal++;
        
        if (nVal == xval.length) 
        {
          bFoundIt = true;
          
          break;
        }
      } 
      else 
      {
        nVal = 0;
      }
    }

    // Reaching the end of the stream first means the block was cut short.
    if (!bFoundIt) 
    {
    	throw new RuntimeImgException(
    		"GIF file terminated in-between an XMP Extension block", 705);
    }
  }
}
