/*
 * Implements the SetLayout operation as a pass-through image that declares a new layout, color
 * model or sample model but serves the source's tiles and properties unchanged. The constructor
 * first merges the requested layout in layoutHelper, then passes it to PointOpImage together with
 * a snapshot of the source. No pixel conversion happens anywhere, so the chosen models must
 * describe the source's existing raster data.
 */
package oracle.ord.media.jai.ops;

import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

import javax.media.jai.ImageLayout;
import javax.media.jai.PlanarImage;
import javax.media.jai.PointOpImage;

class SetLayoutOpImage extends PointOpImage {
    /**
     * Precedence is explicit model argument, then hint layout, then source. For example, take a
     * hint with no sample model, a non-null colorModel and a null sampleModel: the result keeps
     * the hint's other settings, uses colorModel, and takes the source's sample model.
     */
    private static ImageLayout layoutHelper(ImageLayout imageLayout, ColorModel colorModel, SampleModel sampleModel, RenderedImage renderedImage) {
        ImageLayout newLayout = null;
        if (null == imageLayout) {
            newLayout = new ImageLayout(renderedImage);
            if (null != colorModel) {
                newLayout.setColorModel(colorModel);
            }

            if (null != sampleModel) {
                newLayout.setSampleModel(sampleModel);
            }
        } else {
            // The hint is cloned so that filling in models does not modify the ImageLayout held in
            // the caller's rendering hints.
            newLayout = (ImageLayout) imageLayout.clone();
            // given models come first
            if (null != colorModel) {
                newLayout.setColorModel(colorModel);
            } else if (!imageLayout.isValid(ImageLayout.COLOR_MODEL_MASK)) {
                newLayout.setColorModel(renderedImage.getColorModel());
            }

            if (null != sampleModel) {
                newLayout.setSampleModel(sampleModel);
            } else if (!imageLayout.isValid(ImageLayout.SAMPLE_MODEL_MASK)) {
                newLayout.setSampleModel(renderedImage.getSampleModel());
            }
        }

        return newLayout;
    }

    public SetLayoutOpImage(RenderedImage source, ImageLayout imageLayout, ColorModel colorModel, SampleModel sampleModel, RenderingHints renderHints, boolean cobbleSources) {
        super(PlanarImage.wrapRenderedImage(source).createSnapshot(), layoutHelper(imageLayout, colorModel, sampleModel, source), renderHints, cobbleSources);
    }

    public Raster computeTile(int tileX, int tileY) {
        // Tiles are the source's own rasters, returned as they are, so the new layout must match
        // their structure.
        return this.getSourceImage(0).getTile(tileX, tileY);
    }

    public boolean computesUniqueTiles() {
        // Returns false because the rasters handed out are shared with the source rather than
        // computed fresh for this image.
        return false;
    }

    public String[] getPropertyNames() {
        return this.getSourceImage(0).getPropertyNames();
    }

    public String[] getPropertyNames(String prefix) {
        return this.getSourceImage(0).getPropertyNames(prefix);
    }

    public Class getPropertyClass(String name) {
        return this.getSourceImage(0).getPropertyClass(name);
    }

    public Object getProperty(String name) {
        return this.getSourceImage(0).getProperty(name);
    }

    /**
     * Writes go to the source image, so anything else using that source sees the change as well.
     */
    public void setProperty(String name, Object value) {
        this.getSourceImage(0).setProperty(name, value);
    }

    public void removeProperty(String name) {
        this.getSourceImage(0).removeProperty(name);
    }
}
