// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

/** Image bounds, tiling and models, each with a flag saying whether it is set. */
public class ImageLayout implements Cloneable {
    public static final int MIN_X_MASK = 0x1;
    public static final int MIN_Y_MASK = 0x2;
    public static final int WIDTH_MASK = 0x4;
    public static final int HEIGHT_MASK = 0x8;
    public static final int TILE_GRID_X_OFFSET_MASK = 0x10;
    public static final int TILE_GRID_Y_OFFSET_MASK = 0x20;
    public static final int TILE_WIDTH_MASK = 0x40;
    public static final int TILE_HEIGHT_MASK = 0x80;
    public static final int SAMPLE_MODEL_MASK = 0x100;
    public static final int COLOR_MODEL_MASK = 0x200;

    /**
     * Apart from the image constructor, nothing in this stub sets these eight int fields or their
     * mask bits, because it has setters only for the sample and colour models, unlike JAI's
     * ImageLayout, which also has a setter for each bound and tile value.
     */
    private int minX, minY, width, height, tileGridXOffset, tileGridYOffset, tileWidth, tileHeight;
    private SampleModel sampleModel;
    private ColorModel colorModel;
    private int validMask;

    public ImageLayout() {
    }

    public ImageLayout(RenderedImage im) {
        minX = im.getMinX();
        minY = im.getMinY();
        width = im.getWidth();
        height = im.getHeight();
        tileGridXOffset = im.getTileGridXOffset();
        tileGridYOffset = im.getTileGridYOffset();
        tileWidth = im.getTileWidth();
        tileHeight = im.getTileHeight();
        sampleModel = im.getSampleModel();
        colorModel = im.getColorModel();
        validMask = 0x3ff;
    }

    public boolean isValid(int mask) {
        return (validMask & mask) == mask;
    }

    public ImageLayout setSampleModel(SampleModel sampleModel) {
        this.sampleModel = sampleModel;
        validMask |= SAMPLE_MODEL_MASK;
        return this;
    }

    public ImageLayout setColorModel(ColorModel colorModel) {
        this.colorModel = colorModel;
        validMask |= COLOR_MODEL_MASK;
        return this;
    }

    public int getMinX(RenderedImage fallback) {
        return isValid(MIN_X_MASK) || fallback == null ? minX : fallback.getMinX();
    }

    public int getMinY(RenderedImage fallback) {
        return isValid(MIN_Y_MASK) || fallback == null ? minY : fallback.getMinY();
    }

    public int getWidth(RenderedImage fallback) {
        return isValid(WIDTH_MASK) || fallback == null ? width : fallback.getWidth();
    }

    public int getHeight(RenderedImage fallback) {
        return isValid(HEIGHT_MASK) || fallback == null ? height : fallback.getHeight();
    }

    public int getTileGridXOffset(RenderedImage fallback) {
        return isValid(TILE_GRID_X_OFFSET_MASK) || fallback == null ? tileGridXOffset : fallback.getTileGridXOffset();
    }

    public int getTileGridYOffset(RenderedImage fallback) {
        return isValid(TILE_GRID_Y_OFFSET_MASK) || fallback == null ? tileGridYOffset : fallback.getTileGridYOffset();
    }

    public int getTileWidth(RenderedImage fallback) {
        return isValid(TILE_WIDTH_MASK) || fallback == null ? tileWidth : fallback.getTileWidth();
    }

    public int getTileHeight(RenderedImage fallback) {
        return isValid(TILE_HEIGHT_MASK) || fallback == null ? tileHeight : fallback.getTileHeight();
    }

    public SampleModel getSampleModel(RenderedImage fallback) {
        return isValid(SAMPLE_MODEL_MASK) || fallback == null ? sampleModel : fallback.getSampleModel();
    }

    public ColorModel getColorModel(RenderedImage fallback) {
        return isValid(COLOR_MODEL_MASK) || fallback == null ? colorModel : fallback.getColorModel();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
