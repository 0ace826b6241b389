/*
 * Exercises the CvtOps pixel operations on tiny hand-built images whose expected samples can be
 * worked out by hand. Helpers build gradients, gray rasters and single ARGB pixels, and samples
 * flattens any RenderedImage into its band values, pixel by pixel. Colour conversions are checked
 * for returning the input itself when it already fits. Quantizers are checked for palette size,
 * exact reproduction of few colours and bounded error. Geometric and point operations are checked
 * for exact sample values.
 */
package oracle.ord.media.img;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The pixel operations of CvtOps. */
class CvtOpsTest {

  /** A w x h RGB image whose pixel x, y is (x * 255 / (w - 1), y * 255 / (h - 1), 100). */
  static BufferedImage ramp(int w, int h, int type) {
    BufferedImage b = new BufferedImage(w, h, type);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        b.setRGB(x, y, 0xff000000 | (x * 255 / (w - 1)) << 16 | (y * 255 / (h - 1)) << 8 | 100);
    return b;
  }

  static BufferedImage gray(int w, int h, int... samples) {
    BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
    b.getRaster().setPixels(0, 0, w, h, samples);
    return b;
  }

  static int[] samples(RenderedImage im) {
    // getPixels returns every band of each pixel in turn, so an RGB image gives three ints per
    // pixel.
    return im.getData().getPixels(0, 0, im.getWidth(), im.getHeight(), (int[]) null);
  }

  @Test
  void enforceGray() {
    BufferedImage g8 = gray(2, 1, 7, 200);
    // An 8-bit gray image is returned as the same object.
    assertSame(g8, CvtOps.enforceGray(g8, 8, 1, 2));
    BufferedImage g16 = new BufferedImage(2, 1, BufferedImage.TYPE_USHORT_GRAY);
    g16.getRaster().setPixels(0, 0, 2, 1, new int[] {65535, 32896});
    RenderedImage out = CvtOps.enforceGray(g16, 8, 1, 2);
    assertEquals(DataBuffer.TYPE_BYTE, out.getSampleModel().getDataType());
    // 16-bit samples are scaled to 8 bits: 65535 gives 255 and 32896 gives 128.
    assertArrayEquals(new int[] {255, 128}, samples(out));
    // Gray from RGB uses weights 299, 587 and 114 per thousand, rounded: (59800 + 58700 + 5700 +
    // 500) / 1000 = 124.
    assertArrayEquals(new int[] {(200 * 299 + 100 * 587 + 50 * 114 + 500) / 1000},
                      samples(CvtOps.enforceGray(rgb(200, 100, 50), 8, 1, 2)));
  }

  static BufferedImage rgb(int r, int g, int b) {
    BufferedImage im = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    // An alpha of 0x80 makes the pixel half transparent. enforceRGB drops alpha and keeps 200,
    // 100, 50 unchanged, so colour is not premultiplied.
    im.setRGB(0, 0, 0x80000000 | r << 16 | g << 8 | b);
    return im;
  }

  @Test
  void enforceRGB() {
    BufferedImage bgr = ramp(4, 3, BufferedImage.TYPE_3BYTE_BGR);
    assertSame(bgr, CvtOps.enforceRGB(bgr, 24, 1, 2));
    RenderedImage out = CvtOps.enforceRGB(rgb(200, 100, 50), 24, 1, 2);
    assertTrue(out.getColorModel() instanceof ComponentColorModel);
    assertEquals(3, out.getColorModel().getNumComponents());
    assertArrayEquals(new int[] {200, 100, 50}, samples(out));
    // The INT_RGB ramp converts to the same samples as the BGR ramp, which is returned unchanged.
    assertArrayEquals(samples(bgr), samples(CvtOps.enforceRGB(ramp(4, 3, BufferedImage.TYPE_INT_RGB), 24, 1, 2)));
  }

  @Test
  void quantizeKeepsFewColorsExactly() {
    BufferedImage src = ramp(4, 3, BufferedImage.TYPE_INT_RGB);
    // The 12-pixel ramp has at most 12 colours, so both quantizers must give every pixel back
    // exactly.
    for (RenderedImage out : new RenderedImage[] {CvtOps.quantizeRGB(src, 8, 3),
                                                  CvtOps.quantize(src, CvtOps.ORDEREDDITHER, 16)}) {
      assertTrue(out.getColorModel() instanceof IndexColorModel);
      for (int y = 0; y < 3; y++)
        for (int x = 0; x < 4; x++)
          assertEquals(src.getRGB(x, y), ((BufferedImage) out).getRGB(x, y));
    }
  }

  @Test
  void quantizeLimitsTheColors() {
    BufferedImage src = ramp(64, 64, BufferedImage.TYPE_INT_RGB);
    for (int method : new int[] {CvtOps.ERRORDIFFUSION, CvtOps.ORDEREDDITHER, CvtOps.MEDIANCUT}) {
      BufferedImage out = CvtOps.quantize(src, method, 16);
      Set<Integer> colors = new HashSet<Integer>();
      long error = 0, drift = 0;
      for (int y = 0; y < 64; y++)
        for (int x = 0; x < 64; x++) {
          colors.add(out.getRGB(x, y));
          // Only the red channel is measured. drift is the signed sum, so dithering that spreads
          // its errors both ways averages out, while error sums the absolute values.
          int d = (out.getRGB(x, y) >> 16 & 0xff) - (src.getRGB(x, y) >> 16 & 0xff);
          error += Math.abs(d);
          drift += d;
        }
      assertTrue(colors.size() <= 16, "method " + method);
      // drift / 4096 truncates toward zero before abs is taken. The bound on mean absolute error
      // applies only to MEDIANCUT.
      assertTrue(Math.abs(drift / 4096) < 6, "method " + method + " mean drift " + drift / 4096);
      assertTrue(method != CvtOps.MEDIANCUT || error / 4096 < 20, "mean error " + error / 4096);
    }
    // A 300 x 200 gradient has far more than 256 colours, and the palette stops at 256 entries.
    assertEquals(256, ((IndexColorModel) CvtOps.quantizeRGB(ramp(300, 200, 1), 8, 3).getColorModel()).getMapSize());
  }

  @Test
  void quantizeGivesTransparentPixelsOneEntry() {
    BufferedImage src = ramp(4, 2, BufferedImage.TYPE_INT_ARGB);
    // Pixel 0, 0 is fully transparent. Its palette index must carry alpha 0, while its opaque
    // neighbour keeps 255.
    src.setRGB(0, 0, 0x00ffffff);
    BufferedImage out = CvtOps.quantize(src, CvtOps.ERRORDIFFUSION, 256);
    IndexColorModel icm = (IndexColorModel) out.getColorModel();
    assertEquals(0, icm.getAlpha(out.getRaster().getSample(0, 0, 0)));
    assertEquals(255, icm.getAlpha(out.getRaster().getSample(1, 0, 0)));
  }

  @Test
  void thresholdAndMonochrome() {
    // A threshold of 100 maps 99 to 0 and both 100 and 101 to 1, so values at or above the
    // threshold become 1.
    BufferedImage out = CvtOps.quantize(gray(3, 1, 99, 100, 101), CvtOps.THRESHOLD, 100);
    assertEquals(BufferedImage.TYPE_BYTE_BINARY, out.getType());
    assertArrayEquals(new int[] {0, 1, 1}, samples(out));
    // MONOCHROME splits gray between 127 and 128.
    assertArrayEquals(new int[] {0, 1}, samples(CvtOps.content(gray(2, 1, 127, 128), "MONOCHROME")));
  }

  @Test
  void rotateAndCut() {
    BufferedImage src = gray(3, 2, 1, 2, 3, 4, 5, 6);
    // The 3 x 2 grid 1 2 3 / 4 5 6 turned 90 degrees clockwise becomes the 2 x 3 grid 4 1 / 5 2 /
    // 6 3.
    assertArrayEquals(new int[] {4, 1, 5, 2, 6, 3}, samples(CvtOps.rotate(src, 90)));
    // The cut {x, y, width, height} = {1, 1, 2, 1} keeps the second row's last two samples, 5 and
    // 6.
    assertArrayEquals(new int[] {5, 6}, samples(CvtOps.cut(src, new int[] {1, 1, 2, 1})));
  }

  @Test
  void scale() {
    BufferedImage src = gray(4, 2, 0, 100, 10, 30, 200, 40, 50, 70);
    // Halving 4 x 2 to 2 x 1 averages blocks: (0 + 100 + 200 + 40) / 4 = 85 and (10 + 30 + 50 +
    // 70) / 4 = 40.
    assertArrayEquals(new int[] {85, 40}, samples(CvtOps.scale(src, 2, 1)));
    // Enlarging a single pixel repeats its value.
    assertArrayEquals(new int[] {50, 50, 50, 50, 50, 50}, samples(CvtOps.scale(gray(1, 1, 50), 3, 2)));
    byte[] lut = {0, (byte) 255};
    BufferedImage indexed = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED,
                                              new IndexColorModel(8, 2, lut, lut, lut));
    indexed.getRaster().setPixels(0, 0, 2, 1, new int[] {0, 1});
    BufferedImage up = CvtOps.scale(indexed, 4, 1);
    // An indexed image keeps its colour model and its indices are repeated (0, 0, 1, 1), never
    // blended.
    assertSame(indexed.getColorModel(), up.getColorModel());
    assertArrayEquals(new int[] {0, 0, 1, 1}, samples(up));
  }

  @Test
  void pointOperations() {
    // Gamma 2 maps 64 to 255 * (64 / 255)^(1/2), about 128, and leaves 0 and 255 fixed.
    assertArrayEquals(new int[] {0, 128, 255}, samples(CvtOps.gamma(gray(3, 1, 0, 64, 255), new float[] {2})));
    // The 10 and 90 percent points are stretched to 0 and 255: 25 falls below 10 percent and 230
    // above 90 percent, while 128 stays at 128.
    assertArrayEquals(new int[] {0, 0, 128, 255, 255},
                      samples(CvtOps.contrast(gray(5, 1, 0, 25, 128, 230, 255), new float[] {10, 10, 10},
                                              new float[] {90, 90, 90})));
    BufferedImage rgb = CvtOps.gamma(rgb(64, 64, 64), new float[] {1, 2, 4});
    // Each channel gets its own gamma: 64 stays 64 under 1, becomes 128 under 2 and 180 under 4.
    // Alpha 128 passes through as the fourth sample.
    assertArrayEquals(new int[] {64, 128, 180, 128}, samples(rgb));
  }

  @Test
  void sharpenStrengthensEdges() {
    // Sharpening pushes the samples on either side of the step apart, below 100 and above 200.
    int[] out = samples(CvtOps.sharpen(gray(4, 1, 100, 100, 200, 200), 1));
    assertTrue(out[1] < 100 && out[2] > 200, java.util.Arrays.toString(out));
    // A flat image stays flat even at strength 3.
    assertArrayEquals(new int[] {100, 100}, samples(CvtOps.sharpen(gray(2, 1, 100, 100), 3)));
  }

  @Test
  void contentFormats() {
    BufferedImage src = ramp(8, 8, BufferedImage.TYPE_INT_RGB);
    assertTrue(CvtOps.content(src, "8BITLUT").getColorModel() instanceof IndexColorModel);
    assertEquals(3, CvtOps.content(src, "24BITRGB").getSampleModel().getNumBands());
    WritableRaster rgba = (WritableRaster) CvtOps.content(src, "32BITRGBA").getData();
    assertEquals(4, rgba.getNumBands());
  }
}
