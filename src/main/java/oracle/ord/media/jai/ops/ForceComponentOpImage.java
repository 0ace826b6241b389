package oracle.ord.media.jai.ops;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import javax.media.jai.ImageLayout;
import javax.media.jai.PlanarImage;
import javax.media.jai.PointOpImage;
import javax.media.jai.RasterAccessor;
import javax.media.jai.RasterFormatTag;

import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.RuntimeImgException;

/**
 * Presents a snapshot of the source image with a ComponentSampleModel
 * of the same transfer type, whose bands are interleaved in order with
 * a pixel stride equal to the number of bands. Sample values are copied
 * 1:1 from the source.
 */
class ForceComponentOpImage
    extends PointOpImage
{

    // ------------------
    // Constructor(s)
    // ------------------
    private static ImageLayout
        layoutHelper(ImageLayout layout, RenderedImage image) {
        ImageLayout il;
        SampleModel sampleModel = image.getSampleModel();
        if(null == layout)
            il = new ImageLayout(image);
        else {
            il = (ImageLayout)layout.clone();

            if(!layout.isValid(ImageLayout.COLOR_MODEL_MASK))
                il.setColorModel(image.getColorModel());
        }
        int type = sampleModel.getTransferType();
        int w = sampleModel.getWidth();
        int h = sampleModel.getHeight();
        int numBands = sampleModel.getNumBands();
        int pixelStride = numBands;
        int scanlineStride = numBands * w;
        int[] bandOffset = new int[numBands];
        for (int i = 0; i < numBands; i++)
            bandOffset[i] = i;
        SampleModel ism =
            new ComponentSampleModel(type, w, h, pixelStride, scanlineStride,
                                     bandOffset);
        il.setSampleModel(ism);
        return il;
    }

    public
        ForceComponentOpImage( RenderedImage image,  ImageLayout layout,
                               RenderingHints hints, boolean recycle) {

        super( PlanarImage.wrapRenderedImage(image).createSnapshot(),
               layoutHelper(layout, image),
               hints, recycle);
    }

    public boolean computesUniqueTiles() {return false;}
    public String[] getPropertyNames() {
        return getSourceImage(0).getPropertyNames();
    }

    public String[] getPropertyNames(String prefix) {
        return getSourceImage(0).getPropertyNames(prefix);
    }

    public Class getPropertyClass(String name) {
        return getSourceImage(0).getPropertyClass(name);
    }

    public Object getProperty(String name) {
        return getSourceImage(0).getProperty(name);
    }

    public void setProperty(String name, Object value) {
        getSourceImage(0).setProperty(name, value);
    }

    public void removeProperty(String name) {
        getSourceImage(0).removeProperty(name);
    }

    // -------------------------
    // computeRect()
    // --------------------------
    /**
     * Copies the source samples into the destination layout. Binary
     * (packed bit) data is copied as raw bytes; byte, short and int data
     * is copied sample by sample, band by band.
     */
    protected void
        computeRect( Raster[] sources, WritableRaster dest, Rectangle destRect) {

        // Retrieve format tags and image properties
        RasterFormatTag[] formatTags = getFormatTags();

        // source rectangle corresponding to the destination rectangle
        Rectangle srcRect = mapDestRect(destRect, 0);

        RasterAccessor srcNative =
            new RasterAccessor(sources[0], srcRect,
                               formatTags[0], getSourceImage(0).getColorModel());
        RasterAccessor destNative =
            new RasterAccessor(dest, destRect, formatTags[1], getColorModel());

        // binary data: copy the packed bytes 1:1
        if(destNative.isBinary()) {
            byte[] srcBytes = srcNative.getBinaryDataArray();
            byte[] destBytes = destNative.getBinaryDataArray();

            System.arraycopy(srcBytes, 0, destBytes, 0, destBytes.length);

            destNative.copyBinaryDataToRaster();
        }

        // copy 1:1 over each sample value into the destination layout
        else {

            switch (destNative.getDataType()) {
            case DataBuffer.TYPE_BYTE:
                byteLoop(srcNative, destNative);
                break;

            case DataBuffer.TYPE_USHORT:
            case DataBuffer.TYPE_SHORT:
                shortLoop(srcNative, destNative);
                break;

            case DataBuffer.TYPE_INT:
                intLoop(srcNative, destNative);
                break;

            default:
                throw new
                    RuntimeImgException("Unhandled case (" +
                                        destNative.getDataType() +
                                        ") in ForceComponentOp",
                                        ImgException.UNEXPECTED_CODE_CONDITION);
            }

            if(destNative.isDataCopy()) {
                destNative.clampDataArrays();
                destNative.copyDataToRaster();
            }
        }
    }

    // -------------------
    // private, helpers
    // -------------------

    /**
     * just a 1:1 copy of each source sample to the same
     * sample in the destination layout.
     */
    private void
        byteLoop(RasterAccessor src, RasterAccessor dst) {

        int width = dst.getWidth();
        int height = dst.getHeight();
        int bands = dst.getNumBands();

        // dst fields
        byte[][] bdata = dst.getByteDataArrays();
        int[] dstBandOffsets = dst.getBandOffsets();
        int bpixelStride = dst.getPixelStride();
        int bscanlineStride = dst.getScanlineStride();

        // src fields
        byte[][] sdata = src.getByteDataArrays();
        int[] srcBandOffsets = src.getBandOffsets();
        int spixelStride = src.getPixelStride();
        int sscanlineStride = src.getScanlineStride();

      for (int b = 0; b < bands; b++) {
        byte[] d = bdata[b];
        byte[] s = sdata[b];
        int linestrides = srcBandOffsets[b];
        int linestrided = dstBandOffsets[b];

        // copy loop
        for (int h = 0; h < height; h++) {
          int pixelstrides = linestrides;
          int pixelstrided = linestrided;
          for (int w = 0; w < width; w++) {

              // copy a byte
              d[pixelstrided] = s[pixelstrides];

              // stride to next pixel sample value
              pixelstrides += spixelStride;
              pixelstrided += bpixelStride;
          }
            // advance to next scan line with stride
            linestrides += sscanlineStride;
            linestrided += bscanlineStride;
        }
      }
    }

    private void
        shortLoop(RasterAccessor src, RasterAccessor dst) {

        int width = dst.getWidth();
        int height = dst.getHeight();
        int bands = dst.getNumBands();

        // dst fields
        short[][] bdata = dst.getShortDataArrays();
        int[] dstBandOffsets = dst.getBandOffsets();
        int bpixelStride = dst.getPixelStride();
        int bscanlineStride = dst.getScanlineStride();

        // src fields
        short[][] sdata = src.getShortDataArrays();
        int[] srcBandOffsets = src.getBandOffsets();
        int spixelStride = src.getPixelStride();
        int sscanlineStride = src.getScanlineStride();

      for (int b = 0; b < bands; b++) {
        short[] d = bdata[b];
        short[] s = sdata[b];
        int linestrides = srcBandOffsets[b];
        int linestrided = dstBandOffsets[b];

        // copy loop
        for (int h = 0; h < height; h++) {
          int pixelstrides = linestrides;
          int pixelstrided = linestrided;
          for (int w = 0; w < width; w++) {

              // copy a sample
              d[pixelstrided] = s[pixelstrides];

              // stride to next pixel sample value
              pixelstrides += spixelStride;
              pixelstrided += bpixelStride;
          }
            // advance to next scan line with stride
            linestrides += sscanlineStride;
            linestrided += bscanlineStride;
        }
      }
    }

    private void
        intLoop(RasterAccessor src, RasterAccessor dst) {

        int width = dst.getWidth();
        int height = dst.getHeight();
        int bands = dst.getNumBands();

        // dst fields
        int[][] bdata = dst.getIntDataArrays();
        int[] dstBandOffsets = dst.getBandOffsets();
        int bpixelStride = dst.getPixelStride();
        int bscanlineStride = dst.getScanlineStride();

        // src fields
        int[][] sdata = src.getIntDataArrays();
        int[] srcBandOffsets = src.getBandOffsets();
        int spixelStride = src.getPixelStride();
        int sscanlineStride = src.getScanlineStride();

      for (int b = 0; b < bands; b++) {
        int[] d = bdata[b];
        int[] s = sdata[b];
        int linestrides = srcBandOffsets[b];
        int linestrided = dstBandOffsets[b];

        // copy loop
        for (int h = 0; h < height; h++) {
          int pixelstrides = linestrides;
          int pixelstrided = linestrided;
          for (int w = 0; w < width; w++) {

              // copy a sample
              d[pixelstrided] = s[pixelstrides];

              // stride to next pixel sample value
              pixelstrides += spixelStride;
              pixelstrided += bpixelStride;
          }
            // advance to next scan line with stride
            linestrides += sscanlineStride;
            linestrided += bscanlineStride;
        }
      }
    }
}
