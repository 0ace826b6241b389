// Example host: plays the database that calls the library's entry points (its Java stored procedures). It wraps
// files into stand-in BLOB/BFILE/CLOB objects, calls the entry point of the command and prints the return code and
// the out-parameters (output BLOBs are written to a file). Commands and their arguments: README.md.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import oracle.ord.media.img.CvtAdapter;
import oracle.ord.media.img.ImgDBUtils;
import oracle.ord.media.img.PropsAdapter;
import oracle.ord.media.img.WatermarkAdapter;
import oracle.ord.media.metadata.MetaAdapter;
import oracle.ord.media.source.OrdSourceSvr;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public final class Database {
    public static void main(String[] args) throws Exception {
        String[] a = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        switch (args.length == 0 ? "" : args[0]) {
            case "export" -> export(need(a, 3));
            case "process" -> process(need(a, 3));
            case "wireless" -> wireless(need(a, 6));
            case "props" -> props(need(a, 1));
            case "describe" -> describe(need(a, 1));
            case "watermark" -> watermark(need(a, 4));
            case "locale" -> System.out.println(ImgDBUtils.GetLocaleFromNLS());
            case "ncomp" -> ImgDBUtils.printUnexpectedlyNonNcompedClasses(String.join(" ", need(a, 1)));
            case "reset" -> ImgDBUtils.sessionReset(Integer.valueOf(need(a, 1)[0]));
            case "getmeta" -> getmeta(need(a, 2));
            case "putmeta" -> putmeta(need(a, 5));
            default -> need(a, Integer.MAX_VALUE);
        }
    }

    /** export IN DIR NAME */
    private static void export(String[] a) throws Exception {
        Integer[] status = new Integer[1];
        OrdSourceSvr.writeBlobToFile(blob(a[0]), a[1], a[2], status);
        print("status", status);
    }

    /** process [--bfile] [--large] [--source "DESCRIPTION"] IN "COMMAND" OUT */
    private static void process(String[] a) throws Exception {
        List<String> opts = Arrays.asList(a).subList(0, a.length - 3);
        int s = opts.indexOf("--source");
        String source = s < 0 ? null : opts.get(s + 1), in = a[a.length - 3], command = a[a.length - 2];
        boolean bfile = opts.contains("--bfile"), large = opts.contains("--large");
        Blob[] out = {new BLOB()};
        String[] errors = new String[1];
        int rc = bfile ? (large ? CvtAdapter.largeImageConvert(source, command, bfile(in), out, errors)
                                : CvtAdapter.imageConvert(source, command, bfile(in), out, errors))
                       : (large ? CvtAdapter.largeImageConvert(source, command, blob(in), out, errors)
                                : CvtAdapter.imageConvert(source, command, blob(in), out, errors));
        print("code", rc);
        print("errors", errors);
        if (rc == 0)
            save(out[0], a[a.length - 1]);
    }

    /** wireless IN WIDTH HEIGHT KEEP_ASPECT(0|1) FORMAT OUT */
    private static void wireless(String[] a) throws Exception {
        Blob[] out = {new BLOB()};
        int rc = CvtAdapter.imageConvertForWireless(Integer.parseInt(a[1]), Integer.parseInt(a[2]),
                Integer.parseInt(a[3]), null, a[4], blob(a[0]), out);
        print("code", rc);
        if (rc == 0)
            save(out[0], a[5]);
    }

    /** props [--bfile] IN */
    private static void props(String[] a) throws Exception {
        Integer[] height = new Integer[1], width = new Integer[1];
        Long[] length = new Long[1];
        String[] fileFormat = new String[1], contentFormat = new String[1], compressionFormat = new String[1],
                 mimeType = new String[1], errors = new String[1];
        boolean isBfile = a[0].equals("--bfile");
        String in = need(a, isBfile ? 2 : 1)[isBfile ? 1 : 0];
        int code = isBfile
            ? PropsAdapter.getImageProperties(bfile(in), height, width, length, fileFormat, contentFormat,
                                              compressionFormat, mimeType, errors)
            : PropsAdapter.getImageProperties(blob(in), height, width, length, fileFormat, contentFormat,
                                              compressionFormat, mimeType, errors);
        print("code", code);
        printProps(height, width, length, fileFormat, contentFormat, compressionFormat, mimeType, errors);
    }

    /** describe "DESCRIPTION" */
    private static void describe(String[] a) throws Exception {
        Integer[] height = new Integer[1], width = new Integer[1];
        String[] fileFormat = new String[1], contentFormat = new String[1], compressionFormat = new String[1],
                 mimeType = new String[1], errors = new String[1];
        print("code", PropsAdapter.getImageProperties(a[0], height, width, fileFormat, contentFormat,
                                                      compressionFormat, mimeType, errors));
        printProps(height, width, null, fileFormat, contentFormat, compressionFormat, mimeType, errors);
    }

    /** watermark [--bfile] IN OUT (--text TEXT | --image FILE) [NAME=VALUE ...] */
    private static void watermark(String[] a) throws Exception {
        int i = a[0].equals("--bfile") ? 1 : 0;
        need(a, i + 4);
        String text = a[i + 2].equals("--text") ? a[i + 3] : null;
        String image = text == null ? a[i + 3] : null;
        ARRAY attrs = new ARRAY(Arrays.copyOfRange(a, i + 4, a.length));
        Blob[] out = { new BLOB() };
        String[] errors = new String[1], logging = new String[1];
        int code = i == 1
            ? WatermarkAdapter.applyWatermarkServer(bfile(a[1]), text, image == null ? null : bfile(image), attrs,
                                                    out, errors, logging)
            : WatermarkAdapter.applyWatermarkServer(blob(a[0]), text, image == null ? null : blob(image), attrs,
                                                    out, errors, logging);
        print("code", code);
        print("errorMessage", errors);
        print("logging", logging);
        if (code == 0)
            save(out[0], a[i + 1]);
    }

    private static void printProps(Integer[] height, Integer[] width, Long[] length, String[] fileFormat,
                                   String[] contentFormat, String[] compressionFormat, String[] mimeType,
                                   String[] errors) throws SQLException {
        print("height", height);
        print("width", width);
        if (length != null)
            print("length", length);
        print("fileFormat", fileFormat);
        print("contentFormat", contentFormat);
        print("compressionFormat", compressionFormat);
        print("mimeType", mimeType);
        print("errorMessage", errors);
    }

    /** getmeta [--bfile] IN TYPE */
    private static void getmeta(String[] a) throws Exception {
        boolean isBfile = a[0].equals("--bfile");
        String[] r = Arrays.copyOfRange(need(a, isBfile ? 3 : 2), isBfile ? 1 : 0, a.length);
        Clob[][] docs = {{new CLOB()}, {new CLOB()}, {new CLOB()}};
        String[] dbmsError = new String[1];
        int code = isBfile ? MetaAdapter.getMetadata(bfile(r[0]), r[1], docs[0], docs[1], docs[2], dbmsError)
                           : MetaAdapter.getMetadata(blob(r[0]), r[1], docs[0], docs[1], docs[2], dbmsError);
        print("code", code);
        for (Clob[] doc : docs)
            if (doc[0].length() > 0)
                print("document", doc);
        print("dbmsError", dbmsError);
    }

    /** putmeta [--bfile] IN XMLFILE TYPE ENCODING OUT */
    private static void putmeta(String[] a) throws Exception {
        boolean isBfile = a[0].equals("--bfile");
        String[] r = Arrays.copyOfRange(need(a, isBfile ? 6 : 5), isBfile ? 1 : 0, a.length);
        Blob[] out = {new BLOB()};
        CLOB xml = new CLOB(Files.readString(Path.of(r[1])));
        String[] dbmsError = new String[1];
        int code = isBfile ? MetaAdapter.putMetadata(bfile(r[0]), out, xml, r[2], r[3], dbmsError)
                           : MetaAdapter.putMetadata(blob(r[0]), out, xml, r[2], r[3], dbmsError);
        print("code", code);
        print("dbmsError", dbmsError);
        if (code == 0) {
            save(out[0], r[4]);
            print("written", r[4]);
        }
    }

    /** The arguments, if there are at least n of them; else the usage and exit status 2. */
    static String[] need(String[] args, int n) {
        if (args.length < n) {
            System.err.println("usage: ./run [-Dname=value ...] COMMAND ARGS...   (the commands are listed in README.md)");
            System.exit(2);
        }
        return args;
    }

    /** The file's content in a new BLOB. */
    static BLOB blob(String file) throws IOException {
        return new BLOB(Files.readAllBytes(Path.of(file)));
    }

    static BFILE bfile(String file) {
        return new BFILE(new File(file));
    }

    /** Writes an output Blob to the file. */
    static void save(Blob blob, String file) throws IOException, SQLException {
        try (InputStream in = blob.getBinaryStream()) {
            Files.copy(in, Path.of(file), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Prints "name: value" for a return code or an out-parameter: each element of an out array, a Clob's text. */
    static void print(String name, Object value) throws SQLException {
        if (value instanceof Object[] values) {
            for (Object v : values)
                print(name, v);
        } else {
            System.out.println(name + ": " + (value instanceof Clob c ? c.getSubString(1, (int) c.length()) : value));
        }
    }
}
