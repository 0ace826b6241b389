/*
 * Holds the format attributes of an image (file, content and compression format, MIME type,
 * height, width and length) in package-level fields set by code in this package, and exposes them
 * through getters and a Properties view. That view is only created or refreshed by
 * syncPropsToFields. So getProperties returns null until that method has run, and returns stale
 * values after the fields change until it runs again.
 */
package oracle.ord.media.img;

import java.util.Properties;

/**
  * This class provides methods to access attributes
  * of an image object.
 */
public class ImgProps
{
  /**
   * @return the fileFormat attribute of the object
   */
  public String getFileFormat()
  {
    return fileFormat;
  }
  /**
   * @return the contentFormat attribute of the object
   */
  public String getContentFormat()
  {
    return contentFormat;
  }

  /**
   * @return the compressionFormat attribute of the object
   */
  public String getCompressionFormat()
  {
    return compressionFormat;
  }

  /**
   * @return the mimeType attribute of the object
   */
  public String getMimeType()
  {
    return mimeType;
  }

  /**
   * @return the height attribute of the object
   */
  public int getHeight()
  {
    return height;
  }

  /**
   * @return the width attribute of the object
   */
  public int getWidth()
  {
    return width;
  }

  /**
   * @return the length attribute of the object
   */
  public long getLength()
  {
    return length;
  }

  /**
   * @return a Property key-value set with the keys
   *  "fileFormat", "contentFormat", "compressionFormat",
   *  "mimeType", "height", "width", and "length"
   */
  public Properties getProperties()
  {
    // Returns the shared object itself, so changes made by the caller show up in later calls.
    return formatProps;
  }

 // *********************************************************************
  //                      Object data members
  // *********************************************************************

  /**
   * Various accessible fields of this object.
   * When an object is created,
   * the fields are either null or set to "UNKNOWN".
   */
  String fileFormat;
  String contentFormat;
  String compressionFormat;
  String mimeType;
  int    height;
  int    width;
  long   length;
  Properties formatProps;

  /**
   * Only the string fields get "UNKNOWN"; height, width and length keep Java's default of 0, not
   * -1, so a sync before they are set writes "0" for them.
   */
  protected ImgProps()
  {
    // initialize to unknown values
    fileFormat = "UNKNOWN";
    contentFormat = "UNKNOWN";
    compressionFormat = "UNKNOWN";
    mimeType = "UNKNOWN";
  }

  void syncPropsToFields()
  {
    // Created only once, so later syncs update the same object. Keys are never removed, so a field
    // that later becomes null keeps its old value in the map.
    if (null == formatProps)
      formatProps = new Properties();

    // Not null-checked like the other strings, so fileFormat must be non-null here; Properties
    // rejects a null value with NullPointerException.
    formatProps.setProperty("fileFormat", fileFormat);

    if (contentFormat != null)
      formatProps.setProperty("contentFormat", contentFormat);

    if (compressionFormat != null)
      formatProps.setProperty("compressionFormat", compressionFormat);

    if (mimeType != null)
      formatProps.setProperty("mimeType", mimeType);

    // -1 marks an unknown dimension, and that key is then left out. For example, a height of 480
    // is stored as "480".
    if (height != -1)
    {
      formatProps.setProperty("height", new Integer(height).toString());
    }

    if (width != -1)
    {
      formatProps.setProperty("width", new Integer(width).toString());
    }

    // Always written, since length has no unknown marker.
    formatProps.setProperty("length", new Long(length).toString());
  }
}
