// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

/** Describes an operation: its sources and parameters. */
public interface OperationDescriptor extends RegistryElementDescriptor {
    /** The default of a parameter that must be given. */
    Object NO_PARAMETER_DEFAULT = new Object();
}
