/*
 * Presents a list of byte ranges scattered through a parent SeekableStream as one contiguous
 * stream that starts at position 0 and whose length is the sum of the range lengths. The
 * constructor validates and copies the ranges and seeks the parent to the first one. seek maps a
 * logical position to a segment index and in-segment offset and moves the parent there. The two
 * read methods copy bytes from the parent and advance the pointer and segment offset, with
 * updateSegIncr moving to the next segment. The parent's file pointer is shared state: every read
 * assumes it still sits where this object's last seek or read left it.
 */
package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

/**
 *  A OracleSegmentedSeekableStream is a SeekableStream that only allows reads from a specific offset and length
 *  within a parent SeekableStream. It may be composed of a number of segments.
 * Note that a OracleSegmentedSeekableStream aliases its parent SeekableStream. Therefore if the parent
 *  stream is being accessed by some other object as well as by a
 * OracleSegmentedSeekableStream, care must be taken so that the file pointer is restored back
 * to the start of the OracleSegmentedSeekableStream data. This can be done as
 * <pre>
 *    OracleSegmentedSeekableStream seg = new OracleSegmentedSeekableStream(parent,offsets,lengths);
 *    seg.seek( seg.getFilePointer() );
 *    seg.seek(0L);
 * </pre>
 * A seek to the current filepointer is executed to ensure that the parent filepointer matches that before the last seek() call.
 * This may be redundant if the parent is always manipulated by an OracleSegmentedSeekableStream.
 */

public class OracleSegmentedSeekableStream extends SeekableStream
{
	/** The current 0-based offset into the stream (not necessarily the underlying stream) */
	private long m_pointer;
	/** The position of a mark, if one has been set */
	private long m_markPointer;

	/** The total length of the segments in this stream */
	private long m_streamLength;
	/** The current segment index, the segment the next read will take place on */ 
	private int m_segIndex; 
	/** The offset into the current segment */
	private int m_segOffset;
	/** The starting offsets for each segment in the underlying file */
	private long[] m_offsets;
	/** The length of each segment */
	private int[] m_lengths;
	/** The SeekableStream being read */
	private SeekableStream m_str;

	/** 
   * Construct an OracleSegmentedSeekableStream on the same aliased source path as parent.
   * @param parent stream that this OracleSegmentedSeekableStream will segment
   * @param offsets offsets, from the start of the parent stream, for the start of each stream segment
   * @param lengths the length of each of the segments specified by offsets. There must be as many lengths
   *           values as offsets.
	 * @throws IOException thrown if parent stream throws it on an initial seek
   */
	public OracleSegmentedSeekableStream(SeekableStream parent, long offsets[], int lengths[]) throws IOException {
		// All arguments are checked before the parent is touched, so a rejected call never moves
		// the parent's pointer.
		if ((offsets == null) ) throw new IllegalArgumentException("null offsets");
		if ((lengths == null) ) throw new IllegalArgumentException("null lengths");
		if ((offsets.length <= 0) ) throw new IllegalArgumentException("no offsets");
		if ((lengths.length <= 0) ) throw new IllegalArgumentException("no lengths");
		if (offsets.length != lengths.length) throw new IllegalArgumentException("mismatched lengths");
		if (parent == null) throw new IllegalArgumentException("null stream");
		
		int numSegs = offsets.length;
		
		// The ranges are copied into new arrays, so later changes to the caller's arrays do not
		// move or resize the segments.
		m_offsets = new long[numSegs];
		m_lengths = new int[numSegs];
    // The total is summed as a long so many int-sized segments cannot overflow it; for example,
    // lengths {10, 20} give 30.
    m_streamLength = 0;

		for (int i=0; i<numSegs; i++)
		{
			if (offsets[i] < 0) throw new IllegalArgumentException("bad offset["+i+"]:"+offsets[i]);
			// Zero-length segments are rejected, which read relies on: such a segment would make
			// it ask the parent for zero bytes, and read treats a zero count as an error.
			if (lengths[i] <= 0) throw new IllegalArgumentException("bad length["+i+"]:"+lengths[i]);
			m_offsets[i] = offsets[i];
			m_lengths[i] = lengths[i];
      m_streamLength += lengths[i];
		}

		m_str = parent;
		m_segIndex = 0;
		m_segOffset = 0;
		m_pointer = 0L;
		// -1 means no mark has been set; reset checks for it.
		m_markPointer = -1L;
		// Positions the parent at the start of the first segment so a read without a prior seek
		// starts at logical position 0.
		m_str.seek(m_offsets[0]);
	}
	
  // from SeekableStream
	public void seek(long pointer) throws IOException {
		// When pointer is at or past the total length, no segment matches. m_pointer is still
		// updated, the parent is not moved and m_segIndex ends equal to the segment count. Both
		// reads then return -1 because they test m_pointer before touching any segment.
		m_pointer = pointer;
		m_segIndex = 0;
		m_segOffset = 0;
		
		long segStartPtr = 0;
		
		int numSegs = m_offsets.length;
		// segStartPtr tracks the logical position of the current segment's first byte as the loop
		// walks the segments.
		for (m_segIndex=0; m_segIndex<numSegs; m_segIndex++) {
			// For example, with offsets {100, 500} and lengths {10, 20}, seek(15) passes segment
			// 0, which covers 0..9. It then finds 15 <= 10 + 20 - 1 = 29 in segment 1, sets
			// m_segOffset to 5 and moves the parent to 505.
			if (pointer <= (segStartPtr + m_lengths[m_segIndex] - 1)) {
				m_segOffset = (int)(pointer - segStartPtr);
				long realPtr = m_offsets[m_segIndex] + m_segOffset;
				m_str.seek(realPtr);
				return;
			}
			segStartPtr += m_lengths[m_segIndex];
		}
	}

  // from SeekableStream
	public long getFilePointer() {
    // This is the logical position, not the parent's; the two differ by the segment offsets.
    return m_pointer;
    }

  // from SeekableStream
	public int read(byte[] buffer, int off, int len) throws IOException {
		if ((buffer == null) ) throw new IllegalArgumentException("null buffer");
		if (off < 0) throw new IllegalArgumentException("off < 0");
		if (len < 0) throw new IllegalArgumentException("len < 0");
		// These checks follow InputStream conventions but throw IllegalArgumentException rather
		// than IndexOutOfBoundsException.
		if (off + len > buffer.length) throw new IllegalArgumentException("len+off larger than b.length");
		if (len == 0) return 0;
 
		// End of the logical stream returns -1 even if the parent has more data after the last
		// segment.
		if (m_pointer >= m_streamLength) return -1;
		
 		int curLen = (int)(m_streamLength - m_pointer);

		// The request is clamped so a read never runs past the last segment; for example, with
		// length 30 and pointer 25, a request for 10 becomes 5.
		if (curLen<len)
		{
			len = curLen;
		}
		
		int numRead = 0;
		int curOff = off;
		
		// Each pass reads at most the rest of the current segment, so one request can span several
		// segments, with updateSegIncr reseeking the parent between them.
		while (numRead < len)
		{
			int remainderSegLen = m_lengths[m_segIndex] - m_segOffset;
			
			int chunkLen = len - numRead;
			if (remainderSegLen < chunkLen)
			{
				chunkLen = remainderSegLen;
			}
			
			// The parent may return fewer bytes than asked; the loop then asks again within the
			// same segment.
			int count = m_str.read(buffer, curOff, chunkLen);
			// A zero count would make the loop spin forever, so it is turned into an error.
			if (count == 0) throw new IOException("Underlying stream read 0 bytes");
			// The parent ended inside the segment: return what was read, or -1 when nothing was.
			if (count < 0) return (numRead == 0) ? -1 : numRead;
						numRead += count;
			curOff += count;
			m_pointer += count;
			m_segOffset += count;
			// segment complete
			updateSegIncr();
		}
		// Returns the clamped length, which equals numRead once the loop ends.
		return len;
	}
	
  // from SeekableStream
	public int read() throws IOException {
		if (m_pointer >= m_streamLength) return -1;
		// Reads straight from the parent, which must already sit at the current segment position.
		int b = m_str.read();
		// The parent ended inside the segment; the pointer stays where the data ran out.
		if (b < 0) return -1;
		m_pointer++;
		m_segOffset++;
		
		// Moves to the next segment when this byte was the last of the current one.
		updateSegIncr();
    
		return b;
	}
	
  // from InputStream
	public boolean markSupported() { return true; }

  // from InputStream
	public void mark(int readAheadLimit) {
		// The read-ahead limit is ignored. reset works by seeking, so any distance back is
		// allowed, and the mark stays valid until mark is called again.
		m_markPointer = m_pointer;
	}
	
  // from InputStream
	public void reset() throws IOException {
		if (m_markPointer == -1) throw new IOException("mark() not previously called");
		// Restores the position through seek, which also reseeks the parent.
		seek(m_markPointer);
	}
  
  // move to the next segment if end of segment reached
	private final void updateSegIncr() throws IOException {
		// Nothing to do while bytes remain in the current segment.
		if (m_segOffset < m_lengths[m_segIndex]) return;
		// At the very end the index stays on the last segment, since stepping would run past the
		// arrays; the reads detect the end through m_pointer instead.
		if (m_pointer >= m_streamLength) return;
		// For example, after all 10 bytes of segment 0 are read, m_segOffset becomes 10 - 10 = 0
		// and the parent is moved to offset 500.
		m_segOffset -= m_lengths[m_segIndex];
		m_segIndex++;
		m_str.seek(m_offsets[m_segIndex]);
	}
	
}
