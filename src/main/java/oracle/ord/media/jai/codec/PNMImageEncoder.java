/*
 * encode reads the whole image with getData, writes a header, then streams pixel by pixel. Each
 * pixel is turned into red, green and blue, from the palette or from the bands, and reduced to a
 * luminance grey. It is then written as one PBM bit, or as one grey sample or three colour samples
 * through writeSample, which also rescales. The output is flushed but not closed.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.ord.media.img.ImgUtils;

/**
 * Writes raw PBM (P4), PGM (P5) or PPM (P6), as the PNMEncodeParam says, from any image:
 * palette entries are looked up, colour becomes grey by luminance, grey becomes black up to
 * half its range and samples are scaled to 8 bits, or to 16 when they have more than 8.
 */
public class PNMImageEncoder extends ImageEncoderImpl {

    public PNMImageEncoder(OutputStream output, PNMEncodeParam param) {
        super(output, param);
    }

    public void encode(RenderedImage im) throws IOException {
        ColorModel cm = im.getColorModel();
        // The param must be a PNMEncodeParam, as the constructor requires.
        int variant = ((PNMEncodeParam) param).getVariant();
        if (variant == 0)
            variant = ImgUtils.colorModelIsMonochrome(cm) ? 1 : ImgUtils.colorModelIsGray(cm) ? 2 : 3;
        int w = im.getWidth(), h = im.getHeight();
        Raster r = im.getData();
        IndexColorModel icm = cm instanceof IndexColorModel ? (IndexColorModel) cm : null;
        // Palette colours are 8-bit, so their range is 255; otherwise the range of band 0 sets it.
        // For example, 12-bit samples give 4095 and thus a 16-bit output with max 65535.
        int srcMax = icm != null ? 255 : (1 << r.getSampleModel().getSampleSize(0)) - 1;
        int max = srcMax > 255 ? 65535 : 255;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(output));
        // variant + 3 gives the raw magic P4, P5 or P6, and PBM has no maximum value line.
        out.writeBytes("P" + (variant + 3) + "\n" + w + " " + h + "\n" + (variant == 1 ? "" : max + "\n"));
        int[] px = new int[r.getNumBands()];
        int bits = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                r.getPixel(x + r.getMinX(), y + r.getMinY(), px);
                // One-band pixels start as grey, with red, green and blue equal; two-band images
                // use only band 0.
                int red = px[0], green = px[0], blue = px[0];
                if (icm != null) {
                    red = icm.getRed(px[0]);
                    green = icm.getGreen(px[0]);
                    blue = icm.getBlue(px[0]);
                } else if (px.length >= 3) {
                    green = px[1];
                    blue = px[2];
                }
                // Luminance weights in thousandths; for example, pure red 255,0,0 gives 76.
                int grey = (red * 299 + green * 587 + blue * 114) / 1000;
                if (variant == 1) {
                    // In PBM 1 is black, so samples at or below half the source range become 1.
                    // Bits accumulate most significant first.
                    bits = bits << 1 | (grey <= srcMax / 2 ? 1 : 0);
                    if (x % 8 == 7 || x == w - 1) {
                        // The byte goes out after 8 pixels or at the end of the row, shifted left
                        // so the unused low bits are zero. For example, with width 10, x=9 writes
                        // 2 bits shifted by 6.
                        out.write(bits << (7 - x % 8));
                        bits = 0;
                    }
                } else if (variant == 2) {
                    writeSample(out, grey, srcMax, max);
                } else {
                    writeSample(out, red, srcMax, max);
                    writeSample(out, green, srcMax, max);
                    writeSample(out, blue, srcMax, max);
                }
            }
        }
        out.flush();
    }

    private static void writeSample(DataOutputStream out, int v, int srcMax, int max) throws IOException {
        // Rescales to 0..max, using a long product to avoid int overflow. For example, a 1-bit
        // sample 1 with srcMax 1 becomes 255, and 4095 from 12 bits becomes 65535.
        v = (int) ((long) v * max / srcMax);
        // writeShort writes big-endian, as PNM requires for 16-bit samples.
        if (max > 255)
            out.writeShort(v);
        else
            out.write(v);
    }
}
