// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Map;
import java.util.Vector;

/** An image computed tile by tile from one source image. */
public abstract class OpImage extends PlanarImage {
    private final Vector<RenderedImage> sources = new Vector<>();
    private final boolean cobbleSources;

    /** Bounds, tiling and models come from the layout where it sets them, else from the source. */
    OpImage(RenderedImage source, ImageLayout layout, Map config, boolean cobbleSources) {
        PlanarImage src = wrapRenderedImage(source);
        sources.add(src);
        this.cobbleSources = cobbleSources;
        ImageLayout l = layout != null ? layout : new ImageLayout();
        minX = l.getMinX(src);
        minY = l.getMinY(src);
        width = l.getWidth(src);
        height = l.getHeight(src);
        tileGridXOffset = l.getTileGridXOffset(src);
        tileGridYOffset = l.getTileGridYOffset(src);
        tileWidth = l.getTileWidth(src);
        tileHeight = l.getTileHeight(src);
        SampleModel sm = l.getSampleModel(src);
        if (sm.getWidth() != tileWidth || sm.getHeight() != tileHeight) {
            sm = sm.createCompatibleSampleModel(tileWidth, tileHeight);
        }
        sampleModel = sm;
        ColorModel cm = l.getColorModel(src);
        colorModel = cm == null || cm.isCompatibleSampleModel(sm) ? cm : compatibleColorModel(cm, sm);
    }

    /** A component colour model over the sample model, keeping the old model's sample sizes where it has them. */
    private static ColorModel compatibleColorModel(ColorModel cm, SampleModel sm) {
        int bands = sm.getNumBands();
        int size = DataBuffer.getDataTypeSize(sm.getDataType());
        if (!(sm instanceof ComponentSampleModel) || bands > 4) return null;
        boolean alpha = bands == 2 || bands == 4;
        int[] bits = new int[bands];
        for (int b = 0; b < bands; b++) bits[b] = b < cm.getNumComponents() ? Math.min(cm.getComponentSize(b), size) : size;
        ColorSpace cs = cm.getColorSpace().getNumComponents() == bands - (alpha ? 1 : 0) ? cm.getColorSpace()
                : ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
        try {
            return new ComponentColorModel(cs, bits, alpha, alpha && cm.isAlphaPremultiplied(),
                    alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, sm.getDataType());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Vector<RenderedImage> getSources() {
        return new Vector<>(sources);
    }

    public PlanarImage getSourceImage(int index) {
        return (PlanarImage) sources.get(index);
    }

    /** Tiles are computed on each request; none are kept, so there is nothing to hand to a cache. */
    public void setTileCache(TileCache cache) {
    }

    public boolean computesUniqueTiles() {
        return true;
    }

    public abstract Rectangle mapDestRect(Rectangle destRect, int sourceIndex);

    public abstract Rectangle mapSourceRect(Rectangle sourceRect, int sourceIndex);

    public Raster getTile(int tileX, int tileY) {
        if (tileX < getMinTileX() || tileX >= getMinTileX() + getNumXTiles()
                || tileY < getMinTileY() || tileY >= getMinTileY() + getNumYTiles()) return null;
        return computeTile(tileX, tileY);
    }

    /** Makes the tile from the sample model and fills the part inside the image with computeRect. */
    public Raster computeTile(int tileX, int tileY) {
        WritableRaster dest = Raster.createWritableRaster(getSampleModel(), new Point(tileXToX(tileX), tileYToY(tileY)));
        Rectangle rect = dest.getBounds().intersection(getBounds());
        PlanarImage[] srcs = new PlanarImage[sources.size()];
        for (int i = 0; i < srcs.length; i++) srcs[i] = getSourceImage(i);
        if (cobbleSources) {
            Raster[] rasters = new Raster[srcs.length];
            for (int i = 0; i < srcs.length; i++) rasters[i] = srcs[i].getData(mapDestRect(rect, i));
            computeRect(rasters, dest, rect);
        } else {
            computeRect(srcs, dest, rect);
        }
        return dest;
    }

    protected void computeRect(Raster[] sources, WritableRaster dest, Rectangle destRect) {
        throw new UnsupportedOperationException(getClass().getName() + " computes no rectangles from rasters");
    }

    protected void computeRect(PlanarImage[] sources, WritableRaster dest, Rectangle destRect) {
        Raster[] rasters = new Raster[sources.length];
        for (int i = 0; i < sources.length; i++) rasters[i] = sources[i].getData(mapDestRect(destRect, i));
        computeRect(rasters, dest, destRect);
    }

    /** One tag per source, then the destination's: all present the largest data type among them. */
    protected RasterFormatTag[] getFormatTags() {
        SampleModel[] sms = new SampleModel[sources.size() + 1];
        for (int i = 0; i < sources.size(); i++) sms[i] = getSourceImage(i).getSampleModel();
        sms[sources.size()] = getSampleModel();
        int type = DataBuffer.TYPE_BYTE;
        for (SampleModel sm : sms) type = Math.max(type, sm.getDataType());
        RasterFormatTag[] tags = new RasterFormatTag[sms.length];
        for (int i = 0; i < sms.length; i++) {
            tags[i] = new RasterFormatTag(type, !(sms[i] instanceof ComponentSampleModel) || sms[i].getDataType() != type);
        }
        return tags;
    }
}
