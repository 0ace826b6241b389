// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.util.Map;

/** An operation whose destination pixel depends on a source neighbourhood padded by the given margins. */
public abstract class AreaOpImage extends OpImage {
    private final int leftPadding;
    private final int rightPadding;
    private final int topPadding;
    private final int bottomPadding;

    public AreaOpImage(RenderedImage source, ImageLayout layout, Map config, boolean cobbleSources,
            BorderExtender extender, int leftPadding, int rightPadding, int topPadding, int bottomPadding) {
        super(source, layout, config, cobbleSources);
        this.leftPadding = leftPadding;
        this.rightPadding = rightPadding;
        this.topPadding = topPadding;
        this.bottomPadding = bottomPadding;
    }

    public Rectangle mapDestRect(Rectangle destRect, int sourceIndex) {
        Rectangle r = new Rectangle(destRect.x - leftPadding, destRect.y - topPadding,
                destRect.width + leftPadding + rightPadding, destRect.height + topPadding + bottomPadding);
        return r.intersection(getSourceImage(sourceIndex).getBounds());
    }

    public Rectangle mapSourceRect(Rectangle sourceRect, int sourceIndex) {
        Rectangle r = new Rectangle(sourceRect.x + leftPadding, sourceRect.y + topPadding,
                sourceRect.width - leftPadding - rightPadding, sourceRect.height - topPadding - bottomPadding);
        return r.intersection(getBounds());
    }
}
