// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

/** A store of computed tiles. */
public interface TileCache {
    void flush();
}
