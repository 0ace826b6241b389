package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGImageReadParam;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.ImageInputStream;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.io.RWUtils;

/**
 * The class <code>JPEGHeader</code> consists of methods to read and write JPEG headers.
 *
 */
public class JPEGHeader{

	public static final byte JPEG_QTABLESIZE = 64;

	public static final int N_TABLES = 4;

	/** Start of Frame markers, non-differential, Huffman coding */
	public static final int M_SOF0 = 0xC0;

	/** Start of Frame markers, non-differential, Huffman coding */
	public static final int M_SOF1 = 0xC1;

	/** Start of Frame markers, progressive, Huffman coding */
	public static final int M_SOF2 = 0xC2;

	/** Start of Frame markers, lossless, Huffman coding */
	public static final int M_SOF3 = 0xC3;

	/** Same value as M_DHT */
	public static final int M_SOF4 = 0xC4;

	/** Start of Frame markers, differential, Huffman coding */
	public static final int M_SOF5 = 0xC5;

	/** Start of Frame markers, differential, progressive, Huffman coding */
	public static final int M_SOF6 = 0xC6;

	/** Start of Frame markers, differential, lossless, Huffman coding */
	public static final int M_SOF7 = 0xC7;

	/** Reserved for JPEG extensions */
	public static final int M_JPG = 0xC8;

	/** Start of Frame markers, non-differential, arithmetic coding */
	public static final int M_SOF9 = 0xC9;

	/** Start of Frame markers, non-differential, progressive, arithmetic coding */
	public static final int M_SOF10 = 0xCA;

	/** Start of Frame markers, non-differential, lossless, arithmetic coding */
	public static final int M_SOF11 = 0xCB;

	/** Same value as M_DAC */
	public static final int M_SOF12 = 0xCC;

	/** Start of Frame markers, differential, arithmetic coding */
	public static final int M_SOF13 = 0xCD;

	/** Start of Frame markers, differential, progressive, arithmetic coding */
	public static final int M_SOF14 = 0xCE;

	/** Start of Frame markers, differential, lossless, arithmetic coding */
	public static final int M_SOF15 = 0xCF;

	/** JPEG-LS marker */
	public static final int M_SOF55 =  0xF7;

	/** Huffman table specification */
	public static final int M_DHT = 0xC4;

	/** Arithmetic table specification */
	public static final int M_DAC = 0xCC;

	/** Restart Interval Termination */
	public static final int M_RST0 = 0xD0;

	/** Restart Interval Termination */
	public static final int M_RST1 = 0xD1;

	/** Restart Interval Termination */
	public static final int M_RST2 = 0xD2;

	/** Restart Interval Termination */
	public static final int M_RST3 = 0xD3;

	/** Restart Interval Termination */
	public static final int M_RST4 = 0xD4;

	/** Restart Interval Termination */
	public static final int M_RST5 = 0xD5;

	/** Restart Interval Termination */
	public static final int M_RST6 = 0xD6;

	/** Restart Interval Termination */
	public static final int M_RST7 = 0xD7;

	/** Start of Image */
	public static final int M_SOI = 0xD8;

	/** End of Image */
	public static final int M_EOI = 0xD9;

	/** Start of Scan */
	public static final int M_SOS = 0xDA;

	/** Define Quantization Table */
	public static final int M_DQT = 0xDB;

	/** Define Number of Lines */
	public static final int M_DNL = 0xDC;

	/** Define Restart Interval */
	public static final int M_DRI = 0xDD;

	/** Define Hierarchical Progression */
	public static final int M_DHP = 0xDE;

	/** Expand Reference Component */
	public static final int M_EXP = 0xDF;

	/** Application segments */
	public static final int M_APP0 = 0xE0;

	/** Application segments */
	public static final int M_APP1 = 0xE1;

	/** Application segments */
	public static final int M_APP2 = 0xE2;

	/** Application segments */
	public static final int M_APP3 = 0xE3;

	/** Application segments */
	public static final int M_APP4 = 0xE4;

	/** Application segments */
	public static final int M_APP5 = 0xE5;

	/** Application segments */
	public static final int M_APP6 = 0xE6;

	/** Application segments */
	public static final int M_APP7 = 0xE7;

	/** Application segments */
	public static final int M_APP8 = 0xE8;

	/** Application segments */
	public static final int M_APP9 = 0xE9;

	/** Application segments */
	public static final int M_APP10 = 0xEA;

	/** Application segments */
	public static final int M_APP11 = 0xEB;

	/** Application segments */
	public static final int M_APP12 = 0xEC;

	/** Application segments */
	public static final int M_APP13 = 0xED;

	/** Application segments */
	public static final int M_APP14 = 0xEE;

	/** Application segments */
	public static final int M_APP15 = 0xEF;

	/** Temporary marker */
	public static final int M_TEM = 0x01;

	/** Comment */
	public static final int M_COM = 0xFE;

	public static final int APP14LENGTH = 12;

	public int m_colorID;

	public JPEGImageReadParam jpegImageReadParam;

	public JPEGImageWriteParam jpegImageWriteParam;

	private int m_numComponents;

	private SeekableStream m_ins = null;

	private OutputStream m_outs = null;

	private DebugPrinter m_debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);

	private boolean m_isProgressive = false;

	private boolean m_sawAdobeMarker = false;

	// JPEG parameters
	private int m_SOF_TYPE = M_SOF0;

	private int m_bitsofsample = 8;

	private int m_image_height;

	private int m_image_width;

	private int m_xDensity = 1;

	private int m_yDensity = 1;

	private byte m_densityUnit = 0;

	private int m_adobeTransform;

	private boolean isSOFMarkerPresent = false;

	/**
	 * Gets the JPEG image read parameters read from the headers of the JPEG image.
	 *
	 * @return The <code>JPEGImageReadParam</code> object containing the information
	 *         from the headers.
	 */
	public JPEGImageReadParam getJPEGImageReadParam(){
		return jpegImageReadParam;
	}

	/**
	 * Gets the height of the image.
	 *
	 * @return The height of the image.
	 */
	public int getImageHeight(){
		return (m_image_height);
	}

	/**
	 * Gets the width of the image.
	 *
	 * @return The width of the image.
	 */
	public int getImageWidth(){
		return (m_image_width);
	}

	/**
	 * Gets the JPEG image write parameters.
	 *
	 * @return The <code>JPEGImageWriteParam</code> object.
	 */
	public JPEGImageWriteParam getEncodedTables(){
		return jpegImageWriteParam;
	}

	public boolean isProgressive(){
		return m_isProgressive;
	}

	/*
	 * returns SOF type of the Image
	 */
	int getSOFType(){
		return (m_SOF_TYPE);
	}

	/*
	 * returns the Number of bits of sample for the Image
	 */
	int getBitsOfSample(){
		return (m_bitsofsample);
	}

	public void setNumComponents(int numComp){
		m_numComponents = numComp;
	}

	public int getNumComponents(){
		return m_numComponents;
	}

	public void setXDensity(byte x, byte y){
		m_xDensity = ((((int) x) & 0xFF) << 8) | ((int) y & 0xFF);
	}

	public void setYDensity(byte x, byte y){
		m_yDensity = ((((int) x) & 0xFF) << 8) | ((int) y & 0xFF);
	}

	public void setDensityUnit(byte unit){
		m_densityUnit = unit;
	}

	public int getXDensity(){
		return m_xDensity;
	}

	public int getYDensity(){
		return m_yDensity;
	}

	public byte getDensityUnit(){
		return m_densityUnit;
	}

	public void setAdobeMarker(boolean saw){
		m_sawAdobeMarker = saw;
	}

	public boolean getAdobeMarker(){
		return m_sawAdobeMarker;
	}

	/**
	 * Gets the Adobe transform value which specifies the color transformation that can
	 * be applied to the colors of the pixels for a particular image.
	 *
	 * @return The value of the Adobe transform.
	 */
	public int getAdobeTransform(){
		return (m_adobeTransform);
	}

	/**
	 * Sets the Adobe transform value.
	 *
	 * @param adobeTransform The value that specifies the color transformation that can be applied to the
	 *        colors of the image.
	 */
	public void setAdobeTransform(int adobeTransform){

		m_adobeTransform = adobeTransform;
	}

	/**
	 * Determines whether the colors of the pixels of the image are YCCK (YCbCr and Black).
	 *
	 * @return <code>true</code> if the colors of the pixels are YCCK;<code>false</code>
	 *         otherwise.
	 */
	public final boolean isYCCK(){
		if((this.getNumComponents() == 4) && (this.getAdobeMarker() == true) && (this.getAdobeTransform() != 0))
			return true;

		return false;
	}

	private HashMap m_markerMap = new HashMap();

	public static final int APP0LENGTH = 14;

	public JPEGHeader(){
		m_ins = null;
		m_outs = null;
	}

	private void close() throws java.io.IOException{
		if(m_ins != null && m_ins.markSupported())
			m_ins.reset();
		if(m_outs != null){
			m_outs.close();
			m_outs = null;
		}
	}

	private void addMarkerToMap(JPEGMarkerData jpegMarker){
		Integer keyInt = new Integer(jpegMarker.m_marker);
		Object tmpObj = m_markerMap.get(keyInt);
		LinkedList dataList;

		if(tmpObj == null){
			dataList = new LinkedList();
		}else{
			dataList = (LinkedList) tmpObj;
		}
		dataList.add(jpegMarker);
		m_markerMap.put(keyInt, dataList);
	}

	public boolean hasMarkerData(int marker){
		return m_markerMap.containsKey(new Integer(marker));
	}

	public LinkedList getMarkerData(int marker){
		Object tmpObj = m_markerMap.get(new Integer(marker));

		if(tmpObj != null){
			return (LinkedList) ((LinkedList) tmpObj).clone();
		}else{
			return null;
		}
	}

	private void writeMarker(int marker) throws java.io.IOException{
		m_outs.write(0xFF);
		m_outs.write(marker);
	}

	private int writeQTable(JPEGQTable qTable, int index) throws java.io.IOException{
		if(qTable == null){
			throw new RuntimeException("Quantization table empty for component: " + index);
		}

		int[] qTabData = qTable.getTable();

		if(qTabData == null){
			throw new RuntimeException("Quantization table empty for component: " + index);
		}

		int precision = 0;
		for(int i = 0; i < JPEG_QTABLESIZE; i++){
			if(qTabData[i] > 255){
				precision = 1;
			}
		}

		writeMarker(M_DQT);
		RWUtils.writeUnsignedShort(m_outs, ((precision > 0) ? 0x83 : 0x43));
		m_outs.write(index + (precision << 4));

		for(int i = 0; i < JPEG_QTABLESIZE; i++){
			if(precision > 0){
				m_outs.write(qTabData[i] >> 8);
			}
			m_outs.write(qTabData[i] & 0xff);
		}

		return precision;
	}

	private void writeHTable(JPEGHuffmanTable huffmanTable, int index) throws java.io.IOException{
		writeMarker(M_DHT);
		short[] bits = huffmanTable.getLengths();
		if(bits == null){
			throw new RuntimeException("Null bits table in Huffman Table: " + index);
		}
		int length = 0;
		for(int i = 0; i < 16; i++){
			length += bits[i];
		}
		RWUtils.writeUnsignedShort(m_outs, 2 + 1 + 16 + length);
		m_outs.write(index);
		for(int i = 0; i < 16; i++){
			m_outs.write(bits[i]);
		}
		short[] symbols = huffmanTable.getValues();
		if(symbols == null || symbols.length < length){
			throw new RuntimeException("Error in symbols of Huffman Table: " + index);
		}
		for(int i = 0; i < length; i++){
			m_outs.write(symbols[i]);
		}
	}

	static JPEGHuffmanTable[] getDefaultHuffmanTables(boolean dc){
		JPEGHuffmanTable[] tables = new JPEGHuffmanTable[2];

		if(dc){
			tables[0] = JPEGHuffmanTable.StdDCLuminance;
			tables[1] = JPEGHuffmanTable.StdDCChrominance;
		}else{
			tables[0] = JPEGHuffmanTable.StdACLuminance;
			tables[1] = JPEGHuffmanTable.StdACChrominance;
		}

		return tables;
	}

	public void writeTables(JPEGImageWriteParam jparam, OutputStream outs) throws java.io.IOException{
		if(outs == null){
			throw new RuntimeException("JPEG header output stream empty");
		}
		m_outs = outs;
		writeMarker(M_SOI);
		JPEGQTable[] quantTables = jparam.getQTables();
		if(quantTables == null){
			quantTables = new JPEGQTable[2];
			quantTables[0] = JPEGQTable.K1Luminance.getScaledInstance(jparam.getCompressionQuality(), true);
			quantTables[1] = JPEGQTable.K2Chrominance.getScaledInstance(jparam.getCompressionQuality(), true);
		}
		for(int i = 0; i < getNumComponents() && i < quantTables.length; i++)
			writeQTable(quantTables[i], i);
		JPEGHuffmanTable[] dcHTables = jparam.getDCHuffmanTables();
		if(dcHTables == null){
			dcHTables = getDefaultHuffmanTables(true);
		}
		JPEGHuffmanTable[] acHTables = jparam.getACHuffmanTables();
		if(acHTables == null){
			acHTables = getDefaultHuffmanTables(false);
		}
		for(int i = 0; i < 2; i++){
			if(dcHTables != null)
				writeHTable(dcHTables[i], i);
			if(acHTables != null)
				writeHTable(acHTables[i], i + 0x10);
		}
		writeMarker(M_EOI);
		close();
	}

	public void readHeader(InputStream inp, String format) throws java.io.IOException{
		m_ins = (SeekableStream) inp;
		JPEGHeaderReader reader = new JPEGHeaderReader(m_ins);
		reader.readJPEGHeader(format);
		close();
	}

	public void setSOFMarker(boolean value){
		isSOFMarkerPresent = value;
	}

	public boolean getSOFMarker(){
		return isSOFMarkerPresent;
	}

	public static byte[] createDefaultAPP0Marker(){
		byte[] ba = new byte[APP0LENGTH];
		ba[0] = 'J';
		ba[1] = 'F';
		ba[2] = 'I';
		ba[3] = 'F';
		ba[4] = 0;
		ba[5] = 0x01;
		ba[6] = 0x01;
		ba[7] = 0;
		ba[8] = 0x00;
		ba[9] = 0x01;
		ba[10] = 0x00;
		ba[11] = 0x01;
		ba[12] = 0;
		ba[13] = 0;
		return ba;
	}

	private class JPEGHeaderReader{
		int imHeight = 0;

		int imWidth = 0;

		int imPrecision = 0;

		int imNumComponents = 0;

		JPEGHuffmanTable[] achfts = new JPEGHuffmanTable[N_TABLES];

		JPEGHuffmanTable[] dchfts = new JPEGHuffmanTable[N_TABLES];

		JPEGQTable[] qtbs = new JPEGQTable[N_TABLES];

		byte[] app0Marker = new byte[0];

		int imRestartInterval = 0;

		int[][] compInfo = new int[0][0];

		int[] JFIFAPP0ID = { 0x4A, 0x46, 0x49, 0x46, 0 }; // '0' is intended ("JFIF\0")

		int marker = 0;

		int blockLength = 0;

		int adobeTransform = 0;

		boolean sawSOI = true;

		boolean sawSOF = false;

		boolean sawJFIFMarker = false;

		boolean sawAdobeMarker = false;

		boolean sawQT = false;

		boolean sawHT = false;

		boolean sawDRI = false;

		boolean hasReachedSOS = false;

		boolean hasReachedEOI = false;

		JPEGHeaderReader(SeekableStream ins) throws java.io.IOException{
			m_ins = ins;
			if(m_ins.markSupported())
				m_ins.mark(3000); // 3K
		}

		void readJPEGHeader(String format) throws java.io.IOException{
			int ff;

			m_debugPrinter.print("Start to read JPEG Header...");

			pre_scan_check: {
				setAdobeMarker(false);
				setSOFMarker(false);

				try{
					ff = m_ins.readUnsignedByte();
					marker = m_ins.readUnsignedByte();
					if((ff != 0xFF) || (marker != M_SOI)){
						throw new javax.imageio.IIOException("Image is not in JPEG format");
					}
					while(!hasReachedSOS & !hasReachedEOI){
						for(marker = 0; marker != 0xFF;)
							marker = m_ins.readUnsignedByte();
						while(marker == 0xFF)
							marker = m_ins.readUnsignedByte();
						if(marker == 0)
							continue;
						m_debugPrinter.print("Marker: " + Integer.toHexString(marker));
						switch(marker){
						case M_TEM:
						case M_RST0:
						case M_RST1:
						case M_RST2:
						case M_RST3:
						case M_RST4:
						case M_RST5:
						case M_RST6:
						case M_RST7:
							break;
						case M_SOF0:
						case M_SOF1:
						case M_SOF2:
						case M_SOF3:
						case M_SOF5:
						case M_SOF6:
						case M_SOF7:
						case M_SOF9:
						case M_SOF10:
						case M_SOF11:
						case M_SOF13:
						case M_SOF14:
						case M_SOF15:
						case M_SOF55: // JPEG-LS
							readSOF();
							m_SOF_TYPE = marker;
							setSOFMarker(true);
							break;
						case M_DHT:
							readDHT();
							break;
						case M_DAC:
							blockLength = m_ins.readUnsignedShort();
							if(blockLength < 2)
								throw new javax.imageio.IIOException("Bad block length in DAC marker");
							m_ins.skip(blockLength - 2);
							break;
						case M_SOI:
							throw new javax.imageio.IIOException("SOI duplicated");
						case M_EOI:
							hasReachedEOI = true;
							marker = 0;
							break;
						case M_SOS:
							readSOS();
							break;
						case M_DQT:
							readDQT();
							break;
						case M_DRI:
							blockLength = m_ins.readUnsignedShort();
							if(blockLength != 4)
								throw new javax.imageio.IIOException("Error in DRI marker length");
							this.imRestartInterval = m_ins.readUnsignedShort();
							sawDRI = true;
							break;
						case M_APP0:
							readAPP0();
							break;
						case M_APP14:
							m_debugPrinter.print("We got the APP14 marker");
							readAPP14();
							break;
						// APP1 and APP13 data is kept for later use
						case M_APP1:
						case M_APP13:
							blockLength = m_ins.readUnsignedShort();
							blockLength = blockLength - 2;
							if(blockLength < 0)
								throw new javax.imageio.IIOException("Bad block length in APP marker "
								+ Integer.toHexString(marker));
							addMarkerToMap(new JPEGMarkerData(marker, m_ins, m_ins.getFilePointer(), blockLength));
							m_ins.skip(blockLength);
							break;
						// skip any other marker
						default:
							blockLength = m_ins.readUnsignedShort();
							if(blockLength < 2)
								throw new javax.imageio.IIOException("Bad block length in marker "
								+ Integer.toHexString(marker));
							m_ins.skip(blockLength - 2);
							break;
						}
					} // while

					// obtain the default read parameters from the core reader
					ImageReader imr = null;
					if(format.equals("jpeg-ls")){
						imr = ImageIOAdapter.getImageReaderByFormat("jpeg-ls");
					}else if(format.equals("jpeg") || format.equals("tiff")){
						imr = ImageIOAdapter.getImageReaderByFormat("jpeg");
					}
					if(imr == null){
						throw new RuntimeException("Cannot find core jpeg writer!");
					}

					ImageInputStream input = ImageIO.createImageInputStream(m_ins);
					imr.setInput(input, true);

					jpegImageReadParam = (JPEGImageReadParam) imr.getDefaultReadParam();
					input.close();
					imr.dispose();
				}catch(javax.imageio.IIOException e){
					m_debugPrinter.print(e);
					throw e;
				}
			} // block pre_scan_check

			setNumComponents(imNumComponents);

			setupDecodeParam();
		}

		// Read start of frame
		// Process SOF marker
		private void readSOF() throws java.io.IOException{

			if(sawSOF == true)
				throw new javax.imageio.IIOException("SOF duplicated");

			if((marker == M_SOF2) || (marker == M_SOF10))
				m_isProgressive = true;

			blockLength = m_ins.readUnsignedShort(); // Lf
			imPrecision = m_ins.readUnsignedByte(); // P
			imHeight = m_ins.readUnsignedShort(); // Y
			imWidth = m_ins.readUnsignedShort(); // X
			imNumComponents = m_ins.readUnsignedByte(); // Nf
			setNumComponents(imNumComponents);

			blockLength -= 8;
			if((imHeight < 0) || (imWidth < 0) || (imNumComponents < 0))
				throw new javax.imageio.IIOException("Empty image");
			if(blockLength != (imNumComponents * 3))
				throw new javax.imageio.IIOException("Bad length in SOF header");

			compInfo = new int[imNumComponents][6];
			for(int cc = 0; cc < imNumComponents; cc++){
				compInfo[cc] = new int[6];
				compInfo[cc][0] = m_ins.readUnsignedByte(); // Ci
				int mix = m_ins.readUnsignedByte();
				compInfo[cc][1] = (mix >> 4) & 0xF; // Hi
				compInfo[cc][2] = mix & 0x0F; // Vi
				compInfo[cc][3] = m_ins.readUnsignedByte(); // Tqi
			}

			m_bitsofsample = imPrecision;

			sawSOF = true;
		}

		// Read SOS marker
		// Process SOS marker
		private void readSOS() throws java.io.IOException{

			if(sawSOF == false)
				throw new javax.imageio.IIOException("no SOF marker found");

			blockLength = m_ins.readUnsignedShort();
			int lNumComponents = m_ins.readUnsignedByte(); // Ns
			if(lNumComponents > compInfo.length)
				throw new javax.imageio.IIOException("Bad number of components in SOS marker");
			for(int i = 0; i < lNumComponents; i++){
				m_ins.readUnsignedByte(); // Csj
				int mix = m_ins.readUnsignedByte();
				compInfo[i][4] = (mix >> 4) & 0xF; // Tdj
				compInfo[i][5] = mix & 0x0F; // Taj
			}

			// the parameters Ss, Se, Ah, Al are left unread
			if(blockLength != ((lNumComponents * 2) + 6))
				throw new javax.imageio.IIOException("Bad block length in SOS marker");

			hasReachedSOS = true;
		}

		// Read Define Huffman Table
		private void readDHT() throws java.io.IOException{

			blockLength = m_ins.readUnsignedShort();
			if(blockLength < 2)
				throw new javax.imageio.IIOException("Bad block length in DHT marker");
			blockLength -= 2;
			short[] huffbits = new short[16];
			while(blockLength > 0){
				int hte = m_ins.readUnsignedByte();
				int nrsyms = 0;
				huffbits[0] = 0;
				for(int i = 1; i < 17; i++){
					huffbits[i - 1] = (short) m_ins.readUnsignedByte();
					nrsyms += huffbits[i - 1];
				}
				blockLength -= 17; // 1 + 16

				if((nrsyms > 256) || (nrsyms > blockLength))
					throw new javax.imageio.IIOException("Error in Huffman table");
				// Read symbols into a short array
				short[] hufval = new short[nrsyms];
				for(int i = 0; i < nrsyms; i++)
					hufval[i] = (short) m_ins.readUnsignedByte();
				blockLength = blockLength - nrsyms;
				if((hte & 0x10) != 0){
					hte -= 0x10;
					if((hte < 0) || (hte >= N_TABLES))
						throw new javax.imageio.IIOException("Huffman table index error");
					// Create tables and assign them to the right index
					achfts[hte] = new JPEGHuffmanTable(huffbits, hufval);
				}else{
					if((hte < 0) || (hte >= N_TABLES))
						throw new javax.imageio.IIOException("Huffman table index error");
					// Create tables and assign them to the right index
					dchfts[hte] = new JPEGHuffmanTable(huffbits, hufval);
				}

			}

			sawHT = true;
		}

		private void readDQT() throws java.io.IOException{

			blockLength = m_ins.readUnsignedShort();
			if(blockLength < 2)
				throw new javax.imageio.IIOException("Bad block length in DQT marker");
			blockLength = blockLength - 2;
			int[] qvalues = new int[JPEG_QTABLESIZE];
			while(blockLength > 0){
				int pqtq = m_ins.readUnsignedByte();
				int pq = pqtq >> 4; // precision
				int tq = pqtq & 0x0f; // Quantization table ID
				if(tq >= N_TABLES)
					throw new javax.imageio.IIOException("Quantization table error");
				// We got a new q table, so read it in

				for(int cc = 0; JPEG_QTABLESIZE > cc; cc++){
					if(pq == 0)
						qvalues[cc] = m_ins.readUnsignedByte();
					else
						qvalues[cc] = m_ins.readUnsignedShort();

				}
				qtbs[tq] = new JPEGQTable(qvalues);

				blockLength -= 1 + JPEG_QTABLESIZE;
				if(pq != 0)
					blockLength -= JPEG_QTABLESIZE;
			}
			sawQT = true;
		}

		private void readAPP0() throws java.io.IOException{
			int i;
			boolean isJFIF = true;

			blockLength = m_ins.readUnsignedShort();
			blockLength = blockLength - 2;
			if(blockLength < 0)
				throw new javax.imageio.IIOException("Bad block length in APP0 marker");

			// Test to see if this is really a JFIF header. We assume that
			// since APP14 is reserved for Adobe header, it can't be JFIF.
			if(blockLength >= APP0LENGTH){
				i = 0;
				while(i < JFIFAPP0ID.length){
					marker = m_ins.readUnsignedByte();
					if(marker != JFIFAPP0ID[i]){
						isJFIF = false;
						break;
					}
					i++;
				}
				if(isJFIF == false){
					blockLength -= i + 1;
				}else{
					app0Marker = JPEGHeader.createDefaultAPP0Marker();
					for(i = 5; i < app0Marker.length; i++){
						app0Marker[i] = (byte)(0xff & m_ins.readUnsignedByte());
					}
					setDensityUnit(app0Marker[7]);
					setXDensity(app0Marker[8], app0Marker[9]);
					setYDensity(app0Marker[10], app0Marker[11]);
					blockLength = blockLength - app0Marker.length;
					sawJFIFMarker = true;
				}
			}
			m_ins.skip(blockLength);
		}

		private void readAPP14() throws java.io.IOException{
			blockLength = m_ins.readUnsignedShort();
			blockLength = blockLength - 2;
			byte[] adobeHeaderBuf = new byte[APP14LENGTH];

			if(blockLength >= APP14LENGTH){
				for(int i = 0; i < APP14LENGTH; i++){
					adobeHeaderBuf[i] = (byte) m_ins.readUnsignedByte();
				}
				blockLength = blockLength - APP14LENGTH;

				// If the Adobe header is present, record its color transform.
				if((adobeHeaderBuf[0] == 0x41) && (adobeHeaderBuf[1] == 0x64) && (adobeHeaderBuf[2] == 0x6F)
				&& (adobeHeaderBuf[3] == 0x62) && (adobeHeaderBuf[4] == 0x65)){
					sawAdobeMarker = true;
					setAdobeMarker(true);
					adobeTransform = adobeHeaderBuf[APP14LENGTH - 1];
					setAdobeTransform(adobeTransform);
				}
			}

			// skip the remaining bytes of the segment
			if(blockLength > 0)
				m_ins.skip(blockLength);
			else if(blockLength < 0)
				throw new javax.imageio.IIOException("Bad block length in APP14 marker");
		}

		private void setupDecodeParam() throws javax.imageio.IIOException{
			jpegImageReadParam.setDecodeTables(qtbs, dchfts, achfts);
			if(sawSOF){
				m_image_width = imWidth;
				m_image_height = imHeight;
				int HsubMax = 0, VsubMax = 0;
				for(int i = 0; i < imNumComponents; i++){
					if(compInfo[i][1] > HsubMax)
						HsubMax = compInfo[i][1];
					if(compInfo[i][2] > VsubMax)
						VsubMax = compInfo[i][2];
				}
				if((imNumComponents != 0) && ((HsubMax == 0) || (VsubMax == 0)))
					throw new javax.imageio.IIOException("JPEG Param, 0 sub_sample factors");
			}
		}
	} // Header Reader
}
