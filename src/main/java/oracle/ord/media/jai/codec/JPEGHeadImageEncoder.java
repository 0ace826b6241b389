/*
 * Encodes a RenderedImage to the given OutputStream through an ImageIO JPEG writer. encode chooses
 * the path from the compression type in the optional JPEGHeadEncodeParam. JPEG-LS and lossless go
 * to encodeJPEGLS, which passes the image as it is to a writer whose class name starts with
 * com.sun.media.imageio. Every other type goes to encodeJPEG. encodeJPEG first rebuilds the image
 * as an 8-bit gray or 3-band RGB BufferedImage with a ComponentColorModel. It then gets default
 * writer metadata, lets modifyEncodeParam apply quality, JFIF densities and an IPTC APP13 marker,
 * and writes through doEncode.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import oracle.ord.media.img.CvtOps;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.RuntimeImgException;

import org.w3c.dom.Element;

/**
  Util class to encode JAI rendered image
 */
public class JPEGHeadImageEncoder extends ImageEncoderImpl {
	
	/**
	 * Set only when the constructor receives a non-null param; while it is null, encode writes
	 * plain JPEG with writer defaults and leaves the metadata untouched.
	 */
	private JPEGHeadEncodeParam jaiEP = null;
	private DebugPrinter m_debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);
	private static IIOMetadataNode unknownMarker = null;

    public JPEGHeadImageEncoder(OutputStream output,
    		ImageEncodeParam param){
        super(output,param);
        if(param != null) jaiEP = (JPEGHeadEncodeParam)param;
    } 
    
    /**
     * Reverses the band offsets of a pixel-interleaved model, so offsets {0,1,2} become {2,1,0}
     * and the band order flips; sample models of any other kind come back unchanged.
     */
    public SampleModel fixBandOffsets(SampleModel sm) {
    	
    	if(sm instanceof PixelInterleavedSampleModel){
    		PixelInterleavedSampleModel pism =
    			(PixelInterleavedSampleModel)sm;
    		
    		int[] bandOffsets = pism.getBandOffsets();
    		int[] newBandOffsets = new int[bandOffsets.length];
    		
    		for(int i=0; i<bandOffsets.length; i++){
    			newBandOffsets[i] = bandOffsets[bandOffsets.length -1 -i];
    		} 
    		
    		return new PixelInterleavedSampleModel(
    		    pism.getDataType(),
    		    pism.getWidth(),
    		    pism.getHeight(),
    		    pism.getPixelStride(),
    				pism.getScanlineStride(),
    		    newBandOffsets
    		);
    		
    	} else {
    		return sm;
    	}
    	
    }

	/**
	 * Quality is applied only when it was set explicitly; densities and IPTC are handled only when
	 * a JFIF header is requested, and the native tree must hold app0JFIF and markerSequence
	 * elements.
	 */
	private static void modifyEncodeParam(
		JPEGHeadEncodeParam encodeParam,
		JPEGImageWriteParam  enc_param,
		IIOMetadata imageMetadata)
	    {		
		if (encodeParam.isQualitySet()) {
			enc_param.setCompressionQuality(encodeParam.getQuality());
		}

		boolean writeJFIFHeader = false;
		
		writeJFIFHeader = encodeParam.getWriteJFIFHeader();
		
		if(writeJFIFHeader){			
			String formatName = imageMetadata.getNativeMetadataFormatName();
			Element root = (Element)imageMetadata.getAsTree(formatName);
			
			Element appJFIF = (Element)root.getElementsByTagName("app0JFIF").item(0);
			Element markerSeq = (Element)root.getElementsByTagName("markerSequence").item(0);
			
			appJFIF.setAttribute("Xdensity", Integer.toString( encodeParam.getXDensity()) );			
			appJFIF.setAttribute("Ydensity", Integer.toString( encodeParam.getYDensity()) );
			appJFIF.setAttribute("resUnits", Integer.toString( encodeParam.getDensityUnit()) );
						
			try{
				// The density edits are committed here first, so the early returns for a missing
				// IPTC object or missing data still keep them.
				imageMetadata.setFromTree(formatName, root);
				IPTCMetadata iptc = encodeParam.getIPTC();
				if(iptc == null) return;
				byte[] iptcdata = iptc.getData();
				
				if(iptcdata == null) return;
				
				byte[] newIPTC = IPTCMetadata.createApp13Marker(iptcdata);
				
				if(newIPTC != null){			
					IIOMetadataNode unknownMarker = new IIOMetadataNode("unknown");
	    			// 237 is 0xED, the JPEG APP13 marker code, which is where the IPTC block
	    			// produced by createApp13Marker is carried.
	    			unknownMarker.setAttribute("MarkerTag", "237");
	    			unknownMarker.setUserObject(newIPTC);
	    			markerSeq.appendChild(unknownMarker);    			
	    			// Merging the tree, which now has the extra child under markerSequence, adds
	    			// the APP13 marker to the metadata's marker sequence.
	    			imageMetadata.mergeTree(formatName, root);
				}				
			} catch (IIOInvalidTreeException iit){
                DebugPrinter.staticDebugPrint("Error generating jpeg IPTC, setting densities");
				// Both metadata failures become the unchecked RuntimeImgException with code 208,
				// so callers of encode see them even though encode declares only IOException.
				throw new RuntimeImgException (iit.getMessage(), 208);
				
			} catch (IOException e){
                DebugPrinter.staticDebugPrint("Error processing metadata image");
				throw new RuntimeImgException (e.getMessage(), 208);
			}		
						
		} 
			    		
	}

	@Override
	public void encode(RenderedImage im) throws IOException {
		// Without a param the image is written as ordinary baseline JPEG.
		int compress_type = (jaiEP != null) ? jaiEP.getCompressType() : JPEGHeadEncodeParam.COMPRESS_TYPE_JPEG;
		DebugPrinter.staticDebugPrint("compress_type = " + compress_type);
		switch (compress_type) {
		case JPEGHeadEncodeParam.COMPRESS_TYPE_JPEGLS:
		case JPEGHeadEncodeParam.COMPRESS_TYPE_JPEGLOSSLESS:
			encodeJPEGLS(im, output, compress_type);
			break;
		default:
			encodeJPEG(im, output);
		}
	}

	private void encodeJPEG(RenderedImage im, OutputStream output) throws IOException {
		int image_content_type = -1;
		ColorModel cm = im.getColorModel();
		SampleModel sm = im.getSampleModel();
		boolean force2ComponentModel = false;

		int w,h;

		// Classifies indexed images: 0 is a packed bilevel image with a black-and-white palette, 1
		// is a gray palette, 2 is a palette in an RGB colour space; every other case, including
		// all non-indexed models, stays -1.
		if (cm instanceof IndexColorModel) {
			// Colormap
			if (sm instanceof MultiPixelPackedSampleModel
					&& ImgUtils
							.indexColorModelIsBW((IndexColorModel) cm)) {
				// Black and White				
				image_content_type = 0;
			} else {
				if (ImgUtils.colorModelIsGray(cm)) {
					// Gray colormap					
					image_content_type = 1;
				} else {
					// Not gray, probably RGB
					int cs_type = cm.getColorSpace().getType();
					if (cs_type == ColorSpace.TYPE_RGB) {
						image_content_type = 2;
					}
				}
			}
		}

		// Only the -1 case goes through CvtOps; types 0 to 2 are expanded by hand below.
		if (image_content_type == -1) force2ComponentModel = true;

		DebugPrinter.staticDebugPrint("force2ComponentModel: " + force2ComponentModel);
		DebugPrinter.staticDebugPrint("image_content_type: " + image_content_type);

		WritableRaster src = null;
		if (force2ComponentModel) {
			if (ImgUtils.colorModelIsGray(cm)) {
				im = CvtOps.enforceGray(im, 8, 1, 2);
			} else {
				im = CvtOps.enforceRGB(im, 24, 1, 2);
			}

			// The conversion changes the colour model, so it must be read again to match the
			// raster built at the BufferedImage step.
			cm = im.getColorModel();

		}

		cm.getNumColorComponents();

		Raster rastTemp = im.getData();
		// getData may return a read-only Raster, but the BufferedImage constructor needs a
		// WritableRaster, so a writable copy is made in that case.
		if (!(rastTemp instanceof WritableRaster)) {
			src = im.copyData(null);
		} else {
			src = (WritableRaster) rastTemp;
		}

		// BufferedImage rejects rasters whose origin is not 0,0; the translated child moves the
		// origin to 0,0 without copying the samples.
		if (src.getMinX() != 0 || src.getMinY() != 0) {
			src = src.createWritableTranslatedChild(0, 0);
		}

		BufferedImage imageObject = null;
		if (force2ComponentModel) {
		    imageObject = new BufferedImage(cm, src, false, null);
		} else {
			w = src.getWidth();
			h = src.getHeight();

			if (image_content_type == 1) {
				// Convert gray colormap
				SampleModel linearSM;
				ColorSpace cspace_new;

				ColorModel newCM;

				linearSM = new BandedSampleModel(
				    DataBuffer.TYPE_BYTE,
						  w, h,
						  1
				);

				cspace_new = ColorSpace.getInstance(ColorSpace.CS_GRAY);
				// Each palette index is replaced by its red entry, which for a gray palette equals
				// the gray level; for example, index 5 mapped to (128,128,128) stores 128. The
				// &0xff keeps indices above 127 from turning negative.
				byte[] vals = new byte[w*h];
				IndexColorModel icmTemp = (IndexColorModel) cm;
				for (int y = 0; y < h; y++) {
					byte[] yv = (byte[])src.getDataElements(0, y, w, 1, null);
					for (int x = 0; x < w; x++) {
						vals[y*w+x] = (byte) (icmTemp.getRed(yv[x]&0xff)&0xff);
					}
				}

				WritableRaster grayRast = 
					Raster.createWritableRaster(linearSM,
					   new DataBufferByte(vals, vals.length),
					   new Point(0,0)
					   );
				
				newCM  = new ComponentColorModel(cspace_new,
				   false, /* no alpha */
				   false, /* not premultiplied*/
				   cm.getTransparency(),
				   DataBuffer.TYPE_BYTE
				);
				
				imageObject = new BufferedImage(newCM, grayRast, false, null);
			} else if (image_content_type == 2) {
				// Convert 3 bands
				SampleModel linearSM;
				ColorSpace cspace_new;
				ColorModel newCM;

				linearSM = new BandedSampleModel(
					DataBuffer.TYPE_BYTE,
				    w, h,
				    3
				);
				// Each colour gets its own w*h bank, which matches the 3-bank BandedSampleModel
				// built above.
				byte[] bandR = new byte[w*h];
				byte[] bandG = new byte[w*h];
				byte[] bandB = new byte[w*h];
				IndexColorModel icmTemp = (IndexColorModel) cm;
				for (int y = 0; y < h; y++) {
					byte[] yv = (byte[])src.getDataElements(0, y, w, 1, null);
					for (int x = 0; x < w; x++) {
						int v = yv[x] & 0xff;
						bandR[y*w+x] = (byte) (icmTemp.getRed(v) & 0xff);
						bandG[y*w+x] = (byte) (icmTemp.getGreen(v) & 0xff);
						bandB[y*w+x] = (byte) (icmTemp.getBlue(v) & 0xff);
					}
				}

				byte[][] bandsData = new byte[3][];
				bandsData[0] = bandR;
				bandsData[1] = bandG;
				bandsData[2] = bandB;
				
				WritableRaster rgbRast = 
					Raster.createWritableRaster(linearSM,
					   new DataBufferByte(bandsData, bandsData[0].length),
					   new Point(0,0)
					);
					   					
				cspace_new = ColorSpace.getInstance(ColorSpace.CS_sRGB);
				newCM  = new ComponentColorModel(cspace_new,
				   false, // no alpha 
				   false, // not premultiplied
				   cm.getTransparency(),
				        DataBuffer.TYPE_BYTE
				);
				
				imageObject = new BufferedImage(newCM, rgbRast, false, null);
			} else if (image_content_type == 0) {

				SampleModel linearSM;
				ColorSpace cspace_new;
				ColorModel newCM;
				
				int bandOffsets[] = new int[1];
				bandOffsets[0] = 0;
				int colorModelSampleSizes[] = new int[1];
				colorModelSampleSizes[0] = 8;

				// One byte per pixel with scanline stride w, giving a tightly packed 8-bit gray
				// raster for the expanded bilevel data.
				linearSM = new ComponentSampleModel(
					DataBuffer.TYPE_BYTE,
				    w,h,
				    1,
				    w,
				    bandOffsets
				);					

				DataBuffer db2 = linearSM.createDataBuffer();
				
				WritableRaster newSrc = Raster.createWritableRaster(
					linearSM,
					db2,
			        new Point(0,0)
				);

				// Convert BW to 8 bpp
                // JPEG needs for bilevel data 0 to be white (colormapped!) and 1 to be black
                populateDataBuffer (src, cm, h, w, db2);

				cspace_new = ColorSpace.getInstance(ColorSpace.CS_GRAY);
				newCM  = new ComponentColorModel(
					cspace_new,
					colorModelSampleSizes,
				   	false, /* no alpha */
				   	false, /* not premultiplied*/
				   	cm.getTransparency(),
				   	DataBuffer.TYPE_BYTE
				);
						
				imageObject = new BufferedImage(newCM, newSrc, false, null);
			}			
		}

		// JPEG requires ImageTypeSpecifier object.
		// ---------------------------------------------------

		ImageWriter jvmWriter = ImageIOAdapter.getImageWriterByFormat("jpeg");
		// createImageOutputStream wraps the caller's stream; closing ios in the finally block does
		// not dispose the writer, which is disposed separately.
		ImageOutputStream ios = null;
		
		ios = ImageIO.createImageOutputStream(output);
		jvmWriter.setOutput(ios);		
		
		JPEGImageWriteParam enc_param = (JPEGImageWriteParam) jvmWriter.getDefaultWriteParam();
		// Explicit mode is required before modifyEncodeParam can call setCompressionQuality;
		// ImageWriteParam throws IllegalStateException otherwise.
		enc_param.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
		
		// The default metadata is derived from the rebuilt image's type, so its JFIF and colour
		// segments match what is actually written.
		IIOMetadata imageMetadata = jvmWriter.getDefaultImageMetadata(new ImageTypeSpecifier(imageObject), enc_param);
				
		if(jaiEP != null)
			modifyEncodeParam( jaiEP, enc_param,imageMetadata);
			
		
		// Any write failure becomes RuntimeImgException code 710. The finally block disposes the
		// writer and closes the stream even on failure, and ignores close errors.
		try {
			doEncode(imageObject, jvmWriter, enc_param, imageMetadata);
		} catch (Exception e) {
			throw new RuntimeImgException(
				"error when encoding JPEG image", 
				710, 
				e
			);
		} finally {
			jvmWriter.dispose();
			try {
				ios.close();
			} catch (IOException ee) {
				// ignore
			}
		}
	}

	/** Expands the packed bilevel raster into 8 bit gray samples: pixels
	equal to the white value become 255, all others 0. */
	private void populateDataBuffer (Raster src, ColorModel cm, int h, int w, DataBuffer db2)
	{       
        // Unpacks each element from its lowest bits upward but writes the pixels counting back
        // from the element's end, so the highest bits land leftmost. For example, with 1-bit
        // pixels in bytes, 0b10000000 makes only the first of its eight pixels 1.
        DataBuffer db1 = src.getDataBuffer ();
        MultiPixelPackedSampleModel mppsm = (MultiPixelPackedSampleModel) src.getSampleModel ();
        int dataType = mppsm.getDataType ();
        int dataTypeSize = DataBuffer.getDataTypeSize (dataType);
        int scanlineStride = mppsm.getScanlineStride ();
        int pixelBitStride = mppsm.getPixelBitStride ();
        int pixelsPerDataElement = dataTypeSize / pixelBitStride;
        int dataBitOffset = mppsm.getDataBitOffset ();       
        // Pixels covered by the data bit offset; they are skipped only on the first row, where the
        // offset applies.
        int skip = dataBitOffset / pixelBitStride;

        DebugPrinter.staticDebugPrint("populateDataBuffer: dataType " + dataType);
        DebugPrinter.staticDebugPrint("populateDataBuffer: dataBitOffset " + dataBitOffset);
        DebugPrinter.staticDebugPrint("populateDataBuffer: skip " + skip);
        DebugPrinter.staticDebugPrint("populateDataBuffer: scanlineStride " + scanlineStride);
        DebugPrinter.staticDebugPrint("populateDataBuffer: pixelBitStride " + pixelBitStride);
        DebugPrinter.staticDebugPrint("populateDataBuffer: pixelsPerDataElement " + pixelsPerDataElement);
		
        // white
        int one = 0;        
        // one is the packed value treated as white: 0 by default, 1 when the palette maps black to
        // zero.
        if (ImgUtils.lutIsBlackIsZero(cm)) one = 1;
        
        int b1 = 0;
        int pixelMask = (1 << pixelBitStride) - 1;
        int index = 0;
        
        for (int y = 0 ; y < h; y++)
		{
        	int d = 0;
        	
			for (int b2 = 0; b2 < scanlineStride; b2++)
			{                            
				int v = db1.getElem(b1+b2);
				int count = 0;
				
				for (int d1 = 0; d1 < pixelsPerDataElement; d1++)
				{                                    
					int k = v & pixelMask;
					int idx_src = (d + (pixelsPerDataElement -1)) - d1;
					int idx_dest = (index + (pixelsPerDataElement -1)) - d1;
					// Padding bits beyond the image width in a row's last element are dropped.
					// count tallies only the pixels kept, so d and index advance by real pixels;
					// for example, with w=10 the second byte contributes 2.
					if( ((y == 0 && idx_src >= skip) || y > 0) && idx_src < w)
					{
						// Setting -1 stores byte 0xFF, that is 255 white in the 8-bit gray output;
						// every other value becomes 0 black.
						if (k == one) db2.setElem(idx_dest, -1);
						else db2.setElem(idx_dest, 0);
						count++;
					}
					v = v >> pixelBitStride;
				}
				
				d += count;
				index += count;
			}            
			// b1 moves to the next packed row, while index keeps running across rows because the
			// destination has no row padding.
			b1 += scanlineStride;
		}  

	}
	
	
	/**
	 * Writes a single image with no thumbnails and no stream metadata; the caller owns the
	 * writer's output and disposes the writer.
	 */
	public static void doEncode (BufferedImage bi, ImageWriter writer, JPEGImageWriteParam param, IIOMetadata imageMetadata) throws IOException
	{       
        IIOImage iioimage = new IIOImage (bi, null, imageMetadata);        
        writer.write (null, iioimage, param);
	}
	
	/**
	 * The image is written without colour conversion or metadata edits, and the stream is flushed
	 * and closed only after a successful write.
	 */
	private void encodeJPEGLS(RenderedImage im,
			OutputStream output,
			int compress_type) throws IOException {
		m_debugPrinter.print("Encoding JPEG Lossless/LS image.");

        Iterator iter = ImageIO.getImageWritersByFormatName("JPEG");
        ImageWriter jpegEncoder = null;
		while (iter.hasNext()) {
	        jpegEncoder = (ImageWriter)iter.next();
	        m_debugPrinter.print("Writer name: " + jpegEncoder.getClass().getName());
	        if (jpegEncoder.getClass().getName().startsWith("com.sun.media.imageio"))
	        {
	        	break;
	        }
        }
        // Covers both an empty iterator and a loop that ends without a match, where jpegEncoder
        // still holds the last non-matching writer; either case fails with code 583.
        if (jpegEncoder == null || !jpegEncoder.getClass().getName().startsWith("com.sun.media.imageio"))
        {
        	throw new RuntimeImgException("Cannot find core ImageIO JPEG-LS writer!", 583);
        }
        m_debugPrinter.print("Encoder name: " + jpegEncoder.getClass().getName());
        ImageOutputStream jis = ImageIO.createImageOutputStream(output);
        jpegEncoder.setOutput(jis);
        ImageWriteParam jpegParams = jpegEncoder.getDefaultWriteParam();
        // encode only passes the two lossless types here, so the default branch is reached only by
        // other direct calls.
        switch (compress_type) {
        case JPEGHeadEncodeParam.COMPRESS_TYPE_JPEGLS:
        	jpegParams.setCompressionType("JPEG-LS");
        	break;
        case JPEGHeadEncodeParam.COMPRESS_TYPE_JPEGLOSSLESS:
        	jpegParams.setCompressionType("JPEG-LOSSLESS");
        	break;
        default:
        	throw new RuntimeImgException("unsupported compression of DICOM" + compress_type, 
            		                        583);
        }
        m_debugPrinter.print("Encoder parameter name: " + jpegParams.getClass().getName());
        jpegEncoder.write(null,new IIOImage(im, null, null), jpegParams);
        jpegEncoder.dispose();
        jis.flush();
        jis.close();
	}

}
