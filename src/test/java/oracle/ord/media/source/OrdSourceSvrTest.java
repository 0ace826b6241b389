/*
 * Checks OrdSourceSvr.writeBlobToFile against a fresh JUnit temporary directory in three cases. A
 * 50000-byte BLOB of seeded random bytes must arrive as a byte-identical file with status 0. A
 * name that climbs out with .. must give status 613 and leave no x.bin in the parent. A directory
 * that does not exist must give status 612.
 */
package oracle.ord.media.source;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.sql.BLOB;

class OrdSourceSvrTest {
    @TempDir
    Path tmp;

    private final byte[] content = new byte[50000];
    /**
     * One-slot array that the method under test fills with its status code; each test reads it
     * back as status[0].
     */
    private final Integer[] status = new Integer[1];

    @Test
    void writesAByteIdenticalCopy() throws Exception {
        new Random(1).nextBytes(content);
        OrdSourceSvr.writeBlobToFile(new BLOB(content), tmp.toString(), "copy.bin", status);
        assertEquals(0, status[0]);
        assertArrayEquals(content, Files.readAllBytes(tmp.resolve("copy.bin")));
    }

    @Test
    void refusesANameOutsideTheDirectory() throws Exception {
        Path dir = Files.createDirectory(tmp.resolve("dir"));
        OrdSourceSvr.writeBlobToFile(new BLOB(content), dir.toString(), "../x.bin", status);
        assertEquals(613, status[0]);
        assertFalse(Files.exists(tmp.resolve("x.bin")));
    }

    @Test
    void reportsAMissingDirectory() {
        OrdSourceSvr.writeBlobToFile(new BLOB(content), tmp.resolve("none").toString(), "x.bin", status);
        assertEquals(612, status[0]);
    }
}
