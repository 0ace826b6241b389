/*
 * Carries options for decoding rpix data: which source bands become red, green and blue, or a
 * single gray band, and whether to truncate bands. Channels start at BAND_DEFAULT (-1), and
 * setDefault restores that state. setGray stores its band in the red slot and sets green and blue
 * to BAND_DISABLE, which is how isGray recognizes gray.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;

/**
 * Class RPIXDecodeParam.java
 *
 * Decode param for RPIX decoding
 *
 */

public class RPIXDecodeParam implements ImageDecodeParam, Cloneable {

  int redChannel   = BAND_DEFAULT; 
  int greenChannel = BAND_DEFAULT; 
  int blueChannel  = BAND_DEFAULT; 
  
  public final static int BAND_DEFAULT=-1;
  public final static int BAND_DISABLE=0;

  // Oracle extension for the truncate bands property.
  boolean truncateBands = true;
  
  public RPIXDecodeParam () {  }

  public void setDefault() {
    redChannel   = BAND_DEFAULT;
    greenChannel = BAND_DEFAULT;
    blueChannel  = BAND_DEFAULT;
  }

  /**
   * Accepts bands 1 to 255; a value out of range throws IndexOutOfBoundsException and leaves the
   * channels unchanged.
   */
  public void setGray(int band) {
    if (band < 1 || band > 255)
      throw new IndexOutOfBoundsException(
        "Band value specified for RPIX decode is out of range.");
    redChannel = band;
    greenChannel = BAND_DISABLE;
    blueChannel = BAND_DISABLE;
  }

  public void setRGB(int r, int g, int b) {
    if ((r < 1 || r>255) || (g<1||g>255) || (b<1||b>255)) {
      throw new IndexOutOfBoundsException(
        "Band value specified for RPIX decode is out of range.");
    } else {
      redChannel   = r;
      greenChannel = g;
      blueChannel  = b;
    }
  }

  public void setTruncateBands(boolean truncateBands) {
    this.truncateBands = truncateBands;
  }

  public boolean getTruncateBands() {
    return this.truncateBands;
  }

  /**
   * Every field is primitive, so the shallow copy made by Object.clone is fully independent.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public int getGrayChannel() {
    if (this.isGray() == true) {
      return redChannel;
    } else {
      throw new IllegalArgumentException("RPIX image is not gray");
    }
  }

  public int getRedChannel() {
    return this.redChannel;
  }

  public int getGreenChannel() {
    return this.greenChannel;
  }

  public int getBlueChannel() {
    return this.blueChannel;
  }

  /**
   * True only when green and blue are both 0. The default state (-1, -1, -1) is not gray, so
   * getGrayChannel throws IllegalArgumentException until setGray is called.
   */
  public boolean isGray() {
    if ((0 == this.greenChannel) && (0 == this.blueChannel)) {
      return true;
    } else {
      return false;
    }
  }

} // RPIXDecodeParam
