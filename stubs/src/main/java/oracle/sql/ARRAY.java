// Stands in for the database's collection type (oracle.sql.ARRAY) holding a VARCHAR2 array.
package oracle.sql;

import java.sql.SQLException;

public class ARRAY {
    private final String[] elements;

    public ARRAY(String[] elements) {
        this.elements = elements;
    }

    public Object getArray() throws SQLException {
        return elements;
    }
}
