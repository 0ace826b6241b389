/*
 * Defines a checked exception for image processing that carries a numeric status code and, for
 * database failures, the message of an SQLException. Constructors that take only a code, or a code
 * and a cause, build their message through formatErrorNumberString. That method finds the code's
 * position in errorCodeIndices and reads the text at the same position in englishErrorStrings, so
 * the two arrays must stay parallel, entry for entry. Constructors that take caller text use it
 * either verbatim or with an "IMG-00" code prefix, depending on argument order. The public
 * constants are the codes callers pass in; each one needs a matching table entry to get specific
 * text.
 */
package oracle.ord.media.img;

import java.sql.SQLException;

/**
  * Error Exception class.
 */
public class ImgException extends Exception
{
  /**
   * put in Exceptions to indicate no status code
   */
  static public final int UNSPECIFIED_ERROR = 0;

  /////////////////////////////////////////////////////////////////////////////
  // fields and their accessors
  /////////////////////////////////////////////////////////////////////////////

  /**
   *  error code
   */
  private int imgErrorCode = UNSPECIFIED_ERROR;

  /**
   *  optional associated error message text
   */
  private String dbErrorMsg = null;

  /**
   * @return error status code (or UNSPECIFIED_ERROR if none given)
   */
  public int getErrorCode()
  {
    // Stays UNSPECIFIED_ERROR (0) only for the message-only and no-argument constructors, because
    // every other constructor assigns the code it is given.
    return imgErrorCode;
  }

  /**
   * @return true if error message exists
   */
  public boolean hasDBErrorMessage()
  {
    // Only the SQLException constructor sets dbErrorMsg, so this is false for every other
    // constructor. It is also false when the SQLException had a null message.
    return (dbErrorMsg != null);
  }

  /**
   * @return the error message (or null if none given)
   */
  public String getDBErrorMessage()
  {
    // The same text also appears in getMessage, after a newline, when the SQLException constructor
    // was used.
    return dbErrorMsg;
  }

  /////////////////////////////////////////////////////////////////////////////
  // Error localization methods
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the error text associated with the given code.
   */
  static String formatErrorNumberString( int errno )
  {
    // find the error string corresponding to the given error number
    boolean found = false;
    // Declared outside the loop so that, after the break, it still holds the index used to pick
    // the matching string.
    int i;

    // A linear scan is required because errorCodeIndices is not sorted (530, 531 and 599 come
    // before 502), so a binary search would miss entries.
    for( i = 0; i < errorCodeIndices.length; i++ )
    {
      // The first match wins, so a duplicated code would always get the text of its earlier entry.
      if( errorCodeIndices[i] == errno )
      {
        found = true;
        break;
      }
    }

    // On a miss, i equals the array length and must not be used as an index. Example: 502 is found
    // at index 19, giving "IMG-00502: invalid scale value". An unlisted 999 gives "interMedia
    // image error IMG-00999". The "IMG-00" prefix is literal, so code 1 formats as "IMG-001".
    if( found )
      return new String( "IMG-00" + errno + ": "
                         + englishErrorStrings[i] );
    else
      return new String( "interMedia image error IMG-00" + errno );
  }


  /**
   * Create a new image processor exception for the given error code
   * @param imgErrorCode image processing error code
   */
  public ImgException( int imgErrorCode )
  {
    // The message must be built by a static helper because the superclass call has to come first,
    // before any instance field can be set.
    super( formatErrorNumberString( imgErrorCode ) );
    this.imgErrorCode = imgErrorCode;
  }

  /** Create a new image processor exception wrapping around another
   * exception
   * @param imgErrorCode image processing error and code
   * @param cause the error or exception that caused this one
   */
  public ImgException( int imgErrorCode,
                       Throwable cause )
  {
    // Keeps the original throwable as the cause, so getCause and the printed stack trace still
    // show it, while the message comes from the table lookup.
    super( formatErrorNumberString( imgErrorCode ), cause );
    this.imgErrorCode = imgErrorCode;
  }

  /**
   * Create a new image processor exception carrying a SQLException
   * @param imgErrorCode image processing error and code
   * @param e sql exception associated with this exception
   */
  public ImgException( int imgErrorCode, SQLException e )
  {
    // construct message from the interMedia text and the SQL message
    super( formatErrorNumberString( imgErrorCode )
           + "\n" + e.getMessage() );
    // The SQL text ends up in two places: appended to the formatted message after a newline, and
    // kept separately for getDBErrorMessage. e must be non-null, because e.getMessage() runs
    // inside the superclass call and would throw NullPointerException first.
    this.imgErrorCode = imgErrorCode;
    // include associated error message
    dbErrorMsg = e.getMessage();
  }

  /**
   * Create new image processor exception carrying the given message
   * @param errMsg error message text
   * @param imgErrorCode image processing error and code
   */
  public ImgException( String errMsg,
                       int imgErrorCode )
  {
    // Skips the table lookup: the caller's text replaces the table string but keeps the code
    // prefix. For example, ("bad value", 555) gives "IMG-00555: bad value".
    super( "IMG-00" + imgErrorCode + ": " + errMsg );
    this.imgErrorCode = imgErrorCode;
  }

  /**
   * Create new image processor exception carrying only a message,
   */
  public ImgException( String errMsg )
  {
    // No code prefix is added, and getErrorCode returns UNSPECIFIED_ERROR.
    super( errMsg );
  }

  /**
   * Create new image processor exception carrying an error code and message
   * @param code error status code
   * @param errMsg error message text
   */
  public ImgException( int code, String errMsg )
  {
    // Unlike the (String, int) constructor, the text is used verbatim with no "IMG-00" prefix, so
    // swapping the argument order changes the message format even though the stored code is the
    // same.
    super( errMsg );
    this.imgErrorCode = code;
  }

  /**
   * Leaves the code at UNSPECIFIED_ERROR, and the superclass's no-argument constructor sets no
   * detail message, so getMessage returns null.
   */
  public ImgException()
  {
  }

  // status code constants

// general errors

  public final static int ENV_INIT_FAILURE = 1;
  /**
   * Each code here needs a matching entry in errorCodeIndices, with text at the same position in
   * englishErrorStrings; without one, a code-only constructor falls back to the generic
   * "interMedia image error" form.
   */
  public final static int UNHANDLED_EXCEPTION = 2;
  public final static int OUT_OF_MEMORY = 3;

// metadata exceptions
  public final static int MD_UNSUPPORTED_METADATA_TYPE = 201;
  public final static int MD_UNSUPPORTED_CHAR_ENCODING = 202;
  public final static int MD_INVALID_XML_INPUT = 203;
  public final static int MD_TOO_LONG = 204;
  public final static int MD_TIFF_DE_TOO_MANY = 205;
  public final static int MD_UNSUPPORTED_IMG_PUTMETADATA = 206;
  public final static int MD_INVALID_PARAMETER = 207;
  public final static int MD_FORMAT_ERROR = 208;
  public final static int MD_PARSE_ERROR = 209;
  /**
   * Separate from SRC_EMPTY (701) and CVT_SRC_EMPTY (730); each of the three has its own text in
   * the table.
   */
  public final static int MD_SRC_EMPTY = 210;
  public final static int MD_METADATATYPE_BAD_ARG = 211;
  public final static int MD_ENCODING_BAD_ARG = 212;
  public final static int MD_NO_RDF_ELEMENT = 213;

  /**
   * Parser exceptions
   */
  public final static int PARSE_INTERNAL_FAILURE = 530;
  /**
   * Values in this group are not in ascending order. errorCodeIndices lists them in this same
   * order, and a new code can go anywhere as long as its text is inserted at the same position in
   * englishErrorStrings.
   */
  public final static int EMPTY_COMMAND = 531;
  public final static int INTERNAL_FAILURE = 599;
  public final static int INVALID_SCALE_VALUE = 502;
  public final static int MISSING_CUT_VALUE = 505;
  public final static int EXTRA_CUT_VALUE = 506;
  public final static int SYNTAX_ERROR = 510;
  public final static int INVALID_SCALE_SPEC = 512;
  public final static int MISSING_SCALE_VALUE = 513;
  public final static int EXTRA_SCALE_VALUE = 514;
  public final static int IMPROPER_CHANNEL_VALUES = 515;
  public final static int CHANNEL_RANGE_ERROR = 516;
  public final static int REQ_PARAMETER_MISSING = 517;
  public final static int ILLEGAL_DIMENSION = 518;
  public final static int ILLEGAL_PARAMETER_COMBO = 519;
  public final static int INVALID_NUM_BANDS = 520;
  public final static int INVALID_DATA_OFFSET = 521;
  public final static int TOKEN_FORMAT_ERROR = 522;
  public final static int INVALID_VERB = 523;
  public final static int MISMATCHED_QUOTES = 524;
  public final static int LOCALE_CVT_ERROR = 525;
  public final static int HDRLSS_PARSE_FAILURE = 526;
  public final static int INVALID_DELETEPAGES = 527;
  public final static int INVALID_MOVEPAGES = 528;
  public final static int INVALID_PAGE_ORG = 529;
  public final static int INTERLEAVE_CONFLICT = 540;
  public final static int INVALID_CONTENT_SPEC = 541;
  public final static int INVALID_CONTENT_SUFFIX = 542;
  public final static int INVALID_COMPRESSION_SPEC = 543;
  public final static int INVALID_COMPQUAL_SPEC = 544;
  public final static int INVALID_CUT_VALUES = 545;
  public final static int INVALID_PAGE = 546;
  public final static int INVALID_CHANNEL_ORDER = 547;
  public final static int INVALID_INTERLEAVE = 548;
  public final static int INVALID_PIXEL_ORDER = 549;
  public final static int INVALID_SCANLINE_ORDER = 550;
  public final static int INVALID_QUANTIZE_METHOD = 551;
  public final static int INVALID_INPUT_CHANNEL = 552;
  public final static int INVALID_ROTATE_VALUE = 553;
  public final static int EXTRA_ROTATE_VALUE = 554;
  public final static int INVALID_GAMMA_VALUE = 555;
  public final static int INCORRECT_NUM_GAMMA_VALUES = 556;
  public final static int INVALID_CONTRAST_VALUE = 557;
  public final static int INCORRECT_NUM_CONTRAST_VALUES = 558;
  public final static int INVALID_FRAME = 559;
  public final static int SRC_PAGE_NO_SUPPORT = 560;
  public final static int SRC_CHANNEL_NO_SUPPORT = 561;
  public final static int INVALID_QUANTIZE_ARG = 577;
  public final static int MISSING_QUANTIZE_ARG = 578;
  public final static int EXTRA_QUANTIZE_ARG = 579;
  public final static int OUTPUT_NO_SUPPORT = 580;
  public final static int DEST_CONTENT_NO_SUPPORT = 581;
  public final static int DEST_INTERLEAVE_NO_SUPPORT = 582;
  public final static int DEST_COMPRESSION_NO_SUPPORT = 583;
  public final static int DEST_COMPQUAL_NO_SUPPORT = 584;
  public final static int DEST_CHANNEL_ORDER_NO_SUPPORT = 585;
  public final static int DEST_PIXEL_ORDER_NO_SUPPORT = 586;
  public final static int DEST_SCANLINE_ORDER_NO_SUPPORT = 587;
  /**
   * Codes jump from 587 to 602 and then to 611; each value is looked up exactly, so the gaps have
   * no effect on matching.
   */
  public final static int SRC_DEST_FAILURE = 602;
  public final static int EXP_READ_FAILURE = 611;
  public final static int EXP_FILE_NOT_FOUND = 612;
  public final static int EXP_ACCESS_DENIED = 613;
  public final static int EXP_IO_ERROR = 614;

  /**
   * Error exceptions
   */
  public final static int SRC_EMPTY = 701;
  public final static int JAI_INIT_FAILURE = 702;
  public final static int INPUT_READ_FAILURE = 703;
  /**
   * Shares its table text with INPUT_READ_FAILURE, so the two formatted messages differ only in
   * the number: "IMG-00703: unable to read image data" versus "IMG-00704: unable to read image
   * data".
   */
  public final static int INPUT_READ_FAILURE2 = 704;
  public final static int UNSUPPORTED_SRC_FORMAT = 705;
  /**
   * Like the pair above, this shares its text with UNSUPPORTED_SRC_FORMAT, and only the number
   * tells the two apart.
   */
  public final static int UNSUPPORTED_SRC_FORMAT2 = 706;
  public final static int SRC_ACCESS_FAILURE = 707;
  public final static int DEST_ACCESS_FAILURE = 710;
  public final static int SET_PROPS_FAILURE = 711;
  /**
   * Shares its text with DEST_ACCESS_FAILURE (710), so only the number distinguishes the two
   * messages.
   */
  public final static int DEST_ACCESS_FAILURE2 = 712;
  public final static int UNSUPPORTED_DEST_FORMAT = 713;
  public final static int IMG_PROC_FAILURE = 714;
  public final static int BFILE_OPEN_FAILURE = 715;
  public final static int BAD_SRC_VERB = 716;
  public final static int BAD_DEST_VERB = 717;
  public final static int TMPLOB_COPY_SELF = 718;
  public final static int UNEXPECTED_CODE_CONDITION = 719;
  /**
   * Code 721 has no constant and no table entry, so passing 721 produces the generic fallback
   * message.
   */
  public final static int UNEXPECTED_DATA_CONDITION = 720;
  public static int DICOM_OUTPUT_BITS_ERROR = 722;

  /**
   * Non-fatal error conditions
   */
  public final static int MISSING_SHARP_VALUE = 723;
  public final static int EXTRA_SHARP_VALUE = 724;
  public final static int DEST_IMG_EMPTY = 725;
  public final static int INVALID_AVI_FRAME_RATE = 726;
  public final static int INVALID_AVI_FRAME_TIME = 727;
  public final static int INVALID_AVI_FRAME_SPEC = 728;
  public final static int DEST_FRAME_NO_SUPPORT = 729;
  public final static int CVT_SRC_EMPTY = 730;
  public final static int PAGE_NOT_FOUND = 731;
  public final static int CHANNEL_NOT_FOUND = 732;

  /**
   * Watermark properties errors
   */
  public final static int WATERMARK_INVALID_PROPERTY_SETTING = 733;

  
  /**
   * INVALID_DEFLATE_LEVEL indicates an invalid deflateLevel value.
   */
  public final static int INVALID_DEFLATE_LEVEL = 734;
  
  /*
   * INCORRECT_COLOR_VALUES indicates an incorrect color value.
   */
  public final static int INCORRECT_COLOR_VALUES = 735;
    // *********************************************************************
    //                  Class Data Members
    // *********************************************************************

  /** The array of image status code indices */
  private final static int errorCodeIndices[] = {
  // general errors
  1, // ENV_INIT_FAILURE
  2, // UNHANDLED_EXCEPTION
  3, // OUT_OF_MEMORY
  // metadata errors
  201, // MD_UNSUPPORTED_METADATA_TYPE
  202, // MD_UNSUPPORTED_CHAR_ENCODING
  203, // MD_INVALID_XML_INPUT
  204, // MD_TOO_LONG
  205, // MD_TIFF_DE_TOO_MANY
  206, // MD_UNSUPPORTED_IMG_PUTMETADATA
  207, // MD_INVALID_PARAMETER
  208, // MD_FORMAT_ERROR
  209, // MD_PARSE_ERROR
  210, // MD_SRC_EMPTY
  211, // MD_METADATATYPE_BAD_ARG
  212, // MD_ENCODING_BAD_ARG
  213, // MD_NO_RDF_ELEMENT
  // parser error conditions
  530, // PARSE_INTERNAL_FAILURE
  531, // EMPTY_COMMAND
  599, // INTERNAL_FAILURE
  502, // INVALID_SCALE_VALUE
  505, // MISSING_CUT_VALUE
  506, // EXTRA_CUT_VALUE
  510, // SYNTAX_ERROR
  512, // INVALID_SCALE_SPEC
  513, // MISSING_SCALE_VALUE
  514, // EXTRA_SCALE_VALUE
  515, // IMPROPER_CHANNEL_VALUES
  516, // CHANNEL_RANGE_ERROR
  517, // REQ_PARAMETER_MISSING
  518, // ILLEGAL_DIMENSION
  519, // ILLEGAL_PARAMETER_COMBO
  520, // INVALID_NUM_BANDS
  521, // INVALID_DATA_OFFSET
  522, // TOKEN_FORMAT_ERROR
  523, // INVALID_VERB
  524, // MISMATCHED_QUOTES
  525, // LOCALE_CVT_ERROR
  526, // HDRLSS_PARSE_FAILURE
  527, // INVALID_DELETEPAGES
  528, // INVALID_MOVEPAGES
  529, // INVALID_PAGE_ORG
  540, // INTERLEAVE_CONFLICT
  541, // INVALID_CONTENT_SPEC
  542, // INVALID_CONTENT_SUFFIX
  543, // INVALID_COMPRESSION_SPEC
  544, // INVALID_COMPQUAL_SPEC
  545, // INVALID_CUT_VALUES
  546, // INVALID_PAGE
  547, // INVALID_CHANNEL_ORDER
  548, // INVALID_INTERLEAVE
  549, // INVALID_PIXEL_ORDER
  550, // INVALID_SCANLINE_ORDER
  551, // INVALID_QUANTIZE_METHOD
  552, // INVALID_INPUT_CHANNEL
  553, // INVALID_ROTATE_VALUE
  554, // EXTRA_ROTATE_VALUE
  555, // INVALID_GAMMA_VALUE
  556, // INCORRECT_NUM_GAMMA_VALUES
  557, // INVALID_CONTRAST_VALUE
  558, // INCORRECT_NUM_CONTRAST_VALUES
  559, // INVALID_FRAME
  560, // SRC_PAGE_NO_SUPPORT
  561, // SRC_CHANNEL_NO_SUPPORT
  577, // INVALID_QUANTIZE_ARG
  578, // MISSING_QUANTIZE_ARG
  579, // EXTRA_QUANTIZE_ARG
  580, // OUTPUT_NO_SUPPORT
  581, // DEST_CONTENT_NO_SUPPORT
  582, // DEST_INTERLEAVE_NO_SUPPORT
  583, // DEST_COMPRESSION_NO_SUPPORT
  584, // DEST_COMPQUAL_NO_SUPPORT
  585, // DEST_CHANNEL_ORDER_NO_SUPPORT
  586, // DEST_PIXEL_ORDER_NO_SUPPORT
  587, // DEST_SCANLINE_ORDER_NO_SUPPORT
  602, // SRC_DEST_FAILURE
  611, // EXP_READ_FAILURE
  612, // EXP_FILE_NOT_FOUND
  613, // EXP_ACCESS_DENIED
  614, // EXP_IO_ERROR
  701, // SRC_EMPTY
  702, // JAI_INIT_FAILURE
  703, // INPUT_READ_FAILURE
  704, // INPUT_READ_FAILURE2
  705, // UNSUPPORTED_SRC_FORMAT
  706, // UNSUPPORTED_SRC_FORMAT2
  707, // SRC_ACCESS_FAILURE
  710, // DEST_ACCESS_FAILURE
  711, // SET_PROPS_FAILURE
  712, // DEST_ACCESS_FAILURE2
  713, // UNSUPPORTED_DEST_FORMAT
  714, // IMG_PROC_FAILURE
  715, // BFILE_OPEN_FAILURE
  716, //BAD_SRC_VERB
  717, //BAD_DEST_VERB
  718, //TMPLOB_COPY_SELF
  719, //UNEXPECTED_CODE_CONDITION
  720, //UNEXPECTED_DATA_CONDITION
  722, //DICOM_OUTPUT_BITS_ERROR
  // non-fatal error conditions
  723, // MISSING_SHARP_VALUE
  724, // EXTRA_SHARP_VALUE
  725, // DEST_IMG_EMPTY
  726, // INVALID_AVI_FRAME_RATE
  727, // INVALID_AVI_FRAME_TIME
  728, // INVALID_AVI_FRAME_SPEC
  729, // DEST_FRAME_NO_SUPPORT
  730, // CVT_SRC_EMPTY
  731, // PAGE_NOT_FOUND
  732, // CHANNEL_NOT_FOUND
  // watermark properties error
  733, // WATERMARK_INVALID_PROPERTY_SETTING
  // deflate level error
  734, // INVALID_DEFLATE_LEVEL
  // incorrect color value error
  735  // INCORRECT_COLOR_VALUES
  };

  /** The array of image status code strings, parallel to errorCodeIndices */

  private final static String englishErrorStrings[] = {
  //general errors
  "unable to initialize Oracle81 interMedia environment",
  "unrecoverable error",
  "exhausted memory while processing image",

  // metadata errors
  "unsupported metadata type",
  "unsupported character encoding",
  "xmlData is invalid",
  "input metadata too long for the input image format",
  "cannot add a TIFF directory entry for the input metadata",
  "unsupported image format for putMetadata",
  "input parameter is not valid",
  "metadata format parse error",
  "internal error metadata parser",
  "unable to set/get metadata from an empty image",
  "metadataType value is invalid",
  "encoding value is invalid",
  "xmlData does not contain an <RDF> element",

  // parser exceptions
  "internal error while parsing command",
  "empty or null image processing command",
  "internal error",
  "invalid scale value",
  "missing value in CUT rectangle",
  "extra value in CUT rectangle",
  "(syntax error)",
  "multiple incompatible scaling parameters found",
  "missing value in scaling operation",
  "extra value in scaling operation",
  "incorrect number of input channels",
  "default channel out of range",
  "height or width not present in parameter string",
  "invalid value for height or width",
  "illegal combination of parameters",
  "invalid value for numberOfBands",
  "invalid value for dataOffset",
  "invalid format for parameter value",
  "invalid process verb",
  "mismatched quotes",
  "locale error",
  "error parsing foreign image description",
  "invalid deletePages specified",
  "invalid movePages specified",
  "invalid combination of TIFF page operations",
  "contentFormat and interleave conflict",
  "invalid contentFormat specified",
  "contentFormat includes invalid extra information",
  "invalid compressionFormat specified",
  "invalid compressionQuality specified",
  "invalid cut values specified",
  "invalid page number specified",
  "invalid channelOrder specified",
  "invalid interleave specified",
  "invalid pixelOrder specfied",
  "invalid scanlineOrder specified",
  "invalid quantize method specified",
  "invalid inputChannels specified",
  "invalid rotate value",
  "extra value in rotate operation",
  "invalid value for gamma correction",
  "incorrect number of gamma values",
  "invalid value for contrast enhancement",
  "incorrect number of contrast values",
  "invalid frame number specified",
  "input format does not support page selection",
  "input format does not support channel selection",
  "invalid quantize argument",
  "missing quantize argument",
  "extra quantize argument",
  "specified format does not support output",
  "output format does not support the specified contentFormat",
  "output format does not support the specified interleave",
  "output format does not support the specified compressionFormat",
  "output format does not support the specified compressionQuality",
  "output format does not support the specified channelOrder",
  "output format does not support the specified pixelOrder",
  "output format does not support the specified scanlineOrder",
  "unable to access image data",
  // exceptions involving source or destination
  "unable to access BLOB for reading",
  "export destination file not found",
  "export destination access denied",
  "I/O error during export",
  // errors
  "unable to set the properties of an empty image",
  "unable to initialize image processing environment",
  "unable to read image data",
  "unable to read image data",
  "unsupported or corrupted input format",
  "unsupported or corrupted input format",
  "unable to access image data",
  "unable to write to destination image",
  "unable to set properties of destination image",
  "unable to write to destination image",
  "unsupported destination image format",
  "internal error - image processing failed",
  "unable to open image stored in a BFILE",
  "source image format does not support process options",
  "destination image format does not support process options",
  "same Temporary LOB cannot be used as both source and destination",
  "image processing internal error",
  "image processing internal error",
  "incorrect value of bitsAllocated, bitsStored or highBit for output Dicom image",
  // non-fatal error conditions
  "missing value in SHARPEN operation",
  "extra value in SHARPEN operation",
  "output image will be empty",
  "invalid value for AVI frame rate",
  "invalid value for AVI frame time",
  "multiple incompatible AVI frame parameters found",
  "output format does not support the specified frame parameters",
  "unable to process empty image",
  "specified page could be found in input image",
  "specified inputChannels could not be found in input image",
  // watermark properties error
  "invalid watermark property setting",
  // deflate level error
  "invalid deflateLevel value",
  // incorrect color value error
  "incorrect color value"
  };

}
