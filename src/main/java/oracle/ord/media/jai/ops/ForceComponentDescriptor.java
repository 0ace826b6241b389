/*
 * Declares the rendered-mode "ForceComponent" operation, which takes one source image and no
 * parameters and acts as its own RenderedImageFactory. create reads an optional ImageLayout from
 * the rendering hints and passes it, with the source, to ForceComponentOpImage, which produces the
 * result.
 */
package oracle.ord.media.jai.ops;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.OperationDescriptorImpl;

  /**
   * An OperationDescriptor for the "ForceComponent" operation.
   */
  public class ForceComponentDescriptor extends OperationDescriptorImpl 
    implements RenderedImageFactory {

    /** Constructor. */
    public ForceComponentDescriptor() {
      // The null name, class, default and valid-value arrays declare that the operation takes no
      // parameters; only the single source is required.
      super(resources, new String[] { "rendered" }, 1,
          null, null, null, null);
    }

    /**
     * Creates a <code>RenderedImage</code> representing the result of
     * this operation.
     *
     * @param args ParameterBlock that contains:
     *   <ol>
     *     <li>The source image.</li>
     *   </ol>
     */
    public RenderedImage create(ParameterBlock args, 
             RenderingHints hints) {
        // A layout set under JAI.KEY_IMAGE_LAYOUT is passed on; otherwise the op image receives
        // null.
        ImageLayout layout = 
              hints.containsKey(JAI.KEY_IMAGE_LAYOUT) ?
              (ImageLayout)hints.get(JAI.KEY_IMAGE_LAYOUT) :
              null;

        // Only source 0 is read from the block, and the last argument is true, as in the CopyBand
        // factory.
        return new ForceComponentOpImage(
            (RenderedImage) args.getSource(0),
            layout, 
            hints, 
            true);
    }
    
  /**
   * An array of <code>String</code>s listing known resource bundle
   * keys and values.
   */
  private static final String[][] resources = {
    {"GlobalName", "ForceComponent"},
    {"LocalName", "ForceComponent"},
    {"Vendor", "vendor.example"},
    {"Description", "An operation that forces image samples to component"},
    {"DocURL", "http://www.vendor.example"},
    {"Version", "1.0"}
  };
    
}
