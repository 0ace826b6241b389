/*
 * Decodes the first image of a GIF stream into a single-tile, one-band byte image whose color
 * model is the GIF color table. The constructor reads the file header and then walks the blocks up
 * to the first image descriptor. On the way it records transparency, the image position and size,
 * interlacing, the color table and the LZW root code size. The first getTile call then runs the
 * LZW decoder from the stream position left behind and caches the raster, so nothing may move the
 * stream in between. Decoder state lives in instance fields that the helper methods share.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.IOException;

import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;

import oracle.ord.media.img.RuntimeImgException;

public class
GIFImage extends PlanarImage {
    /**
     * Only the first four signature bytes are fixed; GIFFileHeader reads the remaining two as the
     * version.
     */
    public static final char[] MAGIC_ID = new char[]{'G', 'I', 'F', '8'};
    public static final int GIF_87A = 1;
    public static final int GIF_89A = 2;
    protected final int GIF_EXT_CODE = 33;
    protected final int GIF_IMG_CODE = 44;
    protected final int GIF_END_CODE = 59;
    protected final int GIF_GRFCTRL_EXT = 249;
    protected final int GIF_COMMENT_EXT = 254;
    protected SeekableStream input;
    protected GIFFileHeader fileHeader;
    protected GIFDecodeParam decodeParam;
    /**
     * Holds the decoded frame, built on the first getTile call and returned unchanged afterwards.
     */
    private WritableRaster theTile = null;
    /**
     * Holds the palette index marked transparent by a graphics control extension, or -1 when none
     * was read before the image descriptor.
     */
    int transparentColor = -1;
    int localLeft = 0;
    int localTop = 0;
    int localWidth = 0;
    int localHeight = 0;
    boolean isInterlaced = false;
    /**
     * Codes below clearCode are single-byte roots, and clearCode and endCode are the next two
     * codes. Entries from nextFreeCode onward are built while decoding, and codeSize is the
     * current width of each code in bits.
     */
    int initialCodeSize = 0;
    int clearCode = 0;
    int endCode = 0;
    int nextFreeCode = 0;
    int codeSize = 0;
    /**
     * The dictionary is kept as parallel arrays: each code maps to its last byte and to the code
     * of its prefix, which is -1 for a root. A string is therefore recovered back to front by
     * following parents.
     */
    byte[] lzwByteDict = null;
    int[] lzwParentDict = null;
    /**
     * Pixel (xPos, yPos) of the image block lands at data[bufOffset + yPos * width + xPos]. yIncr
     * and pass drive the interlaced row order.
     */
    int bufOffset = 0;
    int xPos = 0;
    int yPos = 0;
    int yIncr = 0;
    int pass = 0;
    byte[] pixelStack = null;
    /**
     * bitStore holds the current data sub-block plus up to two carried bytes. bitStoreOff is the
     * byte and bitOffset the bit where the next code starts, and bitsLeft counts the unread bits.
     */
    byte[] bitStore = null;
    int bitStoreOff = 0;
    int bitOffset = 0;
    int bitsLeft = 0;
    /**
     * Entry n has the low n bits set and is used to mask an n-bit code.
     */
    int[] maskFromCodeSize = new int[]{0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095};
    /**
     * Interlaced passes start at rows 0, 4, 2 and 1 with steps 8, 8, 4 and 2. For 10 rows this
     * gives rows 0 and 8, then 4, then 2 and 6, then 1, 3, 5, 7 and 9.
     */
    int[] incrFromPass = new int[]{8, 8, 4, 2};
    int[] yposStartFromPass = new int[]{0, 4, 2, 1};
    /**
     * Entry n is the largest code that fits in n bits; when a newly assigned code reaches it, the
     * code width grows by one.
     */
    int[] maxCode = new int[]{0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095};

    GIFImage(SeekableStream input, GIFDecodeParam param) {
        this.input = input;
        this.fileHeader = new GIFFileHeader();
        // Reading the header leaves the stream just past the global color table, where block
        // parsing begins.
        this.fileHeader.readFromStream(this.input);
        paramInit: {
            if (param != null) {
                try {
                    // A supplied parameter is cloned; without one, a default GIFDecodeParam is
                    // used.
                    this.decodeParam = (GIFDecodeParam)param.clone();
                    break paramInit;
                } catch (Exception e) {
                    throw new RuntimeException(e.getMessage());
                }
            }

            this.decodeParam = new GIFDecodeParam();
        }

        this.width = this.fileHeader.globalWidth;
        this.height = this.fileHeader.globalHeight;
        // One tile spans the whole image, so getTile accepts only tile (0, 0).
        this.tileWidth = this.width;
        this.tileHeight = this.height;
        this.minX = 0;
        this.minY = 0;
        // The model starts as the global table, and handleImageBlock may replace it with a local
        // or transparency-aware table.
        this.colorModel = this.fileHeader.globalColorTable;
        this.sampleModel = RasterFactory.createPixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, this.width, this.height, 1);
        // This must run last, because it reads up to the compressed data and sets every field that
        // lzwDecode relies on.
        this.parseDataStream();
    }

    /**
     * Decoding happens on the first request, while the stream still sits at the start of the LZW
     * data. Later calls reuse theTile without reading the stream.
     */
    public Raster getTile(int tileX, int tileY) {
        if (tileX == 0 && tileY == 0) {
            if (this.theTile != null) {
                return this.theTile;
            } else {
                // A new byte buffer starts at zero, so the fill is needed only for a nonzero
                // background index.
                DataBufferByte buffer = new DataBufferByte(this.width * this.height);
                Point origin = new Point(0, 0);
                this.theTile = RasterFactory.createWritableRaster(this.sampleModel, buffer, origin);
                byte[] data = buffer.getData();
                // fill with the background color where the image block does not cover the whole frame
                if ((this.localLeft != 0 || this.localTop != 0 || this.localWidth < this.width || this.localHeight < this.height)
                        && this.fileHeader.backgroundColorIndex != 0) {
                    for(int idx = 0; idx < data.length; ++idx) {
                        data[idx] = (byte)this.fileHeader.backgroundColorIndex;
                    }
                }

                try {
                    // If the compressed data ends early, the resulting IOException is reported
                    // here as a truncated stream.
                    this.lzwDecode(data);
                    return this.theTile;
                } catch (IOException e) {
                    throw new RuntimeImgException("GIF stream terminated prematurely", 705);
                }
            }
        } else {
            throw new IllegalArgumentException("Illegal tile requested from an GIFImage.");
        }
    }

    /**
     * Reads block introducers until the image descriptor, handling or skipping extensions on the
     * way. Reaching end of stream or a trailer before any image is an error, and any other
     * introducer is rejected.
     */
    private void parseDataStream() {
        try {
            int blockCode = 0;
            while(blockCode != GIF_IMG_CODE) {
                blockCode = this.input.read();
                switch(blockCode) {
                    case -1:
                        throw new IOException("couldn't read block code");
                    case GIF_EXT_CODE:
                        this.handleExtensionBlock();
                        break;
                    case GIF_IMG_CODE:
                        this.handleImageBlock();
                        break;
                    case GIF_END_CODE:
                        throw new IOException("found GIF file term code");
                    default:
                        throw new RuntimeException("Unsupported GIF block code found");
                }
            }
        } catch (IOException e) {
            throw new RuntimeImgException("GIF stream terminated prematurely", 705);
        }
    }

    private void handleExtensionBlock() throws IOException {
        // Only graphics control extensions are interpreted; every other label is skipped one
        // sub-block at a time.
        switch(this.input.read()) {
            case -1:
                throw new IOException("couldn't read extension code");
            case GIF_GRFCTRL_EXT:
                this.handleGraphicsControlExt();
                break;
            default:
                this.skipBlockSequence();
        }

    }

    private void handleGraphicsControlExt() throws IOException {
        // The fixed layout is read in one go: a size byte that must be 4, packed flags, two delay
        // bytes, the transparent index and a zero terminator.
        byte[] block = new byte[6];

        try {
            this.input.readFully(block);
        } catch (EOFException e) {
            throw new EOFException("couldn't read graphics extension block");
        }

        if (block[0] != 4) {
            throw new IOException("Invalid Graphics Control Extension block in GIF image");
        } else {
            // Bit 0 of the packed byte is the transparency flag. The index is masked to 0..255
            // because Java bytes are signed.
            if (1 == (block[1] & 1)) {
                this.transparentColor = block[4] & 255;
            }

            if (block[5] != 0) {
                throw new IOException("Graphics Control Extension block terminated incorrectly in GIF image");
            }
        }
    }

    /**
     * Each sub-block starts with its length byte. A zero length ends the sequence, while -1 means
     * the stream ran out first.
     */
    private void skipBlockSequence() throws IOException {
        int blockLength;
        for(blockLength = this.input.read(); blockLength > 0; blockLength = this.input.read()) {
            this.input.skip((long)blockLength);
        }

        if (blockLength == -1) {
            throw new IOException("eof while skipping block");
        }
    }

    private void handleImageBlock() throws IOException {
        // The image descriptor gives the position and size of this image within the logical
        // screen, little-endian, followed by a packed flags byte.
        this.localLeft = this.input.readUnsignedShortLE();
        this.localTop = this.input.readUnsignedShortLE();
        this.localWidth = this.input.readUnsignedShortLE();
        this.localHeight = this.input.readUnsignedShortLE();
        int flags = this.input.readUnsignedByte();
        if (flags == -1) {
            throw new IOException("eof while reading local image header");
        } else {
            // Bit 6 marks interlaced rows. Bit 7 marks a local color table whose size is 1 <<
            // ((flags & 7) + 1), for example 256 entries when the low bits are 7.
            this.isInterlaced = 1 == (flags >> 6 & 1);
            if (this.isInterlaced) {
                this.setProperty("interlace_method", "Interlaced");
            }

            boolean hasLocalCT = 1 == (flags >> 7 & 1);
            int tableSize;
            byte[] reds;
            byte[] greens;
            byte[] blues;
            byte[] rgb;
            if (hasLocalCT) {
                tableSize = 1 << (flags & 7) + 1;
                reds = new byte[tableSize];
                greens = new byte[tableSize];
                blues = new byte[tableSize];
                rgb = new byte[tableSize * 3];

                try {
                    this.input.readFully(rgb);
                } catch (EOFException e) {
                    throw new EOFException("eof while reading local color table");
                }

                for(int idx = 0; idx < tableSize; ++idx) {
                    reds[idx] = rgb[idx * 3];
                    greens[idx] = rgb[idx * 3 + 1];
                    blues[idx] = rgb[idx * 3 + 2];
                }

                // Only a graphics control extension read before this descriptor can have set
                // transparentColor.
                if (this.transparentColor == -1) {
                    this.colorModel = new IndexColorModel(this.fileHeader.bitsPerPixel, tableSize, reds, greens, blues);
                } else {
                    this.colorModel = new IndexColorModel(this.fileHeader.bitsPerPixel, tableSize, reds, greens, blues, this.transparentColor);
                }
            } else if (this.transparentColor != -1) {
                // With no local table but a transparent index, the global colors are copied into a
                // new model that carries that index.
                IndexColorModel globalTable = this.fileHeader.globalColorTable;
                reds = new byte[this.fileHeader.globalCTSize];
                greens = new byte[this.fileHeader.globalCTSize];
                blues = new byte[this.fileHeader.globalCTSize];
                globalTable.getReds(reds);
                globalTable.getGreens(greens);
                globalTable.getBlues(blues);
                this.colorModel = new IndexColorModel(this.fileHeader.bitsPerPixel, reds.length, reds, greens, blues, this.transparentColor);
            } else {
                this.colorModel = this.fileHeader.globalColorTable;
            }

            // This is the LZW minimum code size; afterwards the stream sits at the first data
            // sub-block for getTile.
            this.initialCodeSize = this.input.read();
            if (this.initialCodeSize == -1) {
                throw new IOException("eof while reading root code size");
            }

            // Sizes of 12 or more are rejected, because the first code width is one larger and
            // codes are capped at 12 bits.
            if (this.initialCodeSize >= this.maxCode.length - 1) {
                throw new RuntimeImgException("Illegal LZW code size in stream", 705);
            }
        }
    }

    /**
     * Each code's string is written out, and each new entry is the previous code's string plus the
     * first byte of the current string.
     */
    private void lzwDecode(byte[] data) throws IOException {
        this.initLZWDecoder();
        this.initBitStore();
        this.initOutputStream();
        int code = 0;
        int prevCode = 0;

        while((code = this.getCode()) != this.endCode) {
            if (this.clearCode == code) {
                // A clear resets the dictionary and skips any repeated clear codes. The first code
                // after it is written without adding an entry, because there is no previous string
                // yet.
                for(this.initLZWDictionary(); this.clearCode == code; code = this.getCode()) {
                }

                if (this.endCode == code) {
                    break;
                }

                this.outputCodeString(data, code);
            } else if (this.codeInTable(code)) {
                this.outputCodeString(data, code);
                this.addStringToTable(prevCode, this.rootByte(code));
            } else {
                // code not yet in the table: previous string plus its own first byte
                this.addStringToTable(prevCode, this.rootByte(prevCode));
                // For example, with roots 0..255, after a clear and code 65 ('A'), code 258 is
                // undefined. Entry 258 becomes 'A' plus 'A', and "AA" is written.
                this.outputCodeString(data, this.nextFreeCode - 1);
            }

            // Even right after a clear, the first code becomes prevCode, so the next entry builds
            // on it.
            prevCode = code;
        }

    }

    private void initLZWDecoder() {
        // With a root size of 8, clearCode is 256, endCode is 257, the first free code is 258 and
        // codes start at 9 bits.
        this.clearCode = 1 << this.initialCodeSize;
        this.endCode = this.clearCode + 1;
        // 4096 entries cover every 12-bit code. Only the roots are filled here, because later
        // entries are written as they are added.
        this.lzwByteDict = new byte[4096];
        this.lzwParentDict = new int[4096];

        for(int idx = 0; idx < this.clearCode; ++idx) {
            this.lzwByteDict[idx] = (byte)idx;
            this.lzwParentDict[idx] = -1;
        }

        this.initLZWDictionary();
    }

    private void initLZWDictionary() {
        // A clear resets only the counters; old entries above the roots are overwritten later.
        this.nextFreeCode = this.clearCode + 2;
        this.codeSize = this.initialCodeSize + 1;
    }

    private boolean codeInTable(int code) {
        // A code equal to nextFreeCode is the undefined-string case that lzwDecode handles;
        // getCode rejects anything larger.
        return code >= this.nextFreeCode ? false : true;
    }

    private byte rootByte(int code) {
        int current;
        // The parent chain ends at a root, and that root's byte is the first byte of the string.
        for(current = code; this.lzwParentDict[current] >= 0; current = this.lzwParentDict[current]) {
        }

        return this.lzwByteDict[current];
    }

    private void addStringToTable(int parent, byte value) {
        // Once all 4096 codes are used, further entries are dropped and the width stays at 12 bits
        // until a clear code.
        if (this.nextFreeCode >= this.lzwByteDict.length) {
            return;
        }

        this.lzwByteDict[this.nextFreeCode] = value;
        this.lzwParentDict[this.nextFreeCode] = parent;
        // The width grows when the code just assigned equals the largest value of the current
        // width; for example, assigning 511 at 9 bits makes reads use 10 bits.
        if (this.maxCode[this.codeSize] == this.nextFreeCode && this.codeSize < 12) {
            ++this.codeSize;
        }

        ++this.nextFreeCode;
    }

    private void initBitStore() {
        // The store is 257 bytes: a sub-block holds at most 255 bytes, plus up to two bytes of a
        // partly read code kept in front.
        this.bitStore = new byte[257];
        this.bitStoreOff = 0;
        this.bitOffset = 0;
        this.bitsLeft = 0;
    }

    private int getCode() throws IOException {
        // Fewer than codeSize bits remain, so the next sub-block is needed. Since a code is at
        // most 12 bits, at most 11 leftover bits span at most two bytes.
        if (this.codeSize > this.bitsLeft) {
            // refill from the next data sub-block, keeping any unread partial bytes
            int blockLength = this.input.read();
            if (0 == blockLength) {
                // A zero-length sub-block ends the image data, so it is treated as the end code.
                return this.endCode;
            } else if (blockLength < 1) {
                throw new IOException("block length returned as " + blockLength);
            } else {
                int keep = 0;
                if (this.bitsLeft > 0) {
                    keep = 1;
                    // Leftover bytes move to the front, and bitOffset stays valid because it now
                    // refers to byte 0.
                    this.bitStore[0] = this.bitStore[this.bitStoreOff];
                    if (this.bitOffset + this.bitsLeft > 8) {
                        keep = 2;
                        this.bitStore[1] = this.bitStore[this.bitStoreOff + 1];
                    }
                }

                try {
                    this.input.readFully(this.bitStore, keep, blockLength);
                } catch (EOFException e) {
                    throw new EOFException("couldn't read image block");
                }

                this.bitStoreOff = 0;
                this.bitsLeft += blockLength * 8;
                // The recursion extracts the code, and a sub-block that is still too short
                // triggers another refill.
                return this.getCode();
            }
        } else {
            // For example, with codeSize 9 and bitOffset 3, the mask 0xFF8 takes bits 3-7 of this
            // byte and bits 0-3 of the next. Shifting right by 3 yields the 9-bit code, and
            // bitOffset becomes 12, meaning bit 4 of the next byte.
            int mask = this.maskFromCodeSize[this.codeSize] << this.bitOffset;
            int code = mask & this.bitStore[this.bitStoreOff] & 255;
            if (this.bitOffset + this.codeSize > 8) {
                // Bytes are sign-extended before shifting, so each term is masked to its own byte
                // lane.
                code += this.bitStore[this.bitStoreOff + 1] << 8 & mask & '\uff00';
                if (this.bitOffset + this.codeSize > 16) {
                    code += this.bitStore[this.bitStoreOff + 2] << 16 & mask & 16711680;
                }
            }

            code >>= this.bitOffset;
            this.bitsLeft -= this.codeSize;
            this.bitOffset += this.codeSize;

            while(this.bitOffset > 7) {
                this.bitOffset -= 8;
                ++this.bitStoreOff;
            }

            // A code equal to nextFreeCode is allowed for the undefined-string case; any larger
            // code cannot be decoded.
            if (code > this.nextFreeCode) {
                throw new RuntimeImgException("Illegal LZW code in stream", 705);
            } else {
                return code;
            }
        }
    }

    private void initOutputStream() {
        // For example, a width of 100 and an image at left 5, top 2 give a base offset of 205.
        this.bufOffset = this.localTop * this.width + this.localLeft;
        this.xPos = 0;
        this.pass = 0;
        if (this.isInterlaced) {
            this.yIncr = this.incrFromPass[this.pass];
            this.yPos = this.yposStartFromPass[this.pass];
        } else {
            this.yIncr = 1;
            this.yPos = 0;
        }

        this.pixelStack = new byte[4096];
    }

    private void outputCodeString(byte[] data, int code) {
        // Once all four interlace passes have finished, any further output is ignored.
        if (this.pass >= this.incrFromPass.length) {
            return;
        }

        int count;
        // The string is collected back to front into pixelStack by following parents down to a
        // root's -1. Its 4096 bytes cover the longest possible chain.
        for(count = 0; code >= 0; code = this.lzwParentDict[code]) {
            this.pixelStack[count++] = this.lzwByteDict[code];
        }

        for(int idx = count - 1; idx >= 0; --idx) {
            // Pixels that fall outside the logical screen are dropped rather than written.
            if (this.localTop + this.yPos < this.height && this.localLeft + this.xPos < this.width) {
                data[this.bufOffset + this.yPos * this.width + this.xPos] = this.pixelStack[idx];
            }
            ++this.xPos;
            if (this.xPos >= this.localWidth) {
                this.xPos = 0;
                this.yPos += this.yIncr;
                // This is a loop rather than one step because a short image can have passes with
                // no rows; for example, 3 rows skip pass 1, which starts at row 4.
                while (this.yPos >= this.localHeight) {
                    ++this.pass;
                    if (this.pass >= this.incrFromPass.length) {
                        return;
                    }

                    this.yIncr = this.incrFromPass[this.pass];
                    this.yPos = this.yposStartFromPass[this.pass];
                }
            }
        }

    }
}
