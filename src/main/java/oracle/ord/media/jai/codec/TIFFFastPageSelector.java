package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;

import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.RWUtils;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * Replicates a single directory from a TIFF input to a TIFF output.  The output TIFF is a valid 
 * TIFF file containing only the directory specified.
 */
public class TIFFFastPageSelector {
  private static final int  ENDIANESS_MAGIC_HEADER_BYTES = 4;
  private static final long FIRST_IFD_OFFSET_LOCATION    = ENDIANESS_MAGIC_HEADER_BYTES;
  private static final int  IFD_ENTRY_COUNT_BYTES        = 2;
  private static final int  OFFSET_SIZE                  = 4;
  private static final int  HEADER_SIZE                  = 8;

  private static final byte[] OFFSET_ZERO = new byte[] {0,0,0,0};

  private static final int  COPY_BUFFER_SIZE             = 65536;

  /**
   * Creates a single-directory TIFF file from tiff input, and writes it to tiff output.
   *
   * @param input - the multi-directory TIFF file to copy from
   * @param output - the similar single-directory TIFF file
   * @param index - the zero-indexed number of the directory to copy
   * @throws IOException - if an I/O error occurs
   * @throws RuntimeImgException - if the input stream is malformed
   */
  public static void selectPage(SeekableStream input, OutputStream output, int index)
    throws IOException {
    copyPage(input, output, index, 0,false);
  }
  
  /**
   * Creates a single-directory TIFF file from tiff input, and writes it to tiff output.
   *
   * @param input - the multi-directory TIFF file to copy from
   * @param output - the similar single-directory TIFF file
   * @param index - the zero-indexed number of the directory to copy
   * @param previousOffsetLocation - a file offset into the output stream, indicating the location of 
   * an offset pointer which should be made to point to the new directory.  Set this 
   * offset to 0 (or any negative number) to ignore.
   * @param writeBigEndian - true to force big-endian output
   * @return The location of the new IFD's nextIFDPointer tag.
   * @throws IOException - if an I/O error occurs
   * @throws RuntimeImgException - if the input stream is malformed
   */
  public static long copyPage(SeekableStream input, OutputStream output, int index, long previousOffsetLocation, boolean writeBigEndian)
    throws IOException {

    if (index < 0) {
      throw new RuntimeImgException(731);
    }

    SeekableOutputStream od = SeekableOutputStream.wrapOutputStream(output);
    int outputFileLength = (int) od.length();
    
    long origInputPos = input.getFilePointer();
    input.seek(0);
    byte[] header = new byte[HEADER_SIZE + IFD_ENTRY_COUNT_BYTES];

    input.readFully(header, 0, ENDIANESS_MAGIC_HEADER_BYTES);
    boolean isBigEndian = isBigEndian(header);
    boolean writeExplicitBigEndian = isBigEndian;
    if (writeBigEndian)
      writeExplicitBigEndian = true;
    
    // First parse the IFD pointer offsets
    input.seek(FIRST_IFD_OFFSET_LOCATION);
    long ifdPointer = RWUtils.readUnsignedInt(input, isBigEndian);
    for (int i = 0; i < index; i++) {
      // shift pointers to next IFD while updating
      input.seek(ifdPointer);
      int entryCount = RWUtils.readUnsignedShort(input, isBigEndian);
      input.skip(entryCount * 12);
      ifdPointer = RWUtils.readUnsignedInt(input, isBigEndian);
      if (ifdPointer == 0) { // reached the end-of-directory marker, so the index is too large
        throw new RuntimeImgException("Directory number too large.", 731);
      }
    }

    // read in the selected IFD
    input.seek(ifdPointer);
    int entryCount = RWUtils.readUnsignedShort(input, isBigEndian);

    LinkedList<byte[]> allocList = new LinkedList<>();

    int offsetLocation;

    if (previousOffsetLocation <= 0) {
      // single-directory output file
      offsetLocation = HEADER_SIZE + IFD_ENTRY_COUNT_BYTES + entryCount*12 + OFFSET_SIZE;
    } else {
      // existing output file, so place the IFD at the end
      offsetLocation = outputFileLength + IFD_ENTRY_COUNT_BYTES +
        entryCount*12 + OFFSET_SIZE;
    }

    // alignment fix: ensure that the final offset is a multiple of 4
    int mod4Offset = offsetLocation & 0x03;
    if (mod4Offset != 0) {
      offsetLocation += 4 - mod4Offset;
      allocList.add(new byte[4-mod4Offset]);
    }

    byte[] ifdEntries = new byte[entryCount*12];
    input.readFully(ifdEntries);
    TIFFSimpleTag[] tags = TIFFSimpleTag.parseDirectory(ifdEntries, isBigEndian);
    int dataOffsetIndex = -1;
    int[]  byteCount = null;

    for (int i = 0; i < entryCount; i++) {
      TIFFSimpleTag stag = tags[i];
      if (!stag.isInvalid) {
        if (stag.isUnsupportedCompressionTag()) {
          throw new RuntimeImgException("unsupported compression type (fast page selection)", 705);
        }
        if (stag.isDataOffsetTag()) {
          dataOffsetIndex = i;
        } else if (stag.isOffset) {
          // we need to reset this now-offset field during this import, so grab the needed data
          int valueSize = getDataSize(stag.type, stag.count);
          byte[] offsetData = allocWordAlignedBuffer(valueSize);
          input.seek(stag.valueOffset);
          input.readFully(offsetData,0,valueSize);
          stag.valueOffset = offsetLocation;
          offsetLocation += offsetData.length;
          allocList.add(offsetData);
          if (stag.isStripByteCountTag() && byteCount == null) {
            // the word-aligned buffer's padding holds no counts
            byteCount = Arrays.copyOf(convertToIntArray(offsetData, stag.type, isBigEndian), stag.count);
            if (isBigEndian != writeExplicitBigEndian) {
              // need to convert values
              int itemSize = TIFFSimpleTag.sizeOfType[stag.type];
              for (int k = 0; k < byteCount.length; k++) {
                TIFFSimpleTag.writeDataType(byteCount[k],offsetData,k*itemSize,itemSize,writeExplicitBigEndian);
              }
            }
          } else if (isBigEndian != writeExplicitBigEndian) {
            // reverse the bytes of each number; a rational is two 4-byte numbers
            int itemSize = stag.type == TIFFSimpleTag.TIFF_RATIONAL || stag.type == TIFFSimpleTag.TIFF_SRATIONAL
              ? 4 : TIFFSimpleTag.sizeOfType[stag.type];
            for (int k = 0; k < valueSize; k += itemSize) {
              for (int m = 0; m < itemSize / 2; m++) {
                byte b = offsetData[k + m];
                offsetData[k + m] = offsetData[k + itemSize - 1 - m];
                offsetData[k + itemSize - 1 - m] = b;
              }
            }
          }
        } else if (stag.isStripByteCountTag()) {
          byteCount = new int[1];
          byteCount[0] = stag.valueOffset;
        }
      }
    }

    if (dataOffsetIndex < 0) {
      throw new RuntimeImgException("Neither StripOffsets (0x111) nor TileOffsets (0x144) tag found.", 705);
    }

    if (byteCount == null) {
      throw new RuntimeImgException("Neither StripByteCounts (0x117) nor TileByteCounts (0x145) tag found.", 705);
    }

    TIFFSimpleTag dataOffsetTag = tags[dataOffsetIndex];
    // gather the data chunk offsets
    int maxStripOrTileSize = -1;
    int[] imageOffset;
    if (dataOffsetTag.isOffset) {
      imageOffset = new int[byteCount.length];
      int dataSize      = getDataSize(dataOffsetTag.type, imageOffset.length);
      int itemSize      = TIFFSimpleTag.sizeOfType[ dataOffsetTag.type ];
      byte[] soData     = new byte[dataSize];
      input.seek(dataOffsetTag.valueOffset);
      input.readFully(soData);
      // convert to int array
      int[] offsets = convertToIntArray(soData, dataOffsetTag.type, isBigEndian);

      // handle re-alignment when writing out the new data offset array
      soData = allocWordAlignedBuffer(dataSize);
      dataOffsetTag.valueOffset = offsetLocation;
      offsetLocation += soData.length;
      allocList.add(soData);

      // the image data follows directly after the auxiliary buffers
      int pos = offsetLocation;
      for (int i = 0; i < imageOffset.length; i++) {
        imageOffset[i] = offsets[i];
        if (byteCount[i] < 0) {
          throw new RuntimeImgException("Invalid strip or tile byte count.", 705);
        }
        if (maxStripOrTileSize < byteCount[i]) {
          maxStripOrTileSize = byteCount[i];
        }
        TIFFSimpleTag.writeDataType(pos,soData,i*itemSize, itemSize, writeExplicitBigEndian);
        pos += byteCount[i];
      }

    } else {
      if (byteCount[0] < 0) {
        throw new RuntimeImgException("Invalid strip or tile byte count.", 705);
      }
      imageOffset       = new int[1];
      imageOffset[0]    = dataOffsetTag.valueOffset;
      maxStripOrTileSize = byteCount[0];
      dataOffsetTag.valueOffset = offsetLocation;
      offsetLocation += byteCount[0];
    }

    int numTags = 0;
    for (int i=0; i<entryCount; i++) {
      if (!tags[i].isInvalid) {
        numTags++;
      }
    }
    
    if (previousOffsetLocation <= 0) {
      // output a standard TIFF header
      if (writeExplicitBigEndian && !isBigEndian) {
        header[0] = 'M';
        header[1] = 'M';
        header[2] = 0;
        header[3] = 0x2a;
      }

      // pointer to the IFD
      TIFFSimpleTag.writeDataType(HEADER_SIZE, header, ENDIANESS_MAGIC_HEADER_BYTES, OFFSET_SIZE, writeExplicitBigEndian);
      // header IFD tags
      TIFFSimpleTag.writeDataType( numTags, header, HEADER_SIZE, IFD_ENTRY_COUNT_BYTES, writeExplicitBigEndian);

      // output the header
      od.write(header);

    } else {
    
      byte[] offsetPointer = new byte[OFFSET_SIZE];
      TIFFSimpleTag.writeDataType(outputFileLength, offsetPointer, 0, OFFSET_SIZE, writeExplicitBigEndian);
      od.seek(previousOffsetLocation);
      od.write(offsetPointer);
      
      byte[] tagCountBytes = new byte[IFD_ENTRY_COUNT_BYTES];
      TIFFSimpleTag.writeDataType(numTags, tagCountBytes, 0, tagCountBytes.length, writeExplicitBigEndian);
      
      od.seek(outputFileLength);
      od.write(tagCountBytes);
    }
    
    // write the directory
    byte[] entryBytes = new byte[12];
    for (int i=0; i<entryCount; i++) {
      if (!tags[i].isInvalid) {
        tags[i].writeToBuffer(entryBytes, 0, writeExplicitBigEndian);
        od.write(entryBytes);
      }
    }

    // output a directory terminating 0
    od.write(OFFSET_ZERO);
    long newIFDLocation = od.getFilePointer() - OFFSET_SIZE;
    // the offsets above count all entryCount entries, so the left-out ones are padded
    od.write(new byte[(entryCount - numTags) * 12]);

    // output reference data, including auxiliary data buffers and the image data.
    for (byte[] buffer : allocList) {
      od.write(buffer);
    }

    // copy image data
    byte[] data = new byte[Math.max(0, Math.min(maxStripOrTileSize, COPY_BUFFER_SIZE))];
    for (int i = 0; i < byteCount.length; i++) {
      input.seek(imageOffset[i]);
      int remaining = byteCount[i];
      while (remaining > 0) {
        int chunk = Math.min(remaining, data.length);
        input.readFully(data, 0, chunk);
        od.write(data, 0, chunk);
        remaining -= chunk;
      }
    }
    input.seek(origInputPos);
    return newIFDLocation;
  }

  /**
   * Reads an integer array from a data byte array
   *
   * @param soData a byte array containing the data items
   * @param type the data type of the items in soData (as given by TIFFSimpleTag.TYPE_* constants)
   * @param bigEndian true if the values are stored in big-endian format
   * @return the parsed values
   */
  public static int[] convertToIntArray(byte[] soData, int type, boolean bigEndian) {
    int itemSize      = TIFFSimpleTag.sizeOfType[type];

    int[] values = new int[soData.length / itemSize];

    for (int i = 0; i < values.length; i++) {
      values[i] = TIFFSimpleTag.parseDataType(soData, i*itemSize, itemSize, bigEndian);
    }
    // values converted
    return values;
  }

  /**
   * Returns true if the (endian, magic number) header is big-endian, or false for little-endian.
   *
   * @param header an input file array of at least four bytes
   * @return true if the tiff is big-endian (mac format)
   * @throws RuntimeImgException if the header indicates a bad magic number or the wrong endianess indicator
   */
  public static boolean isBigEndian(byte[] header) throws IOException {
    if (header[0] == 'I' && header[1] == 'I' &&
        header[2] == 0x2a && header[3] == 0) {
      return false;
    }
    if (header[0] == 'M' && header[1] == 'M' &&
        header[2] == 0 && header[3] == 0x2a) {
      return true;
    }
    throw new RuntimeImgException("Bad (endian,magic number) pair.", 705);
  }

  /**
   * Returns the size in bytes of count items of the given TIFF data type.
   */
  private static int getDataSize(int type, long count) {
    if (type < 0 || type >= TIFFSimpleTag.sizeOfType.length || count < 0) {
      throw new RuntimeImgException("Invalid TIFF tag type or count.", 705);
    }
    long size = (long) TIFFSimpleTag.sizeOfType[type] * count;
    if (size > Integer.MAX_VALUE - 3) {
      throw new RuntimeImgException("Invalid TIFF tag type or count.", 705);
    }
    return (int) size;
  }

  /**
   * Returns a word-aligned buffer for data of the given size.
   */
  public static byte[] allocWordAlignedBuffer(int size) {
    return new byte[ getAllocSize(size) ];
  }

  /**
   * Returns the word-aligned allocation size.
   */
  public static int getAllocSize(int size) {
    int remainder = size & 0x03;
    if (remainder == 0) return size;
    return size + (4 - remainder);
  }
}
