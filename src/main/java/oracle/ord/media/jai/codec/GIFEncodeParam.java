/*
 * Holds encoder options for GIF output: a single interlacing flag, false by default. clone copies
 * it through Object.clone's field-by-field copy.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

public class
GIFEncodeParam implements ImageEncodeParam, Cloneable {
    private boolean interlaced = false;

    public GIFEncodeParam() {
        this.interlaced = false;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setInterlaced(boolean interlaced) {
        this.interlaced = interlaced;
    }

    public boolean isInterlaced() {
        return this.interlaced;
    }
}
