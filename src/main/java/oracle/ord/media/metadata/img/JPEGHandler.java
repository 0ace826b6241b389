package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.RWUtils;
import oracle.ord.media.jai.codec.IPTCMetadata;
import oracle.ord.media.jai.codec.JPEGMarkerData;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.MetaHandlerFactory;
import oracle.ord.media.metadata.Utils;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

/**
 * Reads EXIF (APP1 "Exif"), IPTC (APP13 Photoshop resources) and XMP
 * (APP1 XMP namespace) from JPEG files, and writes XMP as an APP1 segment.
 */
public class JPEGHandler extends ImgHandler
{
  // this is the internal class type.
  private static final int MY_META = 14; // EXIF | IPTC | XMP

  private static final int APP0 = 0xE0;
  private static final int APP1 = 0xE1;
  private static final int APP13 = 0xED;
  private static final int SOS = 0xDA;
  private static final int EOI = 0xD9;

  private static final byte[] EXIF_ID = {'E', 'x', 'i', 'f', 0, 0};
  private static final byte[] XMP_ID = "http://ns.adobe.com/xap/1.0/\0".getBytes();
  private static final byte[] XMP_EXT_ID = "http://ns.adobe.com/xmp/extension/\0".getBytes();

  // a segment holds at most 65535 bytes with its length field and the XMP id
  private static final long MAX_XMP_LENGTH = 65535 - 2 - XMP_ID.length;

  private static DebugPrinter debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);
  private int m_bufferSize = 8192;

  public JPEGHandler()
  {
    // empty
  }

  /**
   * {@inheritDoc} What is the name of the file format it can handle.
   */
  public String getFormatName()
  {
    return "JPEG";
  }

  /**
   * {@inheritDoc} Get the IPTC, EXIF and XMP metadata found before the
   * image data, in that order.
   */
  public List getMetadata(SeekableStream instr, int metadataType)
    throws IOException
  {
    List resultList = new ArrayList();
    if (!Utils.supportsMetadataType(MY_META, metadataType))
    {
      return resultList;
    }

    long initPtr = instr.getFilePointer();
    readSOI(instr);
    XMLDocument exif = null;
    XMLDocument xmp = null;
    LinkedList app13List = new LinkedList();
    int marker;
    while ((marker = nextMarker(instr)) != SOS && marker != EOI)
    {
      if (!hasLength(marker))
      {
        continue;
      }
      int len = instr.readUnsignedShort() - 2;
      long dataPtr = instr.getFilePointer();
      if (marker == APP13)
      {
        app13List.add(new JPEGMarkerData(marker, instr, dataPtr, len));
      }
      else if (marker == APP1)
      {
        byte[] data = new byte[len];
        instr.readFully(data);
        if (null == exif && 0 != (metadataType & Utils.EXIF_METADATA)
            && startsWith(data, EXIF_ID))
        {
          debugPrinter.print("JPEG: found EXIF");
          exif = MetaHandlerFactory.createMetaHandler(Utils.EXIF_METADATA,
              Utils.JPEG_FORMAT).getMetadata(new ByteArraySeekableStream(
              Arrays.copyOfRange(data, EXIF_ID.length, len)));
        }
        else if (null == xmp && 0 != (metadataType & Utils.XMP_METADATA)
            && startsWith(data, XMP_ID))
        {
          debugPrinter.print("JPEG: found XMP");
          xmp = MetaHandlerFactory.createMetaHandler(Utils.XMP_METADATA,
              Utils.JPEG_FORMAT).getMetadata(new ByteArraySeekableStream(
              Arrays.copyOfRange(data, XMP_ID.length, len)));
        }
      }
      instr.seek(dataPtr + len);
    }

    if (0 != (metadataType & Utils.IPTC_METADATA))
    {
      byte[] iim = IPTCMetadata.createFromApp13Markers(app13List).getData();
      if (null != iim)
      {
        debugPrinter.print("JPEG: found IPTC");
        resultList.add(MetaHandlerFactory.createMetaHandler(Utils.IPTC_METADATA,
            Utils.JPEG_FORMAT).getMetadata(new ByteArraySeekableStream(iim)));
      }
    }
    if (null != exif)
    {
      resultList.add(exif);
    }
    if (null != xmp)
    {
      resultList.add(xmp);
    }
    instr.seek(initPtr);
    return resultList;
  }

  /**
   * {@inheritDoc} Writes the XMP packet as an APP1 segment after SOI and the
   * APP0 and EXIF segments that follow it; the old XMP segments are dropped.
   */
  public void putMetadata(SeekableStream instr, SeekableOutputStream outstr,
      Document doc, int metadataType, String encoding)
      throws IOException
  {
    debugPrinter.print("JPEGHandler begin putMetadata");

    if (null == encoding)
    {
      throw new RuntimeImgException("encoding value is null or invalid", 212);
    }
    // xmp packet must be in UTF-8, other encodings not supported
    else if (!"UTF-8".equals(encoding.toUpperCase(Locale.US)))
    {
      throw new RuntimeImgException(
          "encoding must be UTF-8 for JPEG format images", 202);
    }

    MetaHandler mdHandler = MetaHandlerFactory.createMetaHandler(metadataType, doc);

    long initPtr = instr.getFilePointer();
    readSOI(instr);
    outstr.write(0xFF);
    outstr.write(0xD8);
    boolean xmpWritten = false;
    int marker;
    while ((marker = nextMarker(instr)) != SOS && marker != EOI)
    {
      if (!hasLength(marker))
      {
        outstr.write(0xFF);
        outstr.write(marker);
        continue;
      }
      int len = instr.readUnsignedShort();
      byte[] data = new byte[len - 2];
      instr.readFully(data);
      if (!xmpWritten && marker != APP0
          && !(marker == APP1 && startsWith(data, EXIF_ID)))
      {
        writeXMPSegment(outstr, mdHandler, encoding);
        xmpWritten = true;
      }
      if (marker == APP1
          && (startsWith(data, XMP_ID) || startsWith(data, XMP_EXT_ID)))
      {
        continue;
      }
      outstr.write(0xFF);
      outstr.write(marker);
      RWUtils.writeUnsignedShort(outstr, len);
      outstr.write(data);
    }
    if (!xmpWritten)
    {
      writeXMPSegment(outstr, mdHandler, encoding);
    }
    // the image data from SOS (or EOI) on is copied as it is
    outstr.write(0xFF);
    outstr.write(marker);
    RWUtils.copyBytes(instr, outstr, m_bufferSize);

    instr.seek(initPtr);
  }

  private void writeXMPSegment(SeekableOutputStream outstr,
      MetaHandler mdHandler, String encoding) throws IOException
  {
    outstr.write(0xFF);
    outstr.write(APP1);
    long lenPtr = outstr.getFilePointer();
    RWUtils.writeUnsignedShort(outstr, 0);
    outstr.write(XMP_ID);
    mdHandler.putMetadata(outstr, encoding, MAX_XMP_LENGTH);
    long endPtr = outstr.getFilePointer();
    outstr.seek(lenPtr);
    RWUtils.writeUnsignedShort(outstr,
        2 + XMP_ID.length + (int) mdHandler.getOutputLength());
    outstr.seek(endPtr);
  }

  private static void readSOI(SeekableStream instr) throws IOException
  {
    instr.seek(0);
    if (instr.readUnsignedShort() != 0xFFD8)
    {
      throw new RuntimeImgException("No JPEG SOI marker", 705);
    }
  }

  // reads a marker, skipping its fill bytes
  private static int nextMarker(SeekableStream instr) throws IOException
  {
    int b = instr.readUnsignedByte();
    if (b != 0xFF)
    {
      throw new RuntimeImgException("JPEG marker expected", 705);
    }
    while (b == 0xFF)
    {
      b = instr.readUnsignedByte();
    }
    return b;
  }

  // TEM and RST0-7 stand alone
  private static boolean hasLength(int marker)
  {
    return marker != 0x01 && (marker < 0xD0 || marker > 0xD7);
  }

  private static boolean startsWith(byte[] data, byte[] id)
  {
    return data.length >= id.length
        && Arrays.equals(Arrays.copyOf(data, id.length), id);
  }
}
