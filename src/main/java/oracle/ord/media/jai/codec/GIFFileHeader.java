/*
 * Parses the GIF signature, the version and the logical screen descriptor, and builds the global
 * color table as an IndexColorModel. readFromStream calls the two readers in order, because the
 * second expects the stream to sit just past the six signature and version bytes. Afterwards the
 * stream sits where the blocks begin, and headerLength records that offset. The fields are
 * package-visible and GIFImage reads them directly.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.IndexColorModel;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

public class
GIFFileHeader {
    /**
     * Holds GIFImage.GIF_87A or GIFImage.GIF_89A once the signature has been read.
     */
    int version;
    int globalWidth;
    int globalHeight;
    boolean globalCTExists;
    int globalCTSize;
    boolean globalCTSorted;
    int bitsPerPixel;
    int backgroundColorIndex;
    int aspectRatioNumerator;
    IndexColorModel globalColorTable;
    long headerLength;

    public void readMagicIDVersion(SeekableStream stream) throws IOException {
        int idx;
        for(idx = 0; idx < GIFImage.MAGIC_ID.length; ++idx) {
            if (stream.read() != GIFImage.MAGIC_ID[idx]) {
                throw new RuntimeImgException("Invalid magic value for GIF image", 705);
            }
        }

        // The last two signature bytes select the version, and anything other than '7a' or '9a' is
        // rejected.
        char c1 = (char)stream.read();
        char c2 = (char)stream.read();
        if (c1 == '7' && c2 == 'a') {
            this.version = GIFImage.GIF_87A;
        } else {
            if (c1 != '9' || c2 != 'a') {
                throw new RuntimeImgException("Unsupported GIF version", 705);
            }

            this.version = GIFImage.GIF_89A;
        }

    }

    public void readTillGlobalCT(SeekableStream theStream) throws IOException {
        // The logical screen size is stored little-endian, and a zero width or height is rejected
        // below.
        this.globalWidth = theStream.readUnsignedShortLE();
        this.globalHeight = theStream.readUnsignedShortLE();
        if (this.globalWidth >= 1 && this.globalHeight >= 1) {
            int v_fdbyte = theStream.readUnsignedByte();
            // Packed byte layout: bit 7 marks a global table, bits 4-6 hold the color resolution,
            // bit 3 marks a sorted table and bits 0-2 give the table size. Because + binds tighter
            // than <<, the size is 1 << ((bits & 7) + 1). For 0xF7 that gives a table of 256
            // entries and bitsPerPixel 8.
            this.globalCTExists = 1 == (v_fdbyte >> 7 & 1);
            if (this.globalCTExists) {
                this.globalCTSize = 1 << (v_fdbyte & 7) + 1;
                if (1 == (v_fdbyte >> 3 & 1)) {
                    this.globalCTSorted = true;
                }
            }

            // bitsPerPixel is taken from the color resolution bits even when there is no table,
            // and it sets the pixel size of whichever color model is built below.
            this.bitsPerPixel = (v_fdbyte >> 4 & 7) + 1;
            this.backgroundColorIndex = theStream.readUnsignedByte();
            this.aspectRatioNumerator = theStream.readUnsignedByte();
            byte[] v_reds;
            byte[] v_greens;
            byte[] v_blues;
            if (this.globalCTExists) {
                v_reds = new byte[this.globalCTSize];
                v_greens = new byte[this.globalCTSize];
                v_blues = new byte[this.globalCTSize];
                byte[] v_rgb = new byte[this.globalCTSize * 3];
                // The table is stored as consecutive RGB triples, which the loop splits into three
                // channel arrays.
                theStream.readFully(v_rgb);

                for(int i = 0; i < this.globalCTSize; ++i) {
                    v_reds[i] = v_rgb[i * 3];
                    v_greens[i] = v_rgb[i * 3 + 1];
                    v_blues[i] = v_rgb[i * 3 + 2];
                }

                this.globalColorTable = new IndexColorModel(this.bitsPerPixel, this.globalCTSize, v_reds, v_greens, v_blues);
            } else {
                // no global color table: black at index 0, white for the rest
                int v_colorCount = 1 << this.bitsPerPixel;
                // The default table has 1 << bitsPerPixel entries, for example 256 for 8 bits.
                v_reds = new byte[v_colorCount];
                v_greens = new byte[v_colorCount];
                v_blues = new byte[v_colorCount];
                v_blues[0] = 0;
                v_greens[0] = 0;
                v_reds[0] = 0;

                for(int idx = 1; idx < v_colorCount; ++idx) {
                    // A byte of -1 is 0xFF, which is full intensity.
                    v_blues[idx] = -1;
                    v_greens[idx] = -1;
                    v_reds[idx] = -1;
                }

                this.globalColorTable = new IndexColorModel(this.bitsPerPixel, v_colorCount, v_reds, v_greens, v_blues);
            }

            // This is the offset just past the header and any global table.
            this.headerLength = theStream.getFilePointer();
        } else {
            throw new RuntimeImgException("GIF Image has invalid dimensions", 705);
        }
    }

    public GIFFileHeader() {
        this.version = 0;
        this.globalWidth = 0;
        this.globalHeight = 0;
        this.globalCTExists = false;
        this.globalCTSize = 0;
        this.globalCTSorted = false;
        this.bitsPerPixel = 0;
        this.backgroundColorIndex = 0;
        this.aspectRatioNumerator = 0;
        this.globalColorTable = null;
        this.headerLength = 0L;
    }

    public void readFromStream(SeekableStream theStream) {
        try {
            this.readMagicIDVersion(theStream);
            this.readTillGlobalCT(theStream);
        } catch (Exception e) {
            // Every caught exception, including the format errors thrown by the readers, is
            // rethrown as a plain RuntimeException that keeps only the message.
            throw new RuntimeException(e.getMessage());
        }
    }

    public int getVersion() {
        return this.version;
    }

    public long getHeaderLength() {
        return this.headerLength;
    }
}
