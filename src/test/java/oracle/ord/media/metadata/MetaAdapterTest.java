/*
 * Drives MetaAdapter.getMetadata and putMetadata end to end on images built in code. The inputs
 * are JPEGs with EXIF, IPTC and XMP segments, TIFFs from the JDK writer and made by hand, GIFs
 * with an XMP application extension, and JPEG 2000 files with an XMP uuid box. Byte helpers (cat,
 * segment, ifd, dataset and the per-format builders) assemble these inputs. get and put wrap the
 * adapter calls in BLOBs and CLOBs and assert the status code returned. docs, roots, text, canon
 * and assertXmp parse the CLOB output namespace-aware and compare it. Each put result is passed
 * back through get, so the write path is judged by what the read path finds.
 */
package oracle.ord.media.metadata;

import static oracle.ord.media.jai.codec.TestImages.encode;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.ord.media.jai.codec.IPTCMetadata;
import oracle.ord.media.jai.codec.RasterImage;
import oracle.ord.media.jai.codec.TestImages;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class MetaAdapterTest {
    static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String DC_NS = "http://purl.org/dc/elements/1.1/";

    /**
     * dc:title takes the title passed in and dc:creator is always Ann, matching EXPECTED_RDF.
     */
    static String rdf(String title) {
        return "<rdf:RDF xmlns:rdf=\"" + RDF_NS + "\"><rdf:Description rdf:about=\"\" xmlns:dc=\"" + DC_NS
                + "\"><dc:title>" + title + "</dc:title><dc:creator>Ann</dc:creator></rdf:Description></rdf:RDF>";
    }

    static byte[] packet(String title) {
        return ("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?><x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                + rdf(title) + "</x:xmpmeta><?xpacket end=\"w\"?>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The form putMetadata takes and getMetadata returns: rdf:RDF under an xmpMetadata root in the
     * adapter's own namespace.
     */
    static String xmpDoc(String title) {
        return "<xmpMetadata xmlns=\"http://xmlns.oracle.com/ord/meta/xmp\">" + rdf(title) + "</xmpMetadata>";
    }

    // ---- images made in code

    static final BufferedImage IMAGE = TestImages.image(BufferedImage.TYPE_3BYTE_BGR, 32, 24);

    /**
     * Joins the arrays in order; the builders use it to splice segments and boxes into encoded
     * files.
     */
    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.writeBytes(p);
        return out.toByteArray();
    }

    /**
     * The length bytes count themselves plus the payload, high byte first: a 10-byte payload gives
     * FF, marker, 00, 0C. The shift binds looser than +, so the high byte is (length + 2) >> 8.
     */
    static byte[] segment(int marker, byte[]... payload) {
        byte[] data = cat(payload);
        return cat(new byte[] {(byte) 0xFF, (byte) marker, (byte) (data.length + 2 >> 8), (byte) (data.length + 2)}, data);
    }

    static final byte[] EXIF_ID = {'E', 'x', 'i', 'f', 0, 0};
    static final byte[] XMP_ID = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);
    /**
     * Bytes per value for TIFF types 1 to 7 (BYTE, ASCII, SHORT, LONG, RATIONAL, SBYTE,
     * UNDEFINED); ifd divides value lengths by it to get counts.
     */
    static final int[] TYPE_SIZE = {0, 1, 1, 2, 4, 8, 1, 1};

    static byte[] asc(String s) {
        return (s + "\0").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Big-endian, the ByteBuffer default, matching the MM headers built below.
     */
    static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length);
        for (int i : v)
            b.putInt(i);
        return b.array();
    }

    /** Writes an IFD of {tag, type, value bytes} entries at 'at'; long values follow it. */
    static void ifd(ByteBuffer b, int at, Object[]... entries) {
        // Out-of-line data starts after the count (2), the entries (12 each) and the next-IFD
        // pointer (4): 5 entries at 8 put it at 74. The pointer itself is not written and stays 0
        // in the zeroed buffer, which ends the chain.
        int data = at + 6 + 12 * entries.length;
        b.putShort(at, (short) entries.length);
        for (int i = 0; i < entries.length; i++) {
            int p = at + 2 + 12 * i, type = (Integer) entries[i][1];
            byte[] v = (byte[]) entries[i][2];
            b.putShort(p, (short) (int) (Integer) entries[i][0]).putShort(p + 2, (short) type)
                    .putInt(p + 4, v.length / TYPE_SIZE[type]);
            // Values of up to 4 bytes sit left-justified in the entry; longer ones go out of line,
            // and the data cursor moves past them.
            if (v.length > 4) {
                b.putInt(p + 8, data).put(data, v);
                data += v.length;
            } else
                b.put(p + 8, v);
        }
    }

    /**
     * EXIF APP1 payload: IFD0 (Make, Model, DateTime), an Exif IFD (ExposureTime, ExifVersion 2.3, Flash, SubSecTime)
     * and a GPS IFD.
     */
    static byte[] exif() {
        // Offsets count from the MM header, so the EXIF_ID prefix added later moves none of them.
        // IFD0's data runs from 74 to 104, the Exif IFD is at 200 and the GPS IFD at 300, all
        // inside 400 bytes.
        ByteBuffer b = ByteBuffer.allocate(400).put(new byte[] {'M', 'M', 0, 42}).putInt(8);
        ifd(b, 8, new Object[] {271, 2, asc("Acme")}, new Object[] {272, 2, asc("Cam 1")},
                new Object[] {306, 2, asc("2020:01:02 03:04:05")}, new Object[] {34665, 4, ints(200)},
                new Object[] {34853, 4, ints(300)});
        // ExifVersion 0230, Flash 0x5F and SubSecTime "05" fit in 4 bytes and stay inline; only
        // the 1/250 rational goes out of line to 254.
        ifd(b, 200, new Object[] {33434, 5, ints(1, 250)},
                new Object[] {36864, 7, "0230".getBytes(StandardCharsets.US_ASCII)},
                new Object[] {37385, 3, shorts(0x5F)}, new Object[] {37520, 2, asc("05")});
        // GPS tags 0 and 1: a 4-byte version and the N that getMetadata reports as North latitude.
        ifd(b, 300, new Object[] {0, 1, new byte[] {2, 2, 0, 0}}, new Object[] {1, 2, asc("N")});
        return cat(EXIF_ID, b.array());
    }

    static byte[] shorts(int... v) {
        ByteBuffer b = ByteBuffer.allocate(2 * v.length);
        for (int i : v)
            b.putShort((short) i);
        return b.array();
    }

    /** An 8x6 gray TIFF by hand in strips of 'rows' rows, with SHORT or LONG strip tables and an Exif IFD. */
    static byte[] handTiff(int rows, boolean shortTables) {
        // Each row is 8 one-byte pixels, so rows 2 gives 3 strips of 16 bytes at 200, 216 and 232;
        // rows 3 gives 2 strips of 24, and rows 6 one strip of 48.
        int strips = 6 / rows, size = 8 * rows;
        int[] offsets = new int[strips], counts = new int[strips];
        for (int i = 0; i < strips; i++) {
            offsets[i] = 200 + i * size;
            counts[i] = size;
        }
        ByteBuffer b = ByteBuffer.allocate(248).put(new byte[] {'M', 'M', 0, 42}).putInt(8);
        // Tables of 3 SHORTs (6 bytes) or 2 LONGs (8 bytes) go out of line from 134, while 2
        // SHORTs or 1 SHORT fit inline, so the four calls in the put test cover both placements
        // and both types.
        ifd(b, 8, new Object[] {256, 3, shorts(8)}, new Object[] {257, 3, shorts(6)}, new Object[] {258, 3, shorts(8)},
                new Object[] {259, 3, shorts(1)}, new Object[] {262, 3, shorts(1)},
                new Object[] {273, shortTables ? 3 : 4, shortTables ? shorts(offsets) : ints(offsets)},
                new Object[] {277, 3, shorts(1)}, new Object[] {278, 3, shorts(rows)},
                new Object[] {279, 3, shorts(counts)}, new Object[] {34665, 4, ints(152)});
        // The Exif IFD at 152 comes after the strip tables, which end by 146 at most, and its
        // rational lands at 170.
        ifd(b, 152, new Object[] {33434, 5, ints(1, 250)});
        // Pixel i is i * 5, from 0 to 235, so every value fits in a byte and the strips differ.
        for (int i = 0; i < 48; i++)
            b.put(200 + i, (byte) (i * 5));
        return b.array();
    }

    static byte[] iptc() {
        // Each dataset is 0x1C, record 2, its number and a 2-byte length; the first is dataset 0
        // with the 2-byte value 4. Location code and name (26, 27) and byline and its title (80,
        // 85) come in pairs, which the test expects joined as USABoston and AnnEditor.
        return cat(new byte[] {0x1C, 2, 0, 0, 2, 0, 4}, dataset(105, "Sunset over sea"), dataset(25, "sun"),
                dataset(25, "sea"), dataset(26, "USA"), dataset(27, "Boston"), dataset(26, "FRA"), dataset(27, "Paris"),
                dataset(60, "101530+0100"), dataset(80, "Ann"), dataset(85, "Editor"), dataset(80, "Bob"),
                dataset(85, "Photographer"));
    }

    static byte[] dataset(int number, String value) {
        // The high byte of the length is written as 0, so each value must be under 256 bytes.
        return cat(new byte[] {0x1C, 2, (byte) number, 0, (byte) value.length()}, value.getBytes(StandardCharsets.US_ASCII));
    }

    /** A JPEG with the given segments put right after its APP0. */
    static byte[] jpeg(byte[]... segments) throws Exception {
        byte[] j = encode(IMAGE, "jpeg");
        // Bytes 4 and 5 are APP0's length, which counts itself, after the 2-byte SOI and the
        // 2-byte marker: a length of 16 puts the end at 20.
        int app0End = 4 + ((j[4] & 0xFF) << 8 | j[5] & 0xFF);
        return cat(Arrays.copyOf(j, app0End), cat(segments), Arrays.copyOfRange(j, app0End, j.length));
    }

    static byte[] fullJpeg(String title) throws Exception {
        // APP1 EXIF, APP13 IPTC and APP1 XMP go in that order right after APP0.
        return jpeg(segment(0xE1, exif()), segment(0xED, IPTCMetadata.createApp13Marker(iptc())),
                segment(0xE1, XMP_ID, packet(title)));
    }

    /** A TIFF (several strips) with Make and Model in IFD0 and, if given, an XMP field. */
    static byte[] tiff(byte[] xmp) throws Exception {
        // Make (271), Model (272) and, when given, the XMP bytes as tag 700 are added to the
        // writer's default directory and written with the image.
        BufferedImage img = TestImages.image(BufferedImage.TYPE_3BYTE_BGR, 64, 48);
        ImageWriter w = RasterImage.jdkPlugin(ImageIO.getImageWritersByFormatName("tiff"));
        IIOMetadata meta = w.getDefaultImageMetadata(new ImageTypeSpecifier(img), w.getDefaultWriteParam());
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(meta);
        dir.addTIFFField(new TIFFField(new TIFFTag("Make", 271, 1 << TIFFTag.TIFF_ASCII), TIFFTag.TIFF_ASCII, 1,
                new String[] {"Acme"}));
        dir.addTIFFField(new TIFFField(new TIFFTag("Model", 272, 1 << TIFFTag.TIFF_ASCII), TIFFTag.TIFF_ASCII, 1,
                new String[] {"Cam 1"}));
        if (xmp != null)
            dir.addTIFFField(new TIFFField(new TIFFTag("XMP", 700, 1 << TIFFTag.TIFF_BYTE), TIFFTag.TIFF_BYTE,
                    xmp.length, xmp));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            w.setOutput(ios);
            w.write(new IIOImage(img, null, dir.getAsMetadata()));
        }
        return out.toByteArray();
    }

    /** A GIF89a with an XMP application extension before its trailer. */
    static byte[] gif(byte[] xmp) throws Exception {
        // The GIF's last byte, the 0x3B trailer, is cut so the extension can go in before a new
        // one.
        byte[] g = encode(IMAGE, "gif");
        // The 258-byte tail is 1, then 255 down to 0, then a zero terminator. The XMP bytes are
        // not split into sub-blocks, so a reader walking them as sub-blocks and landing on index k
        // from 1 to 255 reads 256 - k and jumps to k + 1 + 256 - k = 257, the terminator; landing
        // on index 0 reads 1, goes to 2, then to 257.
        byte[] trailer = new byte[258];
        trailer[0] = 1;
        for (int i = 0; i < 256; i++)
            trailer[i + 1] = (byte) (255 - i);
        // 0x21 0xFF opens an application extension whose first block is 11 bytes: the identifier
        // and code XMP DataXMP.
        return cat(Arrays.copyOf(g, g.length - 1), new byte[] {0x21, (byte) 0xFF, 0x0B},
                "XMP DataXMP".getBytes(StandardCharsets.US_ASCII), xmp, trailer, new byte[] {0x3B});
    }

    /** A GIF87a of the given length: the JDK's GIF data put in as many sub-blocks as that takes. */
    static byte[] gif87a(int length) throws Exception {
        byte[] g = encode(TestImages.image(BufferedImage.TYPE_3BYTE_BGR, 150, 150), "gif");
        // Skips the 6-byte signature, the 7-byte screen descriptor and the global color table of 3
        // * 2^(n+1) bytes, with n the low 3 bits of byte 10. It then skips the 10-byte image
        // descriptor and the code-size byte: n = 7 gives 13 + 768 + 11 = 792.
        int start = 13 + 3 * (2 << (g[10] & 7)) + 11, p = start; // color table, image descriptor, code size
        ByteArrayOutputStream data = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        // Gathers the image data from its sub-blocks until the zero-length terminator.
        for (int n; (n = g[p] & 0xFF) != 0; p += n + 1)
            data.write(g, p + 1, n);
        byte[] d = data.toByteArray();
        out.write(g, 0, start);
        // Each sub-block adds one length byte, and the end adds a terminator and 0x3B, so blocks =
        // length - start - data - 2 makes the file exactly length bytes. The data is split evenly,
        // with the first (data % blocks) blocks taking one extra byte.
        for (int i = 0, blocks = length - start - d.length - 2, at = 0, n; i < blocks; i++, at += n) {
            out.write(n = d.length / blocks + (i < d.length % blocks ? 1 : 0));
            out.write(d, at, n);
        }
        out.write(new byte[] {0, 0x3B});
        byte[] gif = out.toByteArray();
        // Byte 4 is the 9 of GIF89a; setting it to 7 makes the header GIF87a.
        gif[4] = '7';
        return gif;
    }

    static final byte[] XMP_UUID = {(byte) 0xbe, 0x7a, (byte) 0xcf, (byte) 0xcb, (byte) 0x97, (byte) 0xa9, 0x42,
            (byte) 0xe8, (byte) 0x9c, 0x71, (byte) 0x99, (byte) 0x94, (byte) 0x91, (byte) 0xe3, (byte) 0xaf, (byte) 0xac};

    /** A JP2 with an XMP uuid box appended. */
    static byte[] jp2(byte[] xmp) throws Exception {
        // The box is a 4-byte big-endian size counting its 8-byte header and 16-byte uuid, then
        // the type uuid, the uuid and the packet: a 500-byte packet gives size 524.
        return cat(encode(IMAGE, "jpeg2000"), ints(8 + 16 + xmp.length), "uuid".getBytes(StandardCharsets.US_ASCII),
                XMP_UUID, xmp);
    }

    // ---- calls through MetaAdapter

    static Clob[] clob() {
        // A one-element array holding an empty CLOB for the adapter to write into.
        return new Clob[] {new CLOB()};
    }

    /** getMetadata on a BLOB; checks the code and returns the documents written. */
    static List<Document> get(byte[] img, String type, int code) throws Exception {
        // The three CLOBs are read back in order, so roots of the result show which documents the
        // adapter wrote and in which CLOB order.
        Clob[] c1 = clob(), c2 = clob(), c3 = clob();
        assertEquals(code, MetaAdapter.getMetadata(new BLOB(img), type, c1, c2, c3, new String[1]));
        return docs(c1, c2, c3);
    }

    static List<Document> docs(Clob[]... clobs) throws Exception {
        List<Document> docs = new ArrayList<>();
        // Empty CLOBs are skipped, so metadata that is not found shortens the list instead of
        // leaving a gap.
        for (Clob[] c : clobs)
            if (c[0].length() > 0)
                docs.add(parse(c[0].getSubString(1, (int) c[0].length())));
        return docs;
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getLocalName returns null and the NS lookups used here would
        // match nothing.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static List<String> roots(List<Document> docs) {
        List<String> roots = new ArrayList<>();
        for (Document d : docs)
            roots.add(d.getDocumentElement().getLocalName());
        return roots;
    }

    static String text(Document d, String name) {
        // Matches the local name in any namespace and takes the first hit; its text content joins
        // all descendant text, which is how a contentLocation yields USABoston.
        return d.getElementsByTagNameNS("*", name).item(0).getTextContent();
    }

    /** The rdf:RDF tree as text: names, attributes other than namespace declarations, and text. */
    static String canon(Node n) {
        if (n.getNodeType() == Node.TEXT_NODE)
            return n.getNodeValue();
        // Writes each element as {namespace}localName with its attributes, skips xmlns
        // declarations and writes no end tags, so prefixes and where namespaces are declared don't
        // affect the comparison.
        StringBuilder s = new StringBuilder("<{" + n.getNamespaceURI() + "}" + n.getLocalName());
        NamedNodeMap atts = n.getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            Attr a = (Attr) atts.item(i);
            if (!"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()))
                s.append(" {" + a.getNamespaceURI() + "}" + a.getLocalName() + "=" + a.getValue());
        }
        s.append(">");
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            s.append(canon(c));
        return s.toString();
    }

    static String rdfOf(Document d) {
        return canon(d.getElementsByTagNameNS(RDF_NS, "RDF").item(0));
    }

    /**
     * There are no end tags because canon writes none; %s is filled with the expected title.
     */
    static final String EXPECTED_RDF = "<{" + RDF_NS + "}RDF><{" + RDF_NS + "}Description {" + RDF_NS + "}about=><{"
            + DC_NS + "}title>%s<{" + DC_NS + "}creator>Ann";

    static void assertXmp(Document d, String title) {
        assertEquals("http://xmlns.oracle.com/ord/meta/xmp", d.getDocumentElement().getNamespaceURI());
        assertEquals("xmpMetadata", d.getDocumentElement().getLocalName());
        assertEquals(String.format(EXPECTED_RDF, title), rdfOf(d));
    }

    /** putMetadata into a new BLOB; checks the code and returns the output bytes. */
    static byte[] put(byte[] img, String xml, String type, String encoding, int code) throws Exception {
        Blob[] out = {new BLOB()};
        // The output BLOB starts empty, so getBytes over its whole length returns just what the
        // adapter wrote.
        assertEquals(code, MetaAdapter.putMetadata(new BLOB(img), out, new CLOB(xml), type, encoding, new String[1]));
        return out[0].getBytes(1, (int) out[0].length());
    }

    // ---- getMetadata

    @Test
    void jpegGivesIptcExifAndXmpFromBlobAndBfile(@TempDir Path dir) throws Exception {
        // One JPEG carrying all three kinds of metadata is read for ALL from a BLOB and from a
        // BFILE, then for single types.
        byte[] img = fullJpeg("Sunset");
        List<Document> docs = get(img, "ALL", 0);
        assertEquals(List.of("iptcMetadata", "exifMetadata", "xmpMetadata"), roots(docs));
        assertEquals("Sunset over sea", text(docs.get(0), "headline"));
        assertEquals(2, docs.get(0).getElementsByTagNameNS("*", "keyword").getLength());
        assertEquals("USABoston", text(docs.get(0), "contentLocation"));
        assertEquals("AnnEditor", text(docs.get(0), "byline"));
        // The IPTC time 101530+0100 comes back as 10:15:30+01:00, and the EXIF DateTime, written
        // with colons, comes back as an ISO-style date-time.
        assertEquals("10:15:30+01:00", text(docs.get(0), "timeCreated"));
        assertEquals("Acme", text(docs.get(1), "Make"));
        assertEquals("Cam 1", text(docs.get(1), "Model"));
        assertEquals("2020-01-02T03:04:05", text(docs.get(1), "DateTime"));
        assertEquals(1, docs.get(1).getElementsByTagNameNS("*", "ExposureTime").getLength());
        // The Flash value 0x5F comes back as the joined text of its decoded parts.
        assertEquals("YesStrobe return detectedAutoYesYes", text(docs.get(1), "Flash"));
        assertEquals("05", text(docs.get(1), "SubSecTime"));
        assertEquals("North latitude", text(docs.get(1), "GPSLatitudeRef"));
        assertXmp(docs.get(2), "Sunset");

        File f = dir.resolve("in.jpg").toFile();
        Files.write(f.toPath(), img);
        Clob[] c1 = clob(), c2 = clob(), c3 = clob();
        // The lower-case type all gives the same three documents from a file as ALL did from a
        // BLOB.
        assertEquals(0, MetaAdapter.getMetadata(new BFILE(f), "all", c1, c2, c3, new String[1]));
        assertEquals(List.of("iptcMetadata", "exifMetadata", "xmpMetadata"), roots(docs(c1, c2, c3)));

        assertEquals(List.of("exifMetadata"), roots(get(img, "EXIF", 0)));
        assertEquals(List.of("iptcMetadata"), roots(get(img, "IPTC-IIM", 0)));
        // An unknown type writes nothing, yet returns 0.
        assertEquals(List.of(), roots(get(img, "FOO", 0)));
    }

    @Test
    void jpegWithExifAloneGivesOneAndWithoutMetadataNone() throws Exception {
        assertEquals(List.of("exifMetadata"), roots(get(jpeg(segment(0xE1, exif())), "ALL", 0)));
        // An APP13 of 20 zero bytes gives no document, and the code is still 0.
        assertEquals(List.of(), get(jpeg(segment(0xED, new byte[20])), "ALL", 0));
    }

    @Test
    void tiffGivesExifAndXmp() throws Exception {
        List<Document> docs = get(tiff(packet("Sunset")), "ALL", 0);
        // The JDK-written TIFF has no IPTC, so only the EXIF (Make) and XMP (tag 700) documents
        // appear.
        assertEquals(List.of("exifMetadata", "xmpMetadata"), roots(docs));
        assertEquals("Acme", text(docs.get(0), "Make"));
        assertXmp(docs.get(1), "Sunset");
    }

    @Test
    void gifAndJp2GiveXmp() throws Exception {
        assertXmp(get(gif(packet("Sunset")), "ALL", 0).get(0), "Sunset");
        assertXmp(get(jp2(packet("Sunset")), "XMP", 0).get(0), "Sunset");
        // The GIF holds no EXIF, so asking for EXIF gives nothing.
        assertEquals(List.of(), get(gif(packet("Sunset")), "EXIF", 0));
    }

    @Test
    void pngGivesNoneAndEmptyBlobGives210() throws Exception {
        assertEquals(List.of(), get(encode(IMAGE, "png"), "ALL", 0));
        // An empty BLOB gives code 210 and no documents, while a PNG without metadata gives 0.
        assertEquals(List.of(), get(new byte[0], "ALL", 210));
    }

    @Test
    void xmpWithoutRdfGivesNoDocumentAndBadPacket208() throws Exception {
        // A packet without rdf:RDF is skipped with code 0; the truncated packet can't be parsed
        // and gives 208.
        byte[] noRdf = "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/>".getBytes(StandardCharsets.UTF_8);
        assertEquals(List.of(), get(jpeg(segment(0xE1, XMP_ID, noRdf)), "XMP", 0));
        assertEquals(List.of(), get(jpeg(segment(0xE1, XMP_ID, "<x:xmpmeta".getBytes())), "XMP", 208));
    }

    // ---- putMetadata

    @Test
    void putXmpIntoJpegTiffGifAndJp2() throws Exception {
        // Covers replacing an existing packet in each format and adding one where there was none,
        // including a GIF87a of 8199 bytes.
        byte[][] images = {fullJpeg("Old"), tiff(packet("Old")), gif(packet("Old")), jp2(packet("Old")), tiff(null),
                encode(IMAGE, "gif"), gif87a(8199)};
        for (byte[] img : images) {
            byte[] out = put(img, xmpDoc("New"), "XMP", "UTF-8", 0);
            // Reading back must find exactly one XMP document, the new one, and the image must
            // still decode to the same width.
            List<Document> docs = get(out, "XMP", 0);
            assertEquals(1, docs.size());
            assertXmp(docs.get(0), "New");
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(out));
            assertEquals(ImageIO.read(new ByteArrayInputStream(img)).getWidth(), decoded.getWidth());
        }
    }

    @Test
    void tiffPutKeepsShortAndInlineStripTablesAndExifIfd() throws Exception {
        // The four layouts give out-of-line SHORT tables, out-of-line LONG offsets, inline SHORT
        // pairs and a single strip.
        for (byte[] img : new byte[][] {handTiff(2, true), handTiff(3, false), handTiff(3, true), handTiff(6, true)}) {
            byte[] out = put(img, xmpDoc("New"), "XMP", "UTF-8", 0);
            assertXmp(get(out, "XMP", 0).get(0), "New");
            // The Exif IFD's 1/250 must survive the rewrite and come back as 0.004.
            assertEquals("0.004", text(get(out, "EXIF", 0).get(0), "ExposureTime"));
            int[] before = ImageIO.read(new ByteArrayInputStream(img)).getRaster().getPixels(0, 0, 8, 6, (int[]) null);
            assertArrayEquals(before, ImageIO.read(new ByteArrayInputStream(out)).getRaster().getPixels(0, 0, 8, 6, (int[]) null));
        }
    }

    @Test
    void putXmpInUtf16() throws Exception {
        assertXmp(get(put(tiff(null), xmpDoc("New"), "XMP", "UTF-16", 0), "XMP", 0).get(0), "New");
        assertXmp(get(put(jp2(packet("Old")), xmpDoc("New"), "XMP", "utf-16le", 0), "XMP", 0).get(0), "New");
        // UTF-16 works for TIFF and JP2 (utf-16le in lower case too), while JPEG with UTF-16 and
        // TIFF with ISO-8859-1 give 202.
        put(fullJpeg("Old"), xmpDoc("New"), "XMP", "UTF-16", 202);
        put(tiff(null), xmpDoc("New"), "XMP", "ISO-8859-1", 202);
    }

    @Test
    void putErrors() throws Exception {
        byte[] jpg = fullJpeg("Old");
        // A document without RDF gives 213, XML that doesn't parse gives 203, writing EXIF gives
        // 211 and a PNG gives 206.
        put(jpg, "<xmpMetadata><nothing/></xmpMetadata>", "XMP", "UTF-8", 213);
        put(jpg, "<xmpMetadata><rdf:RDF", "XMP", "UTF-8", 203);
        put(jpg, xmpDoc("New"), "EXIF", "UTF-8", 211);
        put(encode(IMAGE, "png"), xmpDoc("New"), "XMP", "UTF-8", 206);
    }

    /** Markers (and APP1 ids) of a JPEG up to SOS. */
    static List<String> segments(byte[] j) {
        List<String> list = new ArrayList<>();
        // Starts after the 2-byte SOI and steps 2 bytes plus each segment's length until SOS
        // (0xDA); an APP1 is tagged with its first payload byte, E for Exif and h for the XMP id.
        for (int p = 2; (j[p + 1] & 0xFF) != 0xDA; p += 2 + ((j[p + 2] & 0xFF) << 8 | j[p + 3] & 0xFF)) {
            String name = Integer.toHexString(j[p + 1] & 0xFF).toUpperCase();
            list.add((j[p + 1] & 0xFF) == 0xE1 ? name + ":" + (char) j[p + 4] : name);
        }
        return list;
    }

    @Test
    void jpegPutWritesXmpAfterApp0AndExifAndDropsOldXmp() throws Exception {
        byte[] in = jpeg(segment(0xE1, exif()), segment(0xED, IPTCMetadata.createApp13Marker(iptc())),
                segment(0xE1, XMP_ID, packet("Old")), segment(0xE1, XMP_ID, packet("Older")));
        byte[] out = put(in, xmpDoc("New"), "XMP", "UTF-8", 0);
        List<String> segs = segments(out);
        // The new XMP goes right after APP0 and the EXIF APP1, before the APP13, and both old XMP
        // segments are gone.
        assertEquals(List.of("E0", "E1:E", "E1:h", "ED"), segs.subList(0, 4));
        assertEquals(1, segs.stream().filter(s -> s.equals("E1:h")).count());
        assertEquals(3, get(out, "ALL", 0).size());

        String packet = new String(out, StandardCharsets.UTF_8);
        // The whole file is decoded as UTF-8 only to find the packet between its begin and end
        // instructions.
        packet = packet.substring(packet.indexOf("<?xpacket begin"), packet.indexOf("<?xpacket end=\"w\"?>"));
        assertTrue(packet.contains("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"), packet);

        // A 70000-character title makes a packet longer than one segment's 2-byte length field
        // allows, and put must return 204.
        String big = xmpDoc("x".repeat(70000));
        put(in, big, "XMP", "UTF-8", 204);
    }
}
