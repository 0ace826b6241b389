// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.Map;

/** Passes its source through: the same tile objects, and the source's properties where it has none of its own. */
public class NullOpImage extends PointOpImage {
    public NullOpImage(RenderedImage source, ImageLayout layout, Map config, int computeType) {
        super(source, layout, config, false);
    }

    public Raster computeTile(int tileX, int tileY) {
        return getSourceImage(0).getTile(tileX, tileY);
    }

    RenderedImage propertySource() {
        return getSourceImage(0);
    }
}
