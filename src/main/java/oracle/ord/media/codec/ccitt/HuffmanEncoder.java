package oracle.ord.media.codec.ccitt;

import com.sun.media.jai.codec.ByteArraySeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageOutputStream;

import oracle.ord.media.jai.codec.RasterImage;
import oracle.ord.media.jai.codec.TIFFDirectory;

/**
 * CCITT modified Huffman coder (TIFF compression 2) of packed bilevel rows, most significant bit
 * first, 1 = black. Each call codes whole rows and ends on a byte boundary. The coding is done by
 * the JDK's TIFF writer (which keeps the one strip asked for); the strip it writes is copied out.
 */
public class HuffmanEncoder {
    private final OutputStream out;
    private final int width;

    public HuffmanEncoder(OutputStream out, int width) {
        this.out = out;
        this.width = width;
    }

    String compressionType() {
        return "CCITT RLE";
    }

    /** Codes the rows and returns the number of bytes written. */
    public long compress(byte[] rows) throws IOException {
        int height = rows.length / ((width + 7) / 8);
        if (height == 0)
            return 0;
        byte[] bw = {(byte) 255, 0};
        BufferedImage image = new BufferedImage(new IndexColorModel(1, 2, bw, bw, bw),
                Raster.createPackedRaster(new DataBufferByte(rows, rows.length), width, height, 1, null), false, null);
        ImageWriter writer = RasterImage.jdkPlugin(ImageIO.getImageWritersByFormatName("tiff"));
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType(compressionType());
        javax.imageio.plugins.tiff.TIFFDirectory dir = javax.imageio.plugins.tiff.TIFFDirectory.createFromMetadata(
                writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param));
        dir.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP), height));
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(tiff)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, dir.getAsMetadata()), param);
        } finally {
            writer.dispose();
        }
        TIFFDirectory written = new TIFFDirectory(new ByteArraySeekableStream(tiff.toByteArray()), 0);
        int offset = (int) written.getFieldAsLong(BaselineTIFFTagSet.TAG_STRIP_OFFSETS);
        int length = (int) written.getFieldAsLong(BaselineTIFFTagSet.TAG_STRIP_BYTE_COUNTS);
        out.write(tiff.toByteArray(), offset, length);
        return length;
    }
}
