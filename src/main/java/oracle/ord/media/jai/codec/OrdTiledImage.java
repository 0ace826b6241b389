package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgException;

/**
 *
 * A wrapper class on TIFF/JPEG codecs to provide tile-by-tile access.
 *
 */
public class OrdTiledImage
{

  static final int MAX_BUFFER_SIZE = 16777216;  // 16M
  static int tileBufferSize = 8388608;  // 8M
      
  private int numOfTiles;
  private int height;
  private int width;
  private int tile_height;
  private int tile_width;
  private RenderedImage tile;
  private int tile_num = -1;
  private ImageInputStream source;  
  private String imageFormat;
  private String TIFFcompression;  //TIFF compression type
  private ImageReader reader = null;
  private ImageReadParam param = null;
  private ImageTypeSpecifier imageType = null;
  private int xSampling = 1;	// No Sampling
  private int ySampling = 1;
		
        
  /**
   * Loads raw raster data for tile-by-tile image processing.
   *
   * @param  source untiled source
   * @param  file_ext file format
   *
   **/

  public OrdTiledImage(
    SeekableStream source,
    String file_ext)
      throws ImgException
  {      
    try
      {
        this.imageFormat = file_ext;
        if (file_ext.equalsIgnoreCase("tiff")) 
          {
            setTIFFCompression(source); 
          }
        reader = ImageIOAdapter.getImageReaderByFormat(imageFormat);
        if (reader == null)
          {
            throw new RuntimeException("Cannot find core " + imageFormat + " reader!");
          }
       
        source.seek(0);
        this.source = ImageIO.createImageInputStream(source);
        reader.setInput(this.source, true);
        int imageIndex = 0;
        this.width = reader.getWidth(imageIndex);
        this.height = reader.getHeight(imageIndex);
        this.imageType = reader.getImageTypes(imageIndex).next();
      }
    catch (IOException e)
      {
        DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
        if (reader != null) dispose();
        throw new ImgException(703, e);
      }
    catch (IllegalArgumentException e)
      {
        DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
        if (reader != null) dispose();
        throw new ImgException(703, e);
      }
  }

  /**
   * Subsamples the image based on required resolution.
   *
   * @param  width_ratio horizontal scale factor
   * @param  height_ratio vertical scale factor
   *
   **/

  public void setTileParam(float width_ratio, float height_ratio)
    throws ImgException
  {
    try
      {
        numOfTiles = 1;
        param = reader.getDefaultReadParam();
        int xSub = (int)(1.0/width_ratio);
        int ySub = (int)(1.0/height_ratio);
        param.setSourceSubsampling(xSub,ySub,xSub/2,ySub/2);
        tile = reader.read(0,param);
        tile_num = 0;
        tile_height = tile.getHeight();
        tile_width = tile.getWidth();
       }
    catch (IOException e)
      {
        DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
        throw new ImgException(703, e);
      }
    catch (IllegalArgumentException e)
      {
        DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
        throw new ImgException(703, e);
      }
    catch (OutOfMemoryError e)
      {
        DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
        throw new ImgException(3, e);
      }
  }
	
  /**
   * Sets reading parameters for incremental image reading.
   *
   **/

  public void setTileParam()
    throws ImgException
  {
    try
      { 
        tile_width = width;
        tile_height = Math.max(1, tileBufferSize / tile_width);
        numOfTiles = (height - 1) / tile_height + 1;
        param = reader.getDefaultReadParam();
        readTile(0);
        tile_num = 0;
      }
    catch (IllegalArgumentException e)
      {
        DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
        throw new ImgException(703, e);
      }
  }


  /**
   * Sets reading buffer size to avoid OutOfMemory problems.
   *
   **/
  public static void setTileBufferSize (int n)
  {
    if (n > 0 && n <= MAX_BUFFER_SIZE) {tileBufferSize = n;}
  }

  /**
   * Returns the read buffer size.
   *
   **/
  public static int getTileBufferSize()
  {
    return tileBufferSize;
  }

	
  /**
   * Returns number of tiles/scanlines of the image.
   *
   **/
  public int getNumOfTiles(){return numOfTiles;}


  /**
   * Returns image height.
   *
   **/
  public int getHeight(){return height;}


  /**
   * Returns image width.
   *
   **/
  public int getWidth(){return width;}

  /**
   * Return RenderedImage based on tile/scanline index.
   *
   **/
  public RenderedImage getTile(int tile_num)
    throws ImgException
  {
    if(tile_num < 0 | tile_num >= this.numOfTiles)
      throw new RuntimeException("tile index out of range");

    if(tile_num != this.tile_num){
      readTile(tile_num);
      this.tile_num = tile_num;
    }
    return tile;
  }

  
  /**
   * Return RenderedImage based of the current tile/scanline index.
   *
   **/
  public RenderedImage getTile(){
    return tile;
  }

  /**
   * Returns the Image type
   *
   **/

  public ImageTypeSpecifier getType()
  {
    DebugPrinter.staticPrint(DebugPrinter.BASIC, String.valueOf(tile));
    return imageType;
  }

  
	
  /**
   * Load the tile of the input image for a given tile/scanline index.
   *
   **/

  private void readTile(int tile_y_index)
    throws ImgException
  {
    try
      {
        Rectangle tileRegion = null;
        int imageIndex = 0;
        if(tile_y_index < 0 | tile_y_index >= this.numOfTiles)
          throw new RuntimeException("tile index out of range");
        
        if (tile_y_index < numOfTiles - 1)
          tileRegion = new Rectangle(0,tile_y_index * tile_height,tile_width,tile_height);
				if (tile_y_index == numOfTiles - 1)
          tileRegion = new Rectangle(0,tile_y_index * tile_height, tile_width,height-(numOfTiles -1) * tile_height);
        param.setSourceRegion(tileRegion);
        tile = reader.read(imageIndex,param);
      }
    catch (OutOfMemoryError e)
      {
        DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
        throw new ImgException(3, e);
      }
    catch (IOException e)
      {
        DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
        throw new ImgException(703, e);
      }
    catch (IllegalArgumentException e)
      {
        DebugPrinter.staticPrint(DebugPrinter.BASIC, e);
        throw new ImgException(703, e);
      }
  }

  /**
   * Closes streams, frees up memory.
   *
   **/
  public void dispose()
    throws ImgException
  {
    try{            
      if(source != null) source.close();
    }catch (IOException e){/* don't care */}
    this.tile = null;
    reader.dispose();
  }

	/**
	* Reads the TIFF compression type (LZW, JPEG, ...) from the first
	* TIFF directory of the stream.
	* @param stream TIFF input stream
	*/
	private void setTIFFCompression(SeekableStream stream)
	     throws IOException
	{
		TIFFDirectory tiffDirectory = new TIFFDirectory(stream, 0);
		stream.seek(0);
		TIFFField tiffField = tiffDirectory.getField(TIFFSimpleTag.TIFF_TAG_COMPRESSION_TYPE);
		if (tiffField != null)
		{
			int compressionCode  = tiffField.getAsInt(0);
			switch(compressionCode)
			{
				case 1:
					TIFFcompression = "NONE";
					break;
		
				case 2:
					TIFFcompression = "CCITT_G3_1D";
					break;
		
				case 3:
					TIFFcompression = "CCITT_G3_2D";
					break;
		
				case 4:
					TIFFcompression = "CCITT_G4_2D";
					break;
		
				case 5:
					TIFFcompression = "LZW";
					break;
		
				case 7:
					TIFFcompression = "JPEG";
					break;
		
				case 8:
				case 32946:
					TIFFcompression = "DEFLATE";
					break;
		
				case 32773:
					TIFFcompression = "PACKBITS";
					break;
										
				default:
					TIFFcompression = "UNKNOWN";
					break;
			}  
		
		}
	}
	
	/**
	* Gets the TIFF Compression type (LZW, JPEG, ...).
	* @return the compression name, or null if not a TIFF image
	*/
	public String getTIFFCompression()
	{
		return TIFFcompression;
	}
}
