// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

/** Something kept in the OperationRegistry under a name, for one or more modes. */
public interface RegistryElementDescriptor {
    String getName();

    String[] getSupportedModes();
}
