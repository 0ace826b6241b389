package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/** PICT compression (packbits or JPEG) and the JPEG quality passed on verbatim (may be null). */
public class PICTEncodeParam implements ImageEncodeParam {

    public static final int COMPRESSION_PACKBITS = 1;
    public static final int COMPRESSION_JPEG = 2;

    private int compression = COMPRESSION_PACKBITS;
    private String compressionQuality = null;

    public int getCompression() {
        return compression;
    }

    public void setCompression(int compression) {
        this.compression = compression;
    }

    public String getCompressionQuality() {
        return compressionQuality;
    }

    public void setCompressionQuality(String compressionQuality) {
        this.compressionQuality = compressionQuality;
    }
}
