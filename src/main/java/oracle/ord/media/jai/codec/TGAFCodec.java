/*
 * Plugs a TGA codec into the JAI codec registry under the name "tga". It decides whether a stream
 * holds TGA data by probing the trailer first and then the first 18 bytes, and it hands decoding
 * to TGAFImageDecoder and encoding to TGAFImageEncoder. Only images whose sample model transfers
 * bytes are accepted for encoding.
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
import java.io.IOException;
import java.io.OutputStream;

import oracle.ord.media.img.ImgUtils;

public final class TGAFCodec extends ImageCodec
{
  public String getFormatName()
  {
    return "tga";
  }

  public int getNumHeaderBytes()
  {
    // Returning zero makes JAI call the SeekableStream form of isFormatRecognized instead of
    // passing a fixed-size header prefix, which the trailer probe needs.
    return 0;
  }

  public boolean isFormatRecognized(SeekableStream stream)
    throws IOException
  {
    byte header[] = new byte[18];
    long streamLength = ImgUtils.seekableStreamLength(stream);
    // Streams shorter than 26 bytes are rejected before any seek, so neither the trailer read nor
    // the header read can run past the end.
    if (streamLength < 26L)
      return false;

    // Look for the signature near the end of the file.
    stream.seek(streamLength - 18L);
    stream.readFully(header, 0, 18);
    if ((new String(header, "ISO8859_1")).indexOf("TRUEVISION-XFILE.") == 0)
      return true;

    // Check beginning of file.
    stream.seek(0L);
    stream.readFully(header, 0, 18);
    // Java bytes are signed, so values of 0x80 and above read as negative and pass; only 2 through
    // 127 are rejected here.
    if ((header[1] > 1) && (header[1] < 128))
      return false;

    if ((header[2] != 0) && (header[2] != 1) && (header[2] != 2) && (header[2] != 3) && (header[2] != 9) && (header[2] != 10) && (header[2] != 11))
      return false;

    if (header[1] == 1)
    {
      // When byte 1 is 1, the value built from bytes 3-4 (byte 3 high) must be below the value
      // from bytes 5-6, and byte 7 must not exceed 32; otherwise bytes 3 to 7 must all be zero.
      if ((((header[3] & 0xff) << 8 | header[4] & 0xff) >= ((header[5] & 0xff) << 8 | header[6] & 0xff)) || ((header[7] & 0xff) > 32))
        return false;
    }
    else if ((header[3] != 0) || (header[4] != 0) || (header[5] != 0) || (header[6] != 0) || (header[7] != 0))
      return false;

    if ((header[16] != 8) && (header[16] != 16) && (header[16] != 24) && (header[16] != 32))
      return false;

    // The stream is accepted only when the top two bits of the last header byte are clear.
    return ((header[17] & 0xc0) == 0);
  }

  public Class getDecodeParamClass()
  {
    return Object.class;
  }

  protected ImageDecoder createImageDecoder(SeekableStream stream, ImageDecodeParam param)
  {
    return new TGAFImageDecoder(stream, param);
  }

  public Class getEncodeParamClass()
  {
    return TGAFEncodeParam.class;
  }

  public boolean canEncodeImage(RenderedImage image, ImageEncodeParam param)
  {
    int transferType = image.getSampleModel().getTransferType();
    // For example, an image with a TYPE_USHORT sample model is refused here.
    if (transferType != DataBuffer.TYPE_BYTE)
      return false;

    return true;
  }

  protected ImageEncoder createImageEncoder(OutputStream stream, ImageEncodeParam param)
  {
    return new TGAFImageEncoder(stream, param);
  }
}
