package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/** Which PNM file to write: 1 = PBM, 2 = PGM, 3 = PPM, 0 = as the image is (always the raw variant). */
public class PNMEncodeParam implements ImageEncodeParam {

    private int variant;

    public PNMEncodeParam(int variant) {
        this.variant = variant;
    }

    public void setVariant(int variant) {
        this.variant = variant;
    }

    public int getVariant() {
        return variant;
    }
}
