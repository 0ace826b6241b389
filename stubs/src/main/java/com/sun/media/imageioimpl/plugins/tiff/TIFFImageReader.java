// Stand-in for the JAI Image I/O TIFF reader of this name, loaded by ImageIOAdapter for OrdTiledImage and JPEGHeadImage; the served jai-imageio-core reader does the work.
package com.sun.media.imageioimpl.plugins.tiff;

import javax.imageio.spi.ImageReaderSpi;

public class TIFFImageReader extends com.github.jaiimageio.impl.plugins.tiff.TIFFImageReader {
    public TIFFImageReader(ImageReaderSpi originator) {
        super(originator);
    }
}
