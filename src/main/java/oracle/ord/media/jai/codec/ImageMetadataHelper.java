package oracle.ord.media.jai.codec;

/**
 * Defines name of key that are in used in the internal naming convention
 * for image metadata in the Oracle Multimedia imagingCommon library.
 *
 */
public class ImageMetadataHelper
{
   /**
    * The name of the IPTC metadata key.
    */
   public static final String IPTC_KEY = "metadata_iptc";

   /**
    * The name of the image interlace method key.
    */
   public static final String INTERLACE_KEY = "interlace_method";
   /**
    * The value that represents the the progressive interlace method.
    */
   public static final String INTERLACE_PROGRESSIVE = "Progressive";
   /**
    * The value that represents the the non-interlaced interlace method.
    */
   public static final String INTERLACE_NONE = "None";

   /**
    * The name of the x-pixels per unit key.
    */
   public static final String X_PPU_KEY = "x_pixels_per_unit";
   /**
    * The name of the y-pixels per unit key.
    */
   public static final String Y_PPU_KEY = "y_pixels_per_unit";

   /**
    * The name of the pixel units key.
    */
   public static final String PIXEL_UNITS_KEY = "pixel_units";
   /**
    * The value that represents non-specific pixel units.
    */
   public static final String PIXEL_UNITS_ABSTRACT = "abstract";
   /**
    * The value that represents centimeters in pixel units.
    */
   public static final String PIXEL_UNITS_CENTIMETER = "centimeter";
   /**
    * The value that represents meters in pixel units.
    */
   public static final String PIXEL_UNITS_METER = "meter";
   /**
    * The value that represents inches in pixel units.
    */
   public static final String PIXEL_UNITS_INCH = "inch";

   /**
    * The name of the aspect ratio key.
    */
   public static final String PIXEL_ASPECT_RATIO_KEY = "pixel_aspect_ratio";

   /**
    * The name of the Adobe YCCK color transform key.
    */
   public static final String YCCK_KEY = "ycck_transformed";
   /**
    * The value associated with the color transform key that represents the case
    * where the decoder should always apply the YCCK transform.
    */
   public static final String YCCK_JPEG_VALUE = "true_jpeg";
   /**
    * The name of the Adobe CMYK color type key.
    */
   public static final String CMYK_KEY = "cmyk";
   /**
    * The value associated with the CMYK color type key that represents the case
    * where the pixel data is TIFF-style CMYK data.
    */
   public static final String CMYK_TIFF_VALUE = "cmyk_tiff";
}
