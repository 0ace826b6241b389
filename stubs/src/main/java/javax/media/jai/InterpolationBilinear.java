// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

/** Bilinear resampling from the 2x2 neighbourhood. */
public final class InterpolationBilinear extends Interpolation {
    InterpolationBilinear() {
    }
}
