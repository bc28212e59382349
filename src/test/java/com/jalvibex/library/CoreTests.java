package com.jalvibex.library;

import android.app.Application;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Robolectric keeps static state from one test to the next: each test starts from a new core.
 */
final class CoreTests
{
    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    static JalvibexCore newCore()
    {
        ReflectionHelpers.setStaticField(JalvibexCore.class, "_instance", null);
        return JalvibexCore.getInstance();
    }

    /**
     * A new core with its native library loaded, initialized with the given option pairs.
     */
    static JalvibexCore start(Object... options)
    {
        JalvibexCore core = newCore();
        core.setNativeLibsLoaded(true, false);
        core.initialize(app(), options(options), "token");
        return core;
    }

    static HashMap<String, Object> options(Object... pairs)
    {
        HashMap<String, Object> options = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
        {
            options.put((String) pairs[i], pairs[i + 1]);
        }
        return options;
    }

    /**
     * The values of the trace file's lines with this key, in order.
     */
    static List<Object> traces(JalvibexCore core, String key) throws Exception
    {
        List<Object> values = new ArrayList<>();
        File file = core.getResourceCache().getTraceFile();
        for (String line : file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>())
        {
            JSONObject json = new JSONObject(line);
            if (key.equals(json.getString("key"))) { values.add(json.get("value")); }
        }
        return values;
    }
}
