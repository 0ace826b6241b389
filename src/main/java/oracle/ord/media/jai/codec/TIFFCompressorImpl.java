/*
 * Turns a RenderedImage into TIFF strip or tile data and records where each piece went. encode
 * reads the image geometry and sample layout and packs each strip or tile into an uncompressed
 * byte buffer one scanline at a time. It passes each buffer to the subclass's compress, which
 * writes it to output and returns the byte count; those counts chain into the offsets stored in
 * the directory. Subclasses steer layout through isTiled, getTileWidth and getTileHeight, and they
 * may hook setupCompress, compressComplete and updateDirectory, which encode calls before the
 * loop, after it, and after the layout fields are stored.
 */
package oracle.ord.media.jai.codec;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;

/**
 * Abstract superclass for compression algorithms.
 */
public abstract class TIFFCompressorImpl implements TIFFCompressor
{
    OutputStream output = null;  // The output stream.
    TIFFEncodeParam param = null; // The encoding parameters.

    /**
     * This is the caller's Vector of TIFFFields; encode adds the strip or tile entries to it, so
     * the changes show up there.
     */
    Vector directory = null; // The set of TIFFFields for this image.

    RenderedImage im = null;
    int minX = 0;
    int minY = 0;
    /**
     * These stay -1 until encode sets them, so the layout methods give real sizes only during or
     * after encode.
     */
    int width = -1;
    int height = -1;

    SampleModel sampleModel = null;
    int numBands = 0;
    int[] sampleSize = null;
    int dataType = -1;
    boolean dataTypeIsShort = false;
    ColorModel colorModel = null;
    
    /**
     * Construct a TIFFCompressor for a given output stream.
     */
    public TIFFCompressorImpl(OutputStream output, TIFFEncodeParam param)
    {
        this.output = output;
        this.param = param;
    } // TIFFCompressorImpl

    boolean isTiled()
    {
        // By default the layout is untiled strips that span the full width and are 32 rows high.
        return false;
    } // isTiled

    int getTileWidth()
    {
        return width;
    } // getTileWidth

    int getTileHeight()
    {
        return 32;
    } // getTileHeight

    void setupCompress()
    {
    } // setupCompress

    /**
     * An implementation must write the given buffer to output and return exactly the number of
     * bytes written, because encode derives each next offset from that count.
     */
    abstract long compress(byte[] data) throws IOException;

    void compressComplete()
    {
    } // compressComplete

    void updateDirectory()
    {
    } // updateDirectory

    public long encode(RenderedImage im, Vector directory, long currentOffset) throws IOException
    {
        this.im = im;
        this.directory = directory;

        minX = this.im.getMinX();
        minY = this.im.getMinY();
        width = this.im.getWidth();
        height = this.im.getHeight(); 

        sampleModel = this.im.getSampleModel();
        numBands = sampleModel.getNumBands();
        sampleSize = sampleModel.getSampleSize();
        dataType = sampleModel.getDataType();
        dataTypeIsShort = ((dataType == DataBuffer.TYPE_SHORT) || (dataType == DataBuffer.TYPE_USHORT));
        colorModel = this.im.getColorModel();

        // If this is a palletized image, determine how many
        // bits per sample to use.
        if (colorModel instanceof IndexColorModel)
        {
            // The palette size decides the packed depth: up to 2 entries gives 1 bit, 3 to 16
            // gives 4, and 17 to 256 gives 8; larger maps keep the band's own sample size.
            int mapSize = ((IndexColorModel)colorModel).getMapSize();
            int bits = sampleSize[0];

            if (mapSize <= 2)
                bits = 1;
            else if (mapSize <= 16)
                bits = 4;
            else if (mapSize <= 256)
                bits = 8;
	    // Every band's entry is overwritten so that later code can read sampleSize[0] alone.
	    if (bits != sampleSize[0])
		for (int i = 0; i < sampleSize.length; i++)
		    sampleSize[i] = bits;
        }

        // If we have 4 bits per sample, and the colormodel
	// is gray, we'll set the number of bits to 4.
        if (colorModel instanceof ComponentColorModel &&
	    ImgUtils.colorModelIsGray(colorModel) &&
	    4 == ImgUtils.imBitDepth (im))
        {
	    // Gray component images whose depth ImgUtils reports as 4 are packed as nibbles, whatever
	    // the sample model states.
	    for (int i = 0; i < sampleSize.length; i++)
		sampleSize[i] = 4;
	}

        boolean tiled = isTiled();
        int tileWidth = getTileWidth();
        int tileHeight = getTileHeight();
        // The counts round up. For example, width 300 with 128-pixel tiles gives (300+127)/128 = 3
        // tiles across; in strip mode tileWidth equals width, so there is one.
        int tilesAcross = (width + tileWidth - 1)/tileWidth;
        int tilesDown = (height + tileHeight - 1)/tileHeight;
        // When untiled, this is the strip count: height 100 with 32-row strips gives (100+31)/32 =
        // 4.
        int numTiles = tilesAcross*tilesDown;
        long[] tileByteCounts = new long[numTiles];
        long[] tileOffsets = new long[numTiles];

        // Buffer one row of samples.
        int tileNumSamples = tileWidth * numBands;
        // The buffer must hold one row of getPixels output, which is tileWidth*numBands values;
        // the extra factor for 16 and 32 bits only enlarges it.
        if (sampleSize[0] == 16)
            tileNumSamples *= 2;
        else if (sampleSize[0] == 32)
            tileNumSamples *= 4;
        // Float data uses its own sample buffer.
        int[] sampleArray = null;
        float[] floatSampleArray = null;
        // Float rasters are read as floats so that their bit patterns can be written unchanged;
        // every other data type is read as ints.
        if (dataType == DataBuffer.TYPE_FLOAT)
            floatSampleArray = new float[tileNumSamples];
        else
            sampleArray = new int[tileNumSamples];

        // Initialize buffer
        int tileScanlineBytes = computeUncompressedScanlineSize(tileWidth);
        // One buffer holds a whole strip or tile of packed rows, with each row starting at a
        // multiple of tileScanlineBytes.
        byte[] tileBufArray = new byte[tileScanlineBytes*tileHeight];

        setupCompress(); // Do any initialization (like creating encoders).

        // Compress the tiles.
        for (int tileIndex = 0; tileIndex < numTiles; tileIndex++)
        {
            // Pieces are numbered row by row; with 3 tiles across, index 4 is tileY 1, tileX 1.
            int tileY = tileIndex/tilesAcross;
            int tileX = tileIndex - tileY*tilesAcross;

            // Offsets chain from currentOffset: if the first piece starts at 8 and compresses to
            // 500 bytes, the second starts at 508.
            if (tileIndex == 0)
                tileOffsets[0] = currentOffset;
            else
                tileOffsets[tileIndex] = tileOffsets[tileIndex-1] + tileByteCounts[tileIndex-1];
            tileByteCounts[tileIndex] = 0;

            int tileMinY = tileY*tileHeight + minY;
            int tileMinX = tileX*tileWidth + minX;

            // Check if tile is at bottom and/or right edge.
            boolean bottomTile = (tileY == tilesDown - 1);
            // Strips always span the full width, so only a tiled layout has a narrower right-hand
            // piece.
            boolean rightTile = tiled && (tileX == tilesAcross -1);
            // The last row of pieces holds what is left: height 100 with 32-row strips leaves 100
            // - 96 = 4 rows.
            int tileHght = bottomTile ? height - tileHeight*tileY : tileHeight;
            int tileWdth = rightTile ? width - tileWidth*tileX : tileWidth;

            // Ask data for bounding rect.
            Rectangle rect = new Rectangle(tileMinX, tileMinY, tileWdth, tileHght);
            Raster data = im.getData(rect);

            // If this is the bottom strip of an untiled image, size
            // the buffer to the remaining rows.
            if (bottomTile && !tiled)
            {
                // compress receives the whole array, so the last strip's buffer is cut to its
                // remaining rows; tiled pieces keep the full size and are zero-padded below
                // instead.
                int numBytes = tileHght*tileScanlineBytes;
                if (numBytes != tileBufArray.length)
                {
                    tileBufArray = new byte[numBytes];
                }
            }

            // Process each scanline into the byte array.
            for (int h = 0; h < tileHght; h++)
            {
                int tileOffset = tileScanlineBytes*h;
                int sampleNum = 0;
                byte bits;

                if (dataType == DataBuffer.TYPE_FLOAT)
                    data.getPixels(tileMinX, tileMinY+h, tileWdth, 1, floatSampleArray);
                else data.getPixels(tileMinX, tileMinY+h, tileWdth, 1, sampleArray);

                switch (sampleSize[0])
                {
                    case 1:
                        // Eight 1-bit samples go into each byte, with the first pixel in the top
                        // bit.
                        for (int k = 0; k < tileWdth/8; k++)
                        {
                            bits = (byte)(((byte)sampleArray[sampleNum++] <<7) |
                                          ((byte)sampleArray[sampleNum++] <<6) |
                                          ((byte)sampleArray[sampleNum++] <<5) |
                                          ((byte)sampleArray[sampleNum++] <<4) |
                                          ((byte)sampleArray[sampleNum++] <<3) |
                                          ((byte)sampleArray[sampleNum++] <<2) |
                                          ((byte)sampleArray[sampleNum++] <<1) |
                                          ((byte)sampleArray[sampleNum++]));
                            tileBufArray[tileOffset++] = bits;
                        }

                        // A partial last byte keeps the leftover samples at the top. For width 10,
                        // 8 samples fill the first byte, then 2 go into bits 7 and 6, and the rest
                        // stays zero.
                        if (tileWdth%8 > 0)
                        {
                            bits = (byte)0;
                            for (int k = 0; k < tileWdth%8; k++)
                                bits |= ((byte)sampleArray[sampleNum++] <<(7-k));
                            tileBufArray[tileOffset++] = bits;
                        }
                    break;

                    case 4:
                        // Two samples go into each byte, the first in the high nibble; an odd
                        // width such as 5 ends with a byte whose low nibble is zero.
                        for (int k = 0; k < tileWdth/2; k++)
                        {
                            bits = (byte)((sampleArray[sampleNum++] <<4) |
                                          (sampleArray[sampleNum++]));
                            tileBufArray[tileOffset++] = bits;
                        }

                        if (tileWdth%2 == 1)
                        {
                            bits = (byte)(sampleArray[sampleNum++] <<4);
                            tileBufArray[tileOffset++] = bits;
                        }
                    break;

                    case 8:
                        // One byte per sample, with the bands kept interleaved in the order
                        // getPixels returns them.
                        for (int i = 0; i < tileWdth*numBands; i++)
                            tileBufArray[tileOffset++] = (byte)(sampleArray[sampleNum++]);
                    break;

                    case 16:
                        for (int i = 0; i < tileWdth*numBands; i++)
                        {
                            // Each 16-bit sample is written high byte first.
                            short s = (short)sampleArray[sampleNum++];
                            tileBufArray[tileOffset++] = (byte)((s & 0xFF00)>>8);
                            tileBufArray[tileOffset++] = (byte)(s & 0x00FF);
                        }
                    break;

                    case 32:
                        if (dataType == DataBuffer.TYPE_INT)
                        {
                            // Integer samples are written high byte first.
                            for (int i = 0; i < tileWdth*numBands; i++)
                            {
			        int val = sampleArray[i];
                            
				tileBufArray[tileOffset++] = (byte)((val & 0xFF000000)>>24);
				tileBufArray[tileOffset++] = (byte)((val & 0x00FF0000)>>16);
				tileBufArray[tileOffset++] = (byte)((val & 0x0000FF00)>>8);
				tileBufArray[tileOffset++] = (byte)(val & 0x000000FF);
                            }
                        }
                        else
                        {
                            for (int i = 0; i < tileWdth*numBands; i++)
                            {
                                // Float samples are written as their raw IEEE 754 bit pattern,
                                // high byte first.
                                int val = Float.floatToIntBits(floatSampleArray[i]);

                                tileBufArray[tileOffset++] = (byte)((val & 0xFF000000)>>24);
                                tileBufArray[tileOffset++] = (byte)((val & 0x00FF0000)>>16);
                                tileBufArray[tileOffset++] = (byte)((val & 0x0000FF00)>>8);
                                tileBufArray[tileOffset++] = (byte)(val & 0x000000FF);
                            }
                        }
                    break;

                    default:
                    // With the base computeUncompressedScanlineSize, any other sample size has
                    // already thrown before the loop.
                    break;
                }

                // If this is tiled, and the right tile,
                // we need to fill the rest of the scanline 
                // with 0s.
                if (tiled && rightTile)
                {
                    // Pads each row of the narrower right tile out to the full tile width with
                    // zero bytes.
                    while (tileOffset < (tileScanlineBytes*(h+1)))
                    {
                        tileBufArray[tileOffset++] = (byte)0;
                    }
                }
            }

            // If this is the bottom tile, and tiled, we need to 
            // fill out the tile array with 0s.
            if (bottomTile && tiled)
            {
                // Rows of the bottom tile that lie below the image are zeroed, so every tile is
                // full size.
                for (int k = tileHght*tileScanlineBytes; k < tileBufArray.length; k++)
                    tileBufArray[k] = (byte)0;
            }
    
            // compress writes this piece, and its return value becomes the piece's byte count.
            tileByteCounts[tileIndex] += compress(tileBufArray);
        }

        // Runs after every piece is compressed and before the directory is updated.
        compressComplete();

        // Update the directory and return the number of bytes written.

        // Tiled images get the tile fields, scanline oriented
        // images get the strip fields.
        if (tiled)
        {
            // Fields 322 and 323 carry the tile width and height; the offsets and byte counts get
            // one entry per tile.
            TIFFImageEncoder.PutField(this.directory, new TIFFField(322, TIFFField.TIFF_LONG, 1, new long[] { tileWidth }));
            TIFFImageEncoder.PutField(this.directory, new TIFFField(323, TIFFField.TIFF_LONG, 1, new long[] { tileHeight }));
            TIFFImageEncoder.PutField(this.directory, new TIFFField(TIFFSimpleTag.TIFF_TAG_TILE_OFFSETS, TIFFField.TIFF_LONG, numTiles, tileOffsets));
            TIFFImageEncoder.PutField(this.directory, new TIFFField(TIFFSimpleTag.TIFF_TAG_TILE_BYTE_COUNTS, TIFFField.TIFF_LONG, numTiles, tileByteCounts));
        }
        else
        {
            // Update the rows/strip and the strip offsets/byte counts 
            // in the directory.
            TIFFImageEncoder.PutField(this.directory, new TIFFField(278, TIFFField.TIFF_LONG, 1, new long[] {tileHeight}));
            // One offset and one byte count are stored per strip, taken from the same arrays the
            // loop filled.
            TIFFImageEncoder.PutField(this.directory, new TIFFField(TIFFSimpleTag.TIFF_TAG_STRIP_OFFSETS, TIFFField.TIFF_LONG, numTiles, tileOffsets));
            TIFFImageEncoder.PutField(this.directory, new TIFFField(TIFFSimpleTag.TIFF_TAG_STRIP_BYTE_COUNTS, TIFFField.TIFF_LONG, numTiles, tileByteCounts));
        }

        // Runs after the layout fields are in place, so an override sees them and may replace
        // them.
        updateDirectory(); // Update the TIFFField's in the Directory.

        // Return total number of bytes written.
        long totalBytesWritten = 0;
        // The total is the sum of the compressed sizes, not of the uncompressed buffer sizes.
        for (int i = 0; i<numTiles; i++)
            totalBytesWritten += tileByteCounts[i];
        return totalBytesWritten;
    }

    /** Computes number of bytes for an uncompressed scanline. */
    int
    computeUncompressedScanlineSize(int width) {
        int uncompressedScanlineSize = 0;
        // Bit-packed depths ignore numBands: width 10 gives 2 bytes at 1 bit and 5 bytes at 4
        // bits. Depths of 8, 16 and 32 bits give width*numBands times 1, 2 or 4 bytes, so 3 bands
        // at width 100 and 16 bits come to 600.
        switch(sampleSize[0]) {
        case 1:
            uncompressedScanlineSize = (width+7)/8;
            break;
        case 4:
            uncompressedScanlineSize = (width+1)/2;
            break;
        case 8:
            uncompressedScanlineSize = width*numBands;
            break;
        case 16:
            uncompressedScanlineSize = width*numBands*2;
            break;
        case 32:
            uncompressedScanlineSize = width*numBands*4;
            break;
        default:
            // Any other sample size is refused, which stops encode before it writes anything.
            throw new RuntimeImgException(719);
        }
        return uncompressedScanlineSize;
    }
}
