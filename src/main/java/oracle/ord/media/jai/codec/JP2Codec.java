package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.imageio.IIOImage;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.MemoryCacheImageInputStream;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SOSToIOSAdapter;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * Implementation of the JP2 file format encoder/decoder. The jpeg2000 reader
 * and writer classes are looked up dynamically by name.
 *
 */
public final class JP2Codec extends ImageCodec {
    /** The Java decoder class for decoding JP2 images. */
    public static final String J2K_READER_JAVA_CODEC =
        "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReader";
    /** The CLIB decoder class */
    public static final String J2K_READER_CLIB_CODEC =
        "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReaderCodecLib";
    /** The Java encoder class for encoding JP2 images. */
    public static final String J2K_WRITER_JAVA_CODEC =
        "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriter";
    /** The CLIB encoder class */
    public static final String J2K_WRITER_CLIB_CODEC =
        "com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriterCodecLib";

    /**
     * The class to use for jpeg2000 decoding. Default value is the
     * {@link #J2K_READER_JAVA_CODEC Java decoder}.
     */
    public static String JPEG2000_READER = J2K_READER_JAVA_CODEC;
    /**
     * The class to use for jpeg2000 encoding. Default value is the
     * {@link #J2K_WRITER_JAVA_CODEC Java encoder}.
     */
    public static String JPEG2000_WRITER = J2K_WRITER_JAVA_CODEC;
    public static final String JPEG2000_WRITEPARAM =
        "com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam";

  /**
   * Set this to use jpeg2000 codec.
   * @param codec JAVA or CLIB
   */
    public static final synchronized void setJP2Codec (String codec) {
        if ("JAVA".equalsIgnoreCase (codec)) {
            JPEG2000_READER = J2K_READER_JAVA_CODEC;
            JPEG2000_WRITER = J2K_WRITER_JAVA_CODEC;
        } else if ("CLIB".equalsIgnoreCase (codec)) {
            JPEG2000_READER = J2K_READER_CLIB_CODEC;
            JPEG2000_WRITER = J2K_WRITER_CLIB_CODEC;
        } else {
            DebugPrinter.staticDebugPrint ("Wrong JP2 codec setting!");
        }
        DebugPrinter.staticDebugPrint ("Currently use " + JPEG2000_READER);
    }

    @Override
    public String getFormatName () {
        return "jp2";
    }

    @Override
    public int getNumHeaderBytes () {
        return 12;
    }

    @Override
    public boolean isFormatRecognized(byte[] header) {
        // signature or start of code stream?
        boolean b = header[0] == 0 && header[1] == 0 && header[2] == 0
                     && header[3] == 12 /* length of header */
                     && header[4] == 106 /* j */
                     && header[5] == 80 /* p */
                     && header[6] == 32 /* sp */
                     && header[7] == 32 /* sp */
                     && header[8] == 13 /* cr */
                     && header[9] == 10 /* lf */
                     && header[10] == -121
                     && header[11] == 10 /* lf */;
        if (!b) {
            b = isCodeStream (header);
        }
        return b;
    }

    private boolean isCodeStream (byte[] header) {
        return header[0] == -1 && header[1] == 79 /* O */
          && header[2] == -1 && header[3] == 81 /* Q */;
    }
    
    public Class getEncodeParamClass() {
        return JP2EncodeParam.class;
    }

    public Class getDecodeParamClass() {
        return Object.class;
    }

    @Override
    public boolean canEncodeImage (RenderedImage anImg, ImageEncodeParam aParam) {
        return true;
    }

    protected ImageEncoder createImageEncoder (OutputStream aOutputStream,
                                               ImageEncodeParam aParam) {
        return new JP2ImageEncoder (aOutputStream, aParam);
    }

    protected ImageDecoder createImageDecoder (SeekableStream aStream,
                                               ImageDecodeParam aParam) {
        return new JP2ImageDecoder (aStream, aParam);
    }

    /**
     * Returns a reader instantiated from {@link #JPEG2000_READER}.
     * 
     * @return an instance of a {@link javax.imageio.ImageReader} that is
     *         capable of reading data that was previously written to a stream
     *         by the encoder in this class, or null if it can't be created
     */
    public static ImageReader getJPEG2000Decoder () {
        ImageReader reader = null;
        try {
            Class readerClass = Class.forName (JPEG2000_READER);
            Constructor ctor =
                readerClass.getConstructor (new Class []{ImageReaderSpi.class});

            reader = (ImageReader)ctor.newInstance (new Object [] {null});
        } catch (Exception e) {
            DebugPrinter.staticDebugPrint ("error getting jpeg 2000 codec via dynamic lookup");
            DebugPrinter.staticDebugPrint (e);
        }
        return reader;
    }

    /**
     * Instances should be able to serialize an image to an output stream.
     * 
     * 
     */
    static class JP2ImageEncoder extends ImageEncoderImpl {
        /**
         * CTOR
         * 
         * @param output the output stream to serialize to
         * @param param the image specifics
         */
        public JP2ImageEncoder (OutputStream output, ImageEncodeParam param) {
            super (output, param);
        }

        @Override
        public void encode(RenderedImage image) throws IOException {
            ImageWriter writer = null;
            ImageWriteParam wparam = null;
            try {
                Class writerClass = Class.forName (JPEG2000_WRITER);
                Constructor ctor =
                    writerClass
                        .getConstructor(new Class[] {ImageWriterSpi.class});
                writer =
                    (ImageWriter)ctor.newInstance (new Object [] {null});

                // now fixup JP2EncodeParam to com.sun object so we can use the
                // plugin
                if (this.param != null && this.param instanceof JP2EncodeParam)
                {
                    JP2EncodeParam jp2Param = (JP2EncodeParam)this.param;
                    Class writeParamClass = Class.forName (JPEG2000_WRITEPARAM);
                    Constructor ctor2 = writeParamClass.getConstructor ();
                    Method setLossless = writeParamClass.getMethod ("setLossless",
                        new Class []{boolean.class});
                    Method setEncodingRate =
                        writeParamClass.getMethod ("setEncodingRate",
                            new Class []{double.class});
                    Method setWriteCodeStreamOnly = 
                        writeParamClass.getMethod ("setWriteCodeStreamOnly", 
                             new Class []{boolean.class});
                    Method setFilter = 
                        writeParamClass.getMethod ("setFilter", 
                            new Class [] {String.class});

                    wparam = (ImageWriteParam)ctor2.newInstance ();
                    setLossless.invoke (wparam, new Object []{
                        new Boolean (jp2Param.isLossless ())});
                    setEncodingRate.invoke (wparam, new Object []{
                        new Double(jp2Param.getEncodingRate ())});
                    setWriteCodeStreamOnly.invoke (wparam, new Object [] {
                        new Boolean (jp2Param.getWriteCodeStreamOnly()) });
                    setFilter.invoke (wparam, new Object [] {
                        new String (jp2Param.getFilter()) });
                }
            } catch (Exception e) {
                DebugPrinter.staticDebugPrint ("can't find jpeg2000 codec via dynamic lookup");
                DebugPrinter.staticDebugPrint (e);
                throw new RuntimeImgException ("Can't find jpeg2000 plugin " + JPEG2000_WRITER,
                                               713);
            }
            // first, check that the output stream is seekable
            if (!(output instanceof SeekableOutputStream)) {
                writer.dispose ();
                throw new RuntimeImgException ("output stream not seekable",
                                               2);
            }
            SOSToIOSAdapter ios =
                new SOSToIOSAdapter ((SeekableOutputStream)output);
            writer.setOutput (ios);

            try {
                writer.write (null, new IIOImage (image, null, null), wparam);
                ios.flush ();
            } catch (SecurityException e) {
                DebugPrinter.staticDebugPrint ("-- caught security exception make sure that your users have write permissions to the temporary directory (java.lang.System.getProperty(\"java.io.tmpdir\"))");
                DebugPrinter.staticDebugPrint (e);
                throw e;
            } catch (Error e) { // catch errors
                DebugPrinter.staticDebugPrint ("--caught error in JP2K encode");
                DebugPrinter.staticDebugPrint (e);
                throw e;
            } finally {
                ios.close ();
                writer.dispose ();
            }

        }
    }

    /**
     * Decodes an image and returns a representation in the memory.
     * 
     * 
     */
    static class JP2ImageDecoder extends ImageDecoderImpl {
        /**
         * CTOR.
         * 
         * @param input
         *            the inputstream to decode from
         * @param param
         *            the specifics on how to decode
         */
        public JP2ImageDecoder (InputStream input, ImageDecodeParam param) {
            super (input, param);
        }

        /**
         * CTOR that forwards to super-class.
         * @param input SeekableStream
         * @param param ImageDecodeParam
         */
        public JP2ImageDecoder (SeekableStream input, ImageDecodeParam param) {
          super(input, param);
      }

        @Override
        public RenderedImage decodeAsRenderedImage(int page) throws IOException {
            if (page != 0) {
                throw new RuntimeImgException (560);
            }
            return new JP2Image(input);
        }
    }

    /**
     * Internal class representing a JP2 image. This class extends
     * SimpleRenderedImage.
     * 
     * 
     */
    static class JP2Image extends SimpleRenderedImage {
        /** Stream to serialize from */
        private SeekableStream m_stream = null;
        /** The tile read from the stream */
        protected WritableRaster theTile = null;

        /**
         * CTOR.
         * 
         * @param ifs a stream to deserialize from
         * @exception IOException if anything went wrong
         */
        public JP2Image(SeekableStream ifs) throws IOException {
            m_stream = ifs;

            // parse the header, then restore the stream position
            long nInitialPos = m_stream.getFilePointer ();
            JP2Header jp2h;
            if (isCodeStreamOnly ()) {
                jp2h = new JP2Header (m_stream, true);
            } else {
                jp2h = new JP2Header (m_stream);
            }
            minX = 0;
            minY = 0;
            long lWidth = jp2h.getWidth ();
            long lHeight = jp2h.getHeight ();
            if (lWidth <= 0 || lHeight <= 0
                || lWidth > Integer.MAX_VALUE || lHeight > Integer.MAX_VALUE) {
                throw new RuntimeImgException ("Invalid JP2 image dimensions: " +
                                           lWidth + "x" + lHeight,
                                           705);
            }
            width = (int)lWidth;
            tileWidth = width;
            height = (int)lHeight;
            tileHeight = height;

            int numChannels = jp2h.getNumComponents ();
            // now check the bands, see if we need to allocate byte or short data
            // rasters
            int[] bandOffsets = defineBandOffsets (numChannels);
            if ((long)width * (long)height > Integer.MAX_VALUE / numChannels) {
                throw new RuntimeImgException ("JP2 image too large: " +
                                           width + "x" + height + "x" + numChannels,
                                           705);
            }

            int dataType = DataBuffer.TYPE_BYTE;
            for (int iLoop = 0; iLoop < numChannels; iLoop++) {
                if (jp2h.getBitsPerComponentMinusOne ()[iLoop] > 7) {
                    // use short buffers here, can handle 12bit jp2
                    dataType = DataBuffer.TYPE_USHORT;
                    break;
                }
            }

            sampleModel = new PixelInterleavedSampleModel (dataType, width,
                height, numChannels, width * numChannels, bandOffsets);

            switch (jp2h.getMappingType ()) {
            case JP2Header.CMAP_MTYP_DIRECT: // no palette
            {
                int [] bitsPerComp = new int[numChannels];
                for(int iLoop = 0 ; iLoop < numChannels ; iLoop++) {
                    bitsPerComp[iLoop] = jp2h.getBitsPerComponentMinusOne ()[iLoop] + 1;
                }
                ColorSpace ics = null;
                ICC_Profile icc = jp2h.getColorProfile();
                if(icc == null) {
                    if (numChannels == 1) {
                        // If only one channel try to be smart and fetch gray
                        // scale
                        ics = ColorSpace.getInstance (ColorSpace.CS_GRAY);

                    } else if (numChannels == 3) {
                        // Assumes we only support RGB 
                        ics = ColorSpace.getInstance (ColorSpace.CS_sRGB);
                    } else {
                        throw new RuntimeImgException ("JP2 codec doesn't know how to handle " +
                                                   numChannels + " banded images",
                                                   705);
                    }
                } else {
                    ics = new ICC_ColorSpace (icc);
                }
                colorModel =
                    new ComponentColorModel (ics, bitsPerComp, false, false,
                        Transparency.OPAQUE, dataType);
                break;
            }

            case JP2Header.CMAP_MTYP_PALETTE: // channels refer to palettes
            {
                // sanity check
                int [] bitsPerEntryPerColumnMinusOne = jp2h.getNumPaletteBitsPerColumnMinusOne ();
                int iBitDepth = bitsPerEntryPerColumnMinusOne[0] + 1;
                for (int iLoop = 1; iLoop < bitsPerEntryPerColumnMinusOne.length; iLoop++) {
                    int iColDepth = bitsPerEntryPerColumnMinusOne[iLoop] + 1;
                    if (iColDepth != iBitDepth) {
                        throw new RuntimeImgException ("palettes must contain the same number of bits",
                                                   705);
                    }
                    if (iColDepth > 8) {
                        throw new RuntimeImgException ("palette entry sizes can't be larger than 8",
                                                   705);
                    }
                }
                colorModel =
                    new IndexColorModel (iBitDepth,
                        jp2h.getNumPaletteEntries (), jp2h.getPalette (), 0,
                        false, -1);
                break;
            }
            default:
                throw new RuntimeImgException ("Unknow MTYP value: " +
                                           jp2h.getMappingType (),
                                           705);
            }
            ifs.seek (nInitialPos);
        }

        /**
         * @param numChannels number of band
         * @return Defines the band offsets for a PixelInterleavedSampleModel
         */
        private static final int [] defineBandOffsets (int numChannels) {
            int iOffsets [] = null;
            if (numChannels == 1) {
                iOffsets = new int [] { 0 };
            } else if (numChannels == 3) {
                // Assumes we only support RGB
                iOffsets = new int [] { 2, 1, 0 };
            } else {
                throw new RuntimeImgException ("Unsupported number of bands in JP2 image: "
                    + numChannels, 705);
            }
            return iOffsets;
        }

        @Override
        public synchronized Raster getTile(int tileX, int tileY) {
            if (tileX == 0 && tileY == 0) {
                // only one tile for now!
                if (theTile == null) {
                    MemoryCacheImageInputStream stream = null;
                    ImageReader reader = null;
                    try {
                        stream =
                            new MemoryCacheImageInputStream (m_stream);
                        reader = JP2Codec.getJPEG2000Decoder ();
                        if (reader == null) {
                            throw new RuntimeImgException ("Can't find jpeg2000 plugin",
                                                       705);
                        }
                        reader.setInput (stream, true, true);
                        BufferedImage bim = reader.read (0, null);
                        theTile = (WritableRaster)bim.getData ();
                    } catch (IOException ioerror) {
                        DebugPrinter.staticDebugPrint(ioerror);
                        checkJ2KOOMmessage(ioerror);
                        throw new RuntimeImgException ("IO error in jpeg 2000 decode",
                                                   705, ioerror);
                    } catch (RuntimeException re) {
                        DebugPrinter.staticDebugPrint(re);
                        checkJ2KOOMmessage(re);
                        throw re;
                    } catch (OutOfMemoryError oom) {
                        throw new RuntimeImgException (
                              "out of memory when decoding j2k image",
                              3);
                    } catch (Error err) {
                        DebugPrinter.staticDebugPrint(err);
                        checkJ2KOOMmessage(err);
                        throw err;
                    } finally {
                        // the reader and the stream's cache are released however the decode ends
                        if (reader != null) reader.dispose ();
                        try {
                            if (stream != null) stream.close ();
                        } catch (IOException e) {}
                    }
                }
                return theTile;
            } else {
                throw new IllegalArgumentException ("Illegal tile requested from a JP2 image.");
            }
        }
        
        /**
         * check if there is an out of memory message. More precisely, the
         * throwable e here may have a chain of causes, either from IOException
         * or JAI Exception or whatever. WE will compare the error message of
         * the throwable and all its causes, looking for the message "Out of
         * memory" If found, then we will throw a new RuntimeImgException with
         * the out of memory code, caused by the matching throwable
         */      
        private void checkJ2KOOMmessage(Throwable e) {
          Throwable cause = e;
          String lowerCaseMsg = null;
          while (cause != null) {
            String msg = cause.getMessage();
            if (msg != null) {
              lowerCaseMsg = msg.toLowerCase();
              
              if (lowerCaseMsg.indexOf("out of memory") >= 0) {
                throw new RuntimeImgException("out of memory when decoding j2k image",
                  3, cause);
              }              
            }
            cause = cause.getCause();
          }
        }
        
        /** 
         * Check if JPEG2000 stream is to be read as is
         */
        private boolean isCodeStreamOnly() throws IOException {
          boolean retval = false;
          long offset = m_stream.getFilePointer ();
          byte[] buf = new byte[4];
          m_stream.read (buf);
          
          if (buf[0] == -1 && buf[1] == 79 /* O */
            && buf[2] == -1 && buf[3] == 81 /* Q */) {
            // we found SOC marker at front
            retval = true;
          } 
          m_stream.seek (offset);
          return retval;
        }
    }
}
