/*
 * Turns property extraction for three kinds of source (a BLOB, a BFILE and a textual foreign image
 * description) into a status-code interface: results go into element 0 of caller-supplied arrays,
 * and each method returns 0 on success or an ImgException error code. The BLOB and BFILE variants
 * open a stream through ImgUtils, pass it to PropsCore.GetProps, append any database message the
 * stream recorded, and close the stream in a finally block. Every failure, down to Throwable, is
 * caught and turned into a code. Messages go to errorMessages[0] only when there is text. The
 * description variant parses with CvtCommand instead of reading image bytes.
 */
package oracle.ord.media.img;

import java.sql.Blob;
import java.sql.SQLException;

import oracle.ord.media.jai.codec.ForeignDecodeParam;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BFILE;

/**
 * Implementation of property extraction method.
 */
public class PropsAdapter
{

    /**
     * create properties container and extract property information for BLOB
     */
    public static int getImageProperties(Blob img,
                                         Integer[] height,
                                         Integer[] width,
                                         Long[] length,
                                         String fileformat[],
                                         String contentformat[],
                                         String compressionformat[],
                                         String mimetype[],
                                         String[] errorMessages)
    {
        // Any message is passed back in errorMessages[0];
        // the error code is returned.
        //
        int errNum = 0;
        // Starting empty lets the later length checks decide whether to write errorMessages[0]; if
        // nothing is collected, the caller's element keeps whatever it held before the call.
        String errorMsgs = "";

        // Declared outside the try so the catch clauses can tell a failure while opening the
        // stream (still null) from one while reading it, and so the finally block can close it.
        BlobInputStream bis = null;

        try
        {
            // To read a Blob, must have a stream of bytes (that is, an
            // InputStream.
            //
            bis = ImgUtils.getPrivilegedInputStream( img );
            // GetProps converts its own failures into ImgException, so the broader catch clauses
            // below mostly see failures from opening the stream or from storing into the output
            // arrays.
            ImgProps iprops = PropsCore.GetProps(bis);
            // ImgProps uses -1 for an unknown dimension, and it is reported to the caller as a
            // null Integer: getHeight() of -1 gives height[0] == null, while 480 gives an Integer
            // holding 480.
            if( iprops.getHeight() == -1 )
                height[0] = null;
            else
                height[0] = new Integer(iprops.getHeight());

            if( iprops.getWidth() == -1 )
                width[0] = null;
            else
                width[0] = new Integer(iprops.getWidth());

            // Length gets no -1 check and is always boxed as returned.
            length[0] = new Long(iprops.getLength());
            fileformat[0] = iprops.getFileFormat();
            contentformat[0] = iprops.getContentFormat();
            compressionformat[0] = iprops.getCompressionFormat();
            mimetype[0] = iprops.getMimeType();
        }
        catch (ImgException i_e)
        {
          // The exception carries its own code; its database message is copied only when present,
          // so errorMsgs can stay empty even on failure.
          errNum = i_e.getErrorCode();
          if(i_e.hasDBErrorMessage())
          {
            errorMsgs = i_e.getDBErrorMessage();
          }
        }
        catch (SQLException sqlex)
        {
            // A null stream means opening it failed, which is reported as INPUT_READ_FAILURE; a
            // failure after opening is UNHANDLED_EXCEPTION. The SQL message is kept in both cases.
            if (null == bis)
                errNum = ImgException.INPUT_READ_FAILURE;
            else
                errNum = ImgException.UNHANDLED_EXCEPTION;
            errorMsgs = sqlex.getMessage();
        }
        catch (Exception ex)
        {
            // Same split as for SQLException, but the message of a general exception is not passed
            // back.
            if (null == bis)
                errNum = ImgException.INPUT_READ_FAILURE;
            else
                errNum = ImgException.UNHANDLED_EXCEPTION;
        }
        catch (Throwable e)
        {
            // Errors such as OutOfMemoryError that escape before GetProps handles them land here,
            // with no message.
            errNum = ImgException.UNHANDLED_EXCEPTION;
        }

        // Any errors from BlobInputStream?
        //
        try
        {
            // Runs after both success and failure, so a message recorded by the stream is never
            // lost. It is joined to an earlier message with a newline: exception message "A" and
            // stream message "B" give "A\nB".
            if(bis != null && bis.hasDBErrorMessage())
            {
                if(errorMsgs.length() > 0)
                  errorMsgs += "\n";
                errorMsgs += bis.getDBErrorMessage();
            }
        }
        catch ( Exception e)
        {
            // A failure while reading the stream's message replaces any earlier code, including 0.
            errNum = ImgException.INTERNAL_FAILURE;
        }
        catch (Throwable t )
        {
            errNum = ImgException.UNHANDLED_EXCEPTION;
        }
        finally
        {
            try
            {
                // A null or empty errorMessages array makes this store throw; the catch turns that
                // into UNHANDLED_EXCEPTION, even on an otherwise successful extraction.
                if(errorMsgs.length()>0)
                {
                  errorMessages[0] = errorMsgs;
                }
            }
            catch (Throwable t)
            {
                errNum = ImgException.UNHANDLED_EXCEPTION;
            }
            try
            {
                if (bis != null)
                {
                    // Close failures are swallowed so they cannot change the returned code.
                    ImgUtils.closePrivilegedStream( bis );
                }
            }
            catch (Throwable t)
            {
            }
        }
        // 0 means every output element was filled; any other value is the ImgException code chosen
        // above.
        return errNum;
    }

    /**
     * create properties container and extract property information for BFILE
     *
     */
    public static int getImageProperties(BFILE img,
                                         Integer[] height,
                                         Integer[] width,
                                         Long[] length,
                                         String fileformat[],
                                         String contentformat[],
                                         String compressionformat[],
                                         String mimetype[],
                                         String[] errorMessages)
    {
        // Any message is passed back in errorMessages[0];
        // the error code is returned.
        //
        int errNum = 0;
        // Same flow and error mapping as the BLOB variant, using a BFILE stream.
        String errorMsgs = "";
        BfileInputStream bis = null;
        try
        {
            bis = ImgUtils.getPrivilegedInputStream( img );
            ImgProps iprops = PropsCore.GetProps(bis);
            // Same -1-to-null mapping as the BLOB variant, written as conditionals.
            height[0] = iprops.getHeight() == -1 ? null : new Integer(iprops.getHeight());
            width[0] = iprops.getWidth() == -1 ? null : new Integer(iprops.getWidth());
            length[0] = new Long(iprops.getLength());
            fileformat[0] = iprops.getFileFormat();
            contentformat[0] = iprops.getContentFormat();
            compressionformat[0] = iprops.getCompressionFormat();
            mimetype[0] = iprops.getMimeType();
        }
        catch (ImgException i_e)
        {
            errNum = i_e.getErrorCode();
            if(i_e.hasDBErrorMessage())
            {
                errorMsgs = i_e.getDBErrorMessage();
            }
        }
        catch (SQLException sqlex)
        {
            // Null stream means opening the BFILE failed.
            if (null == bis)
                errNum = ImgException.INPUT_READ_FAILURE;
            else
                errNum = ImgException.UNHANDLED_EXCEPTION;
            errorMsgs = sqlex.getMessage();
        }
        catch (Exception ex)
        {
            if (null == bis)
                errNum = ImgException.INPUT_READ_FAILURE;
            else
                errNum = ImgException.UNHANDLED_EXCEPTION;
        }
        catch (Throwable e)
        {
            errNum = ImgException.UNHANDLED_EXCEPTION;
        }

        // Any errors from BfileInputStream?
        //
        try
        {
            // Appends any database message from the BFILE stream after the earlier message,
            // separated by a newline.
            if(bis != null && bis.hasDBErrorMessage())
            {
                if(errorMsgs.length() > 0)
                    errorMsgs += "\n";
                errorMsgs += bis.getDBErrorMessage();
            }
        }
        catch ( Exception e)
        {
            errNum = ImgException.INTERNAL_FAILURE;
        }
        catch (Throwable t )
        {
            errNum = ImgException.UNHANDLED_EXCEPTION;
        }
        finally
        {
            try
            {
                if(errorMsgs.length()>0)
                {
                    // As in the BLOB variant, a failing store here turns the result into
                    // UNHANDLED_EXCEPTION.
                    errorMessages[0] = errorMsgs;
                }
            }
            catch (Throwable t)
            {
                errNum = ImgException.UNHANDLED_EXCEPTION;
            }
            try
            {
                if (bis != null)
                {
                    ImgUtils.closePrivilegedStream( bis );
                }
            }
            catch (Throwable t)
            {
            }
        }
        return errNum;
    }

    /**
     * Extract property information from a foreign image description.
     */
    public static int getImageProperties(String description,
                                         Integer[] height,
                                         Integer[] width,
                                         String fileformat[],
                                         String contentformat[],
                                         String compressionformat[],
                                         String mimetype[],
                                         String[] errorMessages)
    {
        // There is no length output here because no image bytes are read, only the description
        // text.
        int errNum = 0;
        String errorMsgs = "";

        try
        {
            CvtCommand cCvt = new CvtCommand();

            // All values come from the parsed description, so a malformed description surfaces as
            // an exception from this call.
            ForeignDecodeParam fdp = cCvt.
              parseForeignImageDescription(description);

            compressionformat[0] = fdp.getCompressionString();

            // Dimensions are copied as the parser gives them, without the -1-to-null mapping the
            // stream variants apply.
            height[0] = fdp.getRawHeight();
            width[0] = fdp.getRawWidth();

            fileformat[0] = fdp.getFileFormat();

            contentformat[0] = fdp.getContentFormat();

            mimetype[0] = fdp.getMimeType();
        }
        catch (ImgException i_e)
        {
            // The parser's code is returned, and its database message is kept only if it has one.
            errNum = i_e.getErrorCode();
            if(i_e.hasDBErrorMessage())
            {
                errorMsgs = i_e.getDBErrorMessage();
            }
        }
        catch (Throwable e)
        {
            // Any other failure, parse errors included unless they are ImgException, becomes
            // UNHANDLED_EXCEPTION with no message.
            errNum = ImgException.UNHANDLED_EXCEPTION;
        }
        finally
        {
            try
            {
                // Written only when there is text, so on success errorMessages[0] is untouched.
                if(errorMsgs.length()>0)
                {
                  errorMessages[0] = errorMsgs;
                }
            }
            catch (Throwable t)
            {
                errNum = ImgException.UNHANDLED_EXCEPTION;
            }
        }
        // Returns 0 when all six outputs were set.
        return errNum;
    } // end getImageProperties, String description
}
