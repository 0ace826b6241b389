package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.ord.media.codec.mmtk.MMTKImageProcessor;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.BlobOutputStream;
import oracle.sql.BLOB;

/** The TGAF file image encoder.
   * @see TGAFEncodeParam
   */
public class TGAFImageEncoder extends ImageEncoderImpl {
  private static DebugPrinter debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);

    /** Construct a <code>TGAFImageEncoder</code>.
     * @param output the <code>OutputStream</code> to write the image
     *        encoding to.
     * @param param an instance of <code>TGAFEncodeParam</code> or
     *        <code>null</code>.
     */
    public TGAFImageEncoder(OutputStream output, ImageEncodeParam param) {
        super(output, param);

        this.output = output;
    }

    /** Encode an image into the form that get written to the output
     *  stream.
     *  @param image the <code>RenderedImage</code> to encode.
     *  @exception IOException if an error occurs.
     */
    public void encode(RenderedImage image) throws IOException {
            ColorModel colorModel = image.getColorModel();
            int colorSpaceType = colorModel.getColorSpace().getType();
            String outputFormat = null;

            // Encode the image as "gif", "rpix" or "bmp" for conversion to TGA.
            if(colorModel instanceof IndexColorModel)
            {
		outputFormat = "gif";
            }
	    else if (colorSpaceType == ColorSpace.CS_GRAY ||
		     colorSpaceType == ColorSpace.TYPE_GRAY)
	    {
		outputFormat = "rpix";
	    }
	    else
	    {
		outputFormat = "bmp";
	    }
	    debugPrinter.print("temporary outputformat is "+outputFormat);

	    ImageCodec codec = ImageCodec.getCodec(outputFormat);
	    if (null == codec)
		throw new RuntimeImgException(719);

	    if ( !codec.canEncodeImage(image, null) )
		throw new RuntimeImgException(720);
		
            BLOB temp = null;
            try
            {
                temp = 
		    BLOB.createTemporary(DriverManager.getConnection("jdbc:default:connection"), true, BLOB.DURATION_SESSION);
                BlobOutputStream bosTemp = new BlobOutputStream(temp);
                ImageEncoder tmpEncoder = ImageCodec.createImageEncoder(outputFormat, bosTemp, null);
                tmpEncoder.encode(image);
                bosTemp.close();
                debugPrinter.print("JAI Encoded image into " + outputFormat + " done.");

                String command = null;
		String options = "";

		command = "fileformat=tgaf";

                BlobInputStream blobIs = new BlobInputStream(temp);
                if (param instanceof TGAFEncodeParam)
		{
		    if (((TGAFEncodeParam)param).isCompressed())
                    {
			// We want compression.
			command += " compressionformat=targarle";
                    }
                }

                MMTKImageProcessor.process(command, options, blobIs, output);

                // Do some cleanup with the temporary BLOBs.
                BLOB.freeTemporary(temp); 
                temp = null;
            }
            catch (SQLException sqle)
            {
                throw new RuntimeImgException(714, sqle);
            }
            finally
            {
                // a failed encode frees the temporary BLOB here
                try
                {
                    if (temp != null) BLOB.freeTemporary(temp);
                }
                catch (SQLException sqle) {}
            }
    }
}
