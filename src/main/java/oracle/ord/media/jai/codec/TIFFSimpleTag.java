/*
 * Holds one 12-byte TIFF directory entry, decoded from a byte array in the file's byte order and
 * kept together with its raw bytes. parseDirectory reads entries in bulk. Each entry records
 * whether its 4-byte value field is a file offset or the value itself, so a writer can relocate
 * offsets and copy inline values. writeToBuffer encodes the entry again, optionally in another
 * byte order, and the predicates let callers pick out offset, byte-count and compression fields.
 */
package oracle.ord.media.jai.codec;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;

/**
 * Represents a TIFF field.
 * 
 * Mixed information of TIFFField and TIFFTag.
 * This class is only used for reading and writing. 
 * Data tags(StripOffset/StripByteCount) and IFD offset field are
 * treated in the same way.
 * 
 * @see com.sun.media.jai.codec.TIFFField
 * @see com.sun.media.jai.codec.TIFFTag
 */
public class TIFFSimpleTag {
  private static DebugPrinter debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);
  
  /** some constant, the same as TIFFField, TIFFTag */
  public static final int TIFF_BYTE = 1;
  public static final int TIFF_ASCII = 2;
  public static final int TIFF_SHORT = 3;
  public static final int TIFF_LONG = 4;
  public static final int TIFF_RATIONAL = 5;
  public static final int TIFF_SBYTE = 6;
  public static final int TIFF_UNDEFINED = 7;
  public static final int TIFF_SSHORT = 8;
  public static final int TIFF_SLONG = 9;
  public static final int TIFF_SRATIONAL = 10;
  public static final int TIFF_FLOAT = 11;
  public static final int TIFF_DOUBLE = 12;
  
  /** sizeOfType.length is one more than the last type constant */
  public static final int[] sizeOfType = {
    0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8
  };
  
  /** some constant, the same as TIFFDirectory */
  public static final int TIFF_TAG_UNKNOWN =                      0x00000000;
  public static final int TIFF_TAG_COMPRESSION_TYPE =             0x00000103;
  public static final int TIFF_TAG_STRIP_OFFSETS =                0x00000111;
  public static final int TIFF_TAG_TILE_OFFSETS =                 0x00000144;
  public static final int TIFF_TAG_STRIP_BYTE_COUNTS =            0x00000117;
  public static final int TIFF_TAG_TILE_BYTE_COUNTS =             0x00000145;
  
  /** IFD pointer tags and the old JPEG compression type */
  private static final int TIFF_TAG_EXIF_IFD =                    34665;
  private static final int TIFF_TAG_GPS_IFD  =                    34853;
  private static final int TIFF_TAG_INTER_IFD =                   40965;
  private static final int TIFF_COMPRESSION_TYPE_OLD_JPEG =       6;
  
  /** 
   * Size constants 
   */
  public static final int TAG_SIZE           =                    12;
  /**
   * An entry is tag (2) + type (2) + count (4) + value or offset (4) = TAG_SIZE bytes.
   */
  public static final int TAG_FIELD_SIZE     =                     2;
  public static final int TAG_TYPE_SIZE      =                     2;
  public static final int TAG_COUNT_SIZE     =                     4;
  public static final int TAG_VALUEOFFSET_SIZE =                   4;
  
  // int is enough
  public int tag;
  public int type;
  public int count;
  /**
   * Holds the inline value or the file offset of the data, depending on isOffset; 4-byte values
   * above 0x7FFFFFFF come out negative.
   */
  public int valueOffset;
  
  /** isOffset is used for read and write */ 
  public boolean isOffset = false;
  /** isInvalid is used for read and write, set when the entry
    * cannot be parsed properly.
    */
  public boolean isInvalid = false;
  /** keep endian */
  public boolean isBigEndian;
  
  /**
   * This is count times the type size, computed as a long so that large counts cannot overflow.
   */
  public long dataLengthInBytes;
  /** For append IFD usage */
  public byte[] rawDirectoryEntry = new byte[TAG_SIZE];
  
  /** Build all the tags from a directory */ 
  public static TIFFSimpleTag[] parseDirectory(byte[] buf, boolean isBigEndian) {
    // buf holds only the entries, without the leading count or the trailing next-IFD offset;
    // trailing bytes short of a whole entry are ignored.
    int tagLen = buf.length/TAG_SIZE;
    TIFFSimpleTag[] tags = new TIFFSimpleTag[tagLen];
    for(int i=0; i<tagLen; i++) {
      tags[i] = new TIFFSimpleTag(buf, i*TAG_SIZE, isBigEndian);
    }
      
    return tags;
  }
  
  /** Constructor */
  public TIFFSimpleTag(byte[] buf, int offset, boolean isBigEndian) {
    this.isBigEndian = isBigEndian;
    
    // offset must leave TAG_SIZE bytes in buf. The raw copy is taken before parsing, so the
    // original bytes are kept even if the entry turns out to be invalid.
    int bufOffset = offset;
    // keep raw buffer
    System.arraycopy(buf, offset, rawDirectoryEntry, 0, TAG_SIZE);
    
    // get tag field
    tag = parseDataType(buf, bufOffset, TAG_FIELD_SIZE, isBigEndian);
    bufOffset += TAG_FIELD_SIZE;
    debugPrinter.print("tag 0x"+Integer.toHexString(tag).toUpperCase() + "(" + tag + ")");
    
    // get type field
    type = parseDataType(buf, bufOffset, TAG_TYPE_SIZE, isBigEndian);
    bufOffset += TAG_TYPE_SIZE;
    
    // get count field
    count = parseDataType(buf, bufOffset, TAG_COUNT_SIZE, isBigEndian);
    bufOffset += TAG_COUNT_SIZE;

    // get valueOffset field
    try{
      // Example: a SHORT (size 2) with count 3 takes 6 bytes, more than the 4-byte field, so the
      // field is an offset; with count 1 it takes 2 bytes and is inline. A type above 12 indexes
      // past sizeOfType and lands in the catch.
      dataLengthInBytes = (long)count*sizeOfType[type];

      if (dataLengthInBytes > TAG_VALUEOFFSET_SIZE) {
        isOffset = true;
        valueOffset = parseDataType(buf, bufOffset, 
            TAG_VALUEOFFSET_SIZE, this.isBigEndian);
        bufOffset += TAG_VALUEOFFSET_SIZE;
      } else {
        // These IFD pointer tags fit inline but hold a file position, so they are marked as
        // offsets.
        if( TIFF_TAG_EXIF_IFD == tag || TIFF_TAG_GPS_IFD == tag || 
            TIFF_TAG_INTER_IFD == tag){
          isOffset = true;
        }else{
          isOffset = false;      
        }
        // Inline values are read from the start of the field using the type's own size. For
        // example, big-endian bytes 00 03 00 00 for a SHORT give 3.
        valueOffset = parseDataType(buf, bufOffset, 
            sizeOfType[type], this.isBigEndian);
        bufOffset += TAG_VALUEOFFSET_SIZE;
      }
    }catch(ArrayIndexOutOfBoundsException | RuntimeImgException ae){
      /*
       * The type is out of range, or its inline value has no readable
       * size (type 0, or an 8-byte type with count 0). The 'isInvalid'
       * flag is set to tell the writer not to write this tag.
       */
      isInvalid = true;
      // Type and value are reset so the entry carries no data; isInvalid is what tells the writer
      // to leave the entry out.
      type = 0; 
      valueOffset = 0; 
    }
  }
  
  /** If is IFD offset field */
  public boolean isIFDOffsetTag() {
    return TIFF_TAG_EXIF_IFD == tag || TIFF_TAG_GPS_IFD == tag || 
           TIFF_TAG_INTER_IFD == tag;
  }
  
  /** If is data offset field */
  public boolean isDataOffsetTag() {
    return TIFF_TAG_STRIP_OFFSETS == tag || TIFF_TAG_TILE_OFFSETS == tag;
  }
  
  /** If is data byte count field */
  public boolean isStripByteCountTag() {
    return TIFF_TAG_STRIP_BYTE_COUNTS == tag || 
           TIFF_TAG_TILE_BYTE_COUNTS == tag;
  }
  
  /** If is un-supported compression field. For now old JPEG only */ 
  public boolean isUnsupportedCompressionTag() {
    // Compression values are stored inline, so valueOffset holds the compression number itself
    // here.
    return TIFF_TAG_COMPRESSION_TYPE == tag && 
           TIFF_COMPRESSION_TYPE_OLD_JPEG == valueOffset;
  }

  /**
   *  Parse an unsigned value of 1, 2 or 4 bytes into an int,
   *  honouring the given byte order.
   */
  public static int parseDataType(byte[] buf, int bufOffset, int dataSize, 
      boolean isBigEndian) {

    int value = 0;

    // Each byte is masked to 0..255 before the bytes are combined, so the result is unsigned
    // within its size. Example: little-endian 01 02 read as a 2-byte value gives 0x0201 = 513.
    switch( dataSize ) { 
      case 1 : // byte value, unsigned or signed doesn't matter
        value = 0x000000FF & (int)(buf[bufOffset]);
        break;
      case 2 : // unsigned short 
        if(isBigEndian)
          value = ((0x000000FF & (int)(buf[bufOffset]))<<8) 
                             | (0x000000FF & (int)(buf[bufOffset+1]));
        else
          value = ((0x000000FF & (int)(buf[bufOffset+1]))<<8) 
                             | (0x000000FF & (int)(buf[bufOffset]));
        break;
      case 4 : // unsigned long
        if(isBigEndian) 
          value = ((0x000000FF & (int)(buf[bufOffset]))<<24) 
                  | ((0x000000FF & (int)(buf[bufOffset+1]))<<16) 
                  | ((0x000000FF & (int)(buf[bufOffset+2]))<<8) 
                  | (0x000000FF & (int)(buf[bufOffset+3])) ;
        else
          value = ((0x000000FF & (int)(buf[bufOffset+3]))<<24) 
                  | ((0x000000FF & (int)(buf[bufOffset+2]))<<16) 
                  | ((0x000000FF & (int)(buf[bufOffset+1]))<<8) 
                  | (0x000000FF & (int)(buf[bufOffset]));
        break;
      default:
        // Any size other than 1, 2 or 4, such as 8 for RATIONAL or 0 for type 0, fails with code
        // 705.
        throw new RuntimeImgException("Illegal data type size to parse:"
                                         + dataSize, 705);
    }
    
    return value;
  }
  
  /**
   *  Write any int into byte array buffer in the given byte order.
   *  Used for writing directory.
   */                                        
  public static void writeDataType(int value, byte[] buf, int bufOffset,
                                                  int dataSize, boolean isBigEndian) {
    // Only the low dataSize bytes of value are written, in the requested order; the rest of buf is
    // left untouched.
    switch( dataSize ) { 
      case 1 : // byte value, unsigned or signed doesn't matter
        buf[bufOffset] =  (byte)(value & 0xFF);
        break;
      case 2 : // unsigned short 
        if(isBigEndian) {
          buf[bufOffset] =  (byte)((value & 0xFF00)>>8);
          buf[bufOffset+1] = (byte)(value & 0x00FF);
        } else {
          buf[bufOffset+1] =  (byte)((value & 0xFF00)>>8);
          buf[bufOffset] = (byte)(value & 0x00FF);
        }
        break;
      case 4 : // unsigned long
        if(isBigEndian){
          buf[bufOffset] =  (byte)((value & 0xFF000000)>>24);
          buf[bufOffset+1] = (byte)((value & 0x00FF0000)>>16);
          buf[bufOffset+2] = (byte)((value & 0x0000FF00)>>8);
          buf[bufOffset+3] = (byte)(value & 0x000000FF);
        } else {
          buf[bufOffset+3] =   (byte)((value & 0xFF000000)>>24);
          buf[bufOffset+2] = (byte)((value & 0x00FF0000)>>16);
          buf[bufOffset+1] = (byte)((value & 0x0000FF00)>>8);
          buf[bufOffset] = (byte)(value & 0x000000FF);
        }
        break;
      default:
        throw new RuntimeImgException("Illegal data type size to parse:"
                                         + dataSize, 705);
    }
  }
                                             
  public void writeToBuffer(byte[] directoryEntryBuffer, int bufPointer) {                                               
    // Uses the byte order the entry was read with.
    writeToBuffer(directoryEntryBuffer, bufPointer, isBigEndian);
  }                                                     
  
  /**
   *  Directly write a DirectoryEntry to a byte buffer 
   */                                             
  public void writeToBuffer(byte[] directoryEntryBuffer, int bufPointer, 
      boolean isBigEndian) {
    int bytebufPointer = bufPointer;
    
    // write first 2-bytes tag, eg. 0xFF28
    writeDataType(tag, directoryEntryBuffer, bytebufPointer, 
                          TAG_FIELD_SIZE, isBigEndian);
    bytebufPointer += TAG_FIELD_SIZE;
    
    // write next 2-bytes type, eg. 0x0000 ~ 0x0004          
    writeDataType(type, directoryEntryBuffer, bytebufPointer, 
                          TAG_TYPE_SIZE, isBigEndian);
    bytebufPointer += TAG_TYPE_SIZE;
    
    // write next 4-bytes count, eg. 0x1234
    writeDataType(count, directoryEntryBuffer, bytebufPointer, 
                          TAG_COUNT_SIZE, isBigEndian);
    bytebufPointer += TAG_COUNT_SIZE;
    
    // An offset always takes all 4 bytes. Inline values take count times their type's size: the
    // first is valueOffset, the others are taken from the raw entry. The other bytes of the field
    // are left as they were in the caller's buffer, though the pointer still moves past all 4.
    if(isOffset){
    // write next final 4-bytes offset, 0x89E0
      writeDataType(valueOffset, directoryEntryBuffer, bytebufPointer, 
                          TAG_VALUEOFFSET_SIZE, isBigEndian);
      bytebufPointer += TAG_VALUEOFFSET_SIZE;
    }else{
      // write next final 4-bytes required value, 0x89E0
      writeDataType(valueOffset, directoryEntryBuffer, bytebufPointer, 
          sizeOfType[type], isBigEndian);
      for (int k = sizeOfType[type]; k < dataLengthInBytes; k += sizeOfType[type]) {
        writeDataType(parseDataType(rawDirectoryEntry, TAG_SIZE - TAG_VALUEOFFSET_SIZE + k,
            sizeOfType[type], this.isBigEndian), directoryEntryBuffer, bytebufPointer + k,
            sizeOfType[type], isBigEndian);
      }
      bytebufPointer += TAG_VALUEOFFSET_SIZE;
    }
  }                                             
                                             
  /** The toString method for debugging */
  public String toString() {
    return "(tag: 0x" + Integer.toHexString(tag).toUpperCase()+"("+tag+")" + ", type: " + type +
            ", count: " + count + ", valueOffset: 0x" + Integer.toHexString(valueOffset).toUpperCase() +" (" + valueOffset 
            + "), isOffset: " +  isOffset + ", isInvalid: " +  isInvalid
            + ", dataLengthInBytes: " + dataLengthInBytes + ")";
  }
  
}
