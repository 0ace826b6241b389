/*
 * Registers the image codecs with the JAI ImageCodec registry and converts between codec names and
 * the file-format codes the server uses. registerCodecs is synchronized and guarded by isLoaded,
 * so only its first call registers anything. The basicOnly flag decides whether five extra codecs
 * are added. The two mapping methods compare names without regard to case; the reverse mapping
 * also accepts short and padded spellings of the same format.
 */
package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;

import java.util.Locale;

/**
 * One-stop place for registering the image codecs
 * and mapping codec names to server file formats
 */
public class Codecs {

  /**
   * Set to true only after registration finishes. If the first call passes basicOnly as true,
   * later calls with false return early and cannot add the extra codecs.
   */
  private static boolean isLoaded = false;


  public static boolean isLoaded() {
    return isLoaded;
  }

  /**
   * synchronized so that two threads cannot both pass the isLoaded check and register the codecs
   * twice.
   */
  public static synchronized void registerCodecs(boolean basicOnly) {
    if (isLoaded) return;

    ImageCodec.registerCodec(new oracle.ord.media.jai.codec.BMPCodec());
    ImageCodec.registerCodec(new oracle.ord.media.jai.codec.FPXCodec());
    ImageCodec.registerCodec(new oracle.ord.media.jai.codec.GIFCodec());
    ImageCodec.registerCodec(new oracle.ord.media.jai.codec.PBMCodec());
    ImageCodec.registerCodec(new oracle.ord.media.jai.codec.PGMCodec());
    ImageCodec.registerCodec(new oracle.ord.media.jai.codec.PNGCodec());
    ImageCodec.registerCodec(new oracle.ord.media.jai.codec.PNMCodec());
    ImageCodec.registerCodec(new oracle.ord.media.jai.codec.PPMCodec());
    ImageCodec.registerCodec(new oracle.ord.media.jai.codec.RPIXCodec());
    ImageCodec.registerCodec(new oracle.ord.media.jai.codec.TIFFCodec());
    ImageCodec.registerCodec(new oracle.ord.media.jai.codec.WBMPCodec());
    ImageCodec.registerCodec(new oracle.ord.media.jai.codec.JPEGHeadCodec());
    ImageCodec.registerCodec(new oracle.ord.media.jai.codec.JP2Codec());
    // These five codecs are registered only when basicOnly is false.
    if (!basicOnly) {
      ImageCodec.registerCodec(new oracle.ord.media.jai.codec.CALSCodec());
      ImageCodec.registerCodec(new oracle.ord.media.jai.codec.PCXFCodec());
      ImageCodec.registerCodec(new oracle.ord.media.jai.codec.PICTCodec());
      ImageCodec.registerCodec(new oracle.ord.media.jai.codec.RASFCodec());
      ImageCodec.registerCodec(new oracle.ord.media.jai.codec.TGAFCodec());
    }
    isLoaded = true;
  }

  /**
   * Convert the codec name into the file format name wanted by the server.
   * Server side: fileFormat is of 4 characters; shorter names
   *              are padded with 'F'.
   */
  static String codecNameToFileFormat( String codecName) {
    // These special names are checked first. "jp2" maps to "JP2" and so skips the four-character
    // padding.
    if (codecName.compareToIgnoreCase("fpx") == 0) return "FPIX";
    if (codecName.compareToIgnoreCase("jpeg") == 0) return "JFIF";
    if (codecName.compareToIgnoreCase("jp2") == 0) return "JP2";
    // Shorter names are padded with F, e.g. "bmp" becomes "BMPF" and "png" becomes "PNGF". Names
    // of four or more characters are only upper-cased, e.g. "tiff" becomes "TIFF".
    if (codecName.length() < 4) {
      int nf = 4 - codecName.length();
      for (int i = 0; i < nf; i++)
        codecName = codecName + "F";
    }
    // Locale.US keeps the case mapping independent of the default locale, which could otherwise
    // change letters such as i.
    return codecName.toUpperCase( Locale.US);
  }//end of codecNameToFileFormat


  /**
   * Checks each alternative spelling, such as "GIF" and "GIFF" or "JFIF", "JPEG" and "JPG", so
   * both padded and unpadded server formats lead to the same codec name.
   */
  static String fileFormatToCodecName( String fileFormat) {
    if( fileFormat.compareToIgnoreCase("BMPF") == 0 ) {
      return "bmp";
    }
    if( fileFormat.compareToIgnoreCase("FPIX") == 0 ) {
      return "fpx";
    }
    if( fileFormat.compareToIgnoreCase("FPX") == 0 ) {
      return "fpx";
    }
    if( fileFormat.compareToIgnoreCase("DICM") == 0 ) {
      return "dicm";
    }
    if( fileFormat.compareToIgnoreCase("GIFF") == 0 ) {
      return "gif";
    }
    if( fileFormat.compareToIgnoreCase("GIF") == 0 ) {
      return "gif";
    }
    if( fileFormat.compareToIgnoreCase("JFIF") == 0 ) {
      return "jpeg";
    }
    if( fileFormat.compareToIgnoreCase("JPEG") == 0 ) {
      return "jpeg";
    }
    if( fileFormat.compareToIgnoreCase("JPG") == 0 ) {
      return "jpeg";
    }
    if( fileFormat.compareToIgnoreCase("JP2") == 0 ) {
      return "jp2";
    }
    if( fileFormat.compareToIgnoreCase("PBMF") == 0 ) {
      return "pbm";
    }
    if( fileFormat.compareToIgnoreCase("PCXF") == 0 ) {
      return "pcx";
    }
    if( fileFormat.compareToIgnoreCase("PGMF") == 0 ) {
      return "pgm";
    }
    if( fileFormat.compareToIgnoreCase("PNGF") == 0 ) {
      return "png";
    }
    if( fileFormat.compareToIgnoreCase("PNMF") == 0 ) {
      return "pnm";
    }
    if( fileFormat.compareToIgnoreCase("PPMF") == 0 ) {
      return "ppm";
    }
    if( fileFormat.compareToIgnoreCase("RASF") == 0 ) {
      return "ras";
    }
    if( fileFormat.compareToIgnoreCase("TIFF") == 0 ) {
      return "tiff";
    }
    if( fileFormat.compareToIgnoreCase("TIF") == 0 ) {
      return "tiff";
    }
    if( fileFormat.compareToIgnoreCase("TGAF") == 0 ) {
      return "tga";
    }
    // Any unmatched format is only lower-cased, e.g. "DICM" handled above gives "dicm", and "XBMF"
    // would give "xbmf" without removing the padding.
    return fileFormat.toLowerCase(Locale.US);

  }//end of fileFormatToCodecName

}
