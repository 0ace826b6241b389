/*
 * Declares the rendered-mode "CopyBand" operation, which takes one source image and one int-array
 * parameter naming the source band that feeds each destination band. As its own
 * RenderedImageFactory it builds the result directly. create reads an optional ImageLayout from
 * the rendering hints and hands the source, band array and layout to CopyBandOpImage. The band
 * numbers are not checked here; CopyBandOpImage checks the largest of them against the source band
 * count when a tile is computed.
 */
package oracle.ord.media.jai.ops;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.OperationDescriptor;
import javax.media.jai.OperationDescriptorImpl;

/**
 * An OperationDescriptor for the "CopyBand" operation.
 */
public class CopyBandDescriptor extends OperationDescriptorImpl 
        implements RenderedImageFactory 
{
    /** Constructor. */
    public CopyBandDescriptor() 
    {
      // Supports one source and rendered mode only; the name, class, default and valid-value
      // arrays below must stay aligned index for index.
      super(resources, new String[] { "rendered" }, 1,
            paramNames, paramClasses, paramDefaults, validParamValues);
    }

    /**
     * Creates a <code>RenderedImage</code> representing the result of
     * this operation.
     *
     * @param args ParameterBlock that contains:
     *   <ol>
     *     <li>The source image.</li>
     *     <li>An array of int's, must match number of bands in destination image</li>
     *   </ol>
     */
    public RenderedImage create(ParameterBlock args, 
             RenderingHints hints) {
        // A layout given under JAI.KEY_IMAGE_LAYOUT becomes the starting layout; without one,
        // CopyBandOpImage derives it from the source.
        ImageLayout layout = 
              hints.containsKey(JAI.KEY_IMAGE_LAYOUT) ?
              (ImageLayout)hints.get(JAI.KEY_IMAGE_LAYOUT) :
              null;

        // The array is passed as is, so its length sets the destination band count and its order
        // sets which source band fills each one. For example, {2, 0} yields two bands taken from
        // source bands 2 and 0.
        return new CopyBandOpImage(
            (RenderedImage) args.getSource(0),
            (int[]) args.getObjectParameter(0),
            layout, 
            hints, 
            true);
    }
    
  /**
   * An array of <code>String</code>s listing known resource bundle
   * keys and values.
   */
  private static final String[][] resources = {
    {"GlobalName", "CopyBand"},
    {"LocalName", "CopyBand"},
    {"Vendor", "vendor.example"},
    {"Description", "An operation that copies image bands"},
    {"DocURL", "http://www.vendor.example"},
    {"Version", "1.0"},
    {"arg0Desc", "band selection array"},
  };

  /** An <code>Array</code> of <code>String</code>s to label the
   * parameters. */
  private static final String[] paramNames = { "band selection" };
  /**
   * The only parameter must be an int array.
   */
  private static final Class[] paramClasses = { int[].class, };

  /** An <code>Array</code> of <code>Object</code>s holding the
   * parameter defaults. */
  private static final Object[] paramDefaults = { 
      OperationDescriptor.NO_PARAMETER_DEFAULT};

  /**
   * No valid-value set is declared for the array; its entries meet a check only in
   * CopyBandOpImage, against the source band count.
   */
  private static final Object[] validParamValues = { null };
    
}
