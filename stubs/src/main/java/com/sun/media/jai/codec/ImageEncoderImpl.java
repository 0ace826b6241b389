// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ImageEncoderImpl implements ImageEncoder {
    protected OutputStream output;
    protected ImageEncodeParam param;

    public ImageEncoderImpl(OutputStream output, ImageEncodeParam param) {
        this.output = output;
        this.param = param;
    }

    public ImageEncodeParam getParam() {
        return param;
    }

    public void setParam(ImageEncodeParam param) {
        this.param = param;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public abstract void encode(RenderedImage im) throws IOException;
}
