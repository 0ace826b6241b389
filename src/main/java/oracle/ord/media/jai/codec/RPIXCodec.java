/*
 * Plugs the rpix format into the JAI codec framework. It recognizes the format from a four-byte
 * header, and it creates RPIXImageDecoder and RPIXImageEncoder instances that do the actual work.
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

public final class RPIXCodec extends ImageCodec
{
  public String getFormatName()
  {
    return "rpix";
  }

  public int getNumHeaderBytes()
  {
    return 4;
  }

  /**
   * Compares the first four bytes against fixed byte values.
   */
  public boolean isFormatRecognized(byte header[])
  {
    return header[0] == 82 && header[1] == 80 && header[2] == 73 && header[3] == 88;
  }

  public Class getDecodeParamClass()
  {
    return RPIXDecodeParam.class;
  }

  protected ImageDecoder createImageDecoder(SeekableStream stream, ImageDecodeParam param)
  {
    return new RPIXImageDecoder(stream, param);
  }

  public Class getEncodeParamClass()
  {
    return RPIXEncodeParam.class;
  }

  /**
   * Rejects images whose transfer type is short, ushort, int, float or double. A TYPE_BYTE image
   * passes when the param is null or an RPIXEncodeParam.
   */
  public boolean canEncodeImage(RenderedImage image, ImageEncodeParam param)
  {
    int datatype = image.getSampleModel().getTransferType();
    if(datatype == DataBuffer.TYPE_USHORT || datatype == DataBuffer.TYPE_SHORT || datatype == DataBuffer.TYPE_INT
       || datatype == DataBuffer.TYPE_FLOAT || datatype == DataBuffer.TYPE_DOUBLE)
      return false;
    return param == null || (param instanceof RPIXEncodeParam);  
  }

  protected ImageEncoder createImageEncoder(OutputStream stream, ImageEncodeParam param)
  {
    return new RPIXImageEncoder(stream, param);
  }
}
