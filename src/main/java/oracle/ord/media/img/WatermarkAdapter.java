/*
 * Server entry points that read an image from a Blob or BFILE, stamp it with either a second image
 * or a text string, re-encode it in the source image's own format and write it into the caller's
 * output Blob. Results travel back through one-element array out-parameters (outputBlob[0],
 * errorMsg[0], logging[0]) plus an int status that stays 0 unless an exception is mapped to an
 * error code. Each entry opens privileged streams, calls applyWatermark, which runs
 * applyWatermarkInternal inside AccessController.doPrivileged, and closes the streams in finally.
 * The static m_logger is reset at the start of each entry, appended to by the watermark step and
 * by handleException, and copied out at the end.
 */
package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Blob;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;

public class WatermarkAdapter
{
  /**
   * Shared JAI instance whose tile cache is flushed after every encode attempt, successful or not.
   */
  private static final JAI jai  = Operations.getDefaultJAIInstance();  
  /**
   * Buffer size hint passed each time a Blob stream is opened.
   */
  private static final int BLOB_BUFFER_HINT = 262144;
    
  // Log text collected during the last call, handed back to the caller.
  private static String m_logger;
  
  /**
   * Blob overload: outputBlob[0] must hold a writable Blob on entry and is replaced with the
   * stream's Blob only after a successful watermark. errorMsg[0] is set only when the caught
   * exception carries a database message.
   */
  public static int applyWatermarkServer(Blob inputBlob, 
                                         String addedText, 
                                         Blob addedImgBlob,
                                         oracle.sql.ARRAY attrs,
                                         Blob [] outputBlob, 
                                         String [] errorMsg, 
                                         String [] logging) 
  {
    
    int returnCode = 0;
    BlobInputStream inputNative   = null;
    ExtBlobOutputStream outputNative = null;
    BlobInputStream addedImgInputNative = null;
    // Cleared so that text logged by an earlier call is not returned by this one.
    m_logger = "";
  
    try  
    {           
      try
      {
        // Input is opened before output, so in the catch a null inputNative means the input
        // failed, while a non-null input with a null output means the output failed.
        inputNative = ImgUtils.getPrivilegedInputStream(inputBlob, BLOB_BUFFER_HINT);
        outputNative = ImgUtils.getPrivilegedOutputStream(outputBlob[0], BLOB_BUFFER_HINT);
      }
      catch (IOException ioe)
      {
        // I/O exceptions are thrown from a constructor only if the
        // underlying stream is broken.
        if (inputNative == null)
          throw new ImgException(ImgException.INPUT_READ_FAILURE, ioe);

        if (outputNative == null)
          throw new ImgException(ImgException.DEST_ACCESS_FAILURE, ioe);

        // Reached only when both streams were opened but an IOException still arrived.
        throw new ImgException(ImgException.UNHANDLED_EXCEPTION, ioe);
      }

      String [] native_attrs = null;
      // getArray is cast to String[]; if it yields another array type, the ClassCastException
      // falls to the Throwable handler and becomes UNHANDLED_EXCEPTION.
      if (attrs != null) // Attributes are optional.
        native_attrs = (String [])
          attrs.getArray();
        
      // An added image wins over text: when addedImgBlob is non-null, null is passed in place of
      // addedText, so the text is ignored.
      if (addedImgBlob != null)
      {
        addedImgInputNative = ImgUtils.getPrivilegedInputStream(addedImgBlob, BLOB_BUFFER_HINT);
        applyWatermark(inputNative, outputNative, null, addedImgInputNative, native_attrs);
      }
      else
      {
        applyWatermark(inputNative, outputNative, addedText, null, native_attrs);
      }

      // Runs only when applyWatermark returned normally; on failure outputBlob[0] keeps the
      // caller's Blob.
      outputBlob[0] = outputNative.getBlob();

    } // End try and catch
    catch (Throwable t)
    {
      // Catching Throwable also turns OutOfMemoryError into a status code instead of letting it
      // escape.
      returnCode = handleException(t, errorMsg);
    }
    finally
    {
      // Close the streams.  Exceptions are ignored.
      try
      {
        if (inputNative != null)
          ImgUtils.closePrivilegedStream(inputNative);

        if (outputNative != null)
          ImgUtils.closePrivilegedOutputStream(outputNative);
        
        if (addedImgInputNative != null)
            ImgUtils.closePrivilegedStream(addedImgInputNative);
      }
      catch (Throwable t) {}
    }

    // logging[0] is left as the caller set it when nothing was logged.
    if (m_logger.length() > 0) 
      logging[0] = m_logger;

    return returnCode;
  }
  /**
   * BFILE overload with the same flow and out-parameters; the input and added image come from
   * BFILE streams opened without a buffer hint, while the output is still a Blob.
   */
  public static int applyWatermarkServer(BFILE inputBfile, 
                                        String addedText, 
                                        BFILE addedImgBfile,
                                        oracle.sql.ARRAY attrs,
                                        Blob[] outputBlob, 
                                        String[] errorMsg, 
                                        String[] logging) 
  {
    
    int returnCode = 0;
    BfileInputStream inputNative   = null;
    ExtBlobOutputStream outputNative = null;
    BfileInputStream addedImgInputNative = null;
    
    m_logger = "";

    try
    {
      try
      {
        inputNative = ImgUtils.getPrivilegedInputStream(inputBfile);
        outputNative = ImgUtils.getPrivilegedOutputStream(outputBlob[0], BLOB_BUFFER_HINT);
      }
      catch (IOException ioe)
      {
        if (inputNative == null)
          throw new ImgException(ImgException.INPUT_READ_FAILURE, ioe);
        if (outputNative == null)
          throw new ImgException(ImgException.DEST_ACCESS_FAILURE, ioe);
        throw new ImgException(ImgException.UNHANDLED_EXCEPTION, ioe);
      }
      String [] native_attrs = null;
      if (attrs != null)
        native_attrs = (String [])
          attrs.getArray();
      if (addedImgBfile != null)
      {
        addedImgInputNative = ImgUtils.getPrivilegedInputStream(addedImgBfile);
        applyWatermark(inputNative, outputNative, null, addedImgInputNative, native_attrs);
      }
      else
      {
        applyWatermark(inputNative, outputNative, addedText, null, native_attrs);
      }
    
      outputBlob[0] = outputNative.getBlob();
      
    }
    catch (Throwable t)
    {
      returnCode = handleException(t, errorMsg);
    } // end try-catch
    finally
    {
      try
      {
        if (inputNative != null)
          ImgUtils.closePrivilegedStream(inputNative);
        if (outputNative != null)
          ImgUtils.closePrivilegedOutputStream(outputNative);
        if (addedImgInputNative != null)
          ImgUtils.closePrivilegedStream(addedImgInputNative);
      }
      catch (Throwable t) {}
    }
    if (m_logger.length() > 0)
    {
      logging[0] = m_logger;
    }
    return returnCode;
  }

  /**
   * Private and not assigned in this class, so it stays false; it is passed to codec and operation
   * registration and exposed to the package by isClientSide.
   */
  private static boolean clientSideInvoker = false;
  
  static boolean isClientSide() 
  { return clientSideInvoker; } 
  
  /**
   * Runs the watermark inside doPrivileged so permission checks stop at this class's protection
   * domain rather than including the callers' domains.
   */
  private static void applyWatermark(final SeekableStream instr, 
                                     final OutputStream outstr,
                                     final String added_text,
                                     final SeekableStream added_image,
                                     final String[] properties)
    throws ImgException
  {
    try
    {
      AccessController.doPrivileged
        (new PrivilegedExceptionAction()
          {
          public Object run() throws ImgException
          {
            applyWatermarkInternal(instr, outstr, added_text, added_image, properties);
            return null;
          } // end run
          }); // end doPrivileged
    }
    catch (PrivilegedActionException pae)
    {
      // The cast holds because run declares ImgException as its only checked exception; unchecked
      // exceptions and errors are not wrapped and propagate as they are.
      throw (ImgException) pae.getException();
    }
  }
  /**
   * Detects the input format, decodes the image, prepares a CvtCommand that re-encodes in that
   * same format with the input's metadata, applies the watermark and encodes the result onto
   * outputStream.
   */
  private static void applyWatermarkInternal(final SeekableStream inputSeek,
                                             final OutputStream outputStream,
                                             final String addedText, 
                                             final SeekableStream addedImgSeek, 
                                             final String [] watermarkProps) throws ImgException
  { 
    // The property strings are null when the caller passed no attribute array.
    Watermark mark = new Watermark(watermarkProps);
    // Register the codecs.
    if (!Codecs.isLoaded())
      Codecs.registerCodecs(clientSideInvoker);

    // Register the operations.
    if (!Operations.isLoaded())
      Operations.registerOps(clientSideInvoker);

    // Codecs and operations must be registered before format detection and decoding, which rely on
    // them.
    String fileformat = ImgUtils.getImageFormat(inputSeek);

    RenderedImage input = ImgUtils.decodeImage(inputSeek, fileformat);
    // Output format equals the detected input format, so the watermarked image keeps its original
    // file type.
    CvtCommand cvt = new CvtCommand("fileformat="+fileformat, fileformat, null);
    
    // These three steps must precede encoder creation, because cvt.encParam is handed to
    // createImageEncoder below.
    cvt.adjustCvtOptions(input);
    cvt.setupEncodeParam();
    cvt.encodeMetadata(input);
    RenderedImage added_image = null;
    if (addedImgSeek != null)
    {
      // The added image's format is detected on its own stream, so it may differ from the main
      // image's format.
      added_image = ImgUtils.decodeImage(addedImgSeek, ImgUtils.getImageFormat(addedImgSeek));
    }
    
    mark.setImage(input);
    if (addedImgSeek != null)
    {
      mark.setAddedImage(added_image);
      mark.addImage();
    }
    else
    {
      mark.setAddedText(addedText);
      mark.addText();
    }
    // The watermarked result replaces the decoded input and is what gets encoded.
    input = mark.getImage();
    m_logger += mark.getLogging();
    try
    {
      // Get the encoder.
      ImageEncoder encoder =
        ImageCodec.createImageEncoder(cvt.outputFormat,
                                      outputStream,
                                      cvt.encParam);


      // Timing is taken only when debug printing is enabled.
      long encodeStart = 0, encodeFinish = 0;
      if (DebugPrinter.staticWillDebugPrint()) 
        encodeStart = System.currentTimeMillis();
      
      // Encode the image.  The file is closed when we are done.
      encoder.encode(input);
      
      // The output stream is closed here after encoding; the entry point's finally closes it
      // again.
      outputStream.close();
      
      // Releases the rendering chain or the image buffer before the cache flush.
      if (input instanceof RenderedOp)
        ((RenderedOp) input).dispose();
      else if (input instanceof BufferedImage)
        ((BufferedImage) input).flush();
      input = null;
      added_image = null;
      
      if (DebugPrinter.staticWillDebugPrint())
      {
        encodeFinish = System.currentTimeMillis();
        long encodeMillis = encodeFinish - encodeStart;
        DebugPrinter.staticDebugPrint("Encoded image in " +
                                      encodeMillis + " millis");
      }
    }
    catch (IOException e)
    {
      // An IOException from encoder creation, encoding or closing is reported as
      // DEST_ACCESS_FAILURE.
      throw new ImgException(ImgException.DEST_ACCESS_FAILURE, e);
    }
    finally
    {
      // Remove the cached tiles.
      jai.getTileCache().flush();
    } 
  }
  /**
   * Maps a caught throwable to a status code: ImgException and RuntimeImgException give their own
   * code, append their cause's message to the log and may fill messageReceptacle[0];
   * OutOfMemoryError gives OUT_OF_MEMORY; anything else gives UNHANDLED_EXCEPTION.
   */
  private static int handleException(Throwable t, String [] messageReceptacle)
  {
    int retcode;
    if (t instanceof ImgException)
    {
      ImgException ie = (ImgException) t;
      retcode = ie.getErrorCode();
      if (ie.hasDBErrorMessage())
        messageReceptacle[0] = ie.getDBErrorMessage();
      m_logger +=  ie.getCause().getMessage();
    }
    else if (t instanceof RuntimeImgException)
    {
      // A RuntimeImgException carries an ImgException and is unwrapped so both kinds are reported
      // alike.
      ImgException ie = ((RuntimeImgException) t).getImgException();
      retcode = ie.getErrorCode();
      if (ie.hasDBErrorMessage())
        messageReceptacle[0] = ie.getDBErrorMessage();
      m_logger += ie.getCause().getMessage();
    }
    else if (t instanceof OutOfMemoryError)
    {
      // Not enough memory.
      retcode = ImgException.OUT_OF_MEMORY;
    }
    else
    {
      // Unknown exception, return internal error
      retcode = ImgException.UNHANDLED_EXCEPTION;      
    }

    // Every throwable is handed to the debug printer, whichever branch set the code.
    DebugPrinter.staticDebugPrint(t);
    return retcode;
  }
}
