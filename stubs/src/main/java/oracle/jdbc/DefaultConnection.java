// Stands in for the database session's default connection (what jdbc:default:connection gives a stored procedure).
// It answers only what the library sends, anything else is SQLFeatureNotSupportedException. Statements are
// java.lang.reflect.Proxy objects built with proxy(type, answer); a kind of statement is one more case below.
package oracle.jdbc;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DefaultConnection {
    /** Answers a call of an interface method, by name; throws unsupported(method) for anything else. */
    interface Answer {
        Object answer(String method, Object[] args) throws SQLException;
    }

    static final Connection CONNECTION = proxy(Connection.class, (m, a) -> switch (m) {
        case "createStatement" -> proxy(Statement.class, DefaultConnection::nlsQuery);
        case "prepareCall" -> ExtCodecCall.prepare((String) a[0]);
        default -> throw unsupported(m);
    });

    private static final Pattern NLS_QUERY = Pattern.compile(
        "select\\s+value\\s+from\\s+nls_session_parameters\\s+where\\s+parameter\\s*=\\s*'(NLS_LANGUAGE|NLS_TERRITORY)'",
        Pattern.CASE_INSENSITIVE);

    private DefaultConnection() {
    }

    /** The session's NLS_LANGUAGE / NLS_TERRITORY, from the system properties nls.language / nls.territory. */
    private static Object nlsQuery(String method, Object[] args) throws SQLException {
        switch (method) {
            case "executeQuery":
                Matcher q = NLS_QUERY.matcher(((String) args[0]).trim());
                if (!q.matches())
                    throw unsupported((String) args[0]);
                return oneValue(q.group(1).equalsIgnoreCase("NLS_LANGUAGE")
                                ? System.getProperty("nls.language", "AMERICAN")
                                : System.getProperty("nls.territory", "AMERICA"));
            case "close":
                return null;
            default:
                throw unsupported(method);
        }
    }

    /** A result set of one row holding one column. */
    private static ResultSet oneValue(String value) {
        int[] row = {0};
        return proxy(ResultSet.class, (m, a) -> switch (m) {
            case "next" -> ++row[0] == 1;
            case "getString" -> {
                if (row[0] != 1 || !Integer.valueOf(1).equals(a[0]))
                    throw new SQLException("no such row or column: " + a[0]);
                yield value;
            }
            case "close" -> null;
            default -> throw unsupported(m);
        });
    }

    static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(DefaultConnection.class.getClassLoader(), new Class<?>[] {type},
            (p, m, a) -> m.getDeclaringClass() != Object.class ? answer.answer(m.getName(), a) : switch (m.getName()) {
                case "equals" -> p == a[0];
                case "hashCode" -> System.identityHashCode(p);
                default -> "stand-in " + type.getSimpleName();
            }));
    }

    static SQLException unsupported(String what) {
        return new SQLFeatureNotSupportedException("not supported by the stand-in database: " + what);
    }
}
