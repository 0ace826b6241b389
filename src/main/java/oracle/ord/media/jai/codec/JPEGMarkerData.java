/*
 * Holds the code of one JPEG marker with the stream it was found in, its byte offset and its
 * length. The constructor rejects codes outside 0x00 to 0xFF, a null stream, and negative offsets
 * or lengths.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

/**
 *
 *         Holds data about a specific jpeg marker inside the
 *			jpeg stream
 *
 */
public final class JPEGMarkerData {

/**
 * The fields are public and mutable, so the constructor's checks hold only at construction.
 */
public int m_marker;
public SeekableStream m_ins;
public long m_markerOffset;
public int m_markerLength;

public JPEGMarkerData(int marker, SeekableStream ins, long markerOffset, int markerLength){

	m_marker = -1;
	m_ins = null;
	m_markerOffset = -1;
	m_markerLength = -1;

	if( !(marker >= 0x00 && marker <= 0xff) )
		throw new IllegalArgumentException("illegal jpeg marker");

	if(ins == null)
		throw new IllegalArgumentException("illegal input stream");

	if(markerOffset < 0)
		throw new IllegalArgumentException("illegal offset");

	if(markerLength < 0)
		throw new IllegalArgumentException("illegal markerLength");

	m_marker = marker;
	m_ins = ins;
	m_markerOffset = markerOffset;
	m_markerLength = markerLength;
	return;

}



}
