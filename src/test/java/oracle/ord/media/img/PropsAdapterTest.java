/*
 * Runs PropsAdapter.getImageProperties over images generated in many formats and compressions,
 * read from an in-memory BLOB, from a BFILE on disk, and from a text description. Results come
 * back through one-element arrays held as fields, and the return value is 0 on success or a
 * numeric error code. Each format case is a pair of an expected property string and the encoded
 * bytes. The test joins the reported properties in the same order and compares them with that
 * string.
 */
package oracle.ord.media.img;

import static java.awt.image.BufferedImage.TYPE_3BYTE_BGR;
import static java.awt.image.BufferedImage.TYPE_BYTE_BINARY;
import static java.awt.image.BufferedImage.TYPE_BYTE_GRAY;
import static java.awt.image.BufferedImage.TYPE_BYTE_INDEXED;
import static java.awt.image.BufferedImage.TYPE_INT_ARGB;
import static oracle.ord.media.jai.codec.TestImages.compression;
import static oracle.ord.media.jai.codec.TestImages.image;
import static oracle.ord.media.jai.codec.TestImages.write;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.Stream;

import javax.imageio.ImageWriteParam;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import oracle.ord.media.jai.codec.RPIXEncodeParam;
import oracle.ord.media.jai.codec.RPIXImageEncoder;
import oracle.ord.media.jai.codec.TIFFEncodeParam;
import oracle.ord.media.jai.codec.TIFFImageEncoder;
import oracle.sql.BFILE;
import oracle.sql.BLOB;

class PropsAdapterTest {

    /**
     * These one-element arrays are out parameters: getImageProperties stores each result in
     * element 0. JUnit's default per-method lifecycle gives each test fresh, null-filled arrays.
     */
    private final Integer[] height = new Integer[1], width = new Integer[1];
    private final Long[] length = new Long[1];
    private final String[] fileFormat = new String[1], contentFormat = new String[1], compressionFormat = new String[1],
                           mimeType = new String[1], errors = new String[1];

    /**
     * Prefixes "TIFF " to the expected string and encodes the default 40x30 image of the given
     * type, with the named compression and byte order.
     */
    private static Arguments tiff(String expected, String type, ByteOrder order, int imageType) throws Exception {
        return Arguments.of("TIFF " + expected, write("tiff", compression(type), order, image(imageType)));
    }

    /**
     * Encodes through the RPIX encoder directly, so the compression constant can be chosen.
     */
    private static byte[] rpix(int compression, int imageType) throws Exception {
        RPIXEncodeParam param = new RPIXEncodeParam();
        param.setCompression(compression);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new RPIXImageEncoder(out, param).encode(image(imageType));
        return out.toByteArray();
    }

    static Stream<Arguments> images() throws Exception {
        // LZW with the horizontal differencing predictor; the adapter is expected to report this
        // as LZWHDIFF.
        TIFFEncodeParam hdiff = new TIFFEncodeParam();
        hdiff.setCompression(TIFFEncodeParam.COMPRESSION_LZW);
        hdiff.setHDiffPredictor(true);
        ByteArrayOutputStream hdiffTiff = new ByteArrayOutputStream();
        new TIFFImageEncoder(hdiffTiff, hdiff).encode(image(TYPE_3BYTE_BGR));
        ByteOrder be = ByteOrder.BIG_ENDIAN, le = ByteOrder.LITTLE_ENDIAN;
        // Cases without a size in the expected string get " 40x30" appended by the test. The
        // hand-written PNM cases state their own size. In the 9x2 P4 case, each 9-pixel row at one
        // bit per pixel fills 2 bytes, so 4 data bytes follow the header. In the P6 case, 2 pixels
        // times 3 samples give 6 bytes. The three-page TIFF is expected to report its first page's
        // properties.
        return Stream.of(
            Arguments.of("GIFF 8BITLUTRGB GIFLZW image/gif", write("gif",
                p -> p.setProgressiveMode(ImageWriteParam.MODE_DISABLED), image(TYPE_BYTE_INDEXED))),
            Arguments.of("GIFF 8BITLUTRGB GIFLZW-INTERLACED image/gif", write("gif",
                p -> p.setProgressiveMode(ImageWriteParam.MODE_DEFAULT), image(TYPE_BYTE_INDEXED))),
            Arguments.of("JFIF 24BITRGB JPEG image/jpeg", write("jpeg", null, image(TYPE_3BYTE_BGR))),
            Arguments.of("JFIF 8BITGRAY JPEG-PROGRESSIVE image/jpeg", write("jpeg",
                p -> p.setProgressiveMode(ImageWriteParam.MODE_DEFAULT), image(TYPE_BYTE_GRAY))),
            Arguments.of("JP2 24BITRGB JPEG2000 image/jp2", write("jpeg2000", null, image(TYPE_3BYTE_BGR))),
            Arguments.of("PNGF 32BITRGBA DEFLATE image/png", write("png", null, image(TYPE_INT_ARGB))),
            Arguments.of("BMPF 24BITRGB NONE image/bmp", write("bmp", null, image(TYPE_3BYTE_BGR))),
            Arguments.of("BMPF 8BITLUTRGB BMPRLE image/bmp", write("bmp", compression("BI_RLE8"), image(TYPE_BYTE_INDEXED))),
            Arguments.of("WBMP MONOCHROME NONE image/vnd.wap.wbmp", write("wbmp", null, image(TYPE_BYTE_BINARY))),
            Arguments.of("PBMF MONOCHROME ASCII image/x-portable-bitmap 4x2", "P1\n# ascii\n4 2\n0 1 0 1\n1100\n".getBytes()),
            Arguments.of("PBMF MONOCHROME RAW image/x-portable-bitmap 9x2", new byte[] {'P', '4', '\n', '9', ' ', '2', '\n', -86, -128, 85, 0}),
            Arguments.of("PGMF 8BITGRAY ASCII image/x-portable-graymap 3x2", "P2 3 2 255\n0 128 255\n1 2 3\n".getBytes()),
            Arguments.of("PPMF 24BITRGB RAW image/x-portable-pixmap 2x1", new byte[] {'P', '6', ' ', '2', ' ', '1', ' ', '2', '5', '5', '\n', 1, 2, 3, 4, 5, 6}),
            tiff("24BITRGB NONE image/tiff", null, be, TYPE_3BYTE_BGR),
            tiff("24BITRGB PACKBITS image/tiff", "PackBits", le, TYPE_3BYTE_BGR),
            tiff("8BITGRAY LZW image/tiff", "LZW", le, TYPE_BYTE_GRAY),
            tiff("8BITLUTRGB DEFLATE image/tiff", "Deflate", be, TYPE_BYTE_INDEXED),
            tiff("24BITRGB JPEG image/tiff", "JPEG", le, TYPE_3BYTE_BGR),
            tiff("MONOCHROME HUFFMAN3 image/tiff", "CCITT RLE", be, TYPE_BYTE_BINARY),
            tiff("MONOCHROME FAX3 image/tiff", "CCITT T.4", le, TYPE_BYTE_BINARY),
            tiff("MONOCHROME FAX4 image/tiff", "CCITT T.6", be, TYPE_BYTE_BINARY),
            Arguments.of("TIFF 24BITRGB LZWHDIFF image/tiff", hdiffTiff.toByteArray()),
            Arguments.of("TIFF 24BITRGB LZW image/tiff", write("tiff", compression("LZW"), be,
                image(TYPE_3BYTE_BGR), image(TYPE_BYTE_GRAY), image(TYPE_BYTE_BINARY))),
            Arguments.of("RPIX 8BITGRAY NONE image/x-ora-rpix", rpix(RPIXEncodeParam.COMPRESSION_NONE, TYPE_BYTE_GRAY)),
            Arguments.of("RPIX 24BITRGB NONE image/x-ora-rpix", rpix(RPIXEncodeParam.COMPRESSION_NONE, TYPE_3BYTE_BGR)),
            Arguments.of("RPIX MONOCHROME FAX3 image/x-ora-rpix", rpix(RPIXEncodeParam.COMPRESSION_FAX3, TYPE_BYTE_BINARY)),
            Arguments.of("RPIX MONOCHROME FAX4 image/x-ora-rpix", rpix(RPIXEncodeParam.COMPRESSION_FAX4, TYPE_BYTE_BINARY)));
    }

    /** expected: "FILEFORMAT CONTENTFORMAT COMPRESSION MIMETYPE [WxH]" (40x30 when not given). */
    @ParameterizedTest(name = "{0}")
    @MethodSource("images")
    void readsThePropertiesOfEachFormat(String expected, byte[] image) throws Exception {
        // Zero means the properties were read without error.
        assertEquals(0, PropsAdapter.getImageProperties(new BLOB(image), height, width, length, fileFormat,
                                                        contentFormat, compressionFormat, mimeType, errors));
        // An expected string ending in WxH, such as "... 4x2", keeps its own size. Every other
        // case gets the default 40x30.
        String size = expected.matches(".* \\d+x\\d+") ? "" : " 40x30";
        assertEquals(expected + size, String.join(" ", fileFormat[0], contentFormat[0], compressionFormat[0], mimeType[0],
                                                  width[0] + "x" + height[0]));
        // The reported length is the full byte count of the source, not just the pixel data.
        assertEquals(image.length, length[0]);
    }

    @Test
    void readsABfile(@TempDir Path tmp) throws Exception {
        // A single-page CCITT T.6 TIFF written to disk and opened as a BFILE. Its reported length
        // must equal the file size.
        Path file = Files.write(tmp.resolve("a.tif"), write("tiff", compression("CCITT T.6"), image(TYPE_BYTE_BINARY)));
        assertEquals(0, PropsAdapter.getImageProperties(new BFILE(file.toFile()), height, width, length, fileFormat,
                                                        contentFormat, compressionFormat, mimeType, errors));
        assertEquals("TIFF FAX4 40x30 " + Files.size(file),
                     fileFormat[0] + " " + compressionFormat[0] + " " + width[0] + "x" + height[0] + " " + length[0]);
    }

    @Test
    void reportsEmptyAndUnknownSources() throws Exception {
        // A seeded Random makes the 500 bytes the same on every run. The first byte is then
        // overwritten with 7.
        byte[] random = new byte[500], ole = new byte[1024];
        new Random(1).nextBytes(random);
        random[0] = 7;
        // Copies eight fixed bytes to the front of an otherwise zero 1024-byte buffer.
        System.arraycopy(new byte[] {-48, -49, 17, -32, -95, -79, 26, -31}, 0, ole, 0, 8);
        // All three sources share the same out arrays, and their codes are collected in order.
        int[] codes = Stream.of(new byte[0], random, ole).mapToInt(b -> PropsAdapter.getImageProperties(
            new BLOB(b), height, width, length, fileFormat, contentFormat, compressionFormat, mimeType, errors)).toArray();
        // The empty source gives 701, while both unrecognised byte sequences give 705.
        assertEquals("[701, 705, 705]", Arrays.toString(codes));
    }

    @Test
    void describesAForeignImage() {
        // The description is a space-separated list of key=value pairs. The file format comes back
        // as OTHER, and width, height, compression and MIME type are taken from the pairs.
        assertEquals(0, describe("width=100 height=50 numberOfBands=1 compressionFormat=CCITTG4 mimeType=image/x-fax"));
        assertEquals("100x50 OTHER CCITTG4 image/x-fax",
                     width[0] + "x" + height[0] + " " + fileFormat[0] + " " + compressionFormat[0] + " " + mimeType[0]);
        // A missing height is refused with 517.
        assertEquals(517, describe("width=100 numberOfBands=1"));
        // Zero bands is refused with 520.
        assertEquals(520, describe("width=100 height=50 numberOfBands=0"));
    }

    /**
     * The description overload takes no length array.
     */
    private int describe(String description) {
        return PropsAdapter.getImageProperties(description, height, width, fileFormat, contentFormat, compressionFormat,
                                               mimeType, errors);
    }
}
