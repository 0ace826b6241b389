/*
 * Holds watermark settings parsed once from the property strings, plus a private copy of the
 * target image that addText or addImage draw on in place. setImage must be called before either
 * draw method, and setAddedText or setAddedImage before the matching draw. Both draws share
 * graphics() for the transparency composite and place() for the corner. place() appends fit
 * problems to a log read back through getLogging, and getImage returns the marked copy.
 */
package oracle.ord.media.img;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Locale;

/**
 * Puts a text or an image watermark on an image, as WatermarkAdapter asks.
 * The properties are "name=value" strings (all optional): position, position_x, position_y,
 * font_name, font_style, font_size, text_color and transparency. A bad setting raises
 * RuntimeImgException 733, a bad color 735.
 */
class Watermark
{
  /**
   * The index encodes the grid cell: index % 3 is the column (0 left, 1 centre, 2 right) and index
   * / 3 is the row. place() uses this directly, so the order matters.
   */
  private static final String[] POSITIONS =
  { "TOPLEFT", "TOPCENTER", "TOPRIGHT", "MIDDLELEFT", "MIDDLECENTER",
    "MIDDLERIGHT", "BOTTOMLEFT", "BOTTOMCENTER", "BOTTOMRIGHT" };
  private static final String[] STYLES = { "PLAIN", "BOLD", "ITALIC", "BOLDITALIC" };
  private static final String[] COLOR_NAMES =
  { "BLACK", "WHITE", "RED", "GREEN", "BLUE", "YELLOW", "GRAY" };
  private static final Color[] COLORS =
  { Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.GRAY };

  /**
   * Index into POSITIONS; 8 gives column 2 and row 2.
   */
  private int position = 8; // BOTTOMRIGHT
  /**
   * When set, each overrides the grid position for its own axis only, in pixels from the image's
   * top-left, and may be negative or past the edge.
   */
  private Integer positionX = null, positionY = null;
  private String fontName = Font.SANS_SERIF;
  private int fontStyle = Font.PLAIN;
  private float fontSize = 20f;
  private Color textColor = Color.BLACK;
  /**
   * The fraction of the mark that is see-through, from 0 to 1; graphics() turns it into an alpha
   * of 1 - transparency.
   */
  private float transparency = 0f;

  private BufferedImage image;
  private RenderedImage addedImage;
  private String addedText;
  /**
   * Collects one line per fit problem found by place(), across all draws on this object.
   */
  private final StringBuilder logging = new StringBuilder();

  Watermark(String[] props)
  {
    // A null array keeps every default.
    if (props == null)
      return;
    for (String prop : props)
    {
      // An entry without '=', or a null entry, is rejected at once. Only the first '=' splits, so
      // a value may itself contain '='.
      int eq = prop == null ? -1 : prop.indexOf('=');
      if (eq < 0)
        throw new RuntimeImgException(ImgException.WATERMARK_INVALID_PROPERTY_SETTING);
      // Names match case-insensitively, and the value keeps its case for font_name. POSITIONS,
      // STYLES and colour names are compared ignoring case.
      String name = prop.substring(0, eq).trim().toLowerCase(Locale.US);
      String value = prop.substring(eq + 1).trim();
      try
      {
        switch (name)
        {
          case "position": position = indexOf(POSITIONS, value); break;
          case "position_x": positionX = Integer.valueOf(value); break;
          case "position_y": positionY = Integer.valueOf(value); break;
          case "font_name": fontName = value; break;
          case "font_style": fontStyle = indexOf(STYLES, value); break;
          case "font_size":
            fontSize = Float.parseFloat(value);
            // Written as a negation so that NaN, which fails every comparison, is rejected along
            // with zero and negatives.
            if (!(fontSize > 0))
              throw new IllegalArgumentException(value);
            break;
          case "text_color": textColor = parseColor(value); break;
          case "transparency":
            // NaN and values outside 0..1 are rejected by the check below.
            transparency = Float.parseFloat(value);
            if (!(transparency >= 0 && transparency <= 1))
              throw new IllegalArgumentException(value);
            break;
          // Unknown names are errors rather than being ignored.
          default: throw new IllegalArgumentException(name);
        }
      }
      catch (IllegalArgumentException e)
      {
        // Number format errors (NumberFormatException is an IllegalArgumentException) and the
        // range checks above all become the same invalid-setting error.
        throw new RuntimeImgException(ImgException.WATERMARK_INVALID_PROPERTY_SETTING);
      }
    }
  }

  private static int indexOf(String[] names, String value)
  {
    for (int i = 0; i < names.length; i++)
      if (names[i].equalsIgnoreCase(value))
        return i;
    throw new IllegalArgumentException(value);
  }

  private static Color parseColor(String value)
  {
    try
    {
      String[] rgb = value.split(",");
      // Three comma-separated parts are read as red, green and blue, for example "255, 0,128"
      // gives Color(255,0,128). new Color rejects any part outside 0..255 with
      // IllegalArgumentException, caught below. Anything else must be one of COLOR_NAMES.
      if (rgb.length == 3)
        return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()),
                         Integer.parseInt(rgb[2].trim()));
      return COLORS[indexOf(COLOR_NAMES, value)];
    }
    catch (IllegalArgumentException e)
    {
      throw new RuntimeImgException(ImgException.INCORRECT_COLOR_VALUES);
    }
  }

  /** Takes a copy of the image to draw on: bilevel and gray images keep their layout, others become RGB(A). */
  void setImage(RenderedImage im)
  {
    ColorModel cm = im.getColorModel();
    int w = im.getWidth(), h = im.getHeight();
    // Only single-band images that are bilevel, or grey without a palette, keep their own colour
    // model, so the mark is drawn in their own sample layout. An indexed grey image takes the RGB
    // path.
    boolean keep = cm != null && im.getSampleModel().getNumBands() == 1
      && (ImgUtils.colorModelIsMonochrome(cm) || !(cm instanceof IndexColorModel) && ImgUtils.colorModelIsGray(cm));
    if (keep)
    {
      // The raster is translated to the source's origin so copyData fills the matching region. A
      // child at (0,0) is then taken, because BufferedImage needs a raster whose minimum
      // coordinates are zero.
      WritableRaster r = cm.createCompatibleWritableRaster(w, h)
        .createWritableTranslatedChild(im.getMinX(), im.getMinY());
      im.copyData(r);
      image = new BufferedImage(cm, r.createWritableTranslatedChild(0, 0), false, null);
    }
    else
    {
      // A source with alpha keeps an alpha channel; a missing colour model counts as having none.
      image = new BufferedImage(w, h, cm != null && cm.hasAlpha() ? BufferedImage.TYPE_4BYTE_ABGR
                                                                  : BufferedImage.TYPE_3BYTE_BGR);
      Graphics2D g = image.createGraphics();
      // Shifting by the negative origin puts the source's top-left pixel at (0,0) of the copy.
      g.drawRenderedImage(im, AffineTransform.getTranslateInstance(-im.getMinX(), -im.getMinY()));
      g.dispose();
    }
  }

  void setAddedText(String text) { addedText = text; }

  void setAddedImage(RenderedImage im) { addedImage = im; }

  void addText()
  {
    Graphics2D g = graphics();
    // Font's constructor takes an integer size, so the font is made at size 1 and resized with the
    // float, which keeps fractional sizes such as 12.5.
    g.setFont(new Font(fontName, fontStyle, 1).deriveFont(fontSize));
    g.setColor(textColor);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    FontMetrics fm = g.getFontMetrics();
    // The text box is its advance width by ascent plus descent, so place() returns where the top
    // of that box goes.
    int[] xy = place(fm.stringWidth(addedText), fm.getAscent() + fm.getDescent(), "text");
    // drawString positions by baseline, so the ascent is added to the top of the box.
    g.drawString(addedText, xy[0], xy[1] + fm.getAscent());
    g.dispose();
  }

  void addImage()
  {
    Graphics2D g = graphics();
    int[] xy = place(addedImage.getWidth(), addedImage.getHeight(), "added image");
    // Subtracting the added image's own origin makes its top-left pixel land exactly at the placed
    // corner.
    g.drawRenderedImage(addedImage, AffineTransform.getTranslateInstance(
      xy[0] - addedImage.getMinX(), xy[1] - addedImage.getMinY()));
    g.dispose();
  }

  RenderedImage getImage() { return image; }

  String getLogging() { return logging.toString(); }

  private Graphics2D graphics()
  {
    Graphics2D g = image.createGraphics();
    // SRC_OVER with alpha 1 - transparency: a value of 0 draws the mark opaque and 1 leaves the
    // image unchanged.
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f - transparency));
    return g;
  }

  /** The top-left corner of a mark of w x h at the position asked; logs when the mark does not fit. */
  private int[] place(int w, int h, String what)
  {
    int width = image.getWidth(), height = image.getHeight();
    // The free space on each axis is multiplied by the column or row and divided by 2 in integers.
    // Example: a 640x480 image and a 100x20 mark at position 8 give x = 540*2/2 = 540 and y =
    // 460*2/2 = 460, while position 4 gives 270 and 230. A mark wider than the image makes the
    // free space negative, so the centre and right columns start left of the edge.
    int x = positionX != null ? positionX : (width - w) * (position % 3) / 2;
    int y = positionY != null ? positionY : (height - h) * (position / 3) / 2;
    // This size check only logs; drawing still happens and Java2D clips whatever falls outside.
    if (w > width || h > height)
      logging.append(what).append(" (").append(w).append('x').append(h)
             .append(") is larger than the image (").append(width).append('x').append(height).append(")\n");
    // Any part outside the image logs the corner, and explicit position_x or position_y values are
    // checked the same way.
    if (x < 0 || y < 0 || x + w > width || y + h > height)
      logging.append(what).append(" clipped at ").append(x).append(',').append(y).append('\n');
    return new int[] { x, y };
  }
}
