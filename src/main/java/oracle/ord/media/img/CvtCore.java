/*
 * Converts one image stream into another under a parsed command. It registers codecs and
 * operations if they are not loaded yet, then detects the source format. TIFF page edits and a
 * plain page pick are copied at the file level without decoding. Otherwise the image is decoded
 * and then cut, rotated, scaled, gamma-corrected, contrast-stretched, sharpened, and finally
 * quantized or content-converted before encoding. Every entry point goes through run, which
 * executes the work in a privileged block, maps each failure to an ImgException and flushes the
 * shared JAI tile cache afterwards.
 */
package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

import oracle.ord.media.jai.codec.OrdTiledImage;
import oracle.ord.media.jai.codec.TIFFFastPageSelector;
import oracle.ord.media.jai.codec.TIFFPageRearranger;

/**
 * Processes an image by command: decode, the verbs in their fixed order,
 * encode. The source format is detected, unless infmt is the description of
 * a foreign (headerless) image.
 */
class CvtCore {

  /**
   * Shared by every conversion; run flushes its tile cache after each call, whether or not the
   * call succeeded.
   */
  private static final JAI jai = Operations.getDefaultJAIInstance();

  /**
   * A command made only of these verbs needs no full-resolution pixels, so a large source can be
   * decoded in one subsampled read.
   */
  private static final String[] SCALE_VERBS = {"scale", "xscale", "yscale", "fixedscale",
    "maxscale", "fileformat", "compressionformat", "compressionquality"};

  /** Processes the image in with the command outfmt into out. */
  static void Convert(SeekableStream in, OutputStream out, String infmt, String outfmt)
    throws ImgException {
    run(in, out, infmt, outfmt, false, null, false);
  }

  /**
   * As Convert, but JPEG and TIFF sources are read in strips, or in one
   * subsampled read when the command only scales down.
   */
  static void largeImageConvert(SeekableStream in, OutputStream out, String infmt, String outfmt)
    throws ImgException {
    run(in, out, infmt, outfmt, true, null, false);
  }

  /**
   * Converts to the file format outfmt, scaled down (never up) to fit into
   * width x height: by one factor when the aspect is kept, else by two.
   */
  static void convertForWireless(SeekableStream in, int width, int height,
                                 boolean preserveAspectRatio, String infmt, String outfmt,
                                 OutputStream out) throws ImgException {
    // The command holds only the file format; the box and the aspect flag travel separately and,
    // in convert, take the place of any size from the command.
    run(in, out, infmt, "fileFormat=" + outfmt, false, new int[] {width, height},
        preserveAspectRatio);
  }

  private static void run(final SeekableStream in, final OutputStream out, final String infmt,
                          final String command, final boolean large, final int[] box,
                          final boolean keepAspect) throws ImgException {
    try {
      // Only ImgException can leave the action below, because the catches convert everything else,
      // so the cast of pae.getException() holds.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
        public Object run() throws ImgException {
          try {
            convert(in, out, infmt, command, large, box, keepAspect);
            return null;
          } catch (ImgException e) {
            throw e;
          } catch (RuntimeImgException e) {
            // Code that cannot throw checked exceptions, such as Strips.getTile and the resampler
            // in CvtOps, carries its ImgException inside this wrapper; it is unwrapped here.
            throw e.getImgException();
          } catch (OutOfMemoryError e) {
            throw new ImgException(ImgException.OUT_OF_MEMORY, e);
          } catch (IOException e) {
            // Source read errors are already turned into INPUT_READ_FAILURE inside convert, so an
            // IOException that gets this far is charged to the destination.
            throw new ImgException(ImgException.DEST_ACCESS_FAILURE, e);
          } catch (Throwable e) {
            throw new ImgException(ImgException.UNHANDLED_EXCEPTION, e);
          } finally {
            // This runs on failure too, so tiles of this image never remain cached for the next
            // conversion.
            jai.getTileCache().flush();
          }
        }
      });
    } catch (PrivilegedActionException pae) {
      throw (ImgException) pae.getException();
    }
  }

  private static void convert(SeekableStream in, OutputStream out, String infmt, String command,
                              boolean large, int[] box, boolean keepAspect)
    throws ImgException, IOException {
    if (!Codecs.isLoaded())
      Codecs.registerCodecs(false);
    if (!Operations.isLoaded())
      Operations.registerOps(false);
    // An empty source is rejected before format detection, so detection never runs on zero bytes.
    if (ImgUtils.seekableStreamLength(in) == 0)
      throw CvtCommand.error(ImgException.CVT_SRC_EMPTY);
    // An infmt containing '=' describes raw pixels; such a source is decoded as "rpix" and format
    // detection is skipped.
    boolean foreign = infmt != null && infmt.indexOf('=') >= 0;
    String format = foreign ? "rpix" : ImgUtils.getImageFormat(in);
    CvtCommand cmd = new CvtCommand(command, format, foreign ? infmt : null);
    // A command without a file format counts as TIFF output for the page shortcuts below.
    boolean tiffOut = cmd.outputFormat == null || cmd.outputFormat.equals("tiff");

    // TIFF page operations work on the file's structure, without decoding.
    if (cmd.hasDeletePages || cmd.hasMovePages) {
      if (!format.equals("tiff"))
        throw CvtCommand.error(ImgException.BAD_SRC_VERB);
      // Page reorganisation cannot be mixed with pixel verbs; for example, deletepages together
      // with scale fails with INVALID_PAGE_ORG.
      if (!tiffOut || !only(cmd, "deletepages", "movepages", "fileformat"))
        throw CvtCommand.error(ImgException.INVALID_PAGE_ORG);
      new TIFFPageRearranger(in, out, cmd).rearrange();
      // Closed here because the early return skips the close at the end of the method.
      out.close();
      return;
    }
    // Selecting one TIFF page with nothing else to do copies that page without decoding it.
    if (cmd.page >= 0 && format.equals("tiff") && tiffOut && only(cmd, "page", "fileformat")) {
      TIFFFastPageSelector.selectPage(in, out, cmd.page);
      out.close();
      return;
    }

    int[] size = null;
    RenderedImage img;
    // Only the first page can be read through OrdTiledImage (page 0, or a negative "no page").
    if (large && (format.equals("jpeg") || format.equals("tiff")) && cmd.page <= 0) {
      OrdTiledImage tiled = new OrdTiledImage(in, format);
      int w = tiled.getWidth(), h = tiled.getHeight();
      size = cmd.targetSize(w, h);
      // Example: a 4000x3000 source with a target of 1000x750 gets factors 0.25 and 0.25, and one
      // read yields the small image. The kept size lets the scale step below correct any remaining
      // difference.
      if (size != null && size[0] <= w && size[1] <= h && only(cmd, SCALE_VERBS)) {
        tiled.setTileParam((float) size[0] / w, (float) size[1] / h);
        img = tiled.getTile();
      } else {
        tiled.setTileParam();
        img = new Strips(tiled);
        // Cleared so that the size is computed again after cut and rotate, from the image that
        // actually reaches the scale step.
        size = null;
      }
    } else {
      try {
        // A negative page means page 0.
        img = ImageCodec.createImageDecoder(format, in, cmd.decodeParam)
                        .decodeAsRenderedImage(Math.max(cmd.page, 0));
      } catch (IOException e) {
        throw new ImgException(ImgException.INPUT_READ_FAILURE, e);
      }
    }

    // Options, encode parameters and metadata come from the decoded image before any operation
    // changes it.
    cmd.adjustCvtOptions(img);
    cmd.setupEncodeParam();
    cmd.encodeMetadata(img);

    if (cmd.cut != null)
      img = CvtOps.cut(img, cmd.cut);
    if (cmd.verbs.contains("rotate"))
      img = CvtOps.rotate(img, cmd.rotate);
    // Measured after cut and rotate, so the scale applies to the cut and rotated image.
    int w = img.getWidth(), h = img.getHeight();
    // Example: 800x600 in a 400x400 box gives factor min(1, 0.5, 0.667) = 0.5 when the aspect is
    // kept; otherwise each side is clipped on its own, giving 400x400. The min with 1 prevents any
    // enlargement.
    if (box != null)
      size = keepAspect ? CvtCommand.fit(w, h, Math.min(1, Math.min((double) box[0] / w, (double) box[1] / h)))
                        : new int[] {Math.min(w, box[0]), Math.min(h, box[1])};
    else if (size == null)
      size = cmd.targetSize(w, h);
    if (size != null && (size[0] != w || size[1] != h))
      img = CvtOps.scale(img, size[0], size[1]);
    if (cmd.gamma != null)
      img = CvtOps.gamma(img, cmd.gamma);
    if (cmd.contrastLow != null)
      img = CvtOps.contrast(img, cmd.contrastLow, cmd.contrastHigh);
    if (cmd.sharpen > 0)
      img = CvtOps.sharpen(img, cmd.sharpen);
    // Quantize and contentFormat exclude each other; quantize wins.
    if (cmd.quantize >= 0)
      img = CvtOps.quantize(img, cmd.quantize, cmd.quantizeArg);
    else if (cmd.contentFormat != null)
      img = CvtOps.content(img, cmd.contentFormat);

    ImageCodec codec = ImageCodec.getCodec(cmd.outputFormat);
    // An image the encoder refuses, and whose samples are not bytes, is reduced to 8-bit gray or
    // to 24-bit RGB by its number of color components; then the encoder is asked again.
    if (!codec.canEncodeImage(img, cmd.encParam)
        && img.getSampleModel().getDataType() != DataBuffer.TYPE_BYTE)
      img = img.getColorModel().getNumColorComponents() == 1 ? CvtOps.enforceGray(img, 8, 1, 2)
                                                             : CvtOps.enforceRGB(img, 24, 1, 2);
    if (!codec.canEncodeImage(img, cmd.encParam))
      throw CvtCommand.error(ImgException.OUTPUT_NO_SUPPORT);
    ImageCodec.createImageEncoder(cmd.outputFormat, out, cmd.encParam).encode(img);
    out.close();
  }

  /** True when the command has no verbs but these. */
  private static boolean only(CvtCommand cmd, String... verbs) {
    // An empty verb set also passes.
    return Arrays.asList(verbs).containsAll(cmd.verbs);
  }

  /** A large image whose tiles are the row strips of an OrdTiledImage, read on demand. */
  private static class Strips extends PlanarImage {
    private final OrdTiledImage tiled;

    Strips(OrdTiledImage tiled) {
      this.tiled = tiled;
      // The first strip supplies the tile height, sample model and color model used for every
      // strip.
      RenderedImage first = tiled.getTile();
      width = tiled.getWidth();
      height = tiled.getHeight();
      tileWidth = width;
      tileHeight = first.getHeight();
      sampleModel = first.getSampleModel().createCompatibleSampleModel(tileWidth, tileHeight);
      colorModel = first.getColorModel();
    }

    public Raster getTile(int tileX, int tileY) {
      try {
        // tileX is ignored because each strip spans the full width. The strip is moved to y =
        // tileY * tileHeight so its coordinates match the image's.
        return tiled.getTile(tileY).getData().createTranslatedChild(0, tileY * tileHeight);
      } catch (ImgException e) {
        // getTile cannot throw ImgException, so it is wrapped here; run in this class unwraps it.
        throw new RuntimeImgException(e.getMessage(), e.getErrorCode(), e);
      }
    }
  }
}
