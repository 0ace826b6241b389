/*
 * Writes a RenderedImage as a single-frame GIF. Multi-band input is quantized first. The palette
 * comes from an IndexColorModel, or is built as a gray ramp for one-band data. Next come the
 * header, global color table, optional transparency extension and image descriptor, then the
 * LZW-compressed pixels and the trailer byte. The LZW stage keeps its dictionary in parallel
 * arrays reached through an open-addressed hash. It packs variable-width codes least significant
 * bit first into a byte buffer, sent out as length-prefixed sub-blocks. encode runs every step in
 * a fixed order and overwrites the per-image fields on each call.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.io.OutputStream;

import oracle.ord.media.img.CvtOps;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.RWUtils;

public class GIFImageEncoder extends ImageEncoderImpl {
    private static final char[] MAGIC_ID87 = { 'G', 'I', 'F', '8', '7', 'a' };
    private static final char[] MAGIC_ID89 = { 'G', 'I', 'F', '8', '9', 'a' };
    /**
     * Block introducer bytes from the GIF format: 44 starts an image descriptor, 59 is the
     * trailer, 33 starts an extension and 249 labels a graphic control extension.
     */
    private static final int GIF_IMG_CODE = 44;
    private static final int GIF_END_CODE = 59;
    private static final int GIF_EXT_CODE = 33;
    private static final int GIF_GFX_CODE = 249;
    private int width = 0;
    private int height = 0;
    /**
     * LZW minimum code size written before the pixel data; encode never sets it below 2.
     */
    private int initialCodeSize = 0;
    private int clearCode = 0;
    private int endCode = 0;
    /**
     * Current code width in bits; it starts at initialCodeSize + 1 and never passes 12.
     */
    private int codeSize = 0;
    /**
     * Number of the next free code, which is also the count of codes already assigned.
     */
    private int numCodes = 0;
    /**
     * Code c stands for the string of code lzwParentDict[c] followed by pixel lzwByteDict[c]; a
     * parent of 16383 marks a single-pixel root code.
     */
    private int[] lzwByteDict = null;
    private int[] lzwParentDict = null;
    /**
     * Maps a hash slot to a code number; 65535 marks an empty slot.
     */
    private int[] lzwHash = null;
    private static final int MAX_BITS = 12;
    private static final int MAX_STR = 4096;
    private static final int HASH_FREE = 65535;
    private static final int HASH_SIZE_BITS = 14;
    private static final int HASH_SIZE = 16384;
    private static final int HASH_MASK = 16383;
    private static final int HASH_ROOT = 16383;
    private static final int HASH_SHIFT = 2;
    private static final int HASH_STEP = 2039;
    /**
     * bitStoreOff is the index of the byte being filled and bitOffset the number of its low bits
     * already used.
     */
    private byte[] bitStore = null;
    private int bitStoreOff = 0;
    private int bitOffset = 0;
    private int pixrMinX = 0;
    private int pixrMinY = 0;
    private int[] pixrData = null;
    private int[] pixrIndexMap = null;
    private GIFEncodeParam gifParam = null;
    /**
     * Indexed by codeSize: when the code just added equals this entry the width grows by one bit,
     * and at 12 bits the entry 4095 triggers a dictionary reset instead.
     */
    private static final int[] maxCode = { 0, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4095 };
    /**
     * Keeps the low n bits of the partly filled byte, for n from 0 to 7.
     */
    private static final int[] bitOffsetMask = { 0, 1, 3, 7, 15, 31, 63, 127 };

    public GIFImageEncoder(OutputStream output, ImageEncodeParam param) {
        super(output, param);
        this.output = output;
        if (param == null)
            this.gifParam = new GIFEncodeParam();
        else
            try {
                // An argument that is not a GIFEncodeParam fails this cast, and the failure
                // surfaces as a RuntimeException carrying only the message.
                this.gifParam = (GIFEncodeParam)((GIFEncodeParam)param).clone();
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }
    }

    @Override
    public void encode(RenderedImage image) throws IOException {
        // Every later read uses this possibly quantized image, not the argument.
        RenderedImage ditheredImage = ditherIfNeeded(image);
        this.width = ditheredImage.getWidth();
        this.height = ditheredImage.getHeight();
        SampleModel sampleModel = ditheredImage.getSampleModel();
        ColorModel colorModel = ditheredImage.getColorModel();
        int bitDepth = 0;
        int paletteSize = 0;
        int[] indexMap = null;
        int transparentIndex = -1;
        byte[] reds;
        byte[] greens;
        byte[] blues;

        if ((colorModel instanceof IndexColorModel)) {
            IndexColorModel indexColorModel = (IndexColorModel)colorModel;
            int mapSize = indexColorModel.getMapSize();
            // Finds the smallest bitDepth with 1 << bitDepth >= mapSize, e.g. mapSize 200 gives 8
            // and a 256-entry palette, and mapSize 5 gives 3 and 8 entries.
            while (mapSize > 1 << bitDepth)
                bitDepth++;
            paletteSize = 1 << bitDepth;
            // A GIF color table holds at most 256 entries.
            if (paletteSize > 256) {
                throw new RuntimeImgException("Palette too large for GIF encoding",
                        720);
            }

            // Sized to the full power-of-two palette; getReds and its siblings fill only mapSize
            // entries, so the tail stays zero and the table matches the size written in the
            // header.
            reds = new byte[paletteSize];
            greens = new byte[paletteSize];
            blues = new byte[paletteSize];
            indexColorModel.getReds(reds);
            indexColorModel.getGreens(greens);
            indexColorModel.getBlues(blues);

            int alphaType = ImgUtils.getAlphaType(indexColorModel);
            // A result of 1 takes the color model's own transparent pixel; a result of 0 scans the
            // alpha table.
            if (alphaType == 1) {
                transparentIndex = indexColorModel.getTransparentPixel();
            } else if (alphaType == 0) {
                byte[] alphas = new byte[paletteSize];
                indexColorModel.getAlphas(alphas);
                // GIF allows a single transparent index, so the first zero-alpha entry becomes it.
                for (int i = 0; i < alphas.length; i++)
                    if (alphas[i] == 0)
                        if (transparentIndex == -1) {
                            transparentIndex = i;
                        } else {
                            // further fully transparent entries are remapped onto the first one
                            if (null == indexMap) {
                                // An identity map over every 8-bit index; only the extra
                                // transparent entries are redirected, and encodeRaster applies it
                                // to each row.
                                indexMap = new int[256];
                                for (int j = 0; j < indexMap.length; j++) {
                                    indexMap[j] = j;
                                }
                            }
                            indexMap[i] = transparentIndex;
                        }
            }
        } else if (sampleModel.getNumBands() == 1) {
            bitDepth = ImgUtils.imBitDepth(ditheredImage);
            paletteSize = 1 << bitDepth;
            if (paletteSize > 256) {
                throw new RuntimeImgException("Palette too large for GIF encoding",
                        720);
            }

            reds = new byte[paletteSize];
            greens = new byte[paletteSize];
            blues = new byte[paletteSize];
            // Example: bitDepth 4 gives 16 entries and step 255 / 15 = 17, so the ramp runs 0, 17,
            // ..., 255.
            int step = 255 / (paletteSize - 1);

            // linear gray ramp
            for (int i = 0; i < paletteSize; i++) {
                reds[i] = (byte) (i * step);
                greens[i] = (byte) (i * step);
                blues[i] = (byte) (i * step);
            }
        } else {
            throw new RuntimeImgException("Non-encodable rendered image", 720);
        }

        // The opaque flag selects the version string written first.
        writeHeader(bitDepth, transparentIndex == -1);

        writeGlobalColorTable(reds, greens, blues);

        // The graphic control extension must come before the image descriptor it applies to.
        if (transparentIndex != -1) {
            writeGraphicControlExt(transparentIndex);
        }

        writeLocalHeader();

        // GIF does not allow an LZW minimum code size below 2, so 1-bit images still start at 2.
        if (bitDepth < 2)
            this.initialCodeSize = 2;
        else {
            this.initialCodeSize = bitDepth;
        }
        encodeRaster(ditheredImage, indexMap);
        this.output.write(GIF_END_CODE);
    }

    private void writeHeader(int bitDepth, boolean opaque) throws IOException {
        // transparency needs the graphic control extension, which requires GIF89a
        char[] magic = MAGIC_ID87;
        if (!opaque) {
            magic = MAGIC_ID89;
        }

        for (int i = 0; i < magic.length; i++) {
            this.output.write((byte)magic[i]);
        }

        RWUtils.writeUnsignedShortLE(this.output, this.width);
        RWUtils.writeUnsignedShortLE(this.output, this.height);

        // Packed field: the top bit flags a global color table, bits 4 to 6 give color resolution
        // and bits 0 to 2 the table size as 2^(n+1); bitDepth 8 gives 0x80 | 0x70 | 0x07 = 0xF7.
        this.output.write(0x80 | bitDepth - 1 << 4 | bitDepth - 1);

        // Background color index 0 and pixel aspect ratio 0.
        this.output.write(0);
        this.output.write(0);
    }

    private void writeGlobalColorTable(byte[] reds, byte[] greens, byte[] blues) throws IOException {
        // One RGB triplet per palette entry, so the entry count must equal the size declared in
        // the header.
        for (int i = 0; i < reds.length; i++) {
            this.output.write(reds[i]);
            this.output.write(greens[i]);
            this.output.write(blues[i]);
        }
    }

    private void writeGraphicControlExt(int transparentIndex) throws IOException {
        this.output.write(GIF_EXT_CODE);
        this.output.write(GIF_GFX_CODE);
        // Block size 4, then packed byte 1 (only the transparent color flag), delay 0, the index
        // and a zero terminator.
        this.output.write(4);

        this.output.write(1);
        RWUtils.writeUnsignedShortLE(this.output, 0);

        this.output.write((byte)transparentIndex);

        this.output.write(0);
    }

    private void writeLocalHeader() throws IOException {
        this.output.write(GIF_IMG_CODE);

        // The image sits at the top-left corner and covers the whole logical screen.
        RWUtils.writeUnsignedShortLE(this.output, 0);
        RWUtils.writeUnsignedShortLE(this.output, 0);

        RWUtils.writeUnsignedShortLE(this.output, this.width);
        RWUtils.writeUnsignedShortLE(this.output, this.height);

        // Packed 0 means no local color table and no interlacing, so decoders use the global
        // table.
        this.output.write(0);
    }

    private void encodeRaster(RenderedImage image, int[] indexMap) throws IOException {
        initLZWEncoder();

        this.output.write(this.initialCodeSize);

        initBitStreamer();

        initPixelReader(image, indexMap);

        // The data stream opens with a clear code.
        writeCode(this.clearCode);
        // Holds the code of the current string; HASH_ROOT means no string has started yet.
        int prefix = HASH_ROOT;
        int entry = 0;
        int found = 0;

        int rowLength = this.width;
        int y = this.pixrMinY;
        while (y < this.pixrMinY + this.height) {
            Raster row = image.getData(new Rectangle(this.pixrMinX, y, this.width, 1));
            this.pixrData = row.getPixels(this.pixrMinX, y, this.width, 1, this.pixrData);

            // Merges duplicate transparent entries before they reach the dictionary.
            if (indexMap != null) {
                for (int x = 0; x < rowLength; x++)
                    this.pixrData[x] = indexMap[this.pixrData[x]];
            }
            for (int x = 0; x < rowLength; x++) {
                int pixel = this.pixrData[x];

                // look up the string prefix + pixel in the dictionary
                found = HASH_ROOT;
                // Since pixel < 256 and prefix <= 16383, pixel << 2 ^ prefix stays within 14 bits;
                // e.g. pixel 3 with the root prefix gives 12 ^ 16383 = 16371. Collisions probe
                // forward by 2039 modulo 16384.
                int slot = pixel << HASH_SHIFT ^ prefix;

                while ((entry = this.lzwHash[slot]) != HASH_FREE) {
                    if ((this.lzwParentDict[entry] == prefix) && (this.lzwByteDict[entry] == pixel)) {
                        found = entry;
                        break;
                    }
                    slot = slot + HASH_STEP & HASH_MASK;
                }
                if (found != HASH_ROOT) {
                    prefix = found;
                } else {
                    writeCode(prefix);
                    // Trace with initialCodeSize 8: the width starts at 9 and grows to 10 when
                    // code 512 is added; once 12-bit code 4095 is added, a clear code is emitted
                    // and the dictionary restarts at 9 bits.
                    if (addCode(pixel, prefix) == maxCode[this.codeSize])
                        if (this.codeSize == MAX_BITS) {
                            writeCode(this.clearCode);
                            initLZWDictionary();
                        } else {
                            this.codeSize += 1;
                        }
                    // The root code for pixel p is p, because initLZWDictionary adds roots in
                    // order, so the new string starts as that pixel's code.
                    prefix = pixel;
                }
            }

            y++;
        }

        // The pending string is emitted unless no pixel was read.
        if (prefix != HASH_ROOT)
            writeCode(prefix);
        writeCode(this.endCode);

        flushBitStreamer();
    }

    private void initLZWEncoder() {
        // Example: initialCodeSize 8 gives clear code 256, end code 257 and 258 as the first free
        // code.
        this.clearCode = (1 << this.initialCodeSize);
        this.endCode = (this.clearCode + 1);

        this.lzwByteDict = new int[MAX_STR];
        this.lzwParentDict = new int[MAX_STR];
        this.lzwHash = new int[HASH_SIZE];

        initLZWDictionary();
    }

    private void initLZWDictionary() {
        this.numCodes = 0;
        this.codeSize = (this.initialCodeSize + 1);

        // All slots are emptied before reseeding, so codes from before a reset can no longer be
        // found.
        for (int i = 0; i < this.lzwHash.length; i++) {
            this.lzwHash[i] = HASH_FREE;
        }
        // Seeds codes 0 through endCode as roots, leaving numCodes at endCode + 1.
        for (int i = 0; i <= this.endCode; i++)
            addCode(i, HASH_ROOT);
    }

    private void initBitStreamer() {
        // 257 bytes because a write starts with at most 254 full bytes plus a partial one, and a
        // 12-bit code on 7 used bits spans 19 bits, reaching index 256.
        this.bitStore = new byte[257];
        this.bitStoreOff = 0;
        this.bitOffset = 0;
    }

    private void initPixelReader(RenderedImage image, int[] indexMap) {
        this.pixrMinX = image.getMinX();
        this.pixrMinY = image.getMinY();

        this.pixrIndexMap = indexMap;
        // Reused for every row, since getPixels fills a passed array in place.
        this.pixrData = new int[this.width];
    }

    private void writeCode(int code) throws IOException {
        // Places the new code above the bits already in the current byte, giving the
        // least-significant-bit-first order GIF needs.
        int bits = code << this.bitOffset | this.bitStore[this.bitStoreOff] & bitOffsetMask[this.bitOffset];
        int bitCount = this.codeSize + this.bitOffset;

        // Example: bitOffset 3 and codeSize 9 give bitCount 12, so one byte is completed and four
        // bits are left in the next, making bitOffset 4.
        this.bitOffset = (bitCount & 0x7);

        while (bitCount > 0) {
            this.bitStore[this.bitStoreOff] = ((byte)(bits & 0xFF));
            bits >>= 8;
            bitCount -= 8;

            // Only completed bytes advance the index; the partial byte stays at bitStoreOff for
            // the next code to fill.
            if (bitCount >= 0) {
                this.bitStoreOff += 1;
            }
        }
        // emit a full 255-byte sub-block and carry over the remaining bytes
        if (this.bitStoreOff > 254) {
            this.output.write(255);
            this.output.write(this.bitStore, 0, 255);

            this.bitStoreOff -= 255;

            // Reused as the count of bits left after the sub-block; up to two bytes past index 254
            // are moved to the front.
            bits = this.bitStoreOff * 8 + this.bitOffset;
            if (bits > 0)
                this.bitStore[0] = this.bitStore[255];
            if (bits > 8)
                this.bitStore[1] = this.bitStore[256];
        }
    }

    private void flushBitStreamer() throws IOException {
        // Counts the partly filled byte so it is written too.
        if (this.bitOffset != 0) {
            this.bitStoreOff += 1;
        }
        if (this.bitStoreOff != 0) {
            this.output.write(this.bitStoreOff);
            this.output.write(this.bitStore, 0, this.bitStoreOff);
        }

        // A zero-length block ends the image data.
        this.output.write(0);
    }

    private int addCode(int pixel, int prefix) {
        // When the dictionary is full, returns 65535 without storing anything.
        if (this.numCodes >= MAX_STR) {
            return 65535;
        }
        int slot = pixel << HASH_SHIFT ^ prefix;

        // The hash has 16384 slots for at most 4096 codes, so probing always finds an empty slot.
        while (this.lzwHash[slot] != HASH_FREE)
            slot = slot + HASH_STEP & HASH_MASK;
        this.lzwHash[slot] = this.numCodes;
        this.lzwByteDict[this.numCodes] = pixel;
        this.lzwParentDict[this.numCodes] = prefix;

        return this.numCodes++;
    }

    /**
     * Uses the same hash and probe sequence as encodeRaster and returns 16383 when the string is
     * absent.
     */
    private int searchDictionary(int pixel, int prefix) {
        int entry = 0;

        int slot = pixel << HASH_SHIFT ^ prefix;

        while ((entry = this.lzwHash[slot]) != HASH_FREE) {
            if ((this.lzwParentDict[entry] == prefix) && (this.lzwByteDict[entry] == pixel)) {
                return entry;
            }
            slot = slot + HASH_STEP & HASH_MASK;
        }
        return HASH_ROOT;
    }

    private RenderedImage ditherIfNeeded(RenderedImage image) {
        // Multi-band images go through CvtOps.quantizeRGB with arguments 8 and 3; single-band
        // images are returned unchanged.
        if (image.getSampleModel().getNumBands() > 1)
            return CvtOps.quantizeRGB(image, 8, 3);
        return image;
    }
}
