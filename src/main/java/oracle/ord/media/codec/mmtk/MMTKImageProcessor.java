/*
 * Hands image property extraction and image processing to PL/SQL functions in the database instead
 * of decoding in Java. Both methods unwrap the source stream to its BLOB or BFILE, bind it to a
 * callable statement on the session's default server-side connection, execute it, and treat a
 * return code of zero as success. getProperties turns the out parameters into a Properties map of
 * size and format values. process sends a command, headerless info and the destination BLOB, then
 * gives the returned BLOB to the output stream. SQL failures become RuntimeImgException, nonzero
 * codes become IOException, and the statement is closed in every path.
 */
package oracle.ord.media.codec.mmtk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleCallableStatement;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;

/**
 *  Here is the Class for MMTK codec support 
 */
public class MMTKImageProcessor {
  /**
   * One printer shared by both static methods, created at the DEBUG level.
   */
  static private DebugPrinter debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);
  /**
   * Accepts only a BlobInputStream or BfileInputStream; any other stream throws IOException before
   * any database work is done.
   */
  static public Properties getProperties(InputStream source) throws IOException {
    Blob inputLob = null;
    BFILE inputFile = null;
    CallableStatement statement = null;
    // Records which branch matched, so the bind step below picks setBlob or the BFILE setter.
    String sourceType = null;
    if(source instanceof BlobInputStream) {
      sourceType = "BLOB";
			inputLob = ((BlobInputStream)source).getBlob();
      debugPrinter.print("It is BlobInputStream...");
		} else if(source instanceof BfileInputStream) {
      sourceType = "BFILE";
      inputFile = ((BfileInputStream)source).getBFILE();
      debugPrinter.print("It is BfileInputStream...");
		} else {
			debugPrinter.print("Illegal stream class: "+source.getClass().getName());
			throw new IOException("Can not read from stream other than blob and bfile");
		}

    try {  
      // This URL yields the connection of the current database session when the code runs inside
      // the database JVM.
      Connection conn = DriverManager.getConnection("jdbc:default:connection:");
      
      // mmtk_getproperties
      String getProperties_sql = "{?=call ORDSYS.ORDImgExtCodec_Pkg.mmtk_getProperties(?, ?, ?, ?, ?, ?, ?)}";
      // Placeholder 1 is the function result, 2 the input LOB, and 3 to 8 are out parameters.
      statement = conn.prepareCall(getProperties_sql);
      // Every out parameter must be registered before execute: 3 to 5 are integers (height, width,
      // content length) and 6 to 8 are strings (file, content and compression format).
      statement.registerOutParameter(1, java.sql.Types.INTEGER);
      statement.registerOutParameter(3, java.sql.Types.INTEGER);
      statement.registerOutParameter(4, java.sql.Types.INTEGER);
      statement.registerOutParameter(5, java.sql.Types.INTEGER);
      statement.registerOutParameter(6, java.sql.Types.VARCHAR);
      statement.registerOutParameter(7, java.sql.Types.VARCHAR);
      statement.registerOutParameter(8, java.sql.Types.VARCHAR);
      if(sourceType.equals("BLOB")) {

        // JDBC has a standard setter for Blob but none for BFILE, so the other branch casts to
        // OracleCallableStatement.
        statement.setBlob(2, inputLob);
      } else {
        ((OracleCallableStatement)statement).setBfile(2, inputFile);
      }
      debugPrinter.print("PL/SQL statement set ok");
      statement.execute();
      int result = statement.getInt(1);
      debugPrinter.print("The result of getproperties is "+result);
      // Only zero means success; any other code is reported as IOException, not as
      // RuntimeImgException.
      if( result == 0 ) {
        Properties props = new Properties();
        // Properties stores strings, so integers are kept in decimal form, e.g. a height of 480
        // becomes "480".
        props.setProperty("height",
                          new Integer(statement.getInt(3)).toString());
        props.setProperty("width",
                          new Integer(statement.getInt(4)).toString());
        props.setProperty("contentLength",
                          new Integer(statement.getInt(5)).toString());
				props.setProperty("fileFormat",
													statement.getString(6));
				props.setProperty("contentFormat",
													statement.getString(7));
				props.setProperty("compressionFormat",
													statement.getString(8));

        debugPrinter.print(props);

        return props;
      } else {
        throw new IOException("error in decoding");
      }
    } catch (SQLException e) {
      debugPrinter.print(e);
      // Wraps the checked SQLException in an unchecked one, so callers catching only IOException
      // will not catch it.
      throw new RuntimeImgException(ImgException.INPUT_READ_FAILURE, e);
    } finally {
      // Errors from close are ignored so they cannot replace the returned value or the exception
      // already thrown.
      try {
        if (statement != null)
          statement.close();
      } catch (SQLException e) {}
    }
  }//end of getProperties

	/**
	 * Process function to do some specific process to this image
	 * in its specific codec manner, such as: transcoding.
	 * @param command   Command indicating the process to be done 
	 * @param headerlessInfo   Headerless Info passed along with the command
	 * @param source    Source to fetch image from.
	 * @param dest      Destination to receive the processed image
	 */
	public static void process(String command,
                             String headerlessInfo,
														 InputStream source,
														 OutputStream dest)
		throws IOException {

		CallableStatement statement = null;
    Blob inputLob = null;
    BFILE inputFile = null;
		Blob outputLob = null;
    String sourceType = null;

    debugPrinter.print("MMTK process: ");
    debugPrinter.print("Command: " + command);
    debugPrinter.print("HeaderlessInfo: " + headerlessInfo);
		// Parse in the source.
		if(dest instanceof ExtBlobOutputStream) {
			outputLob =
				((ExtBlobOutputStream)dest).getBlob();
      if(source instanceof BlobInputStream) {
        sourceType = "BLOB";
        inputLob = ((BlobInputStream)source).getBlob();
        debugPrinter.print("It is BlobInputStream...");
      } else if(source instanceof BfileInputStream) {
        sourceType = "BFILE";
        inputFile = ((BfileInputStream)source).getBFILE();
        debugPrinter.print("It is BfileInputStream...");
      } else {
        debugPrinter.print(source.getClass().getName());
        throw new IOException("Can not read from stream other than blob and bfile");
      }
    } else {
			throw new IOException("Can not write to outPutstream other than BlobOutputstrema");
		}

    try {
      
      Connection conn = DriverManager.getConnection("jdbc:default:connection:");
			// Placeholders: 1 the result code, 2 the command, 3 the headerless info, 4 the input
			// LOB, 5 the output BLOB.
			String encode_sql = "{?=call ORDSYS.ORDImgExtCodec_Pkg.mmtk_process(?, ?, ?, ?)}";
			statement = conn.prepareCall(encode_sql);
			// (result) :INTEGER
			statement.registerOutParameter(1, java.sql.Types.INTEGER);
			// COMMAND 
			statement.setString(2, command);
      statement.setString(3, headerlessInfo);
      if(sourceType.equals("BLOB")) {
        
        statement.setBlob(4, inputLob);
        // length() is a separate LOB call made only for logging, and only in the BLOB branch.
        debugPrinter.print("length of inputLob is " + inputLob.length());
      } else {
        ((OracleCallableStatement)statement).setBfile(4, inputFile);
      }
      // Parameter 5 is both registered as out and bound as in, so it acts as IN OUT: the
      // destination BLOB goes in and the function may return a different locator.
      statement.registerOutParameter(5, java.sql.Types.BLOB);
      statement.setBlob(5, outputLob);

      debugPrinter.print("PL/SQL statement set ok");
      statement.execute();
			int result = statement.getInt(1);
			debugPrinter.print("The result of encoding is "+result);

			if (result == 0) {
				// The value is read back from the statement instead of reusing outputLob, because
				// the function may return a different BLOB, and that BLOB is the one given to the
				// stream.
				Blob blob=statement.getBlob(5);				
				((ExtBlobOutputStream)dest).setBlob(blob);
				debugPrinter.print("The length of the encoded image is "+blob.length() );
			} else {
				throw new IOException("error in decoding");
			}
    } catch ( SQLException e) {
			debugPrinter.print(e);
      throw new RuntimeImgException(ImgException.IMG_PROC_FAILURE, e);
		} finally {
      try {
        if (statement != null)
          statement.close();
      } catch (SQLException e) {}
    }
    
	}

}//end of MMTKImageProcessor
