package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.metadata.IIOMetadataNode;

/**
 * A BMP image read by the JDK's reader: one whole-image tile at (0,0), with the
 * "compression" property BI_RGB, BI_RLE8, BI_RLE4 or BI_BITFIELDS.
 */
class BMPImage extends RasterImage {

    BMPImage(SeekableStream input) throws IOException {
        this(read(input, "bmp", 0));
    }

    private BMPImage(IIOImage image) {
        super(image);
        IIOMetadataNode root = (IIOMetadataNode)
            image.getMetadata().getAsTree("javax_imageio_1.0");
        IIOMetadataNode name = (IIOMetadataNode) root.getElementsByTagName("CompressionTypeName").item(0);
        setProperty("compression", name == null ? "BI_RGB" : name.getAttribute("value"));
    }
}
