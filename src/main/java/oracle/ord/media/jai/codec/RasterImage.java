package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import oracle.ord.media.img.RuntimeImgException;

/**
 * A decoded image held whole as its one writable tile at (0,0); the JDK's Image I/O
 * readers fill it for BMP, PNG, WBMP and TIFF, the PNM decoder for its formats.
 */
public class RasterImage extends SimpleRenderedImage {

    private final WritableRaster tile;

    RasterImage(WritableRaster raster, ColorModel cm) {
        tile = raster;
        colorModel = cm;
        sampleModel = raster.getSampleModel();
        width = tileWidth = raster.getWidth();
        height = tileHeight = raster.getHeight();
    }

    RasterImage(IIOImage image) {
        this(((BufferedImage) image.getRenderedImage()).getRaster(),
             ((BufferedImage) image.getRenderedImage()).getColorModel());
    }

    public Raster getTile(int tileX, int tileY) {
        if (tileX != 0 || tileY != 0)
            throw new IllegalArgumentException("Illegal tile requested");
        return tile;
    }

    /** Reads a page of the stream, from its start, with the JDK reader of a format. */
    static IIOImage read(SeekableStream input, String format, int page) throws IOException {
        input.seek(0);
        ImageReader reader = jdkPlugin(ImageIO.getImageReadersByFormatName(format));
        try (ImageInputStream in = ImageIO.createImageInputStream(input)) {
            reader.setInput(in);
            if (page < 0 || page >= reader.getNumImages(true))
                throw new RuntimeImgException(731);
            return new IIOImage(reader.read(page), null, reader.getImageMetadata(page));
        } finally {
            reader.dispose();
        }
    }

    /** The JDK's own plugin among those of a format (jai-imageio on the class path has others). */
    public static <T> T jdkPlugin(Iterator<T> plugins) {
        T first = plugins.next();
        for (T plugin = first; ; plugin = plugins.next()) {
            if (plugin.getClass().getName().startsWith("com.sun.imageio."))
                return plugin;
            if (!plugins.hasNext())
                return first;
        }
    }

    /** The decoder of a single-page format that the JDK reads. */
    static ImageDecoder decoder(SeekableStream input, ImageDecodeParam param, final String format) {
        return new ImageDecoderImpl(input, param) {
            public RenderedImage decodeAsRenderedImage(int page) throws IOException {
                if (page != 0)
                    throw new RuntimeImgException(560);
                return new RasterImage(read(input, format, 0));
            }
        };
    }

    /** The image as a BufferedImage at origin 0,0 (the image itself if it is one). */
    public static BufferedImage toBufferedImage(RenderedImage im) {
        if (im instanceof BufferedImage)
            return (BufferedImage) im;
        Raster data = im.getData();
        WritableRaster r = data.createCompatibleWritableRaster(data.getWidth(), data.getHeight());
        r.setRect(-data.getMinX(), -data.getMinY(), data);
        ColorModel cm = im.getColorModel();
        return new BufferedImage(cm, r, cm.isAlphaPremultiplied(), null);
    }
}
