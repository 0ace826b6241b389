// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * The samples of a rectangle of a raster as arrays of the tag's data type: the raster's own bank arrays when its
 * sample model is a component one of that type, else a pixel-interleaved copy.
 */
public class RasterAccessor {
    private final Raster raster;
    private final Rectangle rect;
    private final int dataType;
    private final boolean copied;
    private final int numBands;
    private final int[] bandOffsets;
    private final int pixelStride;
    private final int scanlineStride;
    private byte[][] byteData;
    private short[][] shortData;
    private int[][] intData;

    public RasterAccessor(Raster raster, Rectangle rect, RasterFormatTag tag, ColorModel cm) {
        this.raster = raster;
        this.rect = rect;
        dataType = tag.dataType;
        numBands = raster.getNumBands();
        bandOffsets = new int[numBands];
        copied = tag.copied || !(raster.getSampleModel() instanceof ComponentSampleModel)
                || raster.getSampleModel().getDataType() != dataType;
        // This stub serves no float or double data: a tag of either type leaves every band without
        // a data array on both paths, whereas JAI also provides float and double data arrays.
        if (!copied) {
            ComponentSampleModel csm = (ComponentSampleModel) raster.getSampleModel();
            DataBuffer db = raster.getDataBuffer();
            int x = rect.x - raster.getSampleModelTranslateX();
            int y = rect.y - raster.getSampleModelTranslateY();
            int[] banks = csm.getBankIndices();
            byteData = new byte[numBands][];
            shortData = new short[numBands][];
            intData = new int[numBands][];
            for (int b = 0; b < numBands; b++) {
                bandOffsets[b] = db.getOffsets()[banks[b]] + csm.getOffset(x, y, b);
                if (db instanceof DataBufferByte) byteData[b] = ((DataBufferByte) db).getData(banks[b]);
                else if (db instanceof DataBufferUShort) shortData[b] = ((DataBufferUShort) db).getData(banks[b]);
                else if (db instanceof DataBufferShort) shortData[b] = ((DataBufferShort) db).getData(banks[b]);
                else if (db instanceof DataBufferInt) intData[b] = ((DataBufferInt) db).getData(banks[b]);
            }
            pixelStride = csm.getPixelStride();
            scanlineStride = csm.getScanlineStride();
        } else {
            int[] pixels = raster.getPixels(rect.x, rect.y, rect.width, rect.height, (int[]) null);
            for (int b = 0; b < numBands; b++) bandOffsets[b] = b;
            pixelStride = numBands;
            scanlineStride = rect.width * numBands;
            if (dataType == DataBuffer.TYPE_BYTE) {
                byte[] a = new byte[pixels.length];
                for (int i = 0; i < a.length; i++) a[i] = (byte) pixels[i];
                byteData = fill(new byte[numBands][], a);
            } else if (dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT) {
                short[] a = new short[pixels.length];
                for (int i = 0; i < a.length; i++) a[i] = (short) pixels[i];
                shortData = fill(new short[numBands][], a);
            } else if (dataType == DataBuffer.TYPE_INT) {
                intData = fill(new int[numBands][], pixels);
            }
        }
    }

    private static <T> T[] fill(T[] bands, T array) {
        java.util.Arrays.fill(bands, array);
        return bands;
    }

    /** Packed bilevel data is never presented as such: every raster is accessed by samples. */
    public boolean isBinary() {
        return false;
    }

    public byte[] getBinaryDataArray() {
        throw new IllegalStateException("not a binary accessor");
    }

    public void copyBinaryDataToRaster() {
        throw new IllegalStateException("not a binary accessor");
    }

    public int getDataType() {
        return dataType;
    }

    public boolean isDataCopy() {
        return copied;
    }

    public int getWidth() {
        return rect.width;
    }

    public int getHeight() {
        return rect.height;
    }

    public int getNumBands() {
        return numBands;
    }

    public byte[][] getByteDataArrays() {
        return byteData;
    }

    public short[][] getShortDataArrays() {
        return shortData;
    }

    public int[][] getIntDataArrays() {
        return intData;
    }

    public int[] getBandOffsets() {
        return bandOffsets;
    }

    public int getPixelStride() {
        return pixelStride;
    }

    public int getScanlineStride() {
        return scanlineStride;
    }

    /** Limits copied samples to the range of the raster's own data type. */
    public void clampDataArrays() {
        int type = raster.getSampleModel().getDataType();
        if (!copied || type >= dataType || type > DataBuffer.TYPE_INT) return;
        int lo = type == DataBuffer.TYPE_SHORT ? Short.MIN_VALUE : 0;
        int hi = type == DataBuffer.TYPE_BYTE ? 0xff : type == DataBuffer.TYPE_USHORT ? 0xffff : Short.MAX_VALUE;
        if (intData != null) {
            int[] a = intData[0];
            for (int i = 0; i < a.length; i++) a[i] = Math.max(lo, Math.min(hi, a[i]));
        } else if (shortData != null) {
            short[] a = shortData[0];
            for (int i = 0; i < a.length; i++) {
                a[i] = (short) Math.max(lo, Math.min(hi, dataType == DataBuffer.TYPE_USHORT ? a[i] & 0xffff : a[i]));
            }
        }
    }

    /** Writes copied samples back into the raster. */
    public void copyDataToRaster() {
        if (!copied) return;
        int[] pixels;
        if (intData != null) {
            pixels = intData[0];
        } else {
            int n = rect.width * rect.height * numBands;
            pixels = new int[n];
            boolean unsigned = dataType != DataBuffer.TYPE_SHORT;
            for (int i = 0; i < n; i++) {
                pixels[i] = byteData != null ? byteData[0][i] & 0xff
                        : unsigned ? shortData[0][i] & 0xffff : shortData[0][i];
            }
        }
        ((WritableRaster) raster).setPixels(rect.x, rect.y, rect.width, rect.height, pixels);
    }
}
