/*
 * Registers GIF support in the JAI codec framework. A header of getNumHeaderBytes bytes is tested
 * by isFormatRecognized, and createImageDecoder wraps the stream and param in a GIFImageDecoder.
 * For writing, canEncodeImage screens the image's transfer type and the param's class, and
 * createImageEncoder returns a GIFImageEncoder.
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

/**
 * An ImageCodec implementation for the GIF format.
 *
 */
public final class GIFCodec extends ImageCodec {
    public GIFCodec() {
    }

    public String getFormatName() {
        return "gif";
    }

    public int getNumHeaderBytes() {
        return 4;
    }

    public boolean isFormatRecognized(byte [] header) {
        // Compares the first four bytes with fixed values; a header shorter than four bytes throws
        // ArrayIndexOutOfBoundsException.
        return (header[0] == 71 &&
                header[1] == 73 &&
                header[2] == 70 &&
                header[3] == 56);
    }

    public Class getDecodeParamClass() {
        return GIFDecodeParam.class;
    }

    protected ImageDecoder createImageDecoder(SeekableStream input,
                                              ImageDecodeParam param) {
        return new GIFImageDecoder(input, param);
    }

    public Class getEncodeParamClass() {
        return GIFEncodeParam.class;
    }

    public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param) {
        int nb = im.getSampleModel().getTransferType();

        // Only sample types wider than a byte are rejected here; byte and undefined transfer types
        // go on to the param check.
        if (nb == DataBuffer.TYPE_SHORT ||
            nb == DataBuffer.TYPE_USHORT ||
            nb == DataBuffer.TYPE_INT ||
            nb == DataBuffer.TYPE_FLOAT ||
            nb == DataBuffer.TYPE_DOUBLE) {

            return false;
        }

        // A null param is accepted; a param of any class other than GIFEncodeParam makes the image
        // count as not encodable.
        return (param == null || param instanceof GIFEncodeParam);
    }

    protected ImageEncoder createImageEncoder(OutputStream output,
                                              ImageEncodeParam param) {
        return new GIFImageEncoder(output, param);
    }
}
