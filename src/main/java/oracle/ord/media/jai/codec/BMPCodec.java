/*
 * Plugs BMP into the JAI codec registry. The header check claims streams that start with 'B','M',
 * decoding goes to BMPImageDecoder, and encoding goes to an ImageIOEncoder whose prepare hook
 * adapts the image before the JDK writer sees it. canEncodeImage admits only byte-typed sample
 * data.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.OutputStream;

/**
 * An ImageCodec for BMP: the JDK's reader and writer do the work. The writer takes
 * byte data with one band, a palette or three bands; an alpha band is dropped.
 */
public final class BMPCodec extends ImageCodec {

    public String getFormatName() {
        return "bmp";
    }

    public int getNumHeaderBytes() {
        // isFormatRecognized reads exactly these two bytes.
        return 2;
    }

    public boolean isFormatRecognized(byte[] header) {
        return header[0] == 'B' && header[1] == 'M';
    }

    public Class getDecodeParamClass() {
        return Object.class;
    }

    protected ImageDecoder createImageDecoder(SeekableStream input, ImageDecodeParam param) {
        return new BMPImageDecoder(input, param);
    }

    public Class getEncodeParamClass() {
        return Object.class;
    }

    public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param) {
        // Only the transfer type is checked here; band count and palette are left to the writer's
        // own check in ImageIOEncoder.encode.
        return im.getSampleModel().getTransferType() == DataBuffer.TYPE_BYTE;
    }

    protected ImageEncoder createImageEncoder(OutputStream output, ImageEncodeParam param) {
        return new ImageIOEncoder(output, param, "bmp") {
            BufferedImage prepare(BufferedImage bi) {
                // Images without alpha go to the writer unchanged, and so do palette images even
                // when the palette has alpha.
                if (!bi.getColorModel().hasAlpha() || bi.getColorModel() instanceof IndexColorModel)
                    return bi;
                // Other images are copied through packed ARGB ints into three-byte BGR. The alpha
                // byte is discarded, not blended, so transparent pixels keep their stored colour.
                BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                rgb.setRGB(0, 0, bi.getWidth(), bi.getHeight(),
                           bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth()), 0, bi.getWidth());
                return rgb;
            }
        };
    }
}
