/*
 * Decodes CALS streams for the JAI codec framework, handing the stream to a new CALSImage, which
 * does the actual reading.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

public class CALSImageDecoder extends ImageDecoderImpl
{

    public CALSImageDecoder(SeekableStream seekablestream, ImageDecodeParam imagedecodeparam)
    {
        super(seekablestream, imagedecodeparam);
    }

    public RenderedImage decodeAsRenderedImage(int i) throws IOException
    {
        // A CALS stream holds a single image, so only page index 0 is valid; any other index
        // raises RuntimeImgException 560.
        if(i != 0)
            throw new RuntimeImgException(560);
        else
            return new CALSImage(input);
    }
}
