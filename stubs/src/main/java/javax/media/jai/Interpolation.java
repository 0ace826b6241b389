// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

/** A resampling rule. */
public abstract class Interpolation {
    public static final int INTERP_BILINEAR = 1;

    public static Interpolation getInstance(int type) {
        if (type == INTERP_BILINEAR) return new InterpolationBilinear();
        throw new IllegalArgumentException("unsupported interpolation type " + type);
    }
}
