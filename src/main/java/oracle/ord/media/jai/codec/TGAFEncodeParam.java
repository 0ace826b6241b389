package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/** Whether the TGAF encoder asks the external codec for run-length compression. */
public class TGAFEncodeParam implements ImageEncodeParam {

    private boolean compressed = false;

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
