/*
 * Covers core state that shows up in traces: the disk memory level, the capture pause state driven
 * by secure mode and by FLAG_SECURE activities, the network status taken from "network" traces,
 * and log output. CoreTests.traces returns the recorded values for one trace name in order, so
 * each list assertion checks the values, their count and their order. Test settings set on the
 * core override the measured disk level until they are cleared with null.
 */
package com.jalvibex.library;

import static com.jalvibex.library.CoreTests.app;
import static com.jalvibex.library.CoreTests.newCore;
import static com.jalvibex.library.CoreTests.options;
import static com.jalvibex.library.CoreTests.start;
import static com.jalvibex.library.CoreTests.traces;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import lifecycle.LifecycleEventDispatcher;

/**
 * The disk memory level, the capture state and the network trace.
 */
@RunWith(RobolectricTestRunner.class)
public class TraceTest
{
    @Test
    public void diskMemoryLevelIsTracedOnChange() throws Exception
    {
        // 1 GiB free on /data measures Normal.
        ShadowStatFs.registerStats("/data", 1 << 20, 1 << 18, 1 << 18);
        // Started only after the stats are registered, so that any measurement sees 1 GiB free.
        JalvibexCore core = start();
        JalvibexEnvironmentTestSettings testSettings = new JalvibexEnvironmentTestSettings();
        // The forced level overrides whatever is measured from /data.
        testSettings.DiskMemoryLevel = DiskMemoryLevel.Low;
        core.setTestSettings(testSettings);

        core.updateDiskMemoryLevel(false);
        // A second update at the same level records no new trace, which leaves a single "Low".
        core.updateDiskMemoryLevel(false);
        assertEquals(DiskMemoryLevel.Low, core.getDiskMemoryLevel());
        assertEquals(Collections.singletonList("Low"), traces(core, "disk_memory_level"));

        HashMap<String, TraceEvent> map = new HashMap<>();
        // Writes the current level into the map under "disk_memory_level".
        core.addDiskMemoryTrace(map);
        assertEquals("Low", map.get("disk_memory_level").value);

        // A measured Normal is taken only when going back to normal; Low to Critical always is.
        core.setTestSettings(null);
        core.updateDiskMemoryLevel(false);
        assertEquals(DiskMemoryLevel.Low, core.getDiskMemoryLevel());
        core.updateDiskMemoryLevel(true);
        assertEquals(DiskMemoryLevel.Normal, core.getDiskMemoryLevel());
        testSettings.DiskMemoryLevel = DiskMemoryLevel.Critical;
        core.setTestSettings(testSettings);
        core.updateDiskMemoryLevel(false);
        // This changes the object already handed to the core, and the next update reads it and
        // records the fourth trace.
        testSettings.DiskMemoryLevel = DiskMemoryLevel.Low;
        core.updateDiskMemoryLevel(false);
        // One trace for each change: Low, then Normal, Critical and Low.
        assertEquals(Arrays.asList("Low", "Normal", "Critical", "Low"), traces(core, "disk_memory_level"));

        // A first read measures the level.
        JalvibexCore measured = start();
        // The new core has no level yet, so reading it measures the 1 GiB as Normal; the reused
        // map has its key overwritten.
        measured.addDiskMemoryTrace(map);
        assertEquals("Normal", map.get("disk_memory_level").value);
    }

    @Test
    public void secureModePausesCaptureAndDispatchesOnChange() throws Exception
    {
        JalvibexCore core = start();
        assertFalse(core.isPaused());
        core.setLifecycleInfo(new ActivityLifecycleInfoProvider());
        List<LifecycleEventTypes> events = new ArrayList<>();
        // Records every event that the shared dispatcher sends from now on.
        LifecycleEventDispatcher.getInstance().addListener(events::add);

        // Secure mode pauses capture and marks the screen secured. Calling it again dispatches
        // nothing more but still records a capture trace, which is why the trace list holds
        // "Paused" twice against one Paused event.
        core.setSecureMode(true);
        assertTrue(core.isSecureMode() && core.isPaused() && core.isScreenSecured());
        core.setSecureMode(true);
        assertEquals(Collections.singletonList(LifecycleEventTypes.Paused), events);
        core.setSecureMode(false);
        assertFalse(core.isPaused());
        assertEquals(Arrays.asList(LifecycleEventTypes.Paused, LifecycleEventTypes.Resumed), events);
        assertEquals(Arrays.asList("Paused", "Paused", "Active"), traces(core, "capture"));

        // A new session starts with an empty trace file.
        core.initialize(app(), options(), "token");
        assertTrue(traces(core, "capture").isEmpty());
    }

    @Test
    public void startedSecureActivitySecuresTheScreen()
    {
        JalvibexCore core = start();
        ActivityLifecycleInfoProvider lifecycleInfo = new ActivityLifecycleInfoProvider();
        // Registered for activity callbacks so that Robolectric's start and stop of activities
        // reach the provider.
        app().registerActivityLifecycleCallbacks(lifecycleInfo);
        core.setLifecycleInfo(lifecycleInfo);

        ActivityController<Activity> plain = Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(lifecycleInfo.isActive());
        assertFalse(core.isScreenSecured());

        ActivityController<Activity> secure = Robolectric.buildActivity(Activity.class).create();
        // The flag is set before start, so the core sees a secure window when the activity starts.
        secure.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        secure.start();
        assertTrue(core.isScreenSecured() && core.isPaused());

        // Stopping the secure activity clears the secured state while the plain one is still
        // started. Stopping the plain one then leaves no active activity.
        secure.stop();
        assertFalse(core.isScreenSecured());
        plain.stop();
        assertFalse(lifecycleInfo.isActive());
    }

    @Test
    public void networkTraceSetsTheNetworkStatus()
    {
        JalvibexCore core = newCore();
        // Only a trace named "network" sets the status; the "mobile" value under another name
        // leaves it at Wifi.
        core.getTraceLogger().addTrace("network", new TraceEvent().withValue("wifi"));
        assertEquals(NetworkStatus.Wifi, core.getNetworkStatus());
        core.getTraceLogger().addTrace("other", new TraceEvent().withValue("mobile"));
        assertEquals(NetworkStatus.Wifi, core.getNetworkStatus());
    }

    @Test
    public void logMessagesReachTheAndroidLogAtTheirLevel()
    {
        // Verbose is expected to reach the Android log as Log.VERBOSE under the library's tag, and
        // as the first entry for that tag.
        newCore().getTraceLogger().log("hello", JalvibexLogLevel.Verbose);
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(JalvibexInternal.LOG_TAG).get(0);
        assertEquals(Log.VERBOSE, item.type);
        assertEquals("hello", item.msg);
    }
}
