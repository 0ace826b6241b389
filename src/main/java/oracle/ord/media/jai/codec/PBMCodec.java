/*
 * Registers a JAI codec named "pbm" that picks out a stream from its first two bytes, decodes it
 * with PNMImageDecoder and encodes with PNMImageEncoder after forcing variant 1 onto the encode
 * parameters. The codec framework uses getNumHeaderBytes and isFormatRecognized to select this
 * codec, then asks it for a decoder or an encoder.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.io.OutputStream;

public final class PBMCodec extends ImageCodec
{
  public String getFormatName()
  {
    return "pbm";
  }

  public Class getEncodeParamClass()
  {
    return PNMEncodeParam.class;
  }

  public Class getDecodeParamClass()
  {
    return java.lang.Object.class;
  }

  public boolean canEncodeImage(RenderedImage image, ImageEncodeParam param)
  {
    int transferType = image.getSampleModel().getTransferType();
    return (transferType != DataBuffer.TYPE_FLOAT) && (transferType != DataBuffer.TYPE_DOUBLE);
  }

  protected ImageEncoder createImageEncoder(OutputStream stream, ImageEncodeParam param)
  {
    PNMEncodeParam pnmParam = null;
    // A caller-supplied parameter object is reused, so the caller's own object ends up with
    // variant 1; an object that is not a PNMEncodeParam fails the cast with ClassCastException.
    if (param != null)
    {
      pnmParam = (PNMEncodeParam)param;
      pnmParam.setVariant(1);
    }
    else {
      pnmParam = new PNMEncodeParam(1);
    }
    return new PNMImageEncoder(stream, pnmParam);
  }

  protected ImageDecoder createImageDecoder(SeekableStream stream, ImageDecodeParam param)
  {
    // Whatever decode parameter is passed is dropped; the decoder always receives null.
    return new PNMImageDecoder(stream, null);
  }

  public int getNumHeaderBytes() {
    return 2;
  }

  /**
   * Safe indexing depends on getNumHeaderBytes returning 2, so the header array holds both bytes
   * tested here; the first byte is fixed and the second may take either of two values.
   */
  public boolean isFormatRecognized(byte[] header) {
    return (header[0] == 80) && ((header[1] == 49) || (header[1] == 52));
  }
}
