/*
 * Compresses strips or tiles with PackBits, coding each scanline on its own as repeat runs and
 * literal runs gathered in a 128-byte buffer. compress splits the tile into scanlines,
 * compressScanline runs a small state machine over the shared run fields, and writeRun emits the
 * pending run and resets it.
 */
package oracle.ord.media.jai.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Packbits compressor for TIFF encoding.
 * Each scanline is compressed separately into repeated runs and
 * literal runs of at most 128 bytes.
 *
 * @see TIFFCompressorImpl
 */
public class TIFFPackbitsCompressor extends TIFFCompressorImpl {

  /**
   * These fields hold the pending run shared by compressScanline and writeRun; for a repeat run,
   * only runArray[0] is kept and runLength counts the copies.
   */
  private byte[] runArray = null;
  private int runLength = 0;
  private boolean isRunRepeating = false;
  
  /**
   * Constructor for TIFFPackbitsCompressor
   * @param stream Output stream
   * @param param TIFF encoding parameter
   */
  public TIFFPackbitsCompressor(OutputStream stream, TIFFEncodeParam param) {
    super(stream, param);
    runArray = new byte[128];
  }
  
  /** @see TIFFCompressorImpl#compressionType() */
  public int compressionType() {
    // 0x8005 (32773) is the TIFF Compression value for PackBits.
    return TIFFEncodeParam.COMPRESSION_PACKBITS;
  }
  
  /** @see TIFFCompressorImpl#isTiled() */
  boolean isTiled() {
    return param.getWriteTiled();
  }
  
  /** @see TIFFCompressorImpl#getTileWidth() */
  int getTileWidth() {
    if( isTiled() )
      return getTileHeight();
    
    return width;
  }
  
  /** @see TIFFCompressorImpl#getTileHeight() */
  int getTileHeight() {
    return super.getTileHeight();
  }
  
  /** 
   * Compressor specific compress routine
   * @see TIFFCompressorImpl#compress(byte[])
   */
  long compress(byte[] data) throws IOException {
    int offset = 0;
    long bytesWritten = 0;
    // Runs never cross scanline boundaries, and data is expected to hold whole scanlines.
    int scanlineSize = computeUncompressedScanlineSize(getTileWidth());
    
    // For all scanlines, ...
    while(offset < data.length) {
      
      // compress current scanline
      bytesWritten += compressScanline(data, offset, scanlineSize);
      
      // next scanline
      offset += scanlineSize;
    }
    
    return bytesWritten;
  }
  
  /** 
   * Compress a scanline.
   */ 
  long compressScanline(byte[] data, int startPos, int scanlineSize)
                                                    throws IOException {
    long bytesWritten = 0;
    int currentPixelPos = startPos;
    
    // Initializing run variables.
    isRunRepeating = false;
    runLength = 0;

    // Loop through each byte in this scan line
    while (currentPixelPos < startPos + scanlineSize) {
      // Check if buffer is full.
      if (runLength == 128) {
        // Write the encoded file and 
        // reset for the next set of runs.
        bytesWritten += writeRun();
      }

      // Initializing new buffer. 
      if (runLength == 0) {
        // A new run starts out as repeating, and the next byte decides whether it stays that way.
        runArray[0] = data[currentPixelPos++];
        runLength++;
        isRunRepeating = true;
      } 
      else if (runLength == 1 && (runArray[0] != data[currentPixelPos])) {
         isRunRepeating = false;
         runArray[runLength++] = data[currentPixelPos++];
      } 
      else if (isRunRepeating) {
        // Repeated Run.  See if the current byte continues it.
        if(( runArray[0] == data[currentPixelPos] )) {
          runLength++;
          currentPixelPos++;
        } else { // Not repeating.. wrap up what is built and reset.
          // This closes the repeat run without consuming the byte, which then opens the next run.
          bytesWritten += writeRun();
        }
      } 
      else {
        // Normal "fill buffer" mode.  See if the current byte repeats the last one.
        if (runArray[runLength-1] == data[currentPixelPos]) {
          // Start a repeated run with the last byte.
          runLength--;
          // Example: with the literal 1 2 3 followed by another 3, the trailing 3 is taken back. 1
          // 2 is written as count 1 plus two bytes, and the 3s are reread as a repeat run; three
          // of them become -2 then 3.
          currentPixelPos--;
          bytesWritten += writeRun();  
        } else { // No Run.  Copy over.
          runArray[runLength++] = data[currentPixelPos++];
        }
      }
    }
    
    // Finish of an incomplete run.
    bytesWritten += writeRun();
     
    return bytesWritten;
  }
  
  /** 
   * Write out one run. 
   */
  long writeRun() throws IOException {
    if (0 == runLength) {
      // Nothing to write.  Passing run
      return 0;
    }
    
    int bytesWritten = 0;
    // A one-byte run is written as a literal. A repeat of n gets header 1-n (0 to -127), and a
    // literal of n gets n-1 (0 to 127); write(int) keeps only the low byte.
    if (isRunRepeating && runLength > 1) {
      // Repeated Run: 2 bytes
      output.write(1-runLength);
      output.write(runArray[0]);
      
      bytesWritten = 2;
    } else {
      // Literal run: count byte followed by the bytes
      output.write(runLength - 1);
      output.write(runArray, 0, runLength);
      
      bytesWritten = 1 + runLength;
    }
    
    // resetting run variables.
    isRunRepeating = false;
    runLength = 0;
    
    return bytesWritten;
  }
      
}
