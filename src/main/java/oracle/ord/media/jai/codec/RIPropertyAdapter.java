/*
 * Wraps an existing RenderedImage so that properties can be set, read and removed, while geometry,
 * tiling, models and pixel data still come from the wrapped image. The constructor copies every
 * property the wrapped image reports into a Hashtable owned by the adapter. Later changes go only
 * to that table and never reach the wrapped image. Names are lower-cased on every access, so
 * lookups ignore case and the reported names are lower case.
 */
package oracle.ord.media.jai.codec;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Class RIPropertyAdapter.java
 *
 *
 * Adapts a RenderedImage to allow Properties 
 * These should be used for images which does not
 * allow property setting.
 *
 */

public class RIPropertyAdapter implements RenderedImage {

  /**
   * The wrapped image; every RenderedImage method below forwards to it without change.
   */
  RenderedImage original=null;
  
  /**
   * Keyed by lower-cased name. Hashtable accepts no null key or value, so setting a property to
   * null throws NullPointerException.
   */
  protected Hashtable properties = new Hashtable();
  
  public RIPropertyAdapter(RenderedImage ri) {
    original = ri;
    /**  Copy the properties 
     */ 
    String[] propertyNames = ri.getPropertyNames();
    // A wrapped image that reports no names (null) leaves the table empty.
    if (null != propertyNames) {
      for (int i=0;i<propertyNames.length;i++) {
        setProperty(propertyNames[i],ri.getProperty(propertyNames[i]));
      }
    }
  }

  /**
   * RenderedImage property functions
   */
  public final Object getProperty(String name) {
    // A name that was never set returns null.
    String lowercaseName = name. toLowerCase();
    return properties.get(lowercaseName);
  }

  public final void setProperty(String name, Object value) {
    String lowercaseName = name.toLowerCase();
    properties.put(lowercaseName,value);
  }

  public final void removeProperty(String name) {
    String lowercaseName = name. toLowerCase();
    properties.remove(lowercaseName);
  }

  /**
   * Returns an empty array, not null, when no properties are held; the order follows Hashtable
   * enumeration and is unspecified.
   */
  public final String[] getPropertyNames() {
    String[] names = new String[properties.size()];
    int i = 0;
    for (Enumeration e = properties.keys(); e.hasMoreElements(); ) {
      String name = (String)e.nextElement();
      names[i++] = name;
    }
    return names;
  }

  /**
   * Matches case-insensitively by lower-casing the prefix, since stored names are already lower
   * case; for example, the prefix Tiff finds tiff_x. Returns null, not an empty array, when
   * nothing matches.
   */
  public final String[] getPropertyNames(String prefix) {
    String names[] = getPropertyNames();
    if (names == null) return null;
    
    String lowercasePrefix = prefix.toLowerCase();
    
    Vector v = new Vector();
    for (int i = 0; i < names.length; i++) {
      if (names[i].startsWith(lowercasePrefix))
        v.addElement(names[i]);
    }
    
    if (v.size() == 0) return null;
    
    names = new String[v.size()];
    int i = 0;
    for (Iterator e = v.iterator(); e.hasNext(); ) {
      String name = (String)e.next();
      names[i++] = name;
    }
    return names;
  }
  
  /**
   *  RenderedImage functions 
   *  Forwarded to the original renderedimage
   *
   */

  public final int getMinX() { return original.getMinX(); }

  public final int getMinY() { return original.getMinY(); }

  public final int getWidth() { return original.getWidth(); }

  public final int getHeight() { return original.getHeight(); }
  
  public final int getTileWidth() { return original.getTileWidth(); }

  public final int getTileHeight() { return original.getTileHeight(); } 

  public final int getTileGridXOffset() { return original.getTileGridXOffset();} 

  public final int getTileGridYOffset() { return original.getTileGridYOffset();} 

  public final int getMinTileX() { return original.getMinTileX(); }
  
  public final int getNumXTiles() { return original.getNumXTiles(); }
  
  public final int getMinTileY() { return original.getMinTileY(); }
  
  public final int getNumYTiles() { return original.getNumYTiles(); }
  
  public final SampleModel getSampleModel() { return original.getSampleModel(); }
  
  public final ColorModel getColorModel() { return original.getColorModel(); }
  
  public final Vector getSources() { return original.getSources(); }
  
  public final Raster getData() { return original.getData(); }
  
  public final Raster getData(Rectangle rect) { return original.getData(rect); }
  
  /**
   * Tiles and data come straight from the wrapped image, and the adapter adds no caching or
   * copying of its own.
   */
  public final Raster getTile(int tileX, int tileY) { return original.getTile(tileX,tileY); }
  
  public final WritableRaster copyData(WritableRaster raster) { return original.copyData(raster); }
  
}
// RIPropertyAdapter
