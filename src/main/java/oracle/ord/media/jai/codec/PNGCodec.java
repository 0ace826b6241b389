/*
 * Plugs PNG into the JAI codec registry. Streams are claimed by their eight-byte signature, the
 * decoder is built by RasterImage.decoder with the "png" reader, and encoding goes through
 * ImageIOEncoder unchanged.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.OutputStream;

/** An ImageCodec for PNG: the JDK's reader and writer do the work. */
public final class PNGCodec extends ImageCodec {

    private static final byte[] SIGNATURE = {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10};

    public String getFormatName() {
        return "png";
    }

    public int getNumHeaderBytes() {
        // The registry reads this many header bytes before calling isFormatRecognized.
        return SIGNATURE.length;
    }

    public boolean isFormatRecognized(byte[] header) {
        // Compares only the first eight bytes, so a longer header still matches; a shorter one
        // makes Arrays.equals throw.
        return java.util.Arrays.equals(header, 0, SIGNATURE.length, SIGNATURE, 0, SIGNATURE.length);
    }

    public Class getDecodeParamClass() {
        return Object.class;
    }

    protected ImageDecoder createImageDecoder(SeekableStream input, ImageDecodeParam param) {
        return RasterImage.decoder(input, param, "png");
    }

    public Class getEncodeParamClass() {
        return Object.class;
    }

    public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param) {
        // Every image is accepted here. The real check is the JDK writer's canEncodeImage in
        // ImageIOEncoder.encode, which raises 720.
        return true;
    }

    protected ImageEncoder createImageEncoder(OutputStream output, ImageEncodeParam param) {
        return new ImageIOEncoder(output, param, "png");
    }
}
