/*
 * Creates Image I/O readers and writers for a few format names without compile-time links to the
 * plugin classes. The format string is matched case-insensitively against alias lists to pick an
 * index into tables of class names. The chosen class is loaded by name and built through its
 * constructor that takes a service provider, passed null. Unknown names throw, while a recognized
 * format whose class cannot be loaded or built yields null after logging.
 */
package oracle.ord.media.jai.codec;

import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;

public final class ImageIOAdapter {
    /**
     * Indices into ImageIO_READER and ImageIO_WRITER; the writer table holds only the first two.
     */
    private static final int JPEG_INDEX = 0;
    private static final int JPEG2000_INDEX = 1;
    private static final int TIFF_INDEX = 2;
    private static final int GIFF_INDEX = 3;
    private static final String[] ImageIO_READER = {"com.sun.imageio.plugins.jpeg.JPEGImageReader", "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReader", "com.sun.media.imageioimpl.plugins.tiff.TIFFImageReader", "com.sun.imageio.plugins.gif.GIFImageReader"};

    private static final String[] ImageIO_READER_SPI = {"com.sun.media.imageioimpl.plugins.jpeg.CLibJPEGImageReaderSpi"};

    private static final String[] ImageIO_WRITER = {"com.sun.imageio.plugins.jpeg.JPEGImageWriter", "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriter"};

    /**
     * Aliases are compared with equalsIgnoreCase, so a null format matches none of them.
     */
    private static final String[] JPEG_STRING = {"jpeg", "jpg", "jfif", "jpeg-lossless", "jpeg-ls", "jls"};

    private static final String[] JPEG2000_STRING = {"jpeg2000", "jp2"};
    private static final String[] TIFF_STRING = {"tiff", "tif"};
    private static final String[] GIFF_STRING = {"giff", "gif"};

    private ImageIOAdapter() {
    }

    private static final boolean isJPEG(String format) {
        int i = 0;
        while (i < JPEG_STRING.length)
            if (JPEG_STRING[i].equalsIgnoreCase(format))
                return true;
            else
                i++;
        return false;
    }

    private static final boolean isJPEG2000(String format) {
        int i = 0;
        while (i < JPEG2000_STRING.length)
            if (JPEG2000_STRING[i].equalsIgnoreCase(format))
                return true;
            else
                i++;
        return false;
    }

    private static final boolean isTIFF(String format) {
        int i = 0;
        while (i < TIFF_STRING.length)
            if (TIFF_STRING[i].equalsIgnoreCase(format))
                return true;
            else
                i++;
        return false;
    }

    public static final ImageReader getImageReaderByFormat(String format) {
        int index = -1;
        // Each alias sits in only one list, so the order of these tests does not change the
        // result.
        if (isJPEG(format))
            index = JPEG_INDEX;
        else if (isJPEG2000(format))
            index = JPEG2000_INDEX;
        else if (isTIFF(format))
            index = TIFF_INDEX;

        // A null format also ends up here and is reported as unsupported.
        if (index == -1)
            throw new RuntimeImgException(format + " is not supported", 705);
        ImageReader reader = null;
        try {
            // Any failure from loading, constructor lookup or instantiation is caught and logged;
            // the plugin is built with a null provider.
            reader = (ImageReader) Class.forName(ImageIO_READER[index])
                    .getConstructor(new Class[]{ImageReaderSpi.class})
                    .newInstance(new Object[]{null});
        } catch (Exception e) {
            DebugPrinter.staticDebugPrint("error getting " + format + " codec via dynamic lookup");
            DebugPrinter.staticDebugPrint(e);
        }

        // Null when reflection failed, so callers must check.
        return reader;
    }

    public static final ImageWriter getImageWriterByFormat(String format) {
        int index = -1;
        // Only JPEG and JPEG 2000 have writers, so TIFF names throw here even though a reader
        // exists.
        if (isJPEG(format)) {
            index = JPEG_INDEX;
        } else if (isJPEG2000(format)) {
            index = JPEG2000_INDEX;
        }

        if (index == -1)
            throw new RuntimeImgException(format + " is not supported", 705);
        ImageWriter writer = null;
        try {
            writer = (ImageWriter) Class.forName(ImageIO_WRITER[index])
                    .getConstructor(new Class[]{ImageWriterSpi.class})
                    .newInstance(new Object[]{null});
        } catch (Exception e) {
            DebugPrinter.staticDebugPrint("error getting " + format + " codec via dynamic lookup");
            DebugPrinter.staticDebugPrint(e);
        }

        // Null when reflection failed, so callers must check.
        return writer;
    }
}
