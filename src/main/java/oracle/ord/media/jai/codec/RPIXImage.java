package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;

import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;

import oracle.ord.media.codec.ccitt.FaxDecoder;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;

// This class actually reads the image data from the RPIX stream when it
// is called upon to do so.
class RPIXImage extends PlanarImage {

  private static DebugPrinter debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);

  static protected final int INTERLEAVE_BIP = 1;   // pixel interleave = rgb rgb ...
  static protected final int INTERLEAVE_BIL = 2;   // line interleave = rrr followed by ...
  static protected final int INTERLEAVE_BSQ = 3;   // seq interleave = rrr, followed by ...

  static protected final int SCANLINE_ORDER_NORMAL = 1;      // top down
  static protected final int SCANLINE_ORDER_INVERSE = 2;     // bottom up

  static protected final int PIXEL_ORDER_NORMAL = 1;         // left to right
  static protected final int PIXEL_ORDER_REVERSE = 2;        // right to left

  static protected final int COMPRESSION_NONE = 1;
  static protected final int COMPRESSION_FAX3 = 2;
  static protected final int COMPRESSION_FAX4 = 3;

  static protected final int CHANNEL_UNDEFINED = 0;

  // header constants
  static protected final int HEADER_LEN = 34;
  static protected final char MAGIC_ID[] = {'R', 'P', 'I', 'X'};



  ////////////////////////////////////////////////
  // inner classes to handle header information //
  ////////////////////////////////////////////////
  protected class RPIXImageHeader {
    protected long  hdrLength;
    protected int   majorVersion;
    protected int   minorVersion;

    protected long  width;
    protected long  height;
    protected int   compType;
    protected int   pixelOrder;
    protected int   scanlineOrder;
    protected int   interleave;
    protected int   numBands;
    protected int   redChannel;
    protected int   greenChannel;
    protected int   blueChannel;

    protected void setFromParam(SeekableStream input, RAWDecodeParam rawDecodeParam)
                                  throws IOException {
      hdrLength = rawDecodeParam.getRawDataOffset();

      majorVersion = 1;
      minorVersion = 0;

      width = rawDecodeParam.getRawWidth();
      height = rawDecodeParam.getRawHeight();

      compType = rawDecodeParam.getRawCompression();

      pixelOrder = rawDecodeParam.getRawPixelOrder();

      scanlineOrder = rawDecodeParam.getRawScanlineOrder();

      interleave = rawDecodeParam.getRawInterleave();

      numBands = rawDecodeParam.getRawNumBands();

      redChannel = rawDecodeParam.getRawRedBand();

      greenChannel = rawDecodeParam.getRawGreenBand();

      blueChannel = rawDecodeParam.getRawBlueBand();

      if (hdrLength > 0L) input.seek(hdrLength);
    }

    protected void readFromStream(SeekableStream input) {
      try {
        // Read magic ID and make sure we're really reading 
        // in an RPIX file
        for (int i = 0; i < MAGIC_ID.length; i++)
        if (input.read() != MAGIC_ID[i]) {
          throw new RuntimeImgException("Invalid magic value for RPIX image", 
                                         705);
        }
        debugPrinter.print("Magic value confirmed");

        // Read the Header length (normally it should be HEADER_LEN)
         hdrLength = input.readUnsignedInt() + 4;
        if (hdrLength < HEADER_LEN) { // don't support really old RPIX files
          throw new RuntimeImgException("Header length specified is too short for " +
                                        "RPIX image", 705);
        }
        debugPrinter.print("Header is " + hdrLength + " bytes long");

        // Now read the Version Number (I can imagine an arguement being made that 
        // versions higher than 1.0 are still readable, if you aren't looking at the
        // reserved fields)
        majorVersion = input.readUnsignedByte();
        minorVersion = input.readUnsignedByte();

        if (majorVersion >1 || minorVersion >0 )
          throw new RuntimeImgException("Incompatible version number for RPIX image",
                                        705);
        debugPrinter.print("Version number = " + majorVersion + "." +minorVersion);


        // Read width & height as unsigned integers
        width = input.readUnsignedInt();
        height = input.readUnsignedInt();

        if ( width > Integer.MAX_VALUE || height > Integer.MAX_VALUE)
          throw new RuntimeImgException("RPIX image larger than AWT allows",
                                         705);
        debugPrinter.print("Image size is " + width + " x " + height);
        
        
        // as unsigned one byte values, for a total of 8 bytes
        compType = input.readUnsignedByte();
        if (compType != COMPRESSION_NONE && compType != COMPRESSION_FAX3 && 
            compType != COMPRESSION_FAX4) {
          throw new RuntimeImgException("Unsupported compression type in RPIX image",
                                        705);
        }
        debugPrinter.print("Compression = " + compType);


        pixelOrder = input.readUnsignedByte();
        if (pixelOrder != PIXEL_ORDER_NORMAL && pixelOrder != PIXEL_ORDER_REVERSE) {
          throw new RuntimeImgException("Unsupported pixel order in RPIX image", 
                                         705);
        }
        debugPrinter.print("Pixel order = " + pixelOrder);

        
        scanlineOrder = input.readUnsignedByte();
        if (scanlineOrder != SCANLINE_ORDER_NORMAL && 
            scanlineOrder != SCANLINE_ORDER_INVERSE) {
          throw new RuntimeImgException("Unsupported scanline order in RPIX image", 
                                        705);
        }
        debugPrinter.print("Scanline order = " + scanlineOrder);

        
        interleave = input.readUnsignedByte();
        if (interleave != INTERLEAVE_BIP && 
            interleave != INTERLEAVE_BIL && 
            interleave != INTERLEAVE_BSQ) {
          throw new RuntimeImgException("Unsupported pixel interleave in RPIX image", 
                                        705);
        }
        debugPrinter.print("Interleave = " + interleave);


        numBands = input.readUnsignedByte();
        if (0 == numBands) { 
          throw new RuntimeImgException("Unsupported number of bands in RPIX image", 
                                               705);
        } 
        debugPrinter.print("Number of bands = " + numBands);


        redChannel = input.readUnsignedByte();
        if (0 == redChannel || redChannel > numBands) {
          throw new RuntimeImgException("Invalid red channel specified in RPIX image", 
                                        516);
        }
        debugPrinter.print("Red channel = " + redChannel);

        
        greenChannel = input.readUnsignedByte();
        if (greenChannel > numBands) {
          throw new RuntimeImgException("Invalid green channel specified in RPIX image", 
                                        516);
        }
        debugPrinter.print("Green channel = " + greenChannel);


        blueChannel = input.readUnsignedByte();
        if (blueChannel > numBands) {
          throw new RuntimeImgException("Invalid blue channel specified in RPIX image", 
                                        516);
        }
        debugPrinter.print("Blue channel = " + blueChannel);


        // check our our reserved area, which we use for future expansion
        if (input.readLong() != 0L) {
          throw new RuntimeImgException("Invalid values in reserved area", 
                                        705);
        }
        debugPrinter.print("Reserved area clean");


        // we don't know about any headers after this, so we just 
        // skip past them.
        // 34 is the fixed defined length above
        if (hdrLength > (long)HEADER_LEN) {
          debugPrinter.print("Skipping " + (hdrLength - HEADER_LEN) + " bytes to raster");
          input.seek(hdrLength);
        }
      } catch (RuntimeImgException imgex) {
        throw imgex;
      } catch (Exception ex) {
        throw new RuntimeException(ex.getMessage());
      }
    }
  }

  //////////////////////
  // PRIVATE MEMBERS //
  /////////////////////
  private WritableRaster theTile = null;
  private int pixelStride;
  private int scanlineStride;
  private int [] bandOffsets;           // for packed/interleaved sample models
  private int [] bankIndices = null;    // for banded raster/sample models
  private int [] inBankIndices = null;  // original (before truncation) bank assignments 
  private int numOutBands;


  /** PROTECTED MEMBERS **/
  protected SeekableStream input;

  protected RPIXImageHeader imageHeader;
  protected RPIXDecodeParam decodeParam;

  /** 
   * Instantiate a new RPIXImage from a stream and decoding parameter.
   * @param input         the input stream
   * @param param         the decoding parameters for this image
   */
  RPIXImage( SeekableStream input, RPIXDecodeParam param ) throws IOException {

    // save what was passed in
    this.input       = input;

    // read in the header
    imageHeader = new RPIXImageHeader();
    if (param instanceof RAWDecodeParam) { // defined from input parameters
      imageHeader.setFromParam(this.input, (RAWDecodeParam) param);
    } else {
      imageHeader.readFromStream(this.input);
    }

    // create our own version of a decoding parameters object
    if (null != param) 
      try {
        this.decodeParam = (RPIXDecodeParam) param.clone();
      } catch (Exception ex) {
        throw new RuntimeException(ex.getMessage());
      }
    else 
      this.decodeParam = new RPIXDecodeParam();

    // set up the bands; BAND_DEFAULT means take the channel from the header
    if (RPIXDecodeParam.BAND_DEFAULT == this.decodeParam.getRedChannel()) 
      this.decodeParam.redChannel = imageHeader.redChannel;
    else if (this.decodeParam.getRedChannel() > imageHeader.numBands) 
      throw new RuntimeImgException("Specified red channel out of range", 
                                    732);

    if (RPIXDecodeParam.BAND_DEFAULT == this.decodeParam.getGreenChannel()) 
      this.decodeParam.greenChannel = imageHeader.greenChannel;
    else if (this.decodeParam.getGreenChannel() > imageHeader.numBands) 
      throw new RuntimeImgException("Specified green channel out of range",
                                    732);


    if (RPIXDecodeParam.BAND_DEFAULT == this.decodeParam.getBlueChannel()) 
      this.decodeParam.blueChannel = imageHeader.blueChannel;
    else if (this.decodeParam.getBlueChannel() > imageHeader.numBands) 
      throw new RuntimeImgException("Specified blue channel out of range",
                                     732);


    // set up tiling info
    // this is not a tiled image, so our tile is the size of the 
    // image, and there is only one tile
    long bandCount = Math.max(1, imageHeader.numBands);
    if (imageHeader.width < 0 || imageHeader.height < 0
        || imageHeader.width > Integer.MAX_VALUE
        || imageHeader.height > Integer.MAX_VALUE
        || (imageHeader.height != 0
            && imageHeader.width * bandCount > Integer.MAX_VALUE / imageHeader.height))
      throw new RuntimeImgException("RPIX image larger than AWT allows",
                                    705);
    width = (int) imageHeader.width;
    height = (int) imageHeader.height;
    // set metadata; maybe move this into the header object?
    switch (imageHeader.interleave) {
      case INTERLEAVE_BIP:
        setProperty("sample_layout", "BIP"); break;
      case INTERLEAVE_BIL:
        setProperty("sample_layout", "BIL"); break;
      case INTERLEAVE_BSQ:
        setProperty("sample_layout", "BSQ"); break;
      default: 
        throw new RuntimeImgException(582);
    }
    switch (imageHeader.pixelOrder) {
      case PIXEL_ORDER_NORMAL:
        setProperty("pixel_order", "NORMAL"); break;
      case PIXEL_ORDER_REVERSE:
        setProperty("pixel_order", "REVERSE"); break;
      default:
        throw new RuntimeImgException(586);
    }
    switch (imageHeader.scanlineOrder) {
      case SCANLINE_ORDER_NORMAL:
        setProperty("scanline_order", "NORMAL"); break;
      case SCANLINE_ORDER_INVERSE:
        setProperty("scanline_order", "INVERSE"); break;
      default:
        throw new RuntimeImgException(587);
    }
    switch (imageHeader.compType) {
      case COMPRESSION_NONE:
        setProperty("compression", "NONE"); break;
      case COMPRESSION_FAX3:
        setProperty("compression", "CCITT_G3_2D"); break;
      case COMPRESSION_FAX4:
        setProperty("compression", "CCITT_G4_2D"); break;
      default:
        throw new RuntimeImgException(583);
    }

    
    // then set up the sample models to use the data correctly
    if ((imageHeader.compType != COMPRESSION_NONE) &&
        (1 != imageHeader.numBands)) 
      throw new RuntimeImgException("Too many channels in compressed RPIX image", 
                                    705);

    if ((imageHeader.compType != COMPRESSION_NONE) && 
        (decodeParam.greenChannel != 0 || decodeParam.blueChannel != 0))
      throw new RuntimeImgException("Unsupported channel assignment in compressed RPIX image", 
                                    705);

    tileWidth = width;
    tileHeight = height;

    minX = 0;
    minY = 0;

    if ((imageHeader.compType == COMPRESSION_FAX3) ||
        (imageHeader.compType == COMPRESSION_FAX4)    ){
      numOutBands = 1;
      sampleModel = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, 
                                                    width, 
                                                    height, 
                                                    1);
      
      colorModel = ImageCodec.createGrayIndexColorModel( sampleModel, false );
    } else if ( decodeParam.greenChannel == 0 && decodeParam.blueChannel == 0 ) {

      colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), 
                                              new int[]{8},
                                              false, false, 
                                              Transparency.OPAQUE, 
                                              DataBuffer.TYPE_BYTE);

      bandOffsets = new int[1];     // band offsets are indices into SRC image
      switch (imageHeader.interleave){
        case INTERLEAVE_BIP:
          pixelStride = imageHeader.numBands;
          scanlineStride = width * imageHeader.numBands;
          numOutBands = imageHeader.numBands;
          bandOffsets[0] = decodeParam.redChannel - 1;  

          sampleModel = new PixelInterleavedSampleModel( DataBuffer.TYPE_BYTE, 
                                                         width,
                                                         height,
                                                         pixelStride,
                                                         scanlineStride,
                                                         bandOffsets);
          break;

        case INTERLEAVE_BIL:
          // band offsets are set up for the size of a band, for each band
          pixelStride = 1;
          scanlineStride = width * imageHeader.numBands;
          numOutBands = imageHeader.numBands;
          bandOffsets[0] = (decodeParam.redChannel - 1) * width;

          sampleModel = new ComponentSampleModel(DataBuffer.TYPE_BYTE, 
                                                 width,
                                                 height,
                                                 pixelStride,
                                                 scanlineStride,
                                                 bandOffsets);
          break;
        case INTERLEAVE_BSQ:
          pixelStride = 1;
          scanlineStride = width;
          numOutBands = imageHeader.numBands;

          bandOffsets[0] = 0;
          bankIndices = new int[1];
          bankIndices[0] = decodeParam.redChannel - 1;

          if (true == decodeParam.truncateBands) {
            numOutBands = 1;
            // keep the original bank indices for seeking in the source, then renumber
            inBankIndices = new int[] {bankIndices[0]};
            for (int i=0; i < numOutBands; i++) {
              bankIndices[i] = i;
            }
          }

          sampleModel = new BandedSampleModel(DataBuffer.TYPE_BYTE, 
                                              width, 
                                              height, 
                                              scanlineStride, 
                                              bankIndices, 
                                              bandOffsets);
          break;
      }
    } else { // full color image
      if (decodeParam.greenChannel == 0 || decodeParam.blueChannel == 0)
          throw new RuntimeImgException("Either 1 or 3 bands must be defined for representation", 
                                       705);
      colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB), 
                                            // we want 8-bits of precision in each band
                                            new int[]{8,8,8},      
                                            false, // whether use alpha
                                            false, // whether alpha is premultiplied
                                            Transparency.OPAQUE,  // image is opaque
                                            DataBuffer.TYPE_BYTE);

      
      bandOffsets = new int[3];     // band indices are indices into SRC image
      switch (imageHeader.interleave){
        case INTERLEAVE_BIP:
          pixelStride = imageHeader.numBands;
          scanlineStride = width * imageHeader.numBands;
          numOutBands = imageHeader.numBands;
          bandOffsets[0]  = decodeParam.redChannel   - 1;
          bandOffsets[1]  = decodeParam.greenChannel - 1;
          bandOffsets[2]  = decodeParam.blueChannel  - 1;

          sampleModel = new PixelInterleavedSampleModel( DataBuffer.TYPE_BYTE, 
                                                         width,
                                                         height,
                                                         pixelStride,
                                                         scanlineStride,
                                                         bandOffsets);
          break;
        case INTERLEAVE_BIL:
          pixelStride = 1;
          scanlineStride = width * imageHeader.numBands;
          numOutBands = imageHeader.numBands;
          bandOffsets[0] = (decodeParam.redChannel   - 1) * width;
          bandOffsets[1] = (decodeParam.greenChannel - 1) * width;
          bandOffsets[2] = (decodeParam.blueChannel  - 1) * width;

          sampleModel = new ComponentSampleModel( DataBuffer.TYPE_BYTE, 
                                                  width,
                                                  height,
                                                  pixelStride,
                                                  scanlineStride,
                                                  bandOffsets);
          break;
        case INTERLEAVE_BSQ:
          pixelStride = 1;
          scanlineStride = width;
          numOutBands = imageHeader.numBands;
          bandOffsets[0] = 0;
          bankIndices = new int[3];
          bankIndices[0] = decodeParam.redChannel   - 1;
          bankIndices[1] = decodeParam.greenChannel - 1;
          bankIndices[2] = decodeParam.blueChannel  - 1;

          if (true == decodeParam.truncateBands) {
            numOutBands = 3;
            // keep the original bank indices for seeking in the source, then renumber
            inBankIndices = new int[] {bankIndices[0], bankIndices[1], bankIndices[2]};
            for (int i=0; i < numOutBands; i++) {
              bankIndices[i] = i;
            }
          }

          sampleModel = new BandedSampleModel(DataBuffer.TYPE_BYTE, 
                                              width, 
                                              height, 
                                              scanlineStride, 
                                              bankIndices, 
                                              bandOffsets);
          break;
      }
    }
  }


  /** 
   * Returns a tile of the image. The entire image is returned as a
   * single tile.
   *
   * @param tileX           The tile's x index within the image's tile grid.
   * @param tileY           The tile's y index within the image's tile grid. 
   */
  public Raster getTile(int tileX, int tileY) { 
    if (tileX != 0 || tileY != 0 ) { 
      throw new IllegalArgumentException("Illegal tile requested from an RPIXImage.");
    }

    debugPrinter.print("Requested tile " + tileX + ", " + tileY);

    if (null != theTile) { // if we have already read the file, return the tile
      return theTile;
    } else { 
      // otherwise, we're gonna read the file
        Point p = new Point(tileXToX(tileX), tileYToY(tileY));
        if (imageHeader.compType == COMPRESSION_FAX3 || 
            imageHeader.compType == COMPRESSION_FAX4) {
          theTile = Raster.createWritableRaster(sampleModel, p);
        } else if (INTERLEAVE_BSQ == imageHeader.interleave) {
          theTile = RasterFactory.createWritableRaster(sampleModel, 
                                            new DataBufferByte(width * height, numOutBands), 
                                            p);
        } else if (INTERLEAVE_BIL == imageHeader.interleave) {
          theTile = RasterFactory.createWritableRaster(sampleModel, 
                                            new DataBufferByte(width * height * numOutBands), 
                                            p);
        } else {
          theTile = RasterFactory.createInterleavedRaster( new DataBufferByte( width * height * numOutBands ),
                                                           width, 
                                                           height, 
                                                           scanlineStride,
                                                           pixelStride,
                                                           bandOffsets,
                                                           p);
        }

        try {
          if (imageHeader.compType == COMPRESSION_FAX3 || 
              imageHeader.compType == COMPRESSION_FAX4) { 
            readFaxStream(theTile);
          } else {
            switch (imageHeader.interleave) {
              case INTERLEAVE_BIP:
                readBIPStream(theTile);
                break;
              case INTERLEAVE_BIL:
                readBILStream(theTile);
                break;
              case INTERLEAVE_BSQ:
                readBSQStream(theTile);
                break;
            }
          }
        } catch (IOException ieex) { 
          throw new RuntimeImgException("Couldn't read RPIX pixel data", 
                                         705);
        } 
        return theTile;
    }
  }




  /////////////////////////////////////////////////////
  // Private Methods: Package up reading and parsing // 
  // of pixel data                                   //
  /////////////////////////////////////////////////////
 
  private void readFaxStream(WritableRaster tile) throws IOException { 
    byte[] theTileData =  ((DataBufferByte)theTile.getDataBuffer()).getData();


    FaxDecoder decoder = new FaxDecoder(1, width);
 
    
    // get the size of the data, we'll have to read it all at once
    // here
    long dataSize = ImgUtils.seekableStreamLength(input) - imageHeader.hdrLength;
    if (dataSize > (long) Integer.MAX_VALUE) { 
      throw new RuntimeImgException("Too much CCITT data in RPIX image", 
                                     705);
    }
    byte[] data = new byte[(int)dataSize];
    input.readFully(data);

    if (imageHeader.compType == COMPRESSION_FAX3) { 
      decoder.decode2D(theTileData, data , 0 , height);
    } else { // assume Fax4 if not 3
      decoder.decodeT6(theTileData, data , 0 , height);
    }
  }

  private void readBIPStream(WritableRaster tile) throws IOException {     
    byte[] data = ( (DataBufferByte) theTile.getDataBuffer() ).getData();
    int offset = 0;

    // read in the data, flipping it around as we go, as necessary
    if (SCANLINE_ORDER_INVERSE == imageHeader.scanlineOrder) { 
      byte[] scanline = new byte[width * numOutBands];
      offset = width * numOutBands * (height - 1);
      int advance = -( width * numOutBands );
      // now we need to flip the image, so read it in one scanline at a time (ugh)
      for (int i=0; i< height; i++) {
        input.readFully(scanline);
        if (PIXEL_ORDER_REVERSE == imageHeader.pixelOrder) {
          reverseBIPScanline(scanline, 0, scanline.length, pixelStride);
        }
        System.arraycopy(scanline, 0, data, offset, width * numOutBands);
        offset += advance;
      }
    } else { // don't have to flip the iamges, so just read it in
      input.readFully(data);
      if (PIXEL_ORDER_REVERSE == imageHeader.pixelOrder) {
        for (int i=0; i < height; i++) {
          reverseBIPScanline(data, i*width*numOutBands, width*numOutBands, pixelStride);
        }
      }
    }
  }

  private void readBILStream(WritableRaster tile) throws IOException {     
    byte[] data = ( (DataBufferByte) theTile.getDataBuffer() ).getData();
    int offset = 0;

    // read in the data, flipping it around as we go, as necessary
    if (SCANLINE_ORDER_INVERSE == imageHeader.scanlineOrder) { 
      byte[] scanline = new byte[width * numOutBands];
      offset = width * numOutBands * (height - 1);
      int advance = -( width * numOutBands );
      // now we need to flip the image, so read it in one scanline at a time (ugh)
      for (int i=0; i< height; i++) {
        input.readFully(scanline);
        if (PIXEL_ORDER_REVERSE == imageHeader.pixelOrder) {
          for (int j = 0; j < numOutBands; j++) {
            reverseUnitScanline(scanline, j * width, width);
          }
        }
        System.arraycopy(scanline, 0, data, offset, width * numOutBands);
        offset += advance;
      }
    } else { // don't have to flip the iamges, so just read it in
      input.readFully(data);
      if (PIXEL_ORDER_REVERSE == imageHeader.pixelOrder) {
        for (int i=0; i < height * numOutBands; i++) {
          reverseUnitScanline(data, i * width, width);
        }
      }
    }
  }

  private void readBSQStream(WritableRaster tile) throws IOException {     
    DataBufferByte dataBuf = (DataBufferByte) theTile.getDataBuffer();
    byte[] data = null;
    int offset = 0;

    // read in the data, flipping it around as we go, as necessary
    if (SCANLINE_ORDER_INVERSE == imageHeader.scanlineOrder) { 
      byte[] scanline = new byte[width];
      // now we need to flip the image, so read it in one scanline at a time (ugh)
      for (int i=0; i< numOutBands; i++) { // read each band in
        data = dataBuf.getData(i);

        if (true == decodeParam.truncateBands) { 
          input.seek(imageHeader.hdrLength + width*height*inBankIndices[i]);
        } // otherwise, we're at the start of the next band. Yeah, this could be scrambled.

        offset = width * (height - 1);
        int advance = -( width );

        for (int j=0; j< height; j++) {    // read each scanline in
          input.readFully(scanline);
          if (PIXEL_ORDER_REVERSE == imageHeader.pixelOrder) {
            reverseUnitScanline(scanline, 0, scanline.length);
          }
          System.arraycopy(scanline, 0, data, offset, width);
          offset += advance;
        }
      }
    } else { // don't have to flip the iamges, so just read it in
      for (int i=0; i< numOutBands; i++) { // read each band in
        data = dataBuf.getData(i);
        if (true == decodeParam.truncateBands) { 
          input.seek(imageHeader.hdrLength + width*height*inBankIndices[i]);
        } // otherwise, we're at the start of the next band. Yeah, this could be scrambled.

        input.readFully(data);
        if (PIXEL_ORDER_REVERSE == imageHeader.pixelOrder) {
          for (int j=0; j < height; j++) { 
            reverseUnitScanline(data, j*width, width);
          }
        }
      }
    }
  }


  private void reverseUnitScanline(byte[] buffer, int start, int count) {
    int midPt = start + (count /2 );
    int end = start + count - 1;
    byte tmp;

    for (int i=start; i<midPt; i++) {
      tmp = buffer[i];
      buffer[i] = buffer[end];
      buffer[end--] = tmp;
    }
  }

  private void reverseBIPScanline(byte[] buffer, int start, int count, int pixel) {
    int midPt = start + ((count -pixel) /2 );
    int end = start + count - pixel;
    byte tmp;

    // swap bands for each pixel
    for (int i=start; i<midPt; i+=pixel) {
      for (int j=0; j<pixel; j++) { 
        tmp = buffer[i+j];
        buffer[i+j] = buffer[end+j];
        buffer[end+j] = tmp;
      }
      end -= pixel;
    }
  }

}
