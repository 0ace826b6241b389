/*
 * Defines the contract for per-format metadata handlers and their shared constants. Metadata kinds
 * are bit flags: ORDIMAGE 1, IPTC 2, EXIF 4 and XMP 8, with ALL_METADATA as their union, 1|2|4|8 =
 * 15. Format codes are plain enumerated values, not flags. The namespace URIs and the declaration
 * text PI are common strings available to implementations.
 */
package oracle.ord.media.metadata;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.xml.parser.v2.XMLDocument;

public interface MetaHandler {
    int NO_METADATA = 0;
    int ORDIMAGE_METADATA = 1;
    int IPTC_METADATA = 2;
    int EXIF_METADATA = 4;
    int XMP_METADATA = 8;
    int ALL_METADATA = 15;
    int UNKNOWN_FORMAT = 0;
    int TIFF_FORMAT = 1;
    int JPEG_FORMAT = 2;
    int GIF_FORMAT = 3;
    String rdfNS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    String xsiNS = "http://www.w3.org/2001/XMLSchema-instance";
    String ordImageNS = "http://xmlns.oracle.com/ord/meta/ordimage";
    String xmpNS = "http://xmlns.oracle.com/ord/meta/xmp";
    String iptcNS = "http://xmlns.oracle.com/ord/meta/iptc";
    String exifNS = "http://xmlns.oracle.com/ord/meta/exif";
    String PI = "version=\"1.0\" encoding=\"UTF-8\"";

    int getFormatType();

    long getOutputLength();

    XMLDocument getMetadata(SeekableStream inStream) throws IOException;

    void putMetadata(SeekableOutputStream outStream, String text, long length) throws IOException;
}
