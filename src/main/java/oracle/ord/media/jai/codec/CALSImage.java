/*
 * Presents a CALS image as a PlanarImage made of a single tile. The constructor reads the size and
 * content type from MMTK properties and accepts only monochrome content, setting a 1-bit
 * black/white layout. Pixels are decoded lazily on the first getTile call. MMTK converts the data
 * to BMP in a temporary session BLOB on the default JDBC connection, JAI reads it back, and the
 * resulting raster is cached.
 */
package oracle.ord.media.jai.codec;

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
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

import oracle.ord.media.codec.mmtk.MMTKImageProcessor;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BLOB;

class CALSImage extends PlanarImage {

  private static DebugPrinter   debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);
  protected SeekableStream      input;
  /**
   * Null until the first successful decode, then returned on every later getTile call.
   */
  private WritableRaster theTile = null;
  private int bitsPerPixel = 1;
  private int colorSpaceType = ColorSpace.CS_GRAY;

  CALSImage(SeekableStream input)
  {
    this.input = input;

    debugPrinter.print("Constructing CALSImage...");

    // get image information using MMTK processing
    Properties imgProperties = null;
    try {
        // An IOException from MMTK is rethrown unchecked, keeping only its message.
        imgProperties = MMTKImageProcessor.getProperties(this.input);
    }
    catch(IOException ie){
        throw new RuntimeException(ie.getMessage());
    }

    // Size comes from string properties; a missing or non-numeric value throws
    // NumberFormatException.
    width      = new Integer(imgProperties.getProperty("width"));
    height     = new Integer(imgProperties.getProperty("height"));
    // Tile size equals image size, so the whole image is the single tile (0,0).
    tileWidth  = width;
    tileHeight = height;
    minX = 0;
    minY = 0;

    setProperty( "compression", imgProperties.getProperty("compressionFormat") );
    // Matched case-insensitively anywhere in the string, so "Monochrome bitonal" qualifies; any
    // other content raises RuntimeImgException 705.
    if (imgProperties.getProperty("contentFormat").toUpperCase(Locale.US).indexOf("MONOCHROME") >= 0) {
        // The same array feeds red, green and blue, so pixel 0 is black and pixel 1 is white.
        byte data[] = {(byte)0x00, (byte)0xFF};
        // Create a two-entry black/white IndexColorModel
        colorModel = new IndexColorModel(1, 2, data, data, data);

        // Create a MultiPixelPackedSampleModel
           sampleModel = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, 1);
           bitsPerPixel = 1;
           colorSpaceType = ColorSpace.CS_GRAY;
    }
    else throw (new RuntimeImgException(705));

  } // end of method

  public Raster getTile(int tileX, int tileY){

    // Only tile (0,0) exists, as tiles equal the full image.
    if (tileX == 0 && tileY == 0){
      if (theTile != null) return theTile;

      debugPrinter.print("Decoding CALSImage ...");

      BLOB blob = null;
      try {

// create temporary blob and output stream
	blob = BLOB.createTemporary(DriverManager.getConnection("jdbc:default:connection:"), true, BLOB.DURATION_SESSION);
        ExtBlobOutputStream output = new ExtBlobOutputStream(blob);

// perform conversion
        MMTKImageProcessor.process("fileformat=BMPF",
                                "",
                                this.input,
                                output);

// get MMTK input stream and convert it to RenderedImage
        Blob iBlob = output.getBlob();

		RenderedImage rimg = JAI.create("stream", new BlobInputStream(iBlob));

        // The models from the decoded BMP replace those set in the constructor.
        this.colorModel = rimg.getColorModel();
        this.sampleModel = rimg.getSampleModel();
        theTile = (WritableRaster) rimg.getTile(tileX, tileY);

// free temporary BLOB
        BLOB.freeTemporary((BLOB) iBlob);
        // Clearing blob marks success, so the finally block skips its own free.
        blob = null;
      } catch (SQLException se){
        // Database failures, including obtaining the connection, surface as RuntimeImgException
        // 703.
        throw new RuntimeImgException(703, se);
      } catch (IOException ie){
        throw new RuntimeException(ie.getMessage());
      } finally {
        // a failed decode frees the temporary BLOB here
        try {
          // Errors from this cleanup are ignored so the original exception still propagates.
          if (blob != null) BLOB.freeTemporary(blob);
        } catch (SQLException se) {}
      }

      return (theTile);

    } else throw new IllegalArgumentException("Illegal tile requested from a CALS Image.");

  } // end of method getTile
} // end of class
