/*
 * Checks that TIFFDirectory parses image file directories from a SeekableStream. The inputs are
 * files the JDK's TIFF writer makes in either byte order, and hand-built little-endian buffers
 * holding broken entries. It also checks that TIFFFastPageSelector, TIFFPageRearranger and
 * TIFFImageEncoder write files that TIFFDirectory and ImageIO read back. Buffers are built with
 * ByteBuffer: entry writes the head of one 12-byte entry (tag, type, count), and the caller then
 * puts the 4-byte value or offset. grayPage writes the entry count and the five SHORT entries that
 * both page tests share.
 */
package oracle.ord.media.jai.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import oracle.ord.media.img.Codecs;
import oracle.ord.media.img.CvtCommand;
import oracle.ord.media.jai.io.BlobOutputStream;
import oracle.sql.BLOB;

class TIFFDirectoryTest {

    /**
     * Two pages, a 7x5 RGB and a 3x2 gray, are written in the byte order the parameter names and
     * read back by directory index; there is no page at index 2, so that constructor call must
     * throw IOException.
     */
    @ParameterizedTest
    @ValueSource(strings = {"BIG_ENDIAN", "LITTLE_ENDIAN"})
    void readsTheDirectoriesTheJdkWrites(String order) throws IOException {
        ByteOrder o = order.equals("BIG_ENDIAN") ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        SeekableStream s = new ByteArraySeekableStream(TestImages.write("tiff", null, o,
            new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY)));
        // The stream is left at 5 before parsing so the next assertion can show the constructor
        // puts the file pointer back where it found it.
        s.seek(5);
        TIFFDirectory first = new TIFFDirectory(s, 0);
        assertEquals(5, s.getFilePointer());
        assertEquals(order.equals("BIG_ENDIAN"), first.isBigEndian());
        // Tags 256 and 257 hold width 7 and height 5, 258 holds the three 8-bit samples of the RGB
        // page read as chars because SHORT values are unsigned 16-bit, and 262 is 2 for RGB.
        assertEquals(7, first.getFieldAsLong(256));
        assertEquals(5, first.getField(257).getAsInt(0));
        assertArrayEquals(new char[] {8, 8, 8}, first.getField(258).getAsChars());
        assertEquals(2, first.getFieldAsLong(262));
        // The JDK writes XResolution (282) as a RATIONAL, and the parsed field must keep that
        // type.
        assertEquals(TIFFField.TIFF_RATIONAL, first.getField(282).getType());
        TIFFDirectory second = new TIFFDirectory(s, 1);
        assertEquals(3, second.getFieldAsLong(256));
        // The gray page has one sample per pixel, so its BitsPerSample count is 1.
        assertEquals(1, second.getField(258).getCount());
        assertThrows(IOException.class, () -> new TIFFDirectory(s, 2));
    }

    /** A little-endian EXIF block: IFD0 with junk entries and an Exif pointer, then the Exif IFD. */
    private static byte[] exifBlock() {
        // Layout: an 8-byte header pointing at IFD0 at 8, IFD0's six entries from 10, the Exif IFD
        // at 80, the Model strings at 120 and the rational pairs at 140 and 148; with only 200
        // bytes, offset 5000 falls outside the data.
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        b.put("II".getBytes()).putShort((short) 42).putInt(8);
        b.putShort((short) 6);
        entry(b, 271, 2, 4).put("Cam\0".getBytes());                 // Make, inline
        // Count 12 covers "Model X\0Two\0" (7 + 1 + 3 + 1 bytes), which is over 4 bytes, so the
        // value is an offset to 120.
        entry(b, 272, 2, 12).putInt(120);                             // Model, two strings
        entry(b, 305, 99, 1).putInt(0);                              // bad type
        entry(b, 306, 2, 20).putInt(5000);                           // data past the end
        entry(b, 34665, 4, 1).putInt(80);                            // Exif IFD pointer
        // With UNDEFINED and count 2, only the first two inline bytes, 200 and 1, belong to the
        // value.
        entry(b, 37510, 7, 2).put(new byte[] {(byte) 200, 1, 0, 0}); // UNDEFINED, inline
        b.putInt(0);
        // The 3 written at 80 is the Exif IFD's entry count, where the 34665 entry points.
        b.position(80).putShort((short) 3);
        entry(b, 33434, 5, 1).putInt(140);                           // ExposureTime 1/250
        entry(b, 37380, 10, 1).putInt(148);                          // ExposureBias -1/3
        entry(b, 34855, 3, 1).putShort((short) 40000).putShort((short) 0); // ISO, unsigned
        b.putInt(0);
        b.position(120).put("Model X\0Two\0".getBytes(StandardCharsets.US_ASCII));
        // Two pairs of ints: 1/250 for the RATIONAL at 140 and -1/3 for the SRATIONAL at 148.
        b.position(140).putInt(1).putInt(250).putInt(-1).putInt(3);
        return b.array();
    }

    private static ByteBuffer entry(ByteBuffer b, int tag, int type, int count) {
        // Writes the 8-byte head of a 12-byte IFD entry and returns the buffer, so the caller
        // chains the 4-byte value or offset right after it.
        return b.putShort((short) tag).putShort((short) type).putInt(count);
    }

    /**
     * Of the six IFD0 entries, the one with a bad type (305) and the one with out-of-range data
     * (306) are left out, which leaves four fields.
     */
    @Test
    void readsAnExifBlockSkippingJunk() throws IOException {
        SeekableStream s = new ByteArraySeekableStream(exifBlock());
        TIFFDirectory ifd0 = new TIFFDirectory(s, 0);
        assertFalse(ifd0.isBigEndian());
        assertEquals(4, ifd0.getFields().length);
        assertFalse(ifd0.isTagPresent(305));
        assertNull(ifd0.getField(306));
        assertEquals("Cam", ifd0.getField(271).getAsString(0));
        assertArrayEquals(new String[] {"Model X", "Two"}, ifd0.getField(272).getAsStrings());
        // Byte 200 comes back as 200, not -56, through getAsInt, while getAsBytes returns the raw
        // bytes as stored.
        assertEquals(200, ifd0.getField(37510).getAsInt(0));
        assertArrayEquals(new byte[] {(byte) 200, 1}, ifd0.getField(37510).getAsBytes());

        // The long overload takes a byte offset, here the pointer value 80, while the int overload
        // used above takes a directory index.
        TIFFDirectory exif = new TIFFDirectory(s, ifd0.getField(34665).getAsLong(0));
        assertArrayEquals(new long[] {1, 250}, exif.getField(33434).getAsRational(0));
        assertArrayEquals(new int[] {-1, 3}, exif.getField(37380).getAsSRational(0));
        // 40000 is above Short.MAX_VALUE, so getting it back shows SHORT values are read unsigned.
        assertEquals(40000, exif.getField(34855).getAsInt(0));
        assertEquals(3, exif.getFields().length);

        // Offset 199 leaves one byte, too few for the 2-byte entry count; 5000 is past the end;
        // JUNKJUNK has no valid byte-order mark followed by 42.
        assertThrows(IOException.class, () -> new TIFFDirectory(s, 199L));
        assertThrows(IOException.class, () -> new TIFFDirectory(s, 5000L));
        assertThrows(IOException.class, () -> new TIFFDirectory(new ByteArraySeekableStream("JUNKJUNK".getBytes()), 0));
    }

    /** A little-endian 2x2 gray page: the entry count, then ImageWidth to PhotometricInterpretation. */
    private static ByteBuffer grayPage(ByteBuffer b, int entries) {
        // Each SHORT value is put as an int so it also fills the two padding bytes of the 4-byte
        // field; little-endian order puts the value in the first two bytes, where a SHORT is read.
        b.putShort((short) entries);
        entry(b, 256, 3, 1).putInt(2);
        entry(b, 257, 3, 1).putInt(2);
        entry(b, 258, 3, 1).putInt(8);
        entry(b, 259, 3, 1).putInt(1);
        return entry(b, 262, 3, 1).putInt(1);
    }

    /**
     * A one-page file is copied by TIFFFastPageSelector into each output byte order. The copy must
     * keep the rational, the PageNumber pair and the pixels.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void selectsAPageWithAnEntryOfTypeZero(boolean bigEndian) throws IOException {
        // Ten entries run from 8 to 130 with the next-page pointer at 130, so data at 190 and the
        // four pixel bytes at 198 follow; 202 bytes end exactly after the pixels.
        ByteBuffer b = grayPage(ByteBuffer.allocate(202).order(ByteOrder.LITTLE_ENDIAN).put("II*\0".getBytes()).putInt(8), 10);
        entry(b, 273, 4, 1).putInt(198);
        entry(b, 279, 4, 1).putInt(4);
        entry(b, 282, 5, 1).putInt(190);                              // XResolution 72/1
        entry(b, 297, 3, 2).putShort((short) 1).putShort((short) 2);  // PageNumber 1 of 2, inline
        entry(b, 50000, 0, 0).putInt(0).putInt(0);                    // type 0, left out; no next page
        b.position(190).putInt(72).putInt(1).put(new byte[] {10, 20, 30, 40});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is parsed as a whole TIFF at directory 0, so copyPage must write a header and
        // a directory in the byte order given.
        TIFFFastPageSelector.copyPage(new ByteArraySeekableStream(b.array()), out, 0, 0, bigEndian);
        TIFFDirectory page = new TIFFDirectory(new ByteArraySeekableStream(out.toByteArray()), 0);
        assertEquals(bigEndian, page.isBigEndian());
        assertArrayEquals(new long[] {72, 1}, page.getField(282).getAsRational(0));
        assertArrayEquals(new char[] {1, 2}, page.getField(297).getAsChars());
        // ImageIO decodes the copy, so the strip offset and count written into it must lead to the
        // same four pixels, 10, 20, 30, 40.
        assertArrayEquals(new int[] {10, 20, 30, 40},
            ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getRaster().getPixels(0, 0, 2, 2, (int[]) null));
    }

    /**
     * Page 1 has two 2-byte strips behind a LONG offset table and an inline SHORT count pair, plus
     * an Exif IFD and a 6-byte PrintIM block; page 2 has one 4-byte strip. movePages="1:0" must
     * put page 2 first and keep every table and block readable.
     */
    @Test
    void movesPagesWithInlineStripTablesAndAnExifIFD() throws Exception {
        // Page 1's directory spans 8 to 130 and points on to page 2 at 150, whose 8 entries end at
        // 248; the Exif IFD sits at 252, data at 284 and 328, and pixels at 336, 338 and 340.
        ByteBuffer b = grayPage(ByteBuffer.allocate(344).order(ByteOrder.LITTLE_ENDIAN).put("II*\0".getBytes()).putInt(8), 10);
        entry(b, 273, 4, 2).putInt(292);                              // two strips: LONG offsets, SHORT counts
        entry(b, 278, 3, 1).putInt(1);
        entry(b, 279, 3, 2).putShort((short) 2).putShort((short) 2);
        entry(b, 34665, 4, 1).putInt(252);                            // Exif IFD
        entry(b, 50341, 7, 6).putInt(328).putInt(150);                // PrintIM, then page 2
        grayPage(b.position(150), 8);
        entry(b, 273, 3, 1).putInt(340);                              // one strip: SHORT offset and count
        entry(b, 278, 3, 1).putInt(2);
        entry(b, 279, 3, 1).putInt(4).putInt(0);                      // no next page
        b.position(252).putShort((short) 2);
        entry(b, 33434, 5, 1).putInt(284);                            // ExposureTime 1/250
        entry(b, 33437, 0, 0).putInt(0).putInt(0);                    // type 0, left out
        // After the 1/250 pair at 284 come the strip offsets 336 and 338, which the LONG table at
        // 292 names.
        b.position(284).putInt(1).putInt(250).putInt(336).putInt(338);
        // Bytes 334 and 335 are padding; 1, 2 and 3, 4 are page 1's strips at 336 and 338, and 50
        // to 80 is page 2's strip at 340, which ends the 344-byte buffer.
        b.position(328).put("PrintI".getBytes()).put(new byte[] {0, 0, 1, 2, 3, 4, 50, 60, 70, 80});
        BLOB blob = new BLOB();
        BlobOutputStream out = new BlobOutputStream(blob);
        // The rearranged file is written into a BLOB and read back whole after the stream is
        // closed.
        new TIFFPageRearranger(new ByteArraySeekableStream(b.array()), out, new CvtCommand("movePages=\"1:0\"", "tiff", null)).rearrange();
        out.close();
        byte[] moved = blob.getBytes(1, (int) blob.length());
        SeekableStream s = new ByteArraySeekableStream(moved);
        // The first directory now has one strip, so it is the old page 2.
        assertEquals(1, new TIFFDirectory(s, 0).getField(273).getCount());
        TIFFDirectory second = new TIFFDirectory(s, 1);
        assertArrayEquals("PrintI".getBytes(), second.getField(50341).getAsBytes());
        TIFFDirectory exif = new TIFFDirectory(s, second.getField(34665).getAsLong(0));
        assertArrayEquals(new long[] {1, 250}, exif.getField(33434).getAsRational(0));
        ImageReader r = ImageIO.getImageReadersByFormatName("tiff").next();
        r.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(moved)));
        // Page 0 decodes to the old page 2's pixels and page 1 to the old page 1's two strips.
        assertArrayEquals(new int[] {50, 60, 70, 80}, r.read(0).getRaster().getPixels(0, 0, 2, 2, (int[]) null));
        assertArrayEquals(new int[] {1, 2, 3, 4}, r.read(1).getRaster().getPixels(0, 0, 2, 2, (int[]) null));
    }

    /**
     * With JPEG compression the directory must start right after the tile data, rounded up to an
     * even offset: if the tile ends at 1001, the header must point to 1002.
     */
    @Test
    void jpegCompressionWritesTheDirectoryRightAfterTheTiles() throws IOException {
        Codecs.registerCodecs(false);
        TIFFEncodeParam p = new TIFFEncodeParam();
        p.setCompression(TIFFEncodeParam.COMPRESSION_JPEG);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TIFFImageEncoder(out, p).encode(TestImages.image(BufferedImage.TYPE_3BYTE_BGR));
        TIFFDirectory d = new TIFFDirectory(new ByteArraySeekableStream(out.toByteArray()), 0);
        // Tags 324 and 325 are TileOffsets and TileByteCounts; only the first tile's offset and
        // size are added.
        long end = d.getField(324).getAsLong(0) + d.getField(325).getAsLong(0);
        // ByteBuffer.wrap reads bytes 4 to 7, the header's first-directory offset, in big-endian
        // order.
        assertEquals(end + end % 2, ByteBuffer.wrap(out.toByteArray()).getInt(4));
    }
}
