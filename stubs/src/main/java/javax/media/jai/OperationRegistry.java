// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Descriptors and factories by mode and operation name; names are matched without regard to case. */
public class OperationRegistry {
    private final Map<String, RegistryElementDescriptor> descriptors = new HashMap<>();
    private final Map<String, Object> factories = new HashMap<>();

    private static String key(String mode, String name) {
        return mode.toLowerCase(Locale.ROOT) + '/' + name.toLowerCase(Locale.ROOT);
    }

    public synchronized RegistryElementDescriptor getDescriptor(String mode, String name) {
        return descriptors.get(key(mode, name));
    }

    public synchronized void registerDescriptor(RegistryElementDescriptor descriptor) {
        // A null descriptor fails here with a NullPointerException, whereas JAI's registry throws
        // IllegalArgumentException for it.
        for (String mode : descriptor.getSupportedModes()) {
            if (descriptors.containsKey(key(mode, descriptor.getName()))) {
                throw new IllegalArgumentException(descriptor.getName() + " is already registered for " + mode);
            }
        }
        for (String mode : descriptor.getSupportedModes()) descriptors.put(key(mode, descriptor.getName()), descriptor);
    }

    public synchronized void unregisterDescriptor(RegistryElementDescriptor descriptor) {
        if (descriptor == null) throw new IllegalArgumentException("descriptor is null");
        boolean found = false;
        for (String mode : descriptor.getSupportedModes()) {
            String k = key(mode, descriptor.getName());
            if (descriptors.get(k) == descriptor) {
                descriptors.remove(k);
                factories.remove(k);
                found = true;
            }
        }
        if (!found) throw new IllegalArgumentException(descriptor.getName() + " is not registered");
    }

    /** The product name is not kept: one factory per operation and mode. */
    public synchronized void registerFactory(String mode, String name, String product, Object factory) {
        if (!descriptors.containsKey(key(mode, name))) {
            throw new IllegalArgumentException("no descriptor for " + name + " in mode " + mode);
        }
        // A null factory is stored as given, whereas JAI rejects it with IllegalArgumentException.
        factories.put(key(mode, name), factory);
    }

    public synchronized Object getFactory(String mode, String name) {
        return factories.get(key(mode, name));
    }
}
