// Stand-in for the JAI Image I/O JPEG 2000 writer of this name, loaded by JP2Codec and ImageIOAdapter; the served jai-imageio-jpeg2000 writer does the work.
package com.sun.media.imageioimpl.plugins.jpeg2000;

import javax.imageio.spi.ImageWriterSpi;

public class J2KImageWriter extends com.github.jaiimageio.jpeg2000.impl.J2KImageWriter {
    public J2KImageWriter(ImageWriterSpi originator) {
        super(originator);
    }
}
