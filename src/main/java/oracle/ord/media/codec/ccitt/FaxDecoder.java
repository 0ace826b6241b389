package oracle.ord.media.codec.ccitt;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * CCITT T.4 (two-dimensional, as Fax3Encoder writes it) and T.6 decoder into packed bilevel rows,
 * 1 = black. The data is wrapped in a one-strip TIFF that the JDK's TIFF reader decodes.
 */
public class FaxDecoder {
    private final int fillOrder;
    private final int width;

    public FaxDecoder(int fillOrder, int width) {
        this.fillOrder = fillOrder;
        this.width = width;
    }

    public void decode2D(byte[] out, byte[] comp, int startX, int height) throws IOException {
        decode(out, comp, height, 3, 292, 1);
    }

    public void decodeT6(byte[] out, byte[] comp, int startX, int height) throws IOException {
        decode(out, comp, height, 4, 293, 0);
    }

    private void decode(byte[] out, byte[] comp, int height, int compression, int optionsTag, int options)
            throws IOException {
        // {tag, type (3 SHORT, 4 LONG), value}; the strip data follows the directory
        int[][] entries = {{256, 4, width}, {257, 4, height}, {258, 3, 1}, {259, 3, compression}, {262, 3, 0},
                {266, 3, fillOrder}, {273, 4, 8 + 2 + 12 * 11 + 4}, {277, 3, 1}, {278, 4, height},
                {279, 4, comp.length}, {optionsTag, 4, options}};
        ByteBuffer tiff = ByteBuffer.allocate(8 + 2 + 12 * entries.length + 4 + comp.length);
        tiff.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8).putShort((short) entries.length);
        for (int[] e : entries) {
            tiff.putShort((short) e[0]).putShort((short) e[1]).putInt(1);
            if (e[1] == 3)
                tiff.putShort((short) e[2]).putShort((short) 0);
            else
                tiff.putInt(e[2]);
        }
        tiff.putInt(0).put(comp);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(tiff.array()));
        byte[] bits = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        // the reader may give index 0 to black; the output has 1 = black
        int flip = (image.getColorModel().getRGB(0) & 0xffffff) == 0 ? 0xff : 0;
        for (int i = 0; i < Math.min(out.length, bits.length); i++)
            out[i] = (byte) (bits[i] ^ flip);
    }
}
