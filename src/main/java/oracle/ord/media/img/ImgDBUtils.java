/*
 * Holds database-side helpers and a diagnostic scan. GetLocaleFromNLS reads the session's
 * NLS_LANGUAGE and NLS_TERRITORY over the driver's default connection and maps them to a Java
 * Locale. printUnexpectedlyNonNcompedClasses takes the class names listed in each named jar, loads
 * each class, skips listed packages and interfaces, and prints, sorted, those that fail isNcomped.
 * getJarList, getCodeMembers, addArray and isAbstractMethod supply that check with its inputs, and
 * sessionReset ends the JVM with the given status.
 */
package oracle.ord.media.img;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import oracle.aurora.vm.OracleRuntime;
import oracle.gss.util.NLSLocale;
import oracle.jdbc.OracleDriver;

/**
 * An Object that provides various assorted utility functions for use
 * with database functions.
 *
 */
public class
ImgDBUtils
{
    /**
     * Return a Java Locale Object reflecting the session's NLS language
     * and territory.
     */
    public static Locale
    GetLocaleFromNLS()
    throws SQLException
    {
        OracleDriver s_driver;
        Statement s_stmt;
        String language = null;
        String territory = null;
        ResultSet rset = null;


        s_driver = new OracleDriver();
        // Uses the driver's default connection instead of opening one by URL; only the statement
        // is closed below, not the connection.
        s_stmt = s_driver.defaultConnection().createStatement();

            // Load up the Lang and Terr from NLS
        rset = s_stmt.executeQuery("select value from nls_session_parameters " +
                                   "where parameter = 'NLS_LANGUAGE'");
        rset.next();
        language = rset.getString(1);

        // Reusing the same Statement closes the first ResultSet under JDBC rules, which is why
        // only the second one is closed explicitly.
        rset = s_stmt.executeQuery("select value from nls_session_parameters " +
                                   "where parameter = 'NLS_TERRITORY'");
        rset.next();
        territory = rset.getString(1);

        rset.close();
        s_stmt.close();

        // NLSLocale turns the Oracle language and territory names into a java.util.Locale.
        return NLSLocale.getInstance().getJavaLocale(language, territory);
    }




    /**
     * Prints the set of classes discovered in the given jar(s) that are not ncomped
     * but that are expected to be ncomped.
     * The jars should be in a single space delimited string.
     * @param jarPaths Space delimited string of jar paths, e.g.
     *                 "d:\lib\orajai.jar d:\lib\ordim.zip"
     */
    public static void
    printUnexpectedlyNonNcompedClasses (String jarPaths)
    {
        Iterator i;
        String entry;
        TreeSet unexpected_list;
        HashSet exceptions;
        Set jar_list;
        StringTokenizer strtok;


        // Create a list of "wildcard-packages".  Any class in these packages will be ignored.
        exceptions = new HashSet();
        // Matching is on the exact package name, so subpackages are not covered; classes in
        // oracle.ord.media.metadata.img are skipped only because that package is listed on its
        // own.
        exceptions.add("oracle.ord.media.io");
        exceptions.add("oracle.ord.media.dicom.attr");
        exceptions.add("oracle.ord.media.dicom.dt");
        exceptions.add("oracle.ord.media.dicom.engine");
        exceptions.add("oracle.ord.media.dicom.io");
        exceptions.add("oracle.ord.media.dicom.mod");
        exceptions.add("oracle.ord.media.metadata");
        exceptions.add("oracle.ord.media.metadata.img");
        exceptions.add("oracle.ord.media.source");
        // jai stuff in jai's jar(s)
        exceptions.add("com.sun.media.jai.mlib");
        exceptions.add("com.sun.media.jai.rmi");
        exceptions.add("com.sun.media.jai.util");
        exceptions.add("com.sun.media.jai.widget");
        exceptions.add("javax.media.jai.remote");
        exceptions.add("javax.media.jai.widget");


        // A TreeSet keeps the report sorted and lists a class only once, even when it appears in
        // several jars.
        unexpected_list = new TreeSet();

        // With default delimiters, StringTokenizer splits on spaces, tabs and newlines, so
        // repeated spaces between paths produce no empty entries.
        strtok = new StringTokenizer(jarPaths);
        while (strtok.hasMoreTokens()) {
            jar_list = getJarList(strtok.nextToken());
            i = jar_list.iterator();

            while (i.hasNext()) {
                Class temp = null;

                // Get the next class name to check.
                entry = (String) i.next();
                try {
                    // A load failure that throws an Exception goes to the catch below, which
                    // prints it and leaves the class out of the report.
                    temp = Class.forName(entry);

                    // Skip classes in the excepted packages
                    int lastDot = temp.getName().lastIndexOf(".");
                    // lastDot is -1 for a class in the default package, and such a class is never
                    // skipped.
                    if (      lastDot != -1 &&
                              exceptions.contains(
                                    temp.getName().substring(0, lastDot)
                              )
                        ) {
                      continue;
                    }

                    if (temp.isInterface())
                      continue;

                    // Only classes that reach this point, loaded, outside the listed packages and
                    // not interfaces, are checked.
                    if (!isNcomped(temp)) {
                        unexpected_list.add(temp.getName());
                  }
                }
                catch (Exception _err) {
                    System.out.println("ERROR PROCESSING: "+entry);
                    // temp is still null when Class.forName itself failed, so this prints "null".
                    System.out.println("ERROR(class): "+temp);
                    _err.printStackTrace();
                }
            }
        }

        // Nothing is printed when every class passes or is skipped.
        if (unexpected_list.size() > 0) {
            System.out.println("Classes that are expected to be ncomped but are not:");
            i = unexpected_list.iterator();
            while (i.hasNext())
                System.out.println("--"+i.next());
        }
    }




    // A class counts as ncomped if it has no code members or any member has runtime type 4.
    private static boolean
    isNcomped(Class _cls) throws Exception
    {
        Iterator it;
        Collection code_members;

        boolean is_ncomped = false;

        code_members = getCodeMembers(_cls);

        it = code_members.iterator();

        // A class with no declared methods or constructors counts as ncomped.
        if (!it.hasNext())
          return true;

        while (it.hasNext()) {

            int next_type = -1;
            Object next = it.next();
            if (next instanceof Method) {
                // Abstract methods get -1 and so never make the class count; only concrete methods
                // and constructors are queried through OracleRuntime.
                next_type =
                    isAbstractMethod((Method)next) ? -1
                                                   : OracleRuntime.methodRuntimeType((Method)next);
            }
            else if (next instanceof Constructor) {
                next_type = OracleRuntime.methodRuntimeType((Constructor)next);
            }
            else
                throw new RuntimeException("unknown code member type");

            // A single member with runtime type 4 is enough, and the loop stops at the first one
            // found.
            if ((next_type == 4)) {
                is_ncomped = true;
                break;
            }
          }

      return is_ncomped;
    }


    /**
     * Only declared members are gathered, so inherited methods have no effect on the result.
     */
    private static final Collection getCodeMembers(Class klass) {
        Method[] methods = klass.getDeclaredMethods();
        Constructor[] constructors = klass.getDeclaredConstructors();
        LinkedList l = new LinkedList();
        addArray(l, methods);
        addArray(l, constructors);

        return l;
    }

    private static Set
    getJarList (String jarPath)
    {
        final String ext = ".class";
        JarFile jar;
        Enumeration en;
        JarEntry je;
        String s;

        Set s_set = new TreeSet ();

        try {
            // Get the JarFile class to open this File and list its contents
            jar = new JarFile(jarPath);
            en = jar.entries();

            while (en.hasMoreElements()) {
                je = (JarEntry) en.nextElement();
                if (!je.isDirectory()) {
                    s = je.getName();
                    if (!s.endsWith(ext)) {
                        continue;
                    }
                    // Strips the suffix and converts the path to a class name:
                    // "oracle/ord/media/img/CvtAdapter.class" becomes
                    // "oracle.ord.media.img.CvtAdapter", and a nested "A$B.class" stays "A$B", a
                    // form Class.forName accepts.
                    s= s.substring(0, s.length() - ext.length() );
                    s = s.replace('/', '.');
                    s_set.add(s);
                }
            }
            jar.close();
        }
        catch (Exception _err) {
            // If the jar cannot be opened or read, the stack trace is printed and the names
            // gathered so far, possibly none, are returned, so the scan moves on to the next path.
            _err.printStackTrace();
        }


        return s_set;
    }


    private static final void addArray(Collection c, Object[] os) {
        for (int i=0; i < os.length; i++) {
            c.add(os[i]);
        }
    }


    private static final boolean
    isAbstractMethod(Method m)
    {
        return Modifier.isAbstract(m.getModifiers());
    }


    public static void
    sessionReset (Integer _errorCode)
    {
        // The Integer is unboxed for System.exit, so a null argument throws NullPointerException
        // instead of ending the JVM.
        java.lang.System.exit (_errorCode);
    }

}
