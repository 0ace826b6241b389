// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package com.sun.media.jai.codec;

/**
 * Serves the whole array from position zero, and read gives -1 once the position reaches the
 * array's end.
 */
public class ByteArraySeekableStream extends SeekableStream {
    private final byte[] src;
    private long pointer;

    public ByteArraySeekableStream(byte[] src) {
        this.src = src;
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
        return pointer < src.length ? src[(int) pointer++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (len == 0) return 0;
        int n = (int) Math.min(len, src.length - pointer);
        if (n <= 0) return -1;
        System.arraycopy(src, (int) pointer, b, off, n);
        pointer += n;
        return n;
    }
}
