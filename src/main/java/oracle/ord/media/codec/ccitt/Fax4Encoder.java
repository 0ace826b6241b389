package oracle.ord.media.codec.ccitt;

import java.io.OutputStream;

/** CCITT T.6 coder (TIFF compression 4), without uncompressed mode. */
public class Fax4Encoder extends HuffmanEncoder {
    public Fax4Encoder(OutputStream out, int width) {
        super(out, width);
    }

    @Override
    String compressionType() {
        return "CCITT T.6";
    }

    public boolean isUncompressedMode() {
        return false;
    }
}
