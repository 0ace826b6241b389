// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

/** How a RasterAccessor presents a raster: the computation data type, and whether the samples are copied. */
public final class RasterFormatTag {
    final int dataType;
    final boolean copied;

    RasterFormatTag(int dataType, boolean copied) {
        this.dataType = dataType;
        this.copied = copied;
    }
}
