package oracle.ord.media.jai.codec;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.color.ColorSpace;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.function.Consumer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** Test images made in code, and files written from them by the JDK's Image I/O writers. */
public final class TestImages {

    /** A w x h image of the type: a gradient from red (translucent towards blue with alpha) and a white oval. */
    public static BufferedImage image(int type, int w, int h) {
        BufferedImage im = new BufferedImage(w, h, type);
        Graphics2D g = im.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.RED, w, h, new Color(0, 0, 255, im.getColorModel().hasAlpha() ? 90 : 255)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 8, h / 6, w / 2, h / 2);
        g.dispose();
        return im;
    }

    /** The 40x30 image of the type. */
    public static BufferedImage image(int type) {
        return image(type, 40, 30);
    }

    /** The image in the format, as the first Image I/O writer writes it. */
    public static byte[] encode(RenderedImage im, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(im, format, out))
            throw new IOException("no writer for " + format);
        return out.toByteArray();
    }

    /** Sets an explicit compression type ("LZW", "CCITT T.6", ... or null for none). */
    public static Consumer<ImageWriteParam> compression(String type) {
        return p -> {
            p.setCompressionMode(type == null ? ImageWriteParam.MODE_DISABLED : ImageWriteParam.MODE_EXPLICIT);
            if (type != null)
                p.setCompressionType(type);
        };
    }

    /** The pages written by the JDK's writer of the format, set up as given; TIFF in the byte order given. */
    public static byte[] write(String format, Consumer<ImageWriteParam> setup, ByteOrder order, RenderedImage... pages)
            throws IOException {
        ImageWriter writer = RasterImage.jdkPlugin(ImageIO.getImageWritersByFormatName(format));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (setup != null)
                setup.accept(param);
            IIOMetadata stream = null;
            if (order == ByteOrder.LITTLE_ENDIAN) { // the JDK's TIFF writer takes the order from its stream metadata
                stream = writer.getDefaultStreamMetadata(param);
                IIOMetadataNode root = new IIOMetadataNode(stream.getNativeMetadataFormatName()),
                                node = new IIOMetadataNode("ByteOrder");
                node.setAttribute("value", "LITTLE_ENDIAN");
                root.appendChild(node);
                stream.mergeTree(stream.getNativeMetadataFormatName(), root);
            }
            if (pages.length == 1) {
                writer.write(stream, new IIOImage(pages[0], null, null), param);
            } else {
                writer.prepareWriteSequence(stream);
                for (RenderedImage page : pages)
                    writer.writeToSequence(new IIOImage(page, null, null), param);
                writer.endWriteSequence();
            }
        }
        return bytes.toByteArray();
    }

    public static byte[] write(String format, Consumer<ImageWriteParam> setup, RenderedImage image) throws IOException {
        return write(format, setup, ByteOrder.BIG_ENDIAN, image);
    }

    /** The sRGB pixels of an image (RGB samples are taken as sRGB). */
    public static int[] rgb(RenderedImage im) {
        BufferedImage bi = RasterImage.toBufferedImage(im);
        ColorModel cm = bi.getColorModel();
        if (cm instanceof ComponentColorModel && cm.getColorSpace().getType() == ColorSpace.TYPE_RGB)
            bi = new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), cm.hasAlpha(),
                cm.isAlphaPremultiplied(), cm.getTransparency(), cm.getTransferType()), bi.getRaster(), false, null);
        return bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
    }
}
