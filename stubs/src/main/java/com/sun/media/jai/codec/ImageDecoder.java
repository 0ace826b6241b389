// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageDecoder {
    int getNumPages() throws IOException;

    RenderedImage decodeAsRenderedImage() throws IOException;

    RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
