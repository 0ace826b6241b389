// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;
import java.io.IOException;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;

import oracle.ord.media.img.RuntimeImgException;

/** The default operation registry and tile cache, and the "rendered" operation factory. */
public final class JAI {
    public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new Key(0, ImageLayout.class);
    public static final RenderingHints.Key KEY_INTERPOLATION = new Key(1, Interpolation.class);
    public static final RenderingHints.Key KEY_BORDER_EXTENDER = new Key(2, BorderExtender.class);

    private static final JAI DEFAULT = new JAI();

    private final OperationRegistry registry = new OperationRegistry();
    /**
     * The tile cache has one method with an empty body, so it keeps nothing, unlike the JAI
     * default instance's cache, which stores computed tiles.
     */
    private final TileCache tileCache = () -> { };

    private static final class Key extends RenderingHints.Key {
        private final Class<?> valueClass;

        Key(int id, Class<?> valueClass) {
            super(id);
            this.valueClass = valueClass;
        }

        public boolean isCompatibleValue(Object value) {
            return valueClass.isInstance(value);
        }
    }

    /** "stream": decodes a SeekableStream with the first registered codec that recognises it. */
    private static final class StreamDescriptor extends OperationDescriptorImpl implements RenderedImageFactory {
        StreamDescriptor() {
            // Only the stream parameter is declared, so the decoder always gets a null decode
            // parameter; the JAI Stream operation also takes an optional decode-parameter
            // argument.
            super(new String[][] {{"GlobalName", "Stream"}}, new String[] {"rendered"}, 0, new String[] {"stream"},
                    new Class[] {SeekableStream.class}, new Object[] {NO_PARAMETER_DEFAULT}, null);
        }

        public RenderedImage create(ParameterBlock pb, RenderingHints hints) {
            SeekableStream stream = (SeekableStream) pb.getObjectParameter(0);
            try {
                String[] names = ImageCodec.getDecoderNames(stream);
                if (names.length == 0) throw new RuntimeImgException(705);
                return ImageCodec.createImageDecoder(names[0], stream, null).decodeAsRenderedImage(0);
            } catch (IOException e) {
                throw new RuntimeImgException(e.getMessage(), 705, e);
            }
        }
    }

    private JAI() {
        // Only the Stream operation is registered, whereas the JAI default instance's registry
        // carries all the standard operations.
        StreamDescriptor stream = new StreamDescriptor();
        registry.registerDescriptor(stream);
        registry.registerFactory("rendered", "stream", "", stream);
    }

    public static JAI getDefaultInstance() {
        return DEFAULT;
    }

    public OperationRegistry getOperationRegistry() {
        return registry;
    }

    public TileCache getTileCache() {
        return tileCache;
    }

    public static RenderedOp create(String opName, Object param) {
        return create(opName, new ParameterBlock().add(param));
    }

    public static RenderedOp create(String opName, RenderedImage source) {
        return create(opName, new ParameterBlock().addSource(source));
    }

    /** Renders the operation at once, with no hints; missing parameters take the descriptor's defaults. */
    public static RenderedOp create(String opName, ParameterBlock args) {
        OperationRegistry reg = DEFAULT.registry;
        RegistryElementDescriptor d = reg.getDescriptor("rendered", opName);
        Object factory = reg.getFactory("rendered", opName);
        if (!(d instanceof OperationDescriptorImpl) || !(factory instanceof RenderedImageFactory)) {
            throw new IllegalArgumentException("no rendered operation named " + opName);
        }
        // The parameters are not checked against the descriptor's parameter classes here, whereas
        // JAI rejects a mismatched argument with IllegalArgumentException.
        ParameterBlock pb = ((OperationDescriptorImpl) d).completeParameters(args);
        return new RenderedOp(pb, ((RenderedImageFactory) factory).create(pb, new RenderingHints(null)));
    }
}
