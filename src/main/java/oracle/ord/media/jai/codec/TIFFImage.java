package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

/**
 * A page of a TIFF file: pixels from the JDK's TIFF reader in one whole-image tile, tags
 * from its TIFFDirectory. Properties: "compression" (NONE, CCITT_G3_1D, CCITT_G3_2D,
 * CCITT_G4_2D, LZW or LZWHDIFF, JPEG, DEFLATE, PACKBITS, UNKNOWN), "cmyk" for separated
 * images, and the resolution as x/y_pixels_per_unit and pixel_units.
 */
public class TIFFImage extends RasterImage {

    public TIFFImage(SeekableStream input, int page) throws IOException {
        super(read(input, "tiff", page));
        TIFFDirectory dir = new TIFFDirectory(input, page);
        String compression;
        switch (dir.isTagPresent(TIFFSimpleTag.TIFF_TAG_COMPRESSION_TYPE) ? (int) dir.getFieldAsLong(TIFFSimpleTag.TIFF_TAG_COMPRESSION_TYPE) : 1) {
            case 1: compression = "NONE"; break;
            case 2: compression = "CCITT_G3_1D"; break;
            case 3: compression = "CCITT_G3_2D"; break;
            case 4: compression = "CCITT_G4_2D"; break;
            case 5: compression = dir.isTagPresent(317) && dir.getFieldAsLong(317) == 2 ? "LZWHDIFF" : "LZW"; break;
            case 6:
            case 7: compression = "JPEG"; break;
            case 8:
            case 32946: compression = "DEFLATE"; break;
            case 32773: compression = "PACKBITS"; break;
            default: compression = "UNKNOWN";
        }
        setProperty("compression", compression);
        if (dir.isTagPresent(262) && dir.getFieldAsLong(262) == 5)
            setProperty("cmyk", "cmyk_tiff");
        if (dir.isTagPresent(282) && dir.isTagPresent(283)) {
            long[] x = dir.getField(282).getAsRational(0), y = dir.getField(283).getAsRational(0);
            setProperty("x_pixels_per_unit", new Float((float) x[0] / x[1]));
            setProperty("y_pixels_per_unit", new Float((float) y[0] / y[1]));
            long unit = dir.isTagPresent(296) ? dir.getFieldAsLong(296) : 2;
            setProperty("pixel_units", unit == 1 ? "abstract" : unit == 3 ? "centimeter" : "inch");
        }
    }
}
