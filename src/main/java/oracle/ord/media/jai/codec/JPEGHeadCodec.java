package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.OutputStream;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;

/**
 * codec for jpeg headers.
 */
public final class JPEGHeadCodec
  extends ImageCodec
{

  public static final int KIDISCL_RMASK                       = 0x00ff0000;
  public static final int KIDISCL_RSHIFT                      = 16;
  public static final int KIDISCL_GMASK                       = 0x0000ff00;
  public static final int KIDISCL_GSHIFT                      = 8;
  public static final int KIDISCL_BMASK                       = 0x000000ff;
  public static final int KIDISCL_BSHIFT                      = 0;

  public String getFormatName()
  {
    return "jpeg";
  } // END getFormatName

  public int getNumHeaderBytes()
  {
    return 3;
  } // END getNumHeaderBytes

  public boolean isFormatRecognized(byte[] header)
  {
    // SOI marker (ff d8) followed by the start of the next marker
    return ((header[0] == (byte)0xff) &&
            (header[1] == (byte)0xd8) &&
            (header[2] == (byte)0xff));
  } // END isFormatRecognized

  public Class getEncodeParamClass()
  {
    return JPEGHeadEncodeParam.class;
  } // END getEncodeParamClass


  /**
   * Returns <code>Object.class</code> for JPEG.
   */
  public Class getDecodeParamClass()
  {
    return Object.class;
  } // END getDecodeParamClass


  /**
   * Determines whether the given image can be encoded subject
   * to the given encoding parameters.
   *
   * @param rim the image to check
   * @param param the ImageEncodeParam object to check
   */
  public boolean canEncodeImage(RenderedImage rim, ImageEncodeParam param)
  {
    return true;
  } // END canEncodeImage


  protected ImageEncoder createImageEncoder(OutputStream dst,
                                            ImageEncodeParam param)
  {
    JPEGHeadEncodeParam encParam = null;

    if (param != null)
      encParam = (JPEGHeadEncodeParam)param;

    return new JPEGHeadImageEncoder(dst, encParam);
  } // END createImageEncoder


  protected ImageDecoder createImageDecoder(SeekableStream src,
                                            ImageDecodeParam param)
  {
    return new JPEGHeadImageDecoder(src, param);
  } // END createImageDecoder


  /**
   * convert an int packed image to interleaved bytes
   */
  public static RenderedImage packedIntToInterleavedByte(RenderedImage rim)
  {
    // check it's packed int and if so , make it interleaved byte

    // if it's not packed int, nothing to do
    if (!(rim.getSampleModel() instanceof SinglePixelPackedSampleModel))
      return rim;

    // which type of image
    int sppInterleaved = rim.getSampleModel().getNumBands();
    int imageType = -1;
    if (sppInterleaved == 1)
      imageType = BufferedImage.TYPE_BYTE_GRAY;
    else if (sppInterleaved == 3)
      imageType = BufferedImage.TYPE_3BYTE_BGR;
    else 
      if (sppInterleaved == 4)
        imageType = BufferedImage.TYPE_4BYTE_ABGR;
      else
        throw new RuntimeException("Unsupported number of jpeg bands ( " +
                                   sppInterleaved + ")");

    //////////////////////////////////
    // BufferedImage has trouble with packed stuff
    //    (or typeStuff in getCompatibleWritWithQualtiy?) .
    //    even greybuffered has data hosedup
    RenderedOp newRIOp = null;
    try
    {
      BufferedImage bufDest = new BufferedImage(rim.getWidth(),
                                                rim.getHeight(),
                                                imageType);

      WritableRaster ras = bufDest.getWritableTile(0, 0);
      ras.setRect(rim.getData());
      // not sure if need below
      bufDest.releaseWritableTile(0, 0); // written
                    
      // JAI: wrap bi with renderedop
      newRIOp = JAI.create("wrapnull", bufDest);
                    
      // copy old Props
      // LATER: see if works if set prop before create??
      String[] props = rim.getPropertyNames();
      String curProp = null;
      Object curValue = null;
      if (props != null)
      {

        for (int i = 0; i < props.length; i++)
        {

          curProp = props[i];
          curValue = rim.getProperty(curProp);
          try
          {
            newRIOp.setProperty(curProp, curValue);
          }
          catch (RuntimeException e)
          {
          } // END catch

        }
      }
    }
    catch (NegativeArraySizeException e)
    {
     /**
     * the decoder might have said, ok this is too big for me
     *      it might have thought is can decode it into the bit buffer
     *      that would have let it get 95%, but it failed here
     */
      DebugPrinter.staticDebugPrint(e);
      throw new RuntimeImgException("out of memory in packedIntToInterleavedByte", 3);
    } // END catch
    catch (OutOfMemoryError e)
    {
      DebugPrinter.staticDebugPrint(e);
      throw new RuntimeImgException("out of memory in packedIntToInterleavedByte", 3);
    } // END catch
    catch (Throwable t)
    {
      throw new RuntimeImgException("unexpected exception in packedIntToInterleavedByte", 2, t);
    } // END catch


    return newRIOp;
  } // END packedIntToInterleavedByte


  /**
   * convert an int packed image to interleaved bytes
   */
  public static RenderedImage packedIntToInterleavedByte(RenderedImage rim,
                                                         boolean  useSampleModelHack)

  {

    // check it's packed int and if so , make it interleaved byte

    // if it's not packed int, nothing to do
    if (!(rim.getSampleModel() instanceof SinglePixelPackedSampleModel))
      return rim;

    if (!useSampleModelHack)
      return packedIntToInterleavedByte(rim);

    // which type of image
    int sppInterleaved = rim.getSampleModel().getNumBands();
    int imageType = -1;
    if (sppInterleaved == 1)
      imageType = BufferedImage.TYPE_BYTE_GRAY;
    else if (sppInterleaved == 3)
      imageType = BufferedImage.TYPE_3BYTE_BGR;
    else 
      if (sppInterleaved == 4)
        imageType = BufferedImage.TYPE_4BYTE_ABGR;
      else
        throw new RuntimeException("Unsupported number of jpeg bands ( " +
                                   sppInterleaved + ")");
    //////////////////////////////////
    // BufferedImage has trouble with packed stuff
    //    (or typeStuff in getCompatibleWritWithQualtiy?) .
    //    even greybuffered has data hosedup

    RenderedOp newRIOp = null;

    BufferedImage bufDest;
    try
    {
      bufDest = new BufferedImage(rim.getWidth(),
                                  rim.getHeight(),
                                  imageType);
    }
    catch (NegativeArraySizeException e)
    {
          /**
     * the decoder might have said, ok this is too big for me
     *      it might have thought is can decode it into the bit buffer
     *      that would have let it get 95%, but it failed here
     */
      DebugPrinter.staticDebugPrint(e);
      throw new RuntimeImgException("out of memory in packedIntToInterleavedByte", 3);
    } // END catch
    catch (OutOfMemoryError e)
    {
      DebugPrinter.staticDebugPrint(e);
      throw new RuntimeImgException("out of memory in packedIntToInterleavedByte", 3);
    } // END catch

    // note, we should really use a color space and color model too, but
    //    we won't, since jpeg color model?

    // see if we can get away with dodge of copy
    WritableRaster ras = bufDest.getRaster();

    ras.setRect(rim.getData());
    WritableRaster intRast = ras;

    // should be ok
    PixelInterleavedSampleModel smPBBy =
      (PixelInterleavedSampleModel)intRast.getSampleModel();

    // create aliased band range based on
    //    bufDest sampleModel
    switch (sppInterleaved)
    {
    case 3: // aliased bgr byte raster
      intRast = Raster.createInterleavedRaster(intRast.getDataBuffer(),
                                             intRast.getWidth(),
                                             intRast.getHeight(),
                                             smPBBy.getScanlineStride(),
                                             smPBBy.getPixelStride(),
                                             new int[] {0, 1, 2},
                                             null);
      break;
    case 4: // aliased ABGR byte raster
      intRast = Raster.createInterleavedRaster(intRast.getDataBuffer(),
                                             intRast.getWidth(),
                                             intRast.getHeight(),
                                             smPBBy.getScanlineStride(),
                                             smPBBy.getPixelStride(),
                                             new int[] {0, 1, 2, 3},
                                             null);
      break;
    } // END switch

    bufDest.setData(intRast);

    // JAI: wrap bi with renderedop
    newRIOp = JAI.create("wrapnull", bufDest);
                  
    // copy any old Props
    // LATER: see if works if set prop before create??
    String[] props = rim.getPropertyNames();
    String curProp = null;
    Object curValue = null;
    if (props != null)
    {

      for (int i = 0; i < props.length; i++)
      {

        curProp = props[i];
        curValue = rim.getProperty(curProp);
        try
        {
          newRIOp.setProperty(curProp, curValue);
        }
        catch (RuntimeException e)
        {
        } // END catch
      }
    }

    return newRIOp;
  } // END packedIntToInterleavedByte(rim, useSampleModeHack)

  /**
   * checks for packed int with 
   *     red-mask 0xff0000, bits 8
   *            green-mask 0xff00, bits 8
   *            blue-mask  0xff, bits 8
   */
  public static boolean isJpegPacked(RenderedImage rim)
  {
    String explain =  doIsJpegPacked(rim);

    DebugPrinter.staticDebugPrint("isJpegPacked: " + explain);

    return  explain == null;
  } // END isJpegPacked


  /**
   * return reason it's not packed or null if it is packed
   * LATEST:XXX: if we need performance, we can remove the string concat when
   *    not doing debugging
   */
  private static String doIsJpegPacked(RenderedImage rim)
  {
    if ((!(rim.getSampleModel() instanceof SinglePixelPackedSampleModel)) ||
        (!(rim.getColorModel() instanceof DirectColorModel)))
      return  "color or sample model not appropriate class";

    SinglePixelPackedSampleModel sm =
      (SinglePixelPackedSampleModel)rim.getSampleModel();
    DirectColorModel cm =
      (DirectColorModel)rim.getColorModel();

    if (sm.getTransferType() != DataBuffer.TYPE_INT)
      return  "non INT transfer type";

    // bit masks for red, green, blue
    int [] bitMasks = sm.getBitMasks();

    if ((sm.getNumBands() != 3) && (sm.getNumBands() != 4))
      return  "num bands!=3 or 4";

    if (bitMasks[0] != KIDISCL_RMASK)
      return  "sm red mask";
    if (bitMasks[1] != KIDISCL_GMASK)
      return  "sm green mask";
    if (bitMasks[2] != KIDISCL_BMASK)
      return  "sm blue mask";

    if ((cm.getNumComponents() != 3) && (cm.getNumComponents() != 4))
      return  "cm color components != 3 or 4";

    // check all components 8 bits
    for (int i = 0; i < cm.getNumComponents(); i++)
      if (cm.getComponentSize(i) != 8)
        return  "cm comp " + i + "size  != 8";

    if (cm.getRedMask() != KIDISCL_RMASK)
      return  "cm red mask";
    if (cm.getGreenMask() != KIDISCL_GMASK)
      return  "cm green mask";
    if (cm.getBlueMask() != KIDISCL_BMASK)
      return  "cm blue mask";

    return  null;
  } // END doIsJpegPacked


} // END class
