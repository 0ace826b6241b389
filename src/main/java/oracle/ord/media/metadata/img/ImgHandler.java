package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;

import org.w3c.dom.Document;

/**
 * This is the interface that every Media format should implement for
 * reading/writing metadata 
 */
public abstract class ImgHandler 
{
  /* Maps a format name (which is case insensitive) to the ImageHandler
   * object */
  private static Hashtable<String,ImgHandler> s_handlers = new Hashtable<String,ImgHandler>();
  
  static
  {
    registerImgHandler(new GIFHandler());
    registerImgHandler(new JPEGHandler());
    registerImgHandler(new TIFFHandler());
    registerImgHandler((new JP2Handler()));
  }
  
  protected ImgHandler()
  {
  }
  
  /**
   * Registers an implementation with this agent.  Its format name is set as 
   * the key for future lookups.
   * @param implementation ImgHandler implementation object
   */
  public static void registerImgHandler(ImgHandler implementation)
  {
    s_handlers.put(implementation.getFormatName().toLowerCase(Locale.US), implementation);
  }
  
  /**
   * Returns the registered ImgHandler implementation for the specified 
   * image format, or null if there is none
   * @param imgName the name of the image format
   * @see #registerImgHandler(ImgHandler)
   */
  public static ImgHandler getHandler(String imgName)
  {
	  if (null == imgName)
		  throw new RuntimeImgException("Null input image format",
		      705);
	  return s_handlers.get(imgName.toLowerCase(Locale.US));
  }
  
  /**
   * Creates an image handler of specified format. 
   * @param imgName the name of the image format
   * @return the ImgHandler
   */
  public static ImgHandler createImgHandler(String imgName)
  {
    ImgHandler result = null;
    
    result = ImgHandler.getHandler(imgName);
    
    if (null == result)
    {
      result = null;
    }
    
    return result;
  }    
  
  /**
   * @return image format name
   */
  public abstract String getFormatName();
  
  /**
   * execute getMetadata on this object
   * @param instr input image 
   * @param mdtype metadata type which could be EXIF/IPTC-IIM/XMP/ORDImage
   * @return list of metadata documents
   * @throws IOException
   */
  public abstract List getMetadata(SeekableStream instr, int mdtype)
    throws IOException;
  
  /**
   * execute putMetadata on this object
   * @param instr input image
   * @param outstr output image
   * @param md xml format XMP metadata
   * @param mdtype metadata type could only be XMP
   * @param encoding the character encoding of the xmp packet
   * @throws IOException
   */
  public abstract void putMetadata(SeekableStream instr, 
                                   SeekableOutputStream outstr,
                                   Document md, int mdtype, 
                                   String encoding)
   throws IOException;

}
