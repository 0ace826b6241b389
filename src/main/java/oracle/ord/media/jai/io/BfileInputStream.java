/*
 * Reads an image held in a database BFILE as a JAI SeekableStream (see LobInputStream). The
 * constructor opens the BFILE and close() closes it.
 */
package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.SQLException;

import oracle.sql.BFILE;

/**
 * Seekable, cached input stream over a BFILE.
 */
public class BfileInputStream extends LobInputStream
{
  private final BFILE bfile;

  public BfileInputStream(BFILE bfile) throws IOException, SQLException
  {
    super(open(bfile), DEFAULT_CACHE_SIZE);
    this.bfile = bfile;
  }

  private static long open(BFILE bfile) throws SQLException
  {
    bfile.openFile();
    return bfile.length();
  }

  /** @return the BFILE this stream reads. */
  public BFILE getBFILE() { return bfile; }

  byte[] getBytes(long lobPos, int len) throws SQLException { return bfile.getBytes(lobPos, len); }

  void closeLob() throws SQLException { bfile.closeFile(); }
}
