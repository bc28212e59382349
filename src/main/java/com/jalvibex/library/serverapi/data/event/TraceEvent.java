/*
 * A value with a millisecond timestamp fixed at construction; the value itself can change.
 */
package com.jalvibex.library.serverapi.data.event;

public class TraceEvent
{
    public final long timestamp;
    public Object value;

    public TraceEvent()
    {
        this(System.currentTimeMillis());
    }

    public TraceEvent(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Returns this same event, so it can be chained after new.
     */
    public TraceEvent withValue(Object value)
    {
        this.value = value;
        return this;
    }
}
