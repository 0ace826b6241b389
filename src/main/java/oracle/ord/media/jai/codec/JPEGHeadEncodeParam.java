package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

public class JPEGHeadEncodeParam implements ImageEncodeParam {
	/** Let image pixel density unit depend on concrete device */
	public static final int DENSITY_ABSTRACT = 0;
	/** Set image pixel density in dots/inch */
	public static final int DENSITY_INCH = 1;
	/** Set image pixel density in dots/cm */
	public static final int DENSITY_CM = 2;
	
	public static final int COMPRESS_TYPE_JPEG = 0;
	public static final int COMPRESS_TYPE_JPEGLS = 1;
	public static final int COMPRESS_TYPE_JPEGLOSSLESS = 2;
	private int m_compress_type = COMPRESS_TYPE_JPEG;
	
	private int x_density = 1;
	private int y_density = 1;
	private int density_unit = DENSITY_ABSTRACT;


	private static int JPEG_MAX_BANDS = 3;

	private int[] hSamp;
	private int[] vSamp;

	private int[][] qTab;
	private int[] qTabSlot;  // One per component
        private float qual;

	private int rstInterval;

	private boolean writeImageOnly;
	private boolean writeTablesOnly;

	private boolean writeJFIFHeader;

	private boolean qualitySet;
	private boolean[] qTabSet;

	// Iptc metadatas encode parameter
	private IPTCMetadata	m_iptcMetadata;

	public JPEGHeadEncodeParam() {
		hSamp = new int[JPEG_MAX_BANDS];
		vSamp = new int[JPEG_MAX_BANDS];
		qTabSlot = new int[JPEG_MAX_BANDS];
		qTab = new int[JPEG_MAX_BANDS][];
		qTabSet = new boolean[JPEG_MAX_BANDS];

                // By default the chroma components are subsampled by 2 in both directions
		hSamp[0] = 1;
		vSamp[0] = 1;
		qTabSlot[0] = 0;
		qTab[0] = null;
		qTabSet[0] = false;

		hSamp[1] = 2;
		vSamp[1] = 2;
		qTabSlot[1] = 1;
		qTab[1] = null;
		qTabSet[1] = false;

		hSamp[2] = 2;
		vSamp[2] = 2;
		qTabSlot[2] = 1;
		qTab[2] = null;
		qTabSet[2] = false;

                // Default quality; no explicit quantization tables are set.
                qual = 0.75F;
                qualitySet = true;
                
		rstInterval = 0;
                
		writeImageOnly = false;
		writeTablesOnly = false;

		writeJFIFHeader = true;

		x_density = 1;
		y_density = 1;
		density_unit = DENSITY_ABSTRACT;
		
		m_iptcMetadata = null;
	}

	/**
	 * Set the image compression type
	 */
 	public void setCompressType(int compress_type) {
		if (compress_type < 0 || compress_type > 2) {
			throw new IllegalStateException("wrong compress type for a JPEG image");
		}
		m_compress_type =  compress_type;
	}
 	
	/**
	 * Get the image compression type
	 */
 	public int getCompressType() {
 		return m_compress_type;
 	}
 	

	/**
	 * Sets the horizontal sampling factor for the specified component.
	 */
 	public void setHorizontalSubsampling(int component, int factor) {
		hSamp[component] = factor;
 	}

	/**
	 * Gets the horizontal sampling factor for the specified component.
	 */
 	public int getHorizontalSubsampling(int component) {
 		return hSamp[component];
 	}

	/**
	 * Sets the vertical sampling factor for the specified component.
	 */
 	public void setVerticalSubsampling(int component, int factor) {
		vSamp[component] = factor;
 	}

	/**
	 * Gets the vertical sampling factor for the specified component.
	 */
 	public int getVerticalSubsampling(int component) {
 		return vSamp[component];
 	}

	/**
	 * Explicitly sets the Luminance (i.e. first component) quantization
	 *   table.
	 *   The table is specified as an array of integers in "zig-zag"
	 *   order from most important to least important.  This method
	*   automatically forces setQuality(float quality) to be ignored.
	 *
	 * @see #setQTable
	 */
 	public void setLumaQTable(int[] qTable) {
		setQTable(0, 0, qTable);
		qTabSet[0] = true;

                // Even though technically we don't have a true quality
                // any more, reset qualitySet to false so that it is
                // clear the quality itself is unknown without
                // re-examining the qtables
                qualitySet = false;
 	}

	/**
	 * Explicitly sets the chroma (i.e. subsequent components) quantization
	 *   table.
	 *   The table is specified as an array of integers in "zig-zag"
	 *   order from most important to least important.  This method
	 *   automatically forces setQuality(float quality) to be ignored.
	 *
	 * @see #setQTable
	 */
 	public void setChromaQTable(int[] qTable) {
		setQTable(1, 1, qTable);
		setQTable(2, 1, qTable);

		qTabSet[1] = true;
		qTabSet[2] = true;

                // Even though technically we don't have a true quality
                // any more, reset qualitySet to false so that it is
                // clear the quality itself is unknown without
                // re-examining the qtables
                qualitySet = false;
 	}

	/**
	 * Sets the quantization table for the specified component to be
	 * written to the specified quantization table slot.  This method
	 * automatically forces setQuality(float quality) to be ignored.
	 */
 	public void setQTable(int component, int tableSlot, int[] table) {
		qTab[component] = (int[])table.clone();
		qTabSlot[component] = tableSlot;
		qTabSet[component] = true;

                // Even though technically we don't have a true quality
                // any more, reset qualitySet to false so that it is
                // clear the quality itself is unknown without
                // re-examining the qtables
                qualitySet = false;
 	}

	/**
	 * Queries whether a quantization table has been set for the specified component.
	 */
 	public boolean isQTableSet(int component) {
 		return qTabSet[component];
 	}

	/**
	 * Returns the quantization table for the specified component.
	 *
	 * @throws IllegalStateException if a quantization table has not been set for
	 *         the specified component.
	 */
 	public int[] getQTable(int component) {
		if(!qTabSet[component]) {
			throw new IllegalStateException("A quantization table has not " +
							"been set for this component.");
		}
		return qTab[component];
 	}

	/**
	 * Returns the quantization table slot to which a quantization table for the specified
	 * component is to be written.
	 *
	 * @throws IllegalStateException if a quantization table has not been set for
	 *         the specified component.
	 */
 	public int getQTableSlot(int component) {
		if(!qTabSet[component]) {
			throw new IllegalStateException("A quantization table has not " +
							"been set for this component.");
		}
 		return qTabSlot[component];
 	}

	/**
	 * Sets the number of MCUs that will appear between restart markers.
	 */
 	public void setRestartInterval(int restartInterval) {
		rstInterval = restartInterval;
 	}

	/**
	 * Gets the restart interval.
	 */
 	public int getRestartInterval() {
 		return rstInterval;
 	}

	/**
	 * Sets the image quality for subsequent encoding.  The
	 * <code>quality</code> parameter is a <code>float</code>
	 * between <code>0</code> and <code>1</code> indicating the
	 * quality of the image.
	 *
	 * <p> Each call to {@link #setQuality(float)} clears any
	 * quantization tables set with {@link #setQTable(int,int,int[])}.
	 */
    public void setQuality(float quality) {

	this.qual = quality;

	for (int i = 0; i < JPEG_MAX_BANDS; i++) {
	    qTabSet[i] = false;
	}
	qualitySet = true;
    }

    public boolean isQualitySet() {
	return qualitySet;
    }

    public float getQuality() {
	return qual;
    }

	/**
	 * If set, only JPEG tables-abbreviated (JPEG Annex B) data will
	 * be written during encoding.
	 */
	public void setWriteTablesOnly(boolean writeTablesOnly) {
		this.writeTablesOnly = writeTablesOnly;
	}

	/**
	 * Returns a <code>boolean</code> indicating whether only
	 * JPEG tables-abbreviated (JPEG Annex B) data will be written
	 * during encoding.
	 */
	public boolean getWriteTablesOnly() {
		return writeTablesOnly;
	}

	/**
	 * If set, only the image data, without preceding tables, will be
	 * written during encoding.
	 */
	public void setWriteImageOnly(boolean writeImageOnly) {
		this.writeImageOnly = writeImageOnly;
	}

	/**
	 * Returns a <code>boolean</code> indicating whether only
	 * image data will be written during encoding.
	 */
	public boolean getWriteImageOnly() {
		return writeImageOnly;
	}

	/**
	 * If set, a JFIF header will be written during encoding.
	 */
	public void setWriteJFIFHeader(boolean writeJFIFHeader) {
		this.writeJFIFHeader = writeJFIFHeader;
	}

	/**
	 * Returns <code>true</code> if a JFIF header is to be written
	 * during encoding.
	 */
	public boolean getWriteJFIFHeader() {
		return writeJFIFHeader;
	}
	
	public void setDensityUnit(int unit){
		density_unit = unit;
	}
	
	public int getDensityUnit() {
		return density_unit;
	}

	
	public void setDensity(int x_density, int y_density){
		this.x_density = x_density;
		this.y_density = y_density;
	}

	public int getXDensity() {
		return x_density;
	}
	public int getYDensity() {
		return y_density;
	}
	
	
	public void setIPTC(IPTCMetadata iptcmeta){
		m_iptcMetadata = iptcmeta;
	}
	public IPTCMetadata getIPTC(){
		return m_iptcMetadata;
	}

}
