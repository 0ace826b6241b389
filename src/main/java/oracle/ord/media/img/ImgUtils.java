/*
 * Static helpers shared by the adapters, the cores and the codecs: opening and closing the
 * database streams inside privileged blocks, stream length, format detection and decoding through
 * the codec registry, and tests on color models and image properties.
 */
package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Blob;
import java.sql.SQLException;

import javax.media.jai.PlanarImage;

import oracle.ord.media.jai.codec.ImageMetadataHelper;
import oracle.ord.media.jai.codec.RIPropertyAdapter;
import oracle.ord.media.jai.codec.SimpleRenderedImage;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;

/**
 * Image and stream utilities.
 */
public class ImgUtils
{
  private interface Action<T> extends PrivilegedExceptionAction<T>
  {
    T run() throws IOException, SQLException;
  }

  /** Runs the action with the privileges of this code, passing its own exceptions on. */
  @SuppressWarnings("removal")
  private static <T> T privileged(Action<T> action) throws IOException, SQLException
  {
    try
    {
      return AccessController.doPrivileged(action);
    }
    catch (PrivilegedActionException e)
    {
      if (e.getException() instanceof IOException)
        throw (IOException) e.getException();
      throw (SQLException) e.getException();
    }
  }

  public static BlobInputStream getPrivilegedInputStream(Blob blob) throws IOException, SQLException
  {
    return privileged(() -> new BlobInputStream(blob));
  }

  public static BlobInputStream getPrivilegedInputStream(Blob blob, int bufferHint)
    throws IOException, SQLException
  {
    return privileged(() -> new BlobInputStream(blob, bufferHint));
  }

  /** Opens the BFILE and returns a stream over it. */
  public static BfileInputStream getPrivilegedInputStream(BFILE bfile) throws IOException, SQLException
  {
    return privileged(() -> new BfileInputStream(bfile));
  }

  public static ExtBlobOutputStream getPrivilegedOutputStream(Blob blob) throws IOException, SQLException
  {
    return privileged(() -> new ExtBlobOutputStream(blob));
  }

  public static ExtBlobOutputStream getPrivilegedOutputStream(Blob blob, int bufferHint)
    throws IOException, SQLException
  {
    return privileged(() -> new ExtBlobOutputStream(blob, bufferHint));
  }

  public static void closePrivilegedStream(InputStream in) throws IOException, SQLException
  {
    privileged(() -> { in.close(); return null; });
  }

  /** Closes the stream; closing a closed database stream does nothing. */
  public static void closePrivilegedOutputStream(OutputStream out) throws IOException, SQLException
  {
    privileged(() -> { out.close(); return null; });
  }

  /**
   * Returns the number of bytes in the stream and leaves its file pointer where it was. A read
   * failure becomes RuntimeImgException 703.
   */
  public static long seekableStreamLength(SeekableStream s)
  {
    try
    {
      if (s instanceof BlobInputStream)
        return ((BlobInputStream) s).length();
      if (s instanceof BfileInputStream)
        return ((BfileInputStream) s).length();
      long p = s.getFilePointer(), n = p;
      byte[] b = new byte[8192];
      for (int r; (r = s.read(b, 0, b.length)) > 0; )
        n += r;
      s.seek(p);
      return n;
    }
    catch (IOException e)
    {
      throw new RuntimeImgException(e.getMessage(), ImgException.INPUT_READ_FAILURE, e);
    }
  }

  /** The names of the registered codecs that recognise the stream; its position is kept. */
  public static String[] getDecoderNames(SeekableStream s) throws IOException
  {
    return ImageCodec.getDecoderNames(s);
  }

  /**
   * Returns the name of the first codec that recognises the stream, leaving the stream where it
   * was. An empty stream gives 701, an unrecognised one 705, both as RuntimeImgException.
   */
  public static String getImageFormat(SeekableStream s) throws ImgException
  {
    String[] names;
    try
    {
      names = ImageCodec.getDecoderNames(s);
    }
    catch (IOException e)
    {
      throw new ImgException(ImgException.INPUT_READ_FAILURE, e);
    }
    if (names.length > 0)
      return names[0];
    throw new RuntimeImgException(seekableStreamLength(s) == 0 ? ImgException.SRC_EMPTY : ImgException.UNSUPPORTED_SRC_FORMAT);
  }

  /**
   * Decodes page 0 of the stream with the named codec and sets the "codec_name" property. An
   * image that cannot take properties is wrapped in one that can.
   */
  public static RenderedImage decodeImage(SeekableStream s, String codecName) throws ImgException
  {
    ImageDecoder decoder = ImageCodec.createImageDecoder(codecName, s, null);
    if (decoder == null)
      throw new RuntimeImgException(ImgException.UNSUPPORTED_SRC_FORMAT);
    RenderedImage ri;
    try
    {
      ri = decoder.decodeAsRenderedImage(0);
    }
    catch (IOException e)
    {
      throw new ImgException(ImgException.INPUT_READ_FAILURE, e);
    }
    if (ri instanceof PlanarImage)
      ((PlanarImage) ri).setProperty("codec_name", codecName);
    else if (ri instanceof SimpleRenderedImage)
      ((SimpleRenderedImage) ri).setProperty("codec_name", codecName);
    else
    {
      RIPropertyAdapter adapter = new RIPropertyAdapter(ri);
      adapter.setProperty("codec_name", codecName);
      ri = adapter;
    }
    return ri;
  }

  /** True for a gray LUT (red = green = blue in every entry) or a gray color space. */
  public static boolean colorModelIsGray(ColorModel cm)
  {
    if (!(cm instanceof IndexColorModel))
      return cm.getColorSpace().getType() == ColorSpace.TYPE_GRAY;
    IndexColorModel icm = (IndexColorModel) cm;
    for (int i = 0; i < icm.getMapSize(); i++)
      if (icm.getRed(i) != icm.getGreen(i) || icm.getGreen(i) != icm.getBlue(i))
        return false;
    return true;
  }

  /** True for a bilevel black-and-white image: a 1-bit gray model or a black/white LUT. */
  public static boolean colorModelIsMonochrome(ColorModel cm)
  {
    if (cm instanceof IndexColorModel)
      return indexColorModelIsBW((IndexColorModel) cm);
    return cm.getNumComponents() == 1 && cm.getPixelSize() == 1;
  }

  /** True for a two-entry LUT holding black and white, in either order. */
  public static boolean indexColorModelIsBW(IndexColorModel icm)
  {
    if (icm.getMapSize() != 2)
      return false;
    int c0 = icm.getRGB(0) & 0xffffff, c1 = icm.getRGB(1) & 0xffffff;
    return c0 + c1 == 0xffffff && (c0 == 0 || c1 == 0);
  }

  /** True when pixel value 0 is black. */
  public static boolean lutIsBlackIsZero(ColorModel cm)
  {
    return (cm.getRGB(0) & 0xffffff) == 0;
  }

  /**
   * 1 when a LUT has a single fully transparent entry and no other alpha, 0 for any other alpha
   * table or channel, -1 without alpha.
   */
  public static int getAlphaType(ColorModel cm)
  {
    if (!cm.hasAlpha())
      return -1;
    if (cm instanceof IndexColorModel && cm.getTransparency() == Transparency.BITMASK)
    {
      IndexColorModel icm = (IndexColorModel) cm;
      int transparent = 0;
      for (int i = 0; i < icm.getMapSize(); i++)
        if (icm.getAlpha(i) == 0)
          transparent++;
      if (transparent == 1)
        return 1;
    }
    return 0;
  }

  /** The bits of one sample as the color model sees them (the index size for a LUT). */
  public static int imBitDepth(RenderedImage im)
  {
    ColorModel cm = im.getColorModel();
    if (cm == null)
      return im.getSampleModel().getSampleSize(0);
    return cm instanceof IndexColorModel ? cm.getPixelSize() : cm.getComponentSize(0);
  }

  /** The bits of one pixel, e.g. 24 for 8-bit RGB. */
  public static int inputBitDepth(RenderedImage im)
  {
    return im.getColorModel().getPixelSize();
  }

  /** True for TIFF-style CMYK pixel data, as its decoder marks it. */
  public static boolean isCMYK(RenderedImage im)
  {
    return ImageMetadataHelper.CMYK_TIFF_VALUE.equals(im.getProperty(ImageMetadataHelper.CMYK_KEY));
  }

  /** True for a JPEG that its decoder marks as Adobe YCCK. */
  public static boolean isYCCK(RenderedImage im)
  {
    return ImageMetadataHelper.YCCK_JPEG_VALUE.equals(im.getProperty(ImageMetadataHelper.YCCK_KEY));
  }

  /** Prints the image and its sources, one per line, when debug printing is on. */
  public static void printProcessChain(RenderedImage im, String label)
  {
    if (DebugPrinter.staticWillDebugPrint())
    {
      DebugPrinter.staticDebugPrint(label);
      printChain(im, "  ");
    }
  }

  private static void printChain(RenderedImage im, String indent)
  {
    DebugPrinter.staticDebugPrint(indent + im.getClass().getName() + " " + im.getWidth() + "x"
                                  + im.getHeight() + " " + im.getColorModel());
    if (im.getSources() != null)
      for (RenderedImage source : im.getSources())
        printChain(source, indent + "  ");
  }
}
