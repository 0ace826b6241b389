// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.util.Vector;

/**
 * The result of JAI.create: a named operation with its rendering, made at once; also the view that
 * PlanarImage.wrapRenderedImage gives. Layout and tiles are the rendering's, read on every call; properties set
 * here are kept here, others come from the rendering.
 */
public class RenderedOp extends PlanarImage {
    private final ParameterBlock parameters;
    private final RenderedImage rendering;

    RenderedOp(ParameterBlock parameters, RenderedImage rendering) {
        this.parameters = parameters;
        this.rendering = rendering;
    }

    RenderedImage propertySource() {
        return rendering;
    }

    public Raster getTile(int tileX, int tileY) {
        return rendering.getTile(tileX, tileY);
    }

    public int getMinX() {
        return rendering.getMinX();
    }

    public int getMinY() {
        return rendering.getMinY();
    }

    public int getWidth() {
        return rendering.getWidth();
    }

    public int getHeight() {
        return rendering.getHeight();
    }

    public int getTileGridXOffset() {
        return rendering.getTileGridXOffset();
    }

    public int getTileGridYOffset() {
        return rendering.getTileGridYOffset();
    }

    public int getTileWidth() {
        return rendering.getTileWidth();
    }

    public int getTileHeight() {
        return rendering.getTileHeight();
    }

    public SampleModel getSampleModel() {
        return rendering.getSampleModel();
    }

    public ColorModel getColorModel() {
        return rendering.getColorModel();
    }

    public Vector<RenderedImage> getSources() {
        Vector<RenderedImage> sources = new Vector<>();
        for (Object s : parameters.getSources()) if (s instanceof RenderedImage) sources.add((RenderedImage) s);
        return sources;
    }
}
