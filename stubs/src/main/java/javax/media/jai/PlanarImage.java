// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import com.sun.media.jai.codec.ImageCodec;

/** A RenderedImage whose layout lives in protected fields, read anew on every call. */
public abstract class PlanarImage implements RenderedImage {
    protected int minX;
    protected int minY;
    protected int width;
    protected int height;
    protected int tileGridXOffset;
    protected int tileGridYOffset;
    protected int tileWidth;
    protected int tileHeight;
    protected SampleModel sampleModel;
    protected ColorModel colorModel;

    private final Map<String, Object> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** Returns the image itself if it is a PlanarImage, else a view whose layout, tiles and properties are the image's. */
    public static PlanarImage wrapRenderedImage(RenderedImage im) {
        // JAI gives a RenderedImageAdapter here and throws IllegalArgumentException for a null
        // image, but this stub gives a RenderedOp view and wraps null without complaint, so the
        // failure only comes when the view is first read.
        return im instanceof PlanarImage ? (PlanarImage) im : new RenderedOp(new ParameterBlock(), im);
    }

    public PlanarImage createSnapshot() {
        return this;
    }

    /** The image whose properties show through where this one has none of the name; null if none. */
    RenderedImage propertySource() {
        return null;
    }

    public abstract Raster getTile(int tileX, int tileY);

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Rectangle getBounds() {
        return new Rectangle(getMinX(), getMinY(), getWidth(), getHeight());
    }

    public int getTileGridXOffset() {
        return tileGridXOffset;
    }

    public int getTileGridYOffset() {
        return tileGridYOffset;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public SampleModel getSampleModel() {
        return sampleModel;
    }

    public ColorModel getColorModel() {
        return colorModel;
    }

    private int xToTileX(int x) {
        return Math.floorDiv(x - getTileGridXOffset(), getTileWidth());
    }

    private int yToTileY(int y) {
        return Math.floorDiv(y - getTileGridYOffset(), getTileHeight());
    }

    public int tileXToX(int tx) {
        return tx * getTileWidth() + getTileGridXOffset();
    }

    public int tileYToY(int ty) {
        return ty * getTileHeight() + getTileGridYOffset();
    }

    public int getMinTileX() {
        return xToTileX(getMinX());
    }

    public int getMinTileY() {
        return yToTileY(getMinY());
    }

    public int getNumXTiles() {
        return xToTileX(getMinX() + getWidth() - 1) - getMinTileX() + 1;
    }

    public int getNumYTiles() {
        return yToTileY(getMinY() + getHeight() - 1) - getMinTileY() + 1;
    }

    public Vector<RenderedImage> getSources() {
        return null;
    }

    public PlanarImage getSourceImage(int index) {
        // This stub throws for every index, even on a RenderedOp whose getSources lists images,
        // whereas JAI returns the source at any index below the number of sources.
        throw new ArrayIndexOutOfBoundsException(index);
    }

    public Raster getData() {
        return getData(getBounds());
    }

    public Raster getData(Rectangle rect) {
        SampleModel sm = getSampleModel().createCompatibleSampleModel(rect.width, rect.height);
        return copyData(Raster.createWritableRaster(sm, new Point(rect.x, rect.y)));
    }

    /** Copies the image's pixels that fall inside the raster; a null raster gets the whole image. */
    public WritableRaster copyData(WritableRaster raster) {
        if (raster == null) {
            raster = Raster.createWritableRaster(getSampleModel().createCompatibleSampleModel(getWidth(), getHeight()),
                    new Point(getMinX(), getMinY()));
        }
        Rectangle area = raster.getBounds().intersection(getBounds());
        if (area.isEmpty()) return raster;
        for (int ty = yToTileY(area.y); ty <= yToTileY(area.y + area.height - 1); ty++) {
            for (int tx = xToTileX(area.x); tx <= xToTileX(area.x + area.width - 1); tx++) {
                Raster tile = getTile(tx, ty);
                Rectangle r = tile.getBounds().intersection(area);
                if (!r.isEmpty()) raster.setRect(tile.createChild(r.x, r.y, r.width, r.height, r.x, r.y, null));
            }
        }
        return raster;
    }

    public BufferedImage getAsBufferedImage() {
        ColorModel cm = getColorModel() != null ? getColorModel() : ImageCodec.createComponentColorModel(getSampleModel());
        WritableRaster r = copyData(null).createWritableTranslatedChild(0, 0);
        return new BufferedImage(cm, r, cm.isAlphaPremultiplied(), null);
    }

    /** Nothing is held beyond what the garbage collector frees. */
    public void dispose() {
    }

    public String[] getPropertyNames() {
        Set<String> names = new LinkedHashSet<>(properties.keySet());
        RenderedImage src = propertySource();
        String[] more = src == null ? null : src.getPropertyNames();
        if (more != null) {
            for (String n : more) if (!properties.containsKey(n)) names.add(n);
        }
        return names.isEmpty() ? null : names.toArray(new String[0]);
    }

    public String[] getPropertyNames(String prefix) {
        String[] all = getPropertyNames();
        if (all == null) return null;
        Vector<String> names = new Vector<>();
        for (String n : all) if (n.regionMatches(true, 0, prefix, 0, prefix.length())) names.add(n);
        return names.isEmpty() ? null : names.toArray(new String[0]);
    }

    public Class getPropertyClass(String name) {
        Object value = getProperty(name);
        return value == Image.UndefinedProperty ? null : value.getClass();
    }

    public Object getProperty(String name) {
        Object value = properties.get(name);
        if (value != null) return value;
        RenderedImage src = propertySource();
        value = src == null ? null : src.getProperty(name);
        return value == null ? Image.UndefinedProperty : value;
    }

    public void setProperty(String name, Object value) {
        if (name == null) throw new IllegalArgumentException("property name is null");
        // This stub silently drops a null value, while JAI throws IllegalArgumentException for a
        // null value just as it does for a null name.
        if (value != null) properties.put(name, value);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }
}
