/*
 * Adapts RPIXImage to the decoder interface, building one image from the stream for page 0.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

/**
 * Decodes RPIX files, and headerless data described by a RAWDecodeParam or
 * ForeignDecodeParam, through RPIXImage.
 */
public class RPIXImageDecoder extends ImageDecoderImpl {

  public RPIXImageDecoder(SeekableStream input, ImageDecodeParam param) {
    super(input, param);
  }

  public RenderedImage decodeAsRenderedImage(int page) throws IOException {
    // Only page 0 exists, and any other index throws.
    if (page != 0)
      throw new RuntimeImgException(560);
    // A param that is not an RPIXDecodeParam, null included, reaches RPIXImage as null.
    return new RPIXImage(input, param instanceof RPIXDecodeParam ? (RPIXDecodeParam) param : null);
  }
}
