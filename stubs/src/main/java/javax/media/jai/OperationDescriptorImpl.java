// Stand-in for the Java Advanced Imaging library: the members the project calls, written from the callers.
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;

/** An operation description built from arrays; the name is the "GlobalName" resource. */
public abstract class OperationDescriptorImpl implements OperationDescriptor {
    private final String name;
    private final String[] supportedModes;
    private final int numSources;
    private final Object[] paramDefaults;

    public OperationDescriptorImpl(String[][] resources, String[] supportedModes, int numSources, String[] paramNames,
            Class[] paramClasses, Object[] paramDefaults, Object[] validParamValues) {
        String globalName = null;
        for (String[] r : resources) if ("GlobalName".equals(r[0])) globalName = r[1];
        if (globalName == null) throw new IllegalArgumentException("no GlobalName resource");
        this.name = globalName;
        this.supportedModes = supportedModes.clone();
        this.numSources = numSources;
        this.paramDefaults = paramDefaults == null ? new Object[0] : paramDefaults.clone();
    }

    public String getName() {
        return name;
    }

    public String[] getSupportedModes() {
        return supportedModes.clone();
    }

    /** A copy of the block with the missing parameters taken from the defaults. */
    ParameterBlock completeParameters(ParameterBlock pb) {
        if (pb.getNumSources() < numSources) {
            throw new IllegalArgumentException(name + " needs " + numSources + " source(s)");
        }
        ParameterBlock full = (ParameterBlock) pb.clone();
        for (int i = pb.getNumParameters(); i < paramDefaults.length; i++) {
            if (paramDefaults[i] == NO_PARAMETER_DEFAULT) {
                throw new IllegalArgumentException(name + ": parameter " + i + " has no default and is missing");
            }
            full.add(paramDefaults[i]);
        }
        return full;
    }
}
