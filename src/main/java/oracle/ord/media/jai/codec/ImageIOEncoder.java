/*
 * Bridges JAI's encoder interface to Image I/O. encode turns the image into a BufferedImage, lets
 * prepare adapt it, picks the JDK writer for the format name and writes through an
 * ImageOutputStream over the encoder's output. Subclasses change only prepare.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import oracle.ord.media.img.RuntimeImgException;

/** Encodes with the JDK's Image I/O writer of a format (BMP, PNG, WBMP). */
class ImageIOEncoder extends ImageEncoderImpl {

    /**
     * The Image I/O format name used to look up the writer.
     */
    private final String format;

    ImageIOEncoder(OutputStream output, ImageEncodeParam param, String format) {
        super(output, param);
        this.format = format;
    }

    /** The image as the writer takes it. */
    BufferedImage prepare(BufferedImage bi) {
        // The default hands the image over as it is; BMPCodec overrides it to drop alpha.
        return bi;
    }

    public void encode(RenderedImage im) throws IOException {
        BufferedImage bi = prepare(RasterImage.toBufferedImage(im));
        ImageWriter writer = RasterImage.jdkPlugin(ImageIO.getImageWritersByFormatName(format));
        // Checked before the output stream is opened, so a refused image throws 720 without
        // writing anything.
        if (!writer.getOriginatingProvider().canEncodeImage(bi))
            throw new RuntimeImgException(720);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(output)) {
            writer.setOutput(out);
            writer.write(bi);
        } finally {
            // The writer is released even when writing fails.
            writer.dispose();
        }
    }
}
