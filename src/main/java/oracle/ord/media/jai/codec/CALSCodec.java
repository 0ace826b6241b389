/*
 * Registers CALS as a format with the JAI codec framework. A stream is recognized when each of
 * eleven consecutive 128-byte header records starts with its expected keyword. Decoding returns a
 * CALSImageDecoder, and encoding returns a CALSImageEncoder, which is offered only for images
 * whose samples are bytes.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * CALS codec.
 * Decoding of CALS images is performed by delegating to MMTK.
 */
public final class CALSCodec extends ImageCodec
{

	/**
	 * Expected record keywords in header order: entry i must open record i. The "rtype: 1" entry
	 * also fixes the value, so a record reading "rtype: 2" fails recognition.
	 */
	private static final String cals_ide[] = {
		"srcdocid: ",
		"dstdocid: ",
		"txtfilid: ",
		"figid: ",
		"srcgph: ",
		"doccls: ",
		"rtype: 1",
		"rorient: ",
		"rpelcnt: ",
		"rdensty: ",
		"notes: "
	};

	public String getFormatName()
	{
		return "cals";
	}

	public int getNumHeaderBytes()
	{
		// With zero header bytes, the framework identifies the format through the stream-based
		// isFormatRecognized below.
		return 0;
	}

	public boolean isFormatRecognized(SeekableStream seekablestream)
		throws IOException
	{
		// each header record is 128 bytes and must start with the expected keyword
		byte buffer[] = new byte[128];
		String s = null;
		try {
			// Each readFully advances the stream by one 128-byte record, so record i is compared
			// with cals_ide[i]. A stream shorter than 1408 bytes ends in EOFException and is
			// reported as unrecognized.
			for (int i = 0; i < 11; i++)
			{
				seekablestream.readFully(buffer, 0, 128);
				// ISO8859_1 maps every byte to exactly one char, so a string offset equals a byte
				// offset in the record.
				s = new String(buffer, "ISO8859_1");
				// The keyword must sit at offset 0; a match found later in the record still fails.
				if (s.indexOf(cals_ide[i]) != 0)
					return false;
			}

			return true;
		} catch (EOFException e) {
			return false;
		}
	}

	public Class getDecodeParamClass()
	{
		return Object.class;
	}

	protected ImageDecoder createImageDecoder(SeekableStream seekablestream, ImageDecodeParam imagedecodeparam)
	{
		return new CALSImageDecoder(seekablestream, imagedecodeparam);
	}

	public Class getEncodeParamClass()
	{
		return null;
	}

	public boolean canEncodeImage(RenderedImage renderedimage, ImageEncodeParam imageencodeparam) {
		// Only the byte transfer type is accepted; for example, a TYPE_USHORT image is refused.
		if (renderedimage.getSampleModel().getTransferType() != DataBuffer.TYPE_BYTE)
			return false;
		else
			return true;
	}

	protected ImageEncoder createImageEncoder(OutputStream outputstream, ImageEncodeParam imageencodeparam)
	{
		return new CALSImageEncoder(outputstream, imageencodeparam);
	}
}
