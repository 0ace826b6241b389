package oracle.ord.media.source;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import oracle.ord.media.img.ImgException;
import oracle.sql.BLOB;

/**
 * Server-side helper methods for OrdSource
 */

public class OrdSourceSvr {

  private static final String FILESEPARATOR =
                System.getProperty("file.separator");
  /** Return code: Success. Value: 0 */
  private static final Integer SOURCE_SUCCESS = new Integer (0);
  /** Return code: I/O Error. Value: 1 */
  private static final Integer SOURCE_IO_ERROR = new Integer (1);

  /*
   * Writes the BLOB content to dir/filename. The status is returned in ret[0]:
   * 0 on success, 1 if closing a stream failed, 611 on a database error,
   * 612 if the file cannot be opened, 613 on a security error, 614 otherwise.
   */
  public static void writeBlobToFile (BLOB blob, String dir,
                                      String filename, Integer[] ret)
  {
    int len;
    InputStream is=null;
    FileOutputStream fos = null;

    ret[0] = SOURCE_SUCCESS; // initialize return status to success
    String path;
    String base;
    // add the separator if the directory does not end with it
    if (dir.endsWith(FILESEPARATOR)) {
      base = dir;
    } else {
      base = dir +FILESEPARATOR;
    }
    path = base + filename;

    try {
      if (!isInsideDirectory(base, path)) {
        throw new SecurityException("file is outside the directory");
      }
      long remainder = blob.length();
      byte buffer[] = new byte[blob.getChunkSize()];
      is = blob.getBinaryStream();
      fos = new FileOutputStream(path);
      while (remainder > 0 && (len = is.read(buffer)) != -1) {
        fos.write(buffer, 0, len);
        remainder -= len;
      }
    } catch (SQLException e) {
      ret[0] = new Integer (ImgException.EXP_READ_FAILURE);
    } catch (FileNotFoundException e) {
      ret[0] = new Integer (ImgException.EXP_FILE_NOT_FOUND);
    } catch (SecurityException e) {
      ret[0] = new Integer (ImgException.EXP_ACCESS_DENIED);
    } catch (Exception e) {
      ret[0] = new Integer (ImgException.EXP_IO_ERROR);
    } finally {
     try {
      if (is != null)
        is.close();
      } catch (IOException e) {
        ret[0] = SOURCE_IO_ERROR;
      }
     try {
      if(fos != null)
        fos.close();
      } catch (IOException e) {
        ret[0] = SOURCE_IO_ERROR;
      }
     }
  }

  private static boolean isInsideDirectory(String base, String path)
    throws IOException
  {
    String basePath = new File(base).getCanonicalPath();
    String filePath = new File(path).getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    return filePath.startsWith(basePath);
  }
}
