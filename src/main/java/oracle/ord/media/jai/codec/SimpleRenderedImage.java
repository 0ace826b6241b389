/*
 * Subclasses fill in the protected fields and return tiles. This class answers every layout query
 * from those fields, with a tile grid whose origin is minX, minY and whose first tile index is 0.
 * Whole-area or region data is built by copying the overlapping part of each tile into a new
 * raster. Properties live in a hashtable under lower-cased keys.
 */
package oracle.ord.media.jai.codec;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the codecs' decoded images: subclasses set the protected layout fields and supply
 * getTile; whole-area data is assembled from the tiles. Property names are case-insensitive.
 */
public abstract class SimpleRenderedImage implements RenderedImage {
    /**
     * minX and minY also serve as the tile grid offsets, so tile tx, ty starts at minX + tx *
     * tileWidth.
     */
    protected int minX;
    protected int minY;
    protected int width;
    protected int height;
    protected int tileWidth;
    protected int tileHeight;
    protected SampleModel sampleModel;
    protected ColorModel colorModel;
    /**
     * Keys are stored lower-cased, and only by setProperty.
     */
    protected Hashtable<String, Object> properties = new Hashtable<>();

    public void setProperty(String name, Object value) {
        // A null value is dropped, so an earlier value under the same name stays.
        if (value != null)
            properties.put(name.toLowerCase(), value);
    }

    @Override
    public Object getProperty(String name) {
        Object value = properties.get(name.toLowerCase());
        // An absent name gives Image.UndefinedProperty rather than null.
        return value == null ? Image.UndefinedProperty : value;
    }

    @Override
    public String[] getPropertyNames() {
        // Null when there are no properties. The names come back lower-cased.
        return properties.isEmpty() ? null : properties.keySet().toArray(new String[0]);
    }

    @Override
    public Vector<RenderedImage> getSources() {
        return null;
    }

    @Override
    public ColorModel getColorModel() {
        return colorModel;
    }

    @Override
    public SampleModel getSampleModel() {
        return sampleModel;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getMinX() {
        return minX;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getTileWidth() {
        return tileWidth;
    }

    @Override
    public int getTileHeight() {
        return tileHeight;
    }

    @Override
    public int getTileGridXOffset() {
        return minX;
    }

    @Override
    public int getTileGridYOffset() {
        return minY;
    }

    @Override
    public int getMinTileX() {
        return 0;
    }

    @Override
    public int getMinTileY() {
        return 0;
    }

    @Override
    public int getNumXTiles() {
        // This is a ceiling division. For example, width 100 with tileWidth 64 gives (100 + 63) /
        // 64 = 2 tiles. A tileWidth of zero would divide by zero.
        return (width + tileWidth - 1) / tileWidth;
    }

    @Override
    public int getNumYTiles() {
        return (height + tileHeight - 1) / tileHeight;
    }

    @Override
    public Raster getData() {
        return getData(new Rectangle(minX, minY, width, height));
    }

    @Override
    public Raster getData(Rectangle rect) {
        // The new raster has the rectangle's size and is placed at its location, so its
        // coordinates match the image's.
        SampleModel sm = sampleModel.createCompatibleSampleModel(rect.width, rect.height);
        return copyData(Raster.createWritableRaster(sm, rect.getLocation()));
    }

    @Override
    public WritableRaster copyData(WritableRaster raster) {
        // A null target gets a fresh raster covering the whole image.
        if (raster == null)
            return (WritableRaster) getData();
        Rectangle bounds = raster.getBounds();
        for (int ty = 0; ty < getNumYTiles(); ty++)
            for (int tx = 0; tx < getNumXTiles(); tx++) {
                // The tile's rectangle comes from the grid, so tiles that cannot overlap the
                // target are never fetched.
                if (!bounds.intersects(minX + tx * tileWidth, minY + ty * tileHeight, tileWidth, tileHeight))
                    continue;
                Raster tile = getTile(tx, ty);
                // copy through a child of the common area: WritableRaster.setRect mis-clips some rasters
                Rectangle r = bounds.intersection(tile.getBounds());
                // The child keeps the tile's own coordinates for the common area, so setRect
                // copies it to the same place in the target.
                if (!r.isEmpty())
                    raster.setRect(tile.createChild(r.x, r.y, r.width, r.height, r.x, r.y, null));
            }
        return raster;
    }
}
