/*
 * Writes tile or strip bytes unchanged and reports how many there were; output is tiled only when
 * the encode parameters ask for it, and tiles are then square.
 */
package oracle.ord.media.jai.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Dummy compressor that just outputs the data without any compression.
 * 
 * @see TIFFCompressorImpl
 */
public class TIFFNoneCompressor extends TIFFCompressorImpl {
  
  /** constructor */
  public TIFFNoneCompressor(OutputStream stream, TIFFEncodeParam param) {
    super(stream, param);
  }
  
  /** compressor type */
  public int compressionType() {
    // 1 is the TIFF Compression value for no compression.
    return TIFFEncodeParam.COMPRESSION_NONE;
  }
  
  boolean isTiled() {
    return param.getWriteTiled();
  }
  
  int getTileWidth() {
    if( isTiled() )
      return getTileHeight();
      
    return width;
  }
  
  int getTileHeight() {
    return super.getTileHeight();
  }
  
  /** compress routine */
  long compress(byte[] data) throws IOException {
    output.write(data);
    return data.length;
  }
}
