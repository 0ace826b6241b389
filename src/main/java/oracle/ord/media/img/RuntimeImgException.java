package oracle.ord.media.img;

import java.sql.SQLException;

/**
 * Represents an error condition in a media operation that is
 * only known at runtime.
 */
public class RuntimeImgException extends RuntimeException {

    public final static int UNSPECIFIED_ERROR = 0;

    // Integral error code of the error message.
    private int imgErrorCode = UNSPECIFIED_ERROR;


    /**
     * If this exception wraps an SQLException, the SQLException embedded inside this exception.
     * <br><b> May be null </b>
     */
    private SQLException embeddedException = null;

    /**
     * Creates a <code>RuntimeImgException</code> with default values.
     */
    public RuntimeImgException() { super(); }

    /**
     * Creates a <code>RuntimeImgException</code> object with the specified
     * message and with default values.
     *
     * @param   errorMessage  The error message to attach to this exception.
     */
    public RuntimeImgException(String errorMessage) { super(errorMessage); }

    /**
     * Creates a <code>RuntimeImgException</code> object with the specified
     * message and specified error code.
     *
     * @param   errorMessage  The error message to attach to this exception.
     * @param   errorCode     The error code integer to attach to this exception.
     */
    public RuntimeImgException(String errorMessage, int errorCode) {
        super("IMG-00" + errorCode + ": " + errorMessage);
        this.imgErrorCode = errorCode;
    }

    /**
     * Creates a <code>RuntimeImgException</code> object with the error code.
     * This constructor puts the appropriate error message in the thrown exception.
     * @param errorCode The error code integer to attach to this exception.
     *
     */
    public RuntimeImgException(int errorCode) {
        super(ImgException.formatErrorNumberString(errorCode));
        this.imgErrorCode = errorCode;
    }

    /**
     * Creates a <code>RuntimeImgException</code> object with the error code
     * This constructor puts the appropriate error message in the thrown exception along with the embedded SQLException
     * @param errorCode The error code integer to attach to this exception.
     * @param embeddedException The SQLException which should be encapsulated with this exception.
     */
    public RuntimeImgException(int errorCode, SQLException embeddedException) {
        super(ImgException.formatErrorNumberString(errorCode) + "\n" + embeddedException.getMessage());
        this.imgErrorCode = errorCode;
        this.embeddedException = embeddedException;
    }


    /**
     * Creates a <code>RuntimeImgException</code> object with the specified
     * message, specified error code, and the cause.
     *
     * @param   errorMessage  The error message to attach to this
     * exception.
     * @param   errorCode      The error code integer to attach to this
     * exception.
     * @param   cause  The chained cause.
     */
    public RuntimeImgException(String errorMessage, int errorCode,
                               Throwable cause) {
        super("IMG-00" + errorCode + ": " + errorMessage, cause);
        this.imgErrorCode = errorCode;
    }

    /**
     * Gets the error code for this exception.
     */
    public int getErrorCode() { return imgErrorCode; }


    ///////////////////
    //
    // Database Exception related methods
    //
    ///////////////////


    /**
     * This method determines if this RuntimeImgException has an embedded
     * DB exception. Clients should always check this prior
     * to retrieving the embedded exception.
     *
     * @return True if this instance of <code>RuntimeImgException</code>
     * 				wraps an <code>SQLException</code>
     */
    public boolean hasDBException()
    {
      if (embeddedException != null)
        return true;
      return false;
    }

    /**
     * This method should be called only if hasDBException() has returned
     * TRUE. Returns the SQLException wrapped by this runtime exception.
     *
     */
    public SQLException getDBException()
    {
      return embeddedException;
    }

  /**
   * Creates an ImgException carrying this object's error code and either
   * the embedded SQLException or this exception.
   */

  public ImgException getImgException()
  {
    // handle the db exception with err code and such
    if(hasDBException())
      return new ImgException(this.imgErrorCode, getDBException());
    else
      return new ImgException(this.imgErrorCode, this);
  }

} // end class RuntimeImgException
