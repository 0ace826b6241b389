// Stands in for the database driver's callable statement interface (oracle.jdbc.OracleCallableStatement).
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.BFILE;

public interface OracleCallableStatement extends CallableStatement {
    void setBfile(int parameterIndex, BFILE file) throws SQLException;
}
