package oracle.ord.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Vector;

/**
 * A TIFF compression scheme: writes the image's strips or tiles to its stream as if they
 * began at currentOffset, puts their fields into the directory and returns their byte count.
 */
public interface TIFFCompressor {

    int compressionType();

    long encode(RenderedImage im, Vector directory, long currentOffset) throws IOException;
}
