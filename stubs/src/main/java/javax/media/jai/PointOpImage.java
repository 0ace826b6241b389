// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.util.Map;

/** An operation whose destination pixel depends on the source pixel at the same place. */
public abstract class PointOpImage extends OpImage {
    public PointOpImage(RenderedImage source, ImageLayout layout, Map config, boolean cobbleSources) {
        super(source, layout, config, cobbleSources);
    }

    public Rectangle mapDestRect(Rectangle destRect, int sourceIndex) {
        return destRect.intersection(getSourceImage(sourceIndex).getBounds());
    }

    public Rectangle mapSourceRect(Rectangle sourceRect, int sourceIndex) {
        return sourceRect.intersection(getBounds());
    }
}
