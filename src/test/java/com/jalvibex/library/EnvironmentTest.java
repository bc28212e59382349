/*
 * Checks the environment report that JalvibexCore.buildEnvironment assembles from the app and the
 * device. The @Before method fills Robolectric's shadows with a package version, a sticky battery
 * broadcast, an active Wi-Fi connection, a carrier and two settings values. Each test then starts
 * a core through CoreTests and reads the report's platform, app, hardware, screen and sdk
 * sections. The screen figures come from the @Config qualifiers, so changing those qualifiers
 * changes the expected width, height, scale and density.
 */
package com.jalvibex.library;

import static com.jalvibex.library.CoreTests.app;
import static com.jalvibex.library.CoreTests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.network.WifiNetworkInfo;
import com.jalvibex.library.util.DeviceInfoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Map;

/**
 * The environment report, from the device as Robolectric's shadows describe it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class EnvironmentTest
{
    @Before
    public void describeTheDevice()
    {
        // Edits the package record that the shadowed package manager hands out, so the report's
        // app version and build read "1.2" and "5".
        PackageInfo packageInfo = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        packageInfo.versionName = "1.2";
        packageInfo.versionCode = 5;
        // Sent as sticky so that it is still there when the report reads it later. Level 200 of
        // scale 255 is expected to become 200 / 255 × 100 = 78.43, and the USB plug extra is
        // expected to read as Charging.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 200).putExtra(BatteryManager.EXTRA_SCALE, 255)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));

        // With the Wi-Fi permission granted, the test expects the report's network to be a
        // WifiNetworkInfo that carries the SSID, BSSID and link speed set below.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        ConnectivityManager connectivityManager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of TYPE_WIFI is what makes hardware.network come out as a
        // WifiNetworkInfo, which the cast in the test relies on.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // getSSID puts quotes around it, as a device does.
        shadowOf(wifiInfo).setSSID("Home");
        shadowOf(wifiInfo).setBSSID("00:11:22:33:44:55");
        // WifiInfo link speed is in Mbps, and the report is expected to give 72 × 1024 = 73728 in
        // LinkDownstreamBandwidthKbps.
        shadowOf(wifiInfo).setLinkSpeed(72);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        TelephonyManager telephonyManager = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setNetworkOperatorName("Carrier");
        shadowOf(telephonyManager).setNetworkOperator("310260");

        // These become hardware.android_id and hardware.name; the name is replaced when name
        // capture is turned off.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        Settings.Global.putString(app().getContentResolver(), "device_name", "Test phone");
    }

    @Test
    public void buildEnvironmentDescribesAppAndDevice()
    {
        // Options are passed to start as key and value pairs. CustomBuildUuid is expected to stay
        // out of sdk.options and be read back through getCustomBuildUuid, while VideoQuality
        // appears as 2.
        JalvibexCore core = start("CustomBuildUuid", "custom", "VideoQuality", 2);
        Environment environment = core.buildEnvironment(app());

        assertEquals("android", environment.platform.type);
        assertNotNull(environment.platform.supported_abis);
        // No memory figures: the system memory fields stay unset.
        assertNull(environment.platform.mem.system_total);
        assertEquals(app().getPackageName(), environment.app.package_id);
        assertEquals("1.2", environment.app.version);
        assertEquals("5", environment.app.build);
        assertNull(environment.app.debug);

        // 200 / 255 = 0.7843, reported as a percentage and compared within 0.01.
        assertEquals(78.43f, environment.hardware.battery, 0.01f);
        assertEquals(DeviceInfoProvider.ChargingState.Charging, environment.hardware.charging);
        WifiNetworkInfo network = (WifiNetworkInfo) environment.hardware.network;
        assertEquals("Home", network.Ssid);
        assertEquals("00:11:22:33:44:55", network.Bssid);
        assertEquals(Integer.valueOf(72 * 1024), network.LinkDownstreamBandwidthKbps);
        assertEquals("Carrier", environment.hardware.carrier.NetworkOperatorName);
        assertEquals("Test phone", environment.hardware.name);
        assertEquals("android-id", environment.hardware.android_id);
        assertEquals(ResourceStore.getInstance(app()).getDeviceId(), environment.hardware.device_id);

        // From w360dp-h800dp-xxhdpi: 360 by 800 dp, and xxhdpi gives scale 3 and 480 dpi.
        assertEquals(360f, environment.hardware.screen.width, 0f);
        assertEquals(800f, environment.hardware.screen.height, 0f);
        assertEquals(3f, environment.hardware.screen.scale, 0f);
        assertEquals(480, environment.hardware.screen.density_dpi);
        assertEquals("xxhdpi", environment.hardware.screen.density_dpi_name);

        Map<?, ?> options = (Map<?, ?>) environment.sdk.options;
        assertEquals(2, options.get("VideoQuality"));
        assertFalse(options.containsKey("CustomBuildUuid"));
        assertEquals("custom", core.getCustomBuildUuid());

        // Once launch options are set, a later report is expected to carry them as sdk.options
        // instead of the option map.
        LaunchOptions launchOptions = new LaunchOptions();
        core.setLaunchOptions(launchOptions);
        assertEquals(launchOptions, core.buildEnvironment(app()).sdk.options);
    }

    @Test
    public void namesAreRedactedWhenNotCaptured()
    {
        // The device is described the same way as in @Before, so only the capture option differs.
        // The SSID, BSSID, operator name and device name each read "<redacted>".
        Environment environment = start("CaptureDeviceAndNetworkNames", false).buildEnvironment(app());

        WifiNetworkInfo network = (WifiNetworkInfo) environment.hardware.network;
        assertEquals("<redacted>", network.Ssid);
        assertEquals("<redacted>", network.Bssid);
        assertEquals("<redacted>", environment.hardware.carrier.NetworkOperatorName);
        assertEquals("<redacted>", environment.hardware.name);
    }
}
