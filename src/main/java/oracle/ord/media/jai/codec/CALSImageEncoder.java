/*
 * Encodes by a round trip. The image is written as BMP into a session-duration temporary BLOB on
 * the server-side default JDBC connection, then MMTKImageProcessor reads that BLOB back and writes
 * CALS to this encoder's output. The BMP codec's presence and its acceptance of the image are
 * checked before any BLOB is created.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.ord.media.codec.mmtk.MMTKImageProcessor;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.BlobOutputStream;
import oracle.sql.BLOB;

/**
 * Writes CALS through the database's external codec: the image goes into a temporary
 * BLOB as BMP, which the codec converts to a bilevel CALS image.
 */
public class CALSImageEncoder extends ImageEncoderImpl {

  public CALSImageEncoder(OutputStream output, ImageEncodeParam param) {
    super(output, param);
  }

  public void encode(RenderedImage image) throws IOException {
    ImageCodec codec = ImageCodec.getCodec("bmp");
    // 719 is raised when no BMP codec is registered, and 720 when that codec refuses the image,
    // for example one with non-byte samples.
    if (null == codec) throw new RuntimeImgException(719);
    if (!codec.canEncodeImage(image, null)) throw new RuntimeImgException(720);
    BLOB tmpBlob = null;
    try {
      tmpBlob = BLOB.createTemporary(
        DriverManager.getConnection("jdbc:default:connection"), true, BLOB.DURATION_SESSION);
      BlobOutputStream tmpOut = new BlobOutputStream(tmpBlob);
      ImageCodec.createImageEncoder("bmp", tmpOut, null).encode(image);
      // Closed before the BLOB is read again, so all BMP bytes are in it when the processor
      // starts.
      tmpOut.close();
      MMTKImageProcessor.process("fileformat=cals contentformat=monochrome", "",
                                 new BlobInputStream(tmpBlob), output);
      BLOB.freeTemporary(tmpBlob);
      // Cleared after freeing so the finally block does not free it a second time.
      tmpBlob = null;
    } catch (SQLException e) {
      // Database failures become 714 with the cause kept. IOExceptions pass through, and the BLOB
      // is still freed in finally.
      throw new RuntimeImgException(714, e);
    } finally {
      // a failed encode frees the temporary BLOB here
      try {
        // A failure while freeing is ignored so it cannot hide the exception already under way.
        if (tmpBlob != null) BLOB.freeTemporary(tmpBlob);
      } catch (SQLException e) {}
    }
  }
}
