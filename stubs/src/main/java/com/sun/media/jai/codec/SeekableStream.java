// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package com.sun.media.jai.codec;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the DataInput readers on the subclass's single-byte read: methods without a suffix are
 * big-endian and the LE ones little-endian, so bytes 01 02 read as 258 by readUnsignedShort and
 * 513 by readUnsignedShortLE, and any of them throws EOFException if the stream ends partway.
 */
public abstract class SeekableStream extends InputStream implements DataInput {
    private long markPos = -1;

    public boolean canSeekBackwards() {
        return false;
    }

    public abstract long getFilePointer() throws IOException;

    public abstract void seek(long pos) throws IOException;

    public abstract int read() throws IOException;

    public abstract int read(byte[] b, int off, int len) throws IOException;

    public boolean markSupported() {
        return canSeekBackwards();
    }

    public synchronized void mark(int readLimit) {
        try {
            markPos = getFilePointer();
        } catch (IOException e) {
            markPos = -1;
        }
    }

    public synchronized void reset() throws IOException {
        if (markPos < 0) throw new IOException("mark not set");
        seek(markPos);
    }

    public final void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public final void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = read(b, off, len);
            if (n < 0) throw new EOFException();
            off += n;
            len -= n;
        }
    }

    public int skipBytes(int n) throws IOException {
        return n <= 0 ? 0 : (int) skip(n);
    }

    private int next() throws IOException {
        int b = read();
        if (b < 0) throw new EOFException();
        return b;
    }

    public final boolean readBoolean() throws IOException {
        return next() != 0;
    }

    public final byte readByte() throws IOException {
        return (byte) next();
    }

    public final int readUnsignedByte() throws IOException {
        return next();
    }

    public final short readShort() throws IOException {
        return (short) readUnsignedShort();
    }

    public final int readUnsignedShort() throws IOException {
        int b1 = next();
        return (b1 << 8) | next();
    }

    public final short readShortLE() throws IOException {
        return (short) readUnsignedShortLE();
    }

    public final int readUnsignedShortLE() throws IOException {
        int b1 = next();
        return b1 | (next() << 8);
    }

    public final char readChar() throws IOException {
        return (char) readUnsignedShort();
    }

    public final int readInt() throws IOException {
        int hi = readUnsignedShort();
        return (hi << 16) | readUnsignedShort();
    }

    public final int readIntLE() throws IOException {
        int lo = readUnsignedShortLE();
        return lo | (readUnsignedShortLE() << 16);
    }

    public final long readUnsignedInt() throws IOException {
        return readInt() & 0xffffffffL;
    }

    public final long readUnsignedIntLE() throws IOException {
        return readIntLE() & 0xffffffffL;
    }

    public final long readLong() throws IOException {
        long hi = readUnsignedInt();
        return (hi << 32) | readUnsignedInt();
    }

    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public final float readFloatLE() throws IOException {
        return Float.intBitsToFloat(readIntLE());
    }

    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public final double readDoubleLE() throws IOException {
        long lo = readUnsignedIntLE();
        return Double.longBitsToDouble(lo | (readUnsignedIntLE() << 32));
    }

    /**
     * A line ends at \n, \r or \r\n; after a lone \r the position is sought back so the next byte
     * is not lost, and null comes only when no byte is left at all.
     */
    public final String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = read();
        if (c < 0) return null;
        while (c >= 0 && c != '\n') {
            if (c == '\r') {
                long p = getFilePointer();
                if (read() != '\n') seek(p);
                break;
            }
            line.write(c);
            c = read();
        }
        return line.toString("ISO-8859-1");
    }

    public final String readUTF() throws IOException {
        return DataInputStream.readUTF(this);
    }
}
