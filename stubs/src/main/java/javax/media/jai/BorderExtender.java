// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

/** How pixels outside a source image are made up. */
public abstract class BorderExtender {
    public static final int BORDER_COPY = 1;

    public static BorderExtender createInstance(int extenderType) {
        if (extenderType == BORDER_COPY) return new BorderExtenderCopy();
        throw new IllegalArgumentException("unsupported border extender type " + extenderType);
    }
}
