/*
 * Plugs TIFF into the codec framework. A stream is recognised by a byte-order mark and the value
 * 42 stored in that order. The decoder counts pages with the JDK's TIFF reader and builds a
 * TIFFImage for each requested page. The encoder takes byte, short, ushort, int or float images
 * with either no param or a TIFFEncodeParam.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** An ImageCodec for TIFF: pages are read by TIFFImage, written by TIFFImageEncoder. */
public final class TIFFCodec extends ImageCodec {

    public String getFormatName() {
        return "tiff";
    }

    public int getNumHeaderBytes() {
        return 4;
    }

    public boolean isFormatRecognized(byte[] header) {
        // Little-endian streams store 42 as 42, 0, and big-endian ones as 0, 42.
        return (header[0] == 'I' && header[1] == 'I' && header[2] == 42 && header[3] == 0)
            || (header[0] == 'M' && header[1] == 'M' && header[2] == 0 && header[3] == 42);
    }

    public Class getDecodeParamClass() {
        return Object.class;
    }

    protected ImageDecoder createImageDecoder(SeekableStream input, ImageDecodeParam param) {
        return new ImageDecoderImpl(input, param) {
            public int getNumPages() throws IOException {
                // The reader is pointed at the stream from its start, whatever position it was
                // left at.
                input.seek(0);
                ImageReader reader = RasterImage.jdkPlugin(ImageIO.getImageReadersByFormatName("tiff"));
                try (ImageInputStream in = ImageIO.createImageInputStream(input)) {
                    reader.setInput(in);
                    // getNumImages(true) lets the reader scan the whole stream to count the pages.
                    return reader.getNumImages(true);
                } finally {
                    // The reader is disposed even when counting throws.
                    reader.dispose();
                }
            }

            public RenderedImage decodeAsRenderedImage(int page) throws IOException {
                // The page index is not checked here. TIFFImage reads it through RasterImage.read,
                // which throws for an index outside the page count.
                return new TIFFImage(input, page);
            }
        };
    }

    public Class getEncodeParamClass() {
        return TIFFEncodeParam.class;
    }

    public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param) {
        int type = im.getSampleModel().getDataType();
        // Double samples are refused, and so is a param of any other class.
        return (type == DataBuffer.TYPE_BYTE || type == DataBuffer.TYPE_USHORT || type == DataBuffer.TYPE_SHORT
                || type == DataBuffer.TYPE_INT || type == DataBuffer.TYPE_FLOAT)
            && (param == null || param instanceof TIFFEncodeParam);
    }

    protected ImageEncoder createImageEncoder(OutputStream output, ImageEncodeParam param) {
        return new TIFFImageEncoder(output, param);
    }
}
