package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

/**
 * Encoding parameters for the JPEG2000 encoder support within the Oracle imagingCommon library.
 *
 */
public class JP2EncodeParam implements ImageEncodeParam {
  /** Value string for specifying 9x7 wavelet filtering. */
  public static final String FILTER_97 = "w9x7";
  /** Value string for specifying 5x3 wavelet filtering. */
  public static final String FILTER_53 = "w5x3";
  /** The encoding rate in bits/pel. Default: lossless */
  double m_encodingRate = Double.MAX_VALUE; 
  /** by default don't write just the codestream */
  private boolean m_writeCodeStreamOnly = false;
  /** by default, use the lossless filter (5x3) */
  private String filter = FILTER_53;
  
  /**
   * Sets the encoding rate for lossy compression.
   * 
   * @param encodingRate
   *            in bits per pel to shoot for in the compressed image.
   *            Double.MAX_VALUE will indicate lossless compression of the
   *            jp2k image.
   */
  public void setEncodingRate (double encodingRate) {
    m_encodingRate = encodingRate;
    if (m_encodingRate != Double.MAX_VALUE) {
      this.filter = FILTER_97;
    } else {
      this.filter = FILTER_53;
    }
  }

  /**
   * @return the target encoding rate in bits per pel
   */
  public double getEncodingRate () {
    return m_encodingRate;
  }
  
  /**
   * @return true if the encoder is expected to do a lossless encode
   */
  public boolean isLossless () {
    if(FILTER_97.equals(this.filter)) { // irreversible filter
      return false;
    } else {
    	return m_encodingRate == Double.MAX_VALUE;
    }
      
  }
  
  /**
   * Specify whether the encoder should write raw codestream, or the
   * whole JP2 components (header+box+codestream)
   * @param writeCodeStreamOnly set to true to write just the codestream
   */
  public void setWriteCodeStreamOnly(boolean writeCodeStreamOnly) {
     m_writeCodeStreamOnly = writeCodeStreamOnly;
  }
  
  /**
   * @return whether the encoder should only write codestream
   */
  public boolean getWriteCodeStreamOnly() {
     return m_writeCodeStreamOnly;
  }
  
  /**
   * Set the filter for the wavelet encoder. By default the FILTER_53 is used 
   * which has lossless encoding as well. The alternative, FILTER_97 can only
   * be used for lossy encodings. If you choose this one then the encoding rate 
   * will be set to a very high number to ensure near lossless quality irrespective
   * of size.
   * @param filter either FILTER_53 or FILTER_97
   */
  public void setFilter(String filter) {
     this.filter = filter;
     if(FILTER_97.equals(this.filter)) {
     	m_encodingRate = Double.MAX_VALUE/2; // set a large enough number
     }
  }
  
  /**
   * @return what filter will be used
   */
  public String getFilter() {
     return this.filter;
  }
}
