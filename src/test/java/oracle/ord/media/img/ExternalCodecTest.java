/*
 * Feeds TGA, PCX, PICT, Sun raster and CALS files through PropsAdapter and CvtAdapter, checking
 * the reported format triple and the decoded pixels. The PCX, Sun raster and CALS sources are
 * assembled byte by byte by the helpers here, and the others are written by TestImages.write.
 * sources pairs each file with its expected properties and the image it was made from. The
 * out-parameter arrays are instance fields shared by props and the tests, so a test reads
 * length[0] only after props has filled it. The writing tests convert a PNG into each format and
 * read the result back through props.
 */
package oracle.ord.media.img;

import static java.awt.image.BufferedImage.TYPE_3BYTE_BGR;
import static java.awt.image.BufferedImage.TYPE_BYTE_BINARY;
import static java.awt.image.BufferedImage.TYPE_BYTE_GRAY;
import static java.awt.image.BufferedImage.TYPE_BYTE_INDEXED;
import static oracle.ord.media.jai.codec.TestImages.compression;
import static oracle.ord.media.jai.codec.TestImages.image;
import static oracle.ord.media.jai.codec.TestImages.rgb;
import static oracle.ord.media.jai.codec.TestImages.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

import oracle.ord.media.codec.ccitt.Fax4Encoder;
import oracle.sql.BFILE;
import oracle.sql.BLOB;

/** CALS, PCX, PICT, Sun raster and TGA images, read and written through the database's external codec procedures. */
class ExternalCodecTest {

    /**
     * These one-element arrays are the out-parameters of getImageProperties. Each call overwrites
     * them, so they hold only the latest result.
     */
    private final Integer[] height = new Integer[1], width = new Integer[1];
    private final Long[] length = new Long[1];
    private final String[] fileFormat = new String[1], contentFormat = new String[1], compressionFormat = new String[1],
                           mimeType = new String[1], errors = new String[1];

    /** PCX version 5, every byte coded as a run of one: 8 bits in 3 planes, 8 bits with a palette, or 1 bit. */
    private static byte[] pcx(BufferedImage im, int bits, int planes) {
        // Bytes per row and plane, rounded up to an even count: 40 pixels at 8 bits give 40, and
        // at 1 bit give (40 + 7) / 8 = 5, rounded up to 6.
        int w = im.getWidth(), h = im.getHeight(), stride = ((w * bits + 7) / 8 + 1) & ~1;
        byte[] head = new byte[128];
        head[0] = 10;
        head[1] = 5;
        head[2] = 1;
        head[3] = (byte) bits;
        // The last column and row are stored as w - 1 and h - 1 in the low byte, with the high
        // byte left zero. This holds for the 40 x 30 images used here.
        head[8] = (byte) (w - 1);
        head[10] = (byte) (h - 1);
        head[65] = (byte) planes;
        head[66] = (byte) stride;
        head[68] = 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head);
        for (int y = 0; y < h; y++)
            for (int p = 0; p < planes; p++)
                for (int i = 0; i < stride; i++) {
                    int v = 0;
                    // At 1 bit, eight pixels are packed into each byte with the leftmost pixel in
                    // bit 7. Pixels past the width leave the padding bits zero.
                    for (int k = 0; bits == 1 && k < 8 && 8 * i + k < w; k++)
                        v |= (im.getRaster().getSample(8 * i + k, y, 0) << 7) >> k;
                    if (bits == 8 && i < w)
                        v = planes == 3 ? im.getRGB(i, y) >> 16 - 8 * p : im.getRaster().getSample(i, y, 0);
                    // Every byte goes out as the pair 0xC1, value, so even values of 0xC0 and
                    // above are never left bare.
                    out.write(0xC1);
                    out.write(v);
                }
        // An 8-bit single-plane image gets a trailing marker 12 and a 256-entry RGB palette.
        if (planes == 1 && bits == 8) {
            out.write(12);
            for (int i = 0; i < 256; i++)
                out.write(new byte[] {(byte) (im.getColorModel().getRGB(i) >> 16), (byte) (im.getColorModel().getRGB(i) >> 8),
                                      (byte) im.getColorModel().getRGB(i)}, 0, 3);
        }
        return out.toByteArray();
    }

    /** Sun raster: 24-bit BGR, 8-bit with the image's palette or 1-bit (1 = black); runs coded when rle. */
    private static byte[] sun(BufferedImage im, boolean rle) throws IOException {
        int w = im.getWidth(), h = im.getHeight(), depth = im.getColorModel().getPixelSize();
        // Rows are padded to a 16-bit boundary: 40 pixels at 24 bits give 120 bytes, and at 1 bit
        // give (40 + 15) / 16 * 2 = 6.
        int stride = (w * depth + 15) / 16 * 2;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++)
            for (int i = 0; i < stride; i++) {
                int v = 0;
                for (int k = 0; depth == 1 && k < 8 && 8 * i + k < w; k++)
                    v |= ((1 - im.getRaster().getSample(8 * i + k, y, 0)) << 7) >> k;
                if (depth == 8 && i < w)
                    v = im.getRaster().getSample(i, y, 0);
                if (depth == 24 && i < 3 * w)
                    v = im.getRGB(i / 3, y) >> 8 * (i % 3);
                data.write(v);
            }
        byte[] d = data.toByteArray();
        if (rle) {
            data.reset();
            // Runs of up to 256 equal bytes are found. A lone byte is copied as is, except that a
            // lone 0x80 is written as 0x80 0. A longer run becomes 0x80, n - 1, value, so five
            // zero bytes become 0x80 4 0.
            for (int i = 0, n; i < d.length; i += n) {
                for (n = 1; i + n < d.length && n < 256 && d[i + n] == d[i]; n++)
                    ;
                data.write(n == 1 && d[i] != (byte) 0x80 ? new byte[] {d[i]} : new byte[] {(byte) 0x80, (byte) (n - 1), d[i]},
                           0, n == 1 && d[i] == (byte) 0x80 ? 2 : n == 1 ? 1 : 3);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        int colors = depth == 8 ? ((IndexColorModel) im.getColorModel()).getMapSize() : 0;
        // The header is eight big-endian ints. The data length is the coded length when rle is
        // set, and the map length is three bytes per palette entry.
        for (int v : new int[] {0x59A66A95, w, h, depth, d.length, rle ? 2 : 1, colors > 0 ? 1 : 0, 3 * colors})
            o.writeInt(v);
        // The palette is stored as all reds, then all greens, then all blues.
        for (int shift = 16; shift >= 0; shift -= 8)
            for (int i = 0; i < colors; i++)
                o.write(im.getColorModel().getRGB(i) >> shift);
        if (rle)
            data.writeTo(o);
        else
            o.write(d);
        return out.toByteArray();
    }

    /** CALS type 1: eleven 128-byte text records in a 2048-byte header, then CCITT G4 data (1 = black). */
    private static byte[] cals(BufferedImage bilevel) throws IOException {
        int w = bilevel.getWidth(), h = bilevel.getHeight();
        StringBuilder head = new StringBuilder();
        // Eleven records padded to 128 characters each fill 1408 bytes. The header is then padded
        // with spaces to 2048.
        for (String rec : new String[] {"srcdocid: test", "dstdocid: NONE", "txtfilid: NONE", "figid: NONE", "srcgph: NONE",
                                        "doccls: NONE", "rtype: 1", "rorient: 000,270", "rpelcnt: " + w + "," + h,
                                        "rdensty: 200", "notes: NONE"})
            head.append(String.format("%-128s", rec));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(String.format("%-2048s", head).getBytes(StandardCharsets.ISO_8859_1));
        byte[] rows = new byte[(w + 7) / 8 * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                rows[y * ((w + 7) / 8) + x / 8] |= (1 - bilevel.getRaster().getSample(x, y, 0)) << 7 >> (x & 7);
        // The coded data is appended to the same stream, straight after the header.
        new Fax4Encoder(out, w).compress(rows);
        return out.toByteArray();
    }

    static Stream<Arguments> sources() throws Exception {
        BufferedImage rgb = image(TYPE_3BYTE_BGR), grey = image(TYPE_BYTE_GRAY), lut = image(TYPE_BYTE_INDEXED),
                      bw = image(TYPE_BYTE_BINARY);
        return Stream.of(
            Arguments.of("TGAF 24BITRGB NONE", write("tga", null, rgb), rgb),
            Arguments.of("TGAF 8BITGRAY NONE", write("tga", null, grey), grey),
            Arguments.of("TGAF 8BITLUTRGB NONE", write("tga", null, lut), lut),
            Arguments.of("TGAF 24BITRGB TARGARLE", write("tga", compression("RLE"), rgb), rgb),
            Arguments.of("PCXF 24BITRGB PCXRLE", pcx(rgb, 8, 3), rgb),
            Arguments.of("PCXF 8BITLUTRGB PCXRLE", pcx(lut, 8, 1), lut),
            Arguments.of("PCXF MONOCHROME PCXRLE", pcx(bw, 1, 1), bw),
            Arguments.of("PICT 24BITRGB PACKBITS", write("pict", null, rgb), rgb),
            Arguments.of("RASF 24BITRGB NONE", sun(rgb, false), rgb),
            Arguments.of("RASF 8BITLUTRGB NONE", sun(lut, false), lut),
            Arguments.of("RASF MONOCHROME NONE", sun(bw, false), bw),
            Arguments.of("RASF 24BITRGB SUNRLE", sun(rgb, true), rgb),
            Arguments.of("CALS MONOCHROME FAX4", cals(bw), bw));
    }

    /** expected: "FILEFORMAT CONTENTFORMAT COMPRESSION"; the image is 40x30. */
    @ParameterizedTest(name = "{0}")
    @MethodSource("sources")
    void readsPropertiesAndConvertsToPng(String expected, byte[] source, BufferedImage pixels) throws Exception {
        // props also asserts a zero code and a size of 40 x 30.
        assertEquals(expected, props(new BLOB(source)));
        // The reported length must equal the source's byte count.
        assertEquals(source.length, length[0]);
        Blob[] out = {new BLOB()};
        assertEquals(0, CvtAdapter.imageConvert(null, "fileFormat=PNGF", new BLOB(source), out, errors));
        // The PNG must decode to exactly the source pixels.
        assertArrayEquals(rgb(pixels), rgb(ImageIO.read(new ByteArrayInputStream(out[0].getBytes(1, (int) out[0].length())))));
    }

    @ParameterizedTest(name = "{0} -> {1}")
    @CsvSource({"fileFormat=TGAF, TGAF 24BITRGB NONE",
                "fileFormat=TGAF compressionFormat=TARGARLE, TGAF 24BITRGB TARGARLE",
                "fileFormat=PICT compressionFormat=PACKBITS, PICT 24BITRGB PACKBITS",
                "fileFormat=PICT compressionFormat=JPEG, PICT 24BITRGB JPEG",
                "fileFormat=RASF, RASF 24BITRGB NONE",
                "fileFormat=RASF compressionFormat=SUNRLE, RASF 24BITRGB SUNRLE",
                "fileFormat=RASF contentFormat=MONOCHROME, RASF MONOCHROME NONE",
                "fileFormat=CALS, CALS MONOCHROME FAX4"})
    void writesEachFormatFromPng(String command, String expected) throws Exception {
        // CALS holds only bilevel images, so the binary image is its source. The other formats
        // start from RGB.
        BufferedImage source = image(expected.startsWith("CALS") ? TYPE_BYTE_BINARY : TYPE_3BYTE_BGR);
        Blob[] out = {new BLOB()};
        assertEquals(0, CvtAdapter.imageConvert(null, command, new BLOB(write("png", null, source)), out, errors));
        assertEquals(expected, props(out[0]));
    }

    @Test
    void readsABfile(@TempDir Path tmp) throws Exception {
        byte[] tga = write("tga", null, image(TYPE_3BYTE_BGR));
        // Files.write returns the path, which feeds the BFILE directly.
        assertEquals("TGAF 24BITRGB NONE", props(new BFILE(Files.write(tmp.resolve("in"), tga).toFile())));
        assertEquals(tga.length, length[0]);
    }

    @Test
    void aCorruptTgaGivesAnErrorCode() throws Exception {
        byte[] tga = write("tga", null, image(TYPE_3BYTE_BGR));
        // Half of a valid TGA must make both the property read and the conversion return a nonzero
        // code. The exact code is not fixed.
        BLOB corrupt = new BLOB(Arrays.copyOf(tga, tga.length / 2));
        assertNotEquals(0, PropsAdapter.getImageProperties(corrupt, height, width, length, fileFormat, contentFormat,
                                                           compressionFormat, mimeType, errors));
        assertNotEquals(0, CvtAdapter.imageConvert(null, "fileFormat=PNGF", corrupt, new Blob[] {new BLOB()}, errors));
    }

    private String props(Object image) {
        // A BFILE goes to its own overload. Anything else is cast to Blob.
        int code = image instanceof BFILE f
            ? PropsAdapter.getImageProperties(f, height, width, length, fileFormat, contentFormat, compressionFormat, mimeType, errors)
            : PropsAdapter.getImageProperties((Blob) image, height, width, length, fileFormat, contentFormat,
                                              compressionFormat, mimeType, errors);
        assertEquals(0, code);
        assertEquals("40x30", width[0] + "x" + height[0]);
        return String.join(" ", fileFormat[0], contentFormat[0], compressionFormat[0]);
    }
}
