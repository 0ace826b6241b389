/*
 * Runs image conversions behind a return-code interface. Each method opens a privileged input
 * stream over the source BLOB or BFILE and a privileged output stream over blbOut[0], passes both
 * to a CvtCore routine, and on success puts the stream's resulting Blob back into blbOut[0]. Every
 * throwable is caught and mapped to an ImgException code, with 0 meaning success, so nothing is
 * thrown to the caller. Database messages from the caught exception and from both streams are
 * joined with newlines and, where an errors_out array is taken, stored in errors_out[0]. The
 * streams are closed last on every path.
 */
package oracle.ord.media.img;

import java.sql.Blob;
import java.sql.SQLException;

import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;

/**
 * Has no instance state: every method is static, and the methods share only the buffer-size
 * constant.
 */
public class CvtAdapter {

  /**
   * The buffer hint passed when opening each BLOB stream, 256*1024 = 262144 bytes; the BFILE input
   * streams are opened without it.
   */
  private static final int BLOB_BUFFER_HINT = 256*1024;


  /**
   * Converts a BLOB image from infmt to outfmt into blbOut[0].
   * Returns an error code; database error messages go to errors_out[0].
   */
  public static int imageConvert (String infmt, String outfmt,
                                  Blob blbIn, Blob blbOut[], String[] errors_out) {
      // Stays 0 unless a catch block, or a failing step in finally, assigns an error code; the
      // last assignment wins.
      int rc = 0;
      // Starts as an empty string rather than null, so the length checks and += in finally need no
      // null test.
      String  dberror = "";
      // Both streams start null so the catch blocks can tell which opening step failed, and so
      // finally closes only what was opened.
      BlobInputStream bin = null;
      ExtBlobOutputStream bout = null;

      try
      {
        /*
         * Get the streams.
         */
        bin = ImgUtils.getPrivilegedInputStream (blbIn, BLOB_BUFFER_HINT);
        // Opened after the input, so a null bout with a non-null bin in the catch blocks means the
        // output side failed; for example, a null or zero-length blbOut throws here and yields
        // DEST_ACCESS_FAILURE.
        bout = ImgUtils.getPrivilegedOutputStream (blbOut[0], BLOB_BUFFER_HINT);

        /*
         * Convert into the destination.
         */
        CvtCore.Convert (bin, bout, infmt, outfmt);

        // Reached only after the conversion returns normally; on any exception, blbOut[0] keeps
        // the locator the caller passed in.
        blbOut[0] = bout.getBlob();

      } catch (ImgException _err) {
          // ImgException carries its own code, so it is caught ahead of the general Exception
          // handler, which would otherwise map it by stream state alone.
          rc = _err.getErrorCode();
          if (_err.hasDBErrorMessage()) {
              dberror = _err.getDBErrorMessage();
          }

      } catch (SQLException _err) {
          // Maps the error by progress: a null bin gives INPUT_READ_FAILURE, a set bin with a null
          // bout gives DEST_ACCESS_FAILURE, and two open streams mean the conversion itself
          // failed, giving UNHANDLED_EXCEPTION.
          if (null == bin) {
              rc  = ImgException.INPUT_READ_FAILURE;
          }
          else if (null == bout) {
              rc  = ImgException.DEST_ACCESS_FAILURE;
          }
          else {
              rc = ImgException.UNHANDLED_EXCEPTION;
          }
          // The SQL message replaces dberror here, and the streams' own messages are appended
          // after it in finally.
          dberror = _err.getMessage();

    } catch (Exception _err) {
          // Uses the same progress-based mapping as for SQLException, but records no message, so
          // only the streams' messages can reach errors_out.
          if (null == bin) {
              rc  = ImgException.INPUT_READ_FAILURE;
          }
          else if (null == bout) {
              rc  = ImgException.DEST_ACCESS_FAILURE;
          }
          else {
              rc = ImgException.UNHANDLED_EXCEPTION;
          }
      } catch (Throwable _err) {
          // Errors and other non-Exception throwables also become a code, so none of them escapes
          // to the caller.
          rc = ImgException.UNHANDLED_EXCEPTION;
      } finally {
        try
        {
          // get database error information if exists
          if(null != bin && bin.hasDBErrorMessage())
          {
            // A newline separates messages only when one is already present; for example, SQL
            // message "A", input message "B" and output message "C" give "A\nB\nC".
            if(dberror.length() > 0)
               dberror += "\n";
            dberror += bin.getDBErrorMessage();
          }
          if(null  != bout && bout.hasDBErrorMessage())
          {
            if(dberror.length() > 0)
               dberror += "\n";
            dberror += bout.getDBErrorMessage();
          }
        } catch (Exception _err)
        {
          // A failure while reading the stream messages overrides any earlier code with
          // INTERNAL_FAILURE, even a successful 0.
          rc = ImgException.INTERNAL_FAILURE;
        } catch (Throwable _err)
        {
          rc = ImgException.UNHANDLED_EXCEPTION;
        }
        try
        {
          //Write DB error if any
          if(dberror.length() > 0)
          {
            // errors_out[0] is left untouched when there is no message. When there is one, a null
            // or zero-length errors_out throws here and turns rc into UNHANDLED_EXCEPTION.
            errors_out[0] = dberror;
          }
        } catch (Throwable _err)
        {
          rc = ImgException.UNHANDLED_EXCEPTION;
        }
        try
        {
          // Closing runs only after the messages have been read from the open streams; any failure
          // while closing is ignored and leaves rc unchanged.
          if(null != bin)
            ImgUtils.closePrivilegedStream (bin);
            if(null != bout)
        ImgUtils.closePrivilegedOutputStream(bout);
        } catch (Throwable _err)
        {
        }
      }
      return rc;
  }


  /**
   * Converts a large BLOB image from infmt to outfmt into blbOut[0].
   * Returns an error code; database error messages go to errors_out[0].
   */
  public static int largeImageConvert (String infmt, String outfmt,
                                  Blob blbIn, Blob blbOut[], String[] errors_out) {
      // Follows the same flow and error mapping as the BLOB imageConvert, differing only in
      // calling CvtCore.largeImageConvert for the conversion step.
      int rc = 0;
      String  dberror = "";
      BlobInputStream bin = null;
      ExtBlobOutputStream bout = null;

      try
      {
        /*
         * Get the streams.
         */
        bin = ImgUtils.getPrivilegedInputStream (blbIn, BLOB_BUFFER_HINT);
        bout = ImgUtils.getPrivilegedOutputStream (blbOut[0], BLOB_BUFFER_HINT);

        /*
         * Convert into the destination.
         */
        CvtCore.largeImageConvert (bin, bout, infmt, outfmt);

        // Replaced only when the large-image conversion completes without throwing.
        blbOut[0] = bout.getBlob();

      } catch (ImgException _err) {
          rc = _err.getErrorCode();
          if (_err.hasDBErrorMessage()) {
              dberror = _err.getDBErrorMessage();
          }

      } catch (SQLException _err) {
          if (null == bin) {
              rc  = ImgException.INPUT_READ_FAILURE;
          }
          else if (null == bout) {
              rc  = ImgException.DEST_ACCESS_FAILURE;
          }
          else {
              rc = ImgException.UNHANDLED_EXCEPTION;
          }
          dberror = _err.getMessage();

    } catch (Exception _err) {
          if (null == bin) {
              rc  = ImgException.INPUT_READ_FAILURE;
          }
          else if (null == bout) {
              rc  = ImgException.DEST_ACCESS_FAILURE;
          }
          else {
              rc = ImgException.UNHANDLED_EXCEPTION;
          }
      } catch (Throwable _err) {
          rc = ImgException.UNHANDLED_EXCEPTION;
      } finally {
        try
        {
          // get database error information if exists
          if(null != bin && bin.hasDBErrorMessage())
          {
            if(dberror.length() > 0)
               dberror += "\n";
            dberror += bin.getDBErrorMessage();
          }
          if(null  != bout && bout.hasDBErrorMessage())
          {
            if(dberror.length() > 0)
               dberror += "\n";
            dberror += bout.getDBErrorMessage();
          }
        } catch (Exception _err)
        {
          rc = ImgException.INTERNAL_FAILURE;
        } catch (Throwable _err)
        {
          rc = ImgException.UNHANDLED_EXCEPTION;
        }
        try
        {
          //Write DB error if any
          if(dberror.length() > 0)
          {
            errors_out[0] = dberror;
          }
        } catch (Throwable _err)
        {
          rc = ImgException.UNHANDLED_EXCEPTION;
        }
        try
        {
          if(null != bin)
            ImgUtils.closePrivilegedStream (bin);
            if(null != bout)
        ImgUtils.closePrivilegedOutputStream(bout);
        } catch (Throwable _err)
        {
        }
      }
      return rc;
  }


  /**
   * Converts a BFILE image from infmt to outfmt into blbOut[0].
   * Returns an error code; database error messages go to errors_out[0].
   */
  public static int imageConvert (String infmt, String outfmt,
                                  BFILE fileIn, Blob blbOut[], String[] errors_out) {
      // Reads the source through a BfileInputStream and otherwise follows the BLOB imageConvert
      // step for step.
      int rc = 0;
      String  dberror = "";
      BfileInputStream bin = null;
      ExtBlobOutputStream bout = null;

      try
      {
        /*
         * Get the streams.
         */
        bin = ImgUtils.getPrivilegedInputStream (fileIn);
        // The destination is still a BLOB stream opened with the buffer hint; only the source side
        // differs for BFILE input.
        bout = ImgUtils.getPrivilegedOutputStream (blbOut[0], BLOB_BUFFER_HINT);

        /*
         * Convert into the destination.
         */
        CvtCore.Convert (bin, bout, infmt, outfmt);

        blbOut[0] = bout.getBlob();

      } catch (ImgException _err) {
          rc = _err.getErrorCode();
          if (_err.hasDBErrorMessage()) {
              dberror = _err.getDBErrorMessage();
          }

      } catch (SQLException _err) {
          if (null == bin) {
              rc  = ImgException.INPUT_READ_FAILURE;
          }
          else if (null == bout) {
              rc  = ImgException.DEST_ACCESS_FAILURE;
          }
          else {
              rc = ImgException.UNHANDLED_EXCEPTION;
          }
          dberror = _err.getMessage();

    } catch (Exception _err) {
          if (null == bin) {
              rc  = ImgException.INPUT_READ_FAILURE;
          }
          else if (null == bout) {
              rc  = ImgException.DEST_ACCESS_FAILURE;
          }
          else {
              rc = ImgException.UNHANDLED_EXCEPTION;
          }
      } catch (Throwable _err) {
          rc = ImgException.UNHANDLED_EXCEPTION;
      } finally {
        try
        {
          // get database error information if exists
          if(null != bin && bin.hasDBErrorMessage())
          {
            if(dberror.length() > 0)
               dberror += "\n";
            dberror += bin.getDBErrorMessage();
          }
          if(null  != bout && bout.hasDBErrorMessage())
          {
            if(dberror.length() > 0)
               dberror += "\n";
            dberror += bout.getDBErrorMessage();
          }
        } catch (Exception _err)
        {
          rc = ImgException.INTERNAL_FAILURE;
        } catch (Throwable _err)
        {
          rc = ImgException.UNHANDLED_EXCEPTION;
        }
        try
        {
          //Write DB error if any
          if(dberror.length() > 0)
          {
            errors_out[0] = dberror;
          }
        } catch (Throwable _err)
        {
          rc = ImgException.UNHANDLED_EXCEPTION;
        }
        try
        {
          if(null != bin)
            ImgUtils.closePrivilegedStream (bin);
            if(null != bout)
        ImgUtils.closePrivilegedOutputStream(bout);
        } catch (Throwable _err)
        {
        }
      }
      return rc;
  }


  /**
   * Converts a large BFILE image from infmt to outfmt into blbOut[0].
   * Returns an error code; database error messages go to errors_out[0].
   */
  public static int largeImageConvert (String infmt, String outfmt,
                                  BFILE fileIn, Blob blbOut[], String[] errors_out) {
      // Pairs the BFILE source of the method above with CvtCore.largeImageConvert; error mapping
      // and cleanup match the other three conversions.
      int rc = 0;
      String  dberror = "";
      BfileInputStream bin = null;
      ExtBlobOutputStream bout = null;

      try
      {
        /*
         * Get the streams.
         */
        bin = ImgUtils.getPrivilegedInputStream (fileIn);
        bout = ImgUtils.getPrivilegedOutputStream (blbOut[0], BLOB_BUFFER_HINT);

        /*
         * Convert into the destination.
         */
        CvtCore.largeImageConvert (bin, bout, infmt, outfmt);

        blbOut[0] = bout.getBlob();

      } catch (ImgException _err) {
          rc = _err.getErrorCode();
          if (_err.hasDBErrorMessage()) {
              dberror = _err.getDBErrorMessage();
          }

      } catch (SQLException _err) {
        if (null == bin) {
            rc  = ImgException.INPUT_READ_FAILURE;
        }
        else if (null == bout) {
            rc  = ImgException.DEST_ACCESS_FAILURE;
        }
        else {
            rc = ImgException.UNHANDLED_EXCEPTION;
        }
        dberror = _err.getMessage();

      } catch (Exception _err) {
          if (null == bin) {
              rc  = ImgException.INPUT_READ_FAILURE;
          }
          else if (null == bout) {
              rc  = ImgException.DEST_ACCESS_FAILURE;
          }
          else {
              rc = ImgException.UNHANDLED_EXCEPTION;
          }
      } catch (Throwable _err) {
          rc = ImgException.UNHANDLED_EXCEPTION;
      } finally {
        try
        {
          // get database error information if exists
          if(null != bin && bin.hasDBErrorMessage())
          {
            if(dberror.length() > 0)
               dberror += "\n";
            dberror += bin.getDBErrorMessage();
          }
          if(null  != bout && bout.hasDBErrorMessage())
          {
            if(dberror.length() > 0)
               dberror += "\n";
            dberror += bout.getDBErrorMessage();
          }
        } catch (Exception _err)
        {
          rc = ImgException.INTERNAL_FAILURE;
        } catch (Throwable _err)
        {
          rc = ImgException.UNHANDLED_EXCEPTION;
        }
        try
        {
          //Write DB error if any
          if(dberror.length() > 0)
          {
            errors_out[0] = dberror;
          }
        } catch (Throwable _err)
        {
          rc = ImgException.UNHANDLED_EXCEPTION;
        }
        try
        {
          if(null != bin)
            ImgUtils.closePrivilegedStream (bin);
            if(null != bout)
        ImgUtils.closePrivilegedOutputStream(bout);
        } catch (Throwable _err)
        {
        }
      }
      return rc;
  }


  /**
   *  Convert a blob image format and resize it if necessary.
   */
  public static int imageConvertForWireless (int width, int height, int preserveAspectRatio,
                                             String infmt, String outfmt,
                                             Blob blbIn, Blob blbOut[]) {
    // Width and height are passed on unchanged to CvtCore.convertForWireless, and the int aspect
    // flag becomes true for any nonzero value, e.g. 1 or -1, and false only for 0. No errors_out
    // parameter is taken, so the collected database messages stay in dberror and are not passed
    // back.
    int rc = 0;
    String  dberror = "";
    BlobInputStream bin = null;
    ExtBlobOutputStream bout = null;

    try
    {
      /*
       * Get the streams.
       */
      bin = ImgUtils.getPrivilegedInputStream (blbIn, BLOB_BUFFER_HINT);
      bout = ImgUtils.getPrivilegedOutputStream (blbOut[0], BLOB_BUFFER_HINT);

      /*
       * Convert into the destination.
       */
      CvtCore.convertForWireless (bin, width, height, preserveAspectRatio!=0,
                                  infmt, outfmt, bout);

      blbOut[0] = bout.getBlob();

    } catch (ImgException _err) {
        rc = _err.getErrorCode();
        if (_err.hasDBErrorMessage()) {
            dberror = _err.getDBErrorMessage();
        }
        // Each caught throwable is also sent to DebugPrinter at DEBUG level, which prints its
        // stack trace only when the global filter level is 3 or 4.
        DebugPrinter.staticDebugPrint(_err);
    } catch (SQLException _err) {
        if (null == bin) {
            rc  = ImgException.INPUT_READ_FAILURE;
        }
        else if (null == bout) {
            rc  = ImgException.DEST_ACCESS_FAILURE;
        }
        else {
            rc = ImgException.UNHANDLED_EXCEPTION;
        }
        dberror = _err.getMessage();
        DebugPrinter.staticDebugPrint(_err);
   } catch (Exception _err) {
        if (null == bin) {
            rc  = ImgException.INPUT_READ_FAILURE;
        }
        else if (null == bout) {
            rc  = ImgException.DEST_ACCESS_FAILURE;
        }
        else {
            rc = ImgException.UNHANDLED_EXCEPTION;
        }
        DebugPrinter.staticDebugPrint(_err);
    } catch (Throwable _err) {
        rc = ImgException.UNHANDLED_EXCEPTION;
        DebugPrinter.staticDebugPrint(_err);
    } finally {
      try
      {
        // get database error information if exists
        if (null != bin && bin.hasDBErrorMessage()) {
            if (dberror.length() > 0) {
                dberror += "\n";
            }
            dberror += bin.getDBErrorMessage();
        }
        if (null  != bout && bout.hasDBErrorMessage()) {
            if (dberror.length() > 0) {
                dberror += "\n";
            }
            dberror += bout.getDBErrorMessage();
        }
        } catch (Exception _err) {
            // Overrides any earlier code, including success, and logs the failure at DEBUG level.
            rc = ImgException.INTERNAL_FAILURE;
            DebugPrinter.staticDebugPrint(_err);
        } catch (Throwable _err) {
            rc = ImgException.UNHANDLED_EXCEPTION;
            DebugPrinter.staticDebugPrint(_err);
        }
      // Closing follows message collection directly, since there is no errors_out array to fill.
      try {
        if (null != bin) {
            ImgUtils.closePrivilegedStream (bin);
        }
        if (null != bout) {
            ImgUtils.closePrivilegedOutputStream(bout);
        }
      } catch (Throwable _err) {}
    }
    return rc;
  }

}
