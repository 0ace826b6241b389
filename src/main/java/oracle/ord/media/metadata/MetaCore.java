/*
 * Core of the metadata feature. It finds the image's decoder, builds an ImgHandler for that
 * format, and asks the handler either to extract metadata as XML documents or to write XML
 * metadata into a new copy of the image. Both public methods run their private worker inside
 * AccessController.doPrivileged and turn each failure into an ImgException, so callers handle only
 * that type. Codecs are registered on first use, and the static initializer sets up a JAI instance
 * and a debug printer when the class loads.
 */
package oracle.ord.media.metadata;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.List;

import javax.media.jai.JAI;

import oracle.ord.media.img.Codecs;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.Operations;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.img.ImgHandler;

import org.w3c.dom.Document;

public class MetaCore {
    private static final JAI jai;
    private static DebugPrinter debugPrinter;

    /**
     * Returns the handler's list of documents, or null when no handler exists for the detected
     * format.
     */
    public static List getMetadata(final SeekableStream inStream, final String metadataTypeName) throws ImgException {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<List>() {
                public List run() throws ImgException {
                    return MetaCore.getMetadataMethod(inStream, metadataTypeName);
                }
            });
        } catch (PrivilegedActionException e) {
            // run declares only ImgException as a checked exception, so the wrapped cause is
            // always an ImgException.
            throw (ImgException)e.getException();
        } catch (RuntimeImgException e) {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            throw e.getImgException();
        } catch (OutOfMemoryError e) {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            throw new ImgException(3, e);
        } catch (Exception e) {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            throw new ImgException(2, e);
        } catch (Throwable t) {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, t);
            throw new ImgException(2, t);
        }
    }

    /**
     * Writes the metadata in xmlData into the image read from inStream and sends the result to
     * outStream, which must be a SeekableOutputStream; any other type fails with
     * ClassCastException and surfaces as code 2. Failures are handled the same way as in
     * getMetadata.
     */
    public static void putMetadata(final SeekableStream inStream, final OutputStream outStream, final Document xmlData, final String metadataTypeName, final String encoding) throws ImgException {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws ImgException {
                    MetaCore.putMetadataMethod(inStream, outStream, xmlData, metadataTypeName, encoding);
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            throw (ImgException)e.getException();
        } catch (RuntimeImgException e) {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            throw e.getImgException();
        } catch (OutOfMemoryError e) {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            throw new ImgException(3, e);
        } catch (Exception e) {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            throw new ImgException(2, e);
        } catch (Throwable t) {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, t);
            throw new ImgException(2, t);
        }
    }

    private static List getMetadataMethod(SeekableStream inStream, String metadataTypeName) throws ImgException {
        int metadataType = Utils.getMetadataType(metadataTypeName);
        List xmlDocs = null;
        // Registers codecs lazily on the first call, before the stream is matched to a decoder.
        if (!Codecs.isLoaded()) {
            Codecs.registerCodecs(clientSideInvoker);
        }

        String[] decoderNames = null;

        try {
            decoderNames = ImgUtils.getDecoderNames(inStream);
        } catch (IllegalArgumentException e) {
            throw new ImgException(702, e);
        } catch (IOException e) {
            throw new ImgException(703, e);
        }

        // Only the first matching decoder name is used to pick the handler.
        if (null != decoderNames && decoderNames.length != 0) {
            try {
                ImgHandler imgHandler = ImgHandler.createImgHandler(decoderNames[0]);
                if (null != imgHandler) {
                    xmlDocs = imgHandler.getMetadata(inStream, metadataType);
                }

                // The result is null when no handler exists for the decoder, so the caller gets
                // null rather than an error.
                return xmlDocs;
            } catch (RuntimeImgException e) {
                throw e.getImgException();
            } catch (Exception e) {
                // Any other failure while reading metadata is reported as code 703.
                throw new ImgException(703, e);
            }
        } else if (ImgUtils.seekableStreamLength(inStream) == 0L) {
            throw new ImgException(210);
        } else {
            throw new ImgException(705);
        }
    }

    private static boolean clientSideInvoker = false;

    private static void putMetadataMethod(SeekableStream inStream, OutputStream outStream, Document xmlData, String metadataTypeName, String encoding) throws ImgException {
        int metadataType = Utils.getMetadataType(metadataTypeName);
        if (!Codecs.isLoaded()) {
            Codecs.registerCodecs(clientSideInvoker);
        }

        String[] decoderNames = null;

        try {
            decoderNames = ImgUtils.getDecoderNames(inStream);
        } catch (IllegalArgumentException e) {
            throw new ImgException(702, e);
        } catch (IOException e) {
            throw new ImgException(703, e);
        }

        if (null != decoderNames && decoderNames.length != 0) {
            ImgHandler imgHandler = ImgHandler.createImgHandler(decoderNames[0]);
            // Unlike reading, a missing handler on write is an error (206).
            if (null == imgHandler) {
                throw new ImgException(206);
            } else {
                try {
                    imgHandler.putMetadata(inStream, (SeekableOutputStream)outStream, xmlData, metadataType, encoding);
                    // The output stream is closed here once the handler has written the image; an
                    // I/O failure while writing or closing becomes code 602.
                    outStream.close();
                } catch (IOException e) {
                    throw new ImgException(602, e);
                }
            }
        } else if (ImgUtils.seekableStreamLength(inStream) == 0L) {
            throw new ImgException(701);
        } else {
            throw new ImgException(705);
        }
    }

    static {
        jai = Operations.getDefaultJAIInstance();
        debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);
    }
}
