/*
 * Encodes strips or tiles with TIFF's LZW scheme, optionally after replacing each 8-bit sample
 * with its difference from the same sample of the pixel to its left. setupCompress must run first:
 * it fixes the scanline size, allocates the dictionary and bit buffer, and decides whether the
 * predictor stays on. updateDirectory then records the Predictor field only if the predictor
 * stayed on. Each compress call restarts the dictionary and the bit packer, writes one complete
 * code stream for the tile from a clear code to an end code, and returns the number of bytes
 * written.
 */
package oracle.ord.media.jai.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  Lempel Ziv Welch (LZW) compression implementation for TIFF encoding.
 *  
 *  @see TIFFCompressorImpl
 */
public class TIFFLZWCompressor extends TIFFCompressorImpl {
  
  /**
   *  whether to use horizontal diff predictor 
   */
  private boolean useHDiffPredictor;
  
  /**
   *  number of bytes in uncompressed scanline 
   */
  private int scanlineBytes = 0;
  
  /**
   * TIFFLZWCompressor constructor
   * @param stream Output stream
   * @param param TIFF encoding parameter
   */
  public TIFFLZWCompressor(OutputStream stream, TIFFEncodeParam param) {
    super(stream, param);
    useHDiffPredictor = param.getHDiffPredictor();
  }
  
  /** @see TIFFCompressorImpl#compressionType() */
  public int compressionType() {
    // 5 is the TIFF Compression value for LZW.
    return TIFFEncodeParam.COMPRESSION_LZW;
  }
  
  /** @see TIFFCompressorImpl#isTiled() */
  boolean isTiled() {
    return param.getWriteTiled();
  }
  
  /** @see TIFFCompressorImpl#getTileWidth() */  
  int getTileWidth() {
    if (isTiled()) {
      // Tiled output uses square tiles, so the width equals the tile height; strips span the full
      // image width.
      return getTileHeight();
    }
    
    return width;
  }
    
  /** @see TIFFCompressorImpl#getTileHeight() */  
  int getTileHeight() {
    return super.getTileHeight();  
  }
  
  /**
   * Sets up the compression of the image.  This includes checking that
   * the number of bands is supported, and finding out if a horizontal
   * predictor is to by used.
   * 
   * @see TIFFCompressorImpl#setupCompress()
   */  
  void setupCompress() {
     // initialize 
    scanlineBytes = computeUncompressedScanlineSize(getTileWidth());
    // These are the dictionary arrays for 12-bit codes. The hash table is larger than 4096
    // entries, so open addressing always finds a free slot. Until this method runs, scanlineBytes
    // is zero and the arrays are null.
    lzwByteDict = new byte[MAX_STR];
    lzwParentDict = new int[MAX_STR];
    lzwHash = new int[HASH_SIZE];
    bitStore = new byte[BITSTORE_LEN];

    if( useHDiffPredictor ) {
      // Differencing is done only for 1 or 3 interleaved bands of 8-bit samples; any other layout
      // falls back to plain LZW without notice.
      if( numBands != 1 && numBands != 3 )
        useHDiffPredictor = false;
    
      if( useHDiffPredictor ) {
        for( int i = 0; i < sampleSize.length; i++ ) {
          if( sampleSize[i] != 8 ) {
            useHDiffPredictor = false;
            break;
          }
        }
      }
    }
    
  }
  
  /**
   * Updates the directory with information that is specific to this
   * encoder.
   * @see TIFFCompressorImpl#updateDirectory()
   */
  void updateDirectory() {
    if (useHDiffPredictor) {
      // Predictor tag (317), type SHORT (3), horizontal differencing (2)
      TIFFImageEncoder.PutField(directory, new TIFFField(317, 
                                TIFFField.TIFF_SHORT, 1, new int[]{2}));
    }
  } 
  
  /** 
   * Compressor specific compress routine
   * @see TIFFCompressorImpl#compress(byte[])
   */
  long compress(byte[] data) throws IOException {
    if (useHDiffPredictor) {
      hdiffTile(data);
    }
    
    return encodeData(data);
  }
  
  /**
   * Reduce length of each scanline by storing only differences
   * relative to each sample in the previous pixel
   *
   * @param tile byte array of a tile, which will be overwritten
   */
  private void hdiffTile(byte[] tile) {
    int nbScanline = tile.length / scanlineBytes;
    int lastSample = 0;
    for (int i = 0; i < nbScanline; i ++) {
      if (numBands == 1) {
        // Each scanline is walked right to left, so every subtraction still sees the original left
        // neighbour, and the first sample keeps its value. Example: 10, 12, 15 becomes 10, 2, 3,
        // with byte arithmetic wrapping modulo 256.
        for (int k = (i + 1) * scanlineBytes - 1;
            k > i*scanlineBytes; k --) {
          tile[k] -= tile[k-1];
        }
      } else {
        // Same idea in steps of one 3-byte pixel; each band is differenced against the same band
        // of the previous pixel.
        for (int k = (i + 1) * scanlineBytes - 3;
            k > i*scanlineBytes; k -= 3) {
          tile[k] -= tile[k-3];
          tile[k+1] -= tile[k-2];
          tile[k+2] -= tile[k-1];
        }
      }
    }
  }                            
  
  /** BEGIN LZW COMPRESS **/ 
  
  // dimension definitions
  private final int initialCodeSize = 8;
  /**
   * Codes 256 and 257 are reserved for clear and end, so learned strings start at 258.
   */
  private final int clearCode = 256;
  private final int endCode = 257;
  private int codeSize = 0;
  private int numCodes = 0;
  private final int NO_PIXEL = -1;
  /**
   * HASH_FREE marks an empty hash slot. It is also the prefix of the single-byte root entries and
   * the "no current string" value.
   */
  private final int HASH_FREE = 0xFFFF;
  private final int HASH_ROOT = 0xFFFF;
  /**
   * 9973 is prime, so stepping by HASH_STEP visits every slot before repeating.
   */
  private final int HASH_SIZE = 9973;
  private final int HASH_STEP = 2039;
  private final int MAX_BITS = 12;
  private final int MAX_STR = (4096);
  
  // LZW String table (hash table)
  private byte[] lzwByteDict = null;
  private int[] lzwParentDict = null;
  private int[] lzwHash = null;
  
  // Output bit stream
  private byte[] bitStore = null;
  /**
   * bitStoreOff is the index of the partly filled byte, and bitOffset counts the bits already used
   * in it, 0 to 7.
   */
  private int bitStoreOff = 0;
  private int bitOffset = 0;
  private long bitStoreBytesWritten = 0;
  
  // Length of the bitStore buffer, make it 1026 so that 
  // when buffer full it can be fully flushed out 
  private static final int BITSTORE_LEN = 1026;
  
  // Input bytes
  private byte[] pixelData = null;
  private int pixelPos = 0;

  /**
   * When the code just added equals maxCode[codeSize], the code width grows by one bit; at 12
   * bits, reaching 4094 triggers a clear instead.
   */
  private final int[] maxCode = {
    0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4094 };
  /**
   * bitOffsetMask[n] keeps the top n bits of a byte, which are the ones already written by earlier
   * codes.
   */
  private final int[] bitOffsetMask = 
    { 0x00, 0x80, 0xc0, 0xe0, 0xf0, 0xf8, 0xfc, 0xfe };
     
  /**
   *  LZW Compression
   */
  private long encodeData(byte[] pixelData) throws IOException {
    int nextPixelVal;         // New input pixel value
    // The first byte is looked up with this HASH_FREE prefix and finds its root code, so HASH_FREE
    // is never itself written as a code.
    int curCodeWord = HASH_FREE;   // runs as LZW string loops through input
    int existingCodeWord = 0;      // code word whose with same prefix exists
    
    // Init LZW
    initLZWEncoder();
    
    // Init bit stream
    initBitStreamer();
    
    // Init pixel array, only one dim. is used for here
    initPixelReader(pixelData);
    
    // Sign that a lzw compressed steam begins
    writeCode(clearCode);

    // For all bytes ...
    for(;;) {
      
      // Read next byte from data
      nextPixelVal = getNextPixelVal();
      // Example: for input 65, 65, the first byte becomes the current string 65. The second finds
      // no entry (65, 65), so 65 is written, code 258 is learned and the current string restarts
      // at 65. The write after the loop then emits that 65 before the end code.
      if (nextPixelVal == -1) {
        // Break if end of data
        break;
      }
      
      // search in dictionary
      existingCodeWord = searchDictionary((byte)nextPixelVal, curCodeWord);

      // not existed
      if (existingCodeWord == HASH_FREE) {
        // output last single character code
        writeCode(curCodeWord);

        // add this new code word to table
        existingCodeWord = addCode((byte)nextPixelVal, curCodeWord);

        // test if need to increase code size
        if (existingCodeWord == maxCode[codeSize]) {

          // test if reaches the max code size for LZW
          if (codeSize == MAX_BITS) { // codeSize == 12
            // output special code because of table exhausted
            writeCode(clearCode);
            
            // reset lzw dictionary
            initLZWDictionary();
          } else {        
            // Example: with 9-bit codes, adding code 511 switches later codes to 10 bits.
            codeSize++;
          }
        }
        
        // The unmatched byte starts the next string; its root code always exists.
        curCodeWord = nextPixelVal;
      } 
      // exist, so keep combining
      else {
        curCodeWord = existingCodeWord;
      }
    }
        
    // output last string
    if (curCodeWord != HASH_FREE) {
      writeCode(curCodeWord);
    }
                       
    // this ends the data
    writeCode(endCode);
        
    // flush the bit stream
    flushBitStreamer();
    
    return bitStoreBytesWritten;
  }
  
  
  private void initLZWEncoder() {
    initLZWDictionary();
  }
  
  /**
   * Reset LZW dictionary
   */
  private void initLZWDictionary() {
    numCodes = 0;
    codeSize = 9;
    
    // Clear out the hash table
    for (int i=0; i<lzwHash.length; i++) {
      lzwHash[i] = HASH_FREE;
    }
    
    // Write out codes for init table
    for (int i=0; i<=endCode; i++) {
      // Adding the 256 byte roots plus entries for clear and end leaves numCodes at 258.
      addCode((byte)i, HASH_FREE);
    }
  }

  /**
   * Init variables related with the bit stream
   */
  private void initBitStreamer() {
    bitStoreOff = 0;
    bitOffset = 0;
    bitStoreBytesWritten = 0;
  }

  /**
   *  Initialize the source (array) of prebuffered pixel data
   */
  private void initPixelReader(byte[] bs ) {
    this.pixelData = bs;
    this.pixelPos = 0;
  }
  
  
  /**
   * Return the next pixel, or -1 if there are no more
   */
  private int getNextPixelVal() {
    if (pixelPos >= pixelData.length) {
      return -1;
    }
      
    return pixelData[pixelPos++] & 0xff;
  }
  
  /**
   *  Write out a code to the BitStream
   *  
   *  @param code code word
   */
  private void writeCode(int code) throws IOException {

    // Largest 24bit value I will ever be, becuase I buffer a byte becuase
    // bitOffset could be 7;
    int v = ((bitStore[bitStoreOff] & bitOffsetMask[bitOffset]) << 16) |
      (code << (8 * 3 - codeSize - bitOffset));
         
    // Bits are packed most significant first, with the code placed just below the bits already
    // used in the current byte, all within a 24-bit window. Example: a 9-bit code at bitOffset 0
    // fills the current byte and the top bit of the next. The pointer moves one byte on, bitOffset
    // becomes 1, and that partly filled byte stays current for the next code.
    int bitsleft = codeSize + bitOffset;
    bitOffset = bitsleft % 8;
    int mask = 0xFF0000;
    int shift = 16;
    while (bitsleft > 0) {
      bitStore[bitStoreOff] = (byte) ((v & mask) >> shift);
      mask >>= 8;
      shift -= 8;
      bitsleft -= 8;
      if (bitsleft >= 0) {
        bitStoreOff++;
      }
    }
      
    // Have to try to clear a buffer. The max code word size is 12 bits
    // and bitOffset is between 0 and 7.  It will fit.
      
    // If the buffer is too full, then write out as many bytes as we can.
    if (bitStoreOff > BITSTORE_LEN-3) {
      
      // Can write out bitStoreEnd bytes, and shift the rest.
      output.write(bitStore, 0, 1024);
      
      // A 12-bit code plus 7 pending bits spans at most three bytes, so at most two bytes lie past
      // index 1023. They move to the front after the first 1024 bytes are written, which is why
      // the buffer holds 1026.
      int retained = 0;
      bitStoreBytesWritten += 1024;
      bitStoreOff -= 1024;
      
      retained = bitStoreOff * 8 + bitOffset;
      if (retained > 0) {
        bitStore[0] = bitStore[1024];
      }
      if (retained > 8) {
        bitStore[1] = bitStore[BITSTORE_LEN - 1];
      }            
    }                
  }
  
  /**
   *  Flush the output buffers
   */
  private void flushBitStreamer() throws IOException {
    // A partly filled byte counts as a whole one; its unused low bits are zero.
    if (bitOffset != 0) {
      bitStoreOff++;
    }

    // Write out any partial remainig
    if (bitStoreOff != 0) {
      output.write(bitStore, 0 , bitStoreOff);
      bitStoreBytesWritten += bitStoreOff;
    }

    bitStoreOff = 0;
    bitOffset = 0;
    return;
  }

  /**
   *  Add a code word to LZW dictionary table
   *  
   *  @param pixel pixel value
   *  @param prevCodeWord previous code word(pixel value in case of root)
   *  
   *  @return index in the table, or HASH_FREE if the table is full
   */
  private int addCode(byte pixel, int prevCodeWord) {  
    int hashIndex;                             // Hash index of the CodeWord

    // Read the upper limit from table
    if (numCodes >= MAX_STR) {
      // encodeData clears the dictionary at code 4094, so this limit is not reached from there.
      return HASH_FREE;
    }
    
    // Get the hash value for this combination
    hashIndex = hash(pixel, prevCodeWord);

    // Loop forever, break if find a free slot
    for(;;) {  
      // If the index is not occupied, then go ahead and use it
      if (lzwHash[hashIndex] == HASH_FREE) {
        lzwHash[hashIndex] = numCodes;
        lzwByteDict[numCodes] = pixel;     // Add to the String Table
        lzwParentDict[numCodes] = prevCodeWord;

        // Increment for next one
        return numCodes++;
      } else {
        // Probing steps by HASH_STEP. The table never holds more than 4096 of its 9973 slots, so a
        // free slot is always found.
        hashIndex = (hashIndex + HASH_STEP) % HASH_SIZE;
      }
    }
  }
  
 
  /**
   *  Find a string in the dictionary
   *  
   *  @param pixel pixel value(string)
   *  @param prefixCode prefix code word
   *  
   */
  private int searchDictionary(byte pixel, int prefixCode) {
    int hashIndex;
    int tmpIndex;

    // Get the hash index
    hashIndex = hash(pixel, prefixCode);

    // Loop until an unsed slot is found
    while ((tmpIndex = lzwHash[hashIndex]) != HASH_FREE) {
      // A match needs both the prefix code and the appended byte; any other entry on the probe
      // chain is a collision.
      if ((lzwParentDict[tmpIndex] == prefixCode) && 
          (lzwByteDict[tmpIndex] == pixel)) {
        return tmpIndex;
      }
      
      hashIndex = (hashIndex + HASH_STEP) % HASH_SIZE;
    }

    // Return HASH_FREE if not found
    return HASH_FREE;
  }

  /**
   *  Calculate the hash index of the given combination
   *  
   *  @param pixel pixel value(string)
   *  @param prefixCode prefix code word
   *  
   */
  private int hash(byte pixel, int prefixCode) {
    int retval;

    // Make the hash code
    retval = ((pixel << 8) ^ prefixCode) & 0xffff;

    // Modulo the size of the table
    retval %= HASH_SIZE;

    return retval;
  }
  
  /** END LZW CODE */
  
}
