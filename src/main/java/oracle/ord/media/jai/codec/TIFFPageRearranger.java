package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.ord.media.img.CvtCommand;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.RWUtils;
import oracle.ord.media.jai.io.SeekableOutputStream;

/** TIFFPageRearranger takes a TIFF input stream and a command and
 *  writes a TIFF stream with the pages deleted, moved or added according
 *  to the command to a seekable output stream.
**/
public class TIFFPageRearranger {

	private static DebugPrinter debugPrinter;
	private static final int HEADER_BYTES=4;
	private static final int IFD_OFFSET_SIZE = 4;
	private static final long FIRST_IFD_OFFSET_POS = HEADER_BYTES;
	private static final int TAG_VALUEOFFSET_SIZE = 4;	
	private static final int CHUNK_SIZE = 8192;

	static {
	    debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);
	}
	
	private SeekableStream m_instr;	
	private int m_numberOfPages;	
	private boolean m_isBigEndian;
	private int m_sourceCompression;
	private SeekableOutputStream m_outstr;
	private CvtCommand m_cpr;
	private boolean m_deleteByTagValue=false;
	private int m_deleteTag;
	private int m_deleteTagValue;
	
	private SeekableStream[] m_pages2Add;
	private boolean m_checkCompressionMatch = false;
	private boolean m_isCompressionMatch = true;

	private ArrayList<TIFFIFD> m_outputIFDList;

	public TIFFPageRearranger( SeekableStream instr, 
				   OutputStream outstr, 
				   CvtCommand cpr
				   ) throws ImgException
	{
	    m_instr = instr;

	    if (outstr instanceof SeekableOutputStream)
		m_outstr = (SeekableOutputStream) outstr;
	    else
		throw new ImgException(2);	    	    
	    
	    m_cpr = cpr;
	}

    public void setPages2Add(SeekableStream[] pages2Add) {
	m_pages2Add = pages2Add;
    }
    
   public void rearrange() throws IOException, ImgException
    {
	long pos = m_instr.getFilePointer();
	m_instr.seek(0);
	byte[] bytes = new byte[HEADER_BYTES];
	m_instr.readFully(bytes, 0, HEADER_BYTES);
	m_isBigEndian = TIFFFastPageSelector.isBigEndian(bytes);

	m_outputIFDList = new ArrayList<TIFFIFD>();
	
	if( m_cpr.hasDeletePages && m_cpr.deleteByTagValue ){
	    m_deleteByTagValue=m_cpr.deleteByTagValue;
	    m_deleteTag=m_cpr.deleteTag;
	    m_deleteTagValue=m_cpr.deleteTagValue;
	}
	
	m_checkCompressionMatch = false;
	
	m_numberOfPages = readIFDs( m_instr, 0 );
	if( m_outputIFDList.size() == 0 ){
	    throw new ImgException(725);
	}

	rearrangeIFDs();

	writeToOutputStream( bytes );
	m_instr.seek(pos);
    }


   public boolean addPages() throws IOException, ImgException {
       long pos = m_instr.getFilePointer();
       long[] pages2AddPos = new long[m_pages2Add.length];
       for (int i = 0; i < m_pages2Add.length; i++) {
    	   pages2AddPos[i] = m_pages2Add[i].getFilePointer();
       }

       //check endianness
       m_instr.seek(0);
       byte[] bytes = new byte[HEADER_BYTES];
       m_instr.readFully(bytes, 0, HEADER_BYTES);
       m_isBigEndian = TIFFFastPageSelector.isBigEndian(bytes);
       for (int i = 0; i < m_pages2Add.length; i++) {
    	   m_pages2Add[i].seek(0);
    	   bytes = new byte[HEADER_BYTES];
           m_pages2Add[i].readFully(bytes, 0, HEADER_BYTES);
           if (TIFFFastPageSelector.isBigEndian(bytes)!= m_isBigEndian) return true;
       }

       m_outputIFDList = new ArrayList<TIFFIFD>();
       
       m_checkCompressionMatch = true;
       m_numberOfPages = readIFDs( m_instr, 0 );
       if( !m_cpr.hasAddPages ) {
          throw new RuntimeImgException("No addPages", 599);
       }
       int addPosition = m_cpr.addPosition;
       if(addPosition==Integer.MAX_VALUE){
	    addPosition = m_numberOfPages;
       }
       for (int i = 0 ; i < m_pages2Add.length; i++) {
    	   int numPages2Add = readIFDs(m_pages2Add[i], addPosition);
    	   debugPrinter.print("Image " + i + " has " + numPages2Add + " pages");
    	   if (!m_isCompressionMatch) {
    		   return true;
    	   }
    	   addPosition += numPages2Add;
       }
       
       writeToOutputStream( bytes );
       m_instr.seek(pos);
       for (int i = 0; i < m_pages2Add.length; i++) m_pages2Add[i].seek(pages2AddPos[i]);
       return false;
   }
    private void writeToOutputStream( byte[] header ) throws IOException
    {
	long outputTagOffsetPos = FIRST_IFD_OFFSET_POS;

	m_outstr.seek(0);
	m_outstr.write(header);
		
	RWUtils.writeUnsignedInt(m_outstr, 0, m_isBigEndian);

	for( int j = 0; j < m_outputIFDList.size(); j++ ) {

	    TIFFIFD tiffifd = m_outputIFDList.get(j);
	    tiffifd.setIFDOffsetPos( outputTagOffsetPos );

	    int datatag_idx = writeData( tiffifd );
	    //pad one byte here if the pos(outstr) is odd
	    padToWordBoundary();

	    long ifdstart = m_outstr.getFilePointer();  //also offset to the IFD

	    tiffifd.setIFDOffset(ifdstart);	    

	    debugPrinter.print("IFD " + tiffifd.getIFD() + " offset is " + ifdstart);
	    debugPrinter.print("IFD " + tiffifd.getIFD() + " offset position is " + tiffifd.getIFDOffsetPos());

	    outputTagOffsetPos = writeIFD( ifdstart, tiffifd, datatag_idx );
	}

        for(int j = 0; j < m_outputIFDList.size(); j++) {
            TIFFIFD tiffifd = m_outputIFDList.get(j);
	    m_outstr.seek(tiffifd.getIFDOffsetPos());
	    RWUtils.writeUnsignedInt(m_outstr, tiffifd.getIFDOffset(), m_isBigEndian);
	}
    }
    
    private int writeData( TIFFIFD ifdToWrite ) throws IOException 
    {
	int datatag_idx = -1;
 	long[] strip_offsets, strip_counts;
	long[] output_strip_offsets;

	ArrayList dirs = ifdToWrite.getDirs();	
	SeekableStream instr = ifdToWrite.getInputStream();

	for( int i = 0; i < dirs.size(); i++ ) {
            TIFFDirEntry dirEntry = (TIFFDirEntry) dirs.get(i);
	    TIFFSimpleTag tagObj = dirEntry.getTag();
	    
	    if( tagObj.isStripByteCountTag() ) {
		datatag_idx = i;

		strip_offsets = dirEntry.getStripOffsets();	
		strip_counts = dirEntry.getStripCounts();

		debugPrinter.print("IFD " + ifdToWrite.getIFD() + " has " + strip_counts.length + " strips/tiles");

		output_strip_offsets = new long[ strip_offsets.length ];

		for( int k = 0; k < strip_offsets.length; k++ ) {
		    //pad one byte here if the pos(outstr) is odd
		    padToWordBoundary();

		    // remember where the strip/tile goes in the output
		    output_strip_offsets[k] = m_outstr.getFilePointer();

		    instr.seek( strip_offsets[k] );

		    RWUtils.copyBytes(instr, m_outstr, strip_counts[k], CHUNK_SIZE);
		    debugPrinter.print("Writing data from " +  output_strip_offsets[k] +
			    	       " for " + strip_counts[k] + " bytes");
		}

		dirEntry.setStripOffsets( output_strip_offsets );

		return datatag_idx;
	    }
	}
    
	throw new RuntimeImgException("No data for IFD " + ifdToWrite.getIFD(),
								  599);
    }
    
    private long writeIFD( long ifdOffset, TIFFIFD ifdToWrite, int datatag_idx ) 
	throws IOException 
    {
	long addl_data_offset;
	ArrayList addl_data_idx;
	
	ArrayList dirs = ifdToWrite.getDirs();
	SeekableStream instr = ifdToWrite.getInputStream();
	
	// IFD offset was computed earlier

	// write tag count
	RWUtils.writeUnsignedShort(m_outstr, dirs.size(), m_isBigEndian);

        // IFD   	2 bytes for tag_count field
	//	sizeof(tag)*tag_count  -- Directory Entries
	//	4 bytes to point to the next IFD thru offsets, or 0
	// addl data
	

	// compute the offset where we will write addl data for each IFD
        addl_data_offset = ifdOffset + 2 + 12*dirs.size() + 4;

        addl_data_idx = new ArrayList();

    	// write out the directory entries
	for( int j = 0; j < dirs.size(); j++ ) {

            TIFFDirEntry dirEntry = (TIFFDirEntry) dirs.get(j);
	    TIFFSimpleTag tag = dirEntry.getTag();
	    
	    if( tag.isDataOffsetTag() ) {
		long[] strip_offsets = ((TIFFDirEntry) dirs.get(datatag_idx)).getStripOffsets();
	
		m_outstr.write( tag.rawDirectoryEntry, 0, 2 ); // tag#
		RWUtils.writeUnsignedShort(m_outstr, TIFFSimpleTag.TIFF_LONG, m_isBigEndian); // data type LONG
		
		RWUtils.writeUnsignedInt(m_outstr, strip_offsets.length, m_isBigEndian);

		if (strip_offsets.length > 1) {
				
		    // where the addl data will start
		    RWUtils.writeUnsignedInt(m_outstr, addl_data_offset, m_isBigEndian);
		    addl_data_offset += TIFFSimpleTag.sizeOfType[TIFFSimpleTag.TIFF_LONG]*strip_offsets.length;

		    addl_data_idx.add(j);  // here is the index of tag entry , where the data has to be written
		}
		else
		    RWUtils.writeUnsignedInt(m_outstr, strip_offsets[0], m_isBigEndian);
	    }	
	    else if( tag.isStripByteCountTag() ) {
			
		long[] strip_counts = ((TIFFDirEntry) dirs.get(datatag_idx)).getStripCounts();
		
		m_outstr.write( tag.rawDirectoryEntry, 0, 2 ); // tag#
		RWUtils.writeUnsignedShort(m_outstr, TIFFSimpleTag.TIFF_LONG, m_isBigEndian); // data type LONG
		
		RWUtils.writeUnsignedInt(m_outstr, strip_counts.length, m_isBigEndian);

		if (strip_counts.length > 1) {
    			// where the addl data will start
	    		RWUtils.writeUnsignedInt(m_outstr, addl_data_offset, m_isBigEndian);
			//update offset for addl data
			addl_data_offset += TIFFSimpleTag.sizeOfType[TIFFSimpleTag.TIFF_LONG]*strip_counts.length;

			addl_data_idx.add(j);
		}
		else
	    		RWUtils.writeUnsignedInt(m_outstr, strip_counts[0], m_isBigEndian);
	    }
	    else if( tag.isIFDOffsetTag() ) {
	    
		m_outstr.write( tag.rawDirectoryEntry, 0, 8 ); //Tag ID + Type + count which is 1
		
		RWUtils.writeUnsignedInt(m_outstr, addl_data_offset, m_isBigEndian);
		
		//offset for addl data in the subIFD
		addl_data_offset += dirEntry.getSubIFDLength();
		
		//pad one byte here if the pos is odd
		if( (((int) addl_data_offset) & 1) != 0 )   // bit mask one byte
		    addl_data_offset++;

		addl_data_idx.add(j);
	    }
	    else if( !tag.isOffset ) {
		m_outstr.write( tag.rawDirectoryEntry );     		
	    }
	    else {
    		m_outstr.write( tag.rawDirectoryEntry, 0, 8 );

		// where the addl data will start
	    	RWUtils.writeUnsignedInt(m_outstr, addl_data_offset, m_isBigEndian);
	
		//update offset for addl data
		addl_data_offset += tag.dataLengthInBytes;

		//pad one byte if the pos is odd
		if( (((int) addl_data_offset) & 1) != 0 )   // bit mask one byte
		    addl_data_offset++;

		addl_data_idx.add(j);
		
	    }
 	} 


	long ifdend = m_outstr.getFilePointer();

	// write offset to next IFD, which for now is just 4 bytes of zero
	RWUtils.writeUnsignedInt(m_outstr, 0, m_isBigEndian);

        // Write out additional data: arrays already read for offsets and counts,
	//  sub IFDs and any data for other tags stored outside the entries.
	  for( int j=0; j < addl_data_idx.size(); j++ ) {
		    TIFFDirEntry dirEntry = (TIFFDirEntry) dirs.get( ((Integer) addl_data_idx.get(j)).intValue() );
    	    TIFFSimpleTag tag = dirEntry.getTag();

	    if( tag.isDataOffsetTag() ) {
	    	long[] strip_offsets = ((TIFFDirEntry) dirs.get(datatag_idx)).getStripOffsets();	
			for( int k = 0; k < strip_offsets.length; k++ )  {
	    		    RWUtils.writeUnsignedInt(m_outstr, strip_offsets[k], m_isBigEndian);
			}
		} 
	    else if( tag.isStripByteCountTag() ) {

	    	long[] strip_counts = ((TIFFDirEntry)dirs.get(datatag_idx)).getStripCounts();
			for( int k = 0; k < strip_counts.length; k++ )  {
	    		    RWUtils.writeUnsignedInt(m_outstr, strip_counts[k], m_isBigEndian);
			}
		} 
	    else if( tag.isIFDOffsetTag() ) {
		writeSubIFD( instr, dirEntry );
	    }
	    else if( tag.isOffset ) {
		instr.seek( tag.valueOffset );
		    
    	    	RWUtils.copyBytes(instr, m_outstr, tag.dataLengthInBytes, CHUNK_SIZE);

		// pad to word boundary if data is odd number of bytes
	    	padToWordBoundary();
		
	    }
            
	}
	
	return ifdend;
    }

    private void padToWordBoundary() throws IOException
    {
	if( (((int) m_outstr.getFilePointer()) & 1) != 0 )
        	    m_outstr.write(0);
    }

    private void writeSubIFD( SeekableStream instr, TIFFDirEntry ifdentry ) throws IOException
    {
	TIFFSimpleTag tag = ifdentry.getTag();
	TIFFIFD ifd = ifdentry.getSubIFD();
	if( ifd == null )
   	    throw new RuntimeImgException("Empty sub ifd for tag "+tag.tag,
								 599 );
	ArrayList dirs = ifd.getDirs();
   	if( dirs == null )
   	    throw new RuntimeImgException("Empty directory entries for sub ifd of tag "+tag.tag,
								 599 );

	RWUtils.writeUnsignedShort(m_outstr, dirs.size(), m_isBigEndian);

 	// Where the entries of this IFD start, so that we can resolve the addl data offsets

	long filePos = m_outstr.getFilePointer();

	long subifd_addl_data_offset = filePos+12*dirs.size()+ 4;

	ArrayList addl_data_idx = new ArrayList();

    	// write out the directory entries
	for( int j = 0; j < dirs.size(); j++ ) {

            TIFFDirEntry dirEntry = (TIFFDirEntry) dirs.get(j);
	    TIFFSimpleTag t = dirEntry.getTag();

	    if( !t.isOffset ) {
    		m_outstr.write( t.rawDirectoryEntry );
	    }
	    else {
    		m_outstr.write( t.rawDirectoryEntry, 0, 8 );

		// where the addl data will start
	    	RWUtils.writeUnsignedInt(m_outstr, subifd_addl_data_offset, m_isBigEndian);
	
		//update offset for addl data
		subifd_addl_data_offset += t.dataLengthInBytes;

		//pad one byte here if the pos is odd
		if( (((int) subifd_addl_data_offset) & 1) != 0 )   // bit mask one byte
		    subifd_addl_data_offset++;

		addl_data_idx.add(j);
	    }
	}

	// write offset to next IFD, which is 0 for a sub IFD
	RWUtils.writeUnsignedInt(m_outstr, 0, m_isBigEndian);

        // Write out additional data for tags stored outside the entries.
	for( int j=0; j < addl_data_idx.size(); j++ ) {
	    TIFFDirEntry dirEntry = (TIFFDirEntry)dirs.get(((Integer) addl_data_idx.get(j)).intValue());
	    TIFFSimpleTag t = dirEntry.getTag();

	    if( t.isOffset ) {
		instr.seek( t.valueOffset );
		    
    	    	RWUtils.copyBytes(instr, m_outstr, t.dataLengthInBytes, CHUNK_SIZE);
		padToWordBoundary();
	    }
            
	}	
    }

    // Reads all IFDs of the stream, inserts them into m_outputIFDList at
    // startingOutIFD and returns the number of pages read.
    private int readIFDs( SeekableStream instr, int startingOutIFD ) throws IOException 
    {
        long next_ifd_offset;
    	int length;
    	byte[] dirbytes;
	int tag_count;
	ArrayList<TIFFIFD> inputIFDList = new ArrayList<TIFFIFD>();
	Set<Long> visitedOffsets = new HashSet<Long>();
	boolean hasSBO=false;
	boolean hasSBC=false;
	int sbo_idx=-1;
		
	instr.seek( FIRST_IFD_OFFSET_POS );
	
	int current_ifd=0;	

	do {
	    TIFFIFD ifd = new TIFFIFD(instr, current_ifd);

	    next_ifd_offset = RWUtils.readUnsignedInt(instr, m_isBigEndian); 

	    if( next_ifd_offset == 0 )
		break;

	    if( !visitedOffsets.add(next_ifd_offset) )
		throw new RuntimeImgException("IFD chain loops back to offset " + next_ifd_offset,
								 705);

	    instr.seek( next_ifd_offset );

            tag_count = RWUtils.readUnsignedShort(instr, m_isBigEndian);

	    debugPrinter.print("IFD "+ current_ifd + " has " + tag_count + " DEs");

	    length = tag_count * 12;
    	    dirbytes = new byte[length];

    	    instr.readFully(dirbytes);

	    TIFFSimpleTag[] tags = TIFFSimpleTag.parseDirectory(dirbytes, m_isBigEndian);

	    hasSBO=false;
	    hasSBC=false;
	    boolean toDelete=false;
	    
	    // set up the ifd from the directory entries
	    for( int i = 0; i < tag_count; i++ ) {

		TIFFSimpleTag tag = tags[i];
		TIFFDirEntry direntry = new TIFFDirEntry( i, tag );
		
		debugPrinter.print( tag.toString());

		
		if(m_deleteByTagValue && tag.tag==m_deleteTag && tag.valueOffset==m_deleteTagValue ){
		    //The tag is what we want to delete
		    toDelete=true;
		    break;
		}

		if( !tag.isInvalid ) {
	
		    // added pages must use the compression of the source
		    if( tag.tag == TIFFSimpleTag.TIFF_TAG_COMPRESSION_TYPE && m_checkCompressionMatch) { 
		    	if (m_instr == instr){
		    	    if (current_ifd == 0) m_sourceCompression = tag.valueOffset;
		    	}else{//For addPage
		    	    if (tag.valueOffset != m_sourceCompression) {
				m_isCompressionMatch = false;
				debugPrinter.print("The source compression is " + m_sourceCompression + " vs " +
							"current compression " + tag.valueOffset );
				return 0;
				
		    	    }		      
		    	}
		    }

		    if( tag.isDataOffsetTag() ) {
			if( hasSBO )
	    		    throw new RuntimeImgException("Multiple StripOffsets (0x111) or TileOffsets (0x144) tags found.",
								 705);
	    	    	hasSBO = true;  // found the StripOffsets tag
		
			sbo_idx = i;
		
			ifd.add(direntry);
		    }
		    else if( tag.isStripByteCountTag() ) {
			if( hasSBC )
	    		    throw new RuntimeImgException("Multiple StripByteCounts (0x117) or TileByteCounts (0x145) tags found.",
								 705);
			hasSBC = true;  // found the StripByteCount tag
			TIFFSimpleTag tagSBO, tagSBC = tag;
			int sizeOfOffsets, sizeOfCounts;
			byte[] dataOffsets;
	    		byte[] dataCounts;

	    		if (!hasSBO)
	    		    throw new RuntimeImgException("Neither StripOffsets (0x111) nor TileOffsets (0x144) tag found.",
								 705);
   
	    		tagSBO = tags[sbo_idx];

	    		long[] offsets;
			if( tag.isOffset || tagSBO.isOffset ) {
			    // a table is stored outside the directory entries; one that fits is read from its entry

		    	    long currentPosition = instr.getFilePointer();

	    		    instr.seek(tagSBO.isOffset ? tagSBO.valueOffset : next_ifd_offset + 2 + 12*sbo_idx + 8);
		    	    dataOffsets = readTable(instr,
					(long) TIFFSimpleTag.sizeOfType[tagSBO.type]*tagSBO.count);
			    sizeOfOffsets = dataOffsets.length;

	    		    instr.seek(tagSBC.isOffset ? tagSBC.valueOffset : next_ifd_offset + 2 + 12*i + 8);
		    	    dataCounts = readTable(instr,
					(long) TIFFSimpleTag.sizeOfType[tagSBC.type]*tagSBC.count);
			    sizeOfCounts = dataCounts.length;

		    	    instr.seek(currentPosition);
			}
			else {
			    sizeOfOffsets = (int) tagSBO.dataLengthInBytes;

			    dataOffsets = new byte[sizeOfOffsets];
			    System.arraycopy(tagSBO.rawDirectoryEntry, 
						   8, dataOffsets,
						   0, sizeOfOffsets);
			    dataCounts = new byte[(int) tagSBC.dataLengthInBytes];
			    System.arraycopy(tagSBC.rawDirectoryEntry, 
						   8, dataCounts,
						   0, dataCounts.length);
			}
			
			offsets = convertToLongArray( dataOffsets, 
					TIFFSimpleTag.sizeOfType[tagSBO.type],
					m_isBigEndian );

			direntry.setStripOffsets( offsets );
		
			debugPrinter.print("number of strips/tiles: " + offsets.length);

			long[] counts;
			counts = convertToLongArray( dataCounts, 
					TIFFSimpleTag.sizeOfType[tagSBC.type],
					m_isBigEndian );		

			if( counts.length != offsets.length )
	    		    throw new RuntimeImgException("The strip/tile offset and count table lengths not equal",
								 705);

			//Now set up the strip/tile counts
	    		direntry.setStripCounts( counts );

			ifd.add(direntry);
		    }
		    else if( tag.isIFDOffsetTag() ) {
        		// so we know where instr pointer currently is
		    	long curInStreamPos = instr.getFilePointer();

		    	instr.seek(tag.valueOffset);
		    	TIFFIFD nestedIFD = parseSimpleIFD(instr);
		    	direntry.setSubIFD(nestedIFD);

		    	instr.seek(curInStreamPos);

		    	ifd.add(direntry);
		    }
		    else {
			ifd.add(direntry);
		    }
	
		}
		
	    }
	    if( !toDelete ) {
	    	if( !hasSBC )
	    	    throw new RuntimeImgException("Neither StripByteCounts (0x117) nor TileByteCounts (0x145) tag found.",
								 705);
		
		inputIFDList.add(ifd);
		current_ifd++;
	    }
		    
	} while(true);

	m_outputIFDList.addAll( startingOutIFD, inputIFDList );

	return current_ifd;

    }

    private TIFFIFD parseSimpleIFD(SeekableStream strm) throws IOException {
    	long subIFDLengthInBytes = 0; // number bytes, including array data, in sub IFD
    	int length;
    	byte[] dirbytes;
	int tag_count;

	TIFFIFD ifd = new TIFFIFD(strm, 0); // this index is not used for an sub ifd

	tag_count = RWUtils.readUnsignedShort(strm, m_isBigEndian);
	debugPrinter.print("This subIFD has " + tag_count + " DEs");

	subIFDLengthInBytes = 2 + 4; // tag count and next IFD offset, and 12 for each entry kept below

    	length = tag_count * 12;

    	dirbytes = new byte[length];

    	strm.readFully(dirbytes);

	TIFFSimpleTag[] tags = TIFFSimpleTag.parseDirectory(dirbytes, m_isBigEndian);

	for( int i = 0; i < tag_count; i++ ) {
	    TIFFSimpleTag tag = tags[i];	
	    TIFFDirEntry direntry = new TIFFDirEntry( i, tag );

	    debugPrinter.print( tag.toString());

            if( !tag.isInvalid ) {
            	subIFDLengthInBytes += 12;
            	if( tag.isOffset ) // means the data length is larger than 4 bytes, and dataValueOffset
            	    // gives where the data actually starts
               	    subIFDLengthInBytes += tag.dataLengthInBytes;

        	// We need to pad 1 zero if subIFDLength is odd
        	if( (((int)subIFDLengthInBytes) & 1) != 0 )   // bit mask one byte
            	    subIFDLengthInBytes += 1;
	
		ifd.add(direntry);
            }

	}

	ifd.setLengthInBytes(subIFDLengthInBytes);

	return ifd;
    }

    private void rearrangeIFDs() throws IOException, ImgException 
    {
	if( m_cpr.hasDeletePages ) {
	    deletePageRearrange();
	    return;
	}

	if( m_cpr.hasMovePages ) {
	    movePageRearrange();
	    return;
	}

	throw new RuntimeImgException("No deletePages or movePages",
				      599 );
    }

    private void deletePageRearrange() throws IOException,ImgException
    {
	if(!m_cpr.deleteByTagValue ){
	    Map.Entry entry;
	    	
	    Iterator iter = m_cpr.deletePageRanges.entrySet().iterator();
	    entry = (Map.Entry)iter.next();
	    boolean[] deleted = new boolean[m_outputIFDList.size()];
	    int start, end;
	    for( int i = 0; i < m_outputIFDList.size(); i++ ) {
				int ifd = m_outputIFDList.get(i).getIFD();

				start = ((Integer) entry.getKey()).intValue();
				end = ((Integer) entry.getValue()).intValue();
				if( ifd > end ) {
		    					while( iter.hasNext() ) {
		        					entry = (Map.Entry)iter.next();
		        					start = ((Integer) entry.getKey()).intValue();
		        					end = ((Integer) entry.getValue()).intValue();
		        					if( ifd <= end )
				    						break;
		    					}
				}

				if( ifd < start )
		    					deleted[i] = false;
				else if( ifd >= start && ifd <= end )
		    					deleted[i] = true;		    	
	    		}
	
	    for( int i = deleted.length-1; i >= 0; i-- ) {
				if( deleted[i] ) {
		    					m_outputIFDList.remove(i);
		    					debugPrinter.print("Removing page "+i);
				}
	    		}
	    if(m_outputIFDList.size()==0)
		throw new ImgException(725);
	}
    }

    private void movePageRearrange() throws IOException,ImgException 
    {
	int[] fromToPage;
	int[] toPage;

	fromToPage = m_cpr.moveFromPages;
	toPage = m_cpr.moveToPages;

	int[] sortedToPage = new int[toPage.length];
	System.arraycopy( toPage, 0, sortedToPage, 0, toPage.length);

	Arrays.sort( sortedToPage );

	int[] specifiedOutputPages = new int[m_numberOfPages];

	Arrays.fill( specifiedOutputPages, -1 );

	for( int i = 0; i < fromToPage.length; i++ ) {

		int toPagePosition;

		// Integer.MAX_VALUE means the last page
		if(toPage[i]!=Integer.MAX_VALUE)//Not Max
		    toPagePosition = toPage[i];
		else //append at the end
		    toPagePosition = m_numberOfPages-1;
	    specifiedOutputPages[fromToPage[i]] = toPagePosition;
	}

	int nextFreeOutIFD = 0;
	int sortedToPageIdx = 0;

	for( int i = 0; i < m_numberOfPages; i++ ) {

	    int outIFD;

	    int inIFD = m_outputIFDList.get(i).getIFD();

	    // in this case there is no specified output location
	    if( specifiedOutputPages[i] == -1 ) {

	        outIFD = nextFreeOutIFD;

		// find the closest not used spot for the input IFD i
		if(sortedToPageIdx<sortedToPage.length)
		    while( true ) {
			debugPrinter.print("sortedToPageIdx " + sortedToPageIdx + " outIFD " + outIFD);
			if( outIFD < sortedToPage[sortedToPageIdx] )
			    break;
			else if( outIFD == sortedToPage[sortedToPageIdx] )
			    outIFD++;
			else {
			    sortedToPageIdx++;
			    if(sortedToPageIdx>=sortedToPage.length) break;
			}
	    	    }
	    
	        specifiedOutputPages[i] = outIFD;
	        nextFreeOutIFD = outIFD + 1;	
	    }

	    debugPrinter.print("input page " + inIFD + " is output page " + specifiedOutputPages[i]);
	    m_outputIFDList.get(i).updateIFD(specifiedOutputPages[i]);

	}

	sortByIFD( m_outputIFDList );
    }


    private void sortByIFD( ArrayList<TIFFIFD> ifdList )
    {
	Collections.sort(ifdList,new Comparator() {
	        public final int compare(Object first,Object second) 
		{
		    int ifd1 = ((TIFFIFD) first).getIFD();
		    int ifd2 = ((TIFFIFD) second).getIFD();

		    return( ifd1 > ifd2 ? 1 : ( ifd1 == ifd2 ? 0 : -1));
	        }
	    });	
    }


private static byte[] readTable(SeekableStream instr, long size) throws IOException
	{
		if( size < 0 || size > Integer.MAX_VALUE )
			throw new RuntimeImgException("Invalid strip/tile table size " + size, 705);
		ByteArrayOutputStream buf = new ByteArrayOutputStream((int) Math.min(size, CHUNK_SIZE));
		byte[] chunk = new byte[CHUNK_SIZE];
		long remaining = size;
		while( remaining > 0 ) {
			int n = (int) Math.min(remaining, CHUNK_SIZE);
			instr.readFully(chunk, 0, n);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}

private static long[] convertToLongArray(byte bytes[], int elementSize, boolean isBigEndian)
	{
		int count = bytes.length/elementSize;
		long[] v = new long[count];
		int offset;
		for(int i=0; i<v.length; i++){
			offset = i*elementSize;
			v[i] = getAsLong(bytes, offset, elementSize, isBigEndian);
		}

		return v;
	}

private static long getAsLong( byte[] bytes, int offset, int sizeOfElement, boolean isBigEndian )
	{
		long  theData;

		switch( sizeOfElement ) {

		case 1: // a one-byte (8 bit) value

	    	theData = ((long) bytes[offset]) & 0xFF;
	    	break;

		case 2: // a 2-byte (16 bit) value in either byte order

	    	if( isBigEndian )
			theData = ((long) (bytes[offset]&0xff) << 8)   | 	
	    		  ((long) (bytes[(1+offset)] & 0xff));
	   	else	// little endian
		theData = (((long) ((bytes[offset+1] & 0xff)) << 8)  |
			     ((bytes[offset] & 0xff)) );
	    	break;

		case 4: // a 4-byte (32 bit) value in either byte order

	    	if( isBigEndian )
	    	theData = ((long)(bytes[offset] & 0xff) << 24) | 	
		    ((long)(bytes[offset+1] & 0xff) << 16) |
		    ((long)(bytes[offset+2] & 0xff) << 8)  |
		    ((long)(bytes[offset + 3] & 0xff));
			else	// little endian
		theData =  ((long)(bytes[offset+3] & 0xff) << 24) |
			   ((long)(bytes[offset+2] & 0xff) << 16) |
			   ((long)(bytes[offset+1] & 0xff) << 8)  |
			   ((long)(bytes[offset] & 0xff));
	    		break;
		default:
		 	 throw new RuntimeImgException("Illegal data size in getAsLong of TIFFPageRearranger:"+sizeOfElement,
						    599);
        
    		} // end switch

		return theData;
    }


    /*
        A directory entry of an IFD, holding the strip/tile tables
        or the sub IFD where the tag has them.
     */
    private static class TIFFDirEntry {

    	private TIFFSimpleTag m_tag;
	private int m_de_idx;
    	private TIFFIFD m_subIFD = null;
    	private long m_subIFDLengthInBytes;
    
    	private long[] m_stripOffsets = null;
    	private long[] m_stripCounts = null;
    
    	TIFFDirEntry( int pos, TIFFSimpleTag t ) {
		m_de_idx = pos;
		m_tag = t;
    	}
    
    	TIFFSimpleTag getTag() {
		return m_tag;
    	}
    
    	void setSubIFD( TIFFIFD ifd ) {
    	    m_subIFD = ifd;
	    m_subIFDLengthInBytes = ifd.getLengthInBytes();
    	}
    
    	long getSubIFDLength() {
    	    return m_subIFDLengthInBytes;
    	}
    
    	TIFFIFD getSubIFD() {
	    return m_subIFD;
     	}

    	void setStripOffsets( long[] offsets )
   	{
	    m_stripOffsets = offsets;
	}

    	void setStripCounts( long[] counts )
   	{
	    m_stripCounts = counts;
	}

    	long[] getStripOffsets() 
    	{
	    return m_stripOffsets;
    	}

    	long[] getStripCounts()
    	{
	    return m_stripCounts;
    	}

    } // end TIFFDirEntry

    private static class TIFFIFD {

    private SeekableStream m_instr;
    private int m_ifd_idx; // page index
    private ArrayList<TIFFDirEntry> m_dirs;

    private long m_ifd_offset_pos;
    private long m_ifd_offset;

    // number of bytes describing TiffIFD, and additional arrays
    //  hanging off the IFDs.  -- used to compute the next IFD offset.
    //  Includes the 4 bytes of the next IFD offset
       private long m_lengthInBytes;

    TIFFIFD( SeekableStream in, int i )
    {
	m_instr = in;
	m_ifd_idx = i;

	m_dirs = new ArrayList<TIFFDirEntry>();
    }

    SeekableStream getInputStream()
    {
        return m_instr;
    }

    void add(TIFFDirEntry de) 
    {
        m_dirs.add(de);
	debugPrinter.print("Adding tag " + de.getTag().tag + " to IFD " + m_ifd_idx);
    }

    int getIFD() 
    {
        return m_ifd_idx;
    }

    void updateIFD( int newIFD )
    {
	m_ifd_idx = newIFD;
    }

    ArrayList<TIFFDirEntry> getDirs()
    {
	return m_dirs;
    }

    void setIFDOffset(long offset)
    {
	m_ifd_offset = offset;
    }

    long getIFDOffset()
    {
	return m_ifd_offset;
    }

   void setIFDOffsetPos( long pos )
   {
	m_ifd_offset_pos = pos;
   }

   long getIFDOffsetPos()
   {
	return m_ifd_offset_pos;
   }

  void setLengthInBytes( long length )
  {
	m_lengthInBytes = length;
  }

   long getLengthInBytes()
   {
	return m_lengthInBytes;
   }

    } // end TIFFIFD

}
