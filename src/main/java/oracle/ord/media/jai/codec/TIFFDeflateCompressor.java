/*
 * Deflate variant of TIFFCompressorImpl: each strip or tile becomes its own complete zlib stream,
 * written straight to output. It uses 128x128 tiles when param asks for tiled writing, and
 * otherwise full-width strips of 128 rows.
 */
package oracle.ord.media.jai.codec;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Deflate compression for TIFF images, implemented with the
 * java.util.zip package.
 */
public class TIFFDeflateCompressor extends TIFFCompressorImpl
{
    public TIFFDeflateCompressor(OutputStream output, TIFFEncodeParam param)
    {
        super(output, param);
    } // TIFFDeflateCompressor
    
    /**
     * Return the "standard" compression scheme for this algorithm.
     */
    public int compressionType()
    {
        return TIFFEncodeParam.COMPRESSION_DEFLATE;
    } // compressionType

    boolean isTiled()
    {
        return param.getWriteTiled();
    } // isTiled

    int getTileWidth()
    {
        return isTiled() ? getTileHeight() : width;
    } // getTileWidth

    int getTileHeight()
    {
        return 128;
    } // getTileHeight

    long compress(byte[] data) throws IOException
    {
        // A new DataOutputStream for each call makes size() count only this piece's bytes, which
        // encode needs to chain the offsets.
        DataOutputStream os = new DataOutputStream(output);
        Deflater deflater = new Deflater();
        DeflaterOutputStream dos = new DeflaterOutputStream(os, deflater);
        dos.write(data, 0, data.length);
        // finish completes this piece's zlib stream without closing output, and end then releases
        // the deflater's native memory.
        dos.finish();
        deflater.end();

        return os.size();
    } // compress
}
