/*
 * Reads and writes IPTC metadata carried in JPEG APP13 segments that use the Photoshop image
 * resource block layout. Reading walks a list of JPEGMarkerData entries and seeks to each marker's
 * payload. It checks a fixed leading cookie, then parses resource blocks until one with id
 * IPTC_RESOURCE_ID appears, and returns its bytes. Writing wraps an IPTC byte array in the same
 * layout and refuses payloads too large for one JPEG marker. The abstract base has a private
 * constructor, so the nested APP13 class is the only implementation, reached through
 * createFromApp13Markers.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import oracle.ord.media.img.DebugPrinter;

public abstract class IPTCMetadata {
    private IPTCMetadata() {
    }

    public abstract byte[] getData() throws IOException;

    public static IPTCMetadata createFromApp13Markers(LinkedList markerList) {
        // The list elements must be JPEGMarkerData, since getData casts each one.
        return new IPTCMetadataAPP13(markerList);
    }

    public static byte[] createApp13Marker(byte[] iptcData) {
        // The overhead is 14 + 12 + 20 = 46 bytes, so the largest accepted payload is 65488 bytes;
        // larger ones give null and a debug message.
        if (iptcData.length + PSImageResourceBlockParser.PS_APP13_TOTAL_OVERHEAD > PSImageResourceBlockParser.MAX_JPEG_MARKER_DATA_LENGTH) {
            DebugPrinter.staticDebugPrint("METADATA: can't encode iptc data with length " + iptcData.length + " in jpeg file format");

            return null;
        }

        return PSImageResourceBlockParser.createPhotoshopAPP13Marker(iptcData);
    }

    private static class IPTCMetadataAPP13
            extends IPTCMetadata {
        /**
         * Kept by reference and read only when getData runs.
         */
        LinkedList m_markerList;

        IPTCMetadataAPP13(LinkedList markerList) {
            super();

            this.m_markerList = markerList;
        }

        @Override
        public byte[] getData() throws IOException {
            byte[] data = null;
            Iterator iterator = this.m_markerList.iterator();
            // The first marker that yields IPTC data wins; an empty list or no match gives null.
            while ((data == null) && (iterator.hasNext())) {
                JPEGMarkerData markerData = (JPEGMarkerData) iterator.next();
                data = PSImageResourceBlockParser.getIPTCData(markerData);
            }
            return data;
        }
    }

    private static class PSImageResourceBlockParser {
        private static final int IPTC_RESOURCE_ID = 1028;
        public static final int MAX_JPEG_MARKER_DATA_LENGTH = 65534;
        /**
         * Checked at the start of every APP13 payload and copied to the start of each created
         * marker; its 14 bytes count toward the overhead.
         */
        private static final byte[] PS_APP13_COOKIE = {80, 104, 111, 116, 111, 115, 104, 111, 112, 32, 51, 46, 48, 0};

        /**
         * 12 = type cookie 4 + id 2 + empty name with its pad 2 + length 4.
         */
        private static final int PS_IMG_RES_BLOCK_HEADER_LENGTH = 12;

        /**
         * Extra zero bytes left after the data in created markers.
         */
        private static final int PS_APP13_EXTRA_PADDING = 20;

        public static final int PS_APP13_TOTAL_OVERHEAD = PS_APP13_COOKIE.length + PS_IMG_RES_BLOCK_HEADER_LENGTH + PS_APP13_EXTRA_PADDING;

        public static byte[] getIPTCData(JPEGMarkerData markerData)
                throws IOException {
            // A missing stream or a negative length or offset is treated as no IPTC data.
            if ((markerData.m_ins == null) || (markerData.m_markerLength < 0) || (markerData.m_markerOffset < 0L)) {
                return null;
            }

            SeekableStream stream = markerData.m_ins;
            int length = markerData.m_markerLength;

            // Saved so the stream goes back to the caller's position however the parse ends.
            long savedPosition = stream.getFilePointer();

            byte[] iptcData = null;

            try {
                stream.seek(markerData.m_markerOffset);

                // The payload must hold more than the cookie alone.
                if (length <= PS_APP13_COOKIE.length) {
                    DebugPrinter.staticDebugPrint("PS_APP13: too few bytes 4 cookie");

                    return null;
                }
                if (!compareStreamToArray(stream, PS_APP13_COOKIE)) {
                    DebugPrinter.staticDebugPrint("PS_APP13: bad cookie");

                    return null;
                }
                // What remains covers only the resource blocks.
                length -= PS_APP13_COOKIE.length;

                iptcData = getIPTCData(stream, length);
            } finally {
                stream.seek(savedPosition);
            }

            return iptcData;
        }

        private static byte[] getIPTCData(SeekableStream stream, int length)
                throws IOException {
            byte[] iptcData = null;
            int remaining = length;
            try {
                PSImageResourceBlock block = new PSImageResourceBlock();
                while ((remaining > 0) && (iptcData == null)) {
                    block.parseResourceBlock(stream, remaining);
                    if (block.m_resourceId == IPTC_RESOURCE_ID) {
                        // parseResourceBlock has already checked that m_dataLength fits in the
                        // remaining bytes.
                        iptcData = new byte[block.m_dataLength];
                        stream.readFully(iptcData);

                        // An odd data length carries one pad byte, skipped so the stream stays at
                        // the block boundary.
                        int padding = block.m_dataFieldLength - block.m_dataLength;

                        if (padding > 0)
                            stream.skip(padding);
                    } else {
                        stream.skip(block.m_dataFieldLength);
                    }

                    // Header plus padded data field is exactly what this block consumed.
                    remaining -= block.m_headerLength + block.m_dataFieldLength;
                }
            } catch (PSIRBParsingException e) {
                DebugPrinter.staticDebugPrint("IPTC parse exception : " + e.getMessage());
            }

            return iptcData;
        }

        static class PSIRBParsingException extends Exception {
            public PSIRBParsingException(String message) {
                super(message);
            }
        }

        static class PSImageResourceBlock {
            byte[] m_typeCookie = null;

            int m_resourceId = -1;
            int m_headerLength = -1;
            int m_dataLength = -1;
            int m_dataFieldLength = -1;
            long m_dataOffset = -1L;

            void parseResourceBlock(SeekableStream stream, int length) throws IOException, PSIRBParsingException {
                // The block object is reused, so fields are cleared first and a failed parse
                // leaves no values from the previous block.
                this.m_resourceId = -1;
                this.m_headerLength = -1;
                this.m_dataLength = -1;
                this.m_dataFieldLength = -1;
                this.m_dataOffset = -1L;

                if (this.m_typeCookie == null)
                    this.m_typeCookie = new byte[]{56, 66, 73, 77};
                // length is the byte count left in the payload; every check before a read keeps
                // parsing inside the marker.
                if (this.m_typeCookie.length > length) {
                    throw new PSIRBParsingException("8BIM: not enough bytes for cookie");
                }

                // A mismatch means no further resource blocks follow.
                if (!PSImageResourceBlockParser.compareStreamToArray(stream, this.m_typeCookie))
                    throw new PSIRBParsingException("8BIM: match (end of IRBs?)");
                int remaining = length - this.m_typeCookie.length;

                if (remaining < 2) {
                    throw new PSIRBParsingException("8BIM: not enough bytes for id");
                }

                int low = stream.read();
                int high = stream.read();
                if ((low < 0) || (high < 0)) {
                    throw new IOException("8BIM: end of stream when parsing id");
                }

                // The id is built low byte first; the 4, 4 written by createPhotoshopAPP13Marker
                // reads back as 4 | 4 << 8 = 1028.
                this.m_resourceId = (low | high << 8);
                remaining -= 2;

                if (remaining < 2) {
                    throw new PSIRBParsingException("8BIM: not enough bytes for pstring");
                }

                int nameLength = stream.read();
                remaining--;

                if (nameLength < 0) {
                    throw new IOException("8BIM: eof when reading pstring length");
                }

                int skipLength = nameLength;

                // the pascal string including its length byte is padded to an even size
                if ((nameLength & 0x1) == 0)
                    skipLength++;
                // Example: name length 0 skips one pad byte, and name length 3 skips 3, so length
                // byte and name always total an even count.
                if (skipLength > remaining) {
                    throw new PSIRBParsingException("8BIM: not enough bytes to skip pstring");
                }

                stream.skip(skipLength);
                remaining -= skipLength;

                if (remaining < 4) {
                    throw new PSIRBParsingException("8BIM: not enough bytes for length");
                }

                // readInt reads four bytes big-endian.
                this.m_dataLength = stream.readInt();
                remaining -= 4;

                if (this.m_dataLength < 0) {
                    throw new PSIRBParsingException("8BIM: bad length: " + this.m_dataLength);
                }

                if (this.m_dataLength > remaining) {
                    throw new PSIRBParsingException("8BIM: data too long: " + this.m_dataLength);
                }

                // The data field is padded to even, e.g. data length 5 occupies 6 bytes.
                this.m_dataFieldLength = this.m_dataLength;
                if ((this.m_dataLength & 0x1) == 1)
                    this.m_dataFieldLength += 1;
                // Example: an empty name gives 4 + 2 + 2 + 4 = 12 header bytes.
                this.m_headerLength = length - remaining;

                this.m_dataOffset = stream.getFilePointer();
            }
        }

        public static byte[] createPhotoshopAPP13Marker(byte[] iptcData) {
            int length = iptcData.length;
            int paddedLength = length;
            if ((paddedLength & 0x1) == 1) {
                paddedLength++;
            }

            // 46 bytes of overhead plus padded data; bytes past the data stay zero.
            byte[] marker = new byte[PS_APP13_TOTAL_OVERHEAD + paddedLength];

            int cookieLength = PS_APP13_COOKIE.length;
            System.arraycopy(PS_APP13_COOKIE, 0, marker, 0, cookieLength);

            // The same four bytes the parser checks as the block type cookie.
            marker[(0 + cookieLength)] = 56;
            marker[(1 + cookieLength)] = 66;
            marker[(2 + cookieLength)] = 73;
            marker[(3 + cookieLength)] = 77;
            // Resource id bytes, which parse back as IPTC_RESOURCE_ID.
            marker[(4 + cookieLength)] = 4;
            marker[(5 + cookieLength)] = 4;
            // Empty name: a zero length byte plus one pad byte.
            marker[(6 + cookieLength)] = 0;
            marker[(7 + cookieLength)] = 0;
            // Big-endian length matching the parser's readInt, e.g. 300 becomes 0, 0, 1, 44.
            marker[(8 + cookieLength)] = ((byte)((length & 0xFF000000) >> 24));
            marker[(9 + cookieLength)] = ((byte)((length & 0xFF0000) >> 16));
            marker[(10 + cookieLength)] = ((byte)((length & 0xFF00) >> 8));
            marker[(11 + cookieLength)] = ((byte)((length & 0xFF) >> 0));

            // The data starts right after the cookie and the 12-byte block header.
            System.arraycopy(iptcData, 0, marker, 12 + cookieLength, length);

            return marker;
        }

        private static final boolean compareStreamToArray(SeekableStream stream, byte[] expected)
                throws IOException {
            if (expected == null) {
                throw new IllegalArgumentException("null buf to compare");
            }
            byte[] actual = new byte[expected.length];

            // readFully throws if the stream ends early; the bytes are consumed even on a
            // mismatch.
            stream.readFully(actual);

            for (int i = 0; i < expected.length; i++) {
                if (expected[i] != actual[i]) {
                    return false;
                }
            }

            return true;
        }
    }
}
