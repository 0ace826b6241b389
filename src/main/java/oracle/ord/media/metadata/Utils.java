package oracle.ord.media.metadata;

import java.util.Locale;

/*
 * General utility functions for metadata. These functions do not require 
 * any image format, nor do they require any IO APIs.
 */
public class Utils
{
  /**
   * No metadata.
   */
  public static final int NO_METADATA = 0x00;
  /**
   * ORDImage metadata.
   */
  public static final int ORDIMAGE_METADATA = 0x01;
  /**
   * IPTC metadata.
   */
  public static final int IPTC_METADATA = 0x02;
  /**
   * EXIF metadata.
   */
  public static final int EXIF_METADATA = 0x04; 
  /**
   * XMP metadata.
   */
  public static final int XMP_METADATA = 0x08;
  /**
   * All metadata. 
   */
  public static final int ALL_METADATA = 0x0F; 
  
  public static final String S_ALL_METADATA = "ALL"; 
  public static final String S_NO_METADATA = "NONE"; 
  public static final String S_ORDIMAGE_METADATA = "ORDIMAGE"; 
  public static final String S_IPTC_METADATA = "IPTC-IIM"; 
  public static final String S_EXIF_METADATA = "EXIF"; 
  public static final String S_XMP_METADATA = "XMP";  
  
  /**
   * Unknown image format.
   */
  public static final int UNKNOWN_FORMAT = 0;
  /**
   * TIFF image format.
   */
  public static final int TIFF_FORMAT = 1;
  /**
   * JPEG image format.
   */
  public static final int JPEG_FORMAT = 2;
  /**
   * GIF image format.
   */
  public static final int GIF_FORMAT = 3;
  /**
   * JPEG 2000 image format.
   */
  public static final int JP2_FORMAT = 4;
  
  public static final String S_UNKNOWN_FORMAT = "NONE";
  public static final String S_TIFF_FORMAT = "TIFF";
  public static final String S_JPEG_FORMAT = "JPEG";
  public static final String S_GIF_FORMAT = "GIF";
  public static final String S_JP2_FORMAT = "JP2";
  
  /**
   * Static method to determing the metadata type from its string name.
   * Checks on the metadata string name.
   * @param metadataName The input metadata name.
   */
  public static int getMetadataType(String metadataName) 
  {
    int metadataType = NO_METADATA;
    
    String name = metadataName.toUpperCase(Locale.US);
    
    if (0 == name.compareTo(S_ORDIMAGE_METADATA)) 
    {
      metadataType = ORDIMAGE_METADATA; 
    }
    else if (0 == name.compareTo(S_IPTC_METADATA))
    {
      metadataType = IPTC_METADATA;
    }
    else if (0 == name.compareTo(S_EXIF_METADATA))
    {
      metadataType = EXIF_METADATA;
    }
    else if (0 == name.compareTo(S_XMP_METADATA))
    {
      metadataType = XMP_METADATA;
    }
    else if (0 == name.compareTo(S_ALL_METADATA))
    {
      metadataType = ALL_METADATA;
    }
     
    return metadataType; 
  }
  
  // Universal function for determing whether contains metadataType, 
  // @return true if there is otherwise false. 
  // @param metadatas the incoming metadatas bits. 
  // @param metadataType the metadata type to check. 
  public static boolean supportsMetadataType(int metadatas, 
                                             int metadataType)
  {
    boolean supportsType;
    
    if ((metadatas & metadataType) == 0)
    {
      supportsType = false;
    }
    else
    {
      supportsType = true;
    }
    
    return supportsType;    
  }

  /**
   * Convert an array of ints to bytes, writing all four bytes of each int
   * in the order determined by endianess
   * @param src int array input.
   * @param dest byte array output.
   * @param bPlainEndian true if plain order wanted, false if 
   * reverse order wanted. 
   */
  public static void convertIntsTo4Bytes(int[] src, byte[] dest,
                                          boolean bPlainEndian)
  {
    int intVal;
    
    for (int intIndex = 0; intIndex < src.length; intIndex++)
    {
      intVal = src[intIndex];
      
      if (bPlainEndian)
      {
        dest[4*intIndex] = (byte) ((intVal >> 24) & 0xFF);
        dest[4*intIndex + 1] = (byte) ((intVal >> 16) & 0xFF);
        dest[4*intIndex + 2] = (byte) ((intVal >> 8) & 0xFF);
        dest[4*intIndex + 3] = (byte) (intVal & 0xFF);
      }
      else
      {     
        dest[4*intIndex] = (byte) (intVal & 0xFF);
        dest[4*intIndex + 1] = (byte) ((intVal >> 8) & 0xFF);
        dest[4*intIndex + 2] = (byte) ((intVal >> 16) & 0xFF);
        dest[4*intIndex + 3] = (byte) ((intVal >> 24) & 0xFF);
      }
    }    
  }

  /** 
   * Clean the incoming string by replacing characters that are not valid
   * in XML (control characters other than tab, LF and CR, surrogate code
   * units and FFFE/FFFF) with the replacement character, then trim it.
   * @param strInput the incoming string.
   * @param ucReplace the replacement unicode character.
   * @return the converted string.
   */
  public static String cleanAndTrim(String strInput, char ucReplace)
  {
    if ( (null == strInput) || (0 == strInput.length()) )     
      return new String();   
    
    StringBuffer stringbufferTemp = new StringBuffer(strInput);
    char ucTemp;
    int nLength = stringbufferTemp.length();
    for (int nIndex = 0; nIndex < nLength; nIndex++)
    {
      ucTemp = stringbufferTemp.charAt(nIndex);
      // check for invalid characters. 
      if ( (ucTemp < 0x20)  &&              // control characters 
            (ucTemp != 0x09) && 
            (ucTemp != 0x0A) && 
            (ucTemp != 0x0D) )
      {
        stringbufferTemp.setCharAt(nIndex, ucReplace);
      }

      // surrogate code units           
      if ( (ucTemp > 0xD7FF) && 
                               (ucTemp < 0xE000) )
      {
        stringbufferTemp.setCharAt(nIndex, ucReplace);        
      }
      
      // noncharacters FFFE/FFFF          
      if (ucTemp > 0xFFFD)
      {
        stringbufferTemp.setCharAt(nIndex, ucReplace);
      }
    }
    
    return stringbufferTemp.toString().trim();
  }
}
