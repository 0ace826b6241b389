package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.ord.media.codec.ccitt.Fax3Encoder;
import oracle.ord.media.codec.ccitt.Fax4Encoder;
import oracle.ord.media.codec.ccitt.HuffmanEncoder;
import oracle.ord.media.img.ImgUtils;

/**
 * Writes an RPIX file: the 34-byte header that RPIXImage reads, then 8-bit samples in
 * the interleave, pixel and scanline order and channel assignment of the RPIXEncodeParam,
 * or, with FAX3/FAX4 compression, the CCITT coded bilevel image (1 = black).
 * Grey images (and grey palettes) give one band, others three (alpha is dropped).
 */
public class RPIXImageEncoder extends ImageEncoderImpl {

  public RPIXImageEncoder(OutputStream output, ImageEncodeParam param) {
    super(output, param);
  }

  public void encode(RenderedImage im) throws IOException {
    RPIXEncodeParam p = param instanceof RPIXEncodeParam ? (RPIXEncodeParam) param : new RPIXEncodeParam();
    int w = im.getWidth(), h = im.getHeight();
    Raster r = im.getData();
    ColorModel cm = im.getColorModel();
    boolean compressed = p.getCompression() != RPIXEncodeParam.COMPRESSION_NONE;
    int nb = compressed || ImgUtils.colorModelIsGray(cm) ? 1 : 3;
    int[] channels = nb == 1 ? new int[] {1, 0, 0}
                             : new int[] {p.getRedChannel(), p.getGreenChannel(), p.getBlueChannel()};

    // bands[stored band][y * w + x], the image's colour bands put where the channels say
    byte[][] bands = new byte[nb][w * h];
    int[] px = new int[r.getNumBands()], rgb = new int[3];
    int bits = r.getSampleModel().getSampleSize(0);
    IndexColorModel icm = cm instanceof IndexColorModel ? (IndexColorModel) cm : null;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        r.getPixel(x + r.getMinX(), y + r.getMinY(), px);
        if (icm != null) {
          rgb[0] = icm.getRed(px[0]);
          rgb[1] = icm.getGreen(px[0]);
          rgb[2] = icm.getBlue(px[0]);
        } else {
          for (int b = 0; b < 3; b++) {
            int v = px[cm.getNumColorComponents() == 1 ? 0 : b];
            rgb[b] = bits < 8 ? v * 255 / ((1 << bits) - 1) : v >> (bits - 8);
          }
        }
        if (nb == 1)
          bands[0][y * w + x] = (byte) ((rgb[0] * 299 + rgb[1] * 587 + rgb[2] * 114) / 1000);
        else
          for (int b = 0; b < 3; b++)
            bands[channels[b] - 1][y * w + x] = (byte) rgb[b];
      }
    }

    DataOutputStream out = new DataOutputStream(output);
    out.writeBytes("RPIX");
    out.writeInt(30);
    out.write(new byte[] {1, 0});
    out.writeInt(w);
    out.writeInt(h);
    out.write(new byte[] {(byte) p.getCompression(), (byte) p.getPixelOrder(), (byte) p.getScanlineOrder(),
                          (byte) p.getInterleave(), (byte) nb,
                          (byte) channels[0], (byte) channels[1], (byte) channels[2]});
    out.writeLong(0);

    if (compressed) {
      // packed rows, MSB first, 1 = black
      int stride = (w + 7) / 8;
      byte[] packed = new byte[stride * h];
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
          if ((bands[0][y * w + x] & 0xff) < 128)
            packed[y * stride + x / 8] |= 0x80 >> (x % 8);
      HuffmanEncoder enc = p.getCompression() == RPIXEncodeParam.COMPRESSION_FAX3
        ? new Fax3Encoder(out, w) : new Fax4Encoder(out, w);
      enc.compress(packed);
      out.flush();
      return;
    }

    boolean reverse = p.getPixelOrder() == RPIXEncodeParam.PIXEL_ORDER_REVERSE;
    boolean inverse = p.getScanlineOrder() == RPIXEncodeParam.SCANLINE_ORDER_INVERSE;
    int il = p.getInterleave();
    ByteArrayOutputStream data = new ByteArrayOutputStream(w * h * nb);
    // BSQ writes the bands one after the other, BIL one row of each band in turn, BIP pixel by pixel
    for (int pass = 0; pass < (il == RPIXEncodeParam.INTERLEAVE_BSQ ? nb : 1); pass++)
      for (int row = 0; row < h; row++) {
        int y = inverse ? h - 1 - row : row;
        for (int b = 0; b < (il == RPIXEncodeParam.INTERLEAVE_BIL ? nb : 1); b++)
          for (int xx = 0; xx < w; xx++) {
            int i = y * w + (reverse ? w - 1 - xx : xx);
            if (il == RPIXEncodeParam.INTERLEAVE_BIP)
              for (int k = 0; k < nb; k++)
                data.write(bands[k][i]);
            else
              data.write(bands[il == RPIXEncodeParam.INTERLEAVE_BSQ ? pass : b][i]);
          }
      }
    data.writeTo(out);
    out.flush();
  }
}
