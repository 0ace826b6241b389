/*
 * Registers the JAI codec named "pict", which recognizes a stream by reading past a fixed-size
 * prefix to the first nonzero 16-bit opcode. It decodes with PICTImageDecoder and encodes images
 * with byte sample data through PICTImageEncoder. Recognition reads the stream directly, so
 * getNumHeaderBytes reports zero.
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
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

public final class PICTCodec extends ImageCodec
{
  public String getFormatName()
  {
    return "pict";
  }

  public int getNumHeaderBytes()
  {
    return 0;
  }

  public boolean isFormatRecognized(SeekableStream stream)
    throws IOException
  {
    try
    {
      // The probe starts 522 bytes in. If the stream is shorter, or holds only zeros after that
      // point, readUnsignedShort throws EOFException, which is caught, and the answer is false.
      stream.skip(522L);

      // skip zero padding up to the first opcode
      int opcode = 0;
      while (opcode == 0)
      {
        opcode = stream.readUnsignedShort() & 0xFFFF;
      }

      // Two cases identify the format: a first opcode of 4353, or opcode 17 followed directly by
      // the word 767. Any other first opcode is rejected.
      if (opcode == 4353) {
        return true;
      }

      if ((opcode == 17) && ((stream.readUnsignedShort() & 0xFFFF) == 767))
      {
        return true;
      }

      return false;
    }
    catch (EOFException e)
    {
    }return false;
  }

  public Class getDecodeParamClass()
  {
    return java.lang.Object.class;
  }

  protected ImageDecoder createImageDecoder(SeekableStream stream, ImageDecodeParam param) {
    return new PICTImageDecoder(stream, param);
  }

  public Class getEncodeParamClass()
  {
    return PICTEncodeParam.class;
  }

  /**
   * Only TYPE_BYTE data passes this check; the encoder later checks again with the GIF or BMP
   * codec it uses as an intermediate step.
   */
  public boolean canEncodeImage(RenderedImage image, ImageEncodeParam param)
  {
    int transferType = image.getSampleModel().getTransferType();

    return transferType == DataBuffer.TYPE_BYTE;
  }

  protected ImageEncoder createImageEncoder(OutputStream stream, ImageEncodeParam param)
  {
    return new PICTImageEncoder(stream, param);
  }
}
