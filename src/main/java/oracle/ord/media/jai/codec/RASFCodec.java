/*
 * Names the format "ras" and recognises it by a fixed four-byte signature at the start of the
 * stream. Decoding and encoding each go to a dedicated RASF decoder or encoder. Only images with
 * byte samples are offered for encoding.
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
 * Sun raster codec; decoding and encoding are delegated to the database's external codec.
 */
public final class RASFCodec extends ImageCodec
{
  public String getFormatName()
  {
    return "ras";
  }

  public int getNumHeaderBytes()
  {
    // isFormatRecognized reads indexes 0 to 3, so it needs all four bytes asked for here.
    return 4;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    // Java bytes are signed, so each is masked before the compare. For example the byte -90
    // becomes 166, which equals 0xa6.
    return (header[0] & 0xff) == 0x59 && (header[1] & 0xff) == 0xa6
        && (header[2] & 0xff) == 0x6a && (header[3] & 0xff) == 0x95;
  }

  public Class getDecodeParamClass()
  {
    return Object.class;
  }

  protected ImageDecoder createImageDecoder(SeekableStream stream, ImageDecodeParam param)
  {
    // The param is passed through unchanged, null included.
    return new RASFImageDecoder(stream, param);
  }

  public Class getEncodeParamClass()
  {
    return RASFEncodeParam.class;
  }

  public boolean canEncodeImage(RenderedImage image, ImageEncodeParam param)
  {
    // Any transfer type other than TYPE_BYTE is refused, ushort included.
    return image.getSampleModel().getTransferType() == DataBuffer.TYPE_BYTE;
  }

  protected ImageEncoder createImageEncoder(OutputStream stream, ImageEncodeParam param)
  {
    return new RASFImageEncoder(stream, param);
  }
}
