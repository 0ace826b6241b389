package oracle.ord.media.img;

import java.util.Properties;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLPrintDriver;

/**
 * A class for various debugging print functions.
 * Encapsulates a standard printing method which includes request filter
 * levels.
 */
public class
DebugPrinter
{
    // Filter level constants.  Higher values enable more detailed printing.
    public final static int QUIET    = 0;
    public final static int BASIC    = 1;
    public final static int DETAILED = 2;
    public final static int DEBUG    = 3;
    public final static int MEMDEBUG = 4;

    /**
     * Global filter level shared by all printers.
     */
    private static int outputFilter = QUIET;
    private int s_outputLevel = DEBUG;


    /**
     * Creates a printer with its own output level.  Out-of-range levels
     * are ignored and the default level is kept.
     * @param filterLevel The requested output filter level.
     */
    public
    DebugPrinter (int filterLevel)
    {
        if (filterLevel >= QUIET && filterLevel <= MEMDEBUG)
            s_outputLevel = filterLevel;
    }



    /**
     * Sets the level at which this object will print output messages.
     * Values lower than 1 will constitute full silence.
     * @param filterLevel The requested output filterLevel.
     */
    public void
    setOutputLevel (int filterLevel)
    {
        if (filterLevel >= QUIET && filterLevel <= MEMDEBUG)
            s_outputLevel = filterLevel;
        else
            throw new RuntimeException("Unknown filter level!");
    }


    /**
     * Returns the level at which this object will print output messages.
     * @return Object specific output filterLevel.
     */
    public int
    getOutputLevel ()
    {
        return s_outputLevel;
    }


    /**
     * Returns true if and only iff this object and the globally set
     * filter level are such that this object will print messages.
     * @return True if and only if this object is currently set to print.
     */
    public boolean
    willPrint ()
    {
        return shouldPrint (s_outputLevel);
    }


    /**
     * Returns true iff SOME debug printing should occur at the given level.
     * @return true iff printing should occur at the specified level.
     */
    public static boolean
    shouldPrint (int _filterLevel)
    {
        if (outputFilter > 0 && _filterLevel > 0 && _filterLevel <= outputFilter)
            return true;
        else
            return false;
    }


    /**
     * Prints the string if the filter level is set at or above the level
     * of this print object.
     * @param msg The string to print.
     */
    public void
    print (String msg)
    {
        staticPrint (s_outputLevel, msg);
    }


    /**
     * Prints a stack trace of the Throwable if the filter level is set at or
     * above the level of this print object.
     * @param _err The Throwable object to printStackTrace on.
     */
    public void
    print (Throwable _err)
    {
        staticPrint (s_outputLevel, _err);
    }


    /**
     * Prints a Properties object if the filter level is set at or above
     * the level of this print object.
     * @param _prop The Object to print.
     */
    public void
    print (Properties _prop)
    {
        staticPrint (s_outputLevel, _prop);
    }


    /**
     * Prints an XMLDocument object if the filter level is set at or above
     * the level of this print object.
     * @param _doc The Document to print.
     */
    public void
    print (XMLDocument _doc)
    {
        staticPrint (s_outputLevel, _doc);
    }


    /**
     * Returns the Global Filter Level.
     * @return Integer representing the filter level.
     */
    public static int
    getGlobalFilterLevel ()
    {
        return outputFilter;
    }


    /**
     * Sets the Global Filter Level.  A printer prints only if its own
     * level is between 1 and this value.
     * @param filterLevel The new value to the Global Filter Level.
     */
    public static void
    setGlobalFilterLevel (int filterLevel)
    {
        if (filterLevel >= QUIET && filterLevel <= MEMDEBUG)
            outputFilter = filterLevel;
        else
            throw new RuntimeException("Unknown filter level!");
    }



    /**
     * Standard static debug print routine.  Prints the argument if and only
     * if the global outputFilter level is set high enough.
     * @param filterLevel 1 or 2 for general output, 3 for debug.
     * @param _msg The string to print.
     */
    public static void
    staticPrint (int filterLevel, String _msg)
    {
        if (shouldPrint(filterLevel)) {
            System.out.println(_msg);
      }
    }


    /**
     * Prints a stack trace of the Throwable if printing is enabled at the given level.
     * @param filterLevel 1 or 2 for general output, 3 for debug.
     * @param _err The Throwable object to printStackTrace on.
     */
    public static void
    staticPrint (int filterLevel, Throwable _err)
    {
        if (shouldPrint(filterLevel)) {
            _err.printStackTrace(System.out);
        }
    }


    /**
     * Prints a Properties object if printing is enabled at the given level.
     * @param filterLevel 1 or 2 for general output, 3 for debug.
     * @param _prop The Object to print.
     */
    public static void
    staticPrint (int filterLevel, Properties _prop)
    {
        if (shouldPrint(filterLevel)) {
            _prop.list(System.out);
        }
    }


    /**
     * Prints an XMLDocument object if printing is enabled at the given level.
     * @param filterLevel 1 or 2 for general output, 3 for debug.
     * @param _doc The XMLDocument object to print.
     */
    public static void
    staticPrint (int filterLevel, XMLDocument _doc)
    {
        if (shouldPrint(filterLevel)) {
            try {
                XMLPrintDriver printer = new XMLPrintDriver(System.out);
                printer.printDocument(_doc);
            }
            catch (Exception _err) {
                System.out.println("Could not print XMLDocument\n" +
                                   _err.toString());
            }
        }
    }


    public static boolean
    staticWillDebugPrint ()
    {
        return shouldPrint (DEBUG);
    }


    public static void
    staticDebugPrint (String _msg)
    {
        staticPrint (DEBUG, _msg);
    }


    public static void
    staticDebugPrint (Throwable _err)
    {
        staticPrint (DEBUG, _err);
    }

}
