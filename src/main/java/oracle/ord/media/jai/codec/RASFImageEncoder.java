/*
 * Encodes a RenderedImage as RASF in two stages. First the image is written with a registered JAI
 * codec into a session-scoped temporary BLOB, using gif for indexed color, rpix for gray color
 * spaces and bmp otherwise. Then MMTKImageProcessor converts that BLOB to RASF on the encoder's
 * output stream. The compression flag of RASFEncodeParam and monochrome detection each add an
 * option to the conversion command.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.ord.media.codec.mmtk.MMTKImageProcessor;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.BlobOutputStream;
import oracle.sql.BLOB;

/**
 * Class RASFImageEncoder.java
 *
 */

public class RASFImageEncoder extends ImageEncoderImpl {

  private static DebugPrinter debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);
  
  public RASFImageEncoder (OutputStream output, 
                            ImageEncodeParam param) { 
    super(output,param);
    this.output = output;
  }
  
  public void encode (RenderedImage image) throws IOException {
    ColorModel cm=image.getColorModel();
    // Decided from the source color model, not from the intermediate image; when true it later
    // adds contentformat=monochrome to the command.
    boolean isMonochrome = ImgUtils.colorModelIsMonochrome(cm);
    int colorSpaceType = cm.getColorSpace().getType();
    
    String outputFormat = null;
    // Indexed color is tested first, so an indexed gray palette still goes through gif.
    if (cm instanceof IndexColorModel) outputFormat = "gif"; 
    else if (colorSpaceType == ColorSpace.CS_GRAY || 
             colorSpaceType == ColorSpace.TYPE_GRAY) outputFormat = "rpix"; 
    else outputFormat = "bmp";
    debugPrinter.print ("temporary outputformat is " + outputFormat);
    ImageCodec codec = ImageCodec.getCodec(outputFormat);
    // A codec name with no registered codec gives 719, and a codec that declines the image with
    // null params gives 720; both cases fail before any BLOB is created.
    if (null == codec) throw new RuntimeImgException (
                         719);
    if (! (codec.canEncodeImage(image,null))) throw new RuntimeImgException (
                         720);
    // This is image data generated from JAI. So not from the input.
    // Thus directly make a temporary blob
    BLOB tmpBlob = null;
    try {
      Connection conn = 
        DriverManager.getConnection("jdbc:default:connection");
      tmpBlob = BLOB.createTemporary(conn, true, BLOB.DURATION_SESSION);
      BlobOutputStream tmpByteOStream = new BlobOutputStream(tmpBlob);
      
      ImageEncoder encoder = 
        ImageCodec.createImageEncoder(outputFormat, tmpByteOStream, null);
      encoder.encode(image);
      // Closing ends the intermediate write before the same BLOB is opened again for reading
      // below.
      tmpByteOStream.close();
      debugPrinter.print ("JAI Encoded image into " + outputFormat + " done.");

      String commandString="fileformat=rasf";
      String imageDictionary="";
      BlobInputStream blobIStream = new BlobInputStream(tmpBlob);

      // RASF encode parameter like compression type etc.
      if ( (param instanceof RASFEncodeParam) && 
         ((RASFEncodeParam)param).isCompressed() ) {
        // Compression is requested only when the param is a RASFEncodeParam that reports
        // isCompressed; a null or other param leaves the default.
        commandString += " compressionformat=sunrle";
      }
      if (isMonochrome) {
        commandString += " contentformat=monochrome";
      }
      
      // Writes straight to the caller's output stream, which this method does not close.
      MMTKImageProcessor.process(commandString,
                                 imageDictionary,
                                 blobIStream,
                                 output);
      BLOB.freeTemporary(tmpBlob);
      tmpBlob = null;
    } catch (SQLException e) {
      // Database failures become RuntimeImgException 714; IOExceptions from encoding or conversion
      // propagate unchanged.
      throw new RuntimeImgException (714,e);
    } finally {
      // a failed encode frees the temporary BLOB here
      try {
        if (tmpBlob != null) BLOB.freeTemporary(tmpBlob);
      } catch (SQLException e) {}
    }
  }

  
} // RASFImageEncoder
