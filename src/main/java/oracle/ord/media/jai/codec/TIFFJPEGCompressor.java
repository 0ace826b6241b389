/*
 * Compresses each image tile into its own JPEG stream through an Image I/O JPEG writer, then
 * stores the JPEG tables in the TIFF directory as a JPEGTables field. The output must be seekable,
 * because each tile's compressed size is measured as the change in file position. Calls are
 * expected in the order setupCompress, compress once per tile, then updateDirectory.
 * updateDirectory reuses the writer and write parameters that the last compress call left in
 * fields.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * JPEG compressor implementation for TIFF encoding.
 * Each tile is written as a JPEG stream; the JPEG tables are stored
 * in the directory.
 */
public class TIFFJPEGCompressor extends TIFFCompressorImpl {
  
  /**
   * Tile dimensions stay zero until first requested; the getters then compute them once and cache
   * them.
   */
  int jpegTileWidth = 0;    
  int jpegTileHeight = 0;
  
  /**
   * Every compress call replaces these, and updateDirectory reads them again, so they are null
   * until compress has run at least once.
   */
  JPEGImageWriteParam writeParams = null;
  ImageWriter writer = null;
  BufferedImage bi = null;
  
  /**
   * Constructor for TIFFJpegCompressor
   * @param stream Output stream
   * @param param TIFF encoding parameter
   */
  public TIFFJPEGCompressor(OutputStream stream, TIFFEncodeParam param) {
    // The seekable check is needed because compress derives the byte count from the file pointer;
    // any other stream fails here with code 719.
    super(stream, param);
    // Make sure the stream is seekable
    if( !(stream instanceof SeekableOutputStream) )
      throw new RuntimeImgException("Output Stream should be Seekable",
                                   719);
  }
  
  /** @see TIFFCompressorImpl#compressionType() */
  public int compressionType() {
    // 7 is the TIFF Compression value for JPEG, as opposed to 6 for old-style JPEG.
    return TIFFEncodeParam.COMPRESSION_JPEG;
  }
  
  /** @see TIFFCompressorImpl#isTiled() */
  boolean isTiled() {
    // Always tiled, whatever the encode parameters ask for.
    return true;
  }
  
  /** @see TIFFCompressorImpl#getTileWidth() */
  int getTileWidth() {
    // Three or more bands give 64-pixel tiles, a single band gives 128, and any other count gives
    // 64; all of these are multiples of 16, as TIFF requires of tile dimensions.
    if (jpegTileWidth == 0) {
      if (numBands >= 3) {
        jpegTileWidth = 64;
      } else {
        if (numBands == 1) {
          jpegTileWidth = 128;
        } else {
          // in case numBands == 0 which doesnt make sense 
          jpegTileWidth = 64;
        } 
      }
    } 
    
    return jpegTileWidth;
  }
  
  /** @see TIFFCompressorImpl#getTileHeight() */
  int getTileHeight() {
    // Mirrors getTileWidth, so tiles are always square: 64x64 for colour and 128x128 for grey.
    if (jpegTileHeight == 0) {
      if (numBands >= 3) {
        jpegTileHeight = 64;
      } else {
        if (numBands == 1) { 
          jpegTileHeight = 128;
        } else { 
          // in case numBands == 0 which doesnt make sense 
          jpegTileHeight = 64;
        } 
      }
    } 
    
    return jpegTileHeight;
  }
  
  /**
   * @see TIFFCompressorImpl#setupCompress()
   * @see com.sun.media.jai.codecimpl.JPEGImageEncoder
   */
  void setupCompress() {
    // check supported color models
    if( colorModel instanceof IndexColorModel )
      throw new RuntimeImgException("JPEG Compression cannot handle RGB"
                                + " image with look up table",
                                720);
    // RGBA images also pass, because an alpha band does not change the colour space type; any
    // other type is rejected with code 720.
    int cs = colorModel.getColorSpace().getType();
    if( cs != ColorSpace.TYPE_GRAY
       && cs != ColorSpace.TYPE_RGB )
          throw new RuntimeImgException("JPEG Compression can only handle image"
                                     + " in ColorSpace TYPE_GRAY, TYPE_RGB "
                                     + "and TYPE_RGBA",
                                720);
  }
  
  /**
   * Compressor specified compress routine
   * @see TIFFCompressorImpl#compress(byte[])
   * @see com.sun.media.jai.codecimpl.JPEGImageEncoder
   */
  long compress(byte[] data) throws IOException {
    try {
      
      SeekableOutputStream sos = (SeekableOutputStream)output;
      // The difference between this position and the one after writing is the compressed tile size
      // returned to the caller.
      long beforeTilePos = sos.getFilePointer();
      
      // String formatName, OutputStream out, com.sun.media.jai.codec.ImageEncodeParam param
      ImageEncoder enc = ImageCodec.createImageEncoder("jpeg",output,null);      
      // This codec encoder is only used to reach fixBandOffsets; the pixels themselves are written
      // by the Image I/O writer below.
      if ( enc==null || !(enc instanceof JPEGHeadImageEncoder) ) 
        throw new RuntimeImgException("JPEG encoder not found " +
                                "while encoding TIFF/JPEG image.");
      JPEGHeadImageEncoder jpegEnc = (JPEGHeadImageEncoder)enc;
      
      // Create raster
      SampleModel sm = sampleModel.createCompatibleSampleModel(
          getTileWidth(), getTileHeight() );
      // The sample model covers exactly one tile, so data must hold one tile's bytes in the source
      // sample model's layout.
      sm = jpegEnc.fixBandOffsets(sm);
      WritableRaster wraster = Raster.createWritableRaster(sm, 
          new DataBufferByte(data, data.length), new Point(0,0));
      bi = new BufferedImage( colorModel, wraster, true, null );
      
      // A new writer is obtained for every tile and kept in the field for updateDirectory; the
      // previous tile's writer is disposed first.
      if (writer != null) writer.dispose();
      writer = ImageIOAdapter.getImageWriterByFormat("jpeg");       
      ImageOutputStream imageos = ImageIO.createImageOutputStream(output);
      writer.setOutput(imageos);
      
      writeParams = (JPEGImageWriteParam)writer.getDefaultWriteParam();
      ImageTypeSpecifier imageTypeSpecifier = new ImageTypeSpecifier(bi);
      IIOMetadata imo = writer.getDefaultImageMetadata(imageTypeSpecifier, writeParams);
      
      // Image I/O accepts setCompressionQuality only in explicit mode, so this must come first;
      // the quality, from 0.0 to 1.0, comes from the TIFF encode parameters.
      writeParams.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
      // set quality via TIFFEncodeParam
      writeParams.setCompressionQuality(param.getCompressionQuality());
     
      // do writing. bi, imo, imageos are set up.
      JPEGHeadImageEncoder.doEncode(bi, writer, writeParams, imo);
      imageos.close();
          
      return sos.getFilePointer() - beforeTilePos;
    } catch(java.io.IOException e) {
      throw new RuntimeException("Write TIFF/JPEG Tile failed", e);
    }
  }
  
  
  /**
   * @see TIFFCompressorImpl#updateDirectory()
   * @see com.sun.media.jai.codecimpl.JPEGImageEncoder
   */
  void updateDirectory() {
    JPEGHeader jpegHeader = new JPEGHeader();
    byte[] newdata = null;
    try {
      // Write the JPEG headers separately
      ByteArrayOutputStream fullheaderStream = new ByteArrayOutputStream();
      // The writer and writeParams are those of the last tile, and the writer is disposed here, so
      // no tile may be compressed after this call.
      writer.dispose();

      // The tables chosen by writeParams are serialised into memory, and that byte array becomes
      // the field value.
      jpegHeader.writeTables(writeParams, fullheaderStream);
      
      newdata = fullheaderStream.toByteArray();

    } catch (java.io.IOException e) {
      throw new RuntimeException(e.getMessage());
    }
    // add JPEGTables tag (347) of type UNDEFINED (7)
    TIFFImageEncoder.PutField(directory, new TIFFField(347, 
                          TIFFField.TIFF_UNDEFINED, newdata.length, newdata));
  }
   
}
