/*
 * Decodes a TGA stream into a single-tile PlanarImage. The constructor reads width, height,
 * compression and a content-format string through MMTKImageProcessor, and it picks sample and
 * color models from the depth and color kind. getTile then converts the whole stream into an
 * intermediate format held in a temporary session BLOB, decodes that with JAI's "stream"
 * operation, and caches the raster as the only tile. Decoding replaces the constructor's models
 * with those of the decoded image. For palette images the constructor forces that decode early,
 * because their models come only from it.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.sql.Blob;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;

import oracle.ord.media.codec.mmtk.MMTKImageProcessor;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BLOB;

class TGAFImage extends PlanarImage
{
    private static DebugPrinter debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);
    protected SeekableStream input;
    /**
     * Holds the result of the first getTile(0, 0); once it is set, later calls return it without
     * converting the input again.
     */
    private WritableRaster theTile = null;
    private int bitsPerPixel = 0;
    /**
     * Chooses which intermediate format getTile converts to; it becomes CS_GRAY only for 8-bit
     * grayscale content.
     */
    private int colorSpaceType = ColorSpace.CS_LINEAR_RGB;

    TGAFImage(SeekableStream seekablestream)
    {
        input = seekablestream;

	// Create the image.
        debugPrinter.print("Constructing TGAFImage ...");
        Properties properties = null;
	try
        {
            // Get properties of the TGAF image.
            properties = MMTKImageProcessor.getProperties(input);
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe.getMessage());
        }

        // Set basic information of the image.
        width = new Integer(properties.getProperty("width")).intValue();
        height = new Integer(properties.getProperty("height")).intValue();
        // The whole image is one tile at the origin, so (0, 0) is the only tile getTile serves.
        tileWidth = width;
        tileHeight = height;
        minX = 0;
        minY = 0;

        setProperty("compression", properties.getProperty("compressionFormat"));

        String contentFormat = properties.getProperty("contentFormat").toUpperCase(Locale.US);

	// Determine content format.
	bitsPerPixel = new Integer(contentFormat.substring(0,contentFormat.indexOf("BIT"))).intValue();
	// indexOf must be greater than zero, so the color kind has to follow the depth digits and
	// cannot stand at the start.
	if (contentFormat.indexOf("RGB") > 0)
        {
            if ((bitsPerPixel == 16) || (bitsPerPixel == 24) || (bitsPerPixel == 32))
            {
		// All three RGB depths start with three byte bands; the first getTile call later replaces
		// these models with those of the decoded tile.
		sampleModel = RasterFactory.createPixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, 3);
		colorModel = RasterFactory.createComponentColorModel(DataBuffer.TYPE_BYTE, 
								     ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB),
								     false, false,
								     Transparency.OPAQUE);
                colorSpaceType = ColorSpace.CS_LINEAR_RGB;
            }
            else
            {
                throw new RuntimeImgException("Unsupported RGB format in TGAF", 705);
            }
	}
	else if (contentFormat.indexOf("GRAYSCALE") > 0)
        {
            if (bitsPerPixel == 8)
            {
                sampleModel = RasterFactory.createPixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, 1);
		colorModel = ImageCodec.createComponentColorModel(sampleModel);
                colorSpaceType = ColorSpace.CS_GRAY;
            }
            else
            {
                throw new RuntimeImgException("Unsupported grayscale content format in TGAF", 705);
            }
	}
	else if (contentFormat.indexOf("LUT") > 0)
        {
            if (bitsPerPixel == 8)
            {
                colorSpaceType = ColorSpace.CS_sRGB;
                // No models are set in this branch; getTile fills in colorModel and sampleModel
                // from the decoded palette image.
                getTile(0,0);  // Force the tile to be created so we get at the color map.
            }
            else
            {
                // We have an unsupported LUT value of bitsPerPixel.
                throw new RuntimeImgException("Unsupported LUT content format in TGAF", 705);
            }
        }
	else
	{
            // We have an exception, since we can't get a content format.
            throw new RuntimeImgException("Unsupported content format", 705);
	}
    }

    public Raster getTile(int x, int y)
    {
	if (x == 0 && y == 0)
	{
	    if (theTile != null)
	    {
		return theTile;
	    }

	    BLOB temp = null;
	    try
	    {
		// The temporary BLOB is created on the connection returned for "jdbc:default:connection:",
		// with caching on and session duration.
		temp = BLOB.createTemporary(DriverManager.getConnection("jdbc:default:connection:"), true, BLOB.DURATION_SESSION);

		ExtBlobOutputStream outStream = new ExtBlobOutputStream(temp);
		String options = "";

		String command = null;
		// Depths of 8 or less go to rpix for grayscale and to GIFF for palette data; 16, 24 and
		// 32-bit RGB go to BMPF.
		if (bitsPerPixel <= 8)
		{
		    if (colorSpaceType == ColorSpace.CS_GRAY)
                    {
			// Grayscale, so convert to rpix.
			command = "fileformat=rpix";
                    }
		    else
                    {
			// Paletted image - convert to GIFF.
			command = "fileformat=GIFF";
                    }
		}
		else
                {
		    // Convert all other formats to BMP.
		    command = "fileformat=BMPF";
                }

                debugPrinter.print("Decoding TGAFImage command: " + command);
                MMTKImageProcessor.process(command, options, input, outStream);

                Blob tempBlob = outStream.getBlob();
		// The converted bytes are decoded by whichever JAI codec recognizes them, so the tile's
		// layout comes from that decoder and not from the TGA header.
		RenderedImage outImage = JAI.create("stream", new BlobInputStream(tempBlob));

		colorModel = outImage.getColorModel();
		sampleModel = outImage.getSampleModel();
		theTile = (WritableRaster) outImage.getTile(x, y);

		// Clearing temp after the free stops the finally block from freeing the BLOB a second
		// time.
		BLOB.freeTemporary((BLOB)tempBlob);
		temp = null;
            }
	    catch (SQLException sqle)
            {
		throw new RuntimeImgException(703, sqle);
            }
            catch (IOException ioe)
            {
		throw new RuntimeException(ioe.getMessage());
            }
            finally
            {
		// a failed decode frees the temporary BLOB here
		try
		{
		    // After a failed decode, temp is still set; an SQLException from this cleanup is
		    // dropped so the original exception keeps propagating.
		    if (temp != null) BLOB.freeTemporary(temp);
		}
		catch (SQLException sqle) {}
            }

	    return theTile;
        }

	// Any other coordinate is rejected, because the image has only one tile.
	throw new IllegalArgumentException("Illegal tile requested from a TGAF Image.");
    }
}
