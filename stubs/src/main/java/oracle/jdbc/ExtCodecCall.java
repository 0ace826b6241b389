// Stands in for the database's external image codec procedures ORDSYS.ORDImgExtCodec_Pkg.mmtk_getProperties and
// mmtk_process: the default connection's callable statements for them (the image work is in ExtCodecImages).
// A source that cannot be read, or a command that cannot be done, gives result code 1.
package oracle.jdbc;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.BFILE;
import oracle.sql.BLOB;

final class ExtCodecCall {
    private static final Pattern CALL = Pattern.compile(
        "\\{\\s*\\?\\s*=\\s*call\\s+ORDSYS\\.ORDImgExtCodec_Pkg\\.(mmtk_getProperties|mmtk_process)\\s*\\(.*\\)\\s*}",
        Pattern.CASE_INSENSITIVE);
    private static final Map<String, Float> QUALITIES = Map.of("MAXCOMPRATIO", 0.1f, "HIGHCOMP", 0.3f,
        "MEDCOMP", 0.5f, "LOWCOMP", 0.75f, "MAXINTEGRITY", 1f);

    private ExtCodecCall() {
    }

    /** The callable statement for one of the two procedures. */
    static OracleCallableStatement prepare(String sql) throws SQLException {
        Matcher call = CALL.matcher(sql.trim());
        if (!call.matches())
            throw DefaultConnection.unsupported(sql);
        boolean props = call.group(1).equalsIgnoreCase("mmtk_getProperties");
        Map<Integer, Object> in = new HashMap<>(), out = new HashMap<>();
        return DefaultConnection.proxy(OracleCallableStatement.class, (m, a) -> switch (m) {
            // registerOutParameter is ignored, so no out type is recorded, and close changes
            // nothing: calls after it still answer, where JDBC throws SQLException on a closed
            // statement.
            case "registerOutParameter", "close" -> null;
            case "setBlob", "setBfile", "setString" -> in.put((Integer) a[0], a[1]);
            case "execute" -> {
                out.clear();
                try {
                    out.putAll(props ? getProperties(bytes(in.get(2))) : process((String) in.get(2), bytes(in.get(4))));
                } catch (IOException | RuntimeException e) {
                    out.put(1, 1);
                }
                yield false;
            }
            // An index that execute did not fill gives null; for getInt the proxy then throws
            // NullPointerException, where JDBC's getInt gives 0 for SQL NULL.
            case "getInt", "getString", "getBlob" -> out.get(a[0]);
            default -> throw DefaultConnection.unsupported(m);
        });
    }

    /** Result code, height, width, length, file format, content format and compression. */
    private static Map<Integer, Object> getProperties(byte[] src) throws IOException {
        ExtCodecImages.Props p = ExtCodecImages.properties(src);
        return Map.of(1, 0, 3, p.height(), 4, p.width(), 5, src.length, 6, p.fileFormat(), 7, p.contentFormat(),
            8, p.compression());
    }

    /** Result code and a new BLOB with the source transcoded as the command says. */
    private static Map<Integer, Object> process(String command, byte[] src) throws IOException, SQLException {
        Map<String, String> items = new HashMap<>();
        for (String item : command.trim().replaceAll("\\s*=\\s*", "=").split("\\s+")) {
            String[] kv = item.toUpperCase(Locale.ROOT).split("=", 2);
            if (kv.length != 2 || !kv[0].matches("FILEFORMAT|COMPRESSIONFORMAT|COMPRESSIONQUALITY|CONTENTFORMAT")
                || kv[0].equals("CONTENTFORMAT") && !kv[1].equals("MONOCHROME"))
                throw new IOException("cannot do " + item);
            items.put(kv[0], kv[1]);
        }
        String q = items.get("COMPRESSIONQUALITY"), from = ExtCodecImages.format(src);
        float quality = q == null ? -1 : QUALITIES.containsKey(q) ? QUALITIES.get(q) : Integer.parseInt(q) / 100f;
        byte[] image = ExtCodecImages.write(ExtCodecImages.read(src, from), items.getOrDefault("FILEFORMAT", from),
            items.get("COMPRESSIONFORMAT"), quality, items.containsKey("CONTENTFORMAT"));
        BLOB blob = BLOB.createTemporary(DefaultConnection.CONNECTION, true, BLOB.DURATION_SESSION);
        blob.setBytes(1, image);
        return Map.of(1, 0, 5, blob);
    }

    private static byte[] bytes(Object source) throws SQLException {
        if (source instanceof Blob blob)
            return blob.getBytes(1, (int) blob.length());
        BFILE file = (BFILE) source;
        return file.getBytes(1, (int) file.length());
    }
}
