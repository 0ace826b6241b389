/*
 * Reads a JPEG stream's header when constructed and exposes the image to JAI as one tile, decoded
 * the first time it is requested. For "jpeg" and "jpeg-ls" the constructor parses a JPEGHeader,
 * records the frame type, sample depth and component count, and puts interlace, density, IPTC and
 * YCCK entries into the property table. It then sizes the tile and picks a sample model and colour
 * model to match the component count. For "tiff" it instead puts the TIFF JPEGTables data in front
 * of the strip data and decodes everything at once into im or m_raster. getTile later chooses a
 * JAI ImageIO or core reader from the frame type and copies the decoded pixels into the cached
 * tile.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.media.jai.RasterFactory;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;

/**
 * Rendered image backed by a JPEG stream. The header is parsed when the
 * image is constructed; the image data is decoded into a single tile on
 * the first tile request.
 */
public class JPEGHeadImage extends SimpleRenderedImage {

    /**
     * Set only on the "tiff" path when PhotometricInterpretation is 5, and returned by getRaster.
     */
    protected Raster m_raster = null;
    /**
     * Set only on the "tiff" path for non-separated data, and returned by getBufferedImage.
     */
    protected BufferedImage im = null;
    protected ImageReadParam jpegparam = null;
    protected InputStream jpegStream = null;
    /**
     * The same stream as jpegStream, cast once; the "tiff" path reads the directory and strip from
     * it.
     */
    protected SeekableStream iStr = null;
    protected ImageInputStream jpegStreamFromInputStream = null;
    /**
     * Cached result of getTile; it stays null until the first decode and is then returned
     * unchanged.
     */
    protected WritableRaster theTile = null;
    protected WritableRaster raster = null;
    protected BufferedImage image = null;
    // maximum tile buffer size in pixels:
    static final int MAX_BUFFER_SIZE = 0x1000000;
    protected IIOMetadata param = null;

    /**
     * Frame type from the header; getTile uses it to pick the reader.
     */
    private int m_SOF_TYPE;
    /**
     * With one component, 8 or fewer bits give TYPE_BYTE samples and more give TYPE_USHORT, so a
     * 12-bit grayscale frame is stored as unsigned shorts.
     */
    private int m_bitspersample;

    private DebugPrinter m_debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);

    private int xDensity;
    private int yDensity;
    private int densityUnit;
    /**
     * Set only when the header reports an SOF marker; otherwise it stays 0 and defineBandOffsets
     * rejects the image.
     */
    private int numFrameComponents;

    /**
     *  jHeader is a JPEGHeader object, containing header marker data i.e.
     *  JPEG tables.
     */
    public JPEGHeader jHeader = null;

    /**
     * width and height are used only by the "tiff" path; for "jpeg" and "jpeg-ls" the size comes
     * from the parsed header.
     */
    public JPEGHeadImage(InputStream jpegStream, String format,
    							int width, int height) throws IOException {
        this.jpegStream = jpegStream;
        // The cast requires the caller to pass a SeekableStream; any other InputStream fails here
        // with ClassCastException.
        iStr = (SeekableStream) this.jpegStream;
        this.jHeader = new JPEGHeader();

	if (format.equals("jpeg-ls") || format.equals("jpeg")) {
	        // jHeader is read from the JPEG stream.
	        if (format.equals("jpeg-ls")) {
        	    jHeader.readHeader(this.jpegStream, "jpeg-ls");
	        }
	        else if (format.equals("jpeg")) {
        	    jHeader.readHeader(this.jpegStream, "jpeg");
	        }

	        m_SOF_TYPE = jHeader.getSOFType();
	        m_bitspersample = jHeader.getBitsOfSample();
                boolean adobeAPP14Marker = jHeader.getAdobeMarker();
                boolean bSOFMarker = jHeader.getSOFMarker();

	        if (jHeader.isProgressive()) {
		    DebugPrinter.staticDebugPrint("Progressive JPEG Image");
		    properties.put(ImageMetadataHelper.INTERLACE_KEY, ImageMetadataHelper.INTERLACE_PROGRESSIVE);
		}
	        else {
		    properties.put(ImageMetadataHelper.INTERLACE_KEY, ImageMetadataHelper.INTERLACE_NONE);
	        }

		// The component count is also read inside this try, so an IllegalArgumentException from a
		// density getter leaves numFrameComponents at 0 as well.
		try {
		xDensity = jHeader.getXDensity();
		yDensity = jHeader.getYDensity();
	        densityUnit = jHeader.getDensityUnit();

		if(bSOFMarker)
			{
			numFrameComponents = jHeader.getNumComponents();
		        m_debugPrinter.print("SOF Marker found!");
			}
		else
			{
		        m_debugPrinter.print("No SOF Marker found!");
			}
		if(adobeAPP14Marker)
			{
		        m_debugPrinter.print("APP14 Marker found!");
			}
		else	{
		        m_debugPrinter.print("No APP14 Adobe Marker found!");
			}
		// a zero density is not allowed; the density properties are left unset then
		if (xDensity != 0 && yDensity != 0)
			{
			properties.put(ImageMetadataHelper.X_PPU_KEY, new Float(xDensity));
			properties.put(ImageMetadataHelper.Y_PPU_KEY, new Float(yDensity));
			// Unit 0 maps to abstract and 2 to centimetres; 1 and any other value, for example 7,
			// fall to the default and are reported as inches.
			switch (densityUnit) {
			case JPEGHeadEncodeParam.DENSITY_ABSTRACT:		properties.put(ImageMetadataHelper.PIXEL_UNITS_KEY, ImageMetadataHelper.PIXEL_UNITS_ABSTRACT); break;
			case JPEGHeadEncodeParam.DENSITY_CM:		properties.put(ImageMetadataHelper.PIXEL_UNITS_KEY, ImageMetadataHelper.PIXEL_UNITS_CENTIMETER); break;
			default:	properties.put(ImageMetadataHelper.PIXEL_UNITS_KEY, ImageMetadataHelper.PIXEL_UNITS_INCH); 	break;
			}
			}
		}
		catch (IllegalArgumentException ex) {
			// no usable density information; the density properties are left unset
		}
		

		// APP13 marker (0xED) holds the IPTC metadata
		if (jHeader.hasMarkerData(JPEGHeader.M_APP13)){
	            // The payloads of all APP13 markers are combined into one IPTCMetadata object,
	            // stored under IPTC_KEY.
	            IPTCMetadata iptc_meta = IPTCMetadata.createFromApp13Markers(jHeader.getMarkerData(JPEGHeader.M_APP13));
		    properties.put(ImageMetadataHelper.IPTC_KEY, iptc_meta);
		}
	

		ImageReader jpegReader = null;

        	// The core reader is only used here to obtain a default read param; it is disposed
        	// before the constructor returns.
        	jpegReader = ImageIOAdapter.getImageReaderByFormat("jpeg");

	        if ( jpegReader == null ) {
        	    throw new RuntimeException("Cannot find core jpeg reader!");
	        }

        	SeekableStream stream = (SeekableStream) this.jpegStream;
        	ImageInputStream inputStream = ImageIO.createImageInputStream(stream);

        	jpegReader.setInput(inputStream, true);
        	jpegparam = jpegReader.getDefaultReadParam();

        	// The file pointer is saved and restored around this step so the SeekableStream stays
        	// where header parsing left it for getTile.
        	long position = stream.getFilePointer();
		if (jHeader.isYCCK()) {
		    this.properties.put(ImageMetadataHelper.YCCK_KEY, ImageMetadataHelper.YCCK_JPEG_VALUE);
		}
        	stream.seek(position);
        	inputStream.close();
        	jpegReader.dispose();

        	// The single tile covers the whole image unless the pixel count is too large.
        	tileWidth = this.width = jHeader.getImageWidth();
        	tileHeight = this.height = jHeader.getImageHeight();

        	this.minX = 0;
        	this.minY = 0;

        	// The product is taken in float to avoid int overflow; at 2^31 pixels or more the tile
        	// height shrinks to MAX_BUFFER_SIZE/tileWidth, e.g. 50000×50000 gives 16777216/50000 =
        	// 335 rows.
        	if (this.width*(float)this.height >= 2147483648.0f) {
	            tileHeight = MAX_BUFFER_SIZE/tileWidth;
        	}

		// defineBandOffsets throws for any count other than 1, 3 or 4, so only those counts reach
		// the model selection below.
		int bandOffsets[] = defineBandOffsets(numFrameComponents);

	        // Grayscale samples are interleaved with a scanline stride of tileWidth, since there
	        // is one band per pixel.
	        if (numFrameComponents == 1) {
        	    int defaultDataType = m_bitspersample <= 8 ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT;
	            sampleModel = new PixelInterleavedSampleModel(defaultDataType,
        	                                                  tileWidth,
                	                                          tileHeight,
                        	                                  numFrameComponents,
                                	                          tileWidth*numFrameComponents,
                                        	                  bandOffsets);
	 	    colorModel = ImageCodec.createComponentColorModel(sampleModel);
	        } else if ( numFrameComponents == 3 ) {
	            // Three components are packed into one int per pixel, with 8 bits each for red,
	            // green and blue.
	            int RedMask   = 0x00ff0000;
        	    int GreenMask = 0x0000ff00;
        	    int BlueMask  = 0x000000ff;

        	    sampleModel = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT,
                        	                                   tileWidth,
                                	                           tileHeight,
                                        	                   new int[]{RedMask,
                                                	                     GreenMask,
	                                                             BlueMask});

		    colorModel = new DirectColorModel(24, RedMask, GreenMask, BlueMask);

	        } else if ( numFrameComponents == 4 ) {
        	    // A fourth component goes into the top byte and is treated as alpha in a 32-bit
        	    // direct colour model.
        	    int RedMask   = 0x00ff0000;
	            int GreenMask = 0x0000ff00;
        	    int BlueMask  = 0x000000ff;
        	    int AlphaMask = 0xff000000;

	            sampleModel = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT,
        	                                                   tileWidth,
                	                                           tileHeight,
                        	                                   new int[]{RedMask,
                                	                                     GreenMask,
                                        	                             BlueMask,
                                                	                     AlphaMask});

	            colorModel = new DirectColorModel(32, RedMask, GreenMask, BlueMask, AlphaMask);
		} else {
        	    throw new RuntimeException("unhandled number of jpeg bands:" + numFrameComponents);
		}
		}


	// In this path the strip holds JPEG data without full tables, and decoding happens here in the
	// constructor rather than in getTile.
	if (format.equals("tiff")) {
		m_debugPrinter.print("TIFF image encoded as JPEG file!");
		m_debugPrinter.print("Reading header for TIFF ");

		// The caller's width and height size both the image and its single tile.
		width = this.width = tileWidth = width;
		height = this.height = tileHeight = height;
		ImageReader jpegReader = null;
		jpegReader = ImageIOAdapter.getImageReaderByFormat("jpeg");
        	ImageInputStream inputStream = ImageIO.createImageInputStream(iStr);
		jpegparam = jpegReader.getDefaultReadParam();
		TIFFDirectory dir = new TIFFDirectory(iStr, 0);
		// JPEGTables tag
		TIFFField field = dir.getField(347);
		if (field == null) {
			inputStream.close();
			jpegReader.dispose();
			throw new IOException("JPEGTables tag missing in TIFF image");
		}

		// BitsPerSample tag
		TIFFField bitsPerSampleField = dir.getField(258);
		char[] bitsPerSample = null;
		if(bitsPerSampleField == null) {
			bitsPerSample = new char[1];
			bitsPerSample[0] = 1; 
		} else {
			bitsPerSample = bitsPerSampleField.getAsChars();
		}

		int SOI = 0xd8;
		int EOI = 0xd9;
		int last = 0;

		// Counts the bytes left in the strip by reading to the end, then resets to the mark so
		// they can be read again; a 1000-byte strip gives length 1000.
		inputStream.mark();
		int length=0;
		while ((last = inputStream.read()) != -1) {
			length ++;
		}
		inputStream.reset();
		// At least two bytes are needed for the SOI check below.
		if (length < 2) {
			inputStream.close();
			jpegReader.dispose();
			throw new IOException("JPEG strip data too short in TIFF image");
		}

	        // the JPEGTables data is put in front of the strip data;
	        // its trailing EOI marker has to be stripped:

		byte[] tagData = field.getAsBytes();
        	// Sized for the whole strip plus the whole tables data, which is an upper bound
        	// because the tables' EOI, and maybe the strip's SOI, are dropped.
        	byte[] jpegData = new byte[0];
		int tagEnd = tagData.length;
		int jpegSize = length + tagData.length;
		if (jpegData.length <jpegSize) jpegData = new byte[jpegSize];
	        inputStream.mark();

        	// find the EOI marker of the tables data:
	        for ( int i = tagData.length - 2; i > 0; i--) {
			if (tagData[i] == (byte) 255 && tagData[i+1]==(byte) EOI) {
				tagEnd = i;
				break;
				}
		}

		System.arraycopy(tagData, 0, jpegData, 0, tagEnd);

		// keep the first two bytes of the strip unless they are an SOI marker:
		byte d1 = (byte) inputStream.read();
		byte d2 = (byte) inputStream.read();
		if (
			(d1 & 0xff) !=0xff || (d2 & 0xff) != SOI
		)
		{
			jpegData[tagEnd++] = d1;
			jpegData[tagEnd++] = d2;
		}
		// Fills the rest of the strip after the tables: with 98 kept table bytes and a 1000-byte
		// strip starting with SOI, 998 bytes follow, and the last 4 bytes of the 1100-byte buffer
		// stay zero.
		inputStream.readFully(jpegData, tagEnd, length-2);
	        inputStream.reset();

		ByteArrayInputStream bStr = new ByteArrayInputStream(jpegData);
        	ImageInputStream stream = new MemoryCacheImageInputStream(bStr);
	        jpegReader.setInput(stream, true, false);

		// PhotometricInterpretation tag
		int photometric = (int)dir.getFieldAsLong(262);
        	// readRaster returns the raw samples without colour conversion, so separated data
        	// keeps its four channels.
        	if (photometric != 5) {
		// not separated (CMYK) data
	            im = jpegReader.read(0, jpegparam);
		} else {
		// separated (CMYK) data is read as a raster
	            m_raster = jpegReader.readRaster(0, jpegparam);
        	}

		stream.close();
		inputStream.close();
		jpegReader.dispose();

        	// The same large-image tile height cap as in the JPEG path, applied here to the
        	// caller-supplied size.
        	if (width*(float)height >= 2147483648.0f) {
	            tileHeight = MAX_BUFFER_SIZE/tileWidth;
        	}
	}

    }

    /**
     * Non-null only after a "tiff" decode of separated data.
     */
    public Raster getRaster() {
	return m_raster;
    }

    /**
     * Non-null only after a "tiff" decode of data that is not separated.
     */
    public BufferedImage getBufferedImage() {
	return im;
    }


    /**
     * Maps a component count to band offsets in reverse order: 1 gives {0}, 3 gives {2, 1, 0} and
     * 4 gives {3, 2, 1, 0}; any other count throws. JPEGHeadImageDecoder.getBandOffsets also uses
     * it.
     */
    public static int[] defineBandOffsets(int iNumFrameComponents) {
 	int bandOffsets[] = null;

	if (iNumFrameComponents == 1) {
		bandOffsets = new int[] { 0 };
	}
	else if (iNumFrameComponents == 3) {
		bandOffsets = new int[] {2, 1, 0};
	}
	else if (iNumFrameComponents == 4) {
		bandOffsets = new int[] {3, 2, 1, 0};
	}
	else {
        	throw new RuntimeImgException("Unsupported number of bands in JPEG image: "+ iNumFrameComponents, 720);
	}
	return bandOffsets;
    }

    /**
     * Only tile (0,0) exists. Because the method is synchronized, the null check on theTile and
     * its assignment cannot interleave, so the stream is decoded at most once per successful call
     * sequence.
     */
    @Override
    public synchronized Raster getTile(int tileX, int tileY) {

        BufferedImage image = null;
        ImageReader jpegReader = null;

	if (tileX !=0 || tileY!=0)
        	throw new IllegalArgumentException("Illegal tile requested from a JPEG image.");

	if (theTile !=null) {
		return theTile;
	}

	try {
		// SOF3 (lossless), SOF55 (JPEG-LS) and SOF1 frames are read by the JAI ImageIO reader
		if ( (m_SOF_TYPE == JPEGHeader.M_SOF3) || (m_SOF_TYPE == JPEGHeader.M_SOF55) || (m_SOF_TYPE == JPEGHeader.M_SOF1) ) {

	            Iterator iter = ImageIO.getImageReadersByFormatName("jpeg-ls");
        	    while (iter.hasNext()) {
	            	jpegReader = (ImageReader) iter.next();
	            	// Stops at the first matching reader; if none matches, the last one iterated
	            	// is kept and the check below rejects it.
	            	if (jpegReader.getClass().getName().startsWith("com.sun.media.imageio")) break;
        	    }

		    if (jpegReader == null || !jpegReader.getClass().getName().startsWith("com.sun.media.imageio")) {
		        throw new RuntimeImgException("JAI ImageIO is not avaiable.", 705);
		    }
	            try {
	                SeekableStream stream = (SeekableStream) this.jpegStream;
			// Rewinds to the first byte so the reader sees the stream from its start rather than
			// from where header parsing stopped.
			stream.seek(0);
	                ImageInputStream inputStream = ImageIO.createImageInputStream(stream);
        	        jpegReader.setInput(inputStream, true);
	                image = jpegReader.read(0, null);
			inputStream.close();
			jpegReader.dispose();

			ImgUtils.printProcessChain(image, "**ImageIO image chain:");
	            } catch (Exception e) {
			DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
	                throw new RuntimeImgException("jpeg image read error", 703, e);
        	    }
		} else if (jHeader.isYCCK()) {
	            Iterator iter = ImageIO.getImageReadersByFormatName("jpeg-ls");
        	    while (iter.hasNext()) {
	            	jpegReader = (ImageReader) iter.next();
	            	if (jpegReader.getClass().getName().startsWith("com.sun.media.imageio")) break;
        	    }

		    if (jpegReader == null || !jpegReader.getClass().getName().startsWith("com.sun.media.imageio"))
        	    {
		        throw new RuntimeImgException("JAI ImageIO is not avaiable.", 705);
	    	    }
	            try {
	                ImageInputStream inputStream = ImageIO.createImageInputStream((SeekableStream)jpegStream);
	                jpegReader.setInput(inputStream, true);
	                image = jpegReader.read(0, null);
			inputStream.close();
			jpegReader.dispose();
	            } catch (Exception e) {
			DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
	                throw new RuntimeImgException("jpeg image read error", 703, e);
        	    }
		} else {
	            try {
	                ImageInputStream inputStream = ImageIO.createImageInputStream((SeekableStream) this.jpegStream);

        	        jpegReader = ImageIOAdapter.getImageReaderByFormat("jpeg");

	                if ( jpegReader == null ) {
	                    throw new RuntimeException("Cannot find core jpeg reader!");
	                }

	                jpegReader.setInput(inputStream, true);

		        jpegparam = jpegReader.getDefaultReadParam();
	                image = jpegReader.read(0, null);
	
			inputStream.close();
			jpegReader.dispose();
	            } catch (Exception e) {
			DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
	                throw new RuntimeImgException("jpeg image read error", 703, e);
        	    }
		}

            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is a subclass of Error, so this handler has to come before the
                // general Error one to be reported with code 3.
                DebugPrinter.staticDebugPrint(e);
                throw new RuntimeImgException("out of memory in (native) awt jpeg decode",
                        3);
            } catch (Error e) {
                DebugPrinter.staticDebugPrint(e);
                throw new RuntimeImgException("Error in (native) awt jpeg decode",
                        2);
            }
            catch (NegativeArraySizeException e) {
                DebugPrinter.staticDebugPrint(e);
                throw new RuntimeImgException("out of memory in decoding JPEG image",
                        3);
            }

        // The tile is laid out by the constructor's sampleModel. setRect copies samples band by
        // band over the overlapping area, so if the tile height was capped, only the top rows of
        // the image fit.
        try {
            // copy the decoded data into the tile
            theTile = RasterFactory.createWritableRaster(sampleModel, new Point(0, 0));

            if (image != null) {
                theTile.setRect(image.getData());
            }
            else {
                theTile.setRect(raster);
            }
        } catch (OutOfMemoryError e) {
            DebugPrinter.staticDebugPrint(e);
            throw new RuntimeImgException("out of memory in constructing tile", 3);
        }

	return theTile;
    }
}
