/*
 * Round-trips images through the JAI codecs that Codecs registers. Each encoder's output must be
 * identified by its own decoder and decode back to the same pixels, or within a tolerance for
 * JPEG. Further tests cover specific behaviour: GIF bounds and interlacing, band-sequential RPIX,
 * 16-bit PICT, JPEG table output, the IPTC reader's stream position, JP2 boxes, TIFF properties
 * and pages, WBMP recognition, PNM parsing, and encoder refusal. Failures surface as
 * RuntimeImgException error codes.
 */
package oracle.ord.media.jai.codec;

import static java.awt.image.BufferedImage.TYPE_3BYTE_BGR;
import static java.awt.image.BufferedImage.TYPE_BYTE_BINARY;
import static java.awt.image.BufferedImage.TYPE_BYTE_GRAY;
import static java.awt.image.BufferedImage.TYPE_BYTE_INDEXED;
import static java.awt.image.BufferedImage.TYPE_INT_ARGB;
import static java.awt.image.BufferedImage.TYPE_USHORT_GRAY;
import static oracle.ord.media.jai.codec.TestImages.compression;
import static oracle.ord.media.jai.codec.TestImages.image;
import static oracle.ord.media.jai.codec.TestImages.rgb;
import static oracle.ord.media.jai.codec.TestImages.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageWriteParam;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import oracle.ord.media.img.Codecs;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BLOB;

class CodecRoundTripTest {

    static {
        // Runs once when the class loads, before any test. Every codec name passed to ImageCodec
        // here depends on this registration.
        Codecs.registerCodecs(false);
    }

    /**
     * A null param leaves the codec to its own defaults.
     */
    private static byte[] encode(String codec, ImageEncodeParam param, RenderedImage im) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageCodec.createImageEncoder(codec, out, param).encode(im);
        return out.toByteArray();
    }

    private static ImageDecoder decoder(String codec, byte[] data) {
        // Decodes from an in-memory seekable stream with no decode parameters.
        return ImageCodec.createImageDecoder(codec, new ByteArraySeekableStream(data), null);
    }

    private static TIFFEncodeParam tiff(int compression, boolean predictor) {
        TIFFEncodeParam p = new TIFFEncodeParam();
        p.setCompression(compression);
        p.setHDiffPredictor(predictor);
        return p;
    }

    /**
     * Every RPIX case uses the same channel order, 3, 2, 1. Only interleave, pixel order, scanline
     * order and compression vary.
     */
    private static RPIXEncodeParam rpix(int interleave, int pixelOrder, int scanlineOrder, int compression) throws Exception {
        RPIXEncodeParam p = new RPIXEncodeParam();
        p.setInterleave(interleave);
        p.setPixelOrder(pixelOrder);
        p.setScanlineOrder(scanlineOrder);
        p.setCompression(compression);
        p.setChannels(3, 2, 1);
        return p;
    }

    /** The image with its bounds moved to x, y, as a strip or tile of a larger one has them. */
    private static RenderedImage shifted(BufferedImage im, int x, int y) {
        // The translated child raster shares the pixel data of im. The instance initializer sets
        // minX and minY so the image reports the same origin as its raster, e.g. bounds starting
        // at (5, 3).
        return new RasterImage(im.getRaster().createWritableTranslatedChild(x, y), im.getColorModel()) {{
            minX = x;
            minY = y;
        }};
    }

    /** A w x 1 PICT of 16-bit RGB pixels (w >= 4), one packed DirectBitsRect. */
    private static byte[] pict16(int w, short pixel) {
        // For w = 8, frame is 0x10008. putLong writes it as eight bytes, the last four holding the
        // shorts 1 and 8.
        long frame = 1L << 16 | w;
        // The first 512 bytes stay zero. The fixed fields written after them take 112 bytes, so
        // 640 + 2w always leaves room.
        ByteBuffer b = ByteBuffer.allocate(640 + 2 * w);
        b.position(512).putShort((short) 0).putLong(frame).putInt(0x001102FF).putShort((short) 0x0C00)
         .putInt(0xFFFE0000).putInt(0x480000).putInt(0x480000).putLong(frame).putInt(0)
         .putShort((short) 0x009A).putInt(0xFF).putShort((short) (0x8000 | 2 * w)).putLong(frame).putShort((short) 0)
         .putShort((short) 3).putInt(0).putInt(0x480000).putInt(0x480000).putLong(0x0010001000030005L).putInt(0)
         .putLong(0).putLong(frame).putLong(frame).putShort((short) 0).put((byte) (2 * w + 1)).put((byte) (w - 1));
        // Every pixel of the row has the same 16-bit value. For w = 8, the two bytes written just
        // before these pixels are 17 and 7.
        for (int i = 0; i < w; i++)
            b.putShort(pixel);
        // The buffer is trimmed to what was written: 626 + 2w bytes, so 642 for w = 8.
        return Arrays.copyOf(b.putShort((short) 0xFF).array(), b.position());
    }

    static Stream<Arguments> encodings() throws Exception {
        // A 1-bit palette whose index 0 is white and index 1 is black. Copying the binary test
        // image's raster keeps its indices, so the colours come out inverted.
        BufferedImage whiteIsZero = new BufferedImage(40, 30, TYPE_BYTE_BINARY,
            new IndexColorModel(1, 2, new byte[] {-1, 0}, new byte[] {-1, 0}, new byte[] {-1, 0}));
        whiteIsZero.setData(image(TYPE_BYTE_BINARY).getRaster());
        // The last argument is the allowed mean difference per pixel, summed over its channels.
        // Zero demands an exact match, so only the JPEG cases may differ.
        return Stream.of(
            Arguments.of("bmp", null, image(TYPE_3BYTE_BGR), 0),
            Arguments.of("bmp", null, image(TYPE_INT_ARGB), 0),
            Arguments.of("png", null, image(TYPE_INT_ARGB), 0),
            Arguments.of("wbmp", null, whiteIsZero, 0),
            Arguments.of("pbm", null, image(TYPE_BYTE_BINARY), 0),
            Arguments.of("pgm", null, image(TYPE_BYTE_GRAY), 0),
            Arguments.of("ppm", null, image(TYPE_3BYTE_BGR), 0),
            Arguments.of("gif", null, image(TYPE_BYTE_INDEXED), 0),
            Arguments.of("jpeg", null, image(TYPE_3BYTE_BGR), 24),
            Arguments.of("rpix", null, image(TYPE_BYTE_GRAY), 0),
            Arguments.of("rpix", rpix(1, 2, 2, 1), image(TYPE_3BYTE_BGR), 0),
            Arguments.of("rpix", rpix(2, 1, 2, 1), image(TYPE_3BYTE_BGR), 0),
            Arguments.of("rpix", rpix(3, 2, 1, 1), image(TYPE_3BYTE_BGR), 0),
            Arguments.of("rpix", rpix(3, 1, 1, 2), image(TYPE_BYTE_BINARY), 0),
            Arguments.of("rpix", rpix(1, 1, 1, 3), whiteIsZero, 0),
            Arguments.of("tiff", null, image(TYPE_3BYTE_BGR), 0),
            Arguments.of("tiff", tiff(32773, false), image(TYPE_BYTE_INDEXED), 0),
            Arguments.of("tiff", tiff(5, false), image(TYPE_BYTE_GRAY), 0),
            Arguments.of("tiff", tiff(5, true), image(TYPE_3BYTE_BGR), 0),
            Arguments.of("tiff", tiff(32946, false), image(TYPE_INT_ARGB), 0),
            Arguments.of("tiff", tiff(7, false), image(TYPE_3BYTE_BGR), 24),
            Arguments.of("tiff", tiff(2, false), image(TYPE_BYTE_BINARY), 0),
            Arguments.of("tiff", tiff(3, false), whiteIsZero, 0),
            Arguments.of("tiff", tiff(4, false), image(TYPE_BYTE_BINARY), 0));
    }

    /** Each encoder writes what its decoder reads back with the same pixels (JPEG: close; BMP drops alpha). */
    @ParameterizedTest
    @MethodSource("encodings")
    void decodesWhatItEncodes(String codec, ImageEncodeParam param, BufferedImage im, int tolerance) throws Exception {
        byte[] data = encode(codec, param, im);
        // The first decoder name guessed from the bytes alone must be the codec that wrote them.
        assertEquals(Arrays.asList(codec), Arrays.asList(ImageCodec.getDecoderNames(new ByteArraySeekableStream(data)))
                                                 .subList(0, 1));
        int[] expected = rgb(im), actual = rgb(decoder(codec, data).decodeAsRenderedImage(0));
        long sum = 0;
        for (int i = 0; i < expected.length; i++)
            for (int shift = codec.equals("bmp") ? 16 : 24; shift >= 0; shift -= 8)
                sum += Math.abs((expected[i] >> shift & 255) - (actual[i] >> shift & 255));
        // For the 1200 pixels of a 40x30 image with tolerance 24, the summed difference may reach
        // 28800.
        assertTrue(sum <= tolerance * expected.length, "mean difference " + (double) sum / expected.length);
    }

    @Test
    void gifKeepsTheRowsOfShiftedAndOfShortInterlacedImages() throws Exception {
        BufferedImage im = image(TYPE_BYTE_INDEXED), rows = image(TYPE_BYTE_INDEXED, 40, 3);
        // An image whose bounds start at (5, 3) must still decode to the same rows. So must a
        // three-row image written by the ImageIO-backed helper.
        assertArrayEquals(rgb(im), rgb(decoder("gif", encode("gif", null, shifted(im, 5, 3))).decodeAsRenderedImage(0)));
        assertArrayEquals(rgb(rows), rgb(decoder("gif", write("gif", null, rows)).decodeAsRenderedImage(0)));
    }

    @Test
    void rpixBandSequentialImageTakesItsChannelsWithoutTruncation() throws Exception {
        BufferedImage im = image(TYPE_3BYTE_BGR);
        RPIXDecodeParam p = new RPIXDecodeParam();
        // With truncation off, the band-sequential decode must still produce exactly the three RGB
        // channels.
        p.setTruncateBands(false);
        byte[] bsq = encode("rpix", rpix(3, 1, 1, 1), im);
        assertArrayEquals(rgb(im), rgb(ImageCodec.createImageDecoder("rpix", new ByteArraySeekableStream(bsq), p)
                                                 .decodeAsRenderedImage(0)));
    }

    @Test
    void pictDecoderDescribesA16BitRgbImageAsRgb() throws Exception {
        // The PICT bytes are read through a BLOB stream rather than an array stream.
        RenderedImage im = ImageCodec.createImageDecoder("pict", new BlobInputStream(new BLOB(pict16(8, (short) 0x7C00))), null)
                                     .decodeAsRenderedImage(0);
        assertEquals(3, im.getSampleModel().getNumBands());
        // The test expects the 0x7C00 pixel to decode to opaque full red, checked at the row's
        // last pixel, index 7.
        assertEquals(0xFFFF0000, rgb(im)[7]);
    }

    @Test
    void jpegHeaderWritesTheDefaultTablesOfAColorImage() throws Exception {
        JPEGHeader header = new JPEGHeader();
        header.setNumComponents(3);
        JPEGImageWriteParam p = new JPEGImageWriteParam(null);
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        header.writeTables(p, tables);
        // SOI, the luminance and the chrominance quantization table, two DC and two AC Huffman tables, EOI
        assertEquals(2 + 2 * 69 + 2 * 33 + 2 * 183 + 2, tables.size());
    }

    @Test
    void iptcReaderLeavesTheStreamWhereItWasOnAnApp13WithoutPhotoshopBlocks() throws Exception {
        // The marker at offset 2 covers the 19 characters "Adobe_CM app13 data". Seeking to 2 puts
        // the stream where a marker's data would begin.
        ByteArraySeekableStream in = new ByteArraySeekableStream("--Adobe_CM app13 data".getBytes());
        in.seek(2);
        LinkedList<JPEGMarkerData> app13 = new LinkedList<>(List.of(new JPEGMarkerData(0xED, in, 2, 19)));
        assertNull(IPTCMetadata.createFromApp13Markers(app13).getData());
        // When no data is found, the reader must leave the pointer where it found it.
        assertEquals(2, in.getFilePointer());
    }

    @Test
    void jp2HeaderFindsAnXmpBoxThatRunsToTheEndOfTheFile() throws Exception {
        ByteArrayOutputStream jp2 = new ByteArrayOutputStream();
        jp2.write(write("jpeg2000", null, image(TYPE_3BYTE_BGR)));
        // A box whose length field is zero, typed 'uuid' and followed by the XMP UUID, with "<x/>"
        // as its last bytes.
        jp2.write(new byte[] {0, 0, 0, 0, 'u', 'u', 'i', 'd'});
        jp2.write(JP2Header.XMPUUID);
        jp2.write("<x/>".getBytes());
        JP2Box xmp = (JP2Box) new JP2Header(new ByteArraySeekableStream(jp2.toByteArray())).getBoxes("xmp").get(0);
        // The box runs to the end of the file, so its data length is the UUID plus the 4 bytes of
        // "<x/>".
        assertEquals(JP2Header.XMPUUID.length + 4, xmp.getDataBoxLength());
    }

    @Test
    void jp2DecodesWhatTheJpeg2000WriterWrote() throws Exception {
        BufferedImage im = image(TYPE_3BYTE_BGR);
        assertArrayEquals(rgb(im), rgb(decoder("jp2", write("jpeg2000", null, im)).decodeAsRenderedImage(0)));
    }

    @Test
    void tiffReportsCompressionPagesAndResolution() throws Exception {
        // LZW with the predictor is reported as LZWHDIFF. Resolutions of 118 and 59 per centimetre
        // come back as floats.
        TIFFEncodeParam p = tiff(5, true);
        p.setResolutionUnit(TIFFEncodeParam.RESOLUTION_CM);
        p.setResolution(118, 59);
        TIFFImage im = new TIFFImage(new ByteArraySeekableStream(encode("tiff", p, image(TYPE_3BYTE_BGR))), 0);
        assertEquals("LZWHDIFF 118.0 59.0 centimeter", im.getProperty("compression") + " " + im.getProperty("x_pixels_per_unit")
                     + " " + im.getProperty("y_pixels_per_unit") + " " + im.getProperty("pixel_units"));

        byte[] pages = write("tiff", compression("CCITT T.6"), ByteOrder.LITTLE_ENDIAN,
                             image(TYPE_BYTE_BINARY), image(TYPE_BYTE_BINARY), image(TYPE_BYTE_BINARY));
        ImageDecoder d = decoder("tiff", pages);
        // The three-page CCITT T.6 file has pages 0 to 2. Page 2 reports G4 compression, and
        // asking for page 3 fails with 731.
        assertEquals(3, d.getNumPages());
        assertEquals("CCITT_G4_2D", d.decodeAsRenderedImage(2).getProperty("compression"));
        assertEquals(731, assertThrows(RuntimeImgException.class, () -> d.decodeAsRenderedImage(3)).getErrorCode());
    }

    @Test
    void singlePageFormatsHaveNoSecondPage() throws Exception {
        for (String codec : new String[] {"bmp", "png", "pgm", "rpix"}) {
            byte[] data = encode(codec, null, image(TYPE_BYTE_GRAY));
            // Each of these formats holds one page, so asking for page 1 fails with 560.
            assertEquals(560, assertThrows(RuntimeImgException.class,
                                           () -> decoder(codec, data).decodeAsRenderedImage(1)).getErrorCode());
        }
    }

    @Test
    void wbmpIsRecognisedOnlyWithTheLengthItsHeaderAnnounces() throws Exception {
        byte[] wbmp = encode("wbmp", null, image(TYPE_BYTE_BINARY));
        ImageCodec codec = ImageCodec.getCodec("wbmp");
        // The codec recognises the stream only when its length matches what the header announces.
        // One byte more or one byte less are both rejected.
        assertTrue(codec.isFormatRecognized(new ByteArraySeekableStream(wbmp)));
        assertFalse(codec.isFormatRecognized(new ByteArraySeekableStream(Arrays.copyOf(wbmp, wbmp.length + 1))));
        assertFalse(codec.isFormatRecognized(new ByteArraySeekableStream(Arrays.copyOf(wbmp, wbmp.length - 1))));
    }

    @Test
    void pnmDecoderReadsCommentsAndSixteenBitSamples() throws Exception {
        // The comments are skipped. A maxval of 1000, above 255, makes the samples 16-bit.
        RenderedImage im = decoder("pgm", "P2\n# made by hand\n2 1 # size\n1000\n0 1000\n".getBytes()).decodeAsRenderedImage(0);
        assertEquals(DataBuffer.TYPE_USHORT, im.getSampleModel().getDataType());
        assertEquals("[0, 1000] ASCII", Arrays.toString(im.getData().getPixels(0, 0, 2, 1, (int[]) null)) + " "
                     + im.getProperty("compression"));
        byte[] raw = {'P', '5', ' ', '1', ' ', '1', ' ', '6', '5', '5', '3', '5', '\n', 1, 2};
        // A maxval of 65535 gives two big-endian bytes per sample, so 1 and 2 read as 1 * 256 + 2
        // = 258.
        assertEquals(258, decoder("pgm", raw).decodeAsRenderedImage(0).getData().getSample(0, 0, 0));
    }

    @Test
    void encodersRefuseWhatTheyCannotWrite() {
        BufferedImage ushort = new BufferedImage(4, 4, BufferedImage.TYPE_USHORT_GRAY);
        // canEncodeImage answers false for these image types. The GIF encoder instead throws 720
        // when asked to write 16-bit gray.
        assertFalse(ImageCodec.getCodec("bmp").canEncodeImage(ushort, null));
        assertFalse(ImageCodec.getCodec("wbmp").canEncodeImage(image(TYPE_BYTE_GRAY), null));
        assertFalse(ImageCodec.getCodec("fpx").canEncodeImage(image(TYPE_BYTE_GRAY), null));
        assertEquals(720, assertThrows(RuntimeImgException.class,
                                       () -> encode("gif", null, image(TYPE_USHORT_GRAY))).getErrorCode());
    }
}
