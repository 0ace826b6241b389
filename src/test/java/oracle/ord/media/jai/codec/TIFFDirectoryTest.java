package oracle.ord.media.jai.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TIFFDirectoryTest {

    @ParameterizedTest
    @ValueSource(strings = {"BIG_ENDIAN", "LITTLE_ENDIAN"})
    void readsTheDirectoriesTheJdkWrites(String order) throws IOException {
        ByteOrder o = order.equals("BIG_ENDIAN") ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        SeekableStream s = new ByteArraySeekableStream(TestImages.write("tiff", null, o,
            new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY)));
        s.seek(5);
        TIFFDirectory first = new TIFFDirectory(s, 0);
        assertEquals(5, s.getFilePointer());
        assertEquals(order.equals("BIG_ENDIAN"), first.isBigEndian());
        assertEquals(7, first.getFieldAsLong(256));
        assertEquals(5, first.getField(257).getAsInt(0));
        assertArrayEquals(new char[] {8, 8, 8}, first.getField(258).getAsChars());
        assertEquals(2, first.getFieldAsLong(262));
        assertEquals(TIFFField.TIFF_RATIONAL, first.getField(282).getType());
        TIFFDirectory second = new TIFFDirectory(s, 1);
        assertEquals(3, second.getFieldAsLong(256));
        assertEquals(1, second.getField(258).getCount());
        assertThrows(IOException.class, () -> new TIFFDirectory(s, 2));
    }

    /** A little-endian EXIF block: IFD0 with junk entries and an Exif pointer, then the Exif IFD. */
    private static byte[] exifBlock() {
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        b.put("II".getBytes()).putShort((short) 42).putInt(8);
        b.putShort((short) 6);
        entry(b, 271, 2, 4).put("Cam\0".getBytes());                 // Make, inline
        entry(b, 272, 2, 12).putInt(120);                             // Model, two strings
        entry(b, 305, 99, 1).putInt(0);                              // bad type
        entry(b, 306, 2, 20).putInt(5000);                           // data past the end
        entry(b, 34665, 4, 1).putInt(80);                            // Exif IFD pointer
        entry(b, 37510, 7, 2).put(new byte[] {(byte) 200, 1, 0, 0}); // UNDEFINED, inline
        b.putInt(0);
        b.position(80).putShort((short) 3);
        entry(b, 33434, 5, 1).putInt(140);                           // ExposureTime 1/250
        entry(b, 37380, 10, 1).putInt(148);                          // ExposureBias -1/3
        entry(b, 34855, 3, 1).putShort((short) 40000).putShort((short) 0); // ISO, unsigned
        b.putInt(0);
        b.position(120).put("Model X\0Two\0".getBytes(StandardCharsets.US_ASCII));
        b.position(140).putInt(1).putInt(250).putInt(-1).putInt(3);
        return b.array();
    }

    private static ByteBuffer entry(ByteBuffer b, int tag, int type, int count) {
        return b.putShort((short) tag).putShort((short) type).putInt(count);
    }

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
        assertEquals(200, ifd0.getField(37510).getAsInt(0));
        assertArrayEquals(new byte[] {(byte) 200, 1}, ifd0.getField(37510).getAsBytes());

        TIFFDirectory exif = new TIFFDirectory(s, ifd0.getField(34665).getAsLong(0));
        assertArrayEquals(new long[] {1, 250}, exif.getField(33434).getAsRational(0));
        assertArrayEquals(new int[] {-1, 3}, exif.getField(37380).getAsSRational(0));
        assertEquals(40000, exif.getField(34855).getAsInt(0));
        assertEquals(3, exif.getFields().length);

        assertThrows(IOException.class, () -> new TIFFDirectory(s, 199L));
        assertThrows(IOException.class, () -> new TIFFDirectory(s, 5000L));
        assertThrows(IOException.class, () -> new TIFFDirectory(new ByteArraySeekableStream("JUNKJUNK".getBytes()), 0));
    }
}
