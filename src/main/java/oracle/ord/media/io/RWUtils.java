/*
 * Byte-order helpers for image codecs: reads delegate to SeekableStream's big-endian or
 * little-endian methods according to a flag, and writes split a value into bytes with shifts and
 * masks, emitting the high byte first for big-endian and the low byte first for the LE variants.
 * The copyBytes methods move data between streams in chunks of at most buffer_hint bytes and
 * return the last byte copied.
 */
package oracle.ord.media.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RWUtils 
{
    public static short readShort(SeekableStream stream, boolean big_endian)
            throws IOException
    {

        // A true flag selects the stream's big-endian readers; false selects the LE ones.
        if (big_endian)
            return stream.readShort();
        else
            return stream.readShortLE();
    }
    
    /**
     * Result lies in 0..65535.
     */
    public static int readUnsignedShort(SeekableStream stream, boolean big_endian)
            throws IOException
    {

        if (big_endian)
            return stream.readUnsignedShort();
        else
            return stream.readUnsignedShortLE();
    }

    public static int readInt(SeekableStream stream, boolean big_endian)
            throws IOException
    {

        if (big_endian)
            return stream.readInt();
        else
            return stream.readIntLE();
    }

    /**
     * Returned as a long so the full range 0..4294967295 fits.
     */
    public static long readUnsignedInt(SeekableStream stream, boolean big_endian)
            throws IOException
    {

        if (big_endian)
            return stream.readUnsignedInt();
        else
            return stream.readUnsignedIntLE();
    }

    public static float readFloat(SeekableStream stream, boolean big_endian)
            throws IOException
    {

        if (big_endian)
            return stream.readFloat();
        else
            return stream.readFloatLE();
    }

    public static double readDouble(SeekableStream stream, boolean big_endian)
            throws IOException
    {

        if (big_endian)
            return stream.readDouble();
        else
            return stream.readDoubleLE();
    }

    public static void writeUnsignedShort(OutputStream sb, int value)
            throws IOException
    {
        // Example: 0x1234 writes 0x12 then 0x34; bits above the low 16 are dropped, so 0x12345
        // writes 0x23 then 0x45.
        sb.write((value >> 8) & 0xff);
        sb.write(value & 0xff);
    }
    public static void writeUnsignedShortLE(OutputStream sb, int value)
            throws IOException
    {
        // Example: 0x1234 writes 0x34 then 0x12.
        sb.write(value & 0xff);
        sb.write((value >> 8) & 0xff);
    }
    public static void writeUnsignedShort(OutputStream stream,
                               int value,
                               boolean big_endian)
                throws IOException
    {
        // Write low byte first (little endian) or high byte first (big).
        if (big_endian)
            writeUnsignedShort(stream, value);
        else
            writeUnsignedShortLE(stream, value);
    }

    public static void writeInt(OutputStream sb, int value) 
    throws IOException
    {
        // Four bytes, most significant first: 0x01020304 writes 01 02 03 04.
        sb.write((value >> 24) & 0xff);
        sb.write((value >> 16) & 0xff);
        sb.write((value >> 8) & 0xff);
        sb.write((value) & 0xff);
    }
    public static void writeIntLE(OutputStream sb, int value) 
    throws IOException
    {
        // Least significant first: 0x01020304 writes 04 03 02 01.
        sb.write((value) & 0xff);
        sb.write((value >> 8) & 0xff);
        sb.write((value >> 16) & 0xff);
        sb.write((value >> 24) & 0xff);
    }

    /**
     * The long parameter lets values up to 0xFFFFFFFF be written; bits above the low 32 are
     * dropped.
     */
    public static void writeUnsignedInt(OutputStream sb, long value) 
    throws IOException
    {
        sb.write((int)((value >> 24) & 0xff));
        sb.write((int)((value >> 16) & 0xff));
        sb.write((int)((value >> 8) & 0xff));
        sb.write((int)((value) & 0xff));
    }
    public static void writeUnsignedIntLE(OutputStream sb, long value) 
    throws IOException
    {
        sb.write((int)((value) & 0xff));
        sb.write((int)((value >> 8) & 0xff));
        sb.write((int)((value >> 16) & 0xff));
        sb.write((int)((value >> 24) & 0xff));
    }
    public static void writeUnsignedInt(OutputStream stream,
                               long value,
                               boolean big_endian)
                throws IOException
    {
        if (big_endian)
            writeUnsignedInt(stream, value);
        else
            writeUnsignedIntLE(stream, value);
    }

    public static int copyBytes(InputStream instream, OutputStream outstream,
            int length, int buffer_hint) throws IOException
    {
        // Widens length to long and delegates, so both overloads behave alike.
        return copyBytes(instream, outstream, (long) length, buffer_hint);
    }

 
    /*
     * Upon successful return, length bytes have been copied from instream
     * to outstream, and the last byte copied is returned.  If not, an
     * IOException is thrown, and the state of instream is unknown.
     */
    public static int copyBytes(InputStream instream, OutputStream outstream,
            long length, int buffer_hint) throws IOException
    {
        // One buffer of buffer_hint bytes is allocated per call and reused for every chunk.
        byte [] buffer = new byte[buffer_hint];
        long total = 0;
        int lastByte = -1;
        int currentLength, bytes_read;

        while (total < length)
        {
            // Don't read more bytes than we need.
            currentLength = buffer_hint;
            // The final chunk is trimmed so no byte past length is consumed: length 10 with hint 4
            // reads at most 4, 4, then 2.
            if (currentLength > (length - total))
                currentLength = (int) (length - total);

            // Read the next chunk
            bytes_read = instream.read(buffer, 0, currentLength);
            // Bytes already written stay in outstream when the input ends early.
            if (bytes_read == -1)
                throw new IOException("end of stream while reading the input stream");

            // Increment the total
            total += bytes_read;

            // Get the last byte
            lastByte = buffer[bytes_read-1];
           
            // Write the chunk.
            outstream.write(buffer, 0, bytes_read);
        }
        // Returns -1 when length is 0 or negative, since the loop never runs.
        return lastByte;
    }
    /**
     * Copies until the input reports end of stream, with no length limit.
     */
    public static int copyBytes(InputStream istream, OutputStream ostream,
            int buffer_hint) throws IOException
    {
        byte [] buffer = new byte[buffer_hint];
        int lastByte = -1;
        int bytesRead = 0;
        while( (bytesRead = istream.read(buffer, 0, buffer_hint)) != -1)
        {
            lastByte = buffer[bytesRead-1];
            ostream.write(buffer, 0, bytesRead);
        }
        // -1 when the input stream was already empty.
        return lastByte;
    }
}
