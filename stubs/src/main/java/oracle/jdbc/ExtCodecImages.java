// Stands in for the database's external image codec procedures (ORDSYS.ORDImgExtCodec_Pkg): their image work.
// TGA, PICT and PCX (read only) go through the TwelveMonkeys ImageIO plugins, BMP, GIF and RPIX through the
// library's own registered codecs; Sun raster and CALS (CCITT G4 by the library's codec.ccitt coders) are done here.
package oracle.jdbc;

import static java.awt.image.BufferedImage.TYPE_3BYTE_BGR;
import static java.awt.image.BufferedImage.TYPE_4BYTE_ABGR;
import static java.awt.image.BufferedImage.TYPE_BYTE_BINARY;
import static java.awt.image.BufferedImage.TYPE_BYTE_GRAY;
import static java.awt.image.BufferedImage.TYPE_BYTE_INDEXED;
import static java.nio.charset.StandardCharsets.ISO_8859_1;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.twelvemonkeys.imageio.plugins.pcx.PCXImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.pict.PICTImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.pict.PICTImageWriterSpi;
import com.twelvemonkeys.imageio.plugins.tga.TGAImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.tga.TGAImageWriterSpi;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.PlanarImage;

import oracle.ord.media.codec.ccitt.Fax4Encoder;
import oracle.ord.media.codec.ccitt.FaxDecoder;
import oracle.ord.media.img.Codecs;

final class ExtCodecImages {
    record Props(int width, int height, String fileFormat, String contentFormat, String compression) {
    }

    /** File formats done by the library's own codecs, with their codec names. */
    private static final Map<String, String> OWN = Map.of("BMPF", "bmp", "GIFF", "gif", "RPIX", "rpix");
    /** File formats read through ImageIO plugins, in the order they are tried. */
    private static final Map<String, ImageReaderSpi> READERS = new LinkedHashMap<>();
    static {
        READERS.put("PCXF", new PCXImageReaderSpi());
        READERS.put("PICT", new PICTImageReaderSpi());
        READERS.put("TGAF", new TGAImageReaderSpi());
    }
    /** The compressions each output format takes; the first is the default. */
    private static final Map<String, List<String>> COMPRESSIONS = Map.of("TGAF", List.of("NONE", "TARGARLE"),
        "PICT", List.of("PACKBITS", "JPEG"), "RASF", List.of("NONE", "SUNRLE"), "CALS", List.of("FAX4"),
        "BMPF", List.of("NONE"), "GIFF", List.of("GIFLZW"), "RPIX", List.of("NONE"));
    private static final int SUN_MAGIC = 0x59A66A95;
    /** Bilevel palette with 1 = black, as Sun raster and CCITT data have it. */
    private static final IndexColorModel BLACK_IS_ONE = new IndexColorModel(1, 2, new byte[] {-1, 0},
        new byte[] {-1, 0}, new byte[] {-1, 0});

    private ExtCodecImages() {
    }

    /** The file format of an image: CALS, PCXF, PICT, RASF, TGAF, BMPF, GIFF or RPIX. */
    static String format(byte[] b) throws IOException {
        if (b.length > 32 && i32(b, 0) == SUN_MAGIC)
            return "RASF";
        if (new String(b, 0, Math.min(b.length, 10), ISO_8859_1).equals("srcdocid: "))
            return "CALS";
        if (!Codecs.isLoaded())
            Codecs.registerCodecs(false);
        for (String name : ImageCodec.getDecoderNames(new ByteArraySeekableStream(b)))
            for (Map.Entry<String, String> own : OWN.entrySet())
                if (own.getValue().equalsIgnoreCase(name))
                    return own.getKey();
        for (Map.Entry<String, ImageReaderSpi> r : READERS.entrySet())
            if (r.getValue().canDecodeInput(input(b)))
                return r.getKey();
        throw new IOException("unknown image format");
    }

    /** Properties from the header, for an image that can be read. */
    static Props properties(byte[] b) throws IOException {
        String f = format(b);
        BufferedImage im = read(b, f);
        String[] content = switch (f) {
            case "TGAF" -> new String[] {(b[16] & 0xff) + ((b[2] & 3) == 1 ? "BITLUT" : (b[2] & 3) == 3 ? "BITGRAYSCALE"
                : "BITRGB"), (b[2] & 8) != 0 ? "TARGARLE" : "NONE"};
            case "PCXF" -> {
                int bits = (b[3] & 0xff) * (b[65] & 0xff);
                yield new String[] {bits == 1 ? "MONOCHROME" : bits == 24 ? "24BITRGB" : bits + "BITLUT",
                    b[2] == 1 ? "PCXRLE" : "NONE"};
            }
            case "PICT" -> pictContent(b);
            case "RASF" -> new String[] {i32(b, 12) == 1 ? "MONOCHROME" : i32(b, 12) > 8 ? "24BITRGB"
                : i32(b, 28) > 0 ? "8BITLUT" : "8BITGRAYSCALE", i32(b, 20) == 2 ? "SUNRLE" : "NONE"};
            case "CALS" -> new String[] {"MONOCHROME", "FAX4"};
            default -> throw new IOException("no external codec for " + f);
        };
        return new Props(im.getWidth(), im.getHeight(), f, content[0], content[1]);
    }

    /** Content and compression of a PICT from its first pixel opcode; what the reader gives when none is found. */
    private static String[] pictContent(byte[] b) {
        for (int p = 522; p + 2 <= b.length; ) {
            int op = u16(b, p);
            p += 2;
            switch (op) {
                case 0x0000, 0x001E -> { }
                case 0x0011, 0x00A0 -> p += 2;
                case 0x0C00 -> p += 24;
                case 0x0001 -> p += u16(b, p);
                case 0x00A1 -> p += 4 + u16(b, p + 2);
                case 0x8200 -> {
                    return new String[] {"24BITRGB", "JPEG"};
                }
                case 0x0090, 0x0091, 0x0098, 0x0099, 0x009A, 0x009B -> {
                    p += op >= 0x009A ? 4 : 0;
                    String comp = (op & 8) != 0 ? "PACKBITS" : "NONE";
                    int type = u16(b, p + 26), size = u16(b, p + 28);
                    if ((u16(b, p) & 0x8000) == 0 || size == 1)
                        return new String[] {"MONOCHROME", comp};
                    return new String[] {type == 16 ? (size == 16 ? 16 : 24) + "BITRGB" : size + "BITLUT", comp};
                }
                default -> p = b.length;
            }
        }
        return new String[] {"24BITRGB", "UNKNOWN"};
    }

    static BufferedImage read(byte[] b, String f) throws IOException {
        switch (f) {
            case "RASF":
                return readRas(b);
            case "CALS":
                Matcher size = Pattern.compile("rpelcnt:\\s*(\\d+)\\s*,\\s*(\\d+)")
                    .matcher(new String(b, 0, Math.min(b.length, 2048), ISO_8859_1));
                if (b.length <= 2048 || !size.find())
                    throw new IOException("no CALS raster");
                BufferedImage cals = new BufferedImage(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)),
                    TYPE_BYTE_BINARY, BLACK_IS_ONE);
                new FaxDecoder(1, cals.getWidth()).decodeT6(data(cals), Arrays.copyOfRange(b, 2048, b.length), 0,
                    cals.getHeight());
                return cals;
            case "BMPF", "GIFF", "RPIX":
                return PlanarImage.wrapRenderedImage(ImageCodec.createImageDecoder(OWN.get(f),
                    new ByteArraySeekableStream(b), null).decodeAsRenderedImage()).getAsBufferedImage();
            default:
                ImageReader reader = READERS.get(f).createReaderInstance();
                reader.setInput(input(b));
                return reader.read(0);
        }
    }

    /** The image in format f; compression null for the format's default, quality below 0 for the default. */
    static byte[] write(BufferedImage im, String f, String compression, float quality, boolean monochrome)
        throws IOException {
        List<String> comps = COMPRESSIONS.get(f);
        String comp = compression == null && comps != null ? comps.get(0) : compression;
        if (comps == null || !comps.contains(comp))
            throw new IOException("cannot write " + f + " with compression " + comp);
        if (monochrome || f.equals("CALS"))
            im = bilevel(im);
        ColorModel cm = im.getColorModel();
        boolean lut = cm instanceof IndexColorModel;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (f) {
            case "TGAF" -> imageIO(new TGAImageWriterSpi(), to(im, lut && cm.getPixelSize() > 1 ? TYPE_BYTE_INDEXED
                : lut || cm.getNumComponents() == 1 ? TYPE_BYTE_GRAY : cm.hasAlpha() ? TYPE_4BYTE_ABGR : TYPE_3BYTE_BGR),
                comp.equals("TARGARLE") ? "RLE" : null, quality, out);
            case "PICT" -> {
                if (comp.equals("JPEG"))
                    pictJpeg(to(im, TYPE_3BYTE_BGR), quality, out);
                else
                    imageIO(new PICTImageWriterSpi(), to(im, TYPE_3BYTE_BGR), null, quality, out);
            }
            case "RASF" -> writeRas(im, comp.equals("SUNRLE"), out);
            case "CALS" -> {
                StringBuilder head = new StringBuilder();
                for (String rec : new String[] {"srcdocid: NONE", "dstdocid: NONE", "txtfilid: NONE", "figid: NONE",
                    "srcgph: NONE", "doccls: NONE", "rtype: 1", "rorient: 000,270",
                    String.format("rpelcnt: %06d,%06d", im.getWidth(), im.getHeight()), "rdensty: 0200", "notes: NONE"})
                    head.append(String.format("%-128s", rec));
                out.write(String.format("%-2048s", head).getBytes(ISO_8859_1));
                new Fax4Encoder(out, im.getWidth()).compress(blackBits(im, (im.getWidth() + 7) / 8));
            }
            default -> ImageCodec.createImageEncoder(OWN.get(f), out, null).encode(switch (f) {
                case "BMPF" -> lut && cm.getPixelSize() == 1 ? im : to(im, TYPE_3BYTE_BGR);
                case "GIFF" -> lut ? to(im, TYPE_BYTE_INDEXED) : indexed(im);
                default -> to(im, TYPE_BYTE_GRAY);
            });
        }
        return out.toByteArray();
    }

    /** A copy of type t: samples copied where they mean the same, else drawn. */
    private static BufferedImage to(BufferedImage im, int t) {
        if (im.getType() == t)
            return im;
        ColorModel cm = im.getColorModel();
        boolean lut = cm instanceof IndexColorModel;
        BufferedImage out;
        if (lut && t == TYPE_BYTE_INDEXED) {
            int[] rgb = new int[((IndexColorModel) cm).getMapSize()];
            ((IndexColorModel) cm).getRGBs(rgb);
            out = new BufferedImage(im.getWidth(), im.getHeight(), t, new IndexColorModel(8, rgb.length, rgb, 0,
                cm.hasAlpha(), ((IndexColorModel) cm).getTransparentPixel(), DataBuffer.TYPE_BYTE));
        } else {
            out = new BufferedImage(im.getWidth(), im.getHeight(), t);
        }
        if (lut == out.getColorModel() instanceof IndexColorModel && (lut || cm.getNumComponents()
            == out.getColorModel().getNumComponents() && Arrays.stream(cm.getComponentSize()).allMatch(s -> s == 8))) {
            out.getRaster().setRect(im.getRaster());
        } else {
            Graphics2D g = out.createGraphics();
            g.drawImage(im, 0, 0, null);
            g.dispose();
        }
        return out;
    }

    /** An 8-bit palette image of the colours used (the default palette, drawn, beyond 256 colours). */
    private static BufferedImage indexed(BufferedImage im) {
        int w = im.getWidth();
        int[] px = im.getRGB(0, 0, w, im.getHeight(), null, 0, w);
        Map<Integer, Integer> index = new LinkedHashMap<>();
        for (int p : px)
            if (index.putIfAbsent(p, index.size()) == null && index.size() > 256)
                return to(im, TYPE_BYTE_INDEXED);
        int[] rgb = index.keySet().stream().mapToInt(Integer::intValue).toArray();
        BufferedImage out = new BufferedImage(w, im.getHeight(), TYPE_BYTE_INDEXED, new IndexColorModel(8, rgb.length,
            rgb, 0, Arrays.stream(rgb).anyMatch(c -> c >>> 24 != 255), -1, DataBuffer.TYPE_BYTE));
        for (int i = 0; i < px.length; i++)
            out.getRaster().setSample(i % w, i / w, 0, index.get(px[i]));
        return out;
    }

    /** The image as black and white (0 black, 1 white); bilevel images as they are. */
    private static BufferedImage bilevel(BufferedImage im) {
        if (im.getColorModel().getPixelSize() == 1)
            return im;
        BufferedImage out = new BufferedImage(im.getWidth(), im.getHeight(), TYPE_BYTE_BINARY);
        for (int y = 0; y < im.getHeight(); y++)
            for (int x = 0; x < im.getWidth(); x++)
                out.getRaster().setSample(x, y, 0, black(im.getRGB(x, y)) ? 0 : 1);
        return out;
    }

    private static boolean black(int rgb) {
        return (rgb >> 16 & 0xff) * 299 + (rgb >> 8 & 0xff) * 587 + (rgb & 0xff) * 114 < 128000;
    }

    /** Rows of packed bits, 1 = black, stride bytes each. */
    private static byte[] blackBits(BufferedImage im, int stride) {
        byte[] rows = new byte[stride * im.getHeight()];
        for (int y = 0; y < im.getHeight(); y++)
            for (int x = 0; x < im.getWidth(); x++)
                if (black(im.getRGB(x, y)))
                    rows[y * stride + x / 8] |= 0x80 >> (x & 7);
        return rows;
    }

    private static void imageIO(ImageWriterSpi spi, BufferedImage im, String compression, float quality,
        OutputStream out) throws IOException {
        ImageWriter w = spi.createWriterInstance();
        ImageWriteParam p = w.getDefaultWriteParam();
        if (compression != null) {
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionType(compression);
            if (quality >= 0)
                p.setCompressionQuality(quality);
        }
        try (ImageOutputStream o = ImageIO.createImageOutputStream(out)) {
            w.setOutput(o);
            w.write(null, new IIOImage(im, null, null), p);
        } finally {
            w.dispose();
        }
    }

    /** A version 2 PICT holding one QuickTime JPEG picture (opcode 0x8200). */
    private static void pictJpeg(BufferedImage im, float quality, OutputStream out) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        imageIO(ImageIO.getImageWritersByFormatName("jpeg").next().getOriginatingProvider(), im, "JPEG",
            quality < 0 ? 0.75f : quality, jpeg);
        int w = im.getWidth(), h = im.getHeight(), n = jpeg.size();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[514]);                                 // file header, picture size (unused)
        rect(d, w, h);                                          // picture frame
        d.writeInt(0x001102FF);                                 // version 2
        d.writeShort(0x0C00);                                   // extended header: 72 dpi, source rectangle
        d.writeInt(0xFFFE0000);
        d.writeInt(0x480000);
        d.writeInt(0x480000);
        rect(d, w, h);
        d.writeInt(0);
        d.writeShort(0x001E);                                   // default highlight
        d.writeShort(0x0001);                                   // clip region
        d.writeShort(10);
        rect(d, w, h);
        d.writeShort(0x8200);                                   // compressed QuickTime picture
        d.writeInt(68 + 86 + n);
        d.writeShort(0);                                        // version, identity matrix
        for (int i = 0; i < 9; i++)
            d.writeInt(i == 0 || i == 4 ? 0x10000 : i == 8 ? 0x40000000 : 0);
        d.write(new byte[12]);                                  // no matte
        d.writeShort(0x40);                                     // dither copy
        rect(d, w, h);                                          // source rectangle
        d.write(new byte[8]);                                   // accuracy, no mask
        d.writeInt(86);                                         // image description
        d.writeBytes("jpeg");
        d.write(new byte[8]);
        d.writeInt(0x10001);                                    // version, revision
        d.writeBytes("appl");
        d.writeInt(0);
        d.writeInt(0x200);                                      // normal quality
        d.writeShort(w);
        d.writeShort(h);
        d.writeInt(0x480000);
        d.writeInt(0x480000);
        d.writeInt(n);
        d.writeShort(1);                                        // frame count, name
        d.writeByte(12);
        d.writeBytes("Photo - JPEG");
        d.write(new byte[19]);
        d.writeShort(24);                                       // depth, no colour table
        d.writeShort(-1);
        jpeg.writeTo(d);
        if (n % 2 != 0)
            d.writeByte(0);
        d.writeInt(0x00FF);                                     // no-op (the reader looks 4 bytes ahead), end
        d.flush();
    }

    private static void rect(DataOutputStream d, int w, int h) throws IOException {
        d.writeInt(0);
        d.writeShort(h);
        d.writeShort(w);
    }

    private static BufferedImage readRas(byte[] b) throws IOException {
        int w = i32(b, 4), h = i32(b, 8), depth = i32(b, 12), type = i32(b, 20), map = i32(b, 28);
        int stride = (w * depth + 15) / 16 * 2, from = 32 + map;
        if (w <= 0 || h <= 0 || map < 0 || from > b.length || type != 2 && from + (long) stride * h > b.length)
            throw new IOException("bad Sun raster header");
        byte[] d = type == 2 ? unRle(b, from, stride * h) : Arrays.copyOfRange(b, from, from + stride * h);
        BufferedImage im = switch (depth) {
            case 1 -> new BufferedImage(w, h, TYPE_BYTE_BINARY, BLACK_IS_ONE);
            case 8 -> map == 0 ? new BufferedImage(w, h, TYPE_BYTE_GRAY) : new BufferedImage(w, h, TYPE_BYTE_INDEXED,
                new IndexColorModel(8, map / 3, Arrays.copyOfRange(b, 32, 32 + map / 3),
                    Arrays.copyOfRange(b, 32 + map / 3, 32 + 2 * map / 3), Arrays.copyOfRange(b, 32 + 2 * map / 3, from)));
            case 24, 32 -> new BufferedImage(w, h, TYPE_3BYTE_BGR);
            default -> throw new IOException("Sun raster depth " + depth);
        };
        for (int y = 0; y < h; y++) {
            if (depth <= 8)
                System.arraycopy(d, y * stride, data(im), y * ((w * depth + 7) / 8), (w * depth + 7) / 8);
            else
                for (int x = 0, p = y * stride + depth / 32; x < w; x++, p += depth / 8)
                    im.getRaster().setPixel(x, y, type == 3 ? new int[] {d[p] & 0xff, d[p + 1] & 0xff, d[p + 2] & 0xff}
                        : new int[] {d[p + 2] & 0xff, d[p + 1] & 0xff, d[p] & 0xff});
        }
        return im;
    }

    /** Sun raster: depth 1 (1 = black), 8 (palette or grey, no map) or 24 (BGR); run-length coded if rle. */
    private static void writeRas(BufferedImage im, boolean rle, OutputStream out) throws IOException {
        ColorModel cm = im.getColorModel();
        int w = im.getWidth(), h = im.getHeight();
        int depth = cm.getPixelSize() == 1 ? 1 : cm instanceof IndexColorModel || cm.getNumComponents() == 1 ? 8 : 24;
        int stride = (w * depth + 15) / 16 * 2;
        byte[] map = new byte[0], d = new byte[stride * h];
        if (depth == 1) {
            d = blackBits(im, stride);
        } else if (depth == 8) {
            if (cm instanceof IndexColorModel icm) {
                int n = icm.getMapSize();
                map = new byte[3 * n];
                for (int i = 0; i < n; i++) {
                    map[i] = (byte) icm.getRed(i);
                    map[n + i] = (byte) icm.getGreen(i);
                    map[2 * n + i] = (byte) icm.getBlue(i);
                }
            }
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    d[y * stride + x] = (byte) im.getRaster().getSample(x, y, 0);
        } else {
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    for (int c = 0, rgb = im.getRGB(x, y); c < 3; c++)
                        d[y * stride + 3 * x + c] = (byte) (rgb >> 8 * c);
        }
        if (rle)
            d = rle(d);
        DataOutputStream o = new DataOutputStream(out);
        for (int v : new int[] {SUN_MAGIC, w, h, depth, d.length, rle ? 2 : 1, map.length > 0 ? 1 : 0, map.length})
            o.writeInt(v);
        o.write(map);
        o.write(d);
        o.flush();
    }

    /** Sun run-length coding: 0x80 n v is n+1 times v, 0x80 0 a single 0x80. */
    private static byte[] rle(byte[] d) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0, n; i < d.length; i += n) {
            for (n = 1; i + n < d.length && n < 256 && d[i + n] == d[i]; )
                n++;
            if (n == 1 && d[i] == (byte) 0x80) {
                o.write(0x80);
                o.write(0);
            } else if (n > 2 || d[i] == (byte) 0x80) {
                o.write(0x80);
                o.write(n - 1);
                o.write(d[i]);
            } else {
                o.write(d, i, n);
            }
        }
        return o.toByteArray();
    }

    private static byte[] unRle(byte[] b, int from, int size) throws IOException {
        byte[] d = new byte[size];
        try {
            for (int i = from, o = 0; o < size; ) {
                byte c = b[i++];
                int n = c != (byte) 0x80 ? 0 : b[i++] & 0xff;
                byte v = c != (byte) 0x80 || n == 0 ? c : b[i++];
                for (int k = 0; k <= n && o < size; k++)
                    d[o++] = v;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Sun raster data ends early");
        }
        return d;
    }

    private static byte[] data(BufferedImage im) {
        return ((DataBufferByte) im.getRaster().getDataBuffer()).getData();
    }

    private static ImageInputStream input(byte[] b) throws IOException {
        return ImageIO.createImageInputStream(new ByteArrayInputStream(b));
    }

    private static int i32(byte[] b, int p) {
        return (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | b[p + 3] & 0xff;
    }

    private static int u16(byte[] b, int p) {
        return p + 1 < b.length ? (b[p] & 0xff) << 8 | b[p + 1] & 0xff : 0;
    }
}
