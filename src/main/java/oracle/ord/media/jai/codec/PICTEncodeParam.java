package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/** PICT compression (1 packbits, 2 JPEG) and the JPEG quality passed on verbatim (may be null). */
public class PICTEncodeParam implements ImageEncodeParam {

    private int compression = 1;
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
