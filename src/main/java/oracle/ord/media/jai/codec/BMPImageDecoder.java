package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

/**
 * BMPImageDecoder implements an image decoder that reads
 * data from a BMP bitmap. This is a
 * delegate to BMPImage.java.
 */
public class BMPImageDecoder extends ImageDecoderImpl
{
    public BMPImageDecoder(SeekableStream input, ImageDecodeParam params)
    {
        super(input, params);
    }
    public RenderedImage decodeAsRenderedImage(int page) throws IOException
    {
        // Only a single page is supported.
        if (page != 0)
            throw new RuntimeImgException(560);

        return new BMPImage(input);
    }
}
