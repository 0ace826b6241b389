package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.io.OutputStream;

import oracle.ord.media.img.ImgUtils;

/**
 * An ImageCodec for WBMP (type 0, bilevel): the JDK's reader and writer do the work.
 * The format has no magic number, so a stream is recognised only when its header is
 * well formed and its length is exactly that of the header and the rows it announces.
 */
public final class WBMPCodec extends ImageCodec {

    public String getFormatName() {
        return "wbmp";
    }

    public int getNumHeaderBytes() {
        return 0;
    }

    public boolean isFormatRecognized(SeekableStream input) throws IOException {
        if (input.read() != 0 || input.read() != 0)
            return false;
        long width = readMultiByte(input), height = readMultiByte(input);
        long end = input.getFilePointer() + (width + 7) / 8 * height;
        return width > 0 && height > 0 && ImgUtils.seekableStreamLength(input) == end;
    }

    /** A WBMP multi-byte integer: 7 bits a byte, high bit set on all but the last; -1 if bad. */
    private static long readMultiByte(SeekableStream input) throws IOException {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            int b = input.read();
            if (b < 0)
                return -1;
            value = (value << 7) | (b & 0x7f);
            if ((b & 0x80) == 0)
                return value;
        }
        return -1;
    }

    public Class getDecodeParamClass() {
        return Object.class;
    }

    protected ImageDecoder createImageDecoder(SeekableStream input, ImageDecodeParam param) {
        return RasterImage.decoder(input, param, "wbmp");
    }

    public Class getEncodeParamClass() {
        return Object.class;
    }

    public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param) {
        SampleModel sm = im.getSampleModel();
        return sm.getNumBands() == 1 && sm.getSampleSize(0) == 1;
    }

    protected ImageEncoder createImageEncoder(OutputStream output, ImageEncodeParam param) {
        return new ImageIOEncoder(output, param, "wbmp");
    }
}
