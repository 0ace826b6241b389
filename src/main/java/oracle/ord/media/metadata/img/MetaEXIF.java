/*
 * Turns the EXIF metadata held in a TIFF directory structure into an XML document. getMetadata
 * reads the top-level TIFF directory, follows the pointer fields it holds to the EXIF and GPS
 * sub-directories, and follows the EXIF directory's pointer to the interoperability sub-directory.
 * For each directory a getXxxMetadata loop looks every field up in a static tag-name map and
 * rejects unknown and repeated tags. It hands each remaining field to a makeXxxElement method that
 * validates the value and renders it as text or as named choices. A field rejected with
 * ExifException is only logged, so it does not stop the others. The directories, the version
 * number and the seen-tag set live in instance fields, which one call to getMetadata fills in
 * order.
 */
package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.jai.codec.TIFFDirectory;
import oracle.ord.media.jai.codec.TIFFField;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.Utils;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

// This class is used to extract exif metadata from JPEG files.

public class MetaEXIF implements MetaHandler
{
  private int                      m_imgFormat     = 0;
  /**
   * Stream that every directory is read from; kept so each sub-directory can be built from the
   * same stream at the offset its pointer field gives.
   */
  private SeekableStream           m_instr         = null;
  /**
   * Top-level directory, set by getMetadata before any parsing; besides supplying the TIFF fields
   * and the sub-IFD pointers, its byte order decides how getUserComment decodes UNICODE text.
   */
  private TIFFDirectory            m_ifdTiff       = null;
  /**
   * Sub-directories built by getMetadata from pointer offsets; each stays null until its pointer
   * is found, and the matching getXxxMetadata method must only run after it is set.
   */
  private TIFFDirectory            m_ifdExif       = null;
  private TIFFDirectory            m_ifdGps        = null;
  /**
   * Built from the INTEROPERABILITY_TAG offset, which is read from the EXIF directory rather than
   * the TIFF one.
   */
  private TIFFDirectory            m_ifdInterop    = null;

  /**
   * Sink for every rejected field and every failed sub-directory; such rejections are reported
   * here instead of reaching the caller.
   */
  private static DebugPrinter      debugPrinter    =
                                         new DebugPrinter(DebugPrinter.DEBUG);

  /**
   * Pointer tags: the value of each is the offset of a sub-directory, read with getAsLong(0) in
   * getMetadata.
   */
  private static int               EXIF_TAG         = 34665;
  private static int               GPS_TAG          = 34853;
  private static int               INTEROPERABILITY_TAG= 40965;
  /**
   * Parsed ExifVersion, e.g. bytes "0220" give 220. It is set only when makeExifElement handles
   * tag 36864 and read when it renders Flash, so its value depends on which of the two fields the
   * EXIF loop reaches first. On a fresh instance it is 0, which makes Flash show only the Fired
   * sub-element.
   */
  private int                      m_exifVersion   =0;
  /**
   * Version thresholds for Flash: at 210 or above the Return bits are shown, at 220 or above the
   * Mode, Function and RedEyeReduction bits too.
   */
  private static int               EXIF_V21        = 210;
  private static int               EXIF_V22        = 220;
  private static int               EXIF_V221       = 221;
  /**
   * Tags already rendered in the directory being walked; each getXxxMetadata method replaces it
   * with a fresh set, so duplicates are detected only within one directory and the first
   * occurrence wins.
   */
  private HashSet<Integer>         m_mapSeen       = null;


  /**
   * Tag-number to element-name maps, one per directory. A tag missing from its directory's map is
   * logged and skipped, so these maps decide which fields can reach the makeXxxElement methods;
   * the name also becomes the XML element name.
   */
  private static HashMap<Integer,String> m_mapTiff =
                                     new HashMap<Integer,String>(44);
  private static HashMap<Integer,String> m_mapExif =
                                     new HashMap<Integer,String>(76);
  private static HashMap<Integer,String> m_mapGps =
                                     new HashMap<Integer,String>(42);
  private static HashMap<Integer,String> m_mapInterop =
                                     new HashMap<Integer,String>(2);
  /**
   * Enumerated tags to their value names, indexed directly by the field value; a value past the
   * end of an array throws ArrayIndexOutOfBoundsException, which makeExifElement turns into a
   * rejected field.
   */
  private static HashMap<Integer,String[]> m_mapValues =
                                    new HashMap<Integer,String[]>(18);


  private static final int         SECONDS_PER_DAY   = 60 * 60 * 24;
  /* Date format for EXIF values is "YYYY:MM:DD HH:MM:SS" */
  private static final String      EXIF_DATE_FORMAT   = "yyyy:MM:dd HH:mm:ss";
  /* Date format for EXIF GPS values is "YYYY:MM:DD" */
  private static final String      EXIF_GPS_DATE_FORMAT   = "yyyy:MM:dd";
  /* Time format for EXIF GPS values is "YYYY:MM:DD HH:MM:SS.mmm" */
  private static final String      EXIF_GPS_TIME_FORMAT   =
                                         "yyyy:MM:dd HH:mm:ss.SSS";

  /**
   * Replacement character passed to Utils.cleanAndTrim for every free-text value.
   */
  private static final char        EXIF_REPLACEMENT_CHAR = ' ';

  /**
   * Fills the lookup maps once at class load; the instance methods only read them.
   */
  static
  {
    /*
     * EXIF physical tag identifiers, including the grouping
     * 256 => ImageWidth
     * Note that these ifd namings are not part of the official
     * TIFF/EXIF specification such as ExifIfd, GpsIfd etc.
     *
     * Note:
     * the SubIfd tag:
     *    0x8769,  "ExifIfd",         TIFF_LONG,     1),
     *    0x8825,  "GpsIfd",          TIFF_LONG,     1),
     *    0xa005,  "InteropIfd",      TIFF_LONG,     1),
     * appear in the TIFF IFD Entries list, not as separate
     * TIFF Chunk type of IFDs. But we treats them as Ifds for simpler metadata parsing and mapping.
     * Each entry points to an offset location and the data type points to a IFD.
     */
    // TIFF tags
    m_mapTiff.put(256, "ImageWidth");
    m_mapTiff.put(257, "ImageLength");
    m_mapTiff.put(258, "BitsPerSample");
    m_mapTiff.put(259, "Compression");
    m_mapTiff.put(262, "PhotometricInterpretation");
    m_mapTiff.put(274, "Orientation");
    m_mapTiff.put(277, "SamplesPerPixel");
    m_mapTiff.put(284, "PlanarConfiguration");
    m_mapTiff.put(530, "YCbCrSubSampling");
    m_mapTiff.put(531, "YCbCrPositioning");
    m_mapTiff.put(282, "XResolution");
    m_mapTiff.put(283, "YResolution");
    m_mapTiff.put(296, "ResolutionUnit");
    m_mapTiff.put(273, "StripOffsets");
    m_mapTiff.put(278, "RowsPerStrip");
    m_mapTiff.put(279, "StripByteCounts");
    m_mapTiff.put(513, "JPEGInterchangeFormat");
    m_mapTiff.put(514, "JPEGInterchangeFormatLength");
    m_mapTiff.put(301, "TransferFunction");
    m_mapTiff.put(318, "WhitePoint");
    m_mapTiff.put(319, "PrimaryChromaticities");
    m_mapTiff.put(529, "YCbCrCoefficients");
    m_mapTiff.put(532, "ReferenceBlackWhite");
    m_mapTiff.put(306, "DateTime");
    m_mapTiff.put(270, "ImageDescription");
    m_mapTiff.put(271, "Make");
    m_mapTiff.put(272, "Model");
    m_mapTiff.put(305, "Software");
    m_mapTiff.put(315, "Artist");
    m_mapTiff.put(33432, "Copyright");
    // These three entries name the sub-directory pointers. makeTiffElement has no case for them,
    // so in the TiffIfd element they are logged as not implemented and their contents appear only
    // through the sub-directory elements; the same happens to other mapped tags without a case,
    // such as StripOffsets.
    m_mapTiff.put(34665, "ExifIfd");
    m_mapTiff.put(34853, "GpsIfd");
    m_mapTiff.put(40965, "InteroperabilityIfd");

    // EXIF tags
    m_mapExif.put(36864,   "ExifVersion");
    m_mapExif.put(40960,   "FlashpixVersion");
    m_mapExif.put(40961,   "ColorSpace");
    m_mapExif.put(37121,   "ComponentsConfiguration");
    m_mapExif.put(37122,   "CompressedBitsPerPixel");
    m_mapExif.put(40962,   "PixelXDimension");
    m_mapExif.put(40963,   "PixelYDimension");
    m_mapExif.put(37500,   "MakerNote");
    m_mapExif.put(37510,   "UserComment");
    m_mapExif.put(40964,   "RelatedSoundFile");
    m_mapExif.put(36867,   "DateTimeOriginal");
    m_mapExif.put(36868,   "DateTimeDigitized");
    m_mapExif.put(37520,   "SubSecTime");
    m_mapExif.put(37521,   "SubSecTimeOriginal");
    m_mapExif.put(37522,   "SubSecTimeDigitized");
    m_mapExif.put(33434,   "ExposureTime");
    m_mapExif.put(33437,   "FNumber");
    m_mapExif.put(34850,   "ExposureProgram");
    m_mapExif.put(34852,   "SpectralSensitivity");
    m_mapExif.put(34855,   "ISOSpeedRatings");
    m_mapExif.put(34856,   "OECF");
    m_mapExif.put(37377,   "ShutterSpeedValue");
    m_mapExif.put(37378,   "ApertureValue");
    m_mapExif.put(37379,   "BrightnessValue");
    m_mapExif.put(37380,   "ExposureBiasValue");
    m_mapExif.put(37381,   "MaxApertureValue");
    m_mapExif.put(37382,   "SubjectDistance");
    m_mapExif.put(37383,   "MeteringMode");
    m_mapExif.put(37384,   "LightSource");
    m_mapExif.put(37385,   "Flash");
    m_mapExif.put(37386,   "FocalLength");
    m_mapExif.put(41483,   "FlashEnergy");
    m_mapExif.put(41484,   "SpatialFrequencyResponse");
    m_mapExif.put(41486,   "FocalPlaneXResolution");
    m_mapExif.put(41487,   "FocalPlaneYResolution");
    m_mapExif.put(41488,   "FocalPlaneResolutionUnit");
    m_mapExif.put(41492,   "SubjectLocation");
    m_mapExif.put(41493,   "ExposureIndex");
    m_mapExif.put(41495,   "SensingMethod");
    m_mapExif.put(41728,   "FileSource");
    m_mapExif.put(41729,   "SceneType");
    m_mapExif.put(41730,   "CFAPattern");
    m_mapExif.put(37396,   "SubjectArea");
    m_mapExif.put(41985,   "CustomRendered");
    m_mapExif.put(41986,   "ExposureMode");
    m_mapExif.put(41987,   "WhiteBalance");
    m_mapExif.put(41988,   "DigitalZoomRatio");
    m_mapExif.put(41989,   "FocalLengthIn35mmFilm");
    m_mapExif.put(41990,   "SceneCaptureType");
    m_mapExif.put(41991,   "GainControl");
    m_mapExif.put(41992,   "Contrast");
    m_mapExif.put(41993,   "Saturation");
    m_mapExif.put(41994,   "Sharpness");
    m_mapExif.put(41995,   "DeviceSettingDescription");
    m_mapExif.put(41996,   "SubjectDistanceRange");
    m_mapExif.put(42016,   "ImageUniqueID");
    m_mapExif.put(42240, "Gamma");

     // GPS tags (a sub-IFD)
    m_mapGps.put(0,  "GPSVersionID");
    m_mapGps.put(1,  "GPSLatitudeRef");
    m_mapGps.put(2,  "GPSLatitude");
    m_mapGps.put(3,  "GPSLongitudeRef");
    m_mapGps.put(4,  "GPSLongitude");
    m_mapGps.put(5,  "GPSAltitudeRef");
    m_mapGps.put(6,  "GPSAltitude");
    m_mapGps.put(7,  "GPSTimeStamp");
    m_mapGps.put(8,  "GPSSatellites");
    m_mapGps.put(9,  "GPSStatus");
    m_mapGps.put(10,  "GPSMeasureMode");
    m_mapGps.put(11,  "GPSDOP");
    m_mapGps.put(12,  "GPSSpeedRef");
    m_mapGps.put(13,  "GPSSpeed");
    m_mapGps.put(14,  "GPSTrackRef");
    m_mapGps.put(15,  "GPSTrack");
    m_mapGps.put(16,  "GPSImgDirectionRef");
    m_mapGps.put(17,  "GPSImgDirection");
    m_mapGps.put(18,  "GPSMapDatum");
    m_mapGps.put(19,  "GPSDestLatitudeRef");
    m_mapGps.put(20,  "GPSDestLatitude");
    m_mapGps.put(21,  "GPSDestLongitudeRef");
    m_mapGps.put(22,  "GPSDestLongitude");
    m_mapGps.put(23,  "GPSDestBearingRef");
    m_mapGps.put(24,  "GPSDestBearing");
    m_mapGps.put(25,  "GPSDestDistanceRef");
    m_mapGps.put(26,  "GPSDestDistance");
    m_mapGps.put(27,  "GPSProcessingMethod");
    m_mapGps.put(28,  "GPSAreaInformation");
    m_mapGps.put(29,  "GPSDateStamp");
    m_mapGps.put(30,  "GPSDifferential");

    // InteroperabilityIfd
    m_mapInterop.put(0x0001,  "InteroperabilityIndex");

    /*
     * Value names of enumerated tags, indexed by the tag value.
     * THERE MUST BE A VALUE AT INDEX 0!!!
     */
    m_mapValues.put(34850, new String[] // "ExposureProgram", TIFF_SHORT,  1),
        {
          "Not defined",
          "Manual",
          "Normal program",
          "Aperture priority",
          "Shutter priority",
          "Creative program",
          "Action program",
          "Portrait mode",
          "Landscape mode"
        });

    // MeteringMode value 255 is handled before this array is indexed, so only values 0 to 6 come
    // from here.
    m_mapValues.put(37383, new String[] //"MeteringMode",            TIFF_SHORT,  1)
        {
          "unknown",                  // 0
          "Average",
          "Center Weighted Average",
          "Spot",
          "MultiSpot",
          "Pattern",
          "Partial"                   // 6
        });

    m_mapValues.put(41728, new String[] //"fileSource",  TIFF_UNDEFINED
        {
          "others", // 0
          "scanner of transparent type",
          "scanner of reflex type",
          "DSC"
        });
    m_mapValues.put(41985, new String[]  //"CustomRendered",      TIFF_SHORT,  1)
        {
          "Normal process",           // 0
          "Custom process"
        });
    m_mapValues.put(41986, new String[] //  "ExposureMode",          TIFF_SHORT,  1),
        {
          "Auto exposure",            // 0
          "Manual exposure",
          "Auto bracket",
        });
    m_mapValues.put(41987, new String[] //  "WhiteBalance",          TIFF_SHORT,  1),
        {
          "Auto",                     // 0
          "Manual",
        });
    m_mapValues.put(41990, new String[] //  "SceneCaptureType",      TIFF_SHORT,  1),
        {
          "Standard",                 // 0
          "Landscape",
          "Portrait",
          "Night scene"               // 3
        });
    m_mapValues.put(41991, new String[] //  "GainControl",          TIFF_SHORT,  1)
        {
          "None", // 0
          "Low gain up",
          "High gain up",
          "Low gain down",
          "High gain down" // 4
        });
    m_mapValues.put(41992, new String[] //"Contrast",     TIFF_SHORT,  1)
        {
          "Normal",                   // 0
          "Soft",
          "Hard"                      // 2
        });
    m_mapValues.put(41993, new String[] //"Saturation",     TIFF_SHORT,  1)
        {
          "Normal",                   // 0
          "Low saturation",
          "High saturation"           // 2
        });
    m_mapValues.put(41994, new String[] //"Sharpness",     TIFF_SHORT,  1)
        {
          "Normal",                   // 0
          "Soft",
          "Hard"                      // 2
        });
    m_mapValues.put(41996, new String[] //   "SubjectDistanceRange",  TIFF_SHORT,  1)
        {
          "unknown",                  // 0
          "Macro",
          "Close view",
          "Distant view",             // 3
        });
    // Shared by the Flash sub-elements, which pick by offset: indices 0 and 1 serve the single
    // bits, 2 to 5 the two Return bits plus 2, and 6 to 9 the two Mode bits plus 6.
    m_mapValues.put(37385, new String[] //"Flash",                   TIFF_SHORT,  1)
        {
          "No",                       // 0
          "Yes",
          "No strobe return function",// 2,
          "INVALID",                  // 3,
          "Strobe return not detected",// 4
          "Strobe return detected",   // 5
          "unknown",                  // 6
          "Compulsory firing",        // 7
          "Compulsory suppression",   // 8
          "Auto"                      // 9
        });

  }

  /**
   * Signals a field that cannot be rendered; the directory loops catch it, log it and move on to
   * the next field.
   */
  @SuppressWarnings("serial")
  private class ExifException extends Exception
  {
    ExifException()
    {
      super();
    }
    ExifException(String msg)
    {
      super(msg);
    }
    /**
     * The message is "tag : name : detail", e.g. "259 : Compression : java.lang.Exception: Null
     * Value" for an unsupported compression code.
     */
    ExifException(int tag, String tagname, String msg)
    {
      super(tag + " : "+ tagname + " : " + msg);
    }
  }

  /**
   * Divides numerator Rational[0] by denominator Rational[1] in double before narrowing, e.g. {1,
   * 250} gives 0.004; a zero denominator throws ArithmeticException, which the makeXxxElement
   * catch blocks turn into a rejected field.
   */
  private float rational2Float(long Rational[])
  {
    if (0 == Rational[1]) throw new ArithmeticException("Divide by zero");
    return (float) ((double)Rational[0] /Rational[1]);
  }
  /**
   * Signed variant; the division runs in float, e.g. {-1, 3} gives -0.33333334, and a zero
   * denominator throws as above.
   */
  private float srational2Float(int sRational[])
  {
    if (0 == sRational[1]) throw new ArithmeticException("Divide by zero");
    return (float)sRational[0] / sRational[1];
  }

  /**
   * Renders the single interoperability field: only InteroperabilityIndex is handled, and its
   * string must be exactly R98, THM or R03, otherwise ExifException carries the unexpected value.
   * Unlike the other makeXxxElement methods it has no try block, so an exception other than
   * ExifException raised while reading the field is not converted.
   */
  private Element makeInteropElement(XMLDocument doc, TIFFField tiffField,
                                     int tag, String tagStr) throws ExifException
  {
    Element el= null;
    String val = null;

    switch (tag)
    {
      case 1: // InteroperabilityIndex
         val = tiffField.getAsString(0);
         // compareTo returning 0 means an exact, case-sensitive match; any extra character fails
         // it.
         if (   0 != val.compareTo("R98") // interoperability rules for ExifR98
             && 0 != val.compareTo("THM") //  thumbnail file
             && 0 != val.compareTo("R03"))// interoperability rules for DCF
         {
           throw new ExifException(tag, tagStr, "Unexpected value: " + val);
         }
      break;
      default:
        throw new ExifException(tag, tagStr, "Not implemented");
    }
    if (null != val)
    {
      el = doc.createElement(tagStr);
      el.setAttribute("tag", Integer.toString(tag));
      el.appendChild(doc.createTextNode(val));
    }
    else
    {
      throw new ExifException(tag, tagStr, "Null Value");
    }
    return el;

  }
  /**
   * Validates one GPS field and renders it as text: reference letters become phrases,
   * degree-minute-second triples become decimal degrees, and the timestamp becomes a time of day.
   * Every failure, including a null result, is thrown as a plain Exception inside the try and
   * rethrown as ExifException carrying the tag and name, so the caller drops only this field.
   */
  private Element makeGpsElement(XMLDocument doc, TIFFField tiffField,
                                 int tag, String tagStr) throws ExifException
  {
    Element el= null;
    float val = 0.0F;
    int ii;
    byte bb[];
    long rational[] = null;
    String str = null;
    int pos=0;
    int intVal = 0;

    String ref = null;
    try
    {
      switch (tag)
      {
        case 0: //   GPSVersionID TIFF_BYTE,     4 )  // mandatory
          // Each version byte is appended as its decimal string with no separator, e.g. bytes {2,
          // 2, 0, 0} give "2200"; an empty array leaves str null and the field is rejected.
          bb = tiffField.getAsBytes();
          for (ii = 0; ii < bb.length; ii++)
          {
            if (0 == ii)
            {
              str = Byte.toString(bb[ii]);
            }
            else
            {
              str += Byte.toString(bb[ii]);
            }
          }
        break;
        case 1: // GPSLatitudeRef TIFF_ASCII,    2 )  // mandatory
        // Tag 19, the destination latitude reference, accepts the same letters and yields the same
        // phrases.
        case 19:

          ref = tiffField.getAsString(0);
          if (0 == ref.compareTo("N"))
          {
              str = "North latitude";
          }
          else if (0 == ref.compareTo("S"))
          {
              str = "South latitude";
          }
          else
          {
            throw new Exception("Illegal value");
          }
        break;

        case 2: // GPSLatitude     TIFF_RATIONAL, 3 )  // mandatory
        case 20:
          // A count other than three leaves str null, which the null check after the switch turns
          // into a rejected field.
          if (3 != tiffField.getCount())
          {
            // unexpected count, no value
          }
          else
          {
            rational = tiffField.getAsRational(0);
            // Degrees plus minutes/60 plus seconds/3600: 40/1, 26/1, 46/1 gives 40 + 0.4333 +
            // 0.0128, about 40.4461.
            val = rational2Float(rational);

            rational = tiffField.getAsRational(1);
            val += (rational2Float(rational) / 60);

            rational = tiffField.getAsRational(2);
            val += (rational2Float(rational) / 3600);

            // Latitude stays unsigned here; the hemisphere comes from the separate reference tag,
            // so the value must lie in 0 to 90.
            if ((0 > val) || (90 < val))
            {
              throw new Exception("Illegal value");
            }

            str = Float.toString(val);
          }
        break;

        case 3: // GPSLongitudeRef TIFF_ASCII,    2 )  // mandatory
        case 21:  // GPSLongitudeRef TIFF_ASCII,    2 )  // mandatory

          ref = tiffField.getAsString(0);
          if (0 == ref.compareTo("E"))
          {
              str = "East longitude";
          }
          else if (0 == ref.compareTo("W"))
          {
              str = "West longitude";
          }
          else
          {
            throw new Exception("Illegal value");
          }
        break;

        case 4: // GPSLongitude    TIFF_RATIONAL, 3 )  // mandatory
        case 22:
          if (3 != tiffField.getCount())
          {
            // unexpected count, no value
          }
          else
          {
            rational = tiffField.getAsRational(0);
            val = rational2Float(rational);

            rational = tiffField.getAsRational(1);
            val += (rational2Float(rational) / 60);

            rational = tiffField.getAsRational(2);
            val += (rational2Float(rational) / 3600);

            // Same conversion as latitude, but the bound is 0 to 180.
            if ((0 > val) || (180 < val))
            {
              throw new Exception("Illegal value");
            }

            str = Float.toString(val);
          }
        break;

        case 5: // GPSAltitudeRef  TIFF_BYTE,     1 )
          // Only 0 and 1 produce text; any other value leaves str null and the field is rejected.
          intVal = tiffField.getAsInt(0);
          if (0 == intVal)
          {
            str = "Sea level";
          }
          else if (1 == intVal)
          {
            str = "Sea level reference";
          }
        break;

        case 6: // GPSAltitude     TIFF_RATIONAL, 1 )
        case 11: // GPSDOP         TIFF_RATIONAL, 1 )
        case 13:
        case 26:

          // Altitude, DOP, speed and destination distance are single rationals printed as floats,
          // e.g. 1500/10 gives "150.0".
          rational = tiffField.getAsRational(0);
          val = rational2Float(rational);
          str = Float.toString(val);
        break;

        case 7: // GPSTimeStamp    TIFF_RATIONAL, 3 )  // mandatory
           if (3 != tiffField.getCount())
           {
             // unexpected count, no value
           }
           else
           {
             rational = tiffField.getAsRational(0);
             // Hours, minutes and seconds are summed into seconds of the day: 14/1, 30/1,
             // 15500/1000 gives 50400 + 1800 + 15.5 = 52215.5.
             val = rational2Float(rational) * (60 * 60);

             rational = tiffField.getAsRational(1);
             val += (rational2Float(rational) * 60);

             rational = tiffField.getAsRational(2);
             val += rational2Float(rational);

             // Only values above 86400 are rejected, so exactly 24:00:00 passes and is formatted
             // through the calendar below.
             if (val > (60 * 60 * 24))
             {
                 throw new Exception("Illegal value");
             }

             // convert seconds into hours and minutes etc.
             int msTime = (int)(val*1000);   // convert to milliseconds
             // Splitting 52215500 ms: 14 hours leaves 1815500, 30 minutes leaves 15500, giving 15
             // seconds and 500 ms.
             int hours = msTime / (60*60*1000);
             msTime -= (hours * (60*60*1000));

             int mins = msTime / (60*1000);
             msTime -= (mins * (60*1000));

             int sec = msTime / 1000;
             int msecs = msTime - (sec * 1000);

             // The calendar keeps today's date; only the time fields are set, and the date part is
             // cut off after formatting.
             Calendar cal = Calendar.getInstance();
             cal.set (Calendar.HOUR_OF_DAY, hours);
             cal.set (Calendar.MINUTE, mins);
             cal.set (Calendar.SECOND, sec);
             cal.set (Calendar.MILLISECOND, msecs);

             Date dt = cal.getTime();          // get Date from calendar

             SimpleDateFormat sdf = new SimpleDateFormat(EXIF_GPS_TIME_FORMAT);
             str = sdf.format(dt);                    // format date on calendar
             // Characters 0 to 10 of "yyyy:MM:dd HH:mm:ss.SSS" are the date and the space, so
             // substring(11) leaves e.g. "14:30:15.500".
             str = str.substring(11);    // drop the date, retain the time
           }
        break;

        case 27: // GPSProcessingMethod UNDEFINED variable
        case 28: // GPSAreaInformation   UNDEFINED variable

          // GPSProcessingMethod and GPSAreaInformation use the same 8-byte character-code header
          // as UserComment.
          str = getUserComment(tiffField);
        break;

        case 29: // GPSDateStamp    TIFF_ASCII, 11 )
           str = tiffField.getAsString(0);

           // validate the date strictly
           SimpleDateFormat sdf = new SimpleDateFormat(EXIF_GPS_DATE_FORMAT);
           sdf.setLenient(false);
           // A strict parse throws ParseException for impossible dates such as month 13, rejecting
           // the field; the parsed Date is discarded and the original text is kept.
           sdf.parse(str);
           // Colons become dashes, so yyyy:MM:dd becomes yyyy-MM-dd.
           str = str.replace(':', '-');
        break;

        case 30: // GPSDifferential TIFF_SHORT,  1 )
          // Only 0 and 1 are legal; anything else is thrown as illegal.
          intVal = tiffField.getAsInt(0);
          if (0 == intVal)
          {
            str = "Measurement without differential correction";
          }
          else if (1 == intVal)
          {
            str = "Differential correction applied";
          }
          else
          {
            throw new Exception("Illegal value");
          }
        break;

        case 8: // GPSSatellites   TIFF_ASCII,      )
        case 18: // GPSMapDatum     TIFF_ASCII,      )

          // Every string of the field is joined with single spaces before cleaning; if nothing
          // remains after cleanAndTrim the field is rejected.
          String strings[] = tiffField.getAsStrings();
          StringBuilder strBuild = new StringBuilder();
          for (pos = 0; pos < strings.length; pos++)
          {
            strBuild.append(strings[pos]);
            if (pos+1 < strings.length)
            {
                strBuild.append(" ");
            }
          }
          str = strBuild.toString();
          str = Utils.cleanAndTrim(str, EXIF_REPLACEMENT_CHAR);
          if (0 == str.length()){str = null;}
        break;

        case 9: // GPSStatus       TIFF_ASCII,   ASCII range couldbe MAx of 256
           // The status letter is compared exactly: A and V are the only values accepted.
           str = tiffField.getAsString(0);

           if (0 == str.compareTo("A"))
           {
            str = "Measurement in progress";
           }
           else if (0 == str.compareTo("V"))
           {
             str = "Measurement interoperability";
           }
           else
           {
             throw new Exception("Illegal value");
           }

        break;

        case 10: // GPSMeasureMode  TIFF_ASCII,   ASCII range couldbe MAx of 256
           // Only the digits 2 and 3 are accepted as measure mode.
           str = tiffField.getAsString(0);

           if (0 == str.compareTo("2"))
           {
            str = "2-dimensional measurement";
           }
           else if (0 == str.compareTo("3"))
           {
             str = "3-dimensional measurement";
           }
           else
           {
             throw new Exception("Illegal value");
           }

        break;

        case 12: // GPSSpeedRef     TIFF_ASCII,      )
           // K, M and N map to speed units here; the same letters under tag 25 map to distance
           // units instead.
           str = tiffField.getAsString(0);

           if (0 == str.compareTo("K"))
           {
             str = "Kilometers per hour";
           }
           else if (0 == str.compareTo("M"))
           {
             str = "Miles per hour";
           }
           else if (0 == str.compareTo("N"))
           {
             str = "Knots";
           }
           else
           {
             throw new Exception("Illegal value");
           }

        break;

        case 14: // GPSTrackRef     TIFF_ASCII,      )
        case 16: // GPSImgDirectionRef TIFF_ASCII,      )
        case 23: // GPSDestBearingRef  TIFF_ASCII,    2 )  // mandatory

           // Track, image direction and destination bearing references share this check: T for
           // true, M for magnetic.
           str = tiffField.getAsString(0);

           if (0 == str.compareTo("T"))
           {
             str = "True direction";
           }
           else if (0 == str.compareTo("M"))
           {
             str = "Magnetic direction";
           }
           else
           {
             throw new Exception("Illegal value");
           }
        break;

        case 25: // GPSDestDistanceRef  TIFF_ASCII,      )

           str = tiffField.getAsString(0);

           if (0 == str.compareTo("K"))
           {
             str = "Kilometers";
           }
           else if (0 == str.compareTo("M"))
           {
             str = "Miles";
           }
           else if (0 == str.compareTo("N"))
           {
             str = "Knots";
           }
           else
           {
             throw new Exception("Illegal value");
           }
        break;

        case 15: // GPSTrack        TIFF_RATIONAL, 1 )
        case 17: // GPSImgDirection TIFF_RATIONAL, 1 )
        case 24: // GPSDestBearing  TIFF_RATIONAL, 1 )  // mandatory

           // Directions are single rationals in degrees and must fall in the half-open range from
           // 0 up to but excluding 360, so 360/1 is rejected.
           rational = tiffField.getAsRational(0);

           val = rational2Float(rational);
           if ((0 > val) || (360 <= val))
           {
               throw new Exception("Illegal value");
           }

           str = Float.toString(val);
        break;
        default:
          throw new Exception("not implemented");
      }

      // Every case that leaves str null, such as a wrong count or an unmapped code, ends here as a
      // rejected field.
      if (null != str)
      {
        el = doc.createElement(tagStr);
        el.setAttribute("tag", Integer.toString(tag));
        el.appendChild(doc.createTextNode(str));
      }
      else
      {
        throw new Exception("Null Value");
      }

    }
    catch (Exception e)
    {
      // Wraps any failure, including ParseException, ArithmeticException and index errors, with
      // tag and name for the caller's log.
      throw new ExifException(tag, tagStr, e.toString());
    }

    return el;
  }

  /**
   * Extracts the value of a TIFFField of the TIFF IFD, checks it against
   * the EXIF specs for the tag and packages it into an XML fragment
   *
   * @param doc XMLDocument.
   * @param tiffField TIFFField.
   * @param tag int identifier
   * @param tagStr tag name
   *
   * @return Element for XMLDocument
   *
   * @throws ExifException
   */
  private Element makeTiffElement(XMLDocument doc, TIFFField tiffField,
                           int tag, String tagStr) throws ExifException
  {


    Element el= null;
    String val = null;
    int ii;
    float fval;
    long Rational[];
    int pos=0;

    try
    {
      // Each case sets val or leaves it null; cases that recognise only some codes, such as
      // Compression 1 and 6, leave val null for the others, and the check after the switch rejects
      // them.
      switch (tag)
      {
        case 256: // ImageWidth            TIFF_SHORT
        case 257: //ImageLength            TIFF_SHORT

          val = Long.toString(tiffField.getAsLong(0));
        break;

        // Exactly the first three sample values are joined with commas, e.g. "8,8,8", whatever
        // SamplesPerPixel says.
        case 258: //BitsPerSample         TIFF_SHORT

          // Length is equal to SamplesPerPixel
          val = Integer.toString(tiffField.getAsInt(0)) + ","
                + Integer.toString(tiffField.getAsInt(1)) + ","
                + Integer.toString(tiffField.getAsInt(2));
        break;

        case 259: //  Compression           TIFF_SHORT,

          ii = tiffField.getAsInt(0);
          if (1 == ii)
          {
            val = "uncompressed";
          }
          else if (6 == ii)
          {
            val = "JPEG";
          }

        break;

        case 262: //  PhotometricInterpretation TIFF_SHORT,
          ii = tiffField.getAsInt(0);
          if (2 == ii)
          {
            val = "RGB";
          }
          else if (6 == ii)
          {
            val = "YCbCr";
          }
        break;

        case 274: //Orientation           TIFF_SHORT
        {
          // Indexed by the field value; index 0 is a filler so codes 1 to 8 map directly, e.g. 6
          // gives "right top".
          final String ori[] =
/* 0  */{"badvalue","top left","top right","bottom right",
/* 4   */ "bottom left", "left top", "right top", "right bottom","left bottom"};
           ii = tiffField.getAsInt(0);
           // Values outside 1 to 8 leave val null and reject the field.
           if (0 < ii && 9 > ii)
           {
             val = ori[ii];
           }
        }
        break;

        case 277: //SamplesPerPixel       TIFF_SHORT,

          val = Integer.toString(tiffField.getAsInt(0));
        break;

        case 284: // PlanarConfiguration  TIFF_SHORT,
          ii = tiffField.getAsInt(0);
          if (1 == ii)
          {
            val = "chunky";
          }
          else if (2 == ii)
          {
            val = "planar";
          }
        break;

        case 530: // YCbCrSubSampling TIFF_SHORT,     2
          char cbcr[] = tiffField.getAsChars();

          // Only a two-entry value with horizontal factor 2 is recognised; [2,1] gives 4:2:2 and
          // [2,2] gives 4:2:0, and anything else is rejected.
          if (2 != cbcr.length || (char)2 != cbcr[0]) break;
          if ((char)1 == cbcr[1])      val = "4:2:2";
          else if ((char)2 == cbcr[1]) val = "4:2:0";
        break;

        case 531: //YCbCrPositioning TIFF_SHORT,     2
          ii = tiffField.getAsInt(0);

          if      (1 == ii) val = "centered";
          else if (2 == ii) val = "co-sited";
        break;

        case 282: //XResolution        TIFF_RATIONAL,    1)
        case 283: //YResolution        TIFF_RATIONAL,    1)

          // Resolution is a single rational printed as a float, e.g. 72/1 gives "72.0".
          Rational = tiffField.getAsRational(0);
          fval = rational2Float(Rational);

          val = Float.toString(fval);
        break;

        case 296: //ResolutionUnit     TIFF_SHORT, 1
          // Codes 2 and 3 only; other units leave val null.
          ii = tiffField.getAsInt(0);
          if (2 == ii)
          {
            val = "inches";
          }
          else if (tag == 296 && 3 == ii)
          {
            val = "centimeters";
          }
        break;

        case 306: //DateTime
          val = tiffField.getAsString(0);

          SimpleDateFormat sdf = new SimpleDateFormat(EXIF_DATE_FORMAT);
          sdf.setLenient(false);
          // The strict parse rejects malformed timestamps with ParseException; the text itself is
          // then reformatted, not the parsed Date.
          sdf.parse(val);
          // Rebuilds "yyyy:MM:dd HH:mm:ss" as "yyyy-MM-ddTHH:mm:ss": characters 0 to 9 are the
          // date with colons turned into dashes, character 10, the space, is replaced by T, and
          // the rest is the time.
          val = val.substring(0, 10).replace(':','-') + "T" +
                val.substring(11, val.length());
        break;

        case 270: //ImageDescription
        case 271: //Make
        case 272: //Model
        case 305: //Software
        case 315: //Artist
        case 33432: //Copyright

           // Free-text tags: every string in the field is joined with single spaces, cleaned with
           // the replacement character, and dropped if nothing is left.
           final  String strings[] = tiffField.getAsStrings();

          StringBuilder strBuild = new StringBuilder();
          for (pos = 0; pos < strings.length; pos++)
          {
            strBuild.append(strings[pos]);
            if (pos+1 < strings.length) {strBuild.append(" ");}
          }

          val = strBuild.toString();
          val = Utils.cleanAndTrim(val, EXIF_REPLACEMENT_CHAR);

          if (0 == val.length()){val = null;}
        break;


        default:
          // Mapped tags without a case end here and are logged as not implemented.
          throw new Exception("Not implemented");
      }

      if (null != val)
      {
        el = doc.createElement(tagStr);
        el.setAttribute("tag", Integer.toString(tag));
        el.appendChild(doc.createTextNode(val));
      }
      else
      {
        throw new Exception("Null Value");
      }

    }
    catch (Exception e)
    {
      // Any exception from reading, parsing or converting is reported with tag and name; the loop
      // in getTiffMetadata logs it and continues.
      throw new ExifException(tag, tagStr, e.toString());
    }

    return el;
  }


  /**
   * Decodes a value that starts with an 8-byte character-code header, choosing US-ASCII,
   * JISAutoDetect or UTF-16 for the remaining bytes, and returns null when nothing is left after
   * cleaning. The field must hold at least 8 bytes, since System.arraycopy copies exactly 8. An
   * unknown header throws UnsupportedEncodingException, which the calling makeXxxElement reports
   * as a rejected field.
   */
  private String getUserComment(TIFFField tiffField) throws UnsupportedEncodingException
  {
    /*
     * An 8 byte header naming the character code (ASCII / JIS / UNICODE)
     * is followed by the comment data.
     */
    final byte ascii[] = {(byte)'A',(byte)'S',(byte)'C',(byte)'I',(byte)'I',(byte)0,(byte)0,(byte)0 };
    final byte jis[]  =  {(byte)'J',(byte)'I',(byte)'S',(byte)0,(byte)0,(byte)0,(byte)0,(byte)0 };
    final byte unicode[] = {(byte)'U',(byte)'N',(byte)'I',(byte)'C',(byte)'O',(byte)'D',(byte)'E',(byte)0 };
    String retStr = null;
    String tmpStr = null;
    byte bytes[] = null;

    bytes = tiffField.getAsBytes();
    int headSize = 8;
    byte hbytes[] = new byte[headSize];
    // Body length excludes the header; an 8-byte value gives an empty body and so a null result.
    int bodySize = bytes.length - headSize;

    System.arraycopy(bytes, 0, hbytes, 0, headSize);

    if (Arrays.equals(hbytes, ascii))
    {
      tmpStr =  new String(bytes, headSize, bodySize, "US-ASCII");
    }
    else if (Arrays.equals(hbytes, jis))
    {
      tmpStr =  new String(bytes, headSize, bodySize, "JISAutoDetect");
    }
    else if (Arrays.equals(hbytes, unicode))
    {
      // the byte order of the UNICODE body follows the file's
      if (m_ifdTiff.isBigEndian())
      {
        tmpStr =  new String(bytes, headSize, bodySize, "UTF-16BE");
      }
      else
      {
        tmpStr =  new String(bytes, headSize, bodySize, "UTF-16LE");
      }
    }
    else
     throw new UnsupportedEncodingException();

    // trim result from any nulls (spec says it's possible)
    tmpStr = Utils.cleanAndTrim(tmpStr, EXIF_REPLACEMENT_CHAR);

    // A comment that is empty after cleaning returns null, which callers treat as a missing value.
    if (0 < tmpStr.length()) retStr = tmpStr;

    return retStr;
  }



  /**
   * Renders one EXIF field: numbers become floats or integers, codes become names through
   * m_mapValues, mapLightSource and mapSensingMethods, and Flash becomes a nested element whose
   * detail depends on m_exifVersion. Failures are thrown inside the try and rethrown as
   * ExifException with tag and name. Reading ExifVersion also updates m_exifVersion as a side
   * effect.
   */
  private Element makeExifElement(XMLDocument doc, TIFFField tiffField,
                           int tag, String tagStr) throws ExifException
  {
    Element el= null;
    String val = null;
    int ii;
    float fval;
    long Rational[];
    int pos=0;

    try
    {
      switch (tag)
      {
        case 37121: // ComponentsConfiguration UNDEFINED, 4 )
          byte ccv[] = tiffField.getAsBytes();
          // Index 0 is never used because zero bytes are skipped; 1 to 6 map to Y, Cb, Cr, R, G,
          // B.
          String cctab[] = {" ","Y","Cb","Cr","R","G","B"};

          ii=0;
          val="";
          // At most four bytes are read; e.g. {1, 2, 3, 0} gives "YCbCr", and a value with no byte
          // in 1 to 6 leaves val empty, so it is set to null and the field rejected.
          while (ii < 4 && ii < ccv.length)
          {
            if (0 < ccv[ii] && 7 > ccv[ii])
            {
              val += cctab[ccv[ii]];
            }
            ii++;
          }
          if (0 == val.length())
          {
            val = null;
          }
        break;

        case 40961: //    ColorSpace           TIFF_SHORT,      1 )

          // 1 is sRGB and 65535 is Uncalibrated; other codes leave val null.
          ii = tiffField.getAsInt(0);
          if (1 == ii) val = "sRGB";
          if (65535 == ii) val = "Uncalibrated";
        break;

        case 40962: //   PixelXDimension      TIFF_LONG/SHORT, 1 )
        case 40963: //   PixelYDimension      TIFF_LONG/SHORT, 1 )

          val = Long.toString(tiffField.getAsLong(0));
        break;

        case 36867: //    DateTimeOriginal     ASCII,           20)
        case 36868: //    DateTimeDigitized    ASCII,           20)
           val = tiffField.getAsString(0);

           SimpleDateFormat sdf = new SimpleDateFormat(EXIF_DATE_FORMAT);
           sdf.setLenient(false);
           // Strict parse as for DateTime; a malformed value throws ParseException and the field
           // is rejected.
           sdf.parse(val);
           // Replace the date's ":" with "-" for JAXP type 'date'
           // Replace ' ' with "T" for JAXP type 'datetime'
           val = val.substring(0, 10).replace(':','-') + "T" +
                 val.substring(11, val.length());
        break;

        case 36864: //   ExifVersion          UNDEFINED =NSTR  4 )
        case 40960: // FlashpixVersion       UNDEFINED =NSTR  4 )

          byte exVer[] = tiffField.getAsBytes();
          // The four bytes are taken as ASCII text, e.g. "0220".
          val = new String(exVer, "US-ASCII");
          // Only ExifVersion updates m_exifVersion, "0221" giving 221; a non-numeric value throws
          // NumberFormatException, which rejects the field and leaves the version as it was.
          if (36864 == tag) m_exifVersion = Integer.parseInt(val);
        break;


        case 33434: // ExposureTime          RATIONAL,        1 )
        case 33437: // FNumber               RATIONAL,        1 )
        case 37122: //   CompressedBitsPerPixel TIFF_RATIONAL, 1 )
        case 37378: //   ApertureValue        TIFF_RATIONAL,   1 )
        case 37381: //   MaxApertureValue     TIFF_RATIONAL,   1 )
        case 37386: //   FocalLength          TIFF_RATIONAL,   1 )
        case 41483: //   FlashEnergy          RATIONAL        1)
        case 41486: //   FocalPlaneXResolution RATIONAL       1)
        case 41487: //   FocalPlaneYResolution RATIONAL       1)
        case 41493: //   ExposureIndex        RATIONAL        1)
        case 42240: //   Gamma                RATIONAL        1)
          // Unsigned rationals printed as floats, e.g. ExposureTime 1/250 gives "0.004" and
          // FNumber 28/10 gives "2.8".
          Rational = tiffField.getAsRational(0);
          fval = rational2Float(Rational);

          val = Float.toString(fval);
        break;


        // A value that is empty or not a number makes parseInt throw NumberFormatException,
        // rejecting the field.
        case 37520: //   SubSecTime           TIFF_ASCII,      )
        case 37521: //   SubSecTimeOriginal   TIFF_ASCII,      )
        case 37522: //   SubSecTimeDigitized  TIFF_ASCII,      )

           /*
           * optional.  Type String
           * This tag is used to record fractions of seconds.
           *
           * Spec says "null terminated" but not necessarily
           */
          val = tiffField.getAsString(0).trim();
          // digits of a decimal fraction: kept as written, as leading zeroes count
          Integer.parseInt(val);
        break;

        case 34850: // ExposureProgram      TIFF_SHORT,      1 )
        case 41728: //   FileSource           UNDEFINED,       1 )
        case 41985: //   CustomRendered       TIFF_SHORT,      1 )
        case 41986: //   ExposureMode         TIFF_SHORT,      1 )
        case 41987: //   WhiteBalance         TIFF_SHORT,      1 )
        case 41990: //   SceneCaptureType     TIFF_SHORT,      1 )
        case 41991: //   GainControl          TIFF_SHORT,      1 )
        case 41992: //   Contrast             TIFF_SHORT,      1 )
        case 41993: //   Saturation           TIFF_SHORT,      1 )
        case 41994: //   Sharpness            TIFF_SHORT,      1 )
        case 41996: //   SubjectDistanceRange TIFF_SHORT,      1 )

          // Looks up the name array for the tag and indexes it directly by the value, e.g.
          // ExposureProgram 3 gives "Aperture priority"; a value past the array's end is rejected
          // through the index exception.
          final String valueNames[] = m_mapValues.get(tag);
          ii = tiffField.getAsInt(0);
          val = valueNames[ii];
        break;

        case 37383: //   MeteringMode         TIFF_SHORT,      1 )
          ii = tiffField.getAsInt(0);
          // 255 lies outside the array and so is checked first; 0 to 6 index m_mapValues.
          if (255 == ii)
          {
            val = "other";
          }
          else
          {
            val = (m_mapValues.get(tag))[ii];
          }
        break;

        case 41495: // SensingMethod        TIFF_SHORT,      1 )
          ii = tiffField.getAsInt(0);
          // Codes absent from mapSensingMethods, such as 6, give null and reject the field.
          val = mapSensingMethods.get(ii);
        break;

        case 41488: // FocalPlaneResolutionUnit TIFF_SHORT,  1 )
          ii = tiffField.getAsInt(0);
          if (2 == ii)
          {
            val = "inches";
          }
          else if (3 == ii)
          {
            val = "centimeters";
          }
        break;

        case 37377: //   ShutterSpeedValue    TIFF_SRATIONAL,   1 )
        case 37379: //   BrightnessValue      TIFF_SRATIONAL,   1 )
        case 37380: //   ExposureBiasValue    TIFF_SRATIONAL,   1 )
          // Signed rationals allow negative results, e.g. an exposure bias of -2/3 gives
          // "-0.6666667".
          int sRational[] = tiffField.getAsSRational(0);
          fval = srational2Float(sRational);

          val = Float.toString(fval);
        break;

        case 37382: //   SubjectDistance      TIFF_RATIONAL,   1 )

          Rational = tiffField.getAsRational(0);

          // The numerator alone selects the special cases: 0 means unknown and 0xFFFFFFFF means
          // infinity, whatever the denominator; any other value is divided in float.
          if (0 == Rational[0])
          {
            val = "unknown";
          }
          else if (0xFFFFFFFFL == Rational[0])
          {
            val = "infinity";
          }
          else
          {
            val = Float.toString((float)Rational[0] / Rational[1]);
          }

        break;

        case 37384: // LightSource          TIFF_SHORT,      1 )

          ii = tiffField.getAsInt(0);
          // Codes absent from mapLightSource, such as 5, reject the field.
          val = mapLightSource.get(ii);
        break;

        case 37385: // Flash                TIFF_SHORT,      1 )
          // Flash builds its own element with one sub-element per bit group instead of a single
          // text value; e.g. 0x19 gives Fired "Yes", Return "No strobe return function", Mode
          // "Auto", Function "Yes" and RedEyeReduction "No" when the version is 220 or above.
          final String flashValueNames[] = m_mapValues.get(tag);
          ii = tiffField.getAsInt(0);

          el = doc.createElement(tagStr);
          el.setAttribute("tag", Integer.toString(tag));
          Element subTag = doc.createElement("Fired");

          // The 0th bit of the flash data
          subTag.appendChild(doc.createTextNode(flashValueNames[ii&1]));
          el.appendChild(subTag);

          if (EXIF_V21 <= m_exifVersion)
          {
            // The 1,2th bit of the flash data
            subTag = doc.createElement("Return");
            // Bits 1 and 2 give 0 to 3; value 1 is skipped, and 0, 2 and 3 pick indices 2, 4 and
            // 5.
            int jj = (ii & (0x03 << 1)) >> 1;
            if (1 != jj) // reserved
            {
              subTag.appendChild(doc.createTextNode(flashValueNames[2+jj]));
              el.appendChild(subTag);
            }
          }
          if (EXIF_V22 <= m_exifVersion)
          {
            // The 3,4th bit of the flash data
            subTag = doc.createElement("Mode");
            // Bits 3 and 4 give 0 to 3, offset by 6 to pick unknown, Compulsory firing, Compulsory
            // suppression or Auto.
            subTag.appendChild(doc.createTextNode(flashValueNames[6+((ii & (0x03 << 3)) >> 3)]));
            el.appendChild(subTag);

            // The 5th bit of the flash data
            subTag =  doc.createElement("Function");
            // A set bit 5 means no flash function, so the bit is inverted: set gives index 0,
            // "No".
            subTag.appendChild(doc.createTextNode(flashValueNames[1-((ii & (0x01 << 5)) >> 5)]));
            el.appendChild(subTag);

            // The 6th bit of the flash data
            subTag =  doc.createElement("RedEyeReduction");
            // Bit 6 indexes No or Yes directly.
            subTag.appendChild(doc.createTextNode(flashValueNames[(ii & (0x01 << 6)) >> 6]));
            el.appendChild(subTag);
          }

          // val stays null so the generic element building below is skipped; el is already
          // non-null, so the null check after the switch passes.
          val = null;
        break;

        case 41729: // SceneType            UNDEFINED,       1 )
          ii = tiffField.getAsInt(0);
          // Only 1 is recognised; other values reject the field.
          if (1 == ii) val = "Directly photographed";
        break;

        case 34852: // SpectralSensitivity  ASCII
        case 40964: // RelatedSoundFile UNDEFINED 13 * 8[N]
          // Joined with spaces and cleaned as for the TIFF text tags; empty results are rejected.
          final String strings1[] = tiffField.getAsStrings();

          StringBuilder strBuild1 = new StringBuilder();
          for (pos = 0; pos < strings1.length; pos++)
          {
            strBuild1.append(strings1[pos]);
            if (pos+1 < strings1.length) {strBuild1.append(" ");}
          }

          val = strBuild1.toString();
          val = Utils.cleanAndTrim(val, EXIF_REPLACEMENT_CHAR);

          if (0 == val.length()){val = null;}
        break;

        case 37510: // UserComment            UNDEFINED

          val = getUserComment(tiffField);

        break;

        case 41988: // DigitalZoomRatio     RATIONAL,        1 )
          Rational = tiffField.getAsRational(0);
          fval = rational2Float(Rational);

          // A ratio of exactly 0 produces no element.
          if (0.0F != fval)
          {
            val = Float.toString(fval);
          }
        break;

        case 41989: // FocalLengthIn35mmFilm SHORT,  1 )


          ii = tiffField.getAsInt(0);

          // A focal length of 0 produces no element.
          if (0 != ii)
          {
            val = Integer.toString(ii);
          }
        break;

        default:
          throw new Exception("Not implemented");
      }

      // the Flash element has already been built above
      if (tag != 37385)
      {
        if (null != val)
        {
          el = doc.createElement(tagStr);
          el.setAttribute("tag", Integer.toString(tag));
          el.appendChild(doc.createTextNode(val));
        }
      }

      // el is null when a case left val null and the tag was not Flash, so such fields end as
      // rejected.
      if (null == el)
      {
        throw new Exception("Null Value");
      }

    }
    catch (Exception e)
    {
      throw new ExifException(tag, tagStr, e.toString());
    }
    return el;
  }

  /**
   * Each instance keeps the directories, version and seen-tag set of the parse in progress in
   * fields, so one instance should not run two parses at the same time.
   */
  public MetaEXIF(int format)
  {
    m_imgFormat = format;
  }


  /**
   * Returns the EXIF_METADATA constant inherited from MetaHandler.
   */
  @Override
  public int getFormatType()
  {
    return EXIF_METADATA;
  }


  /**
   *  @param in - seekable input stream
   */
  @Override
  public XMLDocument getMetadata
    ( SeekableStream in) throws IOException
  {

    // Builds the top-level directory from the stream with argument 0 and delegates to the
    // two-argument form.
    TIFFDirectory tiff = new TIFFDirectory(in, 0);

    return getMetadata( in, tiff);
  }


  /**
   * Always 0; putMetadata below writes nothing.
   */
  @Override
  public long getOutputLength()
  {
    return 0;
  }


  /*
   * Not implemented
   */
  @Override
  public void putMetadata(
    SeekableOutputStream out, String encoding, long maxLength) throws IOException
  {
    return;
  }



  /**
   * Builds the XML document: EXIF, GPS and interoperability elements are appended in that order,
   * and the TIFF element is inserted before them. Returns null when tiff is null or when no
   * directory produced any element, since the root is only created on the first append.
   */
  public XMLDocument getMetadata
    ( SeekableStream in, TIFFDirectory tiff) throws IOException
  {
    XMLDocument doc = new XMLDocument();
    Element elem = null ;
    long exifOff = 0;
    Element tiffEl = null;

    // The stream and directory are stored before any sub-directory is read, because the
    // getXxxMetadata methods and getUserComment read them from fields.
    m_instr = in;
    m_ifdTiff = tiff;
    // exit early if no tiff directories
    if (null == m_ifdTiff) return null;

    // Create an Exif Directory with the subfiledirectory offset
    if (true == m_ifdTiff.isTagPresent(EXIF_TAG))
    {
      debugPrinter.print("Found EXIF_TAG");
      // Process the EXIF subIFD
      exifOff = m_ifdTiff.getField(EXIF_TAG).getAsLong(0);
      // An IOException from building the EXIF directory is not caught here and reaches the caller,
      // unlike the GPS and interoperability cases.
      m_ifdExif = new TIFFDirectory(m_instr, exifOff);

      elem = getExifMetadata(doc);
      // getExifMetadata returns null for a directory with no rendered field; appendElement then
      // only logs.
      appendElement(doc, elem);
      elem = null;
    }

    if (true == m_ifdTiff.isTagPresent(GPS_TAG))
    {
      // A failure to build the GPS directory is logged and elem stays null, so parsing continues
      // with the other directories.
      try
      {
        debugPrinter.print("EXIF: processing GPS IFD");
        // Process the GPS sub IFD
        exifOff = m_ifdTiff.getField(GPS_TAG).getAsLong(0);

        m_ifdGps = new TIFFDirectory(m_instr, exifOff);
        elem = getGpsMetadata(doc);
      }
      catch (IOException e)
      {
        debugPrinter.print("EXIF failed to create GPS IFD Directory");
        debugPrinter.print(e);
      }
      appendElement(doc, elem);
      elem = null;
    }

    // The interoperability pointer sits in the EXIF directory, so it is read only when the EXIF
    // directory was built in this call; the TIFF check short-circuits before m_ifdExif is touched
    // otherwise.
    if (true == m_ifdTiff.isTagPresent(EXIF_TAG) &&
        true == m_ifdExif.isTagPresent(INTEROPERABILITY_TAG))
    {
      try
      {
        exifOff =  m_ifdExif.getField(INTEROPERABILITY_TAG).getAsLong(0);
        debugPrinter.print("EXIF: processing INTEROP IFD(offset) "+exifOff);

        // Process the Interoperability sub IFD
        m_ifdInterop = new TIFFDirectory(m_instr, exifOff);
        elem = getInteropMetadata(doc);
      }
      catch (IOException e)
      {
        debugPrinter.print("EXIF failed to create INTEROP IFD Directory");
        debugPrinter.print(e);
      }
      appendElement(doc, elem);
      elem = null;
    }


    // The TIFF directory is processed last but inserted as the first child, so TiffIfd precedes
    // the sub-directory elements in the output.
    tiffEl = getTiffMetadata(doc);

      appendElementFirst(doc, tiffEl);

    // No root means no directory produced an element.
    if (null != doc.getDocumentElement())
    {
      return doc;
    }
    else
    {
      return null;
    }

  }

  /**
   * Creates the exifMetadata root with its default namespace and schema location attributes and
   * attaches it to the document; called only when the document has no root yet.
   */
  private Element createTopElement(XMLDocument doc)
  {
    Element el = doc.createElement("exifMetadata");
    el.setAttribute("xmlns", "http://xmlns.oracle.com/ord/meta/exif");
    el.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance","xsi:schemaLocation",
        "http://xmlns.oracle.com/ord/meta/exif http://xmlns.oracle.com/ord/meta/exif");
    doc.appendChild(el);
    return el;
  }



  /**
   * Adds a directory element under the root, creating the root on first use; isfirst inserts
   * before the current first child, otherwise the element is appended. A null element is logged
   * and ignored, which is how empty directories are left out.
   */
  private void appendElement(XMLDocument doc, Element tiffEl, boolean isfirst)
  {
    if (null != doc && null != tiffEl )
    {
      Element top = doc.getDocumentElement();
      if (null == top)
      {
        top = createTopElement(doc);
      }  // create the root element on first use

      if (isfirst)
      {
        // On an empty root getFirstChild returns null, and DOM insertBefore with a null reference
        // appends, so a first insert also works when nothing was added before.
        top.insertBefore(tiffEl, top.getFirstChild());
      }
      else
      {
        top.appendChild(tiffEl);
      }
    }
    else
    {
      debugPrinter.print("Can't append element to the null doc or with the null element.");
    }
  }

  private void appendElementFirst(XMLDocument doc, Element tiffEl)
  {
    appendElement(doc, tiffEl, true);
  }

  private void appendElement(XMLDocument doc, Element tiffEl)
  {
    appendElement(doc, tiffEl, false);
  }


  /**
   * Walks the top-level directory: each field is checked for null, for a name in m_mapTiff and for
   * repetition, then rendered by makeTiffElement. Any ExifException drops just that field; the
   * TiffIfd element is returned only if at least one field was rendered, otherwise null. Unlike
   * the sub-directory elements it carries no tag attribute.
   */
  private Element getTiffMetadata(XMLDocument doc)
  {
    TIFFField[] tiffField = m_ifdTiff.getFields();
    Element el = doc.createElement("TiffIfd");
    Element subEl = null;
    m_mapSeen = new HashSet<Integer>(tiffField.length);

    int ii;
    int key;
    String name;

      for (ii=0; ii < tiffField.length; ii++)
      {
        try
        {
          if (null == tiffField[ii])
          {
            throw new ExifException("TIFFfield is null");
          }

          key = tiffField[ii].getTag();

          // See if the ifd map includes this field
          if (false == m_mapTiff.containsKey(key))
          {
             // no match, we don't parse this field
            throw new ExifException(key, "", "no map entry");
          }

          name = m_mapTiff.get(key);
          // check if already processed this type of field
          if (true == m_mapSeen.contains(key))
          {
            throw new ExifException(key, name, "Duplicate tag");
          }

          // The tag is marked seen before rendering, so a second copy is rejected as a duplicate
          // even when the first copy failed to render.
          m_mapSeen.add(key);
          subEl = makeTiffElement(doc, tiffField[ii],key,name);
          el.appendChild(subEl);
          subEl = null;
        } // end of try
        catch (ExifException e)
        {
          // Logged only; the loop continues with the next field.
          debugPrinter.print(e.toString());
        }
      }
    if (true == el.hasChildNodes())
    {
      return el;
    }
    else
    {
      return null;
    }
  }

  /**
   * Same walk as getTiffMetadata over the EXIF directory, using m_mapExif and makeExifElement.
   */
  private Element getExifMetadata(XMLDocument doc)
  {
    TIFFField[] tiffField = m_ifdExif.getFields();
    Element el = doc.createElement("ExifIfd");
    Element subEl = null;
    // The tag attribute records the pointer tag that led to this directory.
    el.setAttribute("tag", Integer.toString(EXIF_TAG));

    m_mapSeen = new HashSet<Integer>(tiffField.length);

    int ii;
    int key;
    String name;

      for (ii=0; ii < tiffField.length; ii++)
      {
        try
        {
          if (null == tiffField[ii])
          {
            throw new ExifException("TIFFfield is null");
          }

          key = tiffField[ii].getTag();

          // See if the ifd map includes this field
          if (false == m_mapExif.containsKey(key))
          {
             // no match, we don't parse this field
            throw new ExifException(key, "", "no map entry");
          }

          name = m_mapExif.get(key);
          // check if already processed this type of field
          if (true == m_mapSeen.contains(key))
          {
            throw new ExifException(key, name, "Duplicate tag");
          }

          m_mapSeen.add(key);
          // Fields are rendered in directory order, so Flash uses this directory's ExifVersion
          // only if that field came earlier in the array.
          subEl = makeExifElement(doc, tiffField[ii],key,name);
          el.appendChild(subEl);
          subEl = null;
        } // end of try
        catch (ExifException e)
        {
          debugPrinter.print(e.toString());
        }
      }
    if (true == el.hasChildNodes())
    {
      return el;
    }
    else
    {
      return null;
    }
  }

  /**
   * Same walk over the GPS directory, using m_mapGps and makeGpsElement; the element carries the
   * GPS pointer tag.
   */
  private Element getGpsMetadata(XMLDocument doc)
  {
    TIFFField[] tiffField = m_ifdGps.getFields();
    Element el = doc.createElement("GpsIfd");
    Element subEl = null;
    el.setAttribute("tag", Integer.toString(GPS_TAG));

    m_mapSeen = new HashSet<Integer>(tiffField.length);

    int ii;
    int key;
    String name;

      for (ii=0; ii < tiffField.length; ii++)
      {
        try
        {
          if (null == tiffField[ii])
          {
            throw new ExifException("TIFFfield is null");
          }

          key = tiffField[ii].getTag();

          // See if the ifd map includes this field
          if (false == m_mapGps.containsKey(key))
          {
             // no match, we don't parse this field
            throw new ExifException(key, "", "no map entry");
          }

          name = m_mapGps.get(key);
          // check if already processed this type of field
          if (true == m_mapSeen.contains(key))
          {
            throw new ExifException(key, name, "Duplicate tag");
          }

          m_mapSeen.add(key);
          subEl = makeGpsElement(doc, tiffField[ii],key,name);
          el.appendChild(subEl);
          subEl = null;
        } // end of try
        catch (ExifException e)
        {
          debugPrinter.print(e.toString());
        }
      }
    if (true == el.hasChildNodes())
    {
      return el;
    }
    else
    {
      return null;
    }
  }
  /**
   * Same walk over the interoperability directory, using m_mapInterop and makeInteropElement; only
   * tag 1 is mapped, so every other field is logged as having no map entry.
   */
  private Element getInteropMetadata(XMLDocument doc)
  {
    TIFFField[] tiffField = m_ifdInterop.getFields();
    Element el = doc.createElement("InteroperabilityIfd");
    Element subEl = null;
    el.setAttribute("tag", Integer.toString(INTEROPERABILITY_TAG));

    m_mapSeen = new HashSet<Integer>(tiffField.length);

    int ii;
    int key;
    String name;

      for (ii=0; ii < tiffField.length; ii++)
      {
        try
        {
          if (null == tiffField[ii])
          {
            throw new ExifException("TIFFfield is null");
          }

          key = tiffField[ii].getTag();

          // See if the ifd map includes this field
          if (false == m_mapInterop.containsKey(key))
          {
             // no match, we don't parse this field
            throw new ExifException(key, "", "no map entry");
          }

          name = m_mapInterop.get(key);
          // check if already processed this type of field
          if (true == m_mapSeen.contains(key))
          {
            throw new ExifException(key, name, "Duplicate tag");
          }

          m_mapSeen.add(key);
          subEl = makeInteropElement(doc, tiffField[ii],key,name);
          el.appendChild(subEl);
          subEl = null;
        } // end of try
        catch (ExifException e)
        {
          debugPrinter.print(e.toString());
        }
      }
    if (true == el.hasChildNodes())
    {
      return el;
    }
    else
    {
      return null;
    }
  }



  /**
   * Code-to-name lookups for LightSource and SensingMethod, whose codes have gaps and are
   * therefore stored in maps rather than in the array form of m_mapValues; a missing code yields
   * null.
   */
  private static HashMap<Integer,String> mapLightSource = new HashMap<Integer,String>(27);
  private static HashMap<Integer,String> mapSensingMethods = new HashMap<Integer,String>(11);
  /**
   * Static initializers run in textual order, so this block runs after the first one; both finish
   * before any instance method can read the maps.
   */
  static
  {
    mapSensingMethods.put(1, "Not defined");
    mapSensingMethods.put(2, "One-chip color area");
    mapSensingMethods.put(3, "Two-chip color area");
    mapSensingMethods.put(4, "Three-chip color area");
    mapSensingMethods.put(5, "Color sequential area");
    mapSensingMethods.put(7, "Trilinear");
    mapSensingMethods.put(8, "Color sequential trilinear");

    mapLightSource.put(0, "unknown");
    mapLightSource.put(1, "Daylight");
    mapLightSource.put(2, "Fluorescent");
    mapLightSource.put(3, "Tungsten");
    mapLightSource.put(4, "Flash");
    mapLightSource.put(9, "Fine weather");
    mapLightSource.put(10, "Cloudy weather");
    mapLightSource.put(11, "Shade");
    mapLightSource.put(12, "Daylight fluorescent");
    mapLightSource.put(13, "Day white fluorescent");
    mapLightSource.put(14, "Cool white fluorescent");
    mapLightSource.put(15, "White fluorescent");
    mapLightSource.put(17, "Standard light A");
    mapLightSource.put(18, "Standard light B");
    mapLightSource.put(19, "Standard light C");
    mapLightSource.put(20, "D55");
    mapLightSource.put(21, "D65");
    mapLightSource.put(22, "D75");
    mapLightSource.put(23, "D50");
    mapLightSource.put(24, "ISO studio tungsten");
    mapLightSource.put(255, "other light source");
  }

}
