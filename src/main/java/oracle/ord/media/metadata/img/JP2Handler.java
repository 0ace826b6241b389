/*
 * Reads and writes XMP packets stored in a JPEG 2000 UUID box, under the format name JP2. Both
 * directions parse the file with JP2Header from offset 0 and look up boxes under the XMP key.
 * getMetadata hands the data of the first such box, after the UUID, to an XMP meta handler.
 * putMetadata copies the file without any of its XMP boxes and appends one new UUID box through
 * writeUUIDBox. Both restore the caller's input position on normal return.
 */
package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.RWUtils;
import oracle.ord.media.jai.codec.JP2Box;
import oracle.ord.media.jai.codec.JP2Header;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.MetaHandlerFactory;
import oracle.ord.media.metadata.Utils;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

public class JP2Handler extends ImgHandler 
{

  // this is this internal class type. 
  private static final int MY_META = Utils.XMP_METADATA;

  private static DebugPrinter debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);
  /**
   * Chunk size passed to RWUtils.copyBytes.
   */
  private int m_bufferSize = 8192;
  
  public JP2Handler()
  {
    // empty
  }
  
  /**
   * {@inheritDoc} What is the name of the file format it can handle.
   */
   public String getFormatName()
   {
    return "JP2";
   }

  /**
   * {@inheritDoc} Get the XMP metadata as a list of XML documents. 
   * 
   * @throws IOException
   */
  public List getMetadata(SeekableStream instr, int metadataType)
  throws IOException 
  {
    List resultList = new ArrayList();

    XMLDocument result = null;

    debugPrinter.print("JP2Handler begin getMetadata");
    
    // first check to see if input is compatible.
    if (!Utils.supportsMetadataType(MY_META, metadataType))
    {
        // A request without the XMP bit gets an empty list.
        return resultList;
    }
        
    //we only support XMP now
    boolean bRetrieveXMP = false;
    bRetrieveXMP = (0 != (metadataType & Utils.XMP_METADATA));
    if (!bRetrieveXMP)
    {
      return resultList;
    }
    
    
    // Saved because JP2Header parses from offset 0.
    long initPtr = instr.getFilePointer();
    
    instr.seek(0L);
    
    JP2Header header = new JP2Header(instr);
    
    LinkedList xmpBoxList = header.getBoxes(JP2Header.BOXMAPKEY_XMP);
    
    if (xmpBoxList != null)
    {
      debugPrinter.print("Found XMP");
      
      // Only the first XMP box in the list is read, even when the file has several.
      JP2Box xmpBox = (JP2Box)xmpBoxList.get(0);
      
      // Box data begins with the XMP UUID, so the packet is the remainder; a negative value means
      // the box is shorter than the UUID.
      long xmpBlockLen = xmpBox.getDataBoxLength() 
                     - JP2Header.XMPUUID.length;
      
      if (xmpBlockLen < 0)
      {
        throw new RuntimeImgException("Invalid XMP box length " + xmpBlockLen,
            599);
      }
      // Reading into a byte array needs the length to survive the cast to int.
      if ((int)xmpBlockLen != xmpBlockLen)
      {
        throw new RuntimeImgException("Cannot fit the XMP packet into a byte buffer",
            599);
      }
      byte[] xmpInBytes = new byte[(int)xmpBlockLen];
      instr.seek(xmpBox.getDataBoxOffset() + JP2Header.XMPUUID.length);
      instr.readFully(xmpInBytes);
      result = MetaHandlerFactory.createMetaHandler(
          Utils.XMP_METADATA, Utils.JP2_FORMAT)
          .getMetadata(new ByteArraySeekableStream(xmpInBytes));

      if (null != result)
      {
        resultList.add(result);
      }
    }
    
    instr.seek(initPtr);
    
    return resultList;
  }

  /**
   * {@inheritDoc}
   */
  public void putMetadata(SeekableStream instr, SeekableOutputStream outstr,
      Document doc, int metadataType, String encoding)
      throws IOException   
  
  {
    debugPrinter.print("JP2Handler begin putMetadata");
    
    if (encoding == null)
    {
      throw new RuntimeImgException(
              "encoding value is null or invalid", 212);
    }
    
    // Unlike the GIF handler, any non-null encoding is passed on to the meta handler.
    MetaHandler mdHandler = MetaHandlerFactory.createMetaHandler(metadataType,
        doc);

    long initPtr = instr.getFilePointer();
    instr.seek(0);

    LinkedList xmpList;
    JP2Header header;

    header = new JP2Header(instr);
    xmpList = header.getBoxes(JP2Header.BOXMAPKEY_XMP);
    
    if (xmpList != null)
    {
      debugPrinter.print("Found XMP");
      
      Object[] xmpArray = xmpList.toArray();
      
      //sort the xmpArray according to their locations
      if (xmpArray.length > 1)
      {
        // Sorting by offset lets the copy loop below advance through the input in one forward
        // pass.
        Arrays.sort(xmpArray, new Comparator()
        {
          public final int compare(Object a, Object b)
          {
            long offA = ((JP2Box) a).getBoxOffset();
            long offB = ((JP2Box) b).getBoxOffset();
            // Compares instead of subtracting, so offsets that are far apart cannot overflow an
            // int result.
            return (offA > offB) ? 1 : (offA == offB ? 0 : -1);
          }
        });
      }
      
      //Now we have the XMP boxes in increasing order; copy everything
      //except the existing XMP boxes.
      instr.seek(0);
      // markPt is the input offset up to which bytes have been handled. With boxes at 100 (length
      // 50) and 400 (length 30), the loop copies bytes 0-99, jumps to 150, copies 250 bytes up to
      // 400 and jumps to 430; the copy below then takes the rest.
      long markPt = 0;
      for (int i = 0; i < xmpArray.length; i++)
      {
        long beginXMP = ((JP2Box)xmpArray[i]).getBoxOffset();
        long lenXMP = ((JP2Box)xmpArray[i]).getBoxLength();
        debugPrinter.print("The " + i + "th XMP block offset " + beginXMP + " length " + lenXMP);
        RWUtils.copyBytes(instr, outstr, beginXMP - markPt, m_bufferSize);
        instr.seek(beginXMP + lenXMP);
        markPt = beginXMP + lenXMP;
      }
      RWUtils.copyBytes(instr, outstr, m_bufferSize);
    }
    else
    {
      //copy the whole stream
      instr.seek(0);
      debugPrinter.print("Copy the whole stream");
      
      RWUtils.copyBytes(instr, outstr, m_bufferSize);
    }
    
    // The new box always goes at the end of the output, after the copied content.
    writeUUIDBox(outstr, mdHandler, encoding);

    instr.seek(initPtr);
  }

  /**
   * Writes a box header with a zero placeholder length, the type and the XMP UUID, then lets the
   * handler write the packet capped at 4294967295 bytes, the largest unsigned 32-bit value. The
   * reported length is checked against the bytes actually written before the real length is filled
   * in.
   */
  private void writeUUIDBox(SeekableOutputStream outstr,
                            MetaHandler mdHandler,
                            String encoding) 
  throws IOException
  {
    int mdtype = mdHandler.getFormatType();

    if (mdtype != Utils.XMP_METADATA)
    {
      throw new RuntimeImgException(
    	"The meta handler is not xmp but " + mdtype, 201);
    }
    
    long beginXMP = outstr.getFilePointer();
               
    
    //write out a length of 4 bytes
    RWUtils.writeUnsignedInt(outstr, 0L);
    
    //write out the 'uuid' tag of 4 bytes
    RWUtils.writeUnsignedInt(outstr, 1970628964L);
    
    //write the uuid XMP
    outstr.write(JP2Header.XMPUUID);
        
    mdHandler.putMetadata(outstr, encoding, 4294967295L);
    
    long lenXMP = mdHandler.getOutputLength();
    
    if (lenXMP > 4294967295L)
    {
      throw new RuntimeImgException(
        "The returned xpacket length " + lenXMP 
         + " is over the input maxsize " + 4294967295L, 599);
    }
        
    // The 4 + 4 are the length and type fields; a reported length that disagrees with the pointer
    // movement is rejected.
    if (lenXMP != (outstr.getFilePointer() - beginXMP - 4 - 
                 4 - JP2Header.XMPUUID.length))
    {
      throw new RuntimeImgException(
        "The returned xpacket length " + lenXMP 
         + " not equals the length computed from the file pointer " 
         + (outstr.getFilePointer() - beginXMP - 4 - 
                 4 - JP2Header.XMPUUID.length), 599);
    }
    // For a 1000-byte packet the patched length is 8 + UUID length + 1000; the pointer then
    // returns to endXMP so that later writes follow the box.
    long endXMP = outstr.getFilePointer();
    
    //now reposition the output file to fill in the actual xpacket length
    outstr.seek(beginXMP);
    //length now equals 8 + UUID length + XMP Packet length
    RWUtils.writeUnsignedInt(outstr, 4 + 4 + lenXMP + JP2Header.XMPUUID.length);
    outstr.seek(endXMP);
  }
}
