/*
 * Decodes a RASF image read from a SeekableStream into a single-tile JAI PlanarImage by delegating
 * the work to MMTKImageProcessor. The constructor first asks MMTKImageProcessor for the image
 * properties. It sets the size to one tile covering the whole image, and picks a provisional color
 * model, sample model and bit depth from the contentFormat property. getTile then converts the
 * stream into an intermediate format held in a session-scoped temporary BLOB, reads that back with
 * the JAI stream operator, and caches the resulting raster. The models decoded in getTile replace
 * the provisional ones, and the LUT path triggers that decode inside the constructor.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.color.ColorSpace;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;

import oracle.ord.media.codec.mmtk.MMTKImageProcessor;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BLOB;

/**
 * Class RASFImage.java
 *
 * Oracle specific extension for interfacing RASF images.
 * This implementation use the MMTK imaging transaction processor library.
 *
 */

class RASFImage extends PlanarImage {

  private static DebugPrinter debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);

  /**
   * Read by MMTKImageProcessor in the constructor, and again on the first getTile call.
   */
  protected SeekableStream  input;

  /**
   * Cached raster for the single tile (0,0); it stays null until the first getTile call succeeds,
   * and every later call returns it without decoding again.
   */
  private WritableRaster theTile = null;
  /**
   * Bit depth parsed from contentFormat, set to 1 for monochrome; getTile uses it with
   * colorSpaceType to choose the intermediate format.
   */
  private int bitsPerPixel = 0;
  private int colorSpaceType = ColorSpace.CS_LINEAR_RGB;

  RASFImage (SeekableStream s) {
    this.input = s;

    debugPrinter.print ("Constucting RASFImage ...");
    Properties resultProps;
    try {
      resultProps = MMTKImageProcessor.getProperties(input);
    } catch(java.io.IOException e) {
      throw new RuntimeException(e.getMessage());
    }

    // Width and height arrive as decimal strings in the property set.
    this.width  = new Integer (resultProps.getProperty("width")).intValue();
    this.height = new Integer (resultProps.getProperty("height")).intValue();
    // One tile spans the whole image at origin 0,0, so tile index (0,0) is the only one that
    // exists.
    this.tileWidth  = this.width;
    this.tileHeight = this.height;
    this.minX = 0;
    this.minY = 0;

    /*
     * Missing from JAI API .. to set compression type for information
     */
    this.setProperty("compression",
                     resultProps.getProperty("compressionFormat"));

    // Upper-cased with Locale.US so the keyword checks below match whatever case is reported,
    // independent of the default locale.
    String contentFormat = resultProps.getProperty("contentFormat").toUpperCase(Locale.US);

    // Monochrome is checked first and returns early, so the bit-depth parsing below never runs for
    // it.
    if ( (contentFormat.indexOf("MONOCHROME") >= 0) ) {
      byte[] r = new byte[2];
      byte[] g = new byte[2];
      byte[] b = new byte[2];

      r[0] = (byte)0x00;  g[0] = (byte)0x00; b[0] = (byte)0x00;
      r[1] = (byte)0xFF;  g[1] = (byte)0xFF; b[1] = (byte)0xFF;
      // Two-entry 1-bit palette in which index 0 maps to black (0,0,0) and index 1 maps to white
      // (255,255,255).
      this.colorModel = new IndexColorModel(1,2,r,g,b);
      // Packs eight 1-bit pixels per byte, and each row is padded to a whole byte.
      this.sampleModel = new MultiPixelPackedSampleModel (
            DataBuffer.TYPE_BYTE,
            this.width,
            this.height,
            1);
      this.bitsPerPixel = 1;
      this.colorSpaceType = ColorSpace.CS_GRAY;
      return;
    }
    // The bit depth is the digits before the first BIT. For a value such as 24BITRGB, indexOf
    // gives 2 and substring(0, 2) yields 24.
    this.bitsPerPixel = new Integer(contentFormat.substring(0, contentFormat.indexOf("BIT"))).intValue();
    // By this point the string starts with the parsed digits, so a keyword can never match at
    // index 0 and > 0 is enough.
    if (contentFormat.indexOf("RGB") > 0) {
      // RGB ready image
      if (this.bitsPerPixel!=24) throw new RuntimeImgException(705);
      // Three interleaved byte bands per pixel, matching the 24 bits required above.
      this.sampleModel = RasterFactory.createPixelInterleavedSampleModel (
         DataBuffer.TYPE_BYTE,
         this.width,
         this.height,
         3);
      this.colorModel = ImageCodec.createComponentColorModel (this.sampleModel);
      this.colorSpaceType = ColorSpace.CS_LINEAR_RGB;
    } else if (contentFormat.indexOf("GRAYSCALE") > 0) {
      if (this.bitsPerPixel!=8) throw new RuntimeImgException(705);
      this.sampleModel = RasterFactory.createPixelInterleavedSampleModel (
         DataBuffer.TYPE_BYTE,
         this.width,
         this.height,
         1);
      this.colorModel = ImageCodec.createComponentColorModel (this.sampleModel);
      this.colorSpaceType = ColorSpace.CS_GRAY;
    } else if (contentFormat.indexOf("LUT") > 0) {
      if (this.bitsPerPixel!=8) throw new RuntimeImgException(705);
      /*
       * Indexed color models are non-standard color model
       * Since there is no standard color model for 8 bit images, all of them are processed.
       * But they should be positively identified.
       */
      this.colorSpaceType=ColorSpace.CS_sRGB;
      /*
       * Get the data tile ..
       */
      getTile(0,0);
    } else {
      throw new RuntimeImgException(705);
    }
  }

  /**
   * Decoding happens only on the first call for tile (0,0). Database errors become
   * RuntimeImgException 703, and I/O errors become a RuntimeException carrying only the message.
   */
  public Raster getTile(int tileX, int tileY) {
    WritableRaster   tile = null;
    if (tileX == 0 && tileY == 0){
      if (theTile != null) return theTile;
      BLOB tmpBlob = null;
      try {

        // Opens the default connection URL to own the temporary BLOB; the BLOB lasts for the
        // session unless it is freed below.
        Connection conn = DriverManager.getConnection("jdbc:default:connection:");
        tmpBlob = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);
        ExtBlobOutputStream tmpOut = new ExtBlobOutputStream(tmpBlob);

        /* Only termination character is required for this kind of processing */
        String imageDictionary="";
        // Gray images of up to 8 bits go to RPIX. LUT images, whose colorModel is still null and
        // whose space is sRGB, go to GIFF. Monochrome images, or deeper ones such as 24-bit RGB,
        // go to BMPF.
        String commandString;

        // Images of up to 8 bits that are not monochrome are decoded to RPIX or GIF
        if (bitsPerPixel <=8 && ( colorModel==null || !ImgUtils.colorModelIsMonochrome(colorModel))) {
          if (colorSpaceType == ColorSpace.CS_GRAY) commandString = "fileformat=RPIX";
          else commandString = "fileformat=GIFF";
        } else {
          // Monochrome or more than 8 bits per pixel
          commandString = "fileformat=BMPF";
        }
        debugPrinter.print ("Decoding RASFImage command: " + commandString);
        MMTKImageProcessor.process(
                commandString,
                imageDictionary,
                input,
                tmpOut);

        // Construct an internal stream from the temporary blob
        Blob tmpByteStreamBlob = tmpOut.getBlob();
        // The JAI stream operator detects the intermediate format and decodes it; only tile (0,0)
        // of the result is kept.
        java.awt.image.RenderedImage rendImage = JAI.create(
          "stream",new BlobInputStream(tmpByteStreamBlob));
        this.colorModel = rendImage.getColorModel();
        this.sampleModel = rendImage.getSampleModel();
        this.theTile = (WritableRaster)rendImage.getTile(tileX,tileY);
        BLOB.freeTemporary((BLOB)tmpByteStreamBlob);
        // Cleared so that the finally block does not free the same BLOB a second time.
        tmpBlob = null;
        tile = this.theTile;
      } catch (SQLException e) {
        throw new RuntimeImgException (
          703,e);
      } catch (java.io.IOException e2) {
        // Only the message survives; the original IOException and its stack trace are dropped.
        throw new RuntimeException(e2.getMessage());
      } finally {
        // a failed decode frees the temporary BLOB here
        try {
          // Errors while freeing are swallowed so they cannot replace the exception already
          // propagating.
          if (tmpBlob != null) BLOB.freeTemporary(tmpBlob);
        } catch (SQLException e) {}
      }
    } else { // Multi-tile images are not supported
      // Any index other than (0,0) is rejected because the image is a single tile.
      throw new IllegalArgumentException("Illegal tile requested from a RASF Image.");
    }
    return tile;
  }
} // RASFImage
