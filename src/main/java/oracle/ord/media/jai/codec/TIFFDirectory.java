/*
 * Each constructor reads the header to learn the byte order. It then either follows the chain of
 * next-directory offsets dirIndex times or goes straight to a given offset. It parses that
 * directory's entries into TIFFFields keyed by tag, with decode turning each entry's raw bytes
 * into the typed array that TIFFField expects. The byte order found in the header governs every
 * later read.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.ord.media.io.RWUtils;

/**
 * One image file directory (IFD) of a TIFF stream, or of a TIFF-structured block such as EXIF.
 * Offsets count from stream position 0, where the header gives the byte order. The stream
 * position is restored afterwards. Entries with an unknown type or data outside the stream are
 * skipped, so junk in EXIF directories drops only those entries.
 */
public class TIFFDirectory {
    /**
     * Keeps entries in file order. A repeated tag keeps its first position but takes the later
     * value.
     */
    private final Map<Integer, TIFFField> fields = new LinkedHashMap<>();
    /**
     * Set by readHeader. Both constructors call it before anything reads with isBigEndian.
     */
    private ByteOrder order;

    /** Reads directory number dirIndex (0 is the first) of the stream. */
    public TIFFDirectory(SeekableStream stream, int dirIndex) throws IOException {
        // Restored in the finally block, so the caller's position survives both success and
        // failure.
        long pos = stream.getFilePointer();
        try {
            long offset = readHeader(stream);
            for (int i = 0; i < dirIndex; i++) {
                // Offsets under 8 are refused, including the 0 that ends the chain. Asking for a
                // directory past the last one therefore throws an IOException.
                stream.seek(checked(offset));
                // Skips the 2-byte count and 12 bytes per entry to reach the next-directory
                // offset. For example, a directory at 8 with 10 entries has its link at 8 + 2 +
                // 120 = 130. The 12L keeps this product in long arithmetic.
                stream.seek(offset + 2 + 12L * RWUtils.readUnsignedShort(stream, isBigEndian()));
                offset = RWUtils.readUnsignedInt(stream, isBigEndian());
            }
            readDirectory(stream, offset);
        } finally {
            stream.seek(pos);
        }
    }

    /** Reads the directory at the given offset from the start of the stream. */
    public TIFFDirectory(SeekableStream stream, long ifdOffset) throws IOException {
        long pos = stream.getFilePointer();
        try {
            readHeader(stream);
            readDirectory(stream, ifdOffset);
        } finally {
            stream.seek(pos);
        }
    }

    /** Reads the byte order and magic number; returns the offset of the first directory. */
    private long readHeader(SeekableStream stream) throws IOException {
        // The header is always at position 0, as every offset counts from there.
        stream.seek(0);
        int b0 = stream.read();
        int b1 = stream.read();
        if (b0 == 'I' && b1 == 'I')
            order = ByteOrder.LITTLE_ENDIAN;
        else if (b0 == 'M' && b1 == 'M')
            order = ByteOrder.BIG_ENDIAN;
        else
            throw new IOException("Not a TIFF stream: bad byte order mark");
        // The magic number is read in the byte order just found.
        if (RWUtils.readUnsignedShort(stream, isBigEndian()) != 42)
            throw new IOException("Not a TIFF stream: bad magic number");
        return RWUtils.readUnsignedInt(stream, isBigEndian());
    }

    private void readDirectory(SeekableStream stream, long offset) throws IOException {
        stream.seek(checked(offset));
        int n = RWUtils.readUnsignedShort(stream, isBigEndian());
        byte[] entry = new byte[12];
        for (int i = 0; i < n; i++) {
            // Each entry is sought afresh because reading an out-of-line value moves the stream
            // pointer.
            stream.seek(offset + 2 + 12L * i);
            try {
                stream.readFully(entry);
            } catch (EOFException e) {
                // A truncated directory keeps the entries read so far.
                break;
            }
            ByteBuffer b = ByteBuffer.wrap(entry).order(order);
            int tag = b.getShort() & 0xffff;
            int type = b.getShort() & 0xffff;
            // The count is masked to stay an unsigned 32-bit value.
            long count = b.getInt() & 0xffffffffL;
            // An unknown type has no size in sizeOfType, so the entry is skipped. Type 0 is
            // skipped too.
            if (type < 1 || type >= TIFFSimpleTag.sizeOfType.length)
                continue;
            // At most 4294967295 times the largest type size, which fits easily in a long.
            long size = count * TIFFSimpleTag.sizeOfType[type];
            byte[] value;
            if (size <= 4) {
                value = new byte[(int) size];
                // After the three reads the buffer sits at byte 8, so inline values are the first
                // size bytes of the last four.
                b.get(value);
            } else {
                long valueOffset = b.getInt() & 0xffffffffL;
                // Probing the last byte detects values running past the end of the stream without
                // allocating for them.
                stream.seek(valueOffset + size - 1);
                if (size > Integer.MAX_VALUE || stream.read() < 0)
                    continue;
                value = new byte[(int) size];
                stream.seek(valueOffset);
                stream.readFully(value);
            }
            // The int casts are exact here. Inline values have a count of at most 4, and
            // out-of-line ones passed the check that count times type size is at most
            // Integer.MAX_VALUE.
            fields.put(tag, new TIFFField(tag, type, (int) count, decode(type, (int) count, value)));
        }
    }

    private Object decode(int type, int n, byte[] value) {
        // View buffers made below inherit this byte order.
        ByteBuffer b = ByteBuffer.wrap(value).order(order);
        switch (type) {
        case TIFFSimpleTag.TIFF_ASCII:
            return TIFFField.splitStrings(value);
        case TIFFSimpleTag.TIFF_SHORT:
            // A char array holds the values as unsigned 16-bit numbers.
            char[] c = new char[n];
            b.asCharBuffer().get(c);
            return c;
        case TIFFSimpleTag.TIFF_SSHORT:
            short[] s = new short[n];
            b.asShortBuffer().get(s);
            return s;
        case TIFFSimpleTag.TIFF_LONG:
            long[] l = new long[n];
            for (int i = 0; i < n; i++)
                l[i] = b.getInt() & 0xffffffffL;
            return l;
        case TIFFSimpleTag.TIFF_SLONG:
            int[] sl = new int[n];
            b.asIntBuffer().get(sl);
            return sl;
        case TIFFSimpleTag.TIFF_RATIONAL:
            long[][] r = new long[n][];
            for (int i = 0; i < n; i++)
                r[i] = new long[] {b.getInt() & 0xffffffffL, b.getInt() & 0xffffffffL};
            return r;
        case TIFFSimpleTag.TIFF_SRATIONAL:
            int[][] sr = new int[n][];
            for (int i = 0; i < n; i++)
                sr[i] = new int[] {b.getInt(), b.getInt()};
            return sr;
        case TIFFSimpleTag.TIFF_FLOAT:
            float[] f = new float[n];
            b.asFloatBuffer().get(f);
            return f;
        case TIFFSimpleTag.TIFF_DOUBLE:
            double[] d = new double[n];
            b.asDoubleBuffer().get(d);
            return d;
        default: // BYTE, SBYTE, UNDEFINED
            return value;
        }
    }

    private static long checked(long offset) throws IOException {
        // Offsets below 8 would point into the header.
        if (offset < 8)
            throw new IOException("Bad TIFF directory offset " + offset);
        return offset;
    }

    public TIFFField getField(int tag) {
        return fields.get(tag);
    }

    public TIFFField[] getFields() {
        return fields.values().toArray(new TIFFField[0]);
    }

    public boolean isTagPresent(int tag) {
        return fields.containsKey(tag);
    }

    public long getFieldAsLong(int tag) {
        // An absent tag makes getField return null, which throws here. Check isTagPresent first.
        return getField(tag).getAsLong(0);
    }

    public boolean isBigEndian() {
        // Before readHeader runs, order is null and this returns false.
        return order == ByteOrder.BIG_ENDIAN;
    }
}
