/*
 * Reads the DEBUG, BUILD_TYPE and FLAVOR constants by reflection, so the library needs no
 * compile-time reference to the host app's class. All three go through read, which resolves the
 * class from the package name on each call.
 */
package utils;

import android.content.Context;

/**
 * Reads the app's generated <package>.BuildConfig class; each value is null when it is absent.
 */
public class BuildConfigReader
{
    public static Boolean isDebug(Context context)
    {
        return (Boolean) read(context, "DEBUG");
    }

    public static String getBuildType(Context context)
    {
        return (String) read(context, "BUILD_TYPE");
    }

    public static String getBuildFlavor(Context context)
    {
        return (String) read(context, "FLAVOR");
    }

    private static Object read(Context context, String field)
    {
        try
        {
            return Class.forName(context.getPackageName() + ".BuildConfig").getField(field).get(null);
        }
        catch (Exception e)
        {
            // Catching Exception folds a missing class, a missing field and an access failure into
            // the same null.
            return null;
        }
    }
}
