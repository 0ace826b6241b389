/*
 * Writes TIFF image data with CCITT Group 3 one-dimensional Huffman coding for bilevel images.
 * setupCompress must run before compress: it requires a two-entry palette with 1-bit samples that
 * is pure black and white in either order, records that order, then builds the encoder over the
 * output stream with the row width. compress hands each buffer to that encoder and returns its
 * result.
 */
package oracle.ord.media.jai.codec;

import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;

import oracle.ord.media.codec.ccitt.HuffmanEncoder;
import oracle.ord.media.img.RuntimeImgException;

public class TIFFHuffmanCompressor extends TIFFCompressorImpl
{
  static final int TIFF_UNKNOWN = -1;

  static final int TIFF_BILEVEL_WHITE_IS_ZERO = 0;

  static final int TIFF_BILEVEL_BLACK_IS_ZERO = 1;

  /**
   * Holds one of the constants above; stays TIFF_UNKNOWN until setupCompress accepts the palette.
   */
  private int imageType;

  HuffmanEncoder encoder = null;

  public TIFFHuffmanCompressor(OutputStream stream, TIFFEncodeParam encodeParam)
  {
    super(stream, encodeParam);
    this.imageType = TIFF_UNKNOWN;
  }

  public int compressionType()
  {
    return TIFFEncodeParam.COMPRESSION_CCITT_G3_1D;
  }

  boolean isTiled() {
    return this.param.getWriteTiled();
  }

  int getTileWidth() {
    // Untiled output encodes whole rows, so the row width is the image width.
    return isTiled() ? super.getTileWidth() : this.width;
  }

  int getTileHeight() {
    return super.getTileHeight();
  }

  void setupCompress()
  {
    if ((this.colorModel instanceof IndexColorModel)) {
      // An 8-bit palette or a 1-bit sample with a four-entry map is rejected here.
      if ((this.sampleSize[0] != 1) || (((IndexColorModel)this.colorModel).getMapSize() != 2)) throw new RuntimeImgException("Only 1 bit images may be Huffman encoded", 720);

      IndexColorModel indexColorModel = (IndexColorModel)this.colorModel;
      byte[] reds = new byte[2];
      indexColorModel.getReds(reds);
      byte[] greens = new byte[2];
      indexColorModel.getGreens(greens);
      byte[] blues = new byte[2];
      indexColorModel.getBlues(blues);

      // Palette must be exactly black/white (black is zero) or white/black (white is zero)
      if (((reds[0] & 0xFF) == 0) && ((reds[1] & 0xFF) == 255) && ((greens[0] & 0xFF) == 0) && ((greens[1] & 0xFF) == 255) && ((blues[0] & 0xFF) == 0) && ((blues[1] & 0xFF) == 255))
      {
        this.imageType = TIFF_BILEVEL_BLACK_IS_ZERO;
      }
      else if (((reds[0] & 0xFF) == 255) && ((reds[1] & 0xFF) == 0) && ((greens[0] & 0xFF) == 255) && ((greens[1] & 0xFF) == 0) && ((blues[0] & 0xFF) == 255) && ((blues[1] & 0xFF) == 0))
      {
        this.imageType = TIFF_BILEVEL_WHITE_IS_ZERO;
      }
      else {
        throw new RuntimeImgException("Only monochrome data may be Huffman encoded", 720);
      }
    }
    else
    {
      throw new RuntimeImgException("Only 1 bit images may be Huffman encoded", 720);
    }
    // Reached only after the palette checks pass; before that the encoder is null, so compress
    // would throw a NullPointerException.
    this.encoder = createEncoder(this.output, getTileWidth());
  }

  /**
   * Subclasses in this package can override this to supply another encoder.
   */
  HuffmanEncoder createEncoder(OutputStream stream, int tileWidth)
  {
    return new HuffmanEncoder(stream, tileWidth);
  }

  long compress(byte[] data) throws IOException {
    return this.encoder.compress(data);
  }
}
