package utils;

import android.util.Log;

public class DebugLog
{
    /**
     * Set from the "debug" option by initialize.
     */
    public static volatile boolean debugEnabled;

    /**
     * A debugOnly message is written only while debugEnabled.
     */
    public static void debug(String tag, String message, boolean debugOnly)
    {
        if (!debugOnly || debugEnabled)
        {
            Log.d(tag, message);
        }
    }

    public static void warn(String tag, String message)
    {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable)
    {
        Log.e(tag, message, throwable);
    }
}
