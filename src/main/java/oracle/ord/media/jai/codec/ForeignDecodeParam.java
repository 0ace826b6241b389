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
        rCompType=1;          // uncompressed
        rDataOffset=0;
        rPixelOrder=1;        // normal
        rScanlineOrder=1;     // normal
        rInterleave=1;        // bip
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
        String s="NONE";
        switch (this.rCompType)
        {
            case 1: s="NONE"; break;
            case 2: s="CCITTG3"; break;
            case 3: s="CCITTG4";break;
        }
        return s;
    }

    public String getFileFormat() 
    {
        String s="OTHER";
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
        String s=""; 

        String file_offset="0x"+String.format("%08x", rDataOffset);
        switch (this.rPixelOrder)
        {
            case 1: file_offset+=" NORM"; break;
            case 2: file_offset+=" REV"; break;

        }
        switch (this.rScanlineOrder)
        {
            case 1: file_offset+=" NORM"; break;
            case 2: file_offset+=" INV"; break;
        }
        switch (this.rInterleave)
        {
            case 1: file_offset+=" BIP"; break;
            case 2: file_offset+=" BIL"; break;
            case 3: file_offset+=" BSQ";break;
        }

        file_offset+= " "+String.format("%03d", rNumBands);
        file_offset+= " "+String.format("%03d", rRedChannel)+","+String.format("%03d", rGreenChannel) + "," +String.format("%03d", rBlueChannel);
        s=file_offset;
        return s;
    }

}
