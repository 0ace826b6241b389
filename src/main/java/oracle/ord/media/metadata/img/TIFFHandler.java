/*
 * Reads EXIF, IPTC and XMP from the first directory of a TIFF stream, and writes a copy of a TIFF
 * with a new XMP packet in its first directory. Writing runs in passes that share per-call lists.
 * copyRearrangeIFDEntries packs every directory right after the 4-byte header; each value stored
 * outside its entry gets a zeroed placeholder, and both the source and output locations are noted.
 * copyStripTileData appends multi-strip data, populateData appends the other values and then the
 * XMP packet, and updateDEOffsets fills the placeholders. Each pass uses lists built by earlier
 * ones, so the call order in putMetadata must stay.
 */
package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.RWUtils;
import oracle.ord.media.jai.codec.TIFFDirectory;
import oracle.ord.media.jai.codec.TIFFFastPageSelector;
import oracle.ord.media.jai.codec.TIFFField;
import oracle.ord.media.jai.codec.TIFFSimpleTag;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.MetaHandlerFactory;
import oracle.ord.media.metadata.Utils;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

/**
 * This class represents a file format hander for the TIFF
 * 
 */
public class TIFFHandler extends ImgHandler {
	/**
	 * Checked against the requested metaType in getMetadata before any reading is done.
	 */
	private static final int MY_META = 14; // EXIF | IPTC | XMP
	private static DebugPrinter debugPrinter = new DebugPrinter(DebugPrinter.DEBUG);
	/**
	 * Compared with IFD0 tag codes so that the new XMP entry keeps the directory in ascending tag
	 * order.
	 */
	private static final int TIFF_XMP_TAG = 700; // 0x2bc
	/**
	 * Read only when it holds LONG values, which getMetadata splits back into bytes.
	 */
	private static final int TIFF_IPTC_TAG = 33723;

	private static final int IFD_OFFSET_SIZE = 4; // in bytes
	/**
	 * The header's first 4 bytes are byte order and magic, so the first IFD pointer sits at offset
	 * 4 in both input and output.
	 */
	private static final long FIRST_IFD_OFFSET_LOCATION = 4; // in bytes

	/**
	 * Directories whose entry count is at or above this are rejected with error 205.
	 */
	private static final int MAX_DE_ENTRY = 65535;

	private static final int TAG_VALUEOFFSET_SIZE = 4;

	/**
	 * Byte order mark (2 bytes) plus magic number (2 bytes), copied unchanged by copyIFH.
	 */
	private static final int ENDIANESS_MAGIC_HEADER_BYTES = 4;

	// used in DE List
	private static final int TAG_NORMAL = 0;
	/**
	 * Kinds stored in slot 2 of a DE list entry: TAG_NORMAL copies bytes, TAG_OFFSET and TAG_COUNT
	 * index the strip/tile tables, and TAG_SUBIFD copies a whole sub directory.
	 */
	private static final int TAG_OFFSET = 1;
	private static final int TAG_COUNT = 2;
	private static final int TAG_SUBIFD = 3;

	/**
	 * Buffer size passed to RWUtils.copyBytes for every bulk copy.
	 */
	private int m_bufferSize = 8192;
	/**
	 * Length of the written XMP packet, patched at the end of putMetadata into the count field
	 * located at m_offsetXMPCountField.
	 */
	private long m_lengthXMP = 0;
	private long m_offsetXMPCountField = 0;

	/**
	 * Parallel lists with one element per IFD that has more than one strip or tile: source
	 * offsets, source byte counts, and the output offsets assigned by copyStripTileData. Element i
	 * of each list belongs to the same IFD, and TAG_OFFSET/TAG_COUNT entries store i. All three
	 * are recreated in each putMetadata call.
	 */
	private ArrayList<int[]> m_instrOffsetList = null;
	private ArrayList<int[]> m_instrCountList = null;
	private ArrayList<int[]> m_outstrOffsetList = null;

	/**
	 * Returns the format name
	 * 
	 * @return the format name
	 */
	public String getFormatName() {
		/** name for the image format */
		final String FORMAT_NAME = "TIFF";

		return FORMAT_NAME;
	}

	/**
	 * Return the metadata in the image
	 * 
	 * @param stream
	 *            stream that has the image
	 * 
	 * @param metaType
	 *            type of metadata to get (one or more of EXIF, XMP and IPTC)
	 * 
	 * @return list of metadata
	 * @throws IOException
	 *             when it encounters I/O errors
	 */
	@SuppressWarnings("unchecked")
	public List getMetadata(SeekableStream stream, int metaType)
			throws IOException {

		SeekableStream xstream;
		XMLDocument xmlDoc = null;
		MetaHandler metaHandler;
		List metadataList = new ArrayList();

		xmlDoc = null;
		// When Utils.supportsMetadataType rejects metaType against MY_META, an empty list is
		// returned without reading the stream.
		if (false == Utils.supportsMetadataType(MY_META, metaType))
			return metadataList;

		// Only directory 0 is parsed, so metadata held in later pages is not returned.
		TIFFDirectory dir = new TIFFDirectory(stream, 0);
		if (null == dir)
			return metadataList;

		// IPTC
		if (0 != (metaType & Utils.IPTC_METADATA)) {
			TIFFField iptcField = null;
			iptcField = dir.getField(TIFF_IPTC_TAG);
			// Each 4-byte LONG is split back into bytes in the file's byte order to rebuild the
			// raw IPTC byte stream.
			if (null != iptcField && TIFFField.TIFF_LONG == iptcField.getType()) {
				long[] longs = iptcField.getAsLongs();
				byte[] bytes = new byte[longs.length * 4];
				// For the LONG 0x11223344, big-endian order gives bytes 11 22 33 44 and
				// little-endian order gives 44 33 22 11.
				if (dir.isBigEndian()) {
					for (int i = 0; i < longs.length; i++) {
						bytes[i * 4 + 3] = (byte) longs[i];
						bytes[i * 4 + 2] = (byte) (longs[i] >> 8);
						bytes[i * 4 + 1] = (byte) (longs[i] >> 16);
						bytes[i * 4] = (byte) (longs[i] >> 24);
					}
				} else {
					for (int i = 0; i < longs.length; i++) {
						bytes[i * 4 + 0] = (byte) longs[i];
						bytes[i * 4 + 1] = (byte) (longs[i] >> 8);
						bytes[i * 4 + 2] = (byte) (longs[i] >> 16);
						bytes[i * 4 + 3] = (byte) (longs[i] >> 24);
					}
				}
				debugPrinter.print("TIFF: looking for IPTC");
				metaHandler = MetaHandlerFactory
						.createMetaHandler(Utils.IPTC_METADATA, Utils.TIFF_FORMAT);
				xstream = new ByteArraySeekableStream(bytes);
				xmlDoc = metaHandler.getMetadata(xstream);
				if (null != xmlDoc)
					metadataList.add(xmlDoc);
			}
		}

		// EXIF
		if (0 != (metaType & Utils.EXIF_METADATA)) {
			// EXIF
			debugPrinter.print("TIFF: looking for EXIF");
			metaHandler = MetaHandlerFactory.createMetaHandler(
					Utils.EXIF_METADATA, Utils.TIFF_FORMAT);
			// The EXIF handler receives the original stream and the already parsed directory, not
			// a copy of one tag's bytes.
			xmlDoc = ((MetaEXIF) metaHandler).getMetadata(stream, dir);
			if (null != xmlDoc)
				metadataList.add(xmlDoc);
		}

		// XMP
		if (0 != (metaType & Utils.XMP_METADATA)) {
			TIFFField xmpField = dir.getField(TIFF_XMP_TAG);
			// XMP is taken only from a BYTE-typed tag, whose bytes are handed to the handler
			// as-is.
			if (null != xmpField && TIFFField.TIFF_BYTE == xmpField.getType()) {
				debugPrinter.print("TIFF: looking for XMP");
				metaHandler = MetaHandlerFactory.createMetaHandler(
						Utils.XMP_METADATA, Utils.TIFF_FORMAT);
				xstream = new ByteArraySeekableStream(xmpField.getAsBytes());
				xmlDoc = metaHandler.getMetadata(xstream);
				if (null != xmlDoc)
					metadataList.add(xmlDoc);
			}
		}
		// Found documents come in the order IPTC, EXIF, XMP; kinds that are absent or not
		// requested are left out.
		return metadataList;
	}

	/**
	 * Stamps the meta header into the image and writes it.
	 * 
	 * @param instream
	 *            stream that has the image data
	 * 
	 * @param outstream
	 *            stream for the output
	 * 
	 * @param metadata
	 *            Metadata to be written (XMP)
	 * 
	 * @param metaType
	 *            Type of the meta header
	 * 
	 * @param encoding
	 *            the character encoding of the xmp packet
	 * @throws IOException
	 *             when it encounters I/O errors
	 */
	@SuppressWarnings("unchecked")
	public void putMetadata(SeekableStream instream,
			SeekableOutputStream outstream, Document metadata, int metaType,
			String encoding) throws IOException {

		boolean isEndianBig;
		// The input position is saved so it can be restored at the end; the output is always
		// written from offset 0.
		long initPtr = instream.getFilePointer();

		// This handler is used only for the packet; writeXMPData rejects a non-XMP handler, but
		// only after the directories and image data have been written.
		MetaHandler metaHandler = MetaHandlerFactory
				.createMetaHandler(metaType, metadata);

		isEndianBig = copyIFH(instream, outstream); // copy IFH and return
													// endianess

		// instream is now positioned at FIRST_IFD_OFFSET_LOCATION

		List deList = new ArrayList();
		List deListForUpdate = new ArrayList();

		m_instrOffsetList = new ArrayList<int[]>();
		m_instrCountList = new ArrayList<int[]>();
		m_outstrOffsetList = new ArrayList<int[]>();

		copyRearrangeIFDEntries(instream, outstream, deList, deListForUpdate,
				isEndianBig);
		// Must follow the directory pass, which fills the input tables read here, and precede
		// populateData, which writes the output offsets recorded here.
		copyStripTileData(instream, outstream);

		// Sorting on the source offset appends values in their input order, so the relative layout
		// of the input data is kept.
		sortAscend(deList, 3);

		populateData(instream, outstream, deList, deListForUpdate, metaHandler,
				encoding, isEndianBig);

		// Orders the placeholders by output position, so the patches are written in ascending file
		// order.
		sortAscend(deListForUpdate, 3);
		// set pointers to DES
		updateDEOffsets(outstream, deListForUpdate, isEndianBig);
		// The XMP count was written as zero by writeXMPDEEntry and is known only once the packet
		// has been written.
		outstream.seek(m_offsetXMPCountField);
		RWUtils.writeUnsignedInt(outstream, m_lengthXMP, isEndianBig);

		instream.seek(initPtr);
	}

	/**
	 * Copies the header unchanged; the returned flag drives every later multi-byte read and write.
	 */
	private boolean copyIFH(SeekableStream instream,
			SeekableOutputStream outstream) throws IOException {
		instream.seek(0);
		outstream.seek(0);
		byte[] ifh = new byte[ENDIANESS_MAGIC_HEADER_BYTES];
		instream.readFully(ifh, 0, ENDIANESS_MAGIC_HEADER_BYTES);
		outstream.write(ifh);
		return TIFFFastPageSelector.isBigEndian(ifh);
	}

	/**
	 * Walks the IFD chain from the pointer at offset 4 and writes each directory directly after
	 * its pointer in the output. Out-of-line values are not copied here: the entry keeps its tag,
	 * type and count, while its value field becomes a zero placeholder whose output location goes
	 * into deListForUpdate and whose source location goes into deList.
	 */
	private void copyRearrangeIFDEntries(SeekableStream instream,
			SeekableOutputStream outstream, List<long[]> deList,
			List<long[]> deListForUpdate, boolean isEndianBig)
			throws IOException {
		int entryNumber, metaIFDNum;
		int offsetTagNum, countTagNum;
		long instrptr, outstrptr, saveIFDNum;
		boolean isStripOffsetExist;
		boolean isStripByteCountExist;

		instrptr = FIRST_IFD_OFFSET_LOCATION;
		outstrptr = FIRST_IFD_OFFSET_LOCATION;
		instream.seek(instrptr);
		outstream.seek(outstrptr);
		int ifdCount = 0;
		Set<Long> visitedIFDOffsets = new HashSet<Long>();

		do {
			// The input always sits on an IFD pointer here: at offset 4 the first time, and later
			// on the next-IFD field just past the entries read last.
			long nextIFDOffset = RWUtils.readUnsignedInt(instream, isEndianBig);
			debugPrinter.print("instrptr 0x"
					+ Long.toString(instream.getFilePointer(), 16)
					+ " IFD offset 0x" + Long.toString(nextIFDOffset, 16));
			// A zero pointer ends the chain and is copied as zero.
			if (nextIFDOffset == 0) {
				RWUtils.writeUnsignedInt(outstream, 0, isEndianBig);
				break;
			}
			// A repeated offset would make the walk loop forever, so it is rejected with error
			// 705.
			if (!visitedIFDOffsets.add(Long.valueOf(nextIFDOffset)))
				throw new RuntimeImgException("The IFD at offset 0x"
						+ Long.toString(nextIFDOffset, 16)
						+ " is referenced more than once", 705);
			// set the IFD offset pointing to the current DE count field,
			RWUtils.writeUnsignedInt(outstream, outstream.getFilePointer()
					+ IFD_OFFSET_SIZE, isEndianBig);
			instream.seek(nextIFDOffset);
			entryNumber = RWUtils.readUnsignedShort(instream, isEndianBig);
			if (entryNumber >= MAX_DE_ENTRY)
				throw new RuntimeImgException("The directory entry number "
						+ entryNumber + " is too many ",
						205);

			debugPrinter.print("IFD " + ifdCount + " has " + entryNumber
					+ " DEs");
			// Starts at the source count, loses one per dropped invalid or XMP entry and gains one
			// for the new XMP entry; 12 entries including an old XMP entry give 12 - 1 + 1 = 12.
			// The zero reserved at saveIFDNum is patched with it after the loop.
			metaIFDNum = entryNumber; // number of meta in the ifd
			saveIFDNum = outstream.getFilePointer(); // after it, for fixup
			RWUtils.writeUnsignedShort(outstream, 0, isEndianBig);
			// Each entry is 12 bytes: tag (2), type (2), count (4), value or offset (4).
			byte[] ents = new byte[12 * entryNumber];
			instream.readFully(ents);
			TIFFSimpleTag sTags[] = TIFFSimpleTag.parseDirectory(ents,
					isEndianBig);

			isStripOffsetExist = isStripByteCountExist = false;
			boolean isXMPAdded = false;

			int lastTagCode;
			lastTagCode = -1;
			offsetTagNum = countTagNum = -1;
			// Scan tag entries in the ifd
			for (int tagIdx = 0; tagIdx < entryNumber; tagIdx++) {
				TIFFSimpleTag sTag = sTags[tagIdx];
				// Byte length of the value; 3 SHORTs at 2 bytes each give 6. It is the copy length
				// when the value is out of line.
				long tagTotalLength = TIFFSimpleTag.sizeOfType[sTag.type]
						* sTag.count;
				debugPrinter.print(sTag.toString());

				// Invalid entries are dropped and not written.
				if (sTag.isInvalid) {
					metaIFDNum--;
					continue;
				}
				if (sTag.tag == TIFF_XMP_TAG) { // remove an existing
					// XMP
					metaIFDNum--;
					continue;
				}

				// In IFD0 the new entry goes before the first tag above 700. It uses DE index
				// entryNumber, which is beyond every source index, so populateData finds it as
				// IFD0's highest index.
				if ((ifdCount == 0) && (sTag.tag > TIFF_XMP_TAG)
						&& (isXMPAdded == false)) {
					metaIFDNum++;
					isXMPAdded = true;

					writeXMPDEEntry(outstream, deListForUpdate, entryNumber,
							isEndianBig);
				}
				// Only kept entries update this, so a dropped old XMP tag never counts as the last
				// tag.
				lastTagCode = sTag.tag;
				if (sTag.isDataOffsetTag()) {
					if (isStripOffsetExist)
						throw new RuntimeImgException(
								"Multiple StripOffsets (0x111) or TileOffsets (0x144) tags found.",
								705);

					isStripOffsetExist = true;
					offsetTagNum = tagIdx;
					TIFFSimpleTag offsetTag = sTags[offsetTagNum];

					// the offsets are rewritten as LONGs
					ents[offsetTagNum * 12 + (isEndianBig ? 3 : 2)] = TIFFField.TIFF_LONG;
					// The type field is bytes 2 and 3 of an entry; its low-order byte is byte 3 in
					// big-endian order and byte 2 in little-endian order, and only that byte was
					// overwritten. Only tag, type and count are written here, with the placeholder
					// following. A count above 1 marks an offset table (TAG_OFFSET); a single
					// strip's offset is TAG_NORMAL, and its placeholder gets the strip's new
					// location.
					outstream.write(ents, (offsetTagNum) * 12, 8);

					// keep the offset location for later update
					if (offsetTag.count > 1)
						deListForUpdate.add(constructDEListEntry(ifdCount,
								offsetTagNum, TAG_OFFSET,
								outstream.getFilePointer(), -1));
					else
						deListForUpdate.add(constructDEListEntry(ifdCount,
								offsetTagNum, TAG_NORMAL,
								outstream.getFilePointer(), -1));

					// reserve the value offset for update
					RWUtils.writeUnsignedInt(outstream, 0, isEndianBig);
				} else if (sTag.isStripByteCountTag()) {
					// A second byte counts tag in the same directory is rejected with error 705.
					if (isStripByteCountExist)
						throw new RuntimeImgException(
								"Multiple StripByteCounts (0x117) or TileByteCounts (0x145) tags found.",
								705);

					isStripByteCountExist = true;
					countTagNum = tagIdx;

					// the offsets tag must come before the byte counts tag
					if (!isStripOffsetExist)
						throw new RuntimeImgException(
								"Neither StripOffsets (0x111) nor TileOffsets (0x144) tag found.",
								705);

					// The table reads below seek away, so the position is restored after this
					// branch and the next-IFD pointer is later read from the right place.
					instrptr = instream.getFilePointer();
					long fileOffset, fileCount;
					TIFFSimpleTag offsetTag = sTags[offsetTagNum];
					TIFFSimpleTag countTag = sTags[countTagNum];

					if (offsetTag.count > 1) { // StripOffsets contains
						// multiple strip
						// offsets

						byte[] subent;
						// read the strip/tile offsets table
						subent = new byte[tableSize(offsetTag)];
						// A table that fits in the entry is read from the entry itself: IFD start
						// + 2 count bytes + 12 per earlier entry + 8 for tag, type and count.
						// Entry 3 of an IFD at 0x100 gives 0x100 + 2 + 36 + 8 = 0x12E.
						instream.seek(offsetTag.isOffset ? offsetTag.valueOffset
								: nextIFDOffset + 2 + 12 * offsetTagNum + 8);
						instream.readFully(subent);
						int[] intArr = TIFFFastPageSelector
								.convertToIntArray(subent,
										offsetTag.type,
										isEndianBig);
						// The table's index, size - 1, is what the deList entry below carries in
						// slot 4.
						m_instrOffsetList.add(intArr);

						// read the strip/tile byte counts table
						subent = new byte[tableSize(countTag)];

						instream.seek(countTag.isOffset ? countTag.valueOffset
								: nextIFDOffset + 2 + 12 * countTagNum + 8);
						instream.readFully(subent);
						intArr = TIFFFastPageSelector
								.convertToIntArray(subent,
										countTag.type,
										isEndianBig);
						m_instrCountList.add(intArr);

						// For TAG_OFFSET and TAG_COUNT entries, slot 3 serves only as the sort
						// key, while slot 4 holds the table index.
						fileOffset = offsetTag.valueOffset;
						fileCount = countTag.valueOffset;
						deList.add(constructDEListEntry(ifdCount, offsetTagNum,
								TAG_OFFSET, fileOffset,
								m_instrOffsetList.size() - 1));
						deList.add(constructDEListEntry(ifdCount, countTagNum,
								TAG_COUNT, fileCount,
								m_instrCountList.size() - 1));

						// reserve the byte counts tag, rewritten as LONGs
						ents[countTagNum * 12 + (isEndianBig ? 3 : 2)] = TIFFField.TIFF_LONG;
						// The byte counts are also rewritten as LONGs; populateData later writes
						// the source counts in that type.
						outstream.write(ents, (countTagNum) * 12, 8);
						// keep the strip byte count offset location
						deListForUpdate.add(constructDEListEntry(ifdCount,
								countTagNum, TAG_COUNT,
								outstream.getFilePointer(), -1));

						// reserve the value offset for update
						RWUtils.writeUnsignedInt(outstream, 0, isEndianBig);
					} else {
						// A single strip is treated as one plain value: the entry records the
						// strip's source offset and byte count, so populateData copies the strip
						// itself. The byte counts entry is copied whole because its value does not
						// change.
						fileOffset = offsetTag.valueOffset;
						fileCount = countTag.valueOffset;
						deList.add(constructDEListEntry(ifdCount, offsetTagNum,
								TAG_NORMAL, fileOffset, fileCount));

						outstream.write(ents, (countTagNum) * 12, 12);
					}
					instream.seek(instrptr);
				} else if (sTag.isIFDOffsetTag()) {
					// store sub ifd together with the list
					instrptr = instream.getFilePointer();
					// The sub directory's entry count gives its full size: 2 + 12 per entry + 4
					// for its next pointer, so 5 entries make 66 bytes.
					instream.seek(sTag.valueOffset);
					int subEntryNumber = RWUtils.readUnsignedShort(instream,
							isEndianBig);
					// count field, entries and next IFD offset
					long lcount = 2 + 12 * subEntryNumber + IFD_OFFSET_SIZE;
					long fileOffset = sTag.valueOffset;

					deList.add(constructDEListEntry(ifdCount, tagIdx,
							TAG_SUBIFD, fileOffset, lcount));
					// reserve the tag header first
					outstream.write(ents, (tagIdx) * 12, 8);
					// keep the sub ifd location for update
					deListForUpdate.add(constructDEListEntry(ifdCount, tagIdx,
							TAG_SUBIFD, outstream.getFilePointer(), -1));
					// reserve the value offset for update
					RWUtils.writeUnsignedInt(outstream, 0, isEndianBig);

					instream.seek(instrptr);
				} else if (!sTag.isOffset) {
					// An inline value is copied as the full 12-byte entry, with no placeholder.
					outstream.write(ents, (tagIdx) * 12, 12);
				} else { // array type
					// store it in data entry List
					deList.add(constructDEListEntry(ifdCount, tagIdx,
							TAG_NORMAL, sTag.valueOffset,
							tagTotalLength));

					// reserver the place for the field
					outstream.write(ents, (tagIdx) * 12, 8);
					// keep this offset location for later update
					deListForUpdate.add(constructDEListEntry(ifdCount, tagIdx,
							TAG_NORMAL, outstream.getFilePointer(), -1));
					// reserve the value offset for update
					RWUtils.writeUnsignedInt(outstream, 0, isEndianBig);
				}
			}

			// Every directory needs a byte counts tag; otherwise error 705 is raised.
			if (!isStripByteCountExist)
				throw new RuntimeImgException(
						"Neither StripByteCounts (0x117) nor TileByteCounts (0x145) tag found.",
						705);

			// append the XMP entry if every tag in IFD0 is below the XMP tag
			if (ifdCount == 0 && (lastTagCode < TIFF_XMP_TAG)
					&& (isXMPAdded == false)) {
				// Every kept IFD0 tag is below 700, so the XMP entry is appended after them, still
				// with DE index entryNumber.
				metaIFDNum++;
				isXMPAdded = true;
				writeXMPDEEntry(outstream, deListForUpdate, entryNumber,
						isEndianBig);
			}
			// The real entry count replaces the reserved zero, and the position is restored so the
			// next-IFD pointer follows the entries.
			long currPos = outstream.getFilePointer();
			outstream.seek(saveIFDNum);
			RWUtils.writeUnsignedShort(outstream, metaIFDNum, isEndianBig);
			outstream.seek(currPos);
			ifdCount++;
		} while (true);
	}

	/**
	 * The size is computed as a long, and sizes outside 0 to Integer.MAX_VALUE are rejected with
	 * error 705 because the result sizes a byte array.
	 */
	private static int tableSize(TIFFSimpleTag tag) {
		long size = (long) TIFFSimpleTag.sizeOfType[tag.type] * tag.count;
		if (size < 0 || size > Integer.MAX_VALUE)
			throw new RuntimeImgException("The tag " + tag.tag
					+ " has an invalid value count " + tag.count, 705);
		return (int) size;
	}

	/**
	 * Copies each multi-strip IFD's strips in table order, each starting on a 4-byte boundary. The
	 * output positions form the array appended to m_outstrOffsetList, so its index matches the
	 * input tables.
	 */
	private void copyStripTileData(SeekableStream instream,
			SeekableOutputStream outstream) throws IOException {

		// copy strip data
		Iterator itriter = m_instrOffsetList.iterator();
		Iterator citriter = m_instrCountList.iterator();

		while (itriter.hasNext() && citriter.hasNext()) {
			int offsets[] = (int[]) itriter.next();
			int counts[] = (int[]) citriter.next();

			// A missing table or a length mismatch raises error 705, since counts[i] must give the
			// length of the strip at offsets[i].
			if (offsets == null || counts == null
					|| offsets.length != counts.length)
				throw new RuntimeImgException(
						"The strip/tile offset and count table lengths not equal",
						705);
			else {
				int[] newOffsets = new int[offsets.length];

				for (int i = 0; i < offsets.length; i++) {
					instream.seek(offsets[i]);
					padToWordBoundary(outstream);
					newOffsets[i] = (int) outstream.getFilePointer();
					RWUtils.copyBytes(instream, outstream, counts[i],
							m_bufferSize);
				}
				m_outstrOffsetList.add(newOffsets);
			}
		}
	}

	/**
	 * Compares with relational operators rather than subtraction, so large long values order
	 * correctly; Collections.sort is stable, so entries with equal keys keep their order.
	 */
	private void sortAscend(List list, final int index) {
		Collections.sort(list, new Comparator() {
			public final int compare(Object o1, Object o2) {
				long val1 = ((long[]) o1)[index];
				long val2 = ((long[]) o2)[index];

				if (val1 > val2)
					return 1;
				if (val1 == val2)
					return 0;
				return -1;
			}
		});
	}

	/**
	 * Takes the deList entries in source-offset order. For each one it finds the deListForUpdate
	 * entry with the same IFD and source entry index, appends the value at the next 4-byte
	 * boundary, and stores that position in slot 4 of the update entry. Entries with no match are
	 * skipped, and the XMP packet is written last.
	 */
	private void populateData(SeekableStream instream,
			SeekableOutputStream outstream, List<long[]> deList,
			List<long[]> deListForUpdate, MetaHandler metaHandler,
			String encoding, boolean isEndianBig) throws IOException {
		Iterator itriter = deList.iterator();
		// olist shares the long[] objects of deListForUpdate, so writing slot 4 updates the list;
		// indices agree because the list is not reordered until after this method.
		Object olist[] = deListForUpdate.toArray();

		while (itriter.hasNext()) {
			long[] dePair = (long[]) itriter.next();

			long ifdIdx = dePair[0];
			long deIdx = dePair[1];
			long tagType = dePair[2];

			long long1 = dePair[3];
			long long2 = dePair[4];

			for (int i = 0; i < olist.length; i++) {
				long[] dePairP = (long[]) olist[i];

				if (ifdIdx != dePairP[0] || deIdx != dePairP[1])
					continue;

				// Kinds that disagree mean the two lists are out of step, and error 599 is raised.
				if (tagType != dePairP[2])
					throw new RuntimeImgException(
							"The tag type does not match (" + tagType + ", "
									+ dePairP[2] + ")",
							599);
				// Save the offset of strips data
				padToWordBoundary(outstream);
				long deListLoc = outstream.getFilePointer();
				dePairP[4] = deListLoc;

				// Slot 3 is the source offset and slot 4 the byte length. A sub IFD is copied raw
				// first, and then its own values are appended and its entries repointed.
				if (tagType == TAG_NORMAL || tagType == TAG_SUBIFD) { // if tag-value stored in the list
					instream.seek(long1);
					RWUtils.copyBytes(instream, outstream, long2, m_bufferSize);
					if (tagType == TAG_SUBIFD)
						copySubIFDValues(instream, outstream, long1, deListLoc,
								isEndianBig);
					deListForUpdate.set(i, dePairP);
					break;
				} else {
					// For tables, slot 4 is the list index. Offsets come from the new output
					// positions and counts from the source table, both written as 4-byte LONGs, so
					// 3 strips take 12 bytes.
					int index = (int) long2;
					int[] intar = null;

					if (tagType == TAG_OFFSET) { // for offsets of
						// strip or tile
						intar = m_outstrOffsetList.get(index);
					} else {
						// for bytecounts of
						// strip or tile
						intar = m_instrCountList.get(index);
					}
					byte[] subent = new byte[TIFFSimpleTag.sizeOfType[TIFFField.TIFF_LONG]
							* intar.length];
					Utils.convertIntsTo4Bytes(intar, subent,isEndianBig);
					outstream.write(subent);
					deListForUpdate.set(i, dePairP);
					break;
				}
			}
		}

		// Finds IFD0's highest DE index, which belongs to the XMP entry; with 10 source entries it
		// is 10, while the others are 0 to 9. ti stays 0 when no IFD0 entry has an index above 0.
		long t_long1 = 0;
		int ti = 0;

		// the XMP entry has the highest DE index of IFD0
		for (int k = 0; k < olist.length; k++) {
			long[] dePairP = (long[]) olist[k];
			long t_ifdIdx = dePairP[0];
			long t_deIdx = dePairP[1];
			if (t_ifdIdx == 0 && t_deIdx > t_long1) {
				t_long1 = t_deIdx;
				ti = k;
			}
		}

		// write {xmp data} somewhere at the end of metadata for IFD0
		long[] dePairP = (long[]) olist[ti];
		// The packet starts on a 4-byte boundary, and that position becomes the value offset of
		// the XMP entry.
		padToWordBoundary(outstream);
		long deListLoc = outstream.getFilePointer();
		dePairP[4] = deListLoc;
		writeXMPData(outstream, metaHandler, encoding);
		deListForUpdate.set(ti, dePairP);
	}

	/*
	 * Appends the out-of-line values and the nested sub ifds of the sub ifd
	 * copied from inOffset to outOffset, and points its entries at them.
	 */
	private void copySubIFDValues(SeekableStream instream,
			SeekableOutputStream outstream, long inOffset, long outOffset,
			boolean isEndianBig) throws IOException {
		// Re-reads the sub directory from the input; entry k of the copy at outOffset has its
		// value field at outOffset + 2 + 12k + 8.
		instream.seek(inOffset);
		byte[] ents = new byte[12 * RWUtils.readUnsignedShort(instream,
				isEndianBig)];
		instream.readFully(ents);
		TIFFSimpleTag sTags[] = TIFFSimpleTag.parseDirectory(ents, isEndianBig);
		for (int k = 0; k < sTags.length; k++) {
			TIFFSimpleTag sTag = sTags[k];
			// Invalid entries and inline values stay as copied.
			if (sTag.isInvalid || !sTag.isOffset)
				continue;
			padToWordBoundary(outstream);
			long valueLoc = outstream.getFilePointer();
			instream.seek(sTag.valueOffset);
			if (sTag.isIFDOffsetTag()) {
				// A nested directory is copied whole (2 + 12 per entry + 4 bytes) and then
				// processed recursively, so its values follow it.
				long lcount = 2 + 12 * RWUtils.readUnsignedShort(instream,
						isEndianBig) + IFD_OFFSET_SIZE;
				instream.seek(sTag.valueOffset);
				RWUtils.copyBytes(instream, outstream, lcount, m_bufferSize);
				copySubIFDValues(instream, outstream, sTag.valueOffset,
						valueLoc, isEndianBig);
			} else
				RWUtils.copyBytes(instream, outstream, sTag.dataLengthInBytes,
						m_bufferSize);
			// The copied entry's value field is patched now, and the output returns to its end so
			// later values append.
			long endLoc = outstream.getFilePointer();
			outstream.seek(outOffset + 2 + 12 * k + 8);
			RWUtils.writeUnsignedInt(outstream, valueLoc, isEndianBig);
			outstream.seek(endLoc);
		}
	}

	/**
	 * Writes a complete 12-byte XMP entry of BYTE type with zero count and offset. The count's
	 * location goes to m_offsetXMPCountField, and the offset's location is registered under IFD 0
	 * with DE index entryNumber.
	 */
	private void writeXMPDEEntry(SeekableOutputStream outstream,
			List<long[]> deListForUpdate, int entryNumber, boolean isEndianBig)
			throws IOException {
		// write xmp entry tag
		RWUtils.writeUnsignedShort(outstream, TIFF_XMP_TAG, isEndianBig); // tag
		RWUtils.writeUnsignedShort(outstream, TIFFField.TIFF_BYTE, isEndianBig); // type (BYTE)

		// xmp count
		m_offsetXMPCountField = outstream.getFilePointer();
		RWUtils.writeUnsignedInt(outstream, 0, isEndianBig); // count
		deListForUpdate.add(constructDEListEntry(0, entryNumber, TAG_NORMAL,
				outstream.getFilePointer(), -1)); // keep the value offset
		// location for filling in
		// later
		RWUtils.writeUnsignedInt(outstream, 0, isEndianBig); // offset
	}

	private void writeXMPData(SeekableOutputStream outstream,
			MetaHandler metaHandler, String encoding) throws IOException {
		// write xmp data somewhere at the end of metadata for IFD0
		double maxMetaSize = Math.pow(2, 32) - 1;
		// 2^32 - 1 = 4294967295 is the largest value the 4-byte unsigned count field can hold.
		long maxSize = Math.round(maxMetaSize);

		int ft = metaHandler.getFormatType();
		if (ft == Utils.XMP_METADATA) {
			// The handler's reported length must match the bytes actually written because it
			// becomes the entry's count; error 599 is raised otherwise.
			long currPos = outstream.getFilePointer();
			metaHandler.putMetadata(outstream, encoding, maxSize);

			long outputLen = metaHandler.getOutputLength();
			if (outputLen > maxSize)
				throw new RuntimeImgException(
						"The returned xpacket length " + outputLen
								+ " is over the input maxsize " + maxSize,
						599);

			if (outputLen != (outstream.getFilePointer() - currPos))
				throw new RuntimeImgException(
						"The returned xpacket length "
								+ outputLen
								+ " not equals the length computed from the file pointer "
								+ (outstream.getFilePointer() - currPos),
						599);

			m_lengthXMP = outputLen;
		} else {
			// Any handler other than XMP raises error 201.
			throw new RuntimeImgException(
					"The meta handler is not xmp but " + ft,
					201);
		}
	}

	/**
	 * For each entry, writes slot 4 (the new value position) as a 4-byte unsigned int at slot 3
	 * (the placeholder position).
	 */
	private void updateDEOffsets(SeekableOutputStream outstream,
			List deListForUpdate, boolean isEndianBig) throws IOException {
		Iterator itriter = deListForUpdate.iterator();

		while (itriter.hasNext()) {
			long[] dePair = (long[]) itriter.next();

			long ifdIdx = dePair[0];
			long deIdx = dePair[1];
			long offLocaltion = dePair[3]; // location of the value
			// offset field
			long stripoffset = dePair[4]; // new value offset

			outstream.seek(offLocaltion);
			RWUtils.writeUnsignedInt(outstream, stripoffset, isEndianBig);
		}
	}

	/**
	 * Slots: 0 is the IFD index in chain order, 1 the entry index in the source directory, 2 a
	 * TAG_* kind, and 3 and 4 kind-dependent positions, lengths or indices.
	 */
	private long[] constructDEListEntry(int ifdIdx, int deIdx, int tagType,
			long long1, long long2) {
		long[] dePair = null;
		dePair = new long[5];
		dePair[0] = ifdIdx;
		dePair[1] = deIdx;
		dePair[2] = tagType;
		dePair[3] = long1;
		dePair[4] = long2;
		return dePair;
	}

	/**
	 * Prints the five slots of each entry through the debug printer.
	 */
	private void printDEList(List list) {
		Iterator itriter = list.iterator();
		debugPrinter.print("printDEList");
		while (itriter.hasNext()) {
			long[] dePair = (long[]) itriter.next();

			long ifdIdx = dePair[0];
			long deIdx = dePair[1];
			long tagType = dePair[2];
			long long1 = dePair[3];
			long long2 = dePair[4];
			debugPrinter.print("ifdIdx " + ifdIdx + " deIdx " + deIdx
					+ " tagType " + tagType + " long1 " + long1 + " long2 "
					+ long2);
		}

	}

	/**
	 * addr & 3 is addr mod 4; at 0x1235 the remainder is 1, so 3 zero bytes move the output to
	 * 0x1238.
	 */
	private void padToWordBoundary(SeekableOutputStream outstream)
			throws IOException {
		long addr = outstream.getFilePointer();
		int off = (int) (addr & (4 - 1));
		if (off != 0)
			outstream.write(new byte[4 - off]);
	}

}
