package oracle.ord.media.img;

import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.JAI;
import javax.media.jai.OperationRegistry;
import javax.media.jai.RegistryElementDescriptor;

import oracle.ord.media.jai.ops.CopyBandDescriptor;
import oracle.ord.media.jai.ops.ForceComponentDescriptor;
import oracle.ord.media.jai.ops.OracleScaleDescriptor;
import oracle.ord.media.jai.ops.SetLayoutDescriptor;
import oracle.ord.media.jai.ops.WrapNullDescriptor;

/**
 * Enumerates and registers internal JAI operations.
 */
public final class Operations {

    // Because registration of operations should be done once per JVM,
    // this flag stores whether or not the operation registry has already
    // been initialized
    private static boolean isLoaded = false;

    private Operations() {} // no constructor needed, class only has statics

    public static final JAI getDefaultJAIInstance()
    {
      return JAI.getDefaultInstance();
    }

    // used to make sure we do not run registerOps() multiple times
    public static boolean isLoaded()
    {
      return isLoaded; // synch not req. -- we protect only on registration
    }

    /**
     * <code>registerOps</code>:
     * Registers the data types for internal JAI operations.
     * Keeps track of the registered state so that this is done once
     * per JVM.
     *
     * @param skipNativeLibrary skip loading the native library and
     *        replacing the scale operation.
     */
    public final static synchronized void registerOps(boolean skipNativeLibrary)
    {
        // ops registered once per JVM!
        if (isLoaded)
        {
          return; // just return
        }

        OperationRegistry opRegistry = JAI.getDefaultInstance().
          getOperationRegistry();

        if (null == opRegistry.getDescriptor("rendered","copyband")) {
            CopyBandDescriptor copyBandDescriptor = new CopyBandDescriptor();
            opRegistry.registerDescriptor(copyBandDescriptor);
            opRegistry.registerFactory("rendered", "copyband", "",
                                       copyBandDescriptor);
        }

        if (null == opRegistry.getDescriptor("rendered","forcecomponent")) {
            ForceComponentDescriptor forceComponentDescriptor = new ForceComponentDescriptor();
            opRegistry.registerDescriptor(forceComponentDescriptor);
            opRegistry.registerFactory("rendered","forcecomponent","",
                                       forceComponentDescriptor);
        }

        if (null == opRegistry.getDescriptor("rendered","setlayout")) {
            SetLayoutDescriptor setLayoutDescriptor = new SetLayoutDescriptor();
            opRegistry.registerDescriptor(setLayoutDescriptor);
            opRegistry.registerFactory("rendered","setlayout","",
                                       setLayoutDescriptor);
        }

        if (null == opRegistry.getDescriptor("rendered","wrapnull")) {
            WrapNullDescriptor wrapNullDescriptor = new WrapNullDescriptor();
            opRegistry.registerDescriptor(wrapNullDescriptor);
            opRegistry.registerFactory("rendered","wrapnull","",
                                       wrapNullDescriptor);
        }

        // rest is not needed on client side.
        if (!skipNativeLibrary) {
          // ---------------------------------------------------------
          // Oracle native scale is conditional -- may not use.
          try {
            loadNativeLibrary();

            // get descriptor being replaced for later use
            RegistryElementDescriptor oldScaleRegEl =
              opRegistry.getDescriptor("rendered","scale");

            Object oldScaleFactory =
              opRegistry.getFactory("rendered", "scale");

            if ( ! (oldScaleFactory instanceof RenderedImageFactory) )
            {
              throw new IllegalArgumentException("Bad JAI scale factory (non RIF): factory = " + oldScaleRegEl);
            }

            RenderedImageFactory oldScaleRif = (RenderedImageFactory)
              oldScaleFactory;

            opRegistry.unregisterDescriptor(oldScaleRegEl);


            // ...before assigning our wrapper
            OracleScaleDescriptor oracleScaleDescriptor =
              new OracleScaleDescriptor(oldScaleRif);

            opRegistry.registerDescriptor(oracleScaleDescriptor);
            opRegistry.registerFactory("rendered","scale","",
                                       oracleScaleDescriptor);
          }
          catch (IllegalArgumentException e) {
            DebugPrinter.staticDebugPrint(
                                          "Operations: error unregistering scale descriptor!");
            DebugPrinter.staticDebugPrint(e);
            // do nothing -- just use pure java scale.
          }
          catch (SecurityException e) {
            DebugPrinter.staticDebugPrint(
                                          "Operations: priv error -- can't to load native Oracle scale");
            DebugPrinter.staticDebugPrint(e);
            // do nothing -- just use pure java scale.
          }
          catch (UnsatisfiedLinkError e) {

            DebugPrinter.staticDebugPrint(
                                          "Operations: Can't find libordim -- library does not exist.");
            DebugPrinter.staticDebugPrint(e);
            // do nothing -- just use pure java scale.
          }
        }
        // ops are now registered for this JVM
        isLoaded = true;

    } // end registerOps()


    private final static synchronized void loadNativeLibrary()
      throws SecurityException, UnsatisfiedLinkError
    {
      String osName = System.getProperty("os.name");
      boolean isWin32 = osName.toLowerCase().indexOf("windows") > -1;

        if (isWin32)
        {
          System.loadLibrary("oraordim");
        }
        else
        {
          System.loadLibrary("ordim");
        }

    } // end priv loadNativeLibrary()
} // end class Operations
