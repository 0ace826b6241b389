// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/** Raster and model factories over java.awt.image. */
public class RasterFactory {
    private RasterFactory() {
    }

    public static SampleModel createPixelInterleavedSampleModel(int dataType, int width, int height, int numBands) {
        int[] offsets = new int[numBands];
        for (int i = 0; i < numBands; i++) offsets[i] = i;
        return new PixelInterleavedSampleModel(dataType, width, height, numBands, width * numBands, offsets);
    }

    public static SampleModel createBandedSampleModel(int dataType, int width, int height, int numBands) {
        return new BandedSampleModel(dataType, width, height, numBands);
    }

    public static WritableRaster createWritableRaster(SampleModel sm, Point location) {
        return Raster.createWritableRaster(sm, location);
    }

    public static WritableRaster createWritableRaster(SampleModel sm, DataBuffer db, Point location) {
        return Raster.createWritableRaster(sm, db, location);
    }

    public static WritableRaster createBandedRaster(int dataType, int width, int height, int bands, Point location) {
        return Raster.createBandedRaster(dataType, width, height, bands, location);
    }

    public static WritableRaster createInterleavedRaster(DataBuffer db, int width, int height, int scanlineStride,
            int pixelStride, int[] bandOffsets, Point location) {
        return Raster.createInterleavedRaster(db, width, height, scanlineStride, pixelStride, bandOffsets, location);
    }

    public static ComponentColorModel createComponentColorModel(int dataType, ColorSpace colorSpace, boolean useAlpha,
            boolean premultiplied, int transparency) {
        return new ComponentColorModel(colorSpace, useAlpha, premultiplied, transparency, dataType);
    }
}
