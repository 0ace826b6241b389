/*
 * Decodes for PICTCodec, handling only page 0 by building a PICTImage over the stream, which
 * parses the header and may decode immediately; any other page raises RuntimeImgException 560.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

public class PICTImageDecoder extends ImageDecoderImpl
{
  public PICTImageDecoder(SeekableStream stream, ImageDecodeParam param)
  {
    super(stream, param);
  }

  public RenderedImage decodeAsRenderedImage(int page)
    throws IOException
  {
    if (page != 0)
      throw new RuntimeImgException(560);
    return new PICTImage(this.input);
  }
}
