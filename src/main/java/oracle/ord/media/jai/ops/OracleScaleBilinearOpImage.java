package oracle.ord.media.jai.ops;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

import javax.media.jai.AreaOpImage;
import javax.media.jai.BorderExtender;
import javax.media.jai.ImageLayout;
import javax.media.jai.PlanarImage;

/**
 * bilinear implemented scaling via native code. see native
 * code for details.
 */

public class OracleScaleBilinearOpImage
    extends AreaOpImage
{
    // --------------
    // Constructors
    // --------------

    /**
     * precondition : xfactor/yfactor are at least 1/256.
     */
    public OracleScaleBilinearOpImage(RenderedImage src, 
                                      float xfactor, float yfactor,
                                      RenderingHints r)
    {
        super(src,
              new ImageLayout(src),
              r,
              false,  // sources are not cobbled
              BorderExtender.createInstance(1),  // border extension is not used by the native scale
              1, 1,  // any old lefts/rights
              1, 1); // any old tops/bottoms
         
        /** 
         * Don't use this OracleScale implementation against source images that are 
         * striped, scaling a tiled source not supported yet.
         */
        if (src.getNumXTiles() > 1 || src.getNumYTiles() > 1) { 
            throw new IllegalArgumentException("can't handle multitile source images at the present.");
        }
        
        /**
         * The source tile is read by absolute index (0,0), so don't allow images
         * with origins other than (0,0) to be scaled. 
         */
        if (src.getMinX() != 0 || src.getMinY() != 0) {
            throw new IllegalArgumentException("only images with origin (0,0) handled.");

        }
        
        // validate the factors; the native code takes them in fixed point, where they must not be zero
        if (xfactor * MVAL < 1.0F){
            throw new IllegalArgumentException("factorX must be at least 1/" + MVAL);
        }
        if (yfactor * MVAL < 1.0F){
            throw new IllegalArgumentException("factorY must be at least 1/" + MVAL);
        }
        m_scaleFactorX = xfactor;
        m_scaleFactorY = yfactor;

        width  = (int)Math.ceil(src.getWidth()*m_scaleFactorX - 0.5F);
        height = (int)Math.ceil(src.getHeight()*m_scaleFactorY - 0.5F);
        tileWidth = width;
        tileHeight = height;
        sampleModel = src.getSampleModel().createCompatibleSampleModel(width, height);
        colorModel = src.getColorModel();
    }

    public boolean 
        computesUniqueTiles() 
    {
        return true;
    }

    /////////////////////////
    // computeRect START
    //    

    /** 
     * The whole image is a single tile, computed on the first request
     * and kept afterwards.
     */
    WritableRaster theTile = null;
    public Raster
        getTile(int tileX, int tileY) 
    {
        // there is only one tile 
        if (tileX != 0 || tileY != 0) {
            throw new RuntimeException("illegal tile requested...");
        }

        if (theTile == null) {

            PlanarImage theImage = getSourceImage(0);
            theTile = theImage.getTile(0,0).createCompatibleWritableRaster(0,0,width,height);
            Rectangle rect = new Rectangle(0, 0, width, height);
            computeRect( new PlanarImage[] { theImage }, theTile, rect );
        }

        return theTile;
    }

    // constants (match native code)
    private static final int SCALE_TYPE_INTERLEAVED_COMPONENT_BYTE = 1;
    private static final int SCALE_TYPE_SINGLEPACKED_DIRECT_INT = 2;
    private static final int SCALE_TYPE_MULTIPACKED1_INDEXED_BYTE = 3;

    /**
     * The canned JAI varargs version of computeRect is far too much overhead
     * for the little we want to accomplish with this op - we just have only ONE
     * source and ONE dest.
     */
    public void 
        computeRect(PlanarImage imgs[], WritableRaster theTile, final Rectangle rect) 
    {
        if (imgs.length != 1) {
            throw new RuntimeException("only 1 source allowed -- where did the others come from???");
        }

        /* the request, src image, sample models and color models must be
           validated before starting up native code. */
        int width = (int)rect.getWidth();
        int height = (int)rect.getHeight();

        // the source has a single tile
        Raster frameRaster = imgs[0].getTile(0, 0);

        // crack each tile
        DataBuffer fdb = frameRaster.getDataBuffer();
        DataBuffer tdb = theTile.getDataBuffer();
        int fheight = frameRaster.getHeight();
        int fwidth = frameRaster.getWidth();

        // getting the underlying content byte/int arrays 
        // varies depending on color and sample model type
        byte[] fbytes = null;
        byte[] tbytes = null;

        int[] fints = null;
        int[] tints = null;
        int scaleType = -1;  // error 
        int nBands = this.sampleModel.getNumBands();
        byte[] fRed = null;
        byte[] fGreen = null;
        byte[] fBlue = null;
        int fMapSize =-1;

        byte[] tRed = null;
        byte[] tGreen = null;
        byte[] tBlue = null;
        int tMapSize =-1;

        if (this.colorModel instanceof IndexColorModel) {
            if (nBands != 1) {
              throw new RuntimeException("only single banded lookup tables are supported: " + nBands);
            }

            // assemble color info
            IndexColorModel icm = (IndexColorModel)this.colorModel;
            fMapSize = icm.getMapSize();
            fRed = new byte[fMapSize];
            icm.getReds(fRed);
            fGreen = new byte[fMapSize];
            icm.getGreens(fGreen);
            fBlue = new byte[fMapSize];
            icm.getBlues(fBlue);

            // same color tables for target as well. 
            tMapSize = fMapSize;
            tRed = new byte[tMapSize];
            icm.getReds(tRed);
            tGreen = new byte[tMapSize];
            icm.getGreens(tGreen);
            tBlue = new byte[tMapSize];
            icm.getBlues(tBlue);

            // sample model info
            if (this.sampleModel instanceof MultiPixelPackedSampleModel) {
              MultiPixelPackedSampleModel mppsm = (MultiPixelPackedSampleModel)this.sampleModel;
              // must bail if these are anything other than 1 bit/sample, 0 offset
              if (mppsm.getSampleSize(0) != 1) {
                throw new RuntimeException("can only handle multi packed with 1 bit/sample");
              }
              if (mppsm.getDataBitOffset() != 0) {
                throw new RuntimeException("can only handle multi packed 0 offset");
              }

              // the native code takes the source rows as packed without padding
              int scanStridePacked1;
              if ((fwidth & 7 /*%8*/) == 0) {
                scanStridePacked1 = fwidth >> 3 /*/8*/;
              }
              else {
                scanStridePacked1 = (fwidth >> 3 /*/8*/) + 1;
              }
              if (((MultiPixelPackedSampleModel)frameRaster.getSampleModel()).getScanlineStride() != scanStridePacked1) {
                throw new RuntimeException("can only handle standard scanline stride");
              }



              // the destination must use a multi pixel packed sample model as well
              if (theTile.getSampleModel() instanceof MultiPixelPackedSampleModel) {
                // destination matches
              }
              else {
                throw new RuntimeException("dst must be  multi packed as well");
              }

              if (fdb.getDataType() != DataBuffer.TYPE_BYTE || tdb.getDataType() != DataBuffer.TYPE_BYTE) {
                throw new RuntimeException("index color model with non-byte mppsm not supported");
              }
              fbytes = ((DataBufferByte)fdb).getData();
              tbytes = ((DataBufferByte)tdb).getData();

              scaleType = SCALE_TYPE_MULTIPACKED1_INDEXED_BYTE;
            }
            else {
              throw new RuntimeException("index color models without multi pixel packed sample models aren't supported yet");
            }
        }
        else if (this.colorModel instanceof ComponentColorModel) {
            if (this.sampleModel instanceof PixelInterleavedSampleModel) {

                if (fdb.getDataType() == DataBuffer.TYPE_BYTE && tdb.getDataType() == DataBuffer.TYPE_BYTE) {
                    fbytes = ((DataBufferByte)fdb).getData();
                    tbytes = ((DataBufferByte)tdb).getData();
                }
                else {
                    throw new RuntimeException("non byte pixel interleaved sample models are not supported");
                }
                scaleType = SCALE_TYPE_INTERLEAVED_COMPONENT_BYTE;
            }
            else {
                throw new RuntimeException("component color model with a non pixel interleaved sample model not yet implemented");
            }
        }
        else if (this.colorModel instanceof DirectColorModel) {
            if (this.sampleModel instanceof SinglePixelPackedSampleModel) {
                  if (fdb.getDataType() == DataBuffer.TYPE_INT && tdb.getDataType() == DataBuffer.TYPE_INT) {
                  fints = ((DataBufferInt)fdb).getData();
                  tints = ((DataBufferInt)tdb).getData();
                }
                else {
                    throw new RuntimeException("direct color model with a non int data not supported");
                }
                scaleType = SCALE_TYPE_SINGLEPACKED_DIRECT_INT;
            }
            else {
                throw new RuntimeException("direct color model with a non single pixel packed sample model not yet implemented");
            }
        }
        else {
            throw new RuntimeException("unknown color model type: " + this.colorModel);
        }

        int result = doNativeScale(scaleType, fwidth, fheight, fbytes, fints,   // src/frame from-to
                                   width, height, tbytes, tints,                // dst/tile from-to
                                   (int)(m_scaleFactorX*MVAL), (int)(m_scaleFactorY*MVAL),
                                   nBands, fRed, fGreen, fBlue, fMapSize, 
                                   tRed, tGreen, tBlue, tMapSize);
        if (result != 0) {
            throw new RuntimeException("Serious error in native scaling - ABORT(code " + result + ")");
        }   
    }


    /** 
     * native bilinear scaling. Byte data is passed in fbytes/tbytes, int
     * data in fints/tints; the scale factors are fixed point with 256 as 1.0.
     * Returns 0 on success, an error code otherwise.
     */
    private static native int 
        doNativeScale(int scaleType, 
                      int fwidth, int fheight, byte[] fbytes, int[] fints,
                      int width, int height, byte[] tbytes, int[] tints,
                      int xfactor, int yfactor, int nBands, 
                      byte[] fRed, byte[] fGreen, byte[] fBlue, int fMapSize,
                      byte[] tRed, byte[] tGreen, byte[] tBlue, int tMapSize);

    // converting sample return to string
    public String
        getDataBufferTypeString(int t) 
    {
        switch (t) {    
        case java.awt.image.DataBuffer.TYPE_BYTE: return "TYPE_BYTE"; 
        case java.awt.image.DataBuffer.TYPE_USHORT: return "TYPE_USHORT"; 
        case java.awt.image.DataBuffer.TYPE_SHORT: return "TYPE_SHORT"; 
        case java.awt.image.DataBuffer.TYPE_INT: return "TYPE_INT"; 
        case java.awt.image.DataBuffer.TYPE_FLOAT: return "TYPE_FLOAT"; 
        case java.awt.image.DataBuffer.TYPE_DOUBLE: return "TYPE_DOUBLE"; 
        default: return "TYPE_UNDEFINED"; 
        }
    }

    // dump out stdout a byte array
    public void
        dumpDataBuffer(String label, byte[] data) 
    {
        System.out.println("byte[] dump: " + label);
        for (int i =0; i <data.length; i++ ) {
            System.out.print(data[i] + " ");
        }
        System.out.println();
    }

    public static void
        p(String t) 
    {
        System.out.println(t);
    }

    //
    // computeRect END
    /////////////////////////////

    /////////////
    // properties, delegated to the source
    ////////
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

   
    // scale factor
    private float m_scaleFactorX;
    private float m_scaleFactorY;

    // fixed point multiplier for the scale factors
    private static final int MVAL            = 256;                   
    
}
