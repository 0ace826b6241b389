// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

public interface ImageEncoder {
    ImageEncodeParam getParam();

    void setParam(ImageEncodeParam param);

    OutputStream getOutputStream();

    void encode(RenderedImage im) throws IOException;
}
