// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

/** A resampling rule. */
public abstract class Interpolation {
    public static final int INTERP_NEAREST = 0;
    public static final int INTERP_BILINEAR = 1;
    public static final int INTERP_BICUBIC = 2;
    public static final int INTERP_BICUBIC_2 = 3;

    public static Interpolation getInstance(int type) {
        if (type == INTERP_BILINEAR) return new InterpolationBilinear();
        throw new IllegalArgumentException("unsupported interpolation type " + type);
    }
}
