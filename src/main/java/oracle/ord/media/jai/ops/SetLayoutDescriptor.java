/*
 * Registers a single-source "SetLayout" image operation, rendered mode only, that relabels an
 * image with a different color model, sample model, or both. The descriptor supplies the
 * operation's metadata and parameter spec. Acting as its own factory, its create method takes the
 * layout hint and the two optional models from the call and hands them to SetLayoutOpImage, which
 * merges them into the final layout.
 */
package oracle.ord.media.jai.ops;

import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.OperationDescriptorImpl;

public class SetLayoutDescriptor extends OperationDescriptorImpl implements RenderedImageFactory {
    private static final String[][] resources = {{"GlobalName", "SetLayout"}, {"LocalName", "SetLayout"}, {"Vendor", "media.example"}, {"Description", "An operation that sets the image layout"}, {"DocURL", "http://www.media.example"}, {"Version", "1.0"}, {"arg0Desc", "Optional ColorModel"}, {"arg1Desc", "Optional SampleModel"}};
    private static final String[] paramNames = {"colorModel", "sampleModel"};
    private static final Class[] paramClasses = {ColorModel.class, SampleModel.class};
    /**
     * Both parameters default to null, which means "keep what the layout hint or the source
     * already has".
     */
    private static final Object[] paramDefaults = {null, null};
    private static final Object[] validParamValues = {null, null};

    public SetLayoutDescriptor() {
        super(resources, new String[]{"rendered"}, 1, paramNames, paramClasses, paramDefaults, validParamValues);
    }

    public RenderedImage create(ParameterBlock paramBlock, RenderingHints renderHints) {
        // A layout in the rendering hints is optional; when it is absent, null makes the op image
        // start from the source's own layout.
        ImageLayout imageLayout = renderHints.containsKey(JAI.KEY_IMAGE_LAYOUT) ? (ImageLayout) renderHints.get(JAI.KEY_IMAGE_LAYOUT) : null;
        return new SetLayoutOpImage((RenderedImage) paramBlock.getSource(0), imageLayout, (ColorModel) paramBlock.getObjectParameter(0), (SampleModel) paramBlock.getObjectParameter(1), renderHints, false);
    }
}
