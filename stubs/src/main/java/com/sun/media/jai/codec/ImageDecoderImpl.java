// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;

public abstract class ImageDecoderImpl implements ImageDecoder {
    protected SeekableStream input;
    protected ImageDecodeParam param;

    public ImageDecoderImpl(SeekableStream input, ImageDecodeParam param) {
        this.input = input;
        this.param = param;
    }

    /** Every decoder is made from a SeekableStream; a plain InputStream is not taken (ClassCastException). */
    public ImageDecoderImpl(InputStream input, ImageDecodeParam param) {
        this((SeekableStream) input, param);
    }

    public int getNumPages() throws IOException {
        return 1;
    }

    public RenderedImage decodeAsRenderedImage() throws IOException {
        return decodeAsRenderedImage(0);
    }

    public abstract RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
