package common;

import utils.DebugLog;

/**
 * The same log as DebugLog, under the names DeviceInfoProvider uses.
 */
public class Logger
{
    public static void log(String tag, String message, Throwable throwable)
    {
        DebugLog.error(tag, message, throwable);
    }

    public static void log(String tag, String message, boolean debugOnly)
    {
        DebugLog.debug(tag, message, debugOnly);
    }
}
