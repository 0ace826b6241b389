package oracle.ord.media.jai.ops;

import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.BorderExtender;
import javax.media.jai.BorderExtenderCopy;
import javax.media.jai.Interpolation;
import javax.media.jai.InterpolationBilinear;
import javax.media.jai.JAI;
import javax.media.jai.OperationDescriptorImpl;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.jai.codec.JPEGHeadCodec;

/** 
 * Descriptor and factory for the "scale" operation. Downscaling requests
 * that the native bilinear scale supports are served by
 * <i>OracleScaleBilinearOpImage</i>; every other request is handed to
 * the JAI scale factory given at construction.
 */
public class OracleScaleDescriptor 
    extends OperationDescriptorImpl
    implements RenderedImageFactory 
{
    // JAI scale factory used as the fallback
    private RenderedImageFactory m_jaiScaleRIF = null;

    public OracleScaleDescriptor(RenderedImageFactory jaiScaleRIF) 
    {
        super(m_resources, m_supportedModes, 
              1,  // min num of sources
              m_paramNames, m_paramClasses, 
              m_paramDefaults, 
              null);                  

        m_jaiScaleRIF = jaiScaleRIF;
    } // end-----------------------





    /**
     * checks the request against what the native scale supports; anything
     * unsupported falls back to the JAI scale factory.
     */
    public RenderedImage
        create(ParameterBlock pb, RenderingHints hints) 
    {
        RenderedImage src = (RenderedImage) pb.getSource(0);
        float xScale = pb.getFloatParameter(0);
        float yScale = pb.getFloatParameter(1);

        // Get the Scale translation parameters if available.
        int paramCount = pb.getNumParameters();
        float xTrans = 0.0f;
        float yTrans = 0.0F;

        if(paramCount >= 3)
            xTrans = pb.getFloatParameter(2);

        if(paramCount >= 4)
            yTrans = pb.getFloatParameter(3);

        // Retrieve the interpolation method for this operation: its parameter, else the hint
        Interpolation interp = paramCount >= 5 && pb.getObjectParameter(4) != null ?
            (Interpolation)pb.getObjectParameter(4) :
            (Interpolation)hints.get(JAI.KEY_INTERPOLATION);

        // Let's start the argument check
        DebugPrinter printer = new DebugPrinter( 3 );
        try {

        // Prevent upscaling in X or Y direction.
        if(xScale >= 1.0f || yScale >= 1.0f)  // REM: Note - scaleUP handled by JAI
            throw new IllegalArgumentException("upscaling not supported");

        ColorModel cm = src.getColorModel();
        SampleModel sm = src.getSampleModel();

        // supported sample/color model combinations
        if (   (cm instanceof IndexColorModel) &&
                (sm instanceof MultiPixelPackedSampleModel)) {
           // supportable
           MultiPixelPackedSampleModel mppsm = (MultiPixelPackedSampleModel)sm;
           if (mppsm.getDataBitOffset() != 0) {
               throw new IllegalArgumentException("non zero data bit offset in mppsm/index not supported by OracleScale");
           }
           if (mppsm.getDataType() != DataBuffer.TYPE_BYTE) {
               throw new IllegalArgumentException("non byte data not allowed - OracleScale mppsm/index");
           }
           if (mppsm.getSampleSize(0) != 1) {
               throw new IllegalArgumentException("samplesize != 1 in  OracleScale mppsm/index");
           }
        }
        else if ((cm instanceof ComponentColorModel) && 
                 (sm instanceof PixelInterleavedSampleModel)) {
            //  only 8 bit is supported
            if (((PixelInterleavedSampleModel)sm).getDataType() != DataBuffer.TYPE_BYTE) {
                throw new IllegalArgumentException("only byte packed samples are supported component/pixel interleaved");
            }
            // supportable
        }
        else if ((cm instanceof DirectColorModel) && 
                 (sm instanceof SinglePixelPackedSampleModel)) {
          // only the JPEG style bit masks are supported
          if (!JPEGHeadCodec.isJpegPacked(src)) {
              throw new IllegalArgumentException("only JPEG style direct/packed images are supported");     
          }
        }
        else {
              throw new IllegalArgumentException("unsupported sample/color model combination: " + src.getColorModel());     
        }


        // translation is not supported
        if (paramCount >= 3 && xTrans != 0.0F) 
            throw new IllegalArgumentException("xTrans != 0 -- not supported by OracleScale");
        if (paramCount >= 4 && yTrans != 0.0F) 
            throw new IllegalArgumentException("yTrans != 0 -- not supported by OracleScale");

        // supported interp implementations
        if ((interp != null) && !(interp instanceof InterpolationBilinear)) 
            throw new IllegalArgumentException("non bilinear interp not supported by OracleScale");
        // layout
        if (hints.get(JAI.KEY_IMAGE_LAYOUT) != null) 
            throw new IllegalArgumentException("image layout not allowed by OracleScale");
        // border extenders
        BorderExtender be = (BorderExtender)hints.get(JAI.KEY_BORDER_EXTENDER); 
        if ((be != null) && 
            (!(be instanceof BorderExtenderCopy))) { 
            throw new IllegalArgumentException("non-copy border extender hint not allowed by OracleScale");
        }

        return new OracleScaleBilinearOpImage(src, xScale, yScale, hints);

        } // try

        catch (IllegalArgumentException ex) {
            printer.print("Falling back to JAI scale implementation");
            printer.print("Fallback reason: " + ex.getMessage());
            // fallback
            return m_jaiScaleRIF.create(pb, hints);
        }


    } // end-----------------------


    // descriptor resources
    private static final String [] [] m_resources = {
        {"GlobalName", "scale"},
        {"LocalName", "scale"},
        {"Vendor", "vendor.example"},
        {"Description", "Native code backed image scaling implementation"},
        {"DocURL", "http://docs.example/products/imaging"},
        {"Version", "0.1"}
    };                                                      
    // parameter names
    private static final String [] m_paramNames = {
        "xScale", "yScale", "xTrans", "yTrans", "interpolation"
    };

    // Parameter classes
    private static final Class [] m_paramClasses = {
        java.lang.Float.class, java.lang.Float.class,
        java.lang.Float.class, java.lang.Float.class,
        javax.media.jai.Interpolation.class
    };
  
    // Parameter defaults
    private static final Object [] m_paramDefaults = {
        new Float(1.0F), new Float(1.0F), new Float(0.0F),
        new Float(0.0F), Interpolation.getInstance(Interpolation.INTERP_BILINEAR)
    };

    private static final String [] m_supportedModes = {"rendered"};
}
