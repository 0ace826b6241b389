/*
 * Drives WatermarkAdapter.applyWatermarkServer with text or image marks on solid-colour source
 * images from BLOBs and BFILEs. Each result is decoded with ImageIO, and regions of it are counted
 * for non-white pixels to locate the mark. A success returns 0 and places the result in element 0
 * of the output Blob array. A refused call returns a numeric code and puts a message containing
 * that code in the logging array.
 */
package oracle.ord.media.img;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;

import javax.imageio.ImageIO;

import oracle.ord.media.jai.codec.TestImages;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BLOB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class WatermarkAdapterTest {
    private static byte[] image(String format, int w, int h, Color c) throws Exception {
        // PNG gets an alpha-capable type so a translucent mark colour survives encoding. The other
        // formats use plain RGB.
        BufferedImage im = new BufferedImage(w, h, format.equals("png") ? BufferedImage.TYPE_INT_ARGB
                                                                        : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return TestImages.encode(im, format);
    }

    private static BufferedImage read(Blob b) throws Exception {
        // Blob positions start at 1, and the whole blob is read into memory at once.
        return ImageIO.read(new ByteArrayInputStream(b.getBytes(1, (int) b.length())));
    }

    /** Counts the pixels of the area that differ from white. */
    private static int marked(BufferedImage im, int x0, int y0, int w, int h) {
        int n = 0;
        for (int y = y0; y < y0 + h; y++)
            for (int x = x0; x < x0 + w; x++)
                if ((im.getRGB(x, y) & 0xffffff) != 0xffffff)
                    n++;
        return n;
    }

    @Test
    void textWithDefaultsOnJpegGoesBottomRight() throws Exception {
        Blob[] out = { new BLOB() };
        // With no image mark and null properties, the defaults are expected to put the text in the
        // bottom-right quadrant. The opposite quadrant may hold only a few stray pixels.
        assertEquals(0, WatermarkAdapter.applyWatermarkServer(new BLOB(image("jpeg", 200, 100, Color.WHITE)), "(c) 2026",
            null, null, out, new String[1], new String[1]));
        BufferedImage im = read(out[0]);
        assertEquals("200x100", im.getWidth() + "x" + im.getHeight());
        assertTrue(marked(im, 100, 50, 100, 50) > 50);
        assertTrue(marked(im, 0, 0, 100, 50) < 5);
    }

    @Test
    void textOnJpegAtTopLeftKeepsFormatAndSize() throws Exception {
        Blob[] out = { new BLOB() };
        String[] errors = new String[1], logging = new String[1];
        int code = WatermarkAdapter.applyWatermarkServer(new BLOB(image("jpeg", 200, 100, Color.WHITE)), "(c) 2026",
            null, new ARRAY(new String[] { "position=TOPLEFT", "font_size=24", "text_color=red", "transparency=0.5" }),
            out, errors, logging);
        assertEquals(0, code);
        byte[] bytes = out[0].getBytes(1, 3);
        // The second byte of a JPEG start-of-image marker is 0xD8, so the output is still JPEG.
        assertEquals(0xD8, bytes[1] & 0xff);
        BufferedImage im = read(out[0]);
        assertEquals(200, im.getWidth());
        assertEquals(100, im.getHeight());
        assertTrue(marked(im, 0, 0, 100, 30) > 50);
        assertTrue(marked(im, 100, 40, 100, 60) < 5);
        boolean red = false; // a reddish, half transparent mark on white
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 100; x++)
                red |= ((im.getRGB(x, y) >> 16) & 0xff) > ((im.getRGB(x, y) >> 8) & 0xff) + 40;
        assertTrue(red);
    }

    @Test
    void imageOnGifFromBfilesAtBottomRight(@TempDir Path dir) throws Exception {
        File gif = dir.resolve("in.gif").toFile(), png = dir.resolve("mark.png").toFile();
        Files.write(gif.toPath(), image("gif", 120, 80, Color.WHITE));
        Files.write(png.toPath(), image("png", 20, 10, new Color(0, 0, 255, 200)));
        Blob[] out = { new BLOB() };
        String[] logging = new String[1];
        // Both the source and the mark come from files. There is no text, and the properties are
        // null.
        assertEquals(0, WatermarkAdapter.applyWatermarkServer(new BFILE(gif), null, new BFILE(png), null, out,
                                                              new String[1], logging));
        BufferedImage im = read(out[0]);
        assertEquals("GIF8", new String(out[0].getBytes(1, 4), "US-ASCII"));
        // The 20x10 mark should fill exactly columns 100 to 119 and rows 70 to 79 of the 120x80
        // image, its bottom-right corner, giving 200 marked pixels. The rest stays white.
        assertEquals(20 * 10, marked(im, 100, 70, 20, 10));
        assertEquals(0, marked(im, 0, 0, 100, 70));
        // A clean run writes nothing to logging.
        assertNull(logging[0]);
    }

    @Test
    void failedCallOnBfileLeavesItFreeForTheNextCall(@TempDir Path dir) throws Exception {
        File gif = dir.resolve("in.gif").toFile(), bad = dir.resolve("mark.png").toFile();
        Files.write(gif.toPath(), image("gif", 40, 20, Color.WHITE));
        Files.write(bad.toPath(), "not an image".getBytes("US-ASCII"));
        BFILE in = new BFILE(gif);
        // The mark file holds no image, so the call returns 705.
        assertEquals(705, WatermarkAdapter.applyWatermarkServer(in, null, new BFILE(bad), null,
                                                                new Blob[] { new BLOB() }, new String[1], new String[1]));
        // Reusing the same BFILE source in a second call must still succeed after the failed first
        // call.
        assertEquals(0, WatermarkAdapter.applyWatermarkServer(in, "x", null, null, new Blob[] { new BLOB() },
                                                              new String[1], new String[1]));
    }

    @Test
    void positionXYPlacesTextAndClippingIsLogged() throws Exception {
        Blob[] out = { new BLOB() };
        String[] logging = new String[1];
        // The text starts at (70, 20), and "WIDE TEXT" is wider than the 30 columns left in the
        // 100-wide image. The adapter draws the part that fits and mentions clipping in the log.
        assertEquals(0, WatermarkAdapter.applyWatermarkServer(new BLOB(image("png", 100, 60, Color.WHITE)), "WIDE TEXT",
            null, new ARRAY(new String[] { "position_x=70", "position_y=20", "text_color=0,0,0" }), out,
            new String[1], logging));
        BufferedImage im = read(out[0]);
        // Nothing may appear left of position_x.
        assertEquals(0, marked(im, 0, 0, 70, 60));
        assertTrue(marked(im, 70, 20, 30, 25) > 10);
        assertTrue(logging[0].contains("clipped"), logging[0]);
    }

    @ParameterizedTest
    @CsvSource({ "text_color=notacolor, 735", "position=SIDEWAYS, 733", "shadow=1, 733", "font_size=-3, 733",
                 "transparency=2, 733", "position_x, 733" })
    void badPropertiesAreRefused(String prop, int expected) throws Exception {
        String[] logging = new String[1];
        assertEquals(expected, WatermarkAdapter.applyWatermarkServer(new BLOB(image("jpeg", 20, 20, Color.WHITE)),
            "x", null, new ARRAY(new String[] { prop }), new Blob[] { new BLOB() },
            new String[1], logging));
        assertTrue(logging[0].contains(String.valueOf(expected)), logging[0]);
    }
}
