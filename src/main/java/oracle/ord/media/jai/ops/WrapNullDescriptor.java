/*
 * Registers a parameterless, one-source "WrapNull" operation that places an image behind a
 * NullOpImage. Its create method reads the optional layout hint and wraps the source with it. For
 * TIFF sources it also attaches the default JAI instance's tile cache, so their tiles can be
 * cached.
 */
package oracle.ord.media.jai.ops;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.NullOpImage;
import javax.media.jai.OperationDescriptorImpl;

import oracle.ord.media.jai.codec.TIFFImage;

public class WrapNullDescriptor extends OperationDescriptorImpl implements RenderedImageFactory {
    private static final String[][] resources = {{"GlobalName", "WrapNull"}, {"LocalName", "WrapNull"}, {"Vendor", "media.example"}, {"Description", "An operation that wraps an image in a NullOpImage"}, {"DocURL", "http://www.media.example"}, {"Version", "1.0"}};

    public WrapNullDescriptor() {
        super(resources, new String[]{"rendered"}, 1, null, null, null, null);
    }

    public RenderedImage create(ParameterBlock paramBlock, RenderingHints renderHints) {
        // A missing hint gives a null layout, so the wrapper keeps the source's layout.
        ImageLayout imageLayout = renderHints.containsKey(JAI.KEY_IMAGE_LAYOUT) ? (ImageLayout) renderHints.get(JAI.KEY_IMAGE_LAYOUT) : null;
        RenderedImage renderedImage = (RenderedImage) paramBlock.getSource(0);
        NullOpImage nullOpImage = new NullOpImage(renderedImage, imageLayout, null, 2);
        // Only TIFF sources get the default instance's cache here; other sources are returned
        // without a cache being set by this method.
        if (renderedImage instanceof TIFFImage) {
            nullOpImage.setTileCache(JAI.getDefaultInstance().getTileCache());
        }

        return nullOpImage;
    }
}
