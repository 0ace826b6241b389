// Stand-in for the JAI Image I/O JPEG 2000 reader of this name, loaded by JP2Codec and ImageIOAdapter; the served jai-imageio-jpeg2000 reader does the work.
package com.sun.media.imageioimpl.plugins.jpeg2000;

import javax.imageio.spi.ImageReaderSpi;

public class J2KImageReader extends com.github.jaiimageio.jpeg2000.impl.J2KImageReader {
    public J2KImageReader(ImageReaderSpi originator) {
        super(originator);
    }
}
