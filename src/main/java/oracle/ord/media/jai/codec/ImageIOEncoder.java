package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import oracle.ord.media.img.RuntimeImgException;

/** Encodes with the JDK's Image I/O writer of a format (BMP, PNG, WBMP). */
class ImageIOEncoder extends ImageEncoderImpl {

    private final String format;

    ImageIOEncoder(OutputStream output, ImageEncodeParam param, String format) {
        super(output, param);
        this.format = format;
    }

    /** The image as the writer takes it. */
    BufferedImage prepare(BufferedImage bi) {
        return bi;
    }

    public void encode(RenderedImage im) throws IOException {
        if (!ImageIO.write(prepare(RasterImage.toBufferedImage(im)), format, output))
            throw new RuntimeImgException(720);
    }
}
