/*
 * Starts a fresh core for each case through CoreTests and checks how initialize turns the option
 * map into settings, a video mode and an upload state. Options are passed as key/value pairs.
 * Values of an odd type or out of range are expected to come back as defaults or bounds, not as
 * failures. MIN_V3_SDK_INT is restored in a finally block because the runner keeps statics between
 * tests. The last cases drive the core after start, through onLaunchedFromServiceChanged2 and
 * trace logging, and check that its state follows.
 */
package com.jalvibex.library;

import static com.jalvibex.library.CoreTests.app;
import static com.jalvibex.library.CoreTests.newCore;
import static com.jalvibex.library.CoreTests.options;
import static com.jalvibex.library.CoreTests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import network.NetworkConstants;

/**
 * Initialize, the typed options, the settings and the video mode.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreOptionsTest
{
    @Test
    public void initializeConfiguresVideoFromOptions()
    {
        // VideoMode is given as an enum with quality High. The core is ready in V2 and still wants
        // video, but reports RecordingNotStarted because no recording has begun.
        JalvibexCore core = start("VideoMode", VideoMode.V2, "VideoQuality", VideoQuality.High);

        assertEquals(InternalVideoMode.V2, core.getVideoMode());
        assertEquals(NoVideoReason.RecordingNotStarted, core.getNoVideoReason());
        assertTrue(core.isReady());
        assertTrue(core.shouldRecordVideo());
    }

    @Test
    public void videoModeRules()
    {
        // Mode selection: no option gives V1, the boolean ExtendedVideoMode gives V2, the integer
        // 3 maps to V3, and an unknown integer such as 7 falls back to V1.
        assertEquals(InternalVideoMode.V1, start().getVideoMode());
        assertEquals(InternalVideoMode.V2, start("ExtendedVideoMode", true).getVideoMode());
        assertEquals(InternalVideoMode.V3, start("VideoMode", 3).getVideoMode());
        assertEquals(InternalVideoMode.V1, start("VideoMode", 7).getVideoMode());

        // VideoEnabled false overrides a requested V2: the mode is None and the reason is
        // SdkDisabled.
        JalvibexCore disabled = start("VideoMode", VideoMode.V2, "VideoEnabled", false);
        assertEquals(InternalVideoMode.None, disabled.getVideoMode());
        assertEquals(NoVideoReason.SdkDisabled, disabled.getNoVideoReason());
        assertFalse(disabled.shouldRecordVideo());

        // newCore skips setNativeLibsLoaded, unlike start, so V2 cannot run and the device is
        // reported unsupported.
        JalvibexCore noNativeLib = newCore();
        noNativeLib.initialize(app(), options("VideoMode", VideoMode.V2), "token");
        assertEquals(InternalVideoMode.None, noNativeLib.getVideoMode());
        assertEquals(NoVideoReason.UnsupportedDevice, noNativeLib.getNoVideoReason());
    }

    @Test
    public void v3BelowItsSdkTakesTheFallback()
    {
        // Raising the minimum SDK to 99 puts the test device below it. The old value is saved so
        // that finally can restore the shared static for later tests.
        int minSdk = JalvibexCore.MIN_V3_SDK_INT;
        JalvibexCore.MIN_V3_SDK_INT = 99;
        try
        {
            // Below the V3 threshold, the FallbackVideoMode is used; without one, the mode is None
            // with UnsupportedDevice.
            assertEquals(InternalVideoMode.V1, start("VideoMode", VideoMode.V3, "FallbackVideoMode", VideoMode.V1).getVideoMode());

            JalvibexCore noFallback = start("VideoMode", VideoMode.V3);
            assertEquals(InternalVideoMode.None, noFallback.getVideoMode());
            assertEquals(NoVideoReason.UnsupportedDevice, noFallback.getNoVideoReason());
        }
        finally
        {
            JalvibexCore.MIN_V3_SDK_INT = minSdk;
        }
    }

    @Test
    public void typedOptionsFallBackToTheirDefaults()
    {
        // Each option here has an odd type or is out of range. MaxDataSize 70L ends as 50,
        // FrameRate 12345 as High, and bug priority 99 as High. The string "true" leaves
        // screenshotEnabled null, MaxRecordingTime 0 becomes 60, and the number 5 gives no custom
        // build id.
        JalvibexCore core = start("MaxDataSize", 70L, "FrameRate", 12345, "VideoScale", 0.5d, "LogLevel", Log.WARN,
                "JalvibexDefaultBugPriority", 99, "JalvibexDefaultCrashPriority", IssueSeverity.High.getValue(),
                "ScreenshotEnabled", "true", "MaxRecordingTime", 0, "CustomBuildUuid", 5);

        CoreSettings settings = core.getSettings();
        assertEquals(50, settings.maxDataSize);
        assertEquals(JalvibexLogLevel.Warning, settings.logLevel);
        assertEquals(IssueSeverity.High, settings.defaultBugPriority);
        assertEquals(IssueSeverity.High, settings.defaultCrashPriority);
        assertNull(settings.screenshotEnabled);
        // crashReportEnabled is never set here, so true is its default.
        assertTrue(settings.crashReportEnabled);

        VideoRecorderConfig recorder = core.getVideoRecorder();
        assertEquals(FrameRate.High, recorder.frameRate);
        assertEquals(0.5f, recorder.getScaleFactor(), 0f);
        assertEquals(60, recorder.maxRecordingTime);
        // MaxRecordingTime 900 is cut to 600, an integer VideoScale of 1 reads as 1.0, and
        // VideoQuality 2 maps to High.
        assertEquals(600, start("MaxRecordingTime", 900).getVideoRecorder().maxRecordingTime);
        assertEquals(1.0f, start("VideoScale", 1).getVideoRecorder().getScaleFactor(), 0f);
        assertEquals(VideoQuality.High, start("VideoQuality", 2).getVideoRecorder().videoQuality);

        assertNull(core.getCustomBuildUuid());
        assertEquals("abc", start("CustomBuildUuid", "abc").getCustomBuildUuid());
        // Null first and last arguments yield null rather than throwing.
        assertNull(JalvibexCore.getBooleanOption(null, "x", null));
    }

    @Test
    public void serviceModeTurnsTriggersOffAndMovesTheReason()
    {
        // A core launched from a service counts as in the background and turns every report
        // trigger off, even though ScreenshotToTrigger was asked for.
        JalvibexCore core = start("ServiceMode", true, "ScreenshotToTrigger", true);
        CoreSettings settings = core.getSettings();
        assertTrue(core.isServiceMode());
        assertTrue(core.isAppInBackground());
        assertFalse(settings.shakeToReportEnabled || settings.notificationBarTriggerEnabled || settings.screenshotTriggerEnabled);
        assertEquals(NoVideoReason.LaunchedFromService, core.getNoVideoReason());

        // Leaving service mode restores the shake and notification-bar triggers and the
        // RecordingNotStarted reason, but the screenshot trigger stays off.
        core.onLaunchedFromServiceChanged2(false);
        assertEquals(NoVideoReason.RecordingNotStarted, core.getNoVideoReason());
        assertTrue(settings.shakeToReportEnabled && settings.notificationBarTriggerEnabled);
        assertFalse(settings.screenshotTriggerEnabled);

        // Entering service mode again switches back to LaunchedFromService and turns shake off.
        core.onLaunchedFromServiceChanged2(true);
        assertEquals(NoVideoReason.LaunchedFromService, core.getNoVideoReason());
        assertFalse(settings.shakeToReportEnabled);

        // A stable reason stays.
        JalvibexCore disabled = start("VideoEnabled", false);
        disabled.onLaunchedFromServiceChanged2(true);
        assertEquals(NoVideoReason.SdkDisabled, disabled.getNoVideoReason());
    }

    @Test
    public void maxBodySizeBeforeAndAfterInitialize()
    {
        // Before initialize, the core answers the NetworkConstants default; the lowercase
        // bodySizeLimit option replaces it.
        assertEquals(NetworkConstants.DEFAULT_MAX_BODY_SIZE, newCore().getMaxBodySize());
        assertEquals(2048, start("bodySizeLimit", 2048).getMaxBodySize());
    }

    @Test
    public void wifiOnlyUploadWaitsForAWifiTrace()
    {
        // Without WifiOnlyUpload, upload is on from the start.
        assertTrue(start().isUploadEnabled());

        JalvibexCore core = start("WifiOnlyUpload", true);
        assertFalse(core.isUploadEnabled());
        // addTrace reaches the core's trace listener, so a "network" trace of "wifi" enables
        // upload and "mobile" disables it again.
        core.getTraceLogger().addTrace("network", new TraceEvent().withValue("wifi"));
        assertTrue(core.isUploadEnabled());
        core.getTraceLogger().addTrace("network", new TraceEvent().withValue("mobile"));
        assertFalse(core.isUploadEnabled());
    }
}
