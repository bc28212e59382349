/*
 * Library log levels, each tied to an android.util.Log priority and convertible back from it.
 */
package com.jalvibex.library.events;

import android.util.Log;

public enum JalvibexLogLevel
{
    Verbose(Log.VERBOSE),
    Warning(Log.WARN);

    private final int value;

    JalvibexLogLevel(int value)
    {
        this.value = value;
    }

    /**
     * The android.util.Log priority of the level.
     */
    public int getValue()
    {
        return value;
    }

    /**
     * Linear search by priority: Log.WARN gives Warning, and a priority with no constant, such as
     * Log.DEBUG, gives null.
     */
    public static JalvibexLogLevel fromIntValue(int value)
    {
        for (JalvibexLogLevel level : values())
        {
            if (level.value == value) { return level; }
        }

        return null;
    }
}
