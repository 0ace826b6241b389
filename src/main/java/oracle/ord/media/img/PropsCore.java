/*
 * Builds an ImgProps record for an image. The stream entry points decode the bytes through
 * ImgUtils into a RenderedImage; from that image, file format, MIME type, dimensions, content
 * format and compression format are read off its color model, sample model and the properties its
 * codec set. Each public entry point first sets the static clientSideInvoker flag, which later
 * decides how codecs are registered and whether every image property is copied into formatProps;
 * being static, the flag is shared by all callers. The server-side stream entry runs the work
 * inside AccessController.doPrivileged. internalGetProps logs each failure and turns it into
 * ImgException, and the JAI tile cache is flushed after each extraction.
 */
package oracle.ord.media.img;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Locale;

import javax.media.jai.JAI;

/**
 * Extracts numerous properties from a stream that represents media data.
 * <p>
 *
 *The method <code>GetProps()</code> determines (from a source on an input
 * stream) a set of properties about
 * the source image and returns in a <code>ImgProps</code> object.
 *
 * <p>
 * The <code>ImgProps</code> object
 * contains information including:
 * <ul>
 * <li>dimensions (height and width)
 * <li>length (length, in bytes, of the media)
 * <li>contentFormat (contentformat of data as opposed to format in file)
 * <li>fileFormat
 * <li>compressionFormat: like JPEG or GIF
 * <li>mimeType
 * </ul>
 */
public class PropsCore
{

    /**
     * Obtained once at class load; used here only to flush its tile cache after each extraction.
     */
    private static final JAI jai = Operations.getDefaultJAIInstance();

    // -------------------------------------------------------

    /**
     * Returns image properties for this image. The set of properties includes
     * file format, content format, compression format and MIME type.
     */
    public static ImgProps GetProps(final SeekableStream ssstream)
        throws ImgException
    {
        // Set before the privileged block so GetPropsMethod runs in server mode; it stays set
        // until the next entry call changes it.
        clientSideInvoker = false; // server-side
        try {

          // doPrivileged makes the permission check stop at this class's protection domain, so the
          // decode runs with this code's permissions rather than those of every caller on the
          // stack.
          return AccessController.doPrivileged
            ( new PrivilegedExceptionAction<ImgProps>()
              {
                @Override
                public ImgProps run() throws ImgException
                {
                    // run declares only ImgException, so a PrivilegedActionException can only wrap
                    // that type, and the cast in the catch below holds.
                    return internalGetProps(ssstream);
                }
              }
            );
        }

        catch (PrivilegedActionException pae) {
          // must use the inner Exception (ImgException)
          throw (ImgException)pae.getException();
        }


    } // end GetProps -- server-side

    /**
     * Returns image properties for this image. The set of properties includes
     * file format, content format, compression format and MIME type.
     */
    public static ImgProps GetPropsClient(final SeekableStream ssstream)
      throws ImgException
    {
      // The client path calls straight through, with no privileged block.
      clientSideInvoker = true;
      return internalGetProps(ssstream);
    } // end GetProps -- client-side

    /**
     * internalGetProps() -- a non-source-dependent method for extracting
     * properties.
     *
     */
    private static ImgProps internalGetProps(SeekableStream ssstream)
      throws ImgException
    {
        try
        {
            // Funnels every outcome into ImgException: an ImgException is rethrown as is,
            // RuntimeImgException is unwrapped, OutOfMemoryError becomes OUT_OF_MEMORY, and
            // anything else becomes UNHANDLED_EXCEPTION, each logged at BASIC level first.
            return GetPropsMethod(ssstream);
        }
        catch (ImgException e)
        {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            throw e;
        }
        catch (RuntimeImgException e)
        {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            // getImgException keeps the runtime exception's error code and its embedded
            // SQLException, if it has one.
            throw e.getImgException();
        }
        catch (OutOfMemoryError e)
        {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            // This clause comes before the Throwable clause, so memory exhaustion gets its own
            // code instead of UNHANDLED_EXCEPTION.
            throw new ImgException(ImgException.OUT_OF_MEMORY, e);
        }
        catch (Exception e)
        {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            throw new ImgException(ImgException.UNHANDLED_EXCEPTION, e);
        }
        catch (Throwable e)
        {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            throw new ImgException(ImgException.UNHANDLED_EXCEPTION, e);
        }
    } // end private internalGetProps()


    // ----------------------------------------------------------------------

    /**
     * Gets properties from a <code>RenderedImage</code>: called
     * by server-side method.
     */
    public static ImgProps GetProps(RenderedImage prePopulatedRI)
      throws ImgException
    {
      clientSideInvoker = false;
      // An image that is already decoded skips stream reading, so no length is filled in on this
      // path.
      return internalGetProps(prePopulatedRI);
    }

    // Client-side variant: also copies all image properties into the
    // format properties of the result.
    public static ImgProps GetPropsClient(RenderedImage prePopulatedRI)
      throws ImgException
    {
      // Client mode also copies every image property into formatProps.
      clientSideInvoker = true;
      return internalGetProps(prePopulatedRI);
    }

    /**
     * internalGetProps() -- a non-source-dependent method for extracting
     * properties.
     *
     */
    private static ImgProps internalGetProps(RenderedImage prePopulatedRI)
      throws ImgException
    {
        try
        {
            // Same exception mapping as the stream variant.
            return GetPropsMethod(prePopulatedRI);
        }
        catch (ImgException e)
        {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            throw e;
        }
        catch (RuntimeImgException e)
        {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            throw e.getImgException();
        }
        catch (OutOfMemoryError e)
        {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            throw new ImgException(ImgException.OUT_OF_MEMORY, e);
        }
        catch (Exception e)
        {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            throw new ImgException(ImgException.UNHANDLED_EXCEPTION, e);
        }
        catch (Throwable e)
        {
            DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
            throw new ImgException(ImgException.UNHANDLED_EXCEPTION, e);
        }
    } // end private internalGetProps()

    // ----------------------------------------------------------------------


    private static boolean clientSideInvoker = false; // default: server side

    private static ImgProps GetPropsMethod(SeekableStream ssstream)
        throws ImgException
    {
        // Codecs are registered lazily in the current client/server mode; once Codecs reports
        // loaded, this method does not call registration again, whatever the later mode.
        if (!Codecs.isLoaded())
          Codecs.registerCodecs(clientSideInvoker);

        // The format is detected from the stream first and then used to choose the decoder.
        RenderedImage ri = ImgUtils.decodeImage(ssstream,
                                                ImgUtils.getImageFormat(ssstream));

        // The RenderedImage pass fills every field except length.
        ImgProps props = GetPropsMethod(ri);

        // Length is measured from the stream after the image pass, so the props are synced a
        // second time to pick it up.
        props.length = ImgUtils.seekableStreamLength(ssstream);
        props.syncPropsToFields();  // read length from stream vs getProperty()

        // cleanup here too...
        jai.getTileCache().flush();

        // The tile cache has been flushed twice by now, once inside the image pass and once above.
        return props;
    }


    /**
     * Fetches or finds all properties for a <code>RenderedImage</code>.
     */
    private static ImgProps GetPropsMethod(RenderedImage prePopulatedRI)
          throws ImgException
    {
        // A fresh ImgProps is built for each call; nothing is cached between calls.
        ImgProps props = new ImgProps();

        // codec_name is set by the decoder. An unrecognised file format makes findMimeType throw
        // IllegalArgumentException, which internalGetProps reports as UNHANDLED_EXCEPTION.
        props.fileFormat =
          Codecs.codecNameToFileFormat
          ( (String) prePopulatedRI.getProperty("codec_name") );

        props.mimeType = findMimeType(props.fileFormat);
        props.height = prePopulatedRI.getHeight();
        props.width = prePopulatedRI.getWidth();
        // Both finders below read the same RenderedImage and its properties.
        props.contentFormat = findContentFormat(prePopulatedRI);

        props.compressionFormat = findCompressionFormat(prePopulatedRI);

        props.syncPropsToFields();

        if (clientSideInvoker)
        {
            // Each property is stored under its own name as its toString value; a null name list
            // copies nothing.
            String[] fnames = prePopulatedRI.getPropertyNames();
            if (fnames != null)
                for (int i = 0; i < fnames.length; i++)
                {
                  props.formatProps.setProperty(fnames[i],
                         prePopulatedRI.getProperty(fnames[i]).toString());
                }
        }

        // some cleanup here...
        jai.getTileCache().flush();
        return props;
    }


    // -------------------------------------------------------

    /**
     * Finds the "contentformat" for the image.
     * Returns MONOCHROME for monochrome color models, RAW for color
     * spaces that are not recognized, and null if the color model or
     * sample model is missing.  Otherwise the return string is formatted
     * as follows:
     *
     * [bitdepth]BIT[sample_layout][LUT][interpretation][alpha]
     */
    public static String findContentFormat(RenderedImage ri)
      throws ImgException
    {
      // Each part starts empty, so a part that is never set drops out of the final concatenation.
      String bitdepth_descriptor	        = "";
      String interleaved_descriptor	        = "";
      String lut_descriptor	                = "";
      String interpretation_descriptor	= "";
      String alpha_descriptor	                = "";
      Object layout                         = null;

      ColorModel colorModel = ri.getColorModel();
      SampleModel sampleModel = ri.getSampleModel();
      // Without both models the layout cannot be described, so null is returned rather than a
      // partial string.
      if (colorModel == null) {
          //Not enough information, return null
          return null;
      }
      if (sampleModel == null) {
          return null;
      }
      // Monochrome is checked before the color space, so a monochrome image never gets a bit depth
      // or alpha suffix.
      if (ImgUtils.colorModelIsMonochrome(colorModel))
      {
          return("MONOCHROME");
      }
      else
      {
          //Determines only interpretation_description
          int csType = colorModel.getColorSpace().getType();
          // Only these five color space types build a descriptor. Any other type, including
          // TYPE_CMYK, returns RAW here, before the CMYK special case further down can run.
          switch (csType)
          {
              case ColorSpace.TYPE_GRAY:
                  interpretation_descriptor = "GRAY";
                  break;
              case ColorSpace.TYPE_Lab:
                  interpretation_descriptor = "Lab";
                  break;
              case ColorSpace.TYPE_Luv:
                  interpretation_descriptor = "Luv";
                  break;
              case ColorSpace.TYPE_RGB:
                  interpretation_descriptor = "RGB";
                  break;
              case ColorSpace.TYPE_YCbCr:
                  interpretation_descriptor = "YCbCr";
                  break;
              default:
                  return("RAW");
          }

          // A missing, undefined or "BIP" layout adds nothing; any other value is appended as its
          // string.
          layout = ri.getProperty("sample_layout");
          if ((null == layout)
              || (Image.UndefinedProperty == layout)
              || layout.equals("BIP"))
            interleaved_descriptor = "";
          else
            interleaved_descriptor = layout.toString();

           // The bit depth reported by ImgUtils is written with a BIT suffix, so 8 becomes "8BIT".
           bitdepth_descriptor = new Integer(ImgUtils.inputBitDepth(ri)).toString() + "BIT";

           //Check for LUTS
           if (colorModel instanceof IndexColorModel)
           {
               // A palette model is marked LUT unless pixel_interpretation says "direct". A gray
               // palette also forces GRAY, whatever the color space type said.
               lut_descriptor = "LUT";
               // tell lut from indexed direct color
               Object pixelinterpretation = ri.getProperty("pixel_interpretation");
               if ((Image.UndefinedProperty != pixelinterpretation) && (null != pixelinterpretation))
               {
                   if (pixelinterpretation.equals("direct"))
                     lut_descriptor = "";
               }
               if (ImgUtils.colorModelIsGray(colorModel))
               {
                   interpretation_descriptor = "GRAY";
               }
           }

           //Check for Alpha
           switch (ImgUtils.getAlphaType(colorModel))
           {
               // An alpha type of 1 adds "T" and 0 adds "A"; any other value adds nothing.
               case 1:
                   alpha_descriptor = "T";
                   break;
               case 0:
                   alpha_descriptor = "A";
                   break;
           }
           //Handle special case CMYK/YCCK
           if (ImgUtils.isYCCK(ri) || ImgUtils.isCMYK(ri))
           {
               // CMYK and YCCK override the interpretation and always drop the alpha suffix.
               interpretation_descriptor = "CMYK";
               alpha_descriptor = "";      //  make sure there are no alphas left!
           }
      }

      // Example: bit depth 8, default layout, a palette model in an RGB space, not direct, not
      // gray, alpha type 1 gives "8BIT" + "" + "LUT" + "RGB" + "T" = "8BITLUTRGBT".
      return(bitdepth_descriptor + interleaved_descriptor + lut_descriptor
                  + interpretation_descriptor + alpha_descriptor);
    }

    /**
     * Finds the "compressionFormat" for the image from its codec name
     * and compression properties.
     */
    public static String findCompressionFormat(RenderedImage prePopulatedRI)
      throws ImgException
    {
      // The interlace suffix is used only for GIF, JPEG and PNG. A method other than NONE, in any
      // case, becomes "-" plus its uppercase form, so a method "x" turns JPEG into "JPEG-X".
      // Locale.US keeps the case mapping independent of the default locale.
      String compressionFormat = "";
      Object interlaceMethodObj = prePopulatedRI.getProperty("interlace_method");
      if ((Image.UndefinedProperty != interlaceMethodObj) && (null != interlaceMethodObj))
      {
          String interlaceMethod = (String)interlaceMethodObj;
          if (interlaceMethod.compareToIgnoreCase("NONE") != 0)
              compressionFormat = "-" + interlaceMethod.toUpperCase
                                         (Locale.US);
      } // end if inter. value non-default

      // Codec names are compared ignoring case from here on.
      String codecName = prePopulatedRI.getProperty("codec_name").toString();

      // FlashPix always reports JPEG, without the interlace suffix.
      if (codecName.compareToIgnoreCase("fpx") == 0)
        return("JPEG");

      if (codecName.compareToIgnoreCase("gif") == 0)
      {
          return ("GIFLZW" + compressionFormat);
      }
      if (codecName.compareToIgnoreCase("jpeg") == 0)
      {
          return("JPEG" + compressionFormat);
      }

      if (codecName.compareToIgnoreCase("jp2") == 0)
      {
          return("JPEG2000");
      }
      if (codecName.compareToIgnoreCase("png") == 0)
      {
          return("DEFLATE" + compressionFormat);
      }
      if (codecName.compareToIgnoreCase("wbmp") == 0)
      {
          return("NONE");
      }
      // Both BMP run-length variants map to BMPRLE; any other BMP compression reports NONE.
      if (codecName.compareToIgnoreCase("bmp") == 0)
      {
          // both kinds of run-length-encoding map to BMPRLE
          if ((prePopulatedRI.getProperty("compression").equals("BI_RLE8"))
              || (prePopulatedRI.getProperty("compression").equals("BI_RLE4")))
          {
              return("BMPRLE");
          }
          return("NONE");
      }
      // The four portable-map codecs share one mapping; a compression other than ASCII or RAW
      // gives UNKNOWN.
      if ((codecName.compareToIgnoreCase("pbm") == 0)  ||
          (codecName.compareToIgnoreCase("pgm") == 0)  ||
          (codecName.compareToIgnoreCase("ppm") == 0)  ||
          (codecName.compareToIgnoreCase("pnm") == 0)) {
           //PBMF, PGMF, PPMF all are the same
          if (prePopulatedRI.getProperty("compression").equals("ASCII")) {
              return("ASCII");
          }
          if (prePopulatedRI.getProperty("compression").equals("RAW")) {
              return("RAW");
          }
          return("UNKNOWN");
      }
      if (codecName.compareToIgnoreCase("tiff") == 0)
      {
          // The TIFF compression name is translated through a fixed table, and a name not in the
          // table gives UNKNOWN.
          String tiffCompressionType = (String)
            prePopulatedRI.getProperty("compression");
          if (tiffCompressionType.equals("NONE"))
          {
              return("NONE");
          }
          if (tiffCompressionType.equals("CCITT_G3_1D"))
          {
              return("HUFFMAN3");
          }
          if (tiffCompressionType.equals("CCITT_G3_2D"))
          {
              return("FAX3");
          }
          if (tiffCompressionType.equals("CCITT_G4_2D"))
          {
              return("FAX4");
          }
          if (tiffCompressionType.equals("LZW"))
          {
              return("LZW");
          }
          if (tiffCompressionType.equals("LZWHDIFF"))
          {
              return("LZWHDIFF");
          }
          if (tiffCompressionType.equals("PACKBITS"))
          {
              return("PACKBITS");
          }
          if (tiffCompressionType.equals("JPEG"))
          {
              return("JPEG");
          }
          if (tiffCompressionType.equals("DEFLATE"))
          {
              return("DEFLATE");
          }
          return("UNKNOWN");
      }
      // Pixar RPIX
      if (codecName.compareToIgnoreCase("rpix") == 0)
      {
          // RPIX recognises only a subset of the TIFF names; anything else gives UNKNOWN.
          String tiffCompressionType = (String)
            prePopulatedRI.getProperty("compression");
          if (tiffCompressionType.equals("NONE"))
          {
              return("NONE");
          }
          if (tiffCompressionType.equals("CCITT_G3_2D"))
          {
              return("FAX3");
          }
          if (tiffCompressionType.equals("CCITT_G4_2D"))
          {
              return("FAX4");
          }
          return("UNKNOWN");
      }


      if ((codecName.compareToIgnoreCase("dicm") == 0)  ||
        (codecName.compareToIgnoreCase("ras") == 0)      ||
        (codecName.compareToIgnoreCase("pcx") == 0)      ||
        (codecName.compareToIgnoreCase("cals") == 0)     ||
        (codecName.compareToIgnoreCase("pict") == 0)     ||
        (codecName.compareToIgnoreCase("tga") == 0)) {

            // These codecs report their compression name directly; a value that is not a String
            // falls through to UNKNOWN.
            Object c = prePopulatedRI.getProperty("compression");
            if (c instanceof String)
              return ((String)c);
        } // else fall through

      return("UNKNOWN");
    }


    /**
     * Maps a file format to the MIME type of that standard image format.
     */
     static String findMimeType(String fileFormat)
     {
       // Matching is exact and case-sensitive on the file format code; a code not listed throws,
       // and a null code throws NullPointerException from equals.
       String retMimeType = "";

       if (fileFormat.equals("BMPF"))
         retMimeType = "image/bmp";
       else if (fileFormat.equals("CALS"))
         retMimeType = "image/x-ora-cals";
       else if (fileFormat.equals("FPIX"))
         retMimeType = "image/x-fpx";
       else if (fileFormat.equals("GIFF"))
         retMimeType = "image/gif";
       else if (fileFormat.equals("JFIF"))
         retMimeType = "image/jpeg";
       else if (fileFormat.equals("JP2"))
         retMimeType = "image/jp2";
       else if (fileFormat.equals("PBMF"))
         retMimeType = "image/x-portable-bitmap";
       else if (fileFormat.equals("PCXF"))
         retMimeType = "image/pcx";
       else if (fileFormat.equals("PGMF"))
         retMimeType = "image/x-portable-graymap";
       else if (fileFormat.equals("PICT"))
         retMimeType = "image/pict";
       else if (fileFormat.equals("PNGF"))
         retMimeType = "image/png";
       else if (fileFormat.equals("PPMF"))
         retMimeType = "image/x-portable-pixmap";
       else if (fileFormat.equals("RASF"))
         retMimeType = "image/x-ora-rasf";
       else if (fileFormat.equals("RPIX"))
         retMimeType = "image/x-ora-rpix";
       else if (fileFormat.equals("TGAF"))
         retMimeType = "image/x-ora-tgaf";
       else if (fileFormat.equals("TIFF"))
         retMimeType = "image/tiff";
       else if (fileFormat.equals("WBMP"))
         retMimeType = "image/vnd.wap.wbmp";
       else if (fileFormat.equals("DICM"))
         retMimeType = "application/dicom";
       else
       {
         //invalid format string
         throw new IllegalArgumentException ("unknown fileformat: " +
                        fileFormat+ "for mimetype mapping");
       }
       // Always non-empty when reached, since every unmatched code throws.
       return retMimeType;
    }
}
