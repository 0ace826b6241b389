/*
 * Holds the layout of raw pixel data: its dimensions, the byte offset of the data, compression,
 * pixel and scanline order, band interleave, band count, and which bands map to red, green and
 * blue. It keeps its own r-prefixed fields beside those inherited from RPIXDecodeParam, and every
 * setter range-checks its input and throws ImgException on a bad value. The sized constructor
 * fills defaults: no compression, normal orders, pixel interleave, and three bands read as red 1,
 * green 2 and blue 3. Gray is represented by setting green and blue to zero and storing the gray
 * band in the red slot.
 */
package oracle.ord.media.jai.codec;

import oracle.ord.media.img.ImgException;

/**
 * Class RAWDecodeParam.java
 *
 * This class extends the RPIXDecodeParam
 * Passed to the RPIX codec, it describes headerless data that RPIXImage reads.
 *
 */

public class RAWDecodeParam extends RPIXDecodeParam {

  /*
   * Raw parameters
   */

  int rHeight;
  /**
   * Width and height are fixed at construction and have no setters.
   */
  int rWidth;
  /**
   * Bytes to skip before the pixel data; setRawDataOffset keeps it non-negative.
   */
  long  rDataOffset;
  int   rCompType;
  /**
   * These are the only values setRawCompression accepts for rCompType.
   */
  public static final int COMPRESSION_NONE    =1;
  public static final int COMPRESSION_CCITTG3 =2;
  public static final int COMPRESSION_CCITTG4 =3;

  int   rPixelOrder;
  public static final int PIXEL_ORDER_NORMAL  =1;
  public static final int PIXEL_ORDER_REVERSE =2;

  int   rScanlineOrder;
  public static final int SCANLINE_ORDER_NORMAL =1;
  public static final int SCANLINE_ORDER_INVERSE=2;

  int   rInterleave;
  public static final int INTERLEAVE_BIP=1;
  public static final int INTERLEAVE_BIL=2;
  public static final int INTERLEAVE_BSQ=3;

  /**
   * Bands are numbered from 1; each channel field holds a band number, or BAND_DISABLE (0) for an
   * unused channel.
   */
  int   rNumBands;
  int   rRedChannel;
  int   rGreenChannel;
  int   rBlueChannel;
  public static final int BAND_DISABLE=0;

  /**
   * Zero sizes are accepted; only a negative height or width raises ImgException 518.
   */
  public RAWDecodeParam(int height, int width) throws ImgException {
    if ((height < 0) || (width < 0))
      throw new ImgException(518);

    this.rHeight = height;
    this.rWidth = width;

    rCompType = COMPRESSION_NONE;
    rDataOffset = 0;
    rPixelOrder = PIXEL_ORDER_NORMAL;
    rScanlineOrder = SCANLINE_ORDER_NORMAL;
    rInterleave = INTERLEAVE_BIP;
    rNumBands = 3;
    rRedChannel = 1;
    rGreenChannel = 2;
    rBlueChannel = 3;
  }

  /**
   * Leaves every field at its Java default. With rNumBands at 0, setRawGray and setRawRGB reject
   * every band until setRawNumBands is called, and the orders and compression hold 0, which
   * matches none of the constants.
   */
  public RAWDecodeParam() {
  }

  public int getRawHeight() {
    return  this.rHeight;
  }

  public int getRawWidth() {
    return this.rWidth;
  }

  public long getRawDataOffset() {
    return this.rDataOffset;
  }

  /**
   * Zero is allowed; a negative offset raises ImgException 521.
   */
  public void setRawDataOffset(long offset) throws ImgException {
    if (offset < 0)
      throw new ImgException(521);

    this.rDataOffset = offset;
  }

  public int getRawCompression() {
    return this.rCompType;
  }

  public void setRawCompression(int rawCompression) throws ImgException {
    // Any value other than the three constants raises ImgException 599 and keeps the current
    // value; the order and interleave setters below follow the same pattern.
    switch (rawCompression) {
    case COMPRESSION_NONE:
    case COMPRESSION_CCITTG3:
    case COMPRESSION_CCITTG4:
      this.rCompType = rawCompression;
    break;
    default:
      throw new ImgException("Illegal value set for RAW image compression type",
        599);
    }
  }

  public int getRawPixelOrder() {
    return this.rPixelOrder;
  }

  public void setRawPixelOrder(int pixelOrder) throws ImgException {
    switch (pixelOrder) {
    case PIXEL_ORDER_NORMAL:
    case PIXEL_ORDER_REVERSE:
      this.rPixelOrder = pixelOrder;
      break;

    default: {
      throw new ImgException("Illegal value set for RAW image pixel order",
        599);
    }
    }
  }

  public int getRawScanlineOrder() {
    return this.rScanlineOrder;
  }

  public void setRawScanlineOrder(int scanlineOrder) throws ImgException {
    switch (scanlineOrder) {
    case SCANLINE_ORDER_NORMAL:
    case SCANLINE_ORDER_INVERSE:
      this.rScanlineOrder = scanlineOrder;
      break;
    default:
      throw new ImgException("Illegal value set for RAW image scanline order",
        599);
    }
  }

  public int getRawInterleave() {
    return this.rInterleave;
  }

  public void setRawInterleave(int interleave) throws ImgException {
    switch (interleave) {
    case INTERLEAVE_BIP:
    case INTERLEAVE_BIL:
    case INTERLEAVE_BSQ:
      this.rInterleave = interleave;
      break;

    default: {
      throw new ImgException("Illegal value set for RAW image interleave",
        599);
    }
    }
  }

  public int getRawNumBands() {
    return this.rNumBands;
  }

  /**
   * Accepts 1 to 255. Only the count is checked here, and channel bands stored earlier are kept as
   * they are.
   */
  public void setRawNumBands(int numBands) throws ImgException {
    if ((numBands < 1) || (numBands > 255))
      throw new ImgException(520);

    this.rNumBands = numBands;
  }

  /**
   * Validates against the current rNumBands, so set the band count first. For example, with 3
   * bands, setRawGray(2) stores 2 in the red slot and zeros green and blue, which makes isRawGray
   * true.
   */
  public void setRawGray(int band) throws ImgException {
    if (band < 1  || (band > rNumBands))
      throw new ImgException("Band value specified for RAW description is out of"
        + " range.", 599);
    this.rRedChannel = band;
    this.rGreenChannel = 0;
    this.rBlueChannel = 0;
  }

  /**
   * All three bands must lie in 1..rNumBands, and if any one fails, none is changed; the same band
   * may serve several channels.
   */
  public void setRawRGB(int redBand, int greenBand, int blueBand)
    throws ImgException {
    if ((redBand < 1 || redBand > rNumBands)
      || (greenBand < 1 || greenBand > rNumBands)
      || (blueBand < 1 || blueBand > rNumBands)) {
      throw new ImgException("Band value specified for RAW description is out of"
        + " range.", 599);
    } else {
      rRedChannel = redBand;
      rGreenChannel = greenBand;
      rBlueChannel = blueBand;
    }
  }

  /**
   * Returns the red slot, which holds the gray band, only when isRawGray holds; otherwise it
   * raises ImgException 599.
   */
  public int getRawGrayBand() throws ImgException {
    if (this.isRawGray() == true) {
      return this.rRedChannel;
    } else {
      throw new ImgException("RAW image is not gray",
        599);
    }
  }

  public int getRawRedBand() {
    return this.rRedChannel;
  }

  public int getRawGreenBand() {
    return this.rGreenChannel;
  }

  public int getRawBlueBand() {
    return this.rBlueChannel;
  }

  /**
   * The full constructor's defaults of 1, 2, 3 are not gray. The no-argument constructor leaves
   * all channels at zero, so that object reads as gray with band 0.
   */
  public boolean isRawGray() {
    if ( (0 == this.rGreenChannel) && (0 == this.rBlueChannel))
      return true;
    else
      return false;
  }

} // RAWDecodeParam
