/*
 * Compresses TIFF data with CCITT Group 4 coding by reusing the Group 3 compressor with a
 * Fax4Encoder instead. This includes its 128-row tile height. It reports the Group 4 compression
 * code and writes a T6Options field in place of T4Options.
 */
package oracle.ord.media.jai.codec;

import java.io.OutputStream;

import oracle.ord.media.codec.ccitt.Fax4Encoder;
import oracle.ord.media.codec.ccitt.HuffmanEncoder;

/**
* TIFF compressor using CCITT Group 4 fax encoding.
*/
public class TIFFFax4Compressor extends TIFFFax3Compressor {
  public TIFFFax4Compressor(OutputStream out, TIFFEncodeParam param) {
    super(out, param);
  }

  @Override
  public int compressionType() {
    return TIFFEncodeParam.COMPRESSION_CCITT_G4_2D;
  }

  @Override
  HuffmanEncoder createEncoder(OutputStream out, int width) {
    return new Fax4Encoder(out, width);
  }

  @Override
  void updateDirectory() {
    // Only uncompressed mode (value 2) is recorded, since T6Options has no 2-D or EOL bits, so
    // this is 0 or 2.
    long t6Options = 0;

    if (((Fax4Encoder)this.encoder).isUncompressedMode()) {
      t6Options = t6Options | 2;
    }

    // 293 is the T6Options tag
    TIFFImageEncoder.PutField(this.directory, new TIFFField(293, TIFFField.TIFF_LONG, 1, new long[] {t6Options}));
  }
}
