/*
 * Checks three static helpers by their visible effects: the locale derived from the nls.language
 * and nls.territory system properties, the text printed about a jar's class entries, and the exit
 * code of a child JVM after sessionReset. The printing test swaps System.out and restores it
 * afterwards. The exit test relaunches this class through its main method.
 */
package oracle.ord.media.img;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Locale;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImgDBUtilsTest {
    @TempDir
    Path tmp;

    /** Run in a child JVM by sessionResetEndsTheProcessWithTheCode. */
    public static void main(String[] args) {
        // The first argument becomes the code that sessionReset is expected to end the process
        // with.
        ImgDBUtils.sessionReset(Integer.valueOf(args[0]));
    }

    @Test
    void localeComesFromTheSessionsNlsSettings() throws Exception {
        // With neither property set, the result is Locale.US. The finally block clears both
        // properties again so they do not reach later tests.
        assertEquals(Locale.US, ImgDBUtils.GetLocaleFromNLS());
        System.setProperty("nls.language", "FRENCH");
        System.setProperty("nls.territory", "FRANCE");
        try {
            assertEquals(Locale.FRANCE, ImgDBUtils.GetLocaleFromNLS());
        } finally {
            System.clearProperty("nls.language");
            System.clearProperty("nls.territory");
        }
    }

    @Test
    void listsTheJarsClassesOutsideTheExceptedPackagesButNoInterfaces() throws Exception {
        File jar = tmp.resolve("t.jar").toFile();
        // Each entry carries only a class name and no bytes, so the listing can only go by those
        // names.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (Class<?> c : new Class<?>[] {StringParser.class, oracle.ord.media.source.OrdSourceSvr.class,
                                               oracle.jdbc.OracleCallableStatement.class})
                out.putNextEntry(new ZipEntry(c.getName().replace('.', '/') + ".class"));
        }
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The print stream flushes automatically, so everything the method prints is in the buffer
        // before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            ImgDBUtils.printUnexpectedlyNonNcompedClasses(jar.getPath());
        } finally {
            System.setOut(stdout);
        }
        // Of the three entries, only StringParser is expected in the output. strip() removes the
        // trailing line break.
        assertEquals("Classes that are expected to be ncomped but are not:\n--" + StringParser.class.getName(),
                     printed.toString().strip());
    }

    @Test
    void sessionResetEndsTheProcessWithTheCode() throws Exception {
        // Starts a separate JVM with the same java.home and class path, running this class's main
        // with "3". An exit there cannot take down the test runner.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                                       "-cp", System.getProperty("java.class.path"), getClass().getName(), "3")
            .inheritIO().start();
        assertEquals(3, p.waitFor());
    }
}
