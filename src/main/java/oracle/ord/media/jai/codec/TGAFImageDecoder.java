package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

public class TGAFImageDecoder extends ImageDecoderImpl {

    /** Creates a new instance. 
     * @param input the stream to decode.
     * @param param the decoding parameters, or null.
     */
    public TGAFImageDecoder(SeekableStream input, ImageDecodeParam param) {
        super(input, param);
    }

    public RenderedImage decodeAsRenderedImage(int page)
        throws IOException {
        if(page != 0)
            throw new RuntimeImgException(560);
        else
            return new TGAFImage(input);
    }

}
