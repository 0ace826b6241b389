package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

import oracle.ord.media.img.RuntimeImgException;

/**
 * TIFFEncodeParam holds the parameters passed to TIFF image encoders.
 *
 *<br><br>
 * It allows for specifying the following encoding parameters:
 * compression, writeTiled, useHDiffPredictor, compressionQuality,
 * tiffResolutionUnit, tiffXResolution and tiffYResolution.
 *<br><br>
 * Each of these fields may be accessed and modified using their set
 * and get methods, such as setWriteTiled for "writeTiled"
 * and getWriteTiled() to retrieve the value.
 */
public class TIFFEncodeParam implements ImageEncodeParam {
  public static final int COMPRESSION_NONE = 1;

  public static final int COMPRESSION_CCITT_G3_1D = 2;
  public static final int COMPRESSION_CCITT_G3_2D = 3;
  public static final int COMPRESSION_CCITT_G4_2D = 4;

  public static final int COMPRESSION_LZW = 5;
  public static final int COMPRESSION_OLDJPEG = 6;
  public static final int COMPRESSION_JPEG = 7;
  public static final int COMPRESSION_PACKBITS = 32773;
  public static final int COMPRESSION_DEFLATE = 32946;

  public static final int RESOLUTION_ABSTRACT = 1;
  public static final int RESOLUTION_INCH = 2;
  public static final int RESOLUTION_CM = 3;

  private int compression = COMPRESSION_NONE;
  private boolean writeTiled = false;
  private boolean useHDiffPredictor = false;
  private float compressionQuality = 0.75F;
  private float x_resolution = 0;
  private float y_resolution = 0;
  private int resolution_unit = 0;

  private int tileWidth;
  private int tileHeight;

  /**
   * Returns the compression scheme. The default is COMPRESSION_NONE.
   */
  public int getCompression() {
    return compression;
  }

  /**
   * Sets the compression scheme.  Supported schemes are listed below:
   *<ul>
   * <li>COMPRESSION_CCITT_G3_1D (TIFF 2)</li>
   * <li>COMPRESSION_CCITT_G3_2D (TIFF 3)</li>
   * <li>COMPRESSION_CCITT_G4_2D (TIFF 4)</li>
   * <li>COMPRESSION_DEFLATE (TIFF 32946)</li>
   * <li>COMPRESSION_JPEG (TIFF 7)</li>
   * <li>COMPRESSION_LZW (TIFF 5)</li>
   * <li>COMPRESSION_NONE (TIFF 1)</li>
   * <li>COMPRESSION_PACKBITS (TIFF 32773)</li>
   *</ul>
   *<p>
   * The compression code must correspond to a compression scheme
   * understood by the TIFFImageEncoder class.  The default is
   * COMPRESSION_NONE.
   */
  public void setCompression(int compression) {
    if (compression == COMPRESSION_OLDJPEG) {
      throw new RuntimeImgException("TIFF compression 6 (old-JPEG) is not supported", 717);
    }
    if (compression != COMPRESSION_NONE &&
        compression != COMPRESSION_CCITT_G3_1D &&
        compression != COMPRESSION_CCITT_G3_2D &&
        compression != COMPRESSION_CCITT_G4_2D &&
        compression != COMPRESSION_LZW &&
        compression != COMPRESSION_DEFLATE &&
        compression != COMPRESSION_JPEG &&
        compression != COMPRESSION_PACKBITS) {
      throw new RuntimeImgException("Unsupported compression scheme specified.", 717);
    }
    if (compression != COMPRESSION_LZW) {
      useHDiffPredictor = false;
    }
    this.compression = compression;
  }

  /**
   * Set the writeTiled flag. If true the image is written to a file as a true tiled tiff,
   * rather than as a series of strips. The default value is false: write as a series of strips.
   */
  public void setWriteTiled(boolean writeTiled) {
    this.writeTiled = writeTiled;
  }

  /**
   * Return the writeTiled flag. If true the image is written to a file as a true tiled tiff,
   * rather than as a series of strips. The default value is false: write as a series of strips.
   */
  public boolean getWriteTiled() {
    return writeTiled;
  }

  /**
   * The HDiffPredictor only works with LZW compression. Set the flag to true such that the image
   * is compressed using a 'horizontal difference operator' before applying LZW compression.
   * Set it to false to not perform this encoding (default behavior).
   */
  public void setHDiffPredictor(boolean useHDiffPredictor) {
    if (useHDiffPredictor && compression != COMPRESSION_LZW)
      throw new RuntimeImgException("Horizontal predictor may only be specified with LZW compression.",
                                    717);
    this.useHDiffPredictor = useHDiffPredictor;
  }

  /**
   * Return the HDiffPredictor usage flag. If true the compressed image was generated using the
   * HDiffPredictor. The default value is false.
   */
  public boolean getHDiffPredictor() {
    return useHDiffPredictor;
  }

  /**
   * Sets the compression quality, a number between 0 and 1.
   */
  public void setCompressionQuality(float compressionQuality) {
    this.compressionQuality = compressionQuality;
  }

  /**
   * Returns the compression quality, a number between 0 and 1.
   * The default value is 0.75
   */
  public float getCompressionQuality() {
    return compressionQuality;
  }

  /**
   * Sets the resolution unit.
   */
  public void setResolutionUnit(int resolution_unit) {
      this.resolution_unit = resolution_unit;
  }

  /**
   * Returns the resolution unit.
   * The default value is 0.  An unknown resolution unit
   * may be encountered by the decoder when reading an image.
   */
  public int getResolutionUnit() {
      return resolution_unit;
  }

  /**
   * Sets the image resolution.  The unit can be one of
   * RESOLUTION_ABSTRACT, RESOLUTION_INCH, and RESOLUTION_CM.
   */
  public void setResolution(float x_resolution, float y_resolution){
      this.x_resolution = x_resolution;
      this.y_resolution = y_resolution;
  }

/**
 * Returns the horizontal resolution by the resolution unit.
 */
  public float getXResolution(){
      return x_resolution;
  }

/**
 * Returns the vertical resolution by the resolution unit.
 */
  public float getYResolution(){
      return y_resolution;
  }

  public int getTileWidth() {
    return tileWidth;
  }

  public int getTileHeight() {
    return tileHeight;
  }

}
