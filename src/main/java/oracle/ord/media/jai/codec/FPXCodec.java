package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.OutputStream;

/**
 * FlashPix has no reader here. Its files are OLE compound documents like many
 * others (a Word file, say), so this codec claims no file and encodes nothing.
 */
public final class FPXCodec extends ImageCodec
{
  public String getFormatName()
  {
    return "fpx";
  }

  public int getNumHeaderBytes()
  {
    return 8;
  }

  public boolean isFormatRecognized(byte[] header)
  {
    return false;
  }

  public Class getDecodeParamClass()
  {
    return Object.class;
  }

  protected ImageDecoder createImageDecoder(SeekableStream stream, ImageDecodeParam param)
  {
    return null;
  }

  public Class getEncodeParamClass()
  {
    return Object.class;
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
