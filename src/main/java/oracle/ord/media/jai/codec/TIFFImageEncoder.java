/*
 * Chooses a compressor from the param, with no compression as the fallback. It builds a tag-sorted
 * directory from the image's size, band count, sample depth, colour model and resolution. The
 * compressor writes its data into memory as though it began at offset 8 and adds its own fields to
 * the directory. Only then is the file written: the header, the data, a pad byte for even
 * alignment, the directory, and the values too long to fit in an entry.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * Writes a single-page, big-endian TIFF: the header, the strips or tiles of the
 * compressor that the TIFFEncodeParam names, then the directory.
 */
public class TIFFImageEncoder extends ImageEncoderImpl {

    public TIFFImageEncoder(OutputStream output, ImageEncodeParam param) {
        super(output, param);
    }

    /** Puts a field into a directory kept in ascending tag order, replacing one with the same tag. */
    static void PutField(Vector directory, TIFFField field) {
        // A linear scan for the first tag not below the new one. For example, inserting 257 into
        // [256, 258] puts it at index 1.
        int i = 0;
        while (i < directory.size() && ((TIFFField) directory.get(i)).getTag() < field.getTag())
            i++;
        if (i < directory.size() && ((TIFFField) directory.get(i)).getTag() == field.getTag())
            directory.set(i, field);
        else
            directory.add(i, field);
    }

    public void encode(RenderedImage im) throws IOException {
        // A missing param, or one of another class, gives the defaults of a new TIFFEncodeParam.
        TIFFEncodeParam p = param instanceof TIFFEncodeParam ? (TIFFEncodeParam) param : new TIFFEncodeParam();
        // The compressed data is gathered first: its length, as written, places the directory.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        SeekableOutputStream dataOut = SeekableOutputStream.wrapOutputStream(data);
        TIFFCompressor compressor;
        // Any compression value not listed falls back to TIFFNoneCompressor.
        switch (p.getCompression()) {
            case TIFFEncodeParam.COMPRESSION_CCITT_G3_1D: compressor = new TIFFHuffmanCompressor(dataOut, p); break;
            case TIFFEncodeParam.COMPRESSION_CCITT_G3_2D: compressor = new TIFFFax3Compressor(dataOut, p); break;
            case TIFFEncodeParam.COMPRESSION_CCITT_G4_2D: compressor = new TIFFFax4Compressor(dataOut, p); break;
            case TIFFEncodeParam.COMPRESSION_LZW: compressor = new TIFFLZWCompressor(dataOut, p); break;
            case TIFFEncodeParam.COMPRESSION_JPEG: compressor = new TIFFJPEGCompressor(dataOut, p); break;
            case TIFFEncodeParam.COMPRESSION_PACKBITS: compressor = new TIFFPackbitsCompressor(dataOut, p); break;
            case TIFFEncodeParam.COMPRESSION_DEFLATE: compressor = new TIFFDeflateCompressor(dataOut, p); break;
            default: compressor = new TIFFNoneCompressor(dataOut, p);
        }

        Vector dir = new Vector();
        ColorModel cm = im.getColorModel();
        int bands = im.getSampleModel().getNumBands();
        // Band 0's sample size is written for every band.
        int bits = im.getSampleModel().getSampleSize(0);
        // One colour component gives 1, a CMYK colour space gives 5, and anything else gives 2.
        int photometric = cm.getNumColorComponents() == 1 ? 1 : cm.getColorSpace().getType() == ColorSpace.TYPE_CMYK ? 5 : 2;
        if (cm instanceof IndexColorModel) {
            IndexColorModel icm = (IndexColorModel) cm;
            // The palette size picks the depth: 2 entries give 1 bit, 3 to 16 give 4, and 17 to
            // 256 give 8. Larger maps keep the sample size. For example, 200 entries give bits 8
            // and size 256.
            bits = icm.getMapSize() <= 2 ? 1 : icm.getMapSize() <= 16 ? 4 : icm.getMapSize() <= 256 ? 8 : bits;
            int size = 1 << bits;
            if (ImgUtils.indexColorModelIsBW(icm)) {
                // Black-and-white palettes write no colour map, only 1 or 0 as lutIsBlackIsZero
                // decides.
                photometric = ImgUtils.lutIsBlackIsZero(icm) ? 1 : 0;
            } else {
                photometric = 3;
                // The map holds three planes of size entries each. Entries past getMapSize stay 0.
                char[] map = new char[3 * size];
                for (int i = 0; i < icm.getMapSize(); i++) {
                    // Multiplying by 257 spreads 8 bits over 16, so 255 becomes 65535 and 0 stays
                    // 0.
                    map[i] = (char) (icm.getRed(i) * 257);
                    map[size + i] = (char) (icm.getGreen(i) * 257);
                    map[2 * size + i] = (char) (icm.getBlue(i) * 257);
                }
                PutField(dir, new TIFFField(320, TIFFField.TIFF_SHORT, map.length, map));
            }
        } else if (cm instanceof ComponentColorModel && ImgUtils.colorModelIsGray(cm) && ImgUtils.imBitDepth(im) == 4) {
            bits = 4;
        }
        char[] bitsPerSample = new char[bands];
        java.util.Arrays.fill(bitsPerSample, (char) bits);
        PutField(dir, new TIFFField(256, TIFFField.TIFF_LONG, 1, new long[] {im.getWidth()}));
        PutField(dir, new TIFFField(257, TIFFField.TIFF_LONG, 1, new long[] {im.getHeight()}));
        PutField(dir, new TIFFField(258, TIFFField.TIFF_SHORT, bands, bitsPerSample));
        // The number comes from the compressor itself, so it always matches the data actually
        // written.
        PutField(dir, new TIFFField(TIFFSimpleTag.TIFF_TAG_COMPRESSION_TYPE, TIFFField.TIFF_SHORT, 1, new char[] {(char) compressor.compressionType()}));
        PutField(dir, new TIFFField(262, TIFFField.TIFF_SHORT, 1, new char[] {(char) photometric}));
        PutField(dir, new TIFFField(277, TIFFField.TIFF_SHORT, 1, new char[] {(char) bands}));
        PutField(dir, new TIFFField(284, TIFFField.TIFF_SHORT, 1, new char[] {1}));
        // Alpha adds this field with value 2, except for palette images.
        if (cm.hasAlpha() && !(cm instanceof IndexColorModel))
            PutField(dir, new TIFFField(338, TIFFField.TIFF_SHORT, 1, new char[] {2}));
        // Float images add a per-band field with value 3.
        if (im.getSampleModel().getDataType() == DataBuffer.TYPE_FLOAT) {
            char[] format = new char[bands];
            java.util.Arrays.fill(format, (char) 3);
            PutField(dir, new TIFFField(339, TIFFField.TIFF_SHORT, bands, format));
        }
        // Resolution fields are written only when a nonzero unit is set.
        if (p.getResolutionUnit() != 0) {
            PutField(dir, new TIFFField(282, TIFFField.TIFF_RATIONAL, 1, rational(p.getXResolution())));
            PutField(dir, new TIFFField(283, TIFFField.TIFF_RATIONAL, 1, rational(p.getYResolution())));
            PutField(dir, new TIFFField(296, TIFFField.TIFF_SHORT, 1, new char[] {(char) p.getResolutionUnit()}));
        }

        // 8 is where the data will land, right after the 8-byte header. The compressor also adds
        // its own fields to dir.
        compressor.encode(im, dir, 8);
        // Flushed so that data.size() counts every byte written.
        dataOut.flush();
        // Rounds up to an even offset. For example, 1001 data bytes give 8 + 1001 + 1 = 1010.
        long ifdOffset = 8 + data.size() + data.size() % 2;

        DataOutputStream out = new DataOutputStream(output);
        // "MM" declares big-endian order, which matches DataOutputStream.
        out.writeBytes("MM");
        out.writeShort(42);
        out.writeInt((int) ifdOffset);
        data.writeTo(out);
        // The pad byte here is the one counted in ifdOffset.
        if (data.size() % 2 == 1)
            out.write(0);
        // entries, with the values longer than 4 bytes after the directory
        ByteArrayOutputStream overflow = new ByteArrayOutputStream();
        // Overflow values start after the 2-byte count, 12 bytes per entry and the 4-byte
        // next-directory link. For example, 12 entries at 1010 put them at 1010 + 2 + 144 + 4 =
        // 1160.
        long overflowOffset = ifdOffset + 2 + 12 * dir.size() + 4;
        out.writeShort(dir.size());
        // dir is in ascending tag order because every field went in through PutField.
        for (Object o : dir) {
            TIFFField f = (TIFFField) o;
            byte[] value = valueBytes(f);
            out.writeShort(f.getTag());
            out.writeShort(f.getType());
            out.writeInt(f.getCount());
            if (value.length <= 4) {
                out.write(value);
                // A short value is left-justified and zero-padded to 4 bytes.
                out.write(new byte[4 - value.length]);
            } else {
                out.writeInt((int) (overflowOffset + overflow.size()));
                overflow.write(value);
                // Odd-length values get a pad byte, so each following overflow offset stays even.
                if (value.length % 2 == 1)
                    overflow.write(0);
            }
        }
        // A next-directory offset of 0 ends the chain, so the file has one page.
        out.writeInt(0);
        overflow.writeTo(out);
        out.flush();
    }

    private static long[][] rational(float value) {
        // The value is stored over a denominator of 100. For example, 72.0 becomes 7200/100 and
        // 300.5 becomes 30050/100.
        return new long[][] {{Math.round(value * 100), 100}};
    }

    /** The big-endian bytes of a field's values (BYTE, UNDEFINED, SHORT, LONG and RATIONAL). */
    private static byte[] valueBytes(TIFFField f) throws IOException {
        if (f.getType() == TIFFField.TIFF_BYTE || f.getType() == TIFFField.TIFF_UNDEFINED)
            return f.getAsBytes();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < f.getCount(); i++) {
            if (f.getType() == TIFFField.TIFF_SHORT) {
                // getAsInt accepts char, int or short data. writeShort keeps the low 16 bits.
                out.writeShort(f.getAsInt(i));
            } else if (f.getType() == TIFFField.TIFF_RATIONAL) {
                // Casting to int keeps the low 32 bits, so unsigned values up to 4294967295 still
                // come out as the right four bytes.
                out.writeInt((int) f.getAsRational(i)[0]);
                out.writeInt((int) f.getAsRational(i)[1]);
            } else {
                out.writeInt((int) f.getAsLong(i));
            }
        }
        return bytes.toByteArray();
    }
}
