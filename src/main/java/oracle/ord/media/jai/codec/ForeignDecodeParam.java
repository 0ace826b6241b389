/*
 * Holds settings for decoding raw images, plus a MIME type and a free-form user string, and turns
 * them into short text labels. The constructor fills the inherited r* fields with defaults: no
 * compression, zero offset, normal pixel and scanline order, band-interleaved-by-pixel, and three
 * bands mapped to channels 1, 2 and 3. Height and width stay 0 until setImageHeight and
 * setImageWidth are called. The string getters read those same inherited fields, so they reflect
 * whatever the constructor or the setters last stored.
 */
package oracle.ord.media.jai.codec;

public class ForeignDecodeParam extends RAWDecodeParam
{

    String m_userString=null;
    String m_mimeType=null;

 
     /** Constructor for the Decode Param.
      *
      */
    public ForeignDecodeParam() {
        // set defaults to the unsigned value 0
        // there is no sensible default for height/width
        rHeight=0;
        rWidth=0;
        rCompType=COMPRESSION_NONE;
        rDataOffset=0;
        rPixelOrder=PIXEL_ORDER_NORMAL;
        rScanlineOrder=SCANLINE_ORDER_NORMAL;
        rInterleave=INTERLEAVE_BIP;
        rNumBands=3;
        rRedChannel=1;
        rGreenChannel=2;
        rBlueChannel=3;                
        // leave everything else null

    }
    public String getUserString()
    {
        return m_userString;
    }

    public String getMimeType()
    {
        return m_mimeType;
    }


    public void setImageHeight(int height)
    {
        rHeight=height;
    }

    public void setImageWidth(int width)
    {
        rWidth=width;
    }


    public void setMimeType(String mime)
    {
        m_mimeType=mime;
    }

    public void setUserString(String s)
    {
        m_userString=s;
    }

    //These two functions return string equivalents of enumerated types.
    // for printing etc.
    public String getCompressionString()
    {
        // Starts as "NONE", so a compression code that matches no case also prints as "NONE".
        String s="NONE";
        switch (this.rCompType)
        {
            case COMPRESSION_NONE: s="NONE"; break;
            case COMPRESSION_CCITTG3: s="CCITTG3"; break;
            case COMPRESSION_CCITTG4: s="CCITTG4";break;
        }
        return s;
    }

    public String getFileFormat() 
    {
        String s="OTHER";
        // A null or empty user string gives plain "OTHER"; otherwise at most the first four
        // characters are appended, e.g. "abcdefg" gives "OTHER: abcd".
        if (m_userString!=null && m_userString.length()>0)
        {
          s+=": ";
          if (m_userString.length()<=4)
          {
            s+=m_userString;
          }
          else
          {
             s+=m_userString.substring(0,4);
          }

        }
        return s;
    }


    public String getContentFormat()
    {
        // The offset is written as eight lowercase hex digits, e.g. 256 gives "0x00000100"; an
        // order or interleave value that matches no case adds nothing.
        String contentFormat="0x"+String.format("%08x", rDataOffset);
        switch (this.rPixelOrder)
        {
            case PIXEL_ORDER_NORMAL: contentFormat+=" NORM"; break;
            case PIXEL_ORDER_REVERSE: contentFormat+=" REV"; break;

        }
        switch (this.rScanlineOrder)
        {
            case SCANLINE_ORDER_NORMAL: contentFormat+=" NORM"; break;
            case SCANLINE_ORDER_INVERSE: contentFormat+=" INV"; break;
        }
        switch (this.rInterleave)
        {
            case INTERLEAVE_BIP: contentFormat+=" BIP"; break;
            case INTERLEAVE_BIL: contentFormat+=" BIL"; break;
            case INTERLEAVE_BSQ: contentFormat+=" BSQ";break;
        }

        // The band count and channel indices are padded with zeros to three digits, so the
        // constructor defaults give "0x00000000 NORM NORM BIP 003 001,002,003".
        contentFormat+= " "+String.format("%03d", rNumBands);
        contentFormat+= " "+String.format("%03d", rRedChannel)+","+String.format("%03d", rGreenChannel) + "," +String.format("%03d", rBlueChannel);
        return contentFormat;
    }

}
