/*
 * Reads the header of a JPEG 2000 image into fields that the getters return. The one-argument
 * constructor walks the top-level boxes of a JP2 file in order. It requires the signature box
 * first and the file type box second, hands the header box to parseHeaderBox, and records UUID
 * boxes matching XMPUUID in a per-key map that getBoxes copies out. The two-argument constructor
 * instead reads a raw code stream from offset 0 and takes the size, component count and
 * per-component depth from its SIZ marker. Fields that no box or marker filled keep their initial
 * -1, 0 or null values.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;

/**
 * Header info for JP2, or JPC (from the SIZ marker)
 */
public class JP2Header 
{


  // ////////////////////////////////////////////////////////////////////////////
  // These constants define JP2 stuff. They don't get
  // their own file because they are all used only here.
  // ////////////////////////////////////////////////////////////////////////////

  static final int TBOX_SIGNATURE                      = 0x6a502020;
  /**
   * Box type codes compared with a box's m_valTBox. Only the signature, file type, header and UUID
   * types, plus the header child types, have cases here; any other type is skipped whole.
   */
  static final int TBOX_FILE_TYPE                      = 0x66747970;
  static final int TBOX_JP2_HEADER                     = 0x6a703268;
  static final int TBOX_IMAGE_HEADER                   = 0x69686472;
  static final int TBOX_BITS_PER_COMPONENT             = 0x62706363;
  static final int TBOX_COLOR_SPECIFICATION            = 0x636f6c72;
  static final int TBOX_PALETTE                        = 0x70636c72;
  static final int TBOX_COMPONENT_MAPPING              = 0x636d6170;  
  static final int TBOX_CHANNEL_DEFINITION             = 0x63646566;
  static final int TBOX_RESOLUTION                     = 0x72657320;
  static final int TBOX_CAPTURE_RESOLUTION             = 0x72657363;
  static final int TBOX_DEFAULT_DISPLAY_RESOLUTION     = 0x72657364;

  static final int TBOX_CONTIGUOUS_CODESTREAM          = 0x6a703263;
  static final int TBOX_INTELLECTUAL_PROPERTY          = 0x6a703269;
  static final int TBOX_XML                            = 0x786d6c20;
  static final int TBOX_UUID                           = 0x75756964;
  static final int TBOX_UUID_INFO                      = 0x75696e66;
  static final int TBOX_UUID_LIST                      = 0x75637374;
  static final int TBOX_URL                            = 0x75726c20;

  /// File Type box stuff
  static final int JP2_SIGNATURE                       = 0x0d0a870a;
  /**
   * Brand that the file type box must name, either as its own brand or in its compatibility list,
   * for verifyFileTypeBox to accept it.
   */
  static final int JP2_BRAND                           = 0x6a703220;


  /**
   * Color method byte values of a colr box. Enumerated is followed by a 4-byte enumCS, and
   * restricted by an ICC profile that fills the rest of the box.
   */
  static final int METH_ENUMERATED                      = 1;
  static final int METH_RESTRICTED                      = 2;

  // enum cs values
  static final int ENUMCS_SRGB                        = 16;
  static final int ENUMCS_GRAY                        = 17;
  static final int ENUMCS_SYCC                        = 18;

  // cmap MTYP values
  static final int CMAP_MTYP_DIRECT                   = 0;
  static final int CMAP_MTYP_PALETTE                  = 1;


  /// fields
  private long m_height                   = -1;
  private long m_width                    = -1;
  private int m_numComponents             = -1;
  private int[] m_bitsPerComponentMinusOne = null;
  private int m_compressionType           = -1;
  private int m_unknownColorSpace         = -1;
  private int m_intellectualPropertyRights = -1;
  /**
   * Set from the first colr box only. m_enumCS stays -1 unless that box uses the enumerated
   * method, and m_colorProfile stays null unless it uses the restricted method.
   */
  private int m_colorMethod               = -1;
  private int m_enumCS                    = -1;
  private ICC_Profile m_colorProfile      = null; 
  /**
   * Starts at 0, the direct mapping value, so a file without a cmap box reports direct mapping.
   */
  private int m_mappingType               = 0;
  /**
   * Palette data from a pclr box: entry count, column count and per-column depth minus one.
   * m_palette holds entries times columns bytes in stream order, and is filled only when every
   * column is 8 bits or fewer.
   */
  private int m_numPaletteEntries         = -1;
  private int m_numPaletteColumns         = -1;
  private int[] m_numPaletteBitsPerColumnMinusOne = null;
  private byte[] m_palette                = null;

  // if we want to look at other interesting things
  private HashMap m_boxMap =   new HashMap();
  
  // keys for m_boxMap
  public static final String  BOXMAPKEY_XMP = "xmp";  
  

  // the UUID for xmp
  public static final byte[] XMPUUID 
    = {(byte)0xbe, (byte)0x7a, (byte)0xcf, (byte)0xcb,      
       (byte)0x97, (byte)0xa9, (byte)0x42, (byte)0xe8,
       (byte)0x9c, (byte)0x71, (byte)0x99, (byte)0x94,
       (byte)0x91, (byte)0xe3, (byte)0xaf, (byte)0xac };


  public long getHeight()
  {
    return m_height;
  } // END getHeight()

  public long getWidth()
  {
    return m_width;
  } // END getWidth()
  
  public int getNumComponents()
  {
    return m_numComponents;
  } // END getNumComponents()

  public ICC_Profile getColorProfile()
  {
    return m_colorProfile;
  } // END getColorProfile()

  public byte[] getPalette()
  {
    // Returns the stored array itself, which is null when no pclr box was read or it had a column
    // wider than 8 bits.
    return m_palette;
  } // END getPalette()

  public int getMappingType()
  {
    return m_mappingType;
  } // END getMappingType()

  public int getNumPaletteEntries()
  {
    return m_numPaletteEntries;
  } // END getNumPaletteEntries()

  public int[] getNumPaletteBitsPerColumnMinusOne()
  {
    return m_numPaletteBitsPerColumnMinusOne;
  } // END getNumPaletteBitsPerColumnMinusOne()

  public int[] getBitsPerComponentMinusOne()
  {
    return m_bitsPerComponentMinusOne;
  } // END getBitsPerComponentMinusOne
  /**
   * Constructor for JP2
   */
  public JP2Header(SeekableStream stream)
  {
    if (stream == null)
      throw new IllegalArgumentException("null stream");

    // box is reused for each top-level box. boxLength counts the data bytes still unread after the
    // case below, so the skip at the end of the loop lands on the next box.
    JP2Box box = null;
    LinkedList boxList = new LinkedList(); // try to track boxes
    int boxNum = 0; // 0-based
    long amountToSkip = 0;
    long boxLength = 0;

    boolean seenSignature = false;
    boolean seenFileType = false;
    boolean seenHeader = false;

    try
    {
      // Runs until parseBox hits end of stream with EOFException. Any other exception reaches the
      // outer catch, which only logs it, so parsing stops and the seen flags decide the outcome.
      while (true)
      {
        // read a box from the stream.
        try
        {
          box = JP2Box.parseBox(stream);
        }
        catch (EOFException e)
        {
          break; // out of main loop
        }

        // the values we're reading here, we'll overwrite several times.
        //    the alternative would be to
        //    make a different class for each JP2Box subclass.
        boxLength = box.m_lengthDBox;

				switch (box.m_valTBox)
				{
        case TBOX_SIGNATURE:
          // boxNum counts boxes already parsed, so the signature must be box 0 and the file type
          // box must be box 1.
          if (boxNum != 0)
            throw new IllegalArgumentException("signature needs to be the first box");
          if (box.m_lengthDBox != 4)
            throw new IllegalArgumentException("invalid signature length");
          int signature = stream.readInt();
          boxLength -= 4;

          if (signature != JP2_SIGNATURE)
            throw new IllegalArgumentException("invalid signature");

          seenSignature = true;
          break;

        case TBOX_FILE_TYPE:
          if (boxNum != 1)
            throw new IllegalArgumentException("file type needs to be the second box!");

          // verifyFileTypeBox returns the bytes it consumed. For example, with 20 data bytes, a
          // missed brand and a matching first compatibility entry, it returns 12 and leaves 8 for
          // the skip.
          amountToSkip = verifyFileTypeBox(stream, box);
          boxLength -= amountToSkip;

          seenFileType = true;
          break;

        case TBOX_JP2_HEADER:
          // parseHeaderBox reads the whole header box and returns its data length, so boxLength
          // drops to 0 and nothing is skipped.
          amountToSkip = parseHeaderBox(stream, box);
          boxLength -= amountToSkip;
          seenHeader = true;
          break;

        case TBOX_UUID:
          // see if it's an XMP box, else skip it
          long lengthDBox = box.m_lengthDBox;
          boolean isXMPBox = false;

          // Only a box whose data is longer than the 16-byte UUID is checked; a shorter one keeps
          // its full length and is skipped whole. A matching box object is stored, and its payload
          // after the UUID is skipped like any other.
          if (lengthDBox > XMPUUID.length)
          {
            byte[] uuidBuf = new byte[16];
            stream.readFully(uuidBuf);
            isXMPBox = true;
            for (int i = 0; i < XMPUUID.length; i++)
            {
              if (uuidBuf[i] != XMPUUID[i]) // compare byte by byte XMP UUID
              {
                isXMPBox = false;
                break;
              }
            }
            boxLength -= XMPUUID.length;
          }
          if (isXMPBox)
            addToMap(BOXMAPKEY_XMP, box);          
          break;
            
   			} // END switch

        // Every parsed box is listed for the debug dump, whether or not a case handled it.
        boxList.add(box);
        boxNum++;

        // For types without a case, boxLength is still the full data length, so the whole box is
        // passed over.
        stream.skip(boxLength);
      } // END LOOP : for each box
    }
    catch (Exception e)
    {
      DebugPrinter.staticDebugPrint("Error parsing box!");
      DebugPrinter.staticDebugPrint(e);
    }

    // Rejects the file when any of the three required boxes is missing, including when an earlier
    // error stopped the loop.
    if ((!seenSignature)   ||
        (!seenFileType)    ||
        (!seenHeader))
    {
      throw new IllegalArgumentException("didn't see all of sig, filetype and header boxes!");
    }
    
    if (DebugPrinter.staticWillDebugPrint())
    {
      Iterator it = boxList.iterator();
      while (it.hasNext())
      {      
        DebugPrinter.staticDebugPrint("box: " + it.next());
      }
      DebugPrinter.staticDebugPrint("m_height:                     " + m_height);
      DebugPrinter.staticDebugPrint("m_width:                      " + m_width);
      DebugPrinter.staticDebugPrint("m_numComponents:              " + m_numComponents);
      DebugPrinter.staticDebugPrint("m_bitsPerComponentMinusOne:   " + m_bitsPerComponentMinusOne);
      DebugPrinter.staticDebugPrint("m_compressionType:            " + m_compressionType);
      DebugPrinter.staticDebugPrint("m_unknownColorSpace:          " + m_unknownColorSpace);
      DebugPrinter.staticDebugPrint("m_intellectualPropertyRights: " + m_intellectualPropertyRights);
      DebugPrinter.staticDebugPrint("m_colorMethod:                " + m_colorMethod);
      DebugPrinter.staticDebugPrint("m_enumCS:                     " + m_enumCS);
      DebugPrinter.staticDebugPrint("m_colorProfile:               " + m_colorProfile);
      DebugPrinter.staticDebugPrint("m_mappingType:                " + m_mappingType);
      DebugPrinter.staticDebugPrint("m_numPaletteEntries:          " + m_numPaletteEntries);
      DebugPrinter.staticDebugPrint("m_numPaletteColumns:          " + m_numPaletteColumns);
      DebugPrinter.staticDebugPrint("m_palette:                    " + m_palette);
    } // END if
  } // END constructor for Jp2


  /**
   * Construct a JP2Header for raw jpeg2000 code stream
   * read the SIZ marker
   * @param forced must be true
   */
  public JP2Header(SeekableStream stream, boolean forced)
  {
    if (stream == null)
      throw new IllegalArgumentException("null stream");
    // The flag only selects this constructor over the JP2 one; false is rejected.
    if (!forced)
      throw new IllegalArgumentException("wrong code path");

    // verify SOC marker
    int []soc = new int[]{0xff, 0x4f};
    // SIZ marker
    int []siz = new int[]{0xff, 0x51};

    try
    {
      // The code stream must start at offset 0 with the SOC marker immediately followed by SIZ.
      stream.seek(0);
      for (int i = 0; i < soc.length; i++)
        if (stream.readUnsignedByte() != soc[i])
          throw new RuntimeImgException("bad SOC marker in JP2 code stream");
      for (int i = 0; i < siz.length; i++)
        if (stream.readUnsignedByte() != siz[i])
          throw new RuntimeImgException("bad SIZ marker in JP2 code stream");
    
      // Lsiz counts its own two bytes, so a value under 2 is rejected.
      int lengthSiz = stream.readUnsignedShort();
      if (lengthSiz < 2)
        throw new RuntimeImgException("bad SIZ marker length in JP2 code stream: " + lengthSiz);
      stream.readUnsignedShort(); // Rsiz
      // Xsiz and Ysiz are taken as width and height. The image and tile offsets and tile sizes are
      // read only to advance the stream.
      m_width  = stream.readUnsignedInt();
      m_height = stream.readUnsignedInt();
      stream.readUnsignedInt(); // XOsiz
      stream.readUnsignedInt(); // YOsiz
      stream.readUnsignedInt(); // XTsiz
      stream.readUnsignedInt(); // YTsiz
      stream.readUnsignedInt(); // XTOsiz
      stream.readUnsignedInt(); // YTOsiz
    
      m_numComponents = stream.readUnsignedShort();
      m_bitsPerComponentMinusOne = new int[m_numComponents];
      int[]xRsiz = new int[m_numComponents];
      int[]yRsiz = new int[m_numComponents];
      // Three bytes per component: the depth byte, stored as read, then the horizontal and
      // vertical separation, read into local arrays.
      for (int i = 0; i < m_numComponents; i++)
      {
        m_bitsPerComponentMinusOne[i] = stream.readUnsignedByte();
        xRsiz[i] = stream.readUnsignedByte();
        yRsiz[i] = stream.readUnsignedByte();
      } // END LOOP : for each component
    }
    catch (Exception e)
    {
      DebugPrinter.staticDebugPrint("Error reading JP2 Code stream!");
      DebugPrinter.staticDebugPrint(e);
      // Any failure, including the marker checks above, is logged and rethrown as
      // RuntimeImgException code 705 with the cause attached.
      throw new RuntimeImgException("Error reading JP2 Code stream!", 705, e);
    }
  } // END constructor for raw code stream



    /**
     * Reads the children of a header box whose data starts at the current stream position, filling
     * the image, palette, mapping and color fields. Each case leaves the stream at the end of its
     * child. headerBoxRemaining drops by each child's header plus data length until it reaches 0
     * or below.
     */
    private final long parseHeaderBox(SeekableStream stream, JP2Box headerBox) throws IOException
    {
        // read the header box
        long  headerBoxRemaining = headerBox.m_lengthDBox;
        boolean headerSeenColR = false;
        JP2Box  headerBoxChild = null;

        /// LOOP: for each header box child box

        while (headerBoxRemaining > 0)
        {
            headerBoxChild = JP2Box.parseBox(stream);
            long  boxChildRemaining = headerBoxChild.m_lengthDBox;

            switch (headerBoxChild.m_valTBox)
            {
            case TBOX_BITS_PER_COMPONENT:
                stream.skip(boxChildRemaining);
                break;
            case TBOX_IMAGE_HEADER:
                // Reads 14 bytes: height, width, component count, one depth byte, compression
                // type, the unknown-colorspace flag and the IPR flag. The rest of the child is
                // skipped, and the depth byte is copied to every component.
                m_height                   = stream.readUnsignedInt();
                m_width                    = stream.readUnsignedInt();
                m_numComponents            = stream.readUnsignedShort();
                m_bitsPerComponentMinusOne = new int[m_numComponents];
                m_bitsPerComponentMinusOne[0] = stream.readUnsignedByte();
                for (int i = 1; i < m_numComponents; i++)
                    m_bitsPerComponentMinusOne[i] = m_bitsPerComponentMinusOne[0];
                
                m_compressionType          = stream.readUnsignedByte();
                m_unknownColorSpace        = stream.readUnsignedByte();
                m_intellectualPropertyRights    = stream.readUnsignedByte();
                stream.skip(headerBoxChild.m_lengthDBox - 14);
                break;
            case TBOX_CHANNEL_DEFINITION:
                stream.skip(boxChildRemaining);
                break;
            case TBOX_PALETTE:
                // Palette layout is a 2-byte entry count, a 1-byte column count, one depth byte
                // per column, then the entries. For example, 256 entries of 3 columns at depth
                // byte 7 give 3 + 3 + 768 = 774 bytes, all read, leaving 0 to skip.
                long pclrBytesLeft = headerBoxChild.m_lengthDBox;
                m_numPaletteEntries = stream.readUnsignedShort();
                m_numPaletteColumns = stream.readUnsignedByte();
                pclrBytesLeft -= 3;
                m_numPaletteBitsPerColumnMinusOne = new int[m_numPaletteColumns];
                for (int i = 0; i < m_numPaletteColumns; i++)
                {
                    m_numPaletteBitsPerColumnMinusOne[i] = stream.readUnsignedByte();
                }
                pclrBytesLeft -= m_numPaletteColumns;
                // we need to answer if all of the palette are of 8 bits
                //      or less.  if true
                boolean all8BitColors = true;
                for (int i=0; i < m_numPaletteColumns; i++)
                    all8BitColors &= (m_numPaletteBitsPerColumnMinusOne[i]) <= 7;
                
                // store bytes
                int paletteBytes = m_numPaletteEntries * m_numPaletteColumns;
                // entries are one byte per column only when every column has 8 bits or fewer
                if (all8BitColors && pclrBytesLeft >= paletteBytes)
                {
                    m_palette = new byte[paletteBytes];
                    stream.readFully(m_palette);
                    pclrBytesLeft -= paletteBytes;
                }
                // Bytes left here, from a palette with a wide column or a short box, are logged
                // and skipped so the next child starts at its boundary.
                if (pclrBytesLeft > 0)
                    DebugPrinter.staticDebugPrint("JP2Header palette -- pmapBytesLeft: " + pclrBytesLeft);
                stream.skip(pclrBytesLeft);
                break;
                
            case TBOX_COMPONENT_MAPPING:
                // Each cmap entry is 4 bytes: a 2-byte component index, the mapping type and the
                // palette column. Only the type is kept, and the last entry's type wins; differing
                // types are logged. A 12-byte box gives 3 entries and ends with 0 left.
                long cmapBytesLeft = headerBoxChild.m_lengthDBox;
                int k = 0;
                while (cmapBytesLeft > 0)
                {
                    // component index
                    stream.readUnsignedShort();
                    int mappingType =
                        stream.readUnsignedByte();
                    if ((k > 0) &&
                        (mappingType != m_mappingType))
                        DebugPrinter.staticDebugPrint("JP2Header: mix-and-match cmap.MTYP");
                    m_mappingType = mappingType;
                    // palette column
                    stream.readUnsignedByte();
                    cmapBytesLeft -= 4;
                    k++;
                }
                if (cmapBytesLeft > 0)
                {
                    DebugPrinter.staticDebugPrint("JP2Header: extra cmapBytesLeft:" + cmapBytesLeft);
                }
                stream.skip(cmapBytesLeft);
                break;
            case TBOX_COLOR_SPECIFICATION:
                // only deal with first colr box
                // it could be a colr restricted to ICC
                long colrBytesLeft = headerBoxChild.m_lengthDBox;
                // Only the first colr box is read. For later ones colrBytesLeft is still the full
                // data length, so the whole box is skipped. Methods other than 1 and 2 leave
                // everything after the 3 leading bytes to the skip.
                if (!headerSeenColR)
                {
                    m_colorMethod = stream.readUnsignedByte();
                    // precedence
                    stream.readUnsignedByte();
                    // approximation
                    stream.readUnsignedByte();
                    colrBytesLeft -= 3;

                    if (m_colorMethod == METH_ENUMERATED)
                    {
                        // read the enumCS
                        m_enumCS = stream.readInt();
                        colrBytesLeft -= 4;
                    }
                    else if (m_colorMethod == METH_RESTRICTED)
                    {
                        // icc restricted profile
                        byte iccBuf[] = readBoxBytes(stream, colrBytesLeft);
                        // The restricted profile fills the rest of the box, so all of it is
                        // consumed. For example, a 500-byte box leaves 497 profile bytes.
                        m_colorProfile = ICC_Profile.getInstance(iccBuf);
                        colrBytesLeft = 0;
                    }
                }
                headerSeenColR = true;
                stream.skip(colrBytesLeft);
                break;
            default:
                stream.skip(boxChildRemaining);
                break;
            } // END SWITCH: headerBoxChild.m_valTBox
            // Subtracts the child's header plus data length, which matches what the cases above
            // consumed from the stream.
            headerBoxRemaining -= (headerBoxChild.m_lenLXLT +
                                   headerBoxChild.m_lengthDBox);
        }  // END LOOP : for each header box child

        // Returns the data length rather than a count of bytes read, so the caller treats the
        // whole box as consumed.
        return headerBox.m_lengthDBox;
    } // parseHeaderBox


    /**
     * Reads the given number of bytes, growing the buffer only as data
     * actually arrives from the stream.
     */
    private static byte[] readBoxBytes(SeekableStream stream, long length) throws IOException
    {
        // Refuses negative lengths and any length that cannot index a Java array, before
        // allocating anything.
        if (length < 0 || length > Integer.MAX_VALUE)
            throw new IOException("invalid box data length: " + length);

        // Initial capacity is capped at 8192, so a large declared length costs memory only as
        // bytes arrive. For example, 20000 bytes come in reads of up to 8192, 8192 and 3616.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int)Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        long remaining = length;
        while (remaining > 0)
        {
            int n = stream.read(chunk, 0, (int)Math.min(remaining, chunk.length));
            // read may return fewer bytes than asked; only -1 means the stream ended early,
            // reported as EOFException.
            if (n < 0)
                throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    } // readBoxBytes





  /**
   * Reads the brand and minor version, 8 bytes, and returns 8 when the brand matches. Otherwise it
   * scans 4-byte compatibility entries until one matches and returns the bytes consumed, leaving
   * the rest for the caller to skip. If neither matches it throws RuntimeException, which the
   * constructor's catch logs before rejecting the file.
   */
  private static final long verifyFileTypeBox(SeekableStream stream, JP2Box fileTypeBox)
    throws IOException
  {
     long seekTo = 0;


        int brand = stream.readInt();
        seekTo += 4;
        // minor version, ignored
        stream.readInt();
        seekTo += 4;
        if (brand == JP2_BRAND)
            return seekTo;
        // check compatibility list
        boolean foundJP2 = false;
        long rem = fileTypeBox.m_lengthDBox-seekTo;
        // rem >= 4 stops on a trailing partial entry, so the scan does not read past the box data.
        while ((!foundJP2) && (rem >= 4))
        {
            if (stream.readInt() == JP2_BRAND)
                foundJP2 = true;
            seekTo += 4;
            rem -= 4;
        }
        if (!foundJP2)
            throw new RuntimeException("Didn't find brand in BR or CL");

        return seekTo;
  } // verifyFileTypeBox


  /**
   * Appends the box to the list kept under the key.
   */
  private void addToMap(String key, JP2Box box) 
  {
    // Creates the list on first use of a key; later boxes for the same key are appended in stream
    // order.
    Object list = m_boxMap.get(key);

    if (list == null) 
      list = new LinkedList();
      
    ((LinkedList)list).add(box);
    m_boxMap.put(key, list);
  } // END addToMap

  
  /**
   * @return null for no match
   */
  public LinkedList getBoxes(String key) 
  {

    // Returns a shallow copy of the list, so callers can change the list without touching the map
    // while the boxes themselves are shared. Returns null when no box was stored under the key.
    Object list = m_boxMap.get(key);

    if (list != null)
      return  (LinkedList)(((LinkedList)list).clone());
    else
      return null;
  } // END getBoxes


} // END class JP2Header
