package oracle.ord.media.codec.ccitt;

import java.io.OutputStream;

/** CCITT T.4 coder (TIFF compression 3), two-dimensional, without uncompressed mode or EOL alignment. */
public class Fax3Encoder extends HuffmanEncoder {
    public Fax3Encoder(OutputStream out, int width) {
        super(out, width);
    }

    @Override
    String compressionType() {
        return "CCITT T.4";
    }

    public boolean is2D() {
        return true;
    }

    public boolean isUncompressedMode() {
        return false;
    }

    public boolean isEOLBoundary() {
        return false;
    }
}
