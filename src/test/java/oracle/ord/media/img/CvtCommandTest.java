/*
 * Checks how CvtCommand parses processing commands and foreign-image descriptions, and the steps
 * that follow parsing. adjustCvtOptions checks a parsed command against a concrete image.
 * setupEncodeParam turns it into a format-specific encode parameter, and encodeMetadata then
 * copies resolution from a source into that parameter, so it runs after setupEncodeParam. parse
 * fixes the input format to "jpeg" so that only the command varies. Failures arrive as
 * ImgException, and the tables compare its error code.
 */
package oracle.ord.media.img;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Map;

import oracle.ord.media.jai.codec.ForeignDecodeParam;
import oracle.ord.media.jai.codec.JPEGHeadEncodeParam;
import oracle.ord.media.jai.codec.RIPropertyAdapter;
import oracle.ord.media.jai.codec.RPIXEncodeParam;
import oracle.ord.media.jai.codec.TIFFEncodeParam;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The rules of the processing command and of the foreign-image description. */
class CvtCommandTest {

  @BeforeAll
  static void codecs() {
    // Runs once for the class, before any CvtCommand is built.
    Codecs.registerCodecs(false);
  }

  static CvtCommand parse(String command) throws ImgException {
    return new CvtCommand(command, "jpeg", null);
  }

  static int code(String command) {
    // The test fails unless parse throws ImgException itself; the code of that exception is
    // returned.
    return assertThrows(ImgException.class, () -> parse(command)).getErrorCode();
  }

  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
    "scale                           | 510",
    "scale=\"0.5                     | 524",
    "page=1.5                        | 522",
    "scale=0                         | 502",
    "scale=abc                       | 502",
    "scale=                          | 513",
    "scale=1 2                       | 514",
    "fixedScale=10                   | 513",
    "cut=1 2 3 4 5                   | 506",
    "cut=0 0 0 10                    | 545",
    "rotate=x                        | 553",
    "rotate=90 1                     | 554",
    "gamma=1 2                       | 556",
    "gamma=-1                        | 555",
    "contrast=1 2 3                  | 558",
    "contrast=90 10                  | 557",
    "sharpen=                        | 723",
    "sharpen=1 2                     | 724",
    "quantize=SPLIT                  | 551",
    "quantize=MEDIANCUT 1            | 577",
    "quantize=THRESHOLD 300          | 577",
    "quantize=THRESHOLD              | 578",
    "quantize=MEDIANCUT 16 2         | 579",
    "contentFormat=16BITGRAY         | 541",
    "contentFormat=8BITGRAYISH       | 542",
    "compressionFormat=ZIP           | 543",
    "compressionQuality=101          | 544",
    "page=-1                         | 546",
    "deletePages=\"2-1\"             | 527",
    "deletePages=\"tag 259\"         | 527",
    "movePages=\"1-2\"               | 528",
    "deletePages=0 movePages=1:0     | 529",
    "page=0 deletePages=1            | 529",
    "inputChannels=1 2               | 515",
    "inputChannels=0                 | 552",
    "channelOrder=RGBA               | 547",
    "interleave=BIX                  | 548",
    "pixelOrder=INVERSE              | 549",
    "scanlineOrder=REVERSE           | 550",
    "fileFormat=NOPE                 | 713"})
  void errorCodes(String command, int code) {
    // The rows give distinct codes for a bare keyword, an unclosed quote, a non-integer or
    // out-of-range value, an empty value, a wrong count of values and an unknown name.
    assertEquals(code, code(command));
  }

  @Test
  void itemSyntax() throws ImgException {
    // Keywords ignore case, spaces may surround '=', and values may be split by commas or spaces.
    // fileFormat comes back lower case ("tiff"), while compression comes back upper case
    // ("LZWHDIFF").
    CvtCommand c = parse("  CUT = 10, 20 ,30 40   FileFormat=tiff compressionformat = lzwhdiff ");
    assertArrayEquals(new int[] {10, 20, 30, 40}, c.cut);
    assertEquals("tiff", c.outputFormat);
    assertEquals("LZWHDIFF", c.compression);
    c = parse("deletePages=\"0, 2-4\" fileFormat=TIFF");
    // "0, 2-4" becomes a map from range start to range end, {0=0, 2=4}, so a single page maps to
    // itself.
    assertEquals(Map.of(0, 0, 2, 4), c.deletePageRanges);
    assertTrue(c.hasDeletePages && !c.deleteByTagValue);
    // The "tag" form selects deletion by tag value, here tag 259 with value 5, instead of by page
    // range.
    c = parse("deletePages=tag 259 5");
    assertTrue(c.deleteByTagValue);
    assertEquals(259, c.deleteTag);
    assertEquals(5, c.deleteTagValue);
    c = parse("movePages=\"2:0 0:end\"");
    assertArrayEquals(new int[] {2, 0}, c.moveFromPages);
    // "end" is stored as Integer.MAX_VALUE.
    assertArrayEquals(new int[] {0, Integer.MAX_VALUE}, c.moveToPages);
    // The alias "greyscale" is normalised to "8BITGRAY".
    assertEquals("8BITGRAY", parse("contentFormat=greyscale").contentFormat);
  }

  @Test
  void optionsMustSuitTheOutput() throws ImgException {
    BufferedImage im = new BufferedImage(20, 10, BufferedImage.TYPE_3BYTE_BGR);
    CvtCommand c = parse("fileFormat=WBMP");
    // For WBMP with no content format given, adjustCvtOptions fills in MONOCHROME.
    c.adjustCvtOptions(im);
    assertEquals("MONOCHROME", c.contentFormat);
    // Each pair is a command and the code adjustCvtOptions must throw for a 20 x 10 RGB image.
    // Code 545 comes at parse time for a zero-width cut, and here, at adjust time, for a cut
    // spanning x 15 to 15 + 6 = 21, past the 20-pixel width.
    for (String[] bad : new String[][] {{"fileFormat=JFIF contentFormat=8BITLUT", "581"},
                                         {"fileFormat=PNGF compressionFormat=JPEG", "583"},
                                         {"fileFormat=GIFF compressionQuality=10", "584"},
                                         {"channelOrder=BGR", "585"}, {"interleave=BIL", "582"}, {"pixelOrder=REVERSE", "586"},
                                         {"scanlineOrder=INVERSE", "587"}, {"cut=15 0 6 10", "545"}}) {
      // A fresh local in each pass keeps the variable effectively final, so the lambda can capture
      // it.
      CvtCommand cmd = parse(bad[0]);
      assertEquals(Integer.parseInt(bad[1]),
                   assertThrows(ImgException.class, () -> cmd.adjustCvtOptions(im)).getErrorCode());
    }
  }

  @Test
  void encodeParams() throws ImgException {
    CvtCommand c = parse("fileFormat=TIFF compressionFormat=LZWHDIFF compressionQuality=MAXCOMPRATIO");
    // LZWHDIFF becomes LZW compression plus the horizontal differencing predictor, and
    // MAXCOMPRATIO becomes quality 0.1.
    c.setupEncodeParam();
    TIFFEncodeParam tiff = (TIFFEncodeParam) c.encParam;
    assertEquals(TIFFEncodeParam.COMPRESSION_LZW, tiff.getCompression());
    assertTrue(tiff.getHDiffPredictor());
    assertEquals(0.1f, tiff.getCompressionQuality());
    c = parse("fileFormat=RPIX interleave=BIL pixelOrder=REVERSE channelOrder=GBR compressionFormat=FAX4");
    c.setupEncodeParam();
    RPIXEncodeParam rpix = (RPIXEncodeParam) c.encParam;
    assertEquals(RPIXEncodeParam.INTERLEAVE_BIL, rpix.getInterleave());
    assertEquals(RPIXEncodeParam.PIXEL_ORDER_REVERSE, rpix.getPixelOrder());
    assertEquals(RPIXEncodeParam.COMPRESSION_FAX4, rpix.getCompression());
    // With channelOrder=GBR each colour gets its 1-based position in the order string: green 1,
    // blue 2, red 3.
    assertArrayEquals(new int[] {3, 1, 2},
                      new int[] {rpix.getRedChannel(), rpix.getGreenChannel(), rpix.getBlueChannel()});
    c = parse("compressionQuality=40");
    // outputFormat is set directly after parsing. This shows that setupEncodeParam reads the field
    // at call time, and that quality 40 becomes 0.4.
    c.outputFormat = "jpeg";
    c.setupEncodeParam();
    assertEquals(0.4f, ((JPEGHeadEncodeParam) c.encParam).getQuality());
  }

  @Test
  void metadataFromTheSource() throws ImgException {
    BufferedImage im = new BufferedImage(4, 4, BufferedImage.TYPE_3BYTE_BGR);
    RIPropertyAdapter src = new RIPropertyAdapter(im);
    src.setProperty("x_pixels_per_unit", 300f);
    src.setProperty("y_pixels_per_unit", 150f);
    src.setProperty("pixel_units", "inch");
    CvtCommand c = parse("fileFormat=JFIF");
    // encodeMetadata writes into encParam, so setupEncodeParam must come first.
    c.setupEncodeParam();
    c.encodeMetadata(src);
    JPEGHeadEncodeParam jpeg = (JPEGHeadEncodeParam) c.encParam;
    assertEquals(300, jpeg.getXDensity());
    assertEquals(150, jpeg.getYDensity());
    assertEquals(JPEGHeadEncodeParam.DENSITY_INCH, jpeg.getDensityUnit());
    assertTrue(jpeg.getWriteJFIFHeader());
    src.setProperty("pixel_units", "meter");
    c = parse("fileFormat=TIFF");
    c.setupEncodeParam();
    c.encodeMetadata(src);
    TIFFEncodeParam tiff = (TIFFEncodeParam) c.encParam;
    // 300 pixels per meter becomes 3 pixels per centimetre, because TIFF resolution is written in
    // centimetres.
    assertEquals(3f, tiff.getXResolution());
    assertEquals(TIFFEncodeParam.RESOLUTION_CM, tiff.getResolutionUnit());
  }

  @Test
  void foreignDescription() throws ImgException {
    ForeignDecodeParam p = new CvtCommand().parseForeignImageDescription(
      "width=64 height=48 dataOffset=128 numberOfBands=4 defaultChannelSelection=3,2,1 interleaving=BIL "
      + "pixelOrder=REVERSE scanlineOrder=INVERSE userString=\"satellite\" mimeType=image/x-sat fileFormat=OTHER");
    assertEquals(64, p.getRawWidth());
    assertEquals(48, p.getRawHeight());
    // The user string is cut to its first four characters after "OTHER: ".
    assertEquals("OTHER: sate", p.getFileFormat());
    // The content string packs the offset as eight hex digits (128 becomes 0x00000080), then the
    // order and interleave flags, then the band count and channels as three-digit numbers.
    assertEquals("0x00000080 REV INV BIL 004 003,002,001", p.getContentFormat());
    assertEquals("image/x-sat", p.getMimeType());
    p = new CvtCommand().parseForeignImageDescription("width=8 height=8 numberOfBands=1 compressionFormat=CCITTG4");
    assertEquals("CCITTG4", p.getCompressionString());
    // A single band with CCITTG4 compression counts as raw gray.
    assertTrue(p.isRawGray());
  }

  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
    "width=10 height=0                           | 518",
    "width=2 height=2 numberOfBands=3 compressionFormat=CCITTG3 | 519",
    "width=2 height=2 dataOffset=-4              | 521",
    "width=2 height=2 defaultChannelSelection=1,2 | 515",
    "width=2 height=2 defaultChannelSelection=4  | 516",
    "width=2 height=2 depth=8                    | 526",
    "width=2 height=2 interleaving=XYZ           | 526",
    "width=2 height=2 fileFormat=TIFF            | 526",
    "width=2 height=\"2                          | 526"})
  void foreignDescriptionErrors(String description, int code) {
    // The no-argument constructor is enough for parsing a description.
    assertEquals(code, assertThrows(ImgException.class,
                                    () -> new CvtCommand().parseForeignImageDescription(description)).getErrorCode());
  }
}
