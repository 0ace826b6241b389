/*
 * Builds a point operation in which band b of every destination pixel comes from source band
 * bandSelection[b] at the same position. layoutHelper runs before the object exists and produces a
 * layout whose pixel-interleaved sample model is sized for the selected bands. computeRect then
 * checks the selection against the source and wraps source and destination in RasterAccessors. It
 * dispatches on data type to one of three loops that differ only in array type. Properties are not
 * kept on this image: every property call goes to source 0, so reads and writes both act on the
 * source.
 */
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
 * An image that is a copy of the band selection from its source.
 *
 */
class CopyBandOpImage extends PointOpImage
{

  /**
    * band selection mapping
    */
  int[] bandSelection = null;
	
  /**
   * Static because it is called inside the super(...) argument list, before any instance field can
   * be used.
   */
  private static ImageLayout layoutHelper( ImageLayout layout,
      RenderedImage image, int[] bandSelection ) {
		SampleModel sampleModel = image.getSampleModel();
		ImageLayout newLayout = null;
		// Without a layout, the source's whole layout, color model included, is the starting
		// point. A given layout is cloned so setSampleModel below does not change the caller's
		// object.
		if(null == layout) {
			newLayout = new ImageLayout(image);
		} else {
			newLayout = (ImageLayout)layout.clone();
			//Use the source color model unless the layout provides one
			if(!layout.isValid(ImageLayout.COLOR_MODEL_MASK)) {
				newLayout.setColorModel(image.getColorModel());
			}
		}
    // The transfer type becomes the new sample model's data type, so the destination keeps the
    // source's sample type.
    int dataType = sampleModel.getTransferType();
		//Correct the input sample model so that it matches the result
		int origW = sampleModel.getWidth();
		int origH = sampleModel.getHeight();
		int newNumBands = bandSelection.length;
		// Pixel stride equals the band count and band offsets run 0..n-1, so the selected bands
		// are interleaved within each pixel. For example, a 100-wide source and selection {2, 0}
		// give two bands, pixel stride 2, scanline stride 2 * 100 = 200 and band offsets {0, 1}.
		int newLineStride = 	newNumBands*origW;
		int[] newBandOffsets = new int[bandSelection.length];
		for(int i=0;i<newBandOffsets.length;i++) newBandOffsets[i] = i;
		// The fourth argument is the pixel stride, here newNumBands.
		ComponentSampleModel newSM = new ComponentSampleModel(dataType,origW,origH,newNumBands,newLineStride,newBandOffsets);
		newLayout.setSampleModel(newSM);
		return newLayout;
	}
  
  /**
   * Constructor.
   *
   */
  public CopyBandOpImage(RenderedImage source,
			   int[] bandSelection,
                           ImageLayout layout,
                           RenderingHints hints,
      boolean cobbleSources ) {
        // The source is wrapped as a PlanarImage and snapshotted before being passed up, while
        // layoutHelper reads the unwrapped source.
        super(PlanarImage.wrapRenderedImage(source).createSnapshot(),
				layoutHelper(layout,source,bandSelection),
        hints,
        cobbleSources);

	// The array is kept by reference, and computeRect reads it for every tile.
	this.bandSelection = bandSelection;	
           
    }

  /**
   * Return false; tiles are not reported as unique.
   */
  @Override
public boolean computesUniqueTiles() { return false; }

   /**
    * Property lookups all go to source 0, so this image reports exactly the source's properties.
    */
   public String[] getPropertyNames() {
        return getSourceImage(0).getPropertyNames();
    }

    public String[] getPropertyNames(String prefix) {
        return getSourceImage(0).getPropertyNames(prefix);
    }

    public Class getPropertyClass(String name) {
        return getSourceImage(0).getPropertyClass(name);
    }

    @Override
	public Object getProperty(String name) {
        return getSourceImage(0).getProperty(name);
    }

    /**
     * Writes go to the source image, so setting a property here also changes what the source
     * reports to every other user.
     */
    public void setProperty(String name, Object value) {
        getSourceImage(0).setProperty(name, value);
    }

    /**
     * Removal likewise acts on the source.
     */
    public void removeProperty(String name) {
        getSourceImage(0).removeProperty(name);
    }

    /**
     * Copies the selected source bands to the destination tile.
     */
     @Override
	protected void computeRect(Raster[] sources,
                               WritableRaster dest,
                               Rectangle destRect) {
       
       // Make sure we can safely read from source
       int maxBandNum=-1;
       // Only the largest index is needed; it must be below the source band count because the
       // loops index source arrays by every entry.
       for(int zz=0; zz<this.bandSelection.length; zz++)
       {
         if ( this.bandSelection[zz] > maxBandNum )
         {
           maxBandNum = this.bandSelection[zz];
         }
       }

       // For example, with a two-band source, selection {2, 0} has maximum 2, which is not below
       // 2, so the tile fails with RuntimeImgException.
       if ( maxBandNum >= sources[0].getSampleModel().getNumBands() )
       {
         throw new RuntimeImgException(
           "Too few bands for specified band copy",
             ImgException.UNEXPECTED_CODE_CONDITION);
       }

        // Get source and destination formats
        RasterFormatTag[] formatTags = getFormatTags();
        // For a point operation the mapped source rectangle covers the same pixels as destRect.
        Rectangle adjustSourceRect = mapDestRect(destRect, 0);

        // Create RasterAccessors
        RasterAccessor src = new RasterAccessor(sources[0], adjustSourceRect,
                                                formatTags[0],
                                                getSourceImage(0).getColorModel());
        RasterAccessor dst = new RasterAccessor(dest, destRect,
                                                formatTags[1], getColorModel());

        // Switch according to the src and dst data type
        if (dst.isBinary()) {
            // For bilevel data the packed bytes are copied whole, without using bandSelection, and
            // the length copied is the destination array's.
            byte[] sourceData = src.getBinaryDataArray();
            byte[] destData = dst.getBinaryDataArray();
            System.arraycopy(sourceData, 0, destData, 0, destData.length);
            dst.copyBinaryDataToRaster();
        } else {
            switch (dst.getDataType()) {
            case DataBuffer.TYPE_BYTE:
                byteLoop(src, dst);
                break;
            // USHORT and SHORT share one loop because both are held in short arrays and the copy
            // does not interpret values.
            case DataBuffer.TYPE_USHORT:
	    case DataBuffer.TYPE_SHORT:
                shortLoop(src, dst);
                break;
            case DataBuffer.TYPE_INT:
                intLoop(src, dst);
                break;
            // Float and double data are not handled and fail with RuntimeImgException.
            default:
              throw new RuntimeImgException(
                              "Unhandled case ("+dst.getDataType()+") in CopyBandOp",
                              ImgException.UNEXPECTED_CODE_CONDITION);
            }
        
            // When the accessor worked on a temporary copy, the results must be clamped and
            // written back, or the destination raster would keep its old samples.
            if (dst.isDataCopy()) {
                dst.clampDataArrays();
                dst.copyDataToRaster();
            }
        }
    }

    /**
     * Inner loop for byte data.
     */
    private void byteLoop(RasterAccessor src, RasterAccessor dst) 
    {
        // Sizes come from the destination; the source accessor covers the same rectangle, so the
        // same counts drive both walks.
        int dwidth = dst.getWidth();
        int dheight = dst.getHeight();
        int dnumBands = dst.getNumBands();

        byte[][] dstData = dst.getByteDataArrays();
        
        int[] dstBandOffsets = dst.getBandOffsets();
        int dPixelStride = dst.getPixelStride();
        int dScanlineStride = dst.getScanlineStride();
        
        byte[][] srcData = src.getByteDataArrays();
        
        int[] srcBandOffsets = src.getBandOffsets();
        int sPixelStride = src.getPixelStride();
        int sScanlineStride = src.getScanlineStride();

        for (int b=0; b < dnumBands; b++) {
        
            // The source array and starting offset belong to the selected band, while the
            // destination uses band b directly.
            byte[] s = srcData[bandSelection[b]];
            byte[] d = dstData[b];

            int sLineOffset = srcBandOffsets[bandSelection[b]];
            int dLineOffset = dstBandOffsets[b];
            
            for (int h=0; h < dheight; h++) {
                int sPixelOffset = sLineOffset;
                // Line offsets advance by the scanline stride once per row, and pixel offsets by
                // the pixel stride once per column. For example, with destination pixel stride 2,
                // scanline stride 200 and band offset 1, the pixel at row 1, column 3 is written
                // at 1 + 200 + 3 * 2 = 207.
                sLineOffset += sScanlineStride;
                
                int dPixelOffset = dLineOffset;
                dLineOffset += dScanlineStride;
                
                for (int w=0; w < dwidth; w++) {
                    // Samples are copied unchanged, with no conversion or scaling.
                    d[dPixelOffset] = s[sPixelOffset];
                    sPixelOffset += sPixelStride;
                    dPixelOffset += dPixelStride;
                }
            }
        }
    }

    /**
     * Inner loop for short data.
     */
    private void shortLoop(RasterAccessor src, RasterAccessor dst) 
    {
        // Walks the rectangle exactly as byteLoop does, over short arrays serving both signed and
        // unsigned 16-bit data.
        int dwidth = dst.getWidth();
        int dheight = dst.getHeight();
        int dnumBands = dst.getNumBands();
        
        short[][] dstData = dst.getShortDataArrays();
        
        int[] dstBandOffsets = dst.getBandOffsets();
        int dPixelStride = dst.getPixelStride();
        int dScanlineStride = dst.getScanlineStride();

        short[][] srcData = src.getShortDataArrays();
        
        int[] srcBandOffsets = src.getBandOffsets();
        int sPixelStride = src.getPixelStride();
        int sScanlineStride = src.getScanlineStride();

        for (int b=0; b < dnumBands; b++) {
        
            short[] s = srcData[bandSelection[b]];
            short[] d = dstData[b];

            int sLineOffset = srcBandOffsets[bandSelection[b]];
            int dLineOffset = dstBandOffsets[b];
            
            for (int h=0; h < dheight; h++) {
                int sPixelOffset = sLineOffset;
                sLineOffset += sScanlineStride;
                
                int dPixelOffset = dLineOffset;
                dLineOffset += dScanlineStride;
                
                for (int w=0; w < dwidth; w++) {
                    d[dPixelOffset] = s[sPixelOffset];
                    sPixelOffset += sPixelStride;
                    dPixelOffset += dPixelStride;
                }
            }
        }
    }

    /**
     * Inner loop for int data.
     */
    private void intLoop(RasterAccessor src, RasterAccessor dst) 
    {
        // Walks the rectangle exactly as byteLoop does, over int arrays.
        int dwidth = dst.getWidth();
        int dheight = dst.getHeight();
        int dnumBands = dst.getNumBands();
        
        int[][] dstData = dst.getIntDataArrays();
        
        int[] dstBandOffsets = dst.getBandOffsets();
        int dPixelStride = dst.getPixelStride();
        int dScanlineStride = dst.getScanlineStride();

        int[][] srcData = src.getIntDataArrays();
        
        int[] srcBandOffsets = src.getBandOffsets();
        int sPixelStride = src.getPixelStride();
        int sScanlineStride = src.getScanlineStride();

        for (int b=0; b < dnumBands; b++) {
        
            // Any index at or above the source band count was rejected in computeRect before this
            // loop runs.
            int[] s = srcData[bandSelection[b]];
            int[] d = dstData[b];

            int sLineOffset = srcBandOffsets[bandSelection[b]];
            int dLineOffset = dstBandOffsets[b];
            
            for (int h=0; h < dheight; h++) {
                int sPixelOffset = sLineOffset;
                sLineOffset += sScanlineStride;
                
                int dPixelOffset = dLineOffset;
                dLineOffset += dScanlineStride;
                
                for (int w=0; w < dwidth; w++) {
                    d[dPixelOffset] = s[sPixelOffset];
                    sPixelOffset += sPixelStride;
                    dPixelOffset += dPixelStride;
                }
            }
        }
    }
}
