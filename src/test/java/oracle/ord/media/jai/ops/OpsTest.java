/*
 * Checks two JAI descriptors. OracleScaleDescriptor hands a scale with a non-bilinear
 * interpolation to the function given to its constructor. SetLayoutDescriptor keeps the color
 * model from its parameters even when the hints carry an ImageLayout.
 */
package oracle.ord.media.jai.ops;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.ImageLayout;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;

import org.junit.jupiter.api.Test;

class OpsTest
{
  @Test
  void scaleLeavesANonBilinearInterpolationParameterToTheJaiScale()
  {
    RenderedImage jaiResult = new BufferedImage(4, 4, BufferedImage.TYPE_3BYTE_BGR);
    // The parameters are x and y scale 0.5, translation 0 and an anonymous Interpolation that is
    // not bilinear, so the lambda's result must come back unchanged.
    ParameterBlock pb = new ParameterBlock().addSource(new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR))
        .add(0.5f).add(0.5f).add(0f).add(0f).add(new Interpolation() {});
    assertSame(jaiResult, new OracleScaleDescriptor((p, h) -> jaiResult).create(pb, new RenderingHints(null)));
  }

  @Test
  void setLayoutKeepsTheGivenColorModelBesideALayoutHint()
  {
    ColorModel gray4 = new IndexColorModel(8, 4, new byte[4], new byte[4], new byte[4]);
    ParameterBlock pb = new ParameterBlock().addSource(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY))
        .add(gray4).add(null);
    // The second parameter is null, and the empty ImageLayout hint must not replace the color
    // model given first.
    RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, new ImageLayout());
    assertSame(gray4, new SetLayoutDescriptor().create(pb, hints).getColorModel());
  }
}
