// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

/** Extends an image by repeating its edge pixels. */
public final class BorderExtenderCopy extends BorderExtender {
    BorderExtenderCopy() {
    }
}
