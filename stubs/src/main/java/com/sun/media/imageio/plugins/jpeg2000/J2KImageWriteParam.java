// Stand-in for the JAI Image I/O JPEG 2000 write parameters of this name, loaded by JP2Codec; the served jai-imageio-jpeg2000 class does the work.
package com.sun.media.imageio.plugins.jpeg2000;

public class J2KImageWriteParam extends com.github.jaiimageio.jpeg2000.J2KImageWriteParam {
}
