/*
 * Turns a blank-separated verb=value command into checked option fields, and then into encode
 * parameters for the chosen output codec. The constructor splits the command with items, hands
 * each item to parseVerb, and then rejects combinations of verbs that conflict. After the source
 * is decoded, adjustCvtOptions supplies a default output format and checks the options against it.
 * setupEncodeParam then switches on outputFormat to build encParam, and encodeMetadata copies
 * density and IPTC data into that encParam, so the three run in that order. A foreign image
 * description goes through the same tokenizer with its own key list and yields a
 * ForeignDecodeParam.
 */
package oracle.ord.media.img;

import static oracle.ord.media.img.ImgException.*;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.ord.media.jai.codec.ForeignDecodeParam;
import oracle.ord.media.jai.codec.GIFEncodeParam;
import oracle.ord.media.jai.codec.IPTCMetadata;
import oracle.ord.media.jai.codec.JP2EncodeParam;
import oracle.ord.media.jai.codec.JPEGHeadEncodeParam;
import oracle.ord.media.jai.codec.PICTEncodeParam;
import oracle.ord.media.jai.codec.RASFEncodeParam;
import oracle.ord.media.jai.codec.RPIXDecodeParam;
import oracle.ord.media.jai.codec.RPIXEncodeParam;
import oracle.ord.media.jai.codec.TGAFEncodeParam;
import oracle.ord.media.jai.codec.TIFFEncodeParam;

/**
 * A parsed image processing command: items <code>verb=value</code>
 * separated by blanks, and the encode parameters it leads to. Also parses
 * the description of a foreign (headerless) image, which has the same syntax.
 */
public class CvtCommand {

  /**
   * items accepts only these verbs and throws INVALID_VERB for any other, so parseVerb's default
   * branch can only be reached by scanlineorder.
   */
  private static final String[] VERBS = {"fileformat", "contentformat", "compressionformat",
    "compressionquality", "scale", "xscale", "yscale", "fixedscale", "maxscale", "cut", "rotate",
    "gamma", "contrast", "sharpen", "quantize", "page", "deletepages", "movepages", "inputchannels",
    "channelorder", "interleave", "pixelorder", "scanlineorder"};
  /**
   * Any other key fails tokenizing, and parseForeignImageDescription reports that as
   * HDRLSS_PARSE_FAILURE.
   */
  private static final String[] FOREIGN_KEYS = {"width", "height", "dataoffset", "numberofbands",
    "defaultchannelselection", "interleaving", "pixelorder", "scanlineorder", "compressionformat",
    "userstring", "mimetype", "fileformat"};
  /**
   * The index decides the stored value: 0 gives MONOCHROME, 1 through 8 give 8BITGRAY, and 9 and
   * up are kept as spelled. For example, GREY at index 8 becomes 8BITGRAY and 8BITLUT at index 9
   * stays 8BITLUT.
   */
  private static final String[] CONTENT = {"MONOCHROME", "8BITGRAYSCALE", "8BITGREYSCALE",
    "8BITGRAY", "8BITGREY", "GRAYSCALE", "GREYSCALE", "GRAY", "GREY", "8BITLUT", "24BITRGB",
    "32BITRGBA"};
  /**
   * Paired with QUALITY_VALUE by index, so MEDCOMP gives 0.5.
   */
  private static final String[] QUALITY = {"MAXCOMPRATIO", "HIGHCOMP", "MEDCOMP", "LOWCOMP",
    "MAXINTEGRITY"};
  private static final float[] QUALITY_VALUE = {0.1f, 0.3f, 0.5f, 0.75f, 1.0f};
  /**
   * The index is stored in quantize and compared with CvtOps.THRESHOLD, so this order has to agree
   * with those constants.
   */
  private static final String[] QUANTIZE = {"ERRORDIFFUSION", "ORDEREDDITHER", "MEDIANCUT",
    "THRESHOLD"};
  /**
   * channelorder turns a permutation into 1-based source positions. BGR gives R at 3, G at 2 and B
   * at 1.
   */
  private static final String[] ORDER = {"RGB", "RBG", "GRB", "GBR", "BRG", "BGR"};
  /**
   * These three word lists are stored as index + 1, so 0 means the option was not given. For
   * example, BSQ is 3.
   */
  private static final String[] INTERLEAVE = {"BIP", "BIL", "BSQ"};
  private static final String[] PIXEL_ORDER = {"NORMAL", "REVERSE"};
  private static final String[] SCANLINE_ORDER = {"NORMAL", "INVERSE"};
  /** compressionFormat values each output codec takes. */
  private static final Map<String, List<String>> COMPRESSIONS = new HashMap<String, List<String>>();
  /** contentFormat values of outputs that cannot hold every one. */
  private static final Map<String, List<String>> CONTENTS = new HashMap<String, List<String>>();
  static {
    // setupEncodeParam indexes a TIFF code table with a position in this list, so an insertion
    // must be mirrored there.
    COMPRESSIONS.put("tiff", Arrays.asList("NONE", "HUFFMAN3", "FAX3", "FAX4", "LZW", "LZWHDIFF",
                                           "PACKBITS", "JPEG", "DEFLATE"));
    COMPRESSIONS.put("jpeg", Arrays.asList("JPEG"));
    COMPRESSIONS.put("gif", Arrays.asList("GIFLZW"));
    COMPRESSIONS.put("png", Arrays.asList("DEFLATE"));
    // The position + 1 is the RPIX compression value: NONE 1, FAX3 2, FAX4 3.
    COMPRESSIONS.put("rpix", Arrays.asList("NONE", "FAX3", "FAX4"));
    COMPRESSIONS.put("ras", Arrays.asList("SUNRLE"));
    COMPRESSIONS.put("tga", Arrays.asList("TARGARLE"));
    COMPRESSIONS.put("pict", Arrays.asList("PACKBITS", "JPEG"));
    // Outputs that have no entry here accept any content format.
    CONTENTS.put("gif", Arrays.asList("MONOCHROME", "8BITGRAY", "8BITLUT"));
    CONTENTS.put("jpeg", Arrays.asList("MONOCHROME", "8BITGRAY", "24BITRGB"));
    CONTENTS.put("wbmp", Arrays.asList("MONOCHROME"));
    CONTENTS.put("pbm", Arrays.asList("MONOCHROME"));
    CONTENTS.put("pgm", Arrays.asList("MONOCHROME", "8BITGRAY"));
  }

  /** The codec name of the output. */
  public String outputFormat;
  /** The encode parameters, built by setupEncodeParam. */
  public ImageEncodeParam encParam;

  // TIFF page operations, read by TIFFPageRearranger; pages are 0-based.
  public boolean hasDeletePages;
  /**
   * When deleteByTagValue is set, pages are deleted by tag number and value rather than by range.
   */
  public boolean deleteByTagValue;
  public int deleteTag;
  public int deleteTagValue;
  /** First page to last page (inclusive) of each range, in ascending order. */
  public Map<Integer, Integer> deletePageRanges = new TreeMap<Integer, Integer>();
  /**
   * moveFromPages and moveToPages are parallel arrays with one entry per movepages token.
   */
  public boolean hasMovePages;
  public int[] moveFromPages;
  /** Target pages; Integer.MAX_VALUE is the last page. */
  public int[] moveToPages;
  public boolean hasAddPages;
  public int addPosition;

  /**
   * Codec name of the source; inputchannels compares it with rpix, and it becomes the default
   * output format.
   */
  String srcFormat;
  /** The verbs given, in lower case. */
  Set<String> verbs;
  /** Decode parameters for RPIX and foreign sources, or null. */
  RPIXDecodeParam decodeParam;
  /**
   * -1 means no page was given, and the constructor relies on this to detect a clash with the page
   * operations.
   */
  int page = -1;
  /**
   * x, y, width and height; adjustCvtOptions checks them against the source size.
   */
  int[] cut;
  float rotate;
  float scale, xScale, yScale;
  /**
   * 0 means the option was not given; targetSize tests these fields for that.
   */
  int fixedWidth, fixedHeight, maxWidth, maxHeight;
  float[] gamma;
  /** Lower and upper limits in percent, per band. */
  float[] contrastLow, contrastHigh;
  float sharpen;
  String contentFormat;
  /**
   * -1 means no quantize was given; 256 is the palette size used when no argument follows a
   * non-threshold method.
   */
  int quantize = -1;
  int quantizeArg = 256;
  String compression;
  /**
   * The raw text is kept because PICT takes it as given, and null means no quality was given.
   */
  String qualityText;
  float quality;
  int interleave, pixelOrder, scanlineOrder;
  int[] channels;

  /**
   * Leaves every option unset, with page at -1 and quantize at -1.
   */
  public CvtCommand() {
  }

  /**
   * Parses a processing command.
   *
   * @param command the command
   * @param srcFormat the codec name of the source
   * @param foreign the description of a foreign (headerless) source, or null
   */
  public CvtCommand(String command, String srcFormat, String foreign) throws ImgException {
    // Must be set before parsing, because inputchannels checks the source format.
    this.srcFormat = srcFormat;
    // Parsed first so that inputchannels adds channels to this object rather than creating a new
    // one.
    if (foreign != null)
      decodeParam = parseForeignImageDescription(foreign);
    // Items are keyed by verb, so a repeated verb keeps only its last value.
    Map<String, Item> items = items(command, VERBS, INVALID_VERB);
    if (items.isEmpty())
      throw error(EMPTY_COMMAND);
    verbs = items.keySet();
    for (Item it : items.values())
      parseVerb(it);
    // xscale and yscale count as one scaling together. For example, scale=2 with maxscale=100 100
    // counts as 2 and fails.
    int scalings = (scale > 0 ? 1 : 0) + (xScale > 0 || yScale > 0 ? 1 : 0)
                   + (fixedWidth > 0 ? 1 : 0) + (maxWidth > 0 ? 1 : 0);
    if (scalings > 1)
      throw error(INVALID_SCALE_SPEC);
    // deletepages and movepages exclude each other, and neither may be combined with page.
    if ((hasDeletePages && hasMovePages) || ((hasDeletePages || hasMovePages) && page >= 0))
      throw error(INVALID_PAGE_ORG);
  }

  private void parseVerb(Item it) throws ImgException {
    List<String> v = it.values;
    switch (it.verb) {
      case "fileformat":
        count(v, 1, 1, SYNTAX_ERROR, SYNTAX_ERROR);
        outputFormat = Codecs.fileFormatToCodecName(v.get(0));
        if (ImageCodec.getCodec(outputFormat) == null)
          throw error(UNSUPPORTED_DEST_FORMAT);
        break;
      case "contentformat":
        count(v, 1, 1, INVALID_CONTENT_SPEC, INVALID_CONTENT_SUFFIX);
        StringParser p = new StringParser(v.get(0));
        int c = pattern(p, CONTENT, INVALID_CONTENT_SPEC);
        if (p.hasMoreTokens())
          throw error(INVALID_CONTENT_SUFFIX);
        // Collapses the many gray spellings into 8BITGRAY, the form that CONTENTS lists.
        contentFormat = c == 0 ? "MONOCHROME" : c < 9 ? "8BITGRAY" : CONTENT[c];
        break;
      case "compressionformat":
        count(v, 1, 1, INVALID_COMPRESSION_SPEC, INVALID_COMPRESSION_SPEC);
        // Only checked against the union of all codecs here; adjustCvtOptions checks that the
        // output takes it once the output is known.
        compression = v.get(0).toUpperCase(Locale.US);
        boolean known = false;
        for (List<String> names : COMPRESSIONS.values())
          known |= names.contains(compression);
        if (!known)
          throw error(INVALID_COMPRESSION_SPEC);
        break;
      case "compressionquality":
        count(v, 1, 1, INVALID_COMPQUAL_SPEC, INVALID_COMPQUAL_SPEC);
        qualityText = v.get(0);
        // A named level is tried first, then an integer percent, so 75 gives 0.75.
        int q = Arrays.asList(QUALITY).indexOf(qualityText.toUpperCase(Locale.US));
        if (q >= 0)
          quality = QUALITY_VALUE[q];
        else {
          int percent = integer(qualityText, INVALID_COMPQUAL_SPEC);
          check(percent >= 0 && percent <= 100, INVALID_COMPQUAL_SPEC);
          quality = percent / 100f;
        }
        break;
      case "scale":
        scale = positive(v, INVALID_SCALE_VALUE);
        break;
      case "xscale":
        xScale = positive(v, INVALID_SCALE_VALUE);
        break;
      case "yscale":
        yScale = positive(v, INVALID_SCALE_VALUE);
        break;
      case "fixedscale":
      case "maxscale":
        count(v, 2, 2, MISSING_SCALE_VALUE, EXTRA_SCALE_VALUE);
        int w = integer(v.get(0), INVALID_SCALE_VALUE), h = integer(v.get(1), INVALID_SCALE_VALUE);
        check(w > 0 && h > 0, INVALID_SCALE_VALUE);
        if (it.verb.equals("fixedscale")) {
          fixedWidth = w;
          fixedHeight = h;
        } else {
          maxWidth = w;
          maxHeight = h;
        }
        break;
      case "cut":
        count(v, 4, 4, MISSING_CUT_VALUE, EXTRA_CUT_VALUE);
        cut = new int[4];
        for (int i = 0; i < 4; i++)
          cut[i] = integer(v.get(i), INVALID_CUT_VALUES);
        // The origin may be 0, but width and height must be positive.
        check(cut[0] >= 0 && cut[1] >= 0 && cut[2] > 0 && cut[3] > 0, INVALID_CUT_VALUES);
        break;
      case "rotate":
        count(v, 1, 1, INVALID_ROTATE_VALUE, EXTRA_ROTATE_VALUE);
        rotate = number(v.get(0), INVALID_ROTATE_VALUE);
        break;
      case "gamma":
        check(v.size() == 1 || v.size() == 3, INCORRECT_NUM_GAMMA_VALUES);
        gamma = numbers(v, INVALID_GAMMA_VALUE);
        for (float g : gamma)
          check(g > 0, INVALID_GAMMA_VALUE);
        break;
      case "contrast":
        // One value p means low p and high 100-p for all bands, two give one pair for all bands,
        // and six give a pair per band. contrast=10 gives 10 and 90, and any single value of 50 or
        // more fails because low must be below high.
        check(v.size() == 1 || v.size() == 2 || v.size() == 6, INCORRECT_NUM_CONTRAST_VALUES);
        float[] f = numbers(v, INVALID_CONTRAST_VALUE);
        if (f.length == 1)
          f = new float[] {f[0], 100 - f[0]};
        contrastLow = new float[3];
        contrastHigh = new float[3];
        for (int b = 0; b < 3; b++) {
          contrastLow[b] = f[f.length == 6 ? 2 * b : 0];
          contrastHigh[b] = f[f.length == 6 ? 2 * b + 1 : 1];
          check(contrastLow[b] >= 0 && contrastLow[b] < contrastHigh[b]
                && contrastHigh[b] <= 100, INVALID_CONTRAST_VALUE);
        }
        break;
      case "sharpen":
        count(v, 1, 1, MISSING_SHARP_VALUE, EXTRA_SHARP_VALUE);
        sharpen = number(v.get(0), SYNTAX_ERROR);
        check(sharpen > 0, SYNTAX_ERROR);
        break;
      case "quantize":
        // THRESHOLD needs a level from 0 to 255; the other methods take an optional palette size
        // from 2 to 256.
        count(v, 1, 2, INVALID_QUANTIZE_METHOD, EXTRA_QUANTIZE_ARG);
        quantize = Arrays.asList(QUANTIZE).indexOf(v.get(0).toUpperCase(Locale.US));
        check(quantize >= 0, INVALID_QUANTIZE_METHOD);
        if (quantize == CvtOps.THRESHOLD)
          check(v.size() == 2, MISSING_QUANTIZE_ARG);
        if (v.size() == 2) {
          quantizeArg = integer(v.get(1), INVALID_QUANTIZE_ARG);
          check(quantize == CvtOps.THRESHOLD ? quantizeArg >= 0 && quantizeArg <= 255
                                              : quantizeArg >= 2 && quantizeArg <= 256, INVALID_QUANTIZE_ARG);
        }
        break;
      case "page":
        count(v, 1, 1, INVALID_PAGE, INVALID_PAGE);
        page = integer(v.get(0), INVALID_PAGE);
        check(page >= 0, INVALID_PAGE);
        break;
      case "deletepages":
        hasDeletePages = true;
        check(!v.isEmpty(), INVALID_DELETEPAGES);
        if (v.get(0).equalsIgnoreCase("tag")) {
          check(v.size() == 3, INVALID_DELETEPAGES);
          deleteByTagValue = true;
          deleteTag = integer(v.get(1), INVALID_DELETEPAGES);
          deleteTagValue = integer(v.get(2), INVALID_DELETEPAGES);
        } else
          for (String range : v) {
            // The search starts at index 1, so a leading minus stays with the number and then
            // fails the sign check. For example, 2-5 stores 2 mapped to 5, 7 stores 7 mapped to 7,
            // and a second range starting at the same page replaces the first.
            int dash = range.indexOf('-', 1);
            int a = integer(dash < 0 ? range : range.substring(0, dash), INVALID_DELETEPAGES);
            int b = dash < 0 ? a : integer(range.substring(dash + 1), INVALID_DELETEPAGES);
            check(a >= 0 && a <= b, INVALID_DELETEPAGES);
            deletePageRanges.put(a, b);
          }
        break;
      case "movepages":
        hasMovePages = true;
        check(!v.isEmpty(), INVALID_MOVEPAGES);
        moveFromPages = new int[v.size()];
        moveToPages = new int[v.size()];
        for (int i = 0; i < v.size(); i++) {
          // The -1 limit keeps empty parts, so "3:" has two parts and fails on the empty target.
          // 4:end stores Integer.MAX_VALUE as the target.
          String[] ft = v.get(i).split(":", -1);
          check(ft.length == 2, INVALID_MOVEPAGES);
          moveFromPages[i] = integer(ft[0], INVALID_MOVEPAGES);
          moveToPages[i] = ft[1].equalsIgnoreCase("end") ? Integer.MAX_VALUE : integer(ft[1], INVALID_MOVEPAGES);
          check(moveFromPages[i] >= 0 && moveToPages[i] >= 0, INVALID_MOVEPAGES);
        }
        break;
      case "inputchannels":
        check(v.size() == 1 || v.size() == 3, IMPROPER_CHANNEL_VALUES);
        int[] ch = new int[v.size()];
        for (int i = 0; i < ch.length; i++) {
          ch[i] = integer(v.get(i), INVALID_INPUT_CHANNEL);
          check(ch[i] >= 1 && ch[i] <= 255, INVALID_INPUT_CHANNEL);
        }
        // Checked after the values are parsed, so bad numbers report their own code before the
        // source check runs.
        check("rpix".equalsIgnoreCase(srcFormat), SRC_CHANNEL_NO_SUPPORT);
        if (decodeParam == null)
          decodeParam = new RPIXDecodeParam();
        if (ch.length == 1)
          decodeParam.setGray(ch[0]);
        else
          decodeParam.setRGB(ch[0], ch[1], ch[2]);
        break;
      case "channelorder":
        count(v, 1, 1, INVALID_CHANNEL_ORDER, INVALID_CHANNEL_ORDER);
        String order = ORDER[word(v.get(0), ORDER, INVALID_CHANNEL_ORDER)];
        channels = new int[] {order.indexOf('R') + 1, order.indexOf('G') + 1, order.indexOf('B') + 1};
        break;
      case "interleave":
        count(v, 1, 1, INVALID_INTERLEAVE, INVALID_INTERLEAVE);
        interleave = word(v.get(0), INTERLEAVE, INVALID_INTERLEAVE) + 1;
        break;
      case "pixelorder":
        count(v, 1, 1, INVALID_PIXEL_ORDER, INVALID_PIXEL_ORDER);
        pixelOrder = word(v.get(0), PIXEL_ORDER, INVALID_PIXEL_ORDER) + 1;
        break;
      // Every other verb in VERBS has its own case, so scanlineorder is the only verb that can
      // reach here.
      default: // scanlineorder
        count(v, 1, 1, INVALID_SCANLINE_ORDER, INVALID_SCANLINE_ORDER);
        scanlineOrder = word(v.get(0), SCANLINE_ORDER, INVALID_SCANLINE_ORDER) + 1;
    }
  }

  /**
   * Parses the description of a foreign (headerless) image into decode
   * parameters for the "rpix" codec.
   */
  public ForeignDecodeParam parseForeignImageDescription(String description) throws ImgException {
    Map<String, Item> items;
    try {
      // Every tokenizing error is reported as one parse failure, with the original kept as the
      // cause.
      items = items(description, FOREIGN_KEYS, HDRLSS_PARSE_FAILURE);
    } catch (ImgException e) {
      throw new ImgException(HDRLSS_PARSE_FAILURE, e);
    }
    ForeignDecodeParam fdp = new ForeignDecodeParam();
    // width and height are required, and each must be a single positive integer.
    for (String key : new String[] {"width", "height"}) {
      check(items.containsKey(key), REQ_PARAMETER_MISSING);
      List<String> v = items.get(key).values;
      check(v.size() == 1, ILLEGAL_DIMENSION);
      int n = integer(v.get(0), ILLEGAL_DIMENSION);
      check(n > 0, ILLEGAL_DIMENSION);
      if (key.equals("width"))
        fdp.setImageWidth(n);
      else
        fdp.setImageHeight(n);
    }
    if (items.containsKey("dataoffset"))
      fdp.setRawDataOffset(longValue(single(items, "dataoffset", INVALID_DATA_OFFSET), INVALID_DATA_OFFSET));
    if (items.containsKey("numberofbands"))
      fdp.setRawNumBands(integer(single(items, "numberofbands", INVALID_NUM_BANDS), INVALID_NUM_BANDS));
    if (items.containsKey("defaultchannelselection")) {
      List<String> v = items.get("defaultchannelselection").values;
      check(v.size() == 1 || v.size() == 3, IMPROPER_CHANNEL_VALUES);
      try {
        if (v.size() == 1)
          fdp.setRawGray(integer(v.get(0), CHANNEL_RANGE_ERROR));
        else
          fdp.setRawRGB(integer(v.get(0), CHANNEL_RANGE_ERROR), integer(v.get(1), CHANNEL_RANGE_ERROR), integer(v.get(2), CHANNEL_RANGE_ERROR));
      } catch (ImgException e) {
        // Only INTERNAL_FAILURE from the setters is turned into a range error; other codes pass
        // through unchanged.
        throw e.getErrorCode() == INTERNAL_FAILURE ? new ImgException(CHANNEL_RANGE_ERROR, e) : e;
      }
    } else if (fdp.getRawNumBands() < 3)
      fdp.setRawGray(1);
    if (items.containsKey("interleaving"))
      fdp.setRawInterleave(word(single(items, "interleaving", HDRLSS_PARSE_FAILURE), INTERLEAVE, HDRLSS_PARSE_FAILURE) + 1);
    if (items.containsKey("pixelorder"))
      fdp.setRawPixelOrder(word(single(items, "pixelorder", HDRLSS_PARSE_FAILURE), PIXEL_ORDER, HDRLSS_PARSE_FAILURE) + 1);
    if (items.containsKey("scanlineorder"))
      fdp.setRawScanlineOrder(word(single(items, "scanlineorder", HDRLSS_PARSE_FAILURE), SCANLINE_ORDER, HDRLSS_PARSE_FAILURE) + 1);
    if (items.containsKey("compressionformat")) {
      // Gives NONE 1, CCITTG3 2, CCITTG4 3; the CCITT values need a single band.
      int c = word(single(items, "compressionformat", HDRLSS_PARSE_FAILURE),
                   new String[] {"NONE", "CCITTG3", "CCITTG4"}, HDRLSS_PARSE_FAILURE) + 1;
      check(c == 1 || fdp.getRawNumBands() == 1, ILLEGAL_PARAMETER_COMBO);
      fdp.setRawCompression(c);
    }
    if (items.containsKey("userstring")) {
      String s = items.get("userstring").text;
      // The raw text is cut to four characters, so ABCDEF becomes ABCD.
      fdp.setUserString(s.length() > 4 ? s.substring(0, 4) : s);
    }
    if (items.containsKey("mimetype"))
      fdp.setMimeType(items.get("mimetype").text);
    if (items.containsKey("fileformat"))
      check(single(items, "fileformat", HDRLSS_PARSE_FAILURE).equalsIgnoreCase("OTHER"), HDRLSS_PARSE_FAILURE);
    return fdp;
  }

  /**
   * Completes the options with what the decoded source tells: the output
   * format defaults to the source's, and the options must suit both.
   */
  public void adjustCvtOptions(RenderedImage input) throws ImgException {
    if (outputFormat == null)
      outputFormat = srcFormat;
    if (ImageCodec.getCodec(outputFormat) == null)
      throw error(UNSUPPORTED_DEST_FORMAT);
    // A wbmp output of a non-monochrome source is made monochrome unless contentformat was given.
    if (contentFormat == null && outputFormat.equals("wbmp")
        && !ImgUtils.colorModelIsMonochrome(input.getColorModel()))
      contentFormat = "MONOCHROME";
    // With a source 100 wide, cut=10 0 90 50 fits, but a width of 91 fails.
    if (cut != null)
      check(cut[0] + cut[2] <= input.getWidth() && cut[1] + cut[3] <= input.getHeight(), INVALID_CUT_VALUES);
    if (contentFormat != null && CONTENTS.containsKey(outputFormat))
      check(CONTENTS.get(outputFormat).contains(contentFormat), DEST_CONTENT_NO_SUPPORT);
    // Outputs with no COMPRESSIONS entry, such as wbmp, reject every compressionformat.
    if (compression != null)
      check(COMPRESSIONS.containsKey(outputFormat)
            && COMPRESSIONS.get(outputFormat).contains(compression), DEST_COMPRESSION_NO_SUPPORT);
    if (qualityText != null)
      check(Arrays.asList("jpeg", "tiff", "jp2", "pict").contains(outputFormat), DEST_COMPQUAL_NO_SUPPORT);
    // Channel order, interleave and pixel and scanline order are RPIX-only; their 0 or null values
    // mean not given.
    boolean rpix = outputFormat.equals("rpix");
    check(rpix || channels == null, DEST_CHANNEL_ORDER_NO_SUPPORT);
    check(rpix || interleave == 0, DEST_INTERLEAVE_NO_SUPPORT);
    check(rpix || pixelOrder == 0, DEST_PIXEL_ORDER_NO_SUPPORT);
    check(rpix || scanlineOrder == 0, DEST_SCANLINE_ORDER_NO_SUPPORT);
  }

  /** Builds encParam for outputFormat from the options. */
  public void setupEncodeParam() throws ImgException {
    // qualityText rather than quality marks whether a quality was given.
    boolean q = qualityText != null;
    switch (outputFormat) {
      case "jpeg":
        JPEGHeadEncodeParam jpeg = new JPEGHeadEncodeParam();
        if (q)
          jpeg.setQuality(quality);
        encParam = jpeg;
        break;
      case "tiff":
        TIFFEncodeParam tiff = new TIFFEncodeParam();
        if (compression != null) {
          int i = COMPRESSIONS.get("tiff").indexOf(compression);
          // Indexed by the position in the TIFF list, so LZW and LZWHDIFF both give 5 and differ
          // only by the predictor. DEFLATE, at index 8, gives 32946.
          tiff.setCompression(new int[] {1, 2, 3, 4, 5, 5, 32773, 7, 32946}[i]);
          tiff.setHDiffPredictor(compression.equals("LZWHDIFF"));
        }
        if (q)
          tiff.setCompressionQuality(quality);
        encParam = tiff;
        break;
      case "gif":
        encParam = new GIFEncodeParam();
        break;
      case "jp2":
        JP2EncodeParam jp2 = new JP2EncodeParam();
        // Quality 1 keeps the default rate; 0.5 gives a rate of 2.
        if (q && quality < 1)
          jp2.setEncodingRate(quality * 4);
        encParam = jp2;
        break;
      case "rpix":
        RPIXEncodeParam rpix = new RPIXEncodeParam();
        if (interleave > 0)
          rpix.setInterleave(interleave);
        if (pixelOrder > 0)
          rpix.setPixelOrder(pixelOrder);
        if (scanlineOrder > 0)
          rpix.setScanlineOrder(scanlineOrder);
        if (channels != null)
          rpix.setChannels(channels[0], channels[1], channels[2]);
        if (compression != null)
          rpix.setCompression(COMPRESSIONS.get("rpix").indexOf(compression) + 1);
        encParam = rpix;
        break;
      case "ras":
        RASFEncodeParam ras = new RASFEncodeParam();
        // Any compressionformat turns compression on, since adjustCvtOptions allows only SUNRLE
        // here.
        ras.setCompressed(compression != null);
        encParam = ras;
        break;
      case "tga":
        TGAFEncodeParam tga = new TGAFEncodeParam();
        tga.setCompressed(compression != null);
        encParam = tga;
        break;
      case "pict":
        PICTEncodeParam pict = new PICTEncodeParam();
        // JPEG (2) is used when asked for, or when a quality is given without a compression; any
        // other case gives 1.
        pict.setCompression("JPEG".equals(compression) || (compression == null && q) ? 2 : 1);
        if (q)
          pict.setCompressionQuality(qualityText);
        encParam = pict;
        break;
      // Other outputs get no parameters.
      default:
        encParam = null;
    }
  }

  /**
   * Carries the density or resolution and the IPTC metadata of the source
   * into the encode parameters.
   */
  public void encodeMetadata(RenderedImage input) throws ImgException {
    Object x = input.getProperty("x_pixels_per_unit"), y = input.getProperty("y_pixels_per_unit");
    Object units = input.getProperty("pixel_units");
    Object iptc = input.getProperty("metadata_iptc");
    boolean density = x instanceof Float && y instanceof Float;
    // The unit index is abstract 0, inch 1, centimeter 2, meter 3, or -1 when the unit is unknown.
    // Meter densities are scaled to per centimeter and clamped to unit 2, and an unknown unit
    // becomes 0. For example, 3780 per meter becomes 37.8, which is written to JPEG as 38 per
    // centimeter.
    int unit = Arrays.asList("abstract", "inch", "centimeter", "meter").indexOf(units);
    float f = unit == 3 ? 0.01f : 1f;
    unit = Math.min(Math.max(unit, 0), 2);
    if (encParam instanceof JPEGHeadEncodeParam) {
      JPEGHeadEncodeParam jpeg = (JPEGHeadEncodeParam) encParam;
      if (density) {
        jpeg.setDensity(Math.round((Float) x * f), Math.round((Float) y * f));
        jpeg.setDensityUnit(unit);
      }
      if (iptc instanceof IPTCMetadata)
        jpeg.setIPTC((IPTCMetadata) iptc);
      // The JFIF header is written only when there is density or IPTC data to carry.
      jpeg.setWriteJFIFHeader(density || iptc instanceof IPTCMetadata);
    } else if (encParam instanceof TIFFEncodeParam && density) {
      ((TIFFEncodeParam) encParam).setResolution((Float) x * f, (Float) y * f);
      ((TIFFEncodeParam) encParam).setResolutionUnit(unit + 1);
    }
  }

  /** The output size for the scaling options, or null when there are none. */
  int[] targetSize(int w, int h) {
    // The precedence is fixed, then max, then scale and x/y scale; the constructor has already
    // allowed only one of them.
    if (fixedWidth > 0)
      return new int[] {fixedWidth, fixedHeight};
    if (maxWidth > 0)
      return fit(w, h, Math.min((double) maxWidth / w, (double) maxHeight / h));
    // An unset axis keeps factor 1, so xscale=2 alone scales only the width.
    float sx = scale > 0 ? scale : xScale > 0 ? xScale : 1, sy = scale > 0 ? scale : yScale > 0 ? yScale : 1;
    if (sx == 1 && sy == 1)
      return null;
    // Rounded to the nearest pixel, but never below 1.
    return new int[] {Math.max(1, Math.round(w * sx)), Math.max(1, Math.round(h * sy))};
  }

  /** w x h scaled by f, at least 1 x 1. */
  static int[] fit(int w, int h, double f) {
    // With 3x1 and factor 0.1, the height rounds to 0 and is raised to 1.
    return new int[] {Math.max(1, (int) Math.round(w * f)), Math.max(1, (int) Math.round(h * f))};
  }

  /** One item of a command: the verb in lower case, its value tokens and its text. */
  private static class Item {
    String verb;
    List<String> values = new ArrayList<String>();
    String text = "";
  }

  /**
   * Splits a command into its items. A verb is a word followed by '=', and
   * its value is every token up to the next verb; blanks and commas separate
   * tokens, and double quotes group them.
   */
  private static Map<String, Item> items(String s, String[] verbs, int unknown) throws ImgException {
    Map<String, Item> items = new HashMap<String, Item>();
    if (s == null)
      return items;
    List<String> tokens = new ArrayList<String>();
    List<Boolean> quoted = new ArrayList<Boolean>();
    StringParser p = new StringParser(s);
    // Blanks and commas are skipped. A quoted run up to the closing quote is one token, an equals
    // sign is its own token, and any other token ends at a blank, comma, equals sign or quote.
    while (p.skip(" ,").hasMoreTokens()) {
      boolean q = p.currentChar() == '"';
      if (q) {
        int start = p.skipChar().getCurrentPos();
        p.skipTo("\"");
        if (!p.hasMoreTokens())
          throw error(MISMATCHED_QUOTES);
        tokens.add(s.substring(start, p.getCurrentPos()));
        p.skipChar();
      } else if (p.currentChar() == '=') {
        tokens.add("=");
        p.skipChar();
      } else
        tokens.add(p.nextToken(" ,=\""));
      quoted.add(q);
    }
    Item item = null;
    for (int i = 0; i < tokens.size(); i++) {
      // A verb is an unquoted token followed by an unquoted equals sign, so a quoted "=" is a
      // plain value.
      if (!quoted.get(i) && i + 1 < tokens.size() && !quoted.get(i + 1) && tokens.get(i + 1).equals("=")) {
        item = new Item();
        item.verb = tokens.get(i).toLowerCase(Locale.US);
        if (!Arrays.asList(verbs).contains(item.verb))
          throw error(unknown);
        items.put(item.verb, item);
        i++;
        continue;
      }
      // A value before the first verb, or a stray equals sign, is a syntax error. For example, =3
      // fails because no item has been opened yet.
      if (item == null || (!quoted.get(i) && tokens.get(i).equals("=")))
        throw error(SYNTAX_ERROR);
      // text joins the tokens with single blanks, while values splits quoted tokens again at
      // blanks and commas. "1 2" in quotes gives text 1 2 and the two values 1 and 2.
      item.text += (item.text.isEmpty() ? "" : " ") + tokens.get(i);
      for (String t : tokens.get(i).split("[ ,]+"))
        if (!t.isEmpty())
          item.values.add(t);
    }
    return items;
  }

  /**
   * Returns the exception instead of throwing it, so callers write throw error(code) and the
   * compiler sees the throw.
   */
  static ImgException error(int code) {
    return new RuntimeImgException(code).getImgException();
  }

  private static void check(boolean ok, int code) throws ImgException {
    if (!ok)
      throw error(code);
  }

  /**
   * min and max are inclusive, and each bound has its own error code.
   */
  private static void count(List<String> v, int min, int max, int missing, int extra)
    throws ImgException {
    check(v.size() >= min, missing);
    check(v.size() <= max, extra);
  }

  /**
   * Callers check containsKey first, since items.get returns null for an absent key.
   */
  private static String single(Map<String, Item> items, String key, int code) throws ImgException {
    List<String> v = items.get(key).values;
    check(v.size() == 1, code);
    return v.get(0);
  }

  /** The index of the pattern at the parser's position; code when none matches. */
  private static int pattern(StringParser p, String[] patterns, int code) throws ImgException {
    try {
      return p.nextPattern(patterns);
    } catch (ImgException e) {
      throw new ImgException(code, e);
    }
  }

  /** The index of the whole word among words, ignoring case. */
  private static int word(String s, String[] words, int code) throws ImgException {
    // The whole string must equal a word, ignoring case; prefixes do not match.
    for (int i = 0; i < words.length; i++)
      if (words[i].equalsIgnoreCase(s))
        return i;
    throw error(code);
  }

  private static int integer(String s, int code) throws ImgException {
    long n = longValue(s, code);
    // Values that do not fit an int fail with code; 3000000000 is one example.
    check(n == (int) n, code);
    return (int) n;
  }

  private static long longValue(String s, int code) throws ImgException {
    StringParser p = new StringParser(s);
    long n;
    try {
      n = p.nextLong();
    } catch (ImgException e) {
      // A TOKEN_FORMAT_ERROR from the parser is kept, and any other parse failure takes the
      // caller's code.
      throw new ImgException(e.getErrorCode() == TOKEN_FORMAT_ERROR ? TOKEN_FORMAT_ERROR : code, e);
    }
    check(!p.hasMoreTokens(), code);
    return n;
  }

  private static float number(String s, int code) throws ImgException {
    StringParser p = new StringParser(s);
    float f;
    try {
      f = p.nextFloat();
    } catch (ImgException e) {
      throw new ImgException(code, e);
    }
    // Rejects text after the number, and rejects NaN and infinite values.
    check(!p.hasMoreTokens() && !Float.isNaN(f) && !Float.isInfinite(f), code);
    return f;
  }

  private static float[] numbers(List<String> v, int code) throws ImgException {
    float[] f = new float[v.size()];
    for (int i = 0; i < f.length; i++)
      f[i] = number(v.get(i), code);
    return f;
  }

  /**
   * Shared by scale, xscale and yscale, so the count errors are always the scale ones.
   */
  private static float positive(List<String> v, int code) throws ImgException {
    count(v, 1, 1, MISSING_SCALE_VALUE, EXTRA_SCALE_VALUE);
    float f = number(v.get(0), code);
    check(f > 0, code);
    return f;
  }
}
