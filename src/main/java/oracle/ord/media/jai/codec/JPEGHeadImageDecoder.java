/*
 * Plugs the JPEG header reader into JAI's ImageDecoder framework. Callers set the format and tile
 * size through the setters first; decodeAsRenderedImage then builds a JPEGHeadImage, passing the
 * tile size as the image width and height. decodeAndGetTile returns a raster: for "jpeg" it
 * converts the image with JPEGHeadCodec.packedIntToInterleavedByte, and for other formats it takes
 * the image or raster the constructor already decoded.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;

import oracle.ord.media.img.RuntimeImgException;

/**
 * This class allows access to the JPEG header data and to the
 * underlying scan data through the
 * standard Java Advanced Imaging image I/O architecture.
 */
public class JPEGHeadImageDecoder extends ImageDecoderImpl {


	/**
	 * Only stored and returned here; decoding does not read it.
	 */
	int m_numBands;
	String m_format;
	int m_tileWidth;
	int m_tileHeight;

	int m_tileX;
	int m_tileY;

	boolean m_isCMYK;

	public JPEGHeadImageDecoder (InputStream input, ImageDecodeParam param) {
		super(input, param);
	}

	public JPEGHeadImageDecoder (SeekableStream  input, ImageDecodeParam param) {
		super(input, param);
	}

    public int[] getBandOffsets(int iNumBands) {
	return JPEGHeadImage.defineBandOffsets(iNumBands);
	}

    public void setNumBands(int iNumBands) {
	m_numBands = iNumBands;
	}

    public int getNumBands() {
	return m_numBands;
	}

    public void setFormat(String format) {
	m_format = format;
	}

    public String getFormat() {
	return m_format;
	}

    public void setTileWidth(int iTileWidth) {
	m_tileWidth = iTileWidth;
	}

    public void setTileHeight(int iTileHeight) {
	m_tileHeight = iTileHeight;
	}

    public int getTileWidth() {
	return m_tileWidth;
	}

    public int getTileHeight() {
	return m_tileHeight;
	}

    /**
     * A JPEG stream has a single page, so any page other than 0 is rejected.
     */
    @Override
    public RenderedImage decodeAsRenderedImage(int page) throws IOException {

	// In this implementation page numbers start with 0
       if (page != 0) {
            throw new RuntimeImgException(560);
        }

	String format = getFormat();
	if (format == null)
		format = "jpeg";

	// These are passed as the image width and height, which JPEGHeadImage uses only for the "tiff"
	// format.
	int iTileWidth = getTileWidth();
	int iTileHeight = getTileHeight();

        return new JPEGHeadImage(input, format, iTileWidth, iTileHeight);
    }

    public Raster decodeAndGetTile() throws IOException {
	JPEGHeadImage OpImage = (JPEGHeadImage) decodeAsRenderedImage(0);
	Raster raster;

	// an unset format is decoded as "jpeg"
	String format = getFormat();
	// Packed-int "jpeg" tiles are converted to interleaved bytes; other formats read what the
	// constructor already decoded, using the BufferedImage when present and the raster otherwise.
	if (format == null || format.equals("jpeg")) {
		raster = JPEGHeadCodec.packedIntToInterleavedByte(OpImage).getTile(0, 0);
	}
	else {
		BufferedImage image = OpImage.getBufferedImage();

        	if (image != null) {
			raster = image.getTile(0, 0);
		}
            	else {
			raster = OpImage.getRaster();
		}
	}

	return raster;
	}
}
