/*
 * Starts a core and drives the shadowed system services (display, battery broadcasts, StatFs,
 * ActivityManager, ConnectivityManager and TelephonyManager) to check each DeviceInfoProvider
 * measurement against hand-computed values. Some values are held after a read, so the tests set
 * shadows before start, or call the refresh or idle step the provider needs. The Unity frame size
 * is reset in a finally block because the runner keeps statics between tests.
 */
package com.jalvibex.library;

import static com.jalvibex.library.CoreTests.app;
import static com.jalvibex.library.CoreTests.start;
import static com.jalvibex.library.CoreTests.traces;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.serverapi.data.network.PhoneType;
import com.jalvibex.library.util.DeviceInfoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Collections;
import java.util.List;

import common.FrameSize;
import stream.StreamType;

/**
 * What DeviceInfoProvider measures, on a 1080x2400 display at density 3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class DeviceInfoTest
{
    /**
     * Compares through FrameSize.toString, so a failure shows both sides as width x height.
     */
    private static void assertFrame(int width, int height, FrameSize frameSize)
    {
        assertEquals(width + "x" + height, frameSize.toString());
    }

    @Test
    public void videoFrameFollowsThePresets()
    {
        DeviceInfoProvider deviceInfo = start().getDeviceInfo();
        // 800 dp is past the low presets {480, 640}: 640, scale 2400/640 and (640 - 1080/3.75)/2.
        assertFrame(640, 640, deviceInfo.getVideoFrameSize(app()));
        assertEquals(3.75f, deviceInfo.getScale(app(), StreamType.Video), 0f);
        assertEquals(176, deviceInfo.getVideoOffset(app()));
        assertEquals(2400, deviceInfo.getMaxDimension(app()));
        assertFalse(deviceInfo.isSmallestVideoSize(app()));
        // The preview is the long side in dp, 800, with its short side 1080/3 centred.
        assertFrame(800, 800, deviceInfo.getFrameSize(app(), StreamType.Preview));
        assertEquals(220, deviceInfo.getOffset(app(), StreamType.Preview));
        assertEquals(3f, deviceInfo.getScale(app(), StreamType.Preview), 0f);

        // High quality moves to the 960 preset. The scale is 2400/960 = 2.5, the short side
        // becomes 1080/2.5 = 432, and the offset is (960 - 432)/2 = 264.
        deviceInfo.setVideoQuality(app(), VideoQuality.High);
        assertFrame(960, 960, deviceInfo.getVideoFrameSize(app()));
        assertEquals(2.5f, deviceInfo.getScale(app(), StreamType.Video), 0f);
        assertEquals(264, deviceInfo.getVideoOffset(app()));

        // A scale below 1 takes the nearest preview size: 640 x 0.3 = 192 gives 240.
        assertFrame(240, 240, start("VideoScale", 0.3f).getDeviceInfo().getVideoFrameSize(app()));
    }

    @Test
    public void v4UsesTheUnityFrameSizeAsItIs()
    {
        // This frame size is static, so finally resets it to 0x0 for later tests that share
        // statics under this runner.
        JalvibexUnityAdapter.setFrameSize(720, 1280);
        try
        {
            // V4 takes 720x1280 unchanged rather than squaring it to a preset, while V2 keeps the
            // 640 preset.
            assertFrame(720, 1280, start("VideoMode", VideoMode.V4).getDeviceInfo().getVideoFrameSize(app()));
            assertFrame(640, 640, start("VideoMode", VideoMode.V2).getDeviceInfo().getVideoFrameSize(app()));
        }
        finally
        {
            JalvibexUnityAdapter.setFrameSize(0, 0);
        }
        // With the size reset to 0x0, V4 falls back to the 640 preset.
        assertFrame(640, 640, start("VideoMode", VideoMode.V4).getDeviceInfo().getVideoFrameSize(app()));
    }

    @Test
    public void displayScaleDensityAndRotation()
    {
        DeviceInfoProvider deviceInfo = start().getDeviceInfo();
        DisplayMetrics metrics = app().getResources().getDisplayMetrics();
        // Density 3 is the xxhdpi value the provider first sees, so nothing counts as changed yet.
        assertEquals(3f, deviceInfo.getDensity(app()), 0f);
        assertFalse(deviceInfo.hasDensityChanged(app()));

        // Each pair is a raw density and the display scale expected from it: 2.625 gives 2.5, 2.8
        // gives 3, and 1.2 gives 1.
        float[][] scales = { { 2.625f, 2.5f }, { 2.8f, 3f }, { 1.2f, 1f } };
        for (float[] scale : scales)
        {
            metrics.density = scale[0];
            assertEquals(scale[1], deviceInfo.getDisplayScale(app()), 0f);
        }
        // The last density written, 1.2, differs from the 3 first seen.
        assertTrue(deviceInfo.hasDensityChanged(app()));

        // DENSITY_XXXHIGH maps to its bucket name; 123 matches no bucket and gives an empty
        // string.
        metrics.densityDpi = DisplayMetrics.DENSITY_XXXHIGH;
        assertEquals("xxxhdpi", DeviceInfoProvider.getDensityBucket(metrics));
        metrics.densityDpi = 123;
        assertEquals("", DeviceInfoProvider.getDensityBucket(metrics));
        // Still 480, the xxhdpi value, even though 123 was written into this metrics object.
        assertEquals(480, deviceInfo.getDensityDpi(app()));

        Display display = ((DisplayManager) app().getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
        // Rotation 270 is reported in degrees. The configuration orientation stays portrait
        // because only the display was rotated.
        shadowOf(display).setRotation(Surface.ROTATION_270);
        assertEquals(270, deviceInfo.getRotationDegrees(app()));
        assertEquals(Configuration.ORIENTATION_PORTRAIT, deviceInfo.getOrientation(app()));
        // Two reads return the same object, so the metrics are held rather than rebuilt on each
        // call.
        assertSame(deviceInfo.getCachedDisplayMetrics(app()), deviceInfo.getCachedDisplayMetrics(app()));
        // The window metrics are read at this rotation too, though the display metrics already were.
        assertEquals(1080, deviceInfo.getScreenSizeInfo(app()).width);
    }

    @Test
    public void batteryLevelChargingStateAndEvents() throws Exception
    {
        DeviceInfoProvider deviceInfo = start().getDeviceInfo();
        // While the user's storage is locked no receiver is registered: no level, unplugged.
        UserManager userManager = (UserManager) app().getSystemService(Context.USER_SERVICE);
        shadowOf(userManager).setUserUnlocked(false);
        assertEquals(0f, deviceInfo.getBatteryLevel(app()), 0f);
        assertEquals(DeviceInfoProvider.ChargingState.Unplugged, deviceInfo.getChargingState(app()));
        shadowOf(userManager).setUserUnlocked(true);

        // A sticky intent of level 200 on scale 255 gives 200/255 × 100 ≈ 78.43; plugged 0 means
        // unplugged.
        app().sendStickyBroadcast(battery(200, 0));
        assertEquals(78.43f, deviceInfo.getBatteryLevel(app()), 0.01f);
        assertEquals(DeviceInfoProvider.ChargingState.Unplugged, deviceInfo.getChargingState(app()));

        // The receiver's update runs on the main looper, so the looper is idled before reading.
        // Level 254 of 255 on AC reads Full, and 100 on AC reads Charging.
        app().sendStickyBroadcast(battery(254, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceInfoProvider.ChargingState.Full, deviceInfo.getChargingState(app()));
        app().sendStickyBroadcast(battery(100, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceInfoProvider.ChargingState.Charging, deviceInfo.getChargingState(app()));
        // One "battery" event for the sticky intent on registering, then one for each change.
        List<Object> events = traces(JalvibexCore.getInstance(), "battery");
        assertEquals(3, events.size());
        // The third event is the last level, 100/255 × 100 ≈ 39.22. The locked-storage read
        // earlier logged nothing.
        assertEquals(39.22, ((Number) events.get(2)).doubleValue(), 0.01);
    }

    private static Intent battery(int level, int plugged)
    {
        // Every intent uses scale 255, so a level converts to a percentage as level/255 × 100.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 255).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void storageAndDiskMemoryLevel()
    {
        // ShadowStatFs counts blocks of 4 KiB: 256 blocks make 1 MiB.
        ShadowStatFs.registerStats(android.os.Environment.getRootDirectory(), 256 * 100, 0, 256 * 40);
        // Root has 100 MiB total and 40 available, external 900 and 300, and /data 1000 and 50.
        // All are set before the provider first reads them.
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 256 * 900, 0, 256 * 300);
        ShadowStatFs.registerStats("/data", 256 * 1000, 0, 256 * 50);
        DeviceInfoProvider deviceInfo = start().getDeviceInfo();
        assertEquals(40, deviceInfo.getRootAvailableMb());
        assertEquals(100, deviceInfo.getRootTotalMb());
        assertEquals(300, deviceInfo.getExternalAvailableMb());
        assertEquals(900, deviceInfo.getExternalTotalMb());
        // With /data at 50 of 1000 MiB available, the level is Low.
        assertEquals(DiskMemoryLevel.Low, deviceInfo.getDiskMemoryLevel());

        ShadowStatFs.registerStats("/data", 256 * 1000, 0, 256 * 10);
        ShadowStatFs.registerStats(android.os.Environment.getRootDirectory(), 256 * 100, 0, 256 * 30);
        // Stats are kept from the last read, so the new root figure of 30 shows only after
        // refreshStorageStats.
        assertEquals(40, deviceInfo.getRootAvailableMb());
        deviceInfo.refreshStorageStats();
        assertEquals(30, deviceInfo.getRootAvailableMb());
        // /data at 10 of 1000 gives Critical; raising only /data to 100 of 1000 then gives Normal.
        assertEquals(DiskMemoryLevel.Critical, deviceInfo.getDiskMemoryLevel());
        ShadowStatFs.registerStats("/data", 256 * 1000, 0, 256 * 100);
        deviceInfo.refreshStorageStats();
        assertEquals(DiskMemoryLevel.Normal, deviceInfo.getDiskMemoryLevel());
    }

    @Test
    public void memoryAndLowRamDevice()
    {
        ActivityManager activityManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Shifting left by 20 multiplies by 1,048,576, so these are 4096 MiB total and 1536 MiB
        // free. The provider reports them back in MiB.
        memoryInfo.totalMem = 4096L << 20;
        memoryInfo.availMem = 1536L << 20;
        shadowOf(activityManager).setMemoryInfo(memoryInfo);
        shadowOf(activityManager).setMemoryClass(256);
        DeviceInfoProvider deviceInfo = start().getDeviceInfo();

        assertEquals(4096, deviceInfo.getTotalMemoryMb(app()));
        assertEquals(1536, deviceInfo.getAvailableMemoryMb(app()));
        assertEquals(256, deviceInfo.getMemoryClass(app()));
        app().sendStickyBroadcast(battery(100, 0));
        // The environment's platform memory carries the same MiB figures as Integers.
        Environment.Memory memory = JalvibexCore.getInstance().buildEnvironment(app()).platform.mem;
        assertEquals(Integer.valueOf(4096), memory.system_total);
        assertEquals(Integer.valueOf(1536), memory.system_free);

        assertFalse(DeviceInfoProvider.isLimitedVideoDevice());
        // Setting the low-RAM flag after start still changes the static check, so that answer is
        // not fixed at start.
        shadowOf(activityManager).setIsLowRamDevice(true);
        assertTrue(DeviceInfoProvider.isLimitedVideoDevice());
    }

    @Test
    public void cellularInfoFromTelephony()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected mobile one. At first the telephony shadow has only the
        // operator code "310260", and with that alone the status reads "no_sim".
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager telephonyManager = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setNetworkOperator("310260");
        DeviceInfoProvider deviceInfo = start().getDeviceInfo();
        assertEquals("no_sim", deviceInfo.getCellularNetworkInfo(app()).Status);

        // With country, data state and phone type set, "310260" splits into country code 310 (the
        // first three digits) and network code 260 (the rest).
        shadowOf(telephonyManager).setNetworkCountryIso("us");
        shadowOf(telephonyManager).setDataState(TelephonyManager.DATA_CONNECTED);
        shadowOf(telephonyManager).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        CellularNetworkInfo info = (CellularNetworkInfo) deviceInfo.getGeneralNetworkInfo(app());
        assertEquals("connected", info.Status);
        assertEquals("310", info.MobileCountryCode);
        assertEquals("260", info.MobileNetworkCode);
        assertEquals(PhoneType.Gsm, info.PhoneType);
        assertEquals(Boolean.FALSE, info.IsRoaming);
        assertEquals(NetworkStatus.Mobile, deviceInfo.getNetworkStatus(app()));
        assertEquals(1, deviceInfo.getCellularNetworkInfos(app()).size());

        // A three-digit operator code leaves nothing for the network code, which comes back null.
        shadowOf(telephonyManager).setNetworkOperator("310");
        assertNull(deviceInfo.getCellularNetworkInfo(app()).MobileNetworkCode);

        // A disconnected active network makes both the status and the general info's NetworkStatus
        // NotReachable.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(NetworkStatus.NotReachable, deviceInfo.getNetworkStatus(app()));
        assertEquals(NetworkStatus.NotReachable, deviceInfo.getGeneralNetworkInfo(app()).NetworkStatus);
    }

    @Test
    public void rootCheckReportsRootBeersResult() throws Exception
    {
        // The root check is expected to find this installed package name.
        PackageInfo rootManager = new PackageInfo();
        rootManager.packageName = "eu.chainfire.supersu";
        shadowOf(app().getPackageManager()).installPackage(rootManager);
        DeviceInfoProvider deviceInfo = start().getDeviceInfo();
        // Nothing is reported before detection has started.
        assertFalse(deviceInfo.isJailbroken());

        deviceInfo.startJailbreakDetection(app());
        // Detection runs off the test thread, so the result is polled every 50 ms for up to 100
        // tries, about 5 seconds.
        for (int i = 0; i < 100 && !deviceInfo.isJailbroken(); ++i)
        {
            Thread.sleep(50);
        }
        assertTrue(deviceInfo.isJailbroken());
    }

    @Test
    public void deviceIdentityAndGpu()
    {
        DeviceInfoProvider deviceInfo = start().getDeviceInfo();
        // The model is the platform's Build.MODEL. The test environment gives en_US as the only
        // locale and no work-profile answer, hence null.
        assertEquals(android.os.Build.MODEL, deviceInfo.getDeviceIdentity(app()).DeviceModel);
        assertEquals(Collections.singletonList("en_US"), DeviceInfoProvider.getSupportedLocales());
        assertNull(DeviceInfoProvider.isWorkProfile(app()));

        // Loading GPU info in this environment leaves getGpu null.
        deviceInfo.loadGpuInfo();
        assertNull(deviceInfo.getGpu());
    }
}
