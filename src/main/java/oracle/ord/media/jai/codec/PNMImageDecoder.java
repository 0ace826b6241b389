/*
 * decodeAsRenderedImage reads the magic number, width, height and, except for PBM, the maximum
 * value with nextNumber. It then builds a raster and colour model sized by those and fills the
 * raster one row at a time. Both methods share the DataInputStream field, so nextNumber only works
 * during a decode. Only page 0 exists, and a malformed header or an early end of ASCII bitmap data
 * raises 705.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

/**
 * Reads PBM, PGM and PPM files, ASCII (P1-P3) or raw (P4-P6), and sets "compression"
 * to ASCII or RAW. PBM gives 1-bit data with the palette {white, black}; PGM and PPM
 * give 8-bit samples, or 16-bit ones when the maximum value is over 255.
 */
public class PNMImageDecoder extends ImageDecoderImpl {

    /**
     * Buffered view over the seekable input, replaced on every decode.
     */
    private DataInputStream in;

    public PNMImageDecoder(SeekableStream input, ImageDecodeParam param) {
        super(input, param);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        if (page != 0)
            throw new RuntimeImgException(560);
        // Rewinding lets the same decoder decode again from the start.
        input.seek(0);
        in = new DataInputStream(new BufferedInputStream(input));
        if (in.read() != 'P')
            throw new RuntimeImgException(705);
        // The second magic byte is the variant digit. 1-3 are ASCII and 4-6 raw; 1 and 4 are
        // bitmaps, and 3 and 6 carry three bands.
        int variant = in.read() - '0';
        if (variant < 1 || variant > 6)
            throw new RuntimeImgException(705);
        boolean ascii = variant <= 3, bitmap = variant % 3 == 1;
        int bands = variant % 3 == 0 ? 3 : 1;
        int w = nextNumber(), h = nextNumber();
        // PBM has no maximum value field, and its samples are single bits.
        int max = bitmap ? 1 : nextNumber();
        if (w <= 0 || h <= 0 || max <= 0 || max > 65535)
            throw new RuntimeImgException(705);
        WritableRaster raster;
        ColorModel cm;
        if (bitmap) {
            raster = Raster.createWritableRaster(
                new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, w, h, 1), null);
            // Index 0 is white and index 1 black, so PBM's 1-means-black samples go straight into
            // the raster.
            cm = new IndexColorModel(1, 2, new byte[] {-1, 0}, new byte[] {-1, 0}, new byte[] {-1, 0});
        } else {
            // Samples are stored as read, not rescaled to max; only the data type follows max. For
            // example, max 1023 gives 16-bit samples holding 0..1023.
            int type = max > 255 ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE;
            raster = Raster.createInterleavedRaster(type, w, h, bands, null);
            cm = ImageCodec.createComponentColorModel(raster.getSampleModel());
        }
        // One row holds w * bands samples, interleaved as in the file.
        int[] row = new int[w * bands];
        for (int y = 0; y < h; y++) {
            for (int i = 0; i < row.length; i++) {
                if (!ascii && bitmap) {
                    // For raw PBM, a new byte is read at each multiple of 8, and each following
                    // element is the previous one shifted left and masked to 8 bits, so the
                    // pixel's bit is always bit 7. Example: byte 0xA0 gives 0xA0, 0x40, 0x80, 0x00
                    // and so on, and the shift by 7 below yields 1, 0, 1, 0. Because i restarts on
                    // every row, each row begins on a fresh byte, matching PBM row padding.
                    row[i] = (i % 8 == 0 ? in.read() : row[i - 1] << 1) & 0xff;
                } else if (ascii && bitmap) {
                    int c;
                    // Anything that is not '0' or '1', whitespace included, is skipped; end of
                    // stream is an error.
                    while ((c = in.read()) != '0' && c != '1')
                        if (c < 0)
                            throw new RuntimeImgException(705);
                    row[i] = c - '0';
                } else if (ascii) {
                    row[i] = nextNumber();
                } else {
                    // Raw samples are one byte, or two big-endian bytes when max is over 255. The
                    // DataInputStream reads throw EOFException at end of stream.
                    row[i] = max > 255 ? in.readUnsignedShort() : in.readUnsignedByte();
                }
            }
            if (!ascii && bitmap)
                for (int i = 0; i < w; i++)
                    row[i] >>= 7;
            // setPixels writes the row with its bands interleaved.
            raster.setPixels(0, y, w, 1, row);
        }
        RasterImage image = new RasterImage(raster, cm);
        image.setProperty("compression", ascii ? "ASCII" : "RAW");
        return image;
    }

    /** The next decimal number of the header or of ASCII data, skipping blanks and comments. */
    private int nextNumber() throws IOException {
        // A comment runs from '#' to the end of its line and may sit before any number.
        int c = in.read();
        while (c == '#' || Character.isWhitespace(c)) {
            if (c == '#')
                while (c != '\n' && c != '\r' && c >= 0)
                    c = in.read();
            c = in.read();
        }
        if (c < '0' || c > '9')
            throw new RuntimeImgException(705);
        int n = 0;
        // The loop reads one character past the last digit, which consumes the single whitespace
        // that ends a raw header. For example, "255\n" followed by data leaves the stream at the
        // first data byte.
        for (; c >= '0' && c <= '9'; c = in.read())
            n = n * 10 + c - '0';
        return n;
    }
}
