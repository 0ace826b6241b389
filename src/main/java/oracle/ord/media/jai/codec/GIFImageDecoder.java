/*
 * Adapts the GIF reader to the codec decoder API: only page 0 exists, and decoding it builds a
 * GIFImage from the held stream and parameter.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

public class GIFImageDecoder extends ImageDecoderImpl {
  public GIFImageDecoder(SeekableStream stream, ImageDecodeParam param) {
    super(stream, param);
  }

  public RenderedImage decodeAsRenderedImage(int page) throws IOException {
    if (page != 0) {
      throw new RuntimeImgException(560);
    } else {
      // A parameter of another type fails this cast, while null passes through and yields default
      // options.
      return new GIFImage(this.input, (GIFDecodeParam)this.param);
    }
  }
}
