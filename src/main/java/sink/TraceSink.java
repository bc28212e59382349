package sink;

import com.jalvibex.library.resourcestore.ResourceCache;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import utils.DebugLog;

/**
 * Appends each trace and event to the cache's trace file, one JSON line each. Before attach,
 * what it is handed is dropped.
 */
public class TraceSink
{
    private static final String TAG = TraceSink.class.getSimpleName();

    private File traceFile;
    private boolean newSession;

    public synchronized void attach(ResourceCache cache)
    {
        traceFile = cache.getTraceFile();
        clearForNewSession();
    }

    /**
     * The trace file of a new session starts empty, now or once the sink is attached.
     */
    public synchronized void startSession()
    {
        newSession = true;
        clearForNewSession();
    }

    private void clearForNewSession()
    {
        if (traceFile != null && newSession)
        {
            traceFile.delete();
            newSession = false;
        }
    }

    public synchronized void add(String key, TraceEvent event)
    {
        if (traceFile == null)
        {
            return;
        }

        try (OutputStream out = new FileOutputStream(traceFile, true))
        {
            JSONObject line = new JSONObject()
                    .put("key", key)
                    .put("timestamp", event.timestamp)
                    .put("value", JSONObject.wrap(event.value));
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException | JSONException e)
        {
            DebugLog.error(TAG, "Failed to write trace " + key, e);
        }
    }
}
