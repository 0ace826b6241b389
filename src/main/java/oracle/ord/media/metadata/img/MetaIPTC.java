package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.SeekableStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.Utils;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/*
 * IPTC metadata handler
 * This class extracts supported IPTC fields from 
 * an IPTC stream and constructs an XML Document containing these fields.
 */
public class MetaIPTC implements MetaHandler
{
   // data members
   private SeekableStream  m_instr     = null;
   private int             m_imgFormat = 0;
   private static HashMap<Integer, IPTCField> m_mapIptc = null;
   
   // tag values are put into the tags treeMap
   // a map of tag numbers and their corresponding values
   // values are lists of IPTCData entries
   // iterator - sorted by tag number
   private TreeMap<Integer, List<IPTCData>> m_tags = new TreeMap<Integer, List<IPTCData>>();
  
   // debug print stuff
   private static DebugPrinter debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);

   // character set used for getting IPTC values 
   static final String IPTC_CHARSET = "ISO-8859-1";

   // iptc marker sequence
   private static final byte RECORD_MARKER = (byte)0x1C;

   // iptc application record number
   private static final byte APPLICATION_RECORD = (byte)0x02;

   // iptc tag names
   private static final int RECORD_VERSION = 0;
   private static final int OBJECT_NAME = 5;
   private static final int EDIT_STATUS = 7;
   private static final int URGENCY = 10;
   private static final int CATEGORY = 15;
   private static final int SUPPLEMENTAL_CATEGORY = 20;
   private static final int FIXTURE_ID = 22;
   private static final int KEYWORD = 25;
   private static final int LOCATION_CODE = 26;
   private static final int LOCATION_NAME = 27;
   private static final int INSTRUCTIONS = 40;
   private static final int CREATION_DATE = 55;
   private static final int CREATION_TIME = 60;
   private static final int DIGITAL_CREATION_DATE = 62;
   private static final int DIGITAL_CREATION_TIME = 63;
   private static final int BYLINE = 80;
   private static final int BYLINE_TITLE = 85;
   private static final int CITY = 90;
   private static final int SUB_LOCATION = 92;
   private static final int PROVINCE_STATE = 95;
   private static final int COUNTRY_CODE = 100;
   private static final int COUNTRY_LOCATION = 101;
   private static final int TRANSMISSION_REF = 103;
   private static final int HEADLINE = 105;
   private static final int CREDIT = 110;
   private static final int SOURCE = 115;
   private static final int COPYRIGHT = 116;
   private static final int CONTACT = 118;
   private static final int CAPTION = 120;
   private static final int WRITER = 122;
   private static final int LANGUAGE = 135;

   // IPTC datatypes
   private static final int IPTC_STRING = 0;
   private static final int IPTC_UNSIGNED_INT = 1;
   private static final int IPTC_DATE = 2;
   private static final int IPTC_TIME = 3;

   // datetime format for IPTC dates and times
   private static final String IPTC_DATE_FORMAT = "yyyyMMdd";
   private static final String IPTC_TIME_FORMAT = "HHmmssZ";

   // replacement character for non-printing characters in strings
   private static final char IPTC_REPLACEMENT_CHAR = 0x20;  // 0x20(space)

   // initial capacity of the field map
   private static final int HASH_CAPACITY = 35;
   
   static {
       m_mapIptc = new HashMap<Integer, IPTCField>(HASH_CAPACITY);

       // add fields to our hashMap to look up tag names and type info later
       m_mapIptc.put(new Integer(RECORD_VERSION), new IPTCField(RECORD_VERSION,
                     IPTC_UNSIGNED_INT, false, 2, "recordVersion"));
       m_mapIptc.put(new Integer(OBJECT_NAME), new IPTCField(OBJECT_NAME,
                     IPTC_STRING, false, 64, "objectName"));
       m_mapIptc.put(new Integer(EDIT_STATUS), new IPTCField(EDIT_STATUS,
                     IPTC_STRING, false, 64, "editStatus"));
       m_mapIptc.put(new Integer(URGENCY), new IPTCField(URGENCY,
                     IPTC_STRING, false, 1, "urgency"));
       m_mapIptc.put(new Integer(CATEGORY), new IPTCField(CATEGORY,
                     IPTC_STRING, false, 3, "category"));
       m_mapIptc.put(new Integer(SUPPLEMENTAL_CATEGORY), new IPTCField(
                     SUPPLEMENTAL_CATEGORY,  IPTC_STRING, true, 32,
                     "supplementalCategory"));
       m_mapIptc.put(new Integer(FIXTURE_ID), new IPTCField(FIXTURE_ID,
                     IPTC_STRING, false, 32, "fixtureIdentifier"));
       m_mapIptc.put(new Integer(KEYWORD), new IPTCField(KEYWORD,
                     IPTC_STRING, true, 64, "keyword"));
       m_mapIptc.put(new Integer(LOCATION_CODE), new IPTCField(LOCATION_CODE,
                     IPTC_STRING, true, 3, "code"));
       m_mapIptc.put(new Integer(LOCATION_NAME), new IPTCField(LOCATION_NAME,
                     IPTC_STRING, true, 64, "name"));
       m_mapIptc.put(new Integer(INSTRUCTIONS), new IPTCField(INSTRUCTIONS,
                     IPTC_STRING, false, 256, "instructions"));
       m_mapIptc.put(new Integer(CREATION_DATE), new IPTCField(CREATION_DATE,
                     IPTC_DATE, false, 8, "dateCreated"));
       m_mapIptc.put(new Integer(CREATION_TIME), new IPTCField(CREATION_TIME,
                     IPTC_TIME, false, 11, "timeCreated"));
       m_mapIptc.put(new Integer(DIGITAL_CREATION_DATE), new IPTCField(
                     DIGITAL_CREATION_DATE, IPTC_DATE, false, 8,
                     "digitalCreationDate"));
       m_mapIptc.put(new Integer(DIGITAL_CREATION_TIME), new IPTCField(
                     DIGITAL_CREATION_TIME, IPTC_TIME, false, 11,
                     "digitalCreationTime"));
       m_mapIptc.put(new Integer(BYLINE), new IPTCField(BYLINE,
                     IPTC_STRING, true, 32, "author"));
       m_mapIptc.put(new Integer(BYLINE_TITLE), new IPTCField(BYLINE_TITLE,
                     IPTC_STRING, true, 32, "authorTitle"));
       m_mapIptc.put(new Integer(CITY), new IPTCField(CITY,
                     IPTC_STRING, false, 32, "city"));
       m_mapIptc.put(new Integer(SUB_LOCATION), new IPTCField(SUB_LOCATION,
                     IPTC_STRING, false, 32, "subLocation"));
       m_mapIptc.put(new Integer(PROVINCE_STATE), new IPTCField(PROVINCE_STATE,
                     IPTC_STRING, false, 32, "provinceState"));
       m_mapIptc.put(new Integer(COUNTRY_CODE), new IPTCField(COUNTRY_CODE,
                     IPTC_STRING, false, 3, "country"));
       m_mapIptc.put(new Integer(COUNTRY_LOCATION), new IPTCField(
                     COUNTRY_LOCATION, IPTC_STRING, false, 64, "location"));
       m_mapIptc.put(new Integer(TRANSMISSION_REF), new IPTCField(
                     TRANSMISSION_REF, IPTC_STRING, false, 32,
                     "transmissionReference"));
       m_mapIptc.put(new Integer(HEADLINE), new IPTCField(HEADLINE,
                     IPTC_STRING, false, 256, "headline"));
       m_mapIptc.put(new Integer(CREDIT), new IPTCField(CREDIT,
                     IPTC_STRING, false, 32, "credit"));
       m_mapIptc.put(new Integer(SOURCE), new IPTCField(SOURCE,
                     IPTC_STRING, false, 32, "source"));
       m_mapIptc.put(new Integer(COPYRIGHT), new IPTCField(COPYRIGHT,
                     IPTC_STRING, false, 128, "copyright"));
       m_mapIptc.put(new Integer(CONTACT), new IPTCField(CONTACT,
                     IPTC_STRING, true, 128, "contact"));
       m_mapIptc.put(new Integer(CAPTION), new IPTCField(CAPTION,
                     IPTC_STRING, false, 2000, "caption"));
       m_mapIptc.put(new Integer(WRITER), new IPTCField(WRITER,
                     IPTC_STRING, true, 32, "captionWriter"));
       m_mapIptc.put(new Integer(LANGUAGE), new IPTCField(LANGUAGE,
                     IPTC_STRING, false, 128, "languageId"));
   }

// constuctor
   public MetaIPTC(int a_imgFormat)
   {
      m_imgFormat = a_imgFormat;
   }

   /***********************************************************************
    * Description:
    *
    *   This method is the workhorse of the MetaIPTC class.
    *   It gets the value of each IPTC field sequentially and adds each value
    *   to our treeMap "m_tags".
    *   @param a_instr - inputStream
    *   @return XMLDocument with IPTC metadata
    *   @throws IOException
    *
    ***********************************************************************/
@Override
   public XMLDocument getMetadata(SeekableStream a_instr) throws IOException
   {
      // Declarations
      IPTCData   tag = null;
      m_instr = a_instr;

      try
      {
         while (true)
         {
            // get the next field(tag) that is present in the file
            tag = nextTag();  // if noTagFound, it will keep trying
            // the n-th value of a tag pairs with the n-th value of its partner tag
            tag.m_sequence = m_tags.containsKey(tag.m_tag) ? m_tags.get(tag.m_tag).size() : 0;

            int tagName = tag.m_tag;
            Integer theTag = new Integer(tagName);
            if (!m_tags.containsKey(theTag))
            {
                // add a new entry to the map
               List<IPTCData> addValue = new LinkedList<IPTCData>();
               addValue.add(tag);
               m_tags.put(theTag, addValue);
            }
            else if (m_mapIptc.get(theTag).repeatable)
            {
               m_tags.get(theTag).add(tag);               
            }
         }
      }
      catch (EOFException e)
      {
         // no more fields to parse
      }

      return(buildXML());
   } // end getMetadata

   /***********************************************************************
    * Description:
    *
    *   Builds an XMLDocument using the IPTC metadata (map key and values) stored in the member variable
    *   m_tags when called from getMetadata.
    *
    ***********************************************************************/
   private XMLDocument buildXML()
   {
      // Declarations
      XMLDocument doc = null;
      Element doc_root = null;
      Element elem = null;
      Element elem_sub = null;
      Iterator tagIt = null;
      IPTCData value;
      IPTCField field = null;
      Integer tag = null;
      Iterator iterList = null;
      List list = null;
      IPTCField field1 = null;
      Integer sequenceTag;

      try
      {
        // build XMLDocument with metadata
        doc = new XMLDocument();
        doc_root = doc.createElement("iptcMetadata");
        doc_root.setAttribute(
                 "xmlns", "http://xmlns.oracle.com/ord/meta/iptc");
        doc_root.setAttributeNS(
                 "http://www.w3.org/2001/XMLSchema-instance",
                 "xsi:schemaLocation",
                 "http://xmlns.oracle.com/ord/meta/iptc"+" "+"http://xmlns.oracle.com/ord/meta/iptc");
        doc.appendChild(doc_root);

        // query treeMap and create our XML document for metadata
        tagIt = m_tags.keySet().iterator();
         while (tagIt.hasNext())
         {
           //create an element
           tag = (Integer)tagIt.next();
           switch(tag) {

           case LOCATION_CODE:

           field = m_mapIptc.get(tag);
           iterList = m_tags.get(tag).iterator();

           // find the content location name
           sequenceTag = new Integer(LOCATION_NAME);
           field1 = m_mapIptc.get(sequenceTag);
           list = null;
           if (m_tags.containsKey(sequenceTag))
              list = m_tags.get(sequenceTag);
           while (iterList.hasNext() && (list != null))
           {
              value = (IPTCData)iterList.next();
              // get the content location name that corresponds to 
              // the content location code
              IPTCData sequence = getSequenceFromList(value.m_sequence, list);
              if (null != sequence)
              {
                  elem_sub = doc.createElement("contentLocation");
                  elem = doc.createElement(field.name);
                  elem.appendChild(doc.createTextNode(value.m_value));
                  elem_sub.appendChild(elem);

                  elem = doc.createElement(field1.name);
                  elem.appendChild(doc.createTextNode(sequence.m_value));
                  elem_sub.appendChild(elem);

                  doc_root.appendChild(elem_sub);
              }
           }
           break;

           case LOCATION_NAME:

           // handled in LOCATION_CODE case
           break;

           case BYLINE:

           field = m_mapIptc.get(tag);
           iterList = m_tags.get(tag).iterator();

           // find the author title
           sequenceTag = new Integer(BYLINE_TITLE);
           field1 = m_mapIptc.get(sequenceTag);
           list = null;
           if (m_tags.containsKey(sequenceTag))
              list = m_tags.get(sequenceTag);
           while (iterList.hasNext())
           {
              value = (IPTCData)iterList.next();
              elem_sub = doc.createElement("byline");
              elem = doc.createElement(field.name);
              elem.appendChild(doc.createTextNode(value.m_value));
              elem_sub.appendChild(elem);

              doc_root.appendChild(elem_sub);

              // get the byline title that corresponds to the byline
              IPTCData sequence = null;
              if (null != list)
                  sequence = getSequenceFromList(value.m_sequence, list);
              if (null != sequence)
              {
                  elem = doc.createElement(field1.name);
                  elem.appendChild(doc.createTextNode(sequence.m_value));
                  elem_sub.appendChild(elem);
              }
           }
           break;

           case BYLINE_TITLE:

           // handled in BYLINE case
           break;

           case URGENCY:

           field = m_mapIptc.get(tag);
           iterList = m_tags.get(tag).iterator();
           if (iterList.hasNext())
           {
              value = (IPTCData)iterList.next();
              char thisChar = value.m_value.charAt(0);
              // '0' is urgency reserved, '9' is user-defined priority
              if ((thisChar > 0x30) && (thisChar < 0x39))
              {
                  elem = doc.createElement(field.name);
                  elem.appendChild(doc.createTextNode(value.m_value));
                  doc_root.appendChild(elem);
              }
           }
           break;

           default:

           field = m_mapIptc.get(tag);
           iterList = m_tags.get(tag).iterator();
           while (iterList.hasNext())
           {
              value = (IPTCData)iterList.next();
              elem = doc.createElement(field.name);
              elem.appendChild(doc.createTextNode(value.m_value));
              doc_root.appendChild(elem);
           }
           break;

           }

         } // end while

      }
      catch(Exception e)
      {
         throw new RuntimeImgException(
            "IPTC: Error creating XML doc\n"+ e.toString(),
                                       209, e);
      }

      return(doc);

   } // end buildXML


   /***********************************************************************
    * NAME:
    *   getSequenceFromList
    *
    * Description:
    *
    *   Returns the entry of a_list whose sequence number equals
    *   a_tagSequence. If no entry matches, the last entry of the list is
    *   returned; null if the list is null or empty.
    *
    ***********************************************************************/
   private IPTCData getSequenceFromList(
                    int a_tagSequence, List<IPTCData> a_list)
   {
      // Declarations
      Iterator iterList = null;
      IPTCData value = null;

      try
      {
         if (null != a_list)
         {
            iterList = a_list.iterator();
            while (iterList.hasNext())
            {
               value = (IPTCData)iterList.next();
               if (a_tagSequence == value.m_sequence)
               {
                  break;
               }
            } // end while
         } // end if
      }
      catch(Exception e)
      {
         throw new RuntimeImgException("Error creating XML doc\n"
                + e.toString(), 209, e);
      }

      return(value);

   } // end getSequenceFromList


   /***********************************************************************
    * Description:
    *
    * Validates the length of the raw data against the field definition
    * and converts it to a String according to the field type.
    *
    *  @return the value as a String, or null if it cannot be made
    *
    ***********************************************************************/
   private String getValue(IPTCField a_field, byte[] a_val)
   {
      // define variables
      int       length = a_val.length;
      String    value = null;

      // if registered type is string and length of data is more than permitted,
      // or type is not string and length differs from the required size,
      // then this data cannot form a valid tag
      if ((IPTC_STRING == a_field.type && length > a_field.size) || 
          (IPTC_STRING != a_field.type && length != a_field.size))
      {
        return null;
      }

      // data length is of permitted length for this data type - get the tag value here
      try
      {
         switch (a_field.type)
         {
         case IPTC_STRING:
            value = new String(a_val, IPTC_CHARSET);
            // remove non-printing chars
            value = Utils.cleanAndTrim(value, IPTC_REPLACEMENT_CHAR);
            break;
         case IPTC_UNSIGNED_INT:
            // convert array of bytes to int
            int theIntValue = 0;
            for (int jj = 0; jj < a_val.length; jj++)
               theIntValue = (theIntValue << 8) | (a_val[jj] & 0xFF);
            value = Integer.toString(theIntValue);
            break;
         case IPTC_DATE:
            // length of 8?
            value = new String(a_val, IPTC_CHARSET);
            SimpleDateFormat dateformat = new SimpleDateFormat(IPTC_DATE_FORMAT);
            dateformat.setLenient(false);
            dateformat.parse(value);
            value = value.substring(0,4)+"-"+value.substring(4,6)+"-"+value.substring(6);
            break;
         case IPTC_TIME:
            value = new String(a_val, IPTC_CHARSET);
            SimpleDateFormat timeFormat = new SimpleDateFormat(IPTC_TIME_FORMAT);
            timeFormat.setLenient(true);
            timeFormat.parse(value);
            value = value.substring(0,2)+":"+value.substring(2,4)+":"+value.substring(4,6)+value.substring(6,9)+":"+value.substring(9);
            break;
         default:
            throw new RuntimeImgException("bad IPTC type: "+ a_field.type, 209);
         } // end switch

     }
      catch (UnsupportedEncodingException e)
      {
         throw new RuntimeImgException(
            "IPTC: Character set unsupported by JVM\n"+ e.toString(),
            209, e);
      }
      catch (ParseException e)
      {
         debugPrinter.print("Date parse exception tagName:value "+a_field.name+":"+value);
         value = null;
      }
      catch (Exception e)
      {
         debugPrinter.print("Unable to make value for field " + a_field.name);
         value = null;
      } 

      return (value);

   } // end getValue


   // required method for implementing MetaHandler
   @Override
   public int getFormatType()
   {
      return(IPTC_METADATA);
   }

   // required method for implementing MetaHandler
   @Override
   public void putMetadata(SeekableOutputStream a_outstr, String a_encoding, long a_maxLength) throws IOException
   {
      throw (new RuntimeImgException("No putMetadata() for IPTC", 206));
   }

   @Override
   public long getOutputLength()
   {
      return (0);
   }


   /***********************************************************************
    * NAME:
    *
    * Description:
    *
    *   This method nextTag goes to the next tag present in the input
    *   stream using m_instr, specifically looking for the Application
    *   Record type, and reads its value.
    *
    *   @return IPTCData containing the tag and value from the IPTC stream
    *
    ***********************************************************************/
   private IPTCData nextTag() throws IOException
   {
      // Declarations
      int iptc_dataset = 0;
      int iptc_tagSize = 0;
      IPTCField field = null;
      byte[] tagValue = null;
      int readLength = 0;
      String value;
      IPTCData tag = null;

      while (true)
      {
         // 1] read next marker tag, if it is an IPTC marker, deal else continue
         readLength = m_instr.readUnsignedByte();
         if (RECORD_MARKER != readLength)
            continue;

         // 2] read the next byte to get the next data set record type
         readLength = m_instr.readUnsignedByte();
         if (APPLICATION_RECORD != readLength)
            continue;

         iptc_dataset = m_instr.readUnsignedByte(); 
         iptc_tagSize = m_instr.readUnsignedShort();   // 2 bytes = tag_length
        
         // check to see if tagSize is the extended datatype as per IPTC
         // spec 2 bytes in extended format: vvvvvvv1 vvvvvvvv
         if ((iptc_tagSize & 0x8000) != 0)
         { 
           // valid IPTC dataset record with very large length not supported
           // we don't support IPTC extended datasets yet
           throw new IOException("IPTC extended dataset found");
         }

         // if tag is unrecognized, we will find out here
         field = m_mapIptc.get(new Integer(iptc_dataset));
         if (null != field)
         {
            // 3] allocate a buff for the value, then read it
            tagValue = new byte[iptc_tagSize];
            m_instr.readFully(tagValue);

            // 4] get the value for the tag
            value = getValue(field, tagValue);
            // value will be null if parse failed
            if (null != value && value.length() > 0)
            {
               tag = new IPTCData(iptc_dataset, value);
            }
         }
         else
         {
              // tag is not in our idea of metadata in IPTC, just log it
              debugPrinter.print("IPTC: unrecognized tag "+iptc_dataset);
            // skip tag value
               m_instr.skipBytes(iptc_tagSize);
         }

         if (tag != null)
         {
             break;
         }

      } // end while

      return(tag);

   } // end nextTag

// field class is just a struct-alike of IPTC parms
private static class IPTCField
{
   int tag;
   int type;
   boolean repeatable;
   int size;
   String name;

   public IPTCField(int a_tag, int a_type, boolean a_repeatable, int a_size,
                    String a_name)
   {
      tag = a_tag;
      type = a_type;
      repeatable = a_repeatable;
      size = a_size;
      name = a_name;
   }
}

// IPTC tag value class
private class IPTCData
{
   int m_tag;
   int m_sequence;  // for when to group things
   String m_value;
   
   public IPTCData(int a_tag, String a_value)
   {
      m_tag = a_tag;
      m_value = a_value;
   }
}

} // end MetaIPTC
