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
import javax.imageio.stream.ImageOutputStream;

/** Test images made in code, and files written from them by the JDK's Image I/O writers. */
public final class TestImages {

    /** A 40x30 image of the type: a gradient (translucent towards blue with alpha) and a white oval. */
    public static BufferedImage image(int type) {
        BufferedImage im = new BufferedImage(40, 30, type);
        Graphics2D g = im.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.RED, 40, 30, new Color(0, 0, 255, im.getColorModel().hasAlpha() ? 90 : 255)));
        g.fillRect(0, 0, 40, 30);
        g.setColor(Color.WHITE);
        g.fillOval(5, 5, 20, 15);
        g.dispose();
        return im;
    }

    /** Sets an explicit compression type ("LZW", "CCITT T.6", ... or null for none). */
    public static Consumer<ImageWriteParam> compression(String type) {
        return p -> {
            p.setCompressionMode(type == null ? ImageWriteParam.MODE_DISABLED : ImageWriteParam.MODE_EXPLICIT);
            if (type != null)
                p.setCompressionType(type);
        };
    }

    /** The pages written by the JDK's writer of the format, set up as given, in the byte order given. */
    public static byte[] write(String format, Consumer<ImageWriteParam> setup, ByteOrder order, RenderedImage... pages)
            throws IOException {
        ImageWriter writer = RasterImage.jdkPlugin(ImageIO.getImageWritersByFormatName(format));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            out.setByteOrder(order);
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (setup != null)
                setup.accept(param);
            if (pages.length == 1) {
                writer.write(null, new IIOImage(pages[0], null, null), param);
            } else {
                writer.prepareWriteSequence(null);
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
