package oracle.ord.media.jai.ops;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.renderable.ParameterBlock;
import java.util.Hashtable;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.ord.media.img.Operations;
import oracle.ord.media.img.RuntimeImgException;

class OperationsTest {
    @BeforeAll
    static void register() {
        Operations.registerOps(true);
    }

    /** A w x h image whose pixel (x, y) is r = 10x + y, g = 100 + x, b = 200 + y. */
    private static BufferedImage rgb(int type, int w, int h) {
        BufferedImage im = new BufferedImage(w, h, type);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) im.setRGB(x, y, (10 * x + y) << 16 | (100 + x) << 8 | (200 + y));
        }
        return im;
    }

    private static RenderedOp op(String name, Object src, Object... params) {
        ParameterBlock pb = new ParameterBlock().addSource(src);
        for (Object p : params) pb.add(p);
        return JAI.create(name, pb);
    }

    @Test
    void copyBandPicksTheSelectedBandsInOrder() {
        BufferedImage src = rgb(BufferedImage.TYPE_3BYTE_BGR, 5, 4);
        Raster out = op("copyband", src, new int[] {2, 0}).getData();
        assertEquals(2, out.getNumBands());
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 5; x++) {
                assertArrayEquals(new int[] {200 + y, 10 * x + y}, out.getPixel(x, y, (int[]) null));
            }
        }
        RuntimeImgException e = assertThrows(RuntimeImgException.class, () -> op("copyband", src, new int[] {3}).getTile(0, 0));
        assertEquals(719, e.getErrorCode());
    }

    @Test
    void forceComponentUnpacksPackedAndBinaryPixels() {
        BufferedImage src = rgb(BufferedImage.TYPE_INT_RGB, 5, 4);
        RenderedOp out = op("forcecomponent", src);
        ComponentSampleModel sm = (ComponentSampleModel) out.getSampleModel();
        assertEquals(3, sm.getPixelStride());
        BufferedImage back = out.getAsBufferedImage();
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 5; x++) assertEquals(src.getRGB(x, y), back.getRGB(x, y));
        }

        BufferedImage bits = new BufferedImage(9, 2, BufferedImage.TYPE_BYTE_BINARY);
        bits.getRaster().setSample(7, 1, 0, 1);
        Raster r = op("forcecomponent", bits).getData();
        assertTrue(r.getSampleModel() instanceof ComponentSampleModel);
        assertEquals(1, r.getSample(7, 1, 0));
        assertEquals(0, r.getSample(6, 1, 0));
    }

    @Test
    void setLayoutRelabelsTheSameTilesAndWrapNullKeepsProperties() {
        BufferedImage src = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY);
        byte[] inverse = new byte[256];
        for (int i = 0; i < 256; i++) inverse[i] = (byte) (255 - i);
        IndexColorModel cm = new IndexColorModel(8, 256, inverse, inverse, inverse);
        RenderedOp out = op("setlayout", src, cm);
        assertSame(cm, out.getColorModel());
        assertSame(src.getRaster(), out.getTile(0, 0));
        assertEquals(0xffffffff, out.getAsBufferedImage().getRGB(1, 1));

        Hashtable<String, Object> props = new Hashtable<>();
        props.put("compression", "NONE");
        BufferedImage tagged = new BufferedImage(cm, src.getRaster(), false, props);
        RenderedOp wrapped = JAI.create("wrapnull", tagged);
        wrapped.setProperty("codec_name", "jpeg");
        assertSame(src.getRaster(), wrapped.getTile(0, 0));
        assertEquals("NONE", wrapped.getProperty("compression"));
        assertEquals("jpeg", wrapped.getProperty("Codec_Name"));
    }
}
