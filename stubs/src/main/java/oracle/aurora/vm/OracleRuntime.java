// Stands in for the database JVM's runtime information (oracle.aurora.vm.OracleRuntime).
package oracle.aurora.vm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class OracleRuntime {
    /** How a method runs; 4 would mean natively compiled, which a plain JVM never does: everything is bytecode. */
    private static final int BYTECODE = 0;

    private OracleRuntime() {
    }

    public static int methodRuntimeType(Method m) {
        return BYTECODE;
    }

    public static int methodRuntimeType(Constructor<?> c) {
        return BYTECODE;
    }
}
