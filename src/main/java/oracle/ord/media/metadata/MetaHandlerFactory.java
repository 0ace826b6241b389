/*
 * Chooses the MetaHandler implementation for a metadata kind. One factory method builds an IPTC,
 * EXIF or XMP handler for reading a given image format. The other builds an XMP handler from an
 * existing XML tree. Any other metadata type throws RuntimeImgException with code 211.
 */
package oracle.ord.media.metadata;

import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.metadata.img.MetaEXIF;
import oracle.ord.media.metadata.img.MetaIPTC;
import oracle.ord.media.metadata.img.MetaXMP;

import org.w3c.dom.Document;

public class MetaHandlerFactory {
    public static MetaHandler createMetaHandler(int metadataType, int formatType) {
        switch(metadataType) {
            case Utils.IPTC_METADATA:
                return new MetaIPTC(formatType);
            case Utils.EXIF_METADATA:
                return new MetaEXIF(formatType);
            case Utils.XMP_METADATA:
                return new MetaXMP(formatType);
            default:
                throw new RuntimeImgException("MetadataType value is invalid", 211);
        }
    }

    /**
     * Only XMP can be built from a document; every other type, IPTC and EXIF included, is rejected
     * with code 211.
     */
    public static MetaHandler createMetaHandler(int metadataType, Document xmlTree) {
        switch(metadataType) {
            case Utils.XMP_METADATA:
                return new MetaXMP(xmlTree);
            default:
                throw new RuntimeImgException("MetadataType value is invalid", 211);
        }
    }
}
