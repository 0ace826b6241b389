// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package com.sun.media.jai.codec;

public class ByteArraySeekableStream extends SeekableStream {
    private final byte[] src;
    private final int offset;
    private final int length;
    private long pointer;

    public ByteArraySeekableStream(byte[] src, int offset, int length) {
        this.src = src;
        this.offset = offset;
        this.length = length;
    }

    public ByteArraySeekableStream(byte[] src) {
        this(src, 0, src.length);
    }

    public boolean canSeekBackwards() {
        return true;
    }

    public long getFilePointer() {
        return pointer;
    }

    public void seek(long pos) {
        pointer = pos;
    }

    public int read() {
        return pointer < length ? src[offset + (int) pointer++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0) return 0;
        int n = (int) Math.min(len, length - pointer);
        if (n <= 0) return -1;
        System.arraycopy(src, offset + (int) pointer, b, off, n);
        pointer += n;
        return n;
    }

    public int length() {
        return length;
    }
}
