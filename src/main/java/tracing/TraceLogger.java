package tracing;

import android.util.Log;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternal;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

/**
 * Hands traces to the core's trace listener and its sink. The core creates it in its own
 * constructor, so the core is looked up on each call, never here.
 */
public class TraceLogger
{
    public enum CaptureState
    {
        Active,
        Paused
    }

    public void init()
    {
        JalvibexCore.getInstance().getTraceSink().startSession();
    }

    public void log(String message, JalvibexLogLevel level)
    {
        Log.println(level.getValue(), JalvibexInternal.LOG_TAG, message);
    }

    /**
     * A trace is a state that lasts: its listener sees the new value.
     */
    public void addTrace(String key, TraceEvent event)
    {
        JalvibexCore core = JalvibexCore.getInstance();
        core.getTraceListener().onTraceChanged(key, event.value);
        core.getTraceSink().add(key, event);
    }

    public void addEvent(String key, TraceEvent event)
    {
        JalvibexCore.getInstance().getTraceSink().add(key, event);
    }
}
