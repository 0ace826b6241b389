package oracle.ord.media.jai.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.ImageCodec;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

class JP2ImageTest {
    @Test
    void decodesWhatTheJpeg2000WriterWrote() throws Exception {
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_3BYTE_BGR);
        Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(3, 3, 5, 5);
        ImageWriter writer = ImageIOAdapter.getImageWriterByFormat("jp2");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(ios);
            writer.write(image);
        }
        ImageCodec.registerCodec(new JP2Codec());
        RenderedImage decoded = ImageCodec.createImageDecoder("jp2", new ByteArraySeekableStream(bytes.toByteArray()), null)
                .decodeAsRenderedImage(0);
        assertEquals(20, decoded.getWidth());
        assertEquals(10, decoded.getHeight());
        Raster part = decoded.getData(new Rectangle(2, 2, 4, 4));
        assertArrayEquals(new int[] {0, 0, 0}, part.getPixel(2, 2, (int[]) null));
        assertArrayEquals(new int[] {255, 255, 255}, part.getPixel(4, 5, (int[]) null));
        assertArrayEquals(new int[] {255, 255, 255}, decoded.getData().getPixel(7, 7, (int[]) null));
    }
}
