// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package com.sun.media.jai.codec;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps a static, synchronized registry of codecs keyed by lower-cased format name, so lookups
 * ignore case and a later codec with the same name replaces the earlier one; the static create
 * methods return null for an unknown name.
 */
public abstract class ImageCodec {
    private static final Map<String, ImageCodec> CODECS = new LinkedHashMap<>();

    public static synchronized void registerCodec(ImageCodec codec) {
        CODECS.put(codec.getFormatName().toLowerCase(Locale.ROOT), codec);
    }

    public static synchronized ImageCodec getCodec(String name) {
        return CODECS.get(name.toLowerCase(Locale.ROOT));
    }

    public static ImageEncoder createImageEncoder(String name, OutputStream dst, ImageEncodeParam param) {
        ImageCodec codec = getCodec(name);
        return codec == null ? null : codec.createImageEncoder(dst, param);
    }

    public static ImageDecoder createImageDecoder(String name, SeekableStream src, ImageDecodeParam param) {
        ImageCodec codec = getCodec(name);
        return codec == null ? null : codec.createImageDecoder(src, param);
    }

    /** Names of the codecs that recognise the stream, in registration order; the stream position is kept. */
    public static String[] getDecoderNames(SeekableStream src) throws IOException {
        List<ImageCodec> codecs;
        synchronized (ImageCodec.class) {
            codecs = new ArrayList<>(CODECS.values());
        }
        List<String> names = new ArrayList<>();
        for (ImageCodec codec : codecs) {
            long pos = src.getFilePointer();
            try {
                if (codec.isFormatRecognized(src)) names.add(codec.getFormatName());
            } catch (EOFException e) {
                // too short for this format
            } finally {
                src.seek(pos);
            }
        }
        return names.toArray(new String[0]);
    }

    public static ColorModel createComponentColorModel(SampleModel sm) {
        int bands = sm.getNumBands();
        // Only one to four bands are covered: two and four bands carry alpha, fewer than three are
        // gray, and other band counts or data types the colour model rejects give null.
        if (bands < 1 || bands > 4) return null;
        boolean alpha = bands == 2 || bands == 4;
        ColorSpace cs = ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
        try {
            return new ComponentColorModel(cs, alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE,
                    sm.getDataType());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static ColorModel createGrayIndexColorModel(SampleModel sm, boolean blackIsZero) {
        if (sm.getNumBands() != 1) throw new IllegalArgumentException("gray index colour model needs one band");
        int bits = sm.getSampleSize(0);
        int size = 1 << bits;
        byte[] gray = new byte[size];
        for (int i = 0; i < size; i++) {
            int v = i * 255 / (size - 1);
            gray[i] = (byte) (blackIsZero ? v : 255 - v);
        }
        return new IndexColorModel(bits, size, gray, gray, gray);
    }

    public abstract String getFormatName();

    public int getNumHeaderBytes() {
        return 0;
    }

    public boolean isFormatRecognized(byte[] header) {
        return false;
    }

    public boolean isFormatRecognized(SeekableStream src) throws IOException {
        byte[] header = new byte[getNumHeaderBytes()];
        src.readFully(header);
        return isFormatRecognized(header);
    }

    public abstract Class getDecodeParamClass();

    public abstract Class getEncodeParamClass();

    public abstract boolean canEncodeImage(RenderedImage im, ImageEncodeParam param);

    protected abstract ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param);

    protected abstract ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param);
}
