package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;

/**
 * An ImageDecodeParam implementation for the GIF format.
 *
 */
public class GIFDecodeParam implements ImageDecodeParam, Cloneable {
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }	
}
