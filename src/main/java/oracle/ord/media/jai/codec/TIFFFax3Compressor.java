/*
 * Compresses TIFF image data with CCITT Group 3 fax coding by giving the Huffman compressor base
 * class a Fax3Encoder sized to the row width. It reports the 2-D Group 3 compression code, uses
 * 128-row tiles when tiled, and stores a T4Options field built from the encoder's settings in the
 * directory.
 */
package oracle.ord.media.jai.codec;

import java.io.OutputStream;

import oracle.ord.media.codec.ccitt.Fax3Encoder;
import oracle.ord.media.codec.ccitt.HuffmanEncoder;

/**
* TIFF compressor using CCITT Group 3 fax encoding.
*/
public class TIFFFax3Compressor extends TIFFHuffmanCompressor {
  public TIFFFax3Compressor(OutputStream out, TIFFEncodeParam param) {
    super(out, param);
  }

  @Override
  public int compressionType() {
    return TIFFEncodeParam.COMPRESSION_CCITT_G3_2D;
  }

  @Override
  int getTileHeight() {
    // Tiles are 128 rows high; strip output is one strip covering the full image height.
    return isTiled() ? 128 : height;
  }

  @Override
  HuffmanEncoder createEncoder(OutputStream out, int width) {
    return new Fax3Encoder(out, width);
  }

  @Override
  void updateDirectory() {
    // Bits follow TIFF T4Options: 1 is 2-D coding, 2 is uncompressed mode, 4 is fill bits before
    // EOL, e.g. 2-D plus EOL gives 5.
    long t4Options = 0;
    if (((Fax3Encoder)this.encoder).is2D()) {
      t4Options = t4Options | 1;
    }
    
    if (((Fax3Encoder)this.encoder).isUncompressedMode()) {
      t4Options = t4Options | 2;
    }
  
    if (((Fax3Encoder)this.encoder).isEOLBoundary()) {
      t4Options = t4Options | 4;
    }
    
    // 292 is the T4Options tag
    TIFFImageEncoder.PutField(this.directory, new TIFFField(292, TIFFField.TIFF_LONG, 1, new long[] {t4Options}));
  }
}
