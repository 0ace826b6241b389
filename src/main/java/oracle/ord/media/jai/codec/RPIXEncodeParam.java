package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

import oracle.ord.media.img.ImgException;

public class RPIXEncodeParam implements ImageEncodeParam, Cloneable {

  /** 
   * Create an instance of RPIXEncodeParam. Channels default to
   * red = 1, green = 2, blue = 3; the image defaults to pixel
   * interleaved, normal pixel and scanline order, uncompressed.
   */
	public RPIXEncodeParam() {
		redChannel   = 1;
    greenChannel = 2;
    blueChannel  = 3;
    
    interleave   = INTERLEAVE_BIP;
    pixelOrder   = PIXEL_ORDER_NORMAL;
    scanlineOrder = SCANLINE_ORDER_NORMAL;
    compression  = COMPRESSION_NONE;
	}

  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  // Image parameters
  int redChannel = 0;
  int greenChannel = 0;
  int blueChannel = 0;

  // ENCODING
  int interleave = 0;
  int pixelOrder = 0;
  int scanlineOrder = 0;
  int compression = 0;
  
  // INTERLEAVE CONSTANTS
  /** Pixel data for the image is stored interleaved by pixel (RGB RGB RGB ...).   */
  public static final int INTERLEAVE_BIP = 1;

  /** Pixel data for the image is stored interleaved by line (RRR GGG BBB RRR ...). */
  public static final int INTERLEAVE_BIL = 2;

  /** Pixel data for the image is stored sequentially (RRR RRR GGG GGG ...).       */
  public static final int INTERLEAVE_BSQ = 3;
  
  // PIXEL ORDER CONSTANTS
  /** Pixels are ordered left to right.       */
	public static final int PIXEL_ORDER_NORMAL = 1;

  /** Pixels are ordered right to left.       */
	public static final int PIXEL_ORDER_REVERSE = 2;
	
  // SCANLINE ORDER CONSTANTS
  /** Scanlines are ordered top to bottom.       */
	public static final int SCANLINE_ORDER_NORMAL = 1;

  /** Scanlines are ordered bottom to top.       */
	public static final int SCANLINE_ORDER_INVERSE = 2;
	
  // COMPRESSION TYPES
  /** The image is uncompressed.       */
	public static final int COMPRESSION_NONE = 1;

  /** The image is compressed using CCITT Group 3 2D scheme for bi-level images. */
	public static final int COMPRESSION_FAX3 = 2;

  /** The image is compressed using CCITT Group 4 (T.6) scheme for bi-level images.       */
	public static final int COMPRESSION_FAX4 = 3;
	
  /** gets the interleave type for the image */
	public int getInterleave() {
		return interleave;
	}
	
  /** 
   * sets the interleave type for the image
   * @param interleave  the interleave type to be set 
   */
	public void setInterleave(int interleave) throws ImgException {
    switch (interleave) {
      case INTERLEAVE_BIP:
      case INTERLEAVE_BIL:
      case INTERLEAVE_BSQ:
        this.interleave = interleave;
        break;
      default:
        throw new ImgException("Illegal value set for RPIX image interleave", 
                               599);
    }
	}
	
  /** gets the pixel order for the image */
	public int getPixelOrder() {
		return pixelOrder;
  }
	
  /** 
   * sets the pixel order for the image
   * @param pixelOrder  the pixel order to be set 
   */
	public void setPixelOrder(int pixelOrder) throws ImgException {
    switch (pixelOrder) {
      case PIXEL_ORDER_NORMAL:
      case PIXEL_ORDER_REVERSE:
        this.pixelOrder = pixelOrder;
        break;
      default:
        throw new ImgException("Illegal value set for RPIX image pixel order", 
                 599);
    }
  }
	
  /** gets the scanline order for the image */
	public int getScanlineOrder() {
		return scanlineOrder;
	}
	
  /** 
   * sets the scanline order for the image
   * @param scanlineOrder  the scanline order to be set 
   */
	public void setScanlineOrder(int scanlineOrder) throws ImgException {
    switch (scanlineOrder) {
      case SCANLINE_ORDER_NORMAL:
      case SCANLINE_ORDER_INVERSE:
        this.scanlineOrder = scanlineOrder;
        break;
      default:
        throw new ImgException("Illegal value set for RPIX image scanline order", 
                               599);
    }
	}
	
  /** gets the current band for Red */
	public int getRedChannel() {
		return redChannel;
	}
	
  /** gets the current band for Green */
	public int getGreenChannel(){
		return greenChannel;
	}

  /** gets the current band for Blue */
	public int getBlueChannel() {
		return blueChannel;
	}
	
  /** 
   * sets the channels as specified. Each channel must lie in 1..3
   * and the three channels must be distinct.
   * @param redChannel    the band which is specifed as Red (1-based)
   * @param greenChannel  the band which is specifed as Green (1-based)
   * @param blueChannel   the band which is specifed as Blue (1-based)
   */
  public void setChannels(int redChannel, int greenChannel, int blueChannel) 
    throws ImgException {
    if (redChannel < 1 
        || greenChannel < 1 
        || blueChannel < 1 
        || redChannel > 3 
        || greenChannel > 3 
        || blueChannel > 3 
        || redChannel == greenChannel 
        || redChannel == blueChannel 
        || (greenChannel == blueChannel && greenChannel != 0) ) 
        throw new ImgException("Illegal value set for RPIX channel", 
                               599);
    this.redChannel = redChannel;
    this.greenChannel = greenChannel;
    this.blueChannel = blueChannel;
	}

  /** gets the compression type used */
	public int getCompression() {
		return compression;
	}
	
  /** 
   * sets the compression as specified
   * @param compression  the type of compression to be used 
   */
	public void setCompression(int compression) throws ImgException {
    switch (compression) {
      case COMPRESSION_NONE:
      case COMPRESSION_FAX3:
      case COMPRESSION_FAX4:
        this.compression = compression;
        break;
      default:
        throw new ImgException("Illegal value set for RPIX image compression", 
                               599);
    }
	}
}
