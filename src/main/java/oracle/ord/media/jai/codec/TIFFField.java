package oracle.ord.media.jai.codec;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One TIFF directory entry: tag, type (as TIFFSimpleTag numbers them), count and the values.
 * Values read from a file are held as byte[] (BYTE, SBYTE, UNDEFINED), String[] (ASCII), char[]
 * (SHORT), short[] (SSHORT), long[] (LONG), int[] (SLONG), long[][2] (RATIONAL), int[][2]
 * (SRATIONAL), float[] and double[]; SHORT values given by a caller may also be int[] or short[].
 */
public class TIFFField {
    public static final int TIFF_BYTE = 1;
    public static final int TIFF_SHORT = 3;
    public static final int TIFF_LONG = 4;
    public static final int TIFF_RATIONAL = 5;
    public static final int TIFF_UNDEFINED = 7;

    private final int tag;
    private final int type;
    private final int count;
    private final Object data;

    public TIFFField(int tag, int type, int count, Object data) {
        this.tag = tag;
        this.type = type;
        this.count = count;
        this.data = data;
    }

    public int getTag() {
        return tag;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    /** Value i of any integer type; BYTE, UNDEFINED and SHORT are unsigned. */
    public long getAsLong(int i) {
        Object v = Array.get(data, i);
        if (v instanceof Character)
            return (Character) v;
        if (v instanceof Byte && type != TIFFSimpleTag.TIFF_SBYTE)
            return (Byte) v & 0xff;
        if (v instanceof Short && type == TIFF_SHORT)
            return (Short) v & 0xffff;
        return ((Number) v).longValue();
    }

    public int getAsInt(int i) {
        return (int) getAsLong(i);
    }

    public long[] getAsLongs() {
        return (long[]) data;
    }

    public char[] getAsChars() {
        if (data instanceof char[])
            return (char[]) data;
        char[] c = new char[Array.getLength(data)];
        for (int i = 0; i < c.length; i++)
            c[i] = (char) getAsLong(i);
        return c;
    }

    public byte[] getAsBytes() {
        return (byte[]) data;
    }

    public String getAsString(int i) {
        return getAsStrings()[i];
    }

    /** The NUL-separated strings of an ASCII field (bytes of other byte types are read as ASCII). */
    public String[] getAsStrings() {
        if (data instanceof String[])
            return (String[]) data;
        return splitStrings((byte[]) data);
    }

    public long[] getAsRational(int i) {
        return ((long[][]) data)[i];
    }

    public int[] getAsSRational(int i) {
        return ((int[][]) data)[i];
    }

    static String[] splitStrings(byte[] b) {
        List<String> strings = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= b.length; i++) {
            if (i == b.length ? i > start : b[i] == 0) {
                strings.add(new String(b, start, i - start, StandardCharsets.ISO_8859_1));
                start = i + 1;
            }
        }
        return strings.toArray(new String[0]);
    }
}
