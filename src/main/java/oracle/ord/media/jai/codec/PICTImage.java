/*
 * Presents a PICT stream as a JAI PlanarImage made of a single tile, decoded by converting it with
 * MMTKImageProcessor. The constructor takes size, compression and content format from
 * MMTKImageProcessor.getProperties and sets up the models itself for monochrome and 16- or 24-bit
 * RGB content. For palette content it calls getTile right away. getTile converts the stream to GIF
 * or BMP in a temporary BLOB and decodes that with JAI. It then adopts the decoded models and
 * caches the raster for later calls.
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

class PICTImage extends PlanarImage
{
  private static DebugPrinter debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);

  /**
   * This stream is read first by getProperties and then again by the conversion in getTile.
   */
  protected SeekableStream input = null;
  private WritableRaster theTile = null;
  private int bitsPerPixel = 0;
  private int colorSpaceType = ColorSpace.CS_LINEAR_RGB;

  PICTImage(SeekableStream input) {
    this.input = input;
    debugPrinter.print("Parsing PICT Image..");

    Properties properties = null;
    try {
      properties = MMTKImageProcessor.getProperties(this.input);
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage());
    }

    // A width or height property that is missing or not numeric makes new Integer throw
    // NumberFormatException.
    this.width = new Integer(properties.getProperty("width"));
    this.height = new Integer(properties.getProperty("height"));

    // The full image is a single tile, so getTile serves only tile (0, 0).
    this.tileWidth = this.width;
    this.tileHeight = this.height;
    this.minX = (this.minY = 0);

    setProperty("compression", 
      properties.getProperty("compressionFormat"));

    String contentFormat = properties.getProperty("contentFormat");
    // The locale-fixed upper-casing makes the keyword tests ignore case.
    contentFormat = contentFormat.toUpperCase(Locale.US);
    if (contentFormat.indexOf("MONOCHROME") >= 0)
    {
      // Black at index 0 and white at index 1 (byte -1 is 0xFF), one bit per pixel.
      byte[] reds = { 0, -1 };
      byte[] greens = { 0, -1 };
      byte[] blues = { 0, -1 };
      this.colorModel = new IndexColorModel(1, 2, reds, greens, blues);
      this.sampleModel = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, this.width, this.height, 1);
      this.bitsPerPixel = 1;
      this.colorSpaceType = ColorSpace.CS_GRAY;
    }

    else
    {
      // The depth is the text before "BIT"; for example, "16BIT..." yields 16. A format without
      // "BIT" throws StringIndexOutOfBoundsException.
      this.bitsPerPixel = new Integer(contentFormat.substring(0, 
        contentFormat.indexOf("BIT")))
        .intValue();
      int numBands = 0;
      if (contentFormat.indexOf("RGB") > 0)
      {
        if ((this.bitsPerPixel == 24) || (this.bitsPerPixel == 16))
        {
          // 16-bit RGB is still modelled as three interleaved byte bands, the same as 24-bit.
          numBands = 3;

          this.sampleModel = RasterFactory.createPixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, this.width, this.height, numBands);

          this.colorModel = ImageCodec.createComponentColorModel(this.sampleModel);
          this.colorSpaceType = ColorSpace.CS_LINEAR_RGB;
        }
        else
        {
          throw new RuntimeImgException("Unsupported RGB format in PICT", 705);
        }
      } else if (contentFormat.indexOf("LUT") > 0)
      {
        if ((this.bitsPerPixel == 8) || (this.bitsPerPixel == 4) || 
          (this.bitsPerPixel == 2))
        {
          this.colorSpaceType = ColorSpace.CS_sRGB;
          // This eager call fills colorModel and sampleModel from the decoded image, since this
          // branch leaves them unset.
          getTile(0, 0);
        }
        else {
          throw new RuntimeImgException("Unsupported LUT content format in PICT", 705);
        }
      }
      else
        throw new RuntimeImgException("Unsupported content format", 705);
    }
  }

  public Raster getTile(int tileX, int tileY)
  {
    if ((tileX != 0) || (tileY != 0))
      throw new IllegalArgumentException("Illegal tile requested from a PICT Image.");
    // Once a decode has succeeded, later calls return the cached raster and skip the database.
    if (this.theTile != null) {
      return this.theTile;
    }

    BLOB blob = null;
    Connection connection = null;
    String processArgs = "";
    try
    {
      connection = DriverManager.getConnection("jdbc:default:connection:");

      blob = BLOB.createTemporary(connection, true, BLOB.DURATION_SESSION);

      ExtBlobOutputStream blobOutput = new ExtBlobOutputStream(blob);
      String command = "fileformat=";
      Blob decodedBlob = null;

      // An 8-bit image goes to GIF, and so does a 1-bit image whose color model is not monochrome;
      // everything else goes to BMP. For example, a 4-bit LUT image takes BMP while an 8-bit one
      // takes GIF. colorModelIsMonochrome is reached only for 1-bit images.
      if ((this.bitsPerPixel == 8) || (
        (this.bitsPerPixel == 1) && 
        (!ImgUtils.colorModelIsMonochrome(this.colorModel))))
      {
        command = command + "GIFF";
      }
      else
      {
        command = command + "BMPF";
      }
      debugPrinter.print("Decoding PICT: Command = " + command);
      MMTKImageProcessor.process(command, processArgs, this.input, blobOutput);

      decodedBlob = blobOutput.getBlob();

      // JAI's "stream" operation detects the converted format and decodes it with the registered
      // codec for that format.
      RenderedImage decoded = JAI.create(
        "stream", new BlobInputStream(decodedBlob));

      // The decoded models replace any models set in the constructor, so they match the returned
      // raster.
      this.colorModel = decoded.getColorModel();
      this.sampleModel = decoded.getSampleModel();

      this.theTile = ((WritableRaster)decoded.getTile(tileX, tileY));

      BLOB.freeTemporary((BLOB)decodedBlob);
      blob = null;
    } catch (SQLException e) {
      // Checked failures are wrapped because getTile cannot throw them: code 703 for SQL failures
      // and a RuntimeException for I/O failures.
      throw new RuntimeImgException(703, e);
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage());
    } finally {
      // a failed decode frees the temporary BLOB here
      try {
        if (blob != null) BLOB.freeTemporary(blob);
      } catch (SQLException e) {}
    }

    return this.theTile;
  }
}
