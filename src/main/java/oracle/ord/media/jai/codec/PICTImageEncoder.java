/*
 * Writes an image as PICT in two stages. JAI first encodes it into a temporary database BLOB, as
 * GIF for palette or gray color models and as BMP otherwise. MMTKImageProcessor then converts the
 * BLOB's bytes to PICT and writes the result to the output stream. The conversion command is built
 * from any PICTEncodeParam compression settings, plus a monochrome flag taken from the source
 * color model.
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

public class PICTImageEncoder extends ImageEncoderImpl
{
  private static DebugPrinter debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);

  public PICTImageEncoder(OutputStream output, ImageEncodeParam param)
  {
    super(output, param);
    this.output = output;
  }

  public void encode(RenderedImage image)
    throws IOException
  {
    ColorModel colorModel = image.getColorModel();
    // The monochrome test is made on the caller's image rather than on the intermediate GIF or
    // BMP.
    boolean monochrome = ImgUtils.colorModelIsMonochrome(colorModel);
    ColorSpace colorSpace = colorModel.getColorSpace();
    int colorSpaceType = colorSpace.getType();

    String tempFormat = null;

    if ((colorModel instanceof IndexColorModel) || 
      (colorSpaceType == ColorSpace.TYPE_GRAY)) {
      tempFormat = "gif";
    } else {
      tempFormat = "bmp";
    }
    debugPrinter.print("temporary outputformat is " + tempFormat);

    // The intermediate codec is looked up and checked before any database work, so unsupported
    // images fail with 719 or 720 without creating a BLOB.
    ImageCodec codec = ImageCodec.getCodec(tempFormat);

    if (null == codec) {
      throw new RuntimeImgException(719);
    }
    if (!codec.canEncodeImage(image, null)) {
      throw new RuntimeImgException(720);
    }

    BlobOutputStream blobOutput = null;
    Connection connection = null;
    BLOB blob = null;
    String processArgs = "";
    try
    {
      connection = DriverManager.getConnection("jdbc:default:connection");
      blob = BLOB.createTemporary(connection, true, BLOB.DURATION_SESSION);

      blobOutput = new BlobOutputStream(blob);

      ImageEncoder encoder = ImageCodec.createImageEncoder(tempFormat, blobOutput, null);

      encoder.encode(image);

      // The BLOB stream is closed before the BLOB is read back, so all the intermediate bytes are
      // in place for the conversion.
      blobOutput.close();

      debugPrinter.print("JAI Encoding to " + tempFormat + " done.");

      String command = "fileformat=pict";

      BlobInputStream blobInput = null;
      blobInput = new BlobInputStream(blob);

      // Without a PICTEncodeParam no compression option is added. Compression 1 selects packbits,
      // and any other value selects jpeg with an optional quality string added exactly as given.
      // For example, compression 2 with quality "75" yields "fileformat=pict compressionformat =
      // jpeg compressionquality = 75".
      if ((this.param instanceof PICTEncodeParam))
      {
        PICTEncodeParam pictParam = (PICTEncodeParam)this.param;
        if (pictParam.getCompression() == 1) {
          command = command + " compressionformat = packbits";
        }
        else {
          command = command + " compressionformat = jpeg";

          String quality = pictParam.getCompressionQuality();
          if (quality != null) {
            command = command + " compressionquality = " + 
              quality;
          }
        }
      }

      if (monochrome) {
        command = command + " contentformat=monochrome";
      }

      MMTKImageProcessor.process(command, processArgs, 
        blobInput, this.output);

      BLOB.freeTemporary(blob);
      blob = null;
    } catch (SQLException e) {
      throw new RuntimeImgException(714, e);
    } finally {
      // a failed encode frees the temporary BLOB here
      try {
        if (blob != null) BLOB.freeTemporary(blob);
      } catch (SQLException e) {}
    }
  }
}
