/*
 * Registers a decode-only JAI codec named "pcx" that recognizes a stream by probing fixed byte
 * values at its start and at offset 64, and hands recognized streams to PCXFImageDecoder. Encoding
 * is switched off: canEncodeImage refuses every image, and neither an encoder nor an encode
 * parameter class is offered.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

public final class PCXFCodec extends ImageCodec
{
  public String getFormatName()
  {
    return "pcx";
  }

  public int getNumHeaderBytes()
  {
    // Zero header bytes tells the framework to use the stream-based isFormatRecognized below,
    // since the probe needs to seek past the start.
    return 0;
  }

  public boolean isFormatRecognized(SeekableStream stream)
    throws IOException
  {
    // The first three bytes and the byte at offset 64 must all match. A stream that ends before
    // any of these reads raises EOFException, which is caught so that the probe answers false
    // instead of failing.
    try
    {
      if (stream.read() != 10)
        return false;

      int version = stream.read();
      if ((version != 0) && (version != 2) && (version != 3) && (version != 4) && (version != 5))
        return false;

      if (stream.read() != 1)
        return false;

      stream.seek(64L);
      if (stream.read() != 0) {
        return false;
      }

      return true;
    } catch (EOFException e) {
    }
    return false;
  }

  public Class getDecodeParamClass()
  {
    return java.lang.Object.class;
  }

  protected ImageDecoder createImageDecoder(SeekableStream stream, ImageDecodeParam param) {
    return new PCXFImageDecoder(stream, param);
  }

  public Class getEncodeParamClass()
  {
    return null;
  }

  public boolean canEncodeImage(RenderedImage image, ImageEncodeParam param)
  {
    return false;
  }

  protected ImageEncoder createImageEncoder(OutputStream stream, ImageEncodeParam param)
  {
    return null;
  }
}
