/*
 * Drives CvtAdapter's convert entry points on in-memory BLOBs and file-backed BFILEs, then judges
 * each result by what PropsAdapter reports and by the decoded pixels. The source images are built
 * once in a static initializer. The convert helpers wrap imageConvert or largeImageConvert and
 * turn the out-parameter arrays into a return code plus bytes. props flattens PropsAdapter's
 * out-parameters into one comparable string. Parameterized tables pair commands with expected
 * properties, or with the nonzero code returned for a rejected job, and further tests compare the
 * normal and large-image paths pixel for pixel.
 */
package oracle.ord.media.img;

import static java.awt.image.BufferedImage.TYPE_3BYTE_BGR;
import static java.awt.image.BufferedImage.TYPE_BYTE_INDEXED;
import static oracle.ord.media.jai.codec.TestImages.encode;
import static oracle.ord.media.jai.codec.TestImages.image;
import static oracle.ord.media.jai.codec.TestImages.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;

import javax.imageio.ImageIO;

import oracle.sql.BFILE;
import oracle.sql.BLOB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The process jobs through CvtAdapter, checked with PropsAdapter and the pixels. */
class CvtAdapterTest {

  /** A TIFF whose page p is 40+10p wide and filled with gray 60p. */
  static byte[] pages(int n) throws IOException {
    // The three pages measure 40, 50 and 60 pixels wide and are filled with gray 0, 60 and 120, so
    // a later test can tell from width or gray alone which page it got.
    BufferedImage[] pages = new BufferedImage[n];
    for (int p = 0; p < n; p++) {
      pages[p] = new BufferedImage(40 + 10 * p, 30, BufferedImage.TYPE_BYTE_GRAY);
      Graphics2D g = pages[p].createGraphics();
      g.setColor(new Color(60 * p, 60 * p, 60 * p));
      g.fillRect(0, 0, 40 + 10 * p, 30);
      g.dispose();
    }
    return write("tiff", null, ByteOrder.BIG_ENDIAN, pages);
  }

  /**
   * The sources are encoded once per class load. A checked IOException is rethrown as
   * ExceptionInInitializerError because a static initializer cannot throw it.
   */
  static final byte[] JPEG, PNG, GIF, TIFF3;
  static {
    try {
      JPEG = encode(image(TYPE_3BYTE_BGR, 400, 300), "jpeg");
      PNG = encode(image(TYPE_3BYTE_BGR, 200, 150), "png");
      GIF = encode(image(TYPE_BYTE_INDEXED, 160, 120), "gif");
      TIFF3 = pages(3);
    } catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  static byte[] source(String name) {
    switch (name) {
      case "jpeg": return JPEG;
      case "png": return PNG;
      case "gif": return GIF;
      // Any name other than the three listed, "tiff" included, selects the three-page TIFF.
      default: return TIFF3;
    }
  }

  /** Returns the code; out[0] receives the output bytes. */
  static int convert(byte[] src, String infmt, String command, byte[][] out, boolean large)
    throws Exception {
    // The one-element array is the output parameter, and the bytes are read from blob[0] after the
    // call, whatever object the adapter leaves there.
    Blob[] blob = {new BLOB()};
    String[] errors = new String[1];
    int rc = large ? CvtAdapter.largeImageConvert(infmt, command, new BLOB(src), blob, errors)
                   : CvtAdapter.imageConvert(infmt, command, new BLOB(src), blob, errors);
    // out[0] is filled only on success, so the error-code tests can pass an empty holder.
    if (rc == 0)
      out[0] = blob[0].getBytes(1, (int) blob[0].length());
    return rc;
  }

  static byte[] convert(byte[] src, String command) throws Exception {
    byte[][] out = new byte[1][];
    // The command is the assertion message, so a failing table row names itself.
    assertEquals(0, convert(src, null, command, out, false), command);
    return out[0];
  }

  /** width, height, fileFormat, contentFormat, compressionFormat as PropsAdapter reports them. */
  static String props(byte[] image) {
    // PropsAdapter takes height before width, but the string lists width first.
    Integer[] h = new Integer[1], w = new Integer[1];
    String[] ff = new String[1], cf = new String[1], cp = new String[1], m = new String[1], e = new String[1];
    int rc = PropsAdapter.getImageProperties(new BLOB(image), h, w, new Long[1], ff, cf, cp, m, e);
    // The return code leads the string, so every expected value for a good image begins with "0 ".
    return rc + " " + w[0] + " " + h[0] + " " + ff[0] + " " + cf[0] + " " + cp[0];
  }

  static BufferedImage read(byte[] image) throws IOException {
    return ImageIO.read(new ByteArrayInputStream(image));
  }

  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
    "jpeg | fileFormat=PNGF                                      | 400 300 PNGF 24BITRGB DEFLATE",
    "jpeg | fileFormat=GIFF                                      | 400 300 GIFF 8BITLUTRGB GIFLZW",
    "png  | fileFormat=JFIF compressionQuality=MEDCOMP           | 200 150 JFIF 24BITRGB JPEG",
    "gif  | fileFormat=TIFF compressionFormat=LZW                | 160 120 TIFF 8BITLUTRGB LZW",
    "jpeg | fileFormat=TIFF compressionFormat=FAX4 contentFormat=MONOCHROME | 400 300 TIFF MONOCHROME FAX4",
    "jpeg | maxScale=64 64                                       | 64 48 JFIF 24BITRGB JPEG",
    "jpeg | fixedScale=30 20                                     | 30 20 JFIF 24BITRGB JPEG",
    "jpeg | scale=0.5                                            | 200 150 JFIF 24BITRGB JPEG",
    "jpeg | xScale=2.0 yScale=0.5                                | 800 150 JFIF 24BITRGB JPEG",
    "jpeg | cut=10 10 40 30                                      | 40 30 JFIF 24BITRGB JPEG",
    "jpeg | rotate=90                                            | 300 400 JFIF 24BITRGB JPEG",
    "jpeg | gamma=1.8 fileFormat=PNGF                            | 400 300 PNGF 24BITRGB DEFLATE",
    "jpeg | contrast=10 90                                       | 400 300 JFIF 24BITRGB JPEG",
    "jpeg | sharpen=1                                            | 400 300 JFIF 24BITRGB JPEG",
    "jpeg | contentFormat=8BITGRAY                               | 400 300 JFIF 8BITGRAY JPEG",
    "jpeg | quantize=MEDIANCUT 16 fileFormat=PNGF                | 400 300 PNGF 8BITLUTRGB DEFLATE",
    "jpeg | fileFormat=RPIX interleave=BSQ pixelOrder=REVERSE channelOrder=BGR | 400 300 RPIX 24BITBSQRGB NONE",
    "tiff | page=1                                               | 50 30 TIFF 8BITGRAY NONE",
    "tiff | deletePages=\"0\"                                    | 50 30 TIFF 8BITGRAY NONE",
    "tiff | movePages=\"2:0\"                                    | 60 30 TIFF 8BITGRAY NONE"})
  void processJobs(String src, String command, String expected) throws Exception {
    // The expectations show that output keeps the source's format when no fileFormat is given. For
    // example, maxScale=64 64 on the 400 x 300 JPEG gives 64 x 48, keeping the aspect ratio: 300 *
    // 64 / 400 = 48. movePages="2:0" on the TIFF makes the 60-wide page the first page.
    assertEquals("0 " + expected, props(convert(source(src), command)));
  }

  @Test
  void bfileSource(@TempDir Path dir) throws Exception {
    // The JPEG is written to a temporary file so that the same conversion can run from a BFILE.
    // For the large path only the return code is checked.
    File f = dir.resolve("in.jpg").toFile();
    Files.write(f.toPath(), JPEG);
    Blob[] out = {new BLOB()};
    assertEquals(0, CvtAdapter.imageConvert(null, "fileFormat=PNGF", new BFILE(f), out, new String[1]));
    assertEquals("0 400 300 PNGF 24BITRGB DEFLATE", props(out[0].getBytes(1, (int) out[0].length())));
    assertEquals(0, CvtAdapter.largeImageConvert(null, "scale=0.5", new BFILE(f), out, new String[1]));
  }

  @Test
  void foreignSource() throws Exception {
    // Each of the 8 x 6 pixels is the byte triple 200, 100, 50 in that order.
    byte[] raw = new byte[8 * 6 * 3];
    for (int i = 0; i < raw.length; i++)
      raw[i] = (byte) (i % 3 == 0 ? 200 : i % 3 == 1 ? 100 : 50);
    byte[][] out = new byte[1][];
    // The foreign-image description is passed as infmt, and it stands in for a file header the raw
    // bytes lack.
    assertEquals(0, convert(raw, "width=8 height=6 numberOfBands=3", "fileFormat=PNGF", out, false));
    assertEquals(new Color(200, 100, 50).getRGB(), read(out[0]).getRGB(7, 5));
    // With inputChannels=3 the output is one gray band whose sample is 50, the third byte of each
    // triple.
    assertEquals(0, convert(raw, "width=8 height=6 numberOfBands=3", "inputChannels=3 fileFormat=PNGF",
                            out, false));
    assertEquals("0 8 6 PNGF 8BITGRAY DEFLATE", props(out[0]));
    assertEquals(50, read(out[0]).getRaster().getSample(0, 0, 0));
  }

  @Test
  void pagesKeepTheirPixels() throws Exception {
    // Page 2 was filled with gray 60 * 2 = 120.
    assertEquals(120, read(convert(TIFF3, "page=2")).getRaster().getSample(0, 0, 0));
    byte[] moved = convert(TIFF3, "movePages=\"2:0\" fileFormat=TIFF");
    // Moving page 2 to the front gives the order 2, 0, 1, so page 2 of the result is the old
    // 50-wide page 1.
    assertEquals("0 50 30 TIFF 8BITGRAY NONE", props(convert(moved, "page=2")));
  }

  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
    "jpeg | ''                          | 531",
    "jpeg | fooBar=1                    | 523",
    "jpeg | scale=0.5 maxScale=10 10    | 512",
    "jpeg | cut=0 0 10                  | 505",
    "tiff | page=5                      | 731",
    "tiff | page=5 scale=0.5            | 731",
    "jpeg | page=1                      | 560",
    "jpeg | fileFormat=PCXF             | 580",
    "jpeg | deletePages=0               | 716",
    "tiff | deletePages=0-2             | 725",
    "tiff | deletePages=0 scale=0.5     | 529",
    "jpeg | inputChannels=1             | 561"})
  void processErrors(String src, String command, int code) throws Exception {
    // Each row's number is the exact return code expected for that command. The error text is not
    // checked.
    assertEquals(code, convert(source(src), null, command, new byte[1][], false));
  }

  @Test
  void emptySource() throws Exception {
    // An empty source yields code 730 rather than an exception.
    assertEquals(730, convert(new byte[0], null, "fileFormat=PNGF", new byte[1][], false));
  }

  @ParameterizedTest
  @CsvSource({"jpeg, fileFormat=TIFF", "tiff, fileFormat=PNGF", "gif, fileFormat=PNGF"})
  void largeConvertGivesTheSamePixels(String type, String command) throws Exception {
    // The GIF case reuses the small static GIF. The JPEG and TIFF cases encode a 2000 x 1500
    // image.
    byte[] src = type.equals("gif") ? GIF : encode(image(TYPE_3BYTE_BGR, 2000, 1500), type);
    byte[][] small = new byte[1][], large = new byte[1][];
    assertEquals(0, convert(src, null, command, small, false));
    assertEquals(0, convert(src, null, command, large, true));
    BufferedImage a = read(small[0]), b = read(large[0]);
    // The ARGB values of the two paths must match exactly, not just approximately.
    assertArrayEquals(a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()),
                      b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
  }

  @Test
  void largeConvertSubsamplesWhenItOnlyScalesDown() throws Exception {
    byte[][] out = new byte[1][];
    // A scale of 0.1 on 2000 x 1500 gives 200 x 150, as the props line confirms.
    assertEquals(0, convert(encode(image(TYPE_3BYTE_BGR, 2000, 1500), "jpeg"), null, "scale=0.1", out, true));
    assertEquals("0 200 150 JFIF 24BITRGB JPEG", props(out[0]));
    // Only the top three bits of each channel are compared, which allows for the error from JPEG
    // and from reducing the image.
    assertEquals(new Color(255, 0, 0).getRGB() & 0xe0e0e0, read(out[0]).getRGB(10, 10) & 0xe0e0e0);
  }

  @ParameterizedTest
  @CsvSource({"400, 300, 1, GIFF, 0 100 75 GIFF 8BITLUTRGB GIFLZW",
              "400, 300, 0, GIFF, 0 100 100 GIFF 8BITLUTRGB GIFLZW",
              "400, 300, 1, WBMP, 0 100 75 WBMP MONOCHROME NONE",
              "50, 40, 1, PNGF, 0 50 40 PNGF 24BITRGB DEFLATE"})
  void wireless(int w, int h, int keep, String format, String expected) throws Exception {
    // The target box is 100 x 100. With keep=1, 400 x 300 becomes 100 x 75, keeping the ratio.
    // With keep=0 it fills 100 x 100. A 50 x 40 source stays 50 x 40, so the image is not
    // enlarged.
    Blob[] out = {new BLOB()};
    assertEquals(0, CvtAdapter.imageConvertForWireless(100, 100, keep, null, format,
                                                       new BLOB(encode(image(TYPE_3BYTE_BGR, w, h), "jpeg")), out));
    assertEquals(expected, props(out[0].getBytes(1, (int) out[0].length())));
  }
}
