/*
 * Image operations for the processing command, and conversions between color layouts. Geometric
 * operations (cut, scale, rotate) share one resampler over a BufferedImage's int samples. Gamma
 * and contrast go through per-band lookup tables built by pointOp. Format changes go through argb,
 * which flattens any color model to 8-bit ARGB ints, and convert, which writes those ints into a
 * new BufferedImage of the wanted type. quantize builds a palette, either exactly or by medianCut,
 * and maps each pixel to its closest entry, optionally with error diffusion or ordered dither.
 * Each operation writes its result into a new raster and leaves the source samples alone.
 */
package oracle.ord.media.img;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.ord.media.jai.codec.RasterImage;

/**
 * Pixel operations of the processing command, and the content conversions
 * the encoders need. Pixels are handled as samples (never through color
 * space conversion), so gray stays gray and 8-bit values stay exact.
 */
public class CvtOps {

  /**
   * Method codes for quantize; content's 8BITLUT and quantizeRGB both use ERRORDIFFUSION.
   */
  public static final int ERRORDIFFUSION = 0, ORDEREDDITHER = 1, MEDIANCUT = 2, THRESHOLD = 3;

  /**
   * Holds each value 0 to 15 once; quantize turns an entry v into the offset (2v - 15) * spread /
   * 32, which is centred on zero.
   */
  private static final int[][] BAYER = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};

  /**
   * Returns the image as one 8-bit gray band with a gray ComponentColorModel;
   * the image itself when it is one already.
   */
  public static RenderedImage enforceGray(RenderedImage im, int bits, int first, int second) {
    ColorModel cm = im.getColorModel();
    // Any other layout goes through convert, which takes the luminance of the ARGB pixel.
    if (cm instanceof ComponentColorModel && cm.getNumComponents() == 1
        && im.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE)
      return im;
    return convert(im, BufferedImage.TYPE_BYTE_GRAY);
  }

  /**
   * Returns the image as three 8-bit RGB bands with a ComponentColorModel and
   * no alpha; the image itself when it is one already.
   */
  public static RenderedImage enforceRGB(RenderedImage im, int bits, int first, int second) {
    ColorModel cm = im.getColorModel();
    // An RGB image with alpha fails this test and is converted to TYPE_3BYTE_BGR, which drops the
    // alpha.
    if (cm instanceof ComponentColorModel && cm.getNumComponents() == 3 && !cm.hasAlpha()
        && cm.getColorSpace().isCS_sRGB() && im.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE)
      return im;
    return convert(im, BufferedImage.TYPE_3BYTE_BGR);
  }

  /**
   * Reduces a multi-band image to at most 1 &lt;&lt; bits colors in an
   * IndexColorModel, by median cut with error diffusion.
   */
  public static RenderedImage quantizeRGB(RenderedImage im, int bits, int bands) {
    // bits = 8 allows 256 colors.
    return quantize(im, ERRORDIFFUSION, 1 << bits);
  }

  /** The rectangle x, y, w, h of the image. */
  static BufferedImage cut(RenderedImage im, int[] rect) {
    BufferedImage src = RasterImage.toBufferedImage(im);
    // The child is a view of the rectangle moved to origin 0,0. It is copied into a fresh raster
    // so the result shares no data with src; a rectangle outside the image makes createChild
    // throw.
    Raster child = src.getRaster().createChild(rect[0], rect[1], rect[2], rect[3], 0, 0, null);
    WritableRaster r = child.createCompatibleWritableRaster();
    r.setRect(child);
    return new BufferedImage(src.getColorModel(), r, src.isAlphaPremultiplied(), null);
  }

  /** The image scaled to w x h. */
  static BufferedImage scale(RenderedImage im, int w, int h) {
    // Example: 1000 to 250 pixels is a factor of 0.25, so resample averages 4x4 samples per
    // destination pixel.
    return resample(im, AffineTransform.getScaleInstance((double) w / im.getWidth(),
                                                         (double) h / im.getHeight()), w, h);
  }

  /** The image rotated clockwise by degrees, in its rotated bounding box. */
  static BufferedImage rotate(RenderedImage im, double degrees) {
    double a = Math.toRadians(degrees), w = im.getWidth(), h = im.getHeight();
    double cos = Math.abs(Math.cos(a)), sin = Math.abs(Math.sin(a));
    // The rotated bounding box: 90 degrees on 200x100 gives sin 1 and cos near 0, so 100x200.
    // Subtracting 1e-6 makes an exact .5 round down, and max keeps at least one pixel.
    int dw = Math.max(1, (int) Math.round(w * cos + h * sin - 1e-6));
    int dh = Math.max(1, (int) Math.round(w * sin + h * cos - 1e-6));
    // Applied to a point in reverse of the order written: the source centre is moved to the
    // origin, the point is rotated, then moved to the destination centre. A positive angle in
    // y-down coordinates turns clockwise on screen.
    AffineTransform t = AffineTransform.getTranslateInstance(dw / 2.0, dh / 2.0);
    t.rotate(a);
    t.translate(-w / 2, -h / 2);
    return resample(im, t, dw, dh);
  }

  /**
   * Maps the image through t into a w x h image: each destination pixel is
   * the average of bilinear samples (n x n of them when shrinking by 1/n),
   * or the nearest pixel for palette images. Outside the source is 0.
   */
  private static BufferedImage resample(RenderedImage im, AffineTransform t, int w, int h) {
    BufferedImage src = RasterImage.toBufferedImage(im);
    ColorModel cm = src.getColorModel();
    Raster r = src.getRaster();
    int sw = src.getWidth(), sh = src.getHeight(), nb = r.getNumBands();
    // The whole source is held as one int array, nb samples per pixel, in row order.
    int[] s = r.getPixels(0, 0, sw, sh, (int[]) null);
    // The destination keeps the source color model, so palette images keep their indices.
    WritableRaster o = cm.createCompatibleWritableRaster(w, h);
    boolean nearest = cm instanceof IndexColorModel;
    double shrink = Math.min(Math.hypot(t.getScaleX(), t.getShearY()), Math.hypot(t.getShearX(), t.getScaleY()));
    // shrink is the smaller axis scale of t. Examples: 0.25 gives n = 4 and 0.4 gives ceil(2.5) =
    // 3. Enlarging or pure rotation gives n = 1. The 1e-9 keeps a factor of 0.5 from turning into
    // 3 through rounding error.
    int n = nearest ? 1 : Math.max(1, (int) Math.ceil(1 / shrink - 1e-9));
    AffineTransform inv;
    try {
      inv = t.createInverse();
    } catch (java.awt.geom.NoninvertibleTransformException e) {
      // A zero scale, for example a target width of 0, cannot be inverted; run in CvtCore turns
      // this back into an ImgException.
      throw new RuntimeImgException("Cannot invert transform", ImgException.IMG_PROC_FAILURE, e);
    }
    double[] pt = new double[2];
    double[] acc = new double[nb];
    int[] px = new int[nb];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        Arrays.fill(acc, 0);
        for (int j = 0; j < n; j++)
          for (int i = 0; i < n; i++) {
            // Sample points sit at the centres of an n x n grid in the destination pixel; n = 2
            // gives offsets 0.25 and 0.75.
            pt[0] = x + (i + 0.5) / n;
            pt[1] = y + (j + 0.5) / n;
            inv.transform(pt, 0, pt, 0, 1);
            // A skipped sample still counts in the n * n divisor, so pixels near the edge fade
            // toward 0.
            if (pt[0] < 0 || pt[1] < 0 || pt[0] >= sw || pt[1] >= sh)
              continue;
            if (nearest) {
              int k = ((int) pt[1] * sw + (int) pt[0]) * nb;
              for (int b = 0; b < nb; b++)
                acc[b] = s[k + b];
              continue;
            }
            // Subtracting 0.5 moves to pixel-centre coordinates. Neighbours are clamped to the
            // border, so edge pixels repeat instead of reading outside the array.
            double fx = pt[0] - 0.5, fy = pt[1] - 0.5;
            int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
            fx -= x0;
            fy -= y0;
            int xa = Math.max(x0, 0) * nb, xb = Math.min(x0 + 1, sw - 1) * nb;
            int ya = Math.max(y0, 0) * sw * nb, yb = Math.min(y0 + 1, sh - 1) * sw * nb;
            for (int b = 0; b < nb; b++)
              acc[b] += (s[ya + xa + b] * (1 - fx) + s[ya + xb + b] * fx) * (1 - fy)
                        + (s[yb + xa + b] * (1 - fx) + s[yb + xb + b] * fx) * fy;
          }
        for (int b = 0; b < nb; b++)
          px[b] = (int) Math.round(acc[b] / (nearest ? 1 : n * n));
        o.setPixel(x, y, px);
      }
    return new BufferedImage(cm, o, cm.isAlphaPremultiplied(), null);
  }

  /**
   * The image with component samples: itself if it has a ComponentColorModel,
   * else converted to 8-bit RGB or RGBA.
   */
  private static BufferedImage component(RenderedImage im) {
    ColorModel cm = im.getColorModel();
    if (cm instanceof ComponentColorModel)
      return RasterImage.toBufferedImage(im);
    // The source's alpha decides between 8-bit RGBA and RGB.
    return convert(im, cm.hasAlpha() ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
  }

  /** Sets every color sample v of band b to f(b, v / max) * max. */
  private interface SampleMap {
    double map(int band, double v);
  }

  private static BufferedImage pointOp(RenderedImage im, SampleMap f) {
    BufferedImage out = component(im);
    // Works on a copy, because component may hand back the source image's own raster.
    out = new BufferedImage(out.getColorModel(), out.copyData(null), out.isAlphaPremultiplied(), null);
    WritableRaster r = out.getRaster();
    // Only color bands are mapped; in a ComponentColorModel the alpha band comes last and is left
    // as it is.
    int bands = out.getColorModel().getNumColorComponents();
    for (int b = 0; b < bands; b++) {
      // One table entry per sample value: 256 entries for 8-bit bands. Results are clamped to [0,
      // 1] before being scaled back.
      int max = (1 << r.getSampleModel().getSampleSize(b)) - 1;
      int[] lut = new int[max + 1];
      for (int v = 0; v <= max; v++)
        lut[v] = (int) Math.round(Math.max(0, Math.min(1, f.map(b, (double) v / max))) * max);
      int[] s = r.getSamples(0, 0, r.getWidth(), r.getHeight(), b, (int[]) null);
      for (int i = 0; i < s.length; i++)
        s[i] = lut[s[i]];
      r.setSamples(0, 0, r.getWidth(), r.getHeight(), b, s);
    }
    return out;
  }

  /** out = max * (in / max) ^ (1 / gamma), one gamma for all bands or one per band. */
  static BufferedImage gamma(RenderedImage im, float[] gamma) {
    // Example: gamma 2 maps sample 64 of 255 to about 128. When the array is shorter than the band
    // count, the last gamma is used for the remaining bands.
    return pointOp(im, (b, v) -> Math.pow(v, 1 / gamma[Math.min(b, gamma.length - 1)]));
  }

  /** Stretches [low, high] (percent of the range, per band) to the full range. */
  static BufferedImage contrast(RenderedImage im, float[] low, float[] high) {
    // Example: low 10 and high 90 map 50% to (50 - 10) / 80 = 0.5, and everything below 10% clamps
    // to 0. low and high need an entry for each color band.
    return pointOp(im, (b, v) -> (v * 100 - low[b]) / (high[b] - low[b]));
  }

  /** out = in + gain * (in - mean of the 3x3 neighbourhood), edges repeated. */
  static BufferedImage sharpen(RenderedImage im, float gain) {
    BufferedImage src = component(im);
    Raster r = src.getRaster();
    int w = r.getWidth(), h = r.getHeight();
    WritableRaster o = r.createCompatibleWritableRaster();
    // The output starts as a copy, so alpha keeps its values and only the color bands are
    // rewritten below.
    o.setRect(r);
    int bands = src.getColorModel().getNumColorComponents();
    for (int b = 0; b < bands; b++) {
      int max = (1 << r.getSampleModel().getSampleSize(b)) - 1;
      int[] s = r.getSamples(0, 0, w, h, b, (int[]) null), d = new int[s.length];
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
          int sum = 0;
          for (int j = -1; j <= 1; j++)
            for (int i = -1; i <= 1; i++)
              sum += s[Math.min(Math.max(y + j, 0), h - 1) * w + Math.min(Math.max(x + i, 0), w - 1)];
          // Example: gain 1, sample 100 and neighbourhood mean 80 give 120, clamped to the band's
          // range.
          double v = s[y * w + x] + gain * (s[y * w + x] - sum / 9.0);
          d[y * w + x] = (int) Math.round(Math.max(0, Math.min(max, v)));
        }
      o.setSamples(0, 0, w, h, b, d);
    }
    return new BufferedImage(src.getColorModel(), o, src.isAlphaPremultiplied(), null);
  }

  /** Converts to a contentFormat: MONOCHROME, 8BITGRAY, 8BITLUT, 24BITRGB or 32BITRGBA. */
  static RenderedImage content(RenderedImage im, String format) {
    // Any format not named below, not only 32BITRGBA, gives RGBA.
    switch (format) {
      case "MONOCHROME":
        return convert(im, BufferedImage.TYPE_BYTE_BINARY);
      case "8BITGRAY":
        return convert(im, BufferedImage.TYPE_BYTE_GRAY);
      case "8BITLUT":
        return quantize(im, ERRORDIFFUSION, 256);
      case "24BITRGB":
        return convert(im, BufferedImage.TYPE_3BYTE_BGR);
      default:
        return convert(im, BufferedImage.TYPE_4BYTE_ABGR);
    }
  }

  /**
   * Converts to BufferedImage TYPE_BYTE_GRAY (luminance), TYPE_3BYTE_BGR,
   * TYPE_4BYTE_ABGR or TYPE_BYTE_BINARY (luminance threshold at level).
   */
  static BufferedImage convert(RenderedImage im, int type) {
    return convert(im, type, 128);
  }

  /**
   * level is only used for TYPE_BYTE_BINARY: a luminance of level or more becomes 1.
   */
  static BufferedImage convert(RenderedImage im, int type, int level) {
    int[] px = argb(im);
    int w = im.getWidth(), h = im.getHeight();
    BufferedImage out = new BufferedImage(w, h, type);
    WritableRaster o = out.getRaster();
    int ob = o.getNumBands();
    int[] p = new int[4];
    for (int y = 0, i = 0; y < h; y++)
      for (int x = 0; x < w; x++, i++) {
        int c = px[i];
        if (ob == 1) {
          int l = luminance(c);
          o.setSample(x, y, 0, type == BufferedImage.TYPE_BYTE_BINARY ? (l >= level ? 1 : 0) : l);
        } else {
          // R, G, B, A go to bands 0 to 3. A 3-band raster uses only the first three, and
          // TYPE_3BYTE_BGR's raster orders its bands R, G, B.
          p[0] = (c >> 16) & 0xff; p[1] = (c >> 8) & 0xff; p[2] = c & 0xff; p[3] = c >>> 24;
          o.setPixel(x, y, p);
        }
      }
    return out;
  }

  private static int luminance(int c) {
    // Integer weights out of 1000, with +500 for rounding; white stays (255 * 1000 + 500) / 1000 =
    // 255.
    return (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114 + 500) / 1000;
  }

  /** The pixels in row order as 8-bit ARGB, read from the samples. */
  static int[] argb(RenderedImage im) {
    Raster r = im.getData();
    ColorModel cm = im.getColorModel();
    SampleModel sm = r.getSampleModel();
    int w = r.getWidth(), h = r.getHeight(), nb = r.getNumBands();
    IndexColorModel icm = cm instanceof IndexColorModel ? (IndexColorModel) cm : null;
    // Without a color model, fewer than three bands are taken as gray.
    boolean gray = icm == null && (cm == null ? nb < 3 : cm.getNumColorComponents() < 3);
    // ab is the alpha band index (1 after gray, 3 after RGB); ab equal to nb means there is no
    // alpha.
    int ab = (cm == null ? nb == 2 || nb == 4 : cm.hasAlpha()) ? (gray ? 1 : 3) : nb;
    int[] max = new int[nb];
    for (int b = 0; b < nb; b++)
      max[b] = (int) ((1L << sm.getSampleSize(b)) - 1);
    int[] out = new int[w * h];
    int[] s = new int[nb * w];
    for (int y = 0, i = 0; y < h; y++) {
      // Only one row of samples is held at a time.
      r.getPixels(r.getMinX(), r.getMinY() + y, w, 1, s);
      for (int x = 0, o = 0; x < w; x++, i++, o += nb) {
        if (icm != null)
          out[i] = icm.getRGB(s[o]);
        else {
          // Without alpha the pixel is fully opaque.
          int c = ab < nb ? scale8(s[o + ab], max[ab]) : 255;
          for (int k = 0; k < 3; k++)
            c = (c << 8) | scale8(s[o + (gray ? 0 : k)], max[gray ? 0 : k]);
          out[i] = c;
        }
      }
    }
    return out;
  }

  private static int scale8(int v, int max) {
    // Scales with rounding to 0..255: 4-bit sample 8 gives (2040 + 7) / 15 = 136, and 65535 at 16
    // bits gives 255.
    return max == 255 ? v : (int) ((v * 255L + max / 2) / max);
  }

  /**
   * Reduces the image to at most <code>colors</code> colors in an
   * IndexColorModel; pixels with alpha below 128 share one transparent entry.
   * THRESHOLD gives a black and white image at level <code>colors</code>.
   */
  static BufferedImage quantize(RenderedImage im, int method, int colors) {
    // For THRESHOLD, colors is the luminance level.
    if (method == THRESHOLD)
      return convert(im, BufferedImage.TYPE_BYTE_BINARY, colors);
    int[] px = argb(im);
    int w = im.getWidth(), h = im.getHeight();
    boolean transparent = false;
    Map<Integer, Integer> exact = new HashMap<Integer, Integer>();
    // Distinct opaque colors get indices in order of first appearance. Collecting stops once there
    // are more than colors of them, which is enough to show they cannot fit.
    for (int c : px) {
      if (c >>> 24 < 128)
        transparent = true;
      else if (exact.size() <= colors)
        exact.putIfAbsent(c & 0xffffff, exact.size());
    }
    // One entry is kept back for transparency.
    int n = colors - (transparent ? 1 : 0);
    boolean fits = exact.size() <= n; // then the palette holds every color and nothing is dithered
    int[] palette;
    if (fits) {
      palette = new int[exact.size()];
      for (Map.Entry<Integer, Integer> e : exact.entrySet())
        palette[e.getValue()] = e.getKey();
    } else
      palette = medianCut(px, n);
    // At least two entries; the transparent entry is at index palette.length.
    int size = Math.max(2, palette.length + (transparent ? 1 : 0));
    byte[] rr = new byte[size], gg = new byte[size], bb = new byte[size], aa = new byte[size];
    for (int i = 0; i < size; i++) {
      int c = i < palette.length ? palette[i] : 0;
      rr[i] = (byte) (c >> 16); gg[i] = (byte) (c >> 8); bb[i] = (byte) c;
      aa[i] = (byte) (transparent && i == palette.length ? 0 : 255);
    }
    IndexColorModel icm = transparent ? new IndexColorModel(8, size, rr, gg, bb, aa)
                                      : new IndexColorModel(8, size, rr, gg, bb);
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, icm);
    WritableRaster o = out.getRaster();
    Map<Integer, Integer> nearest = new HashMap<Integer, Integer>();
    // Dithering only happens when the palette is an approximation.
    boolean diffuse = method == ERRORDIFFUSION && !fits;
    // Example: n = 256 gives cube root 6.35, cast to 6, so spread = 42 and dither offsets of about
    // plus or minus 19.
    int spread = method == ORDEREDDITHER && !fits ? 256 / (int) Math.max(2, Math.cbrt(n)) : 0;
    // Two alternating error rows padded by one pixel on each side; pixel x of the row is at 3 * (x
    // + 1).
    int[][] err = new int[2][3 * (w + 2)];
    int[] c = new int[3];
    for (int y = 0, i = 0; y < h; y++) {
      int[] cur = err[y & 1], next = err[(y + 1) & 1];
      Arrays.fill(next, 0);
      for (int x = 0; x < w; x++, i++) {
        if (px[i] >>> 24 < 128) {
          o.setSample(x, y, 0, palette.length);
          continue;
        }
        for (int k = 0; k < 3; k++) {
          // Errors are stored times 16, because the Floyd-Steinberg weights 7, 3, 5 and 1 add up
          // to 16, and are divided back here.
          int v = ((px[i] >> (16 - 8 * k)) & 0xff) + (diffuse ? cur[3 * (x + 1) + k] / 16 : 0)
                  + (spread > 0 ? (BAYER[y & 3][x & 3] * 2 - 15) * spread / 32 : 0);
          c[k] = Math.max(0, Math.min(255, v));
        }
        // Nearest entries are cached per color, because closest scans the whole palette.
        int key = (c[0] << 16) | (c[1] << 8) | c[2];
        Integer idx = nearest.get(key);
        if (idx == null) {
          idx = closest(palette, key);
          nearest.put(key, idx);
        }
        o.setSample(x, y, 0, idx);
        if (diffuse)
          for (int k = 0; k < 3; k++) {
            // The error is measured from the clamped value, so clamping losses are not spread to
            // neighbours.
            int e = c[k] - ((palette[idx] >> (16 - 8 * k)) & 0xff);
            // Index x + 2 is the next pixel in this row; the next row gets pixels x - 1, x and x +
            // 1.
            cur[3 * (x + 2) + k] += 7 * e;
            next[3 * x + k] += 3 * e;
            next[3 * (x + 1) + k] += 5 * e;
            next[3 * (x + 2) + k] += e;
          }
      }
    }
    return out;
  }

  private static int closest(int[] palette, int c) {
    int best = 0;
    long bestD = Long.MAX_VALUE;
    for (int i = 0; i < palette.length; i++) {
      long d = 0;
      for (int k = 0; k < 3; k++) {
        int diff = ((c >> (16 - 8 * k)) & 0xff) - ((palette[i] >> (16 - 8 * k)) & 0xff);
        // Weights are 2 for red, 4 for green and 1 for blue. On a tie the lower index is kept.
        d += (long) (k == 1 ? 4 : k == 0 ? 2 : 1) * diff * diff;
      }
      if (d < bestD) {
        bestD = d;
        best = i;
      }
    }
    return best;
  }

  /** Median cut over a 5-bit-per-channel histogram of the opaque pixels. */
  private static int[] medianCut(int[] px, int n) {
    int[] hist = new int[32768];
    for (int c : px)
      if (c >>> 24 >= 128)
        hist[((c >> 9) & 0x7c00) | ((c >> 6) & 0x3e0) | ((c >> 3) & 31)]++;
    List<int[]> cells = new ArrayList<int[]>();
    for (int i = 0; i < hist.length; i++)
      if (hist[i] > 0)
        cells.add(new int[] {i >> 10, (i >> 5) & 31, i & 31, hist[i]});
    List<List<int[]>> boxes = new ArrayList<List<int[]>>();
    boxes.add(cells);
    // Splits go on until there are n boxes or no box has two cells left.
    while (boxes.size() < n) {
      int pick = -1, axis = 0;
      long score = 0;
      for (int b = 0; b < boxes.size(); b++) {
        List<int[]> box = boxes.get(b);
        long count = 0;
        int[] lo = {31, 31, 31}, hi = {0, 0, 0};
        for (int[] cell : box) {
          count += cell[3];
          for (int k = 0; k < 3; k++) {
            lo[k] = Math.min(lo[k], cell[k]);
            hi[k] = Math.max(hi[k], cell[k]);
          }
        }
        for (int k = 0; k < 3; k++)
          if (box.size() > 1 && (hi[k] - lo[k]) * count > score) {
            score = (hi[k] - lo[k]) * count;
            pick = b;
            axis = k;
          }
      }
      if (pick < 0)
        break;
      final int ax = axis;
      List<int[]> box = boxes.get(pick);
      // Sorted along the axis, the box is cut at the first cell where the running count reaches
      // half. The cut stays between 1 and size - 1, so both halves keep cells.
      box.sort((a, b) -> a[ax] - b[ax]);
      long total = 0, half = 0;
      for (int[] cell : box)
        total += cell[3];
      int cut = 1;
      for (; cut < box.size() - 1; cut++) {
        half += box.get(cut - 1)[3];
        if (2 * half >= total)
          break;
      }
      boxes.set(pick, new ArrayList<int[]>(box.subList(0, cut)));
      boxes.add(new ArrayList<int[]>(box.subList(cut, box.size())));
    }
    int[] palette = new int[boxes.size()];
    for (int b = 0; b < palette.length; b++) {
      long[] sum = new long[4];
      for (int[] cell : boxes.get(b))
        for (int k = 0; k < 4; k++)
          sum[k] += k < 3 ? (long) (cell[k] * 8 + 4) * cell[3] : cell[3];
      palette[b] = (int) (sum[0] / sum[3] << 16 | sum[1] / sum[3] << 8 | sum[2] / sum[3]);
    }
    return palette;
  }
}
