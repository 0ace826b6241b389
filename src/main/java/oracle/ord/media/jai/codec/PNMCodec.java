/*
 * Registers "pnm" as an encode-only name. canEncodeImage accepts any integer sample type, and
 * createImageEncoder returns a PNMImageEncoder in automatic mode. The decode side returns no
 * decoder and claims no stream.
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

/**
 * Encode-only: writes PBM, PGM or PPM as the image is bilevel, grey or colour. It
 * recognises no file, since PBM, PGM and PPM have their own codecs.
 */
public final class PNMCodec extends ImageCodec
{
  public String getFormatName()
  {
    return "pnm";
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
    // Float and double samples are refused. Any integer type, including 16-bit, is accepted and
    // scaled by the encoder.
    return (transferType != DataBuffer.TYPE_FLOAT) && (transferType != DataBuffer.TYPE_DOUBLE);
  }

  protected ImageEncoder createImageEncoder(OutputStream stream, ImageEncodeParam param)
  {
    // The param passed in is not used; variant 0 lets PNMImageEncoder choose PBM, PGM or PPM from
    // the colour model.
    return new PNMImageEncoder(stream, new PNMEncodeParam(0));
  }

  protected ImageDecoder createImageDecoder(SeekableStream stream, ImageDecodeParam param)
  {
    return null;
  }

  public int getNumHeaderBytes() {
    // Zero header bytes are needed, since the stream check below never inspects data.
    return 0;
  }

  /**
   * Overriding the stream form answers false without reading, so the registry never picks this
   * codec to decode.
   */
  public boolean isFormatRecognized(SeekableStream stream) {
    return false;
  }
}
