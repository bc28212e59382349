/*
 * Gathers device facts for the library: display and video frame geometry, battery, storage,
 * memory, app version, network, Bluetooth, device identifiers, GPU and root status. Most values
 * are read lazily and cached in instance fields on the first call, then reused until a reset or a
 * setter clears them. Display geometry flows through updateDisplayInfo, which turns screen pixels
 * into a dp-sized screen, picks a video frame size from the active preset table, and derives
 * scales and offsets that the getters return. The static preset tables and frame size lists are
 * shared by all instances and guarded by the lowPresetSizes monitor. Network info is built fresh
 * on each call from ConnectivityManager and TelephonyManager.
 */
package com.jalvibex.library.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.LocaleList;
import android.os.StatFs;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.LifecycleInfo;
import com.jalvibex.library.VideoOrientation;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.serverapi.data.network.PhoneType;
import com.jalvibex.library.serverapi.data.network.WifiNetworkInfo;
import com.scottyab.rootbeer.RootBeer;

import collections.Lists;
import json.Json;
import stream.StreamType;
import common.CacheSettings;
import common.FrameSize;
import common.Guard;
import common.Logger;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Callers get display values through getters that call ensureDisplayInfo first, so the first
 * getter call fills the cache.
 */
public class DeviceInfoProvider {

    /**
     * Square video frame sides in pixels for Low quality. Each table is ordered ascending, because
     * the scans in computeVideoFrameSize and findPreviewPreset stop at the first side not smaller
     * than the screen.
     */
    private static final int[] lowPresetSizes = new int[] { 480, 640};
    private static final int[] mediumPresetSizes = new int[] { 480, 640, 720, 960};
    private static final int[] highPresetSizes = new int[] { 480, 640, 720, 960, 1280 };
    /**
     * The table currently in use. It is reassigned only inside setVideoQuality under the
     * lowPresetSizes lock, and every read that matters takes the same lock.
     */
    private static int[] activePresetSizes = lowPresetSizes;

    /**
     * Candidate square preview sides. findPreviewPreset picks the one nearest to a scaled frame
     * side.
     */
    private static final int[] previewPresetSizes = new int[] { 128, 240, 320, 480, 640 };

    /**
     * Charging states, each paired with the integer that getValue reports.
     */
    public enum ChargingState {
        Unplugged(1),
        Charging(2),
        Full(3);

        private final int value;

        ChargingState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Bluetooth adapter states, each paired with the integer state code that
     * BluetoothAdapter.getState reports and a lowercase label that toString returns.
     */
    public enum BluetoothState {
        Connecting("connecting", 1),
        Connected("connected", 2),
        Disconnecting("disconnecting", 3),
        Disconnected("disconnected", 0),
        Off("off", 10),
        On("on", 12),
        TurningOn("turning_on", 11),
        TurningOff("turning_off", 13),
        Unknown("unknown", -1);

        private final String label;
        private final int code;

        /**
         * Scans every constant for a matching code. For example, 12 gives On. A code that no
         * constant carries gives null, not Unknown.
         */
        public static BluetoothState fromCode(int code) {
            for (int i = 0; i < BluetoothState.values().length; ++i) {
                if (BluetoothState.values()[i].getCode() == code) return BluetoothState.values()[i];
            }
            return null;
        }

        BluetoothState(String label, int code) {
            this.label = label;
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public String toString() {
            return this.label;
        }
    }

    /**
     * Square FrameSize objects mirroring activePresetSizes and previewPresetSizes.
     * rebuildFrameSizes refills them under the lowPresetSizes lock whenever the active table
     * changes.
     */
    private static final List<FrameSize> videoFrameSizes = new ArrayList<FrameSize>();
    private static final List<FrameSize> previewFrameSizes = new ArrayList<FrameSize>();

    /**
     * Rebuilds both lists from the current tables. It takes the same lock that setVideoQuality
     * holds when it calls this method, and Java monitors are reentrant, so the nested locking does
     * not block.
     */
    private static void rebuildFrameSizes() {
        synchronized (lowPresetSizes) {
            videoFrameSizes.clear();
            for (int value : activePresetSizes) {
                videoFrameSizes.add(new FrameSize(value, value));
            }
            previewFrameSizes.clear();
            for (int value : previewPresetSizes) {
                previewFrameSizes.add(new FrameSize(value, value));
            }
        }
    }

    static {
        // Fills the lists once at class load, so they are never empty before setVideoQuality runs.
        rebuildFrameSizes();
    }

    private static final String logTag = DeviceInfoProvider.class.getSimpleName();

    /**
     * A single DisplayMetrics instance that getCachedDisplayMetrics overwrites in place. Callers
     * receive this shared object, not a copy.
     */
    private final DisplayMetrics realMetrics = new DisplayMetrics();

    /**
     * The latest battery broadcast. It is seeded by registerReceiver and replaced by the receiver
     * on each change, which is why it is volatile.
     */
    private volatile Intent batteryIntent;
    /**
     * Lazily created by refreshStatFs. A field stays null if its StatFs could not be built, and
     * the size helpers then report 0.
     */
    private volatile StatFs rootStats;
    private volatile StatFs externalStats;
    private volatile StatFs dataStats;

    /**
     * videoOffset, videoScale and maxDimension are outputs of updateDisplayInfo, valid only after
     * ensureDisplayInfo has run.
     */
    private int videoOffset;
    private float videoScale;
    private volatile int maxDimension;

    /**
     * Screen size in dp, already swapped for rotation. A null value marks the display cache as
     * stale, and setPresetFrameSize and resetDisplayCache clear it to force a recompute.
     */
    private PointF displaySize;
    private FrameSize videoSize;
    private Float density;
    private PackageInfo packageInfo;
    private ActivityManager activityManager;
    private ActivityManager.MemoryInfo memoryInfo;
    /**
     * Cached answer to hasBluetoothPermissionDeclared. Null means the check has not run yet.
     */
    private Boolean bluetoothPermission;
    private Display display;

    /**
     * previewSize and previewOffset are written by updateDisplayInfo together with videoSize.
     * getFrameSize and getOffset choose between the two pairs by stream type.
     */
    private volatile FrameSize previewSize;
    private volatile int previewOffset;

    /**
     * Null until the first permission check, then the cached result of that check.
     */
    private volatile Boolean wifiPermission;
    /**
     * The last raw Surface rotation constant read from the display, and when it was read.
     * getRotationDegrees reuses it for up to 100 ms.
     */
    private volatile int rotation;
    private volatile long lastRotationTime;

    /**
     * Written by the detection thread and read by isJailbroken. jailbroken is meaningful only once
     * jailbreakChecked is true.
     */
    private volatile boolean jailbroken;
    private volatile boolean jailbreakChecked;

    /**
     * Set by loadGpuInfo. gpu stays null if the lookup failed, and getGpu returns null until
     * gpuChecked is true.
     */
    private volatile boolean gpuChecked;
    private volatile Environment.Gpu gpu;

    /**
     * Cache for getWindowMetrics, keyed by lastWindowRotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private WindowMetrics windowMetrics;

    /**
     * Reads the maximum window bounds from the core's display context rather than from the
     * caller's context.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private WindowMetrics getMaxWindowMetrics() {
        WindowManager windowManager = (WindowManager)JalvibexCore.getInstance().getDisplayContext()
                .getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getMaximumWindowMetrics();
    }

    /**
     * The rotation in degrees at the last refresh of realMetrics and of windowMetrics. Null forces
     * a refresh.
     */
    private Integer lastRotation;
    private Integer lastWindowRotation;

    /**
     * A caller-forced video frame size. When set with both sides non-zero, computeVideoFrameSize
     * returns it unchanged.
     */
    private volatile FrameSize presetFrameSize;

    /**
     * Recomputes display info only when displaySize is null. Every display getter calls this
     * first.
     */
    private void ensureDisplayInfo(Context context) {
        updateDisplayInfo(context, false);
    }

    /**
     * Computes all display-derived values in one pass so the sizes, scales and offsets stay
     * consistent. Example: a 1080x1920 screen with density 3.0 and Low quality becomes 360x640 dp,
     * video 640x640, videoScale 3, videoOffset 140, preview 640x640 and previewOffset 140.
     */
    private void updateDisplayInfo(Context context, boolean ignoreCache) {
        // With ignoreCache false and a cached displaySize, nothing is recomputed and the stale
        // values remain in use.
        if (displaySize == null || ignoreCache) {
            Display display = getDefaultDisplay(context);
            VideoOrientation frameOrientation = JalvibexCore.getInstance().getVideoRecorder().getFrameOrientation();
            density = context.getResources().getDisplayMetrics().density;

            int maxDimensionValue;
            int minDimensionValue;
            // Above API S, the maximum window bounds supply the pixel size. On older versions, the
            // real display metrics do. Either way the longer side becomes maxDimensionValue and
            // the shorter side minDimensionValue.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                WindowMetrics windowMetrics = getMaxWindowMetrics();
                int maxWidth = Math.abs(windowMetrics.getBounds().width());
                int maxHeight = Math.abs(windowMetrics.getBounds().height());
                this.displaySize = computeScreenSize(context, maxWidth, maxHeight, display.getRotation());
                maxDimensionValue = Math.max(maxWidth, maxHeight);
                minDimensionValue = Math.min(maxWidth, maxHeight);
            } else {
                DisplayMetrics displayMetrics = getRealDisplayMetrics(display);
                this.displaySize = computeScreenSize(context, displayMetrics.widthPixels, displayMetrics.heightPixels, display.getRotation());
                maxDimensionValue = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
                minDimensionValue = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            }

            // The dp screen size, rounded to whole numbers, is the input for picking the video
            // frame size.
            this.videoSize = computeVideoFrameSize(new FrameSize(Math.round(this.displaySize.x), Math.round(this.displaySize.y)), frameOrientation);
            this.maxDimension = maxDimensionValue;
            // Screen pixels per video pixel along the long side. Example: 1920 / 640 = 3.0.
            this.videoScale = (float) maxDimensionValue / (float) Math.max(this.videoSize.getWidth(), this.videoSize.getHeight());
            // Centers the scaled short screen side inside the video frame's short side. Example:
            // (640 - round(1080 / 3)) / 2 = (640 - 360) / 2 = 140. For a non-square frame the
            // result can be zero or negative.
            this.videoOffset = (Math.min(this.videoSize.getWidth(), this.videoSize.getHeight()) - Math.round((float) minDimensionValue / this.videoScale)) / 2;

            // Low-density large screens, below 1.5 and at least 800 px, halve the long side;
            // others divide it by density. maxDimensionValue / 2 is integer division, so 1281
            // gives 640. Example: 1920 px at density 3.0 gives 640.
            int previewSize = maxDimensionValue >= 800 && this.density < 1.5f ? Math.round(maxDimensionValue / 2) : Math.round(maxDimensionValue / this.density);
            // The preview side is capped at 850, and the scale is measured against the capped
            // side. Example: 2550 px at density 2.0 gives 1275, capped to 850, so the scale is
            // 3.0.
            float previewScale = (float) maxDimensionValue / Math.min(850, previewSize);
            this.previewSize = new FrameSize(Math.min(850, previewSize), Math.min(850, previewSize));
            int previewHeight = Math.round((float) minDimensionValue / previewScale);
            // Centers the scaled short side in the square preview. Example: with a scale of 3.0
            // and 1080 px, the height is 360 and the offset is (640 - 360) / 2 = 140.
            this.previewOffset = (Math.max(this.previewSize.getWidth(), this.previewSize.getHeight()) - previewHeight) / 2;
        }
    }

    /**
     * Returns a new DisplayMetrics filled with the physical size, including system bars, rather
     * than the app window size.
     */
    private DisplayMetrics getRealDisplayMetrics(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Converts pixels to dp using the rounded scale from getDisplayScale, not the raw density. It
     * swaps width and height at 90 and 270 degrees. Example: 1080x1920 at scale 3 gives 360x640,
     * or 640x360 when rotated 90.
     */
    private PointF computeScreenSize(Context context, int width, int height, int rotation) {
        float scale = getDisplayScale(context);
        float widthInDp = (float) width / scale;
        float heightInDp = (float) height / scale;

        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            return new PointF(heightInDp, widthInDp);
        }

        return new PointF(widthInDp, heightInDp);
    }

    /**
     * Chooses the video frame size in this order: a valid preset, then a preview preset when the
     * recorder's scale factor is below 1, then the smallest active preset side that covers the
     * long dp side.
     */
    private FrameSize computeVideoFrameSize(FrameSize currentFrameSize, VideoOrientation frameOrientation) {

        if (this.presetFrameSize != null && this.presetFrameSize.getWidth() != 0 && this.presetFrameSize.getHeight() != 0) {

            Logger.log(logTag, "Use preset frame size: " + this.presetFrameSize, true);

            return this.presetFrameSize;
        }

        // The recorder's scale factor decides the path. Below 1.0, a preview-sized frame is chosen
        // from previewFrameSizes instead of a full preset.
        float previewScale = JalvibexCore.getInstance().getVideoRecorder().getScaleFactor();

        FrameSize previewPreset;
        synchronized (lowPresetSizes) {
            previewPreset = previewScale < 1.0f ? findPreviewPreset(currentFrameSize, previewScale) : null;
        }

        if (previewPreset != null) {
            return previewPreset;
        }

        synchronized (lowPresetSizes) {

            // A FrameSize taken from videoFrameSizes by Lists.pickOne. The scan stops early at a
            // preset whose side equals its width, even when the screen is larger.
            FrameSize vfs = Lists.pickOne(videoFrameSizes);

            int videoFrameSize = Math.max(currentFrameSize.getWidth(), currentFrameSize.getHeight());
            // Defaults to the largest side, so a long side beyond every preset uses the top entry.
            // Example: Low quality with a long side of 800 dp gives 640.
            int frameSize = activePresetSizes[activePresetSizes.length - 1];
            for (int i = 0; i < activePresetSizes.length; ++i) {
                if (videoFrameSize <= activePresetSizes[i] || vfs != null && vfs.getWidth() == activePresetSizes[i])
                {
                    frameSize = activePresetSizes[i];
                    break;
                }
            }

            // A fixed orientation gives a rectangle through buildFrameSize. Mixed orientation
            // keeps a square.
            if (frameOrientation != VideoOrientation.Mixed) {
                return buildFrameSize(currentFrameSize, frameOrientation, frameSize, videoFrameSize);
            }

            // Under video mode V2 on API M devices matched by isSamsung, the square falls back to
            // the smallest preset side.
            if (needsSamsungWorkaround()) {
                frameSize = activePresetSizes[0];
            }

            return new FrameSize(frameSize, frameSize);
        }
    }

    /**
     * Finds the covering preset side, scales it by previewScale, and returns the preview size
     * nearest to the result. Example: side 640 and scale 0.5 give 320, which matches 320 exactly.
     * It returns null only when the preview list is empty.
     */
    private FrameSize findPreviewPreset(FrameSize currentFrameSize, float previewScale) {

        int videoFrameSize = Math.max(currentFrameSize.getWidth(), currentFrameSize.getHeight());
        int frameSize = activePresetSizes[activePresetSizes.length - 1];
        for (int i = 0; i < activePresetSizes.length; ++i) {
            if (videoFrameSize <= activePresetSizes[i])
            {
                frameSize = activePresetSizes[i];
                break;
            }
        }

        int previewSize = Math.round(frameSize * previewScale);

        // Works on a copy of the list so the scan does not iterate the shared list directly.
        List<FrameSize> frameSizes = Lists.copyList(previewFrameSizes);
        if (frameSizes.size() == 0) {
            return null;
        }

        // Pick the preview size closest to the scaled frame size.
        FrameSize bestFrameSize = null;
        int bestDiff = 0;
        for (int i = 0; i < frameSizes.size(); ++i) {
            int diff = Math.abs(frameSizes.get(i).getWidth() - previewSize);
            // Strict comparison keeps the earlier, smaller entry on a tie. Example: a target of
            // 560 is 80 away from both 480 and 640, so 480 wins.
            if (bestFrameSize == null || bestDiff > diff) {
                bestFrameSize = frameSizes.get(i);
                bestDiff = diff;
            }
        }

        return bestFrameSize;
    }

    /**
     * Keeps frameSize on the long side and scales the short side by the screen's aspect ratio,
     * rounding it up to a multiple of 16. Example: a 360x640 dp screen with frameSize 640 gives
     * 360, padded to 368, so Portrait returns 368x640.
     */
    private FrameSize buildFrameSize(FrameSize currentFrameSize, VideoOrientation frameOrientation, int frameSize, int videoFrameSize) {
        float scale = (float)Math.min(currentFrameSize.getWidth(), currentFrameSize.getHeight()) / videoFrameSize;

        int neighborSide = Math.round((float) frameSize * scale);

        // This branch always runs here, because computeVideoFrameSize calls this method only for
        // non-Mixed orientations.
        if (frameOrientation != VideoOrientation.Mixed) {
            // size of the side should be equal to n * ( 16 ).
            int remainder = neighborSide % 16;
            if (remainder != 0) {
                neighborSide = neighborSide + 16 - remainder;
            }
        }

        // Portrait puts the long side in the height and Landscape puts it in the width. Any other
        // orientation returns null.
        switch (frameOrientation) {
            case Portrait:
                return new FrameSize(neighborSide, frameSize);
            case Landscape:
                return new FrameSize(frameSize, neighborSide);
            default:
                return null;
        }
    }

    /**
     * True only for video mode V2 on API M when isSamsung matches. computeVideoFrameSize then uses
     * the smallest preset side.
     */
    private static boolean needsSamsungWorkaround() {
        if (JalvibexCore.getInstance().getVideoMode() != InternalVideoMode.V2)
            return false;

        return isSamsung() && Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    /**
     * A low-RAM device counts as limited for video.
     */
    public static boolean isLimitedVideoDevice() {
        ActivityManager activityManager = (ActivityManager) JalvibexCore.getInstance().getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.isLowRamDevice();
    }

    public static boolean isSamsung() {
        // equalsIgnoreCase on a constant string also handles a null Build.MANUFACTURER.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Registers once for battery broadcasts unless Guard blocks the context.
     * ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the current battery state at
     * once. The battery getters can therefore read a value before any broadcast arrives.
     */
    private void registerBatteryReceiver(Context context) {
        if (this.batteryIntent == null && !Guard.isBlocked(context)) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            this.batteryIntent = context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each later battery broadcast replaces the cached intent and records the new
                    // percentage as a "battery" trace event.
                    if (intent != null) {
                        DeviceInfoProvider.this.batteryIntent = intent;
                        TraceEvent event = new TraceEvent();
                        event.value = getBatteryLevel(context);
                        JalvibexCore.getInstance().getTraceLogger().addEvent("battery", event);
                    }
                }
            }, intentFilter);
        }
    }

    /**
     * The first check is cached for the lifetime of the instance, so a permission granted later is
     * not seen.
     */
    private boolean hasWifiStatePermission(Context context) {
        if (this.wifiPermission == null)
        {
            this.wifiPermission = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
        }
        return this.wifiPermission;

    }

    /**
     * Returns 0 when the external StatFs could not be created or was skipped because Guard blocked
     * the application.
     */
    private long getExternalAvailableBytes() {
        refreshStatFs();
        return getAvailableBlocks(externalStats) * getBlockSize(externalStats);
    }

    /**
     * Returns -1, not 0, when /data has no StatFs. getDiskMemoryLevel uses this to tell a missing
     * StatFs from an empty disk.
     */
    private long getDataAvailableBytes() {
        refreshStatFs();
        if (dataStats != null) {
            return getAvailableBlocks(dataStats) * getBlockSize(dataStats);
        }

        return -1;
    }

    /**
     * These three helpers return 0 for a null StatFs, so any product that uses one of them comes
     * out as 0.
     */
    private long getBlockCount(@Nullable StatFs stat) {
        if (stat != null) {
            return stat.getBlockCountLong();
        }

        return 0;
    }

    private long getBlockSize(@Nullable StatFs stat) {
        if (stat != null) {
            return stat.getBlockSizeLong();
        }

        return 0;
    }

    private long getAvailableBlocks(@Nullable StatFs stat) {
        if (stat != null) {
            return stat.getAvailableBlocksLong();
        }

        return 0;
    }

    /**
     * Integer division truncates toward zero. Example: 1,572,864 bytes is 1.5 MiB and gives 1.
     * Values above about 2 PiB would overflow the int cast.
     */
    private int bytesToMegabytes(long value) {
        int megabyte = 1024 * 1024;
        return (int)(value / megabyte);
    }

    /**
     * A constructor failure, such as a missing path, is logged and gives null instead of
     * propagating.
     */
    private @Nullable StatFs createStatFs(String path) {
        StatFs stats = null;
        try {
            stats = new StatFs(path);
        } catch (Exception exc) {
            Logger.log(logTag, "Failed to create StatFs for path: " + path, exc);
        }

        return stats;
    }

    /**
     * Creates each missing StatFs once. External storage is skipped while Guard blocks the
     * application, and a later unblocked call can still create it. Existing objects are not
     * re-read here; refreshStorageStats does that.
     */
    private void refreshStatFs() {
        if (rootStats == null) {
            rootStats = createStatFs(android.os.Environment.getRootDirectory().getAbsolutePath());
        }

        if (!Guard.isBlocked(JalvibexCore.getInstance().getApplication()) && externalStats == null) {
            externalStats = createStatFs(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        if (dataStats == null) {
            dataStats = createStatFs("/data");
        }
    }

    /**
     * Creates the ActivityManager and one reusable MemoryInfo on demand. Each memory getter
     * refills that same MemoryInfo.
     */
    private void initActivityManager(Context context) {
        if (this.activityManager == null) {
            this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        if (this.memoryInfo == null) {
            this.memoryInfo = new ActivityManager.MemoryInfo();
        }
    }

    /**
     * Looks up this application's own package info once. On NameNotFoundException it logs, leaves
     * packageInfo null, and retries on the next call.
     */
    private void initPackageInfo(Context context) {
        try {
            if (this.packageInfo == null) {

                this.packageInfo = context.getPackageManager().getPackageInfo(
                        context.getApplicationContext().getPackageName(), 0);
            }
        } catch (PackageManager.NameNotFoundException exc) {
            Logger.log(logTag, "Failed to initialize mPackageInfo.", exc);
        }
    }

    /**
     * Maps densityDpi to its resource qualifier name, for example 480 gives xxhdpi. A value that
     * matches no listed constant gives an empty string.
     */
    public static String getDensityBucket(DisplayMetrics dm) {

        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_140:
                return "140dpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_180:
                return "180dpi";
            case DisplayMetrics.DENSITY_200:
                return "200dpi";
            case DisplayMetrics.DENSITY_TV:
                return "tvdpi";
            case DisplayMetrics.DENSITY_220:
                return "220dpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_260:
                return "260dpi";
            case DisplayMetrics.DENSITY_280:
                return "280dpi";
            case DisplayMetrics.DENSITY_300:
                return "300dpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_340:
                return "340dpi";
            case DisplayMetrics.DENSITY_360:
                return "360dpi";
            case DisplayMetrics.DENSITY_400:
                return "400dpi";
            case DisplayMetrics.DENSITY_420:
                return "420dpi";
            case DisplayMetrics.DENSITY_440:
                return "440dpi";
            case DisplayMetrics.DENSITY_450:
                return "450dpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_560:
                return "560dpi";
            case DisplayMetrics.DENSITY_600:
                return "600dpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";

            default:
                return "";
        }
    }

    /**
     * Builds cellular info in three stages. The status is forced to Mobile unless the given status
     * is already mobile, and the state starts as "no_internet". General fields are filled only
     * when requested and the network is mobile. TelephonyManager then sets "connected" or
     * "no_sim". This method returns a non-null result on every path.
     */
    private static CellularNetworkInfo buildCellularInfo(
            Context context,
            ConnectivityManager connectivityManager,
            NetworkInfo activeNetwork,
            NetworkStatus networkStatus,
            boolean fillGeneralInfo
            )
    {
        NetworkStatus status = (networkStatus == null || !networkStatus.isMobile())
                ? NetworkStatus.Mobile
                : networkStatus;

        CellularNetworkInfo info = new CellularNetworkInfo(status, "no_internet");

        // General info and roaming come from activeNetwork. This guard makes sure the active
        // network exists and is mobile before they are read.
        if (fillGeneralInfo && networkStatus != null && networkStatus.isMobile()) {
            fillGeneralInfo(connectivityManager, activeNetwork, null, info);
            info.IsRoaming = activeNetwork.isRoaming();
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            info.Status = "no_sim";

            return info;
        }

        if (!fillTelephonyInfo(telephonyManager, info)) {
            info.Status = "no_sim";
        }

        return info;
    }

    /**
     * Returns false when operator name, network country and SIM country are all empty, which
     * callers treat as no SIM. Otherwise it also fills the status, codes and phone type.
     */
    private static boolean fillTelephonyInfo(
            TelephonyManager telephonyManager,
            CellularNetworkInfo result
            )
    {
        String networkOperatorName = telephonyManager.getNetworkOperatorName();
        String networkCountryIso = telephonyManager.getNetworkCountryIso();
        String simCountryIso = telephonyManager.getSimCountryIso();

        result.NetworkOperatorName = StringUtils.emptyToNull(networkOperatorName);
        result.NetworkCountryCode = StringUtils.emptyToNull(networkCountryIso);
        result.SimCountryCode = StringUtils.emptyToNull(simCountryIso);

        if (result.NetworkOperatorName == null &&
                result.NetworkCountryCode == null &&
                result.SimCountryCode == null) {
            return false;
        }

        int dataState = telephonyManager.getDataState();

        // Only DATA_CONNECTED changes the status. Other data states keep the "no_internet" set
        // earlier.
        if (dataState == TelephonyManager.DATA_CONNECTED) {
            result.Status = "connected";
        }

        String networkOperator = telephonyManager.getNetworkOperator();
        fillMobileCodes(networkOperator, result);

        result.PhoneType = PhoneType.get(telephonyManager.getPhoneType());

        return true;
    }

    /**
     * Splits the operator numeric string after three characters. Example: "12345" gives "123" and
     * "45". A three-character string sets only the country code, and anything shorter sets
     * nothing.
     */
    private static void fillMobileCodes(String networkOperator, CellularNetworkInfo result) {
        if (StringUtils.isNullOrEmpty(networkOperator) || networkOperator.length() < 3) {
            return;
        }

        result.MobileCountryCode = networkOperator.substring(0, 3);
        if (networkOperator.length() < 4) {
            return;
        }

        result.MobileNetworkCode = networkOperator.substring(3);
    }

    /**
     * Copies the subtype and detailed state from the active network, then fills bandwidth.
     * wifiInfo is non-null only from the Wi-Fi branch that had permission.
     */
    private static void fillGeneralInfo(
            ConnectivityManager connectivityManager,
            NetworkInfo activeNetwork,
            WifiInfo wifiInfo,
            GeneralNetworkInfo result)
    {
        String subtype = activeNetwork.getSubtypeName();
        result.Subtype = StringUtils.emptyToNull(subtype);

        NetworkInfo.DetailedState detailedState = activeNetwork.getDetailedState();
        if (detailedState != null) {
            result.DetailedState = detailedState.toString();
        }

        fillBandwidth(connectivityManager, wifiInfo, result);
    }

    /**
     * Without wifiInfo, on API M and above, bandwidth comes from the active network's
     * capabilities. With wifiInfo, the link speed in Mbps times 1024 is used for both directions,
     * for example 72 gives 73728. With wifiInfo present, the first branch is skipped, so the
     * capabilities are never consulted.
     */
    private static void fillBandwidth(
            ConnectivityManager connectivityManager,
            WifiInfo wifiInfo,
            GeneralNetworkInfo result)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && wifiInfo == null) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities networkCapabilities =
                        connectivityManager.getNetworkCapabilities(activeNetwork);

                if (networkCapabilities != null) {
                    result.LinkUpstreamBandwidthKbps = networkCapabilities.getLinkUpstreamBandwidthKbps();
                    result.LinkDownstreamBandwidthKbps = networkCapabilities.getLinkDownstreamBandwidthKbps();
                }
            }
        }

        if (result.LinkDownstreamBandwidthKbps == null && wifiInfo != null) {
            result.LinkUpstreamBandwidthKbps = wifiInfo.getLinkSpeed() * 1024;
            result.LinkDownstreamBandwidthKbps = wifiInfo.getLinkSpeed() * 1024;
        }
    }

    /**
     * Opens MediaDrm for the scheme UUID in widevine, reads the device unique ID, releases the
     * object, and returns the SHA-256 of the ID as hex. Any failure along the way gives null.
     */
    public static String getDrmDeviceId() {
        try {
            UUID widevine = new UUID(-1301668207276963122L, -6645017420763422227L);
            MediaDrm mediaDrm = new MediaDrm(widevine);
            byte[] id = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            // close() is available from API P. Earlier versions use release().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mediaDrm.close();
            } else {
                mediaDrm.release();
            }
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(id);
            return StringUtils.encodeHex(messageDigest.digest());
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Returns null when the read permission is missing on API M and above, or when the content
     * provider gives no cursor, no row, or fewer than two columns.
     */
    public static String getGsfAndroidId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            context.checkSelfPermission("com.google.android.providers.gsf.permission.READ_GSERVICES") != PackageManager.PERMISSION_GRANTED
        ) {
            return null;
        }
        String gsfID = null;
        try {
            final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
            final String ID_KEY = "android_id";
            final String[] params = {ID_KEY};
            final Cursor c = context.getContentResolver().query(URI, null, null, params, null);
            if (c == null) {
                return null;
            } else if (!c.moveToFirst()) {
                c.close();
                return null;
            } else if (c.getColumnCount() < 2) {
                c.close();
                return null;
            } else {
                // Column 1 holds a decimal value that is re-encoded as hex: "12345" gives "3039".
                // The cursor is closed first; a parse failure is swallowed and null is returned.
                String gsfValue = c.getString(1);
                c.close();
                gsfID = Long.toHexString(Long.parseLong(gsfValue));
            }
        } catch (Exception ignored) {
        }

        return gsfID;
    }

    /**
     * Reads the per-device, per-app identifier from Settings.Secure. It can be null.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Lists the user's locale preferences in order, as Locale.toString values such as en_US.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static ArrayList<String> getSupportedLocales() {
        LocaleList localeList = LocaleList.getDefault();
        ArrayList<String> supportedLocales = new ArrayList<>();

        for (int i = 0; i < localeList.size(); ++i) {
            supportedLocales.add(localeList.get(i).toString());
        }

        return supportedLocales;
    }

    /**
     * Arrays.asList gives a fixed-size view backed by Build.SUPPORTED_ABIS, so adding to the list
     * throws.
     */
    public static List<String> getSupportedAbis() {
        String[] result = Build.SUPPORTED_ABIS;
        return result != null ? Arrays.asList(result) : null;
    }

    /**
     * Returns TRUE when the user restriction is present and null otherwise. It never returns
     * FALSE.
     */
    public static Boolean isWorkProfile(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (userManager != null &&
            userManager.hasUserRestriction("WORK_PROFILE_RESTRICTION")) {
            return true;
        }
        return null;
    }

    /**
     * Returns null when Bluetooth access is not allowed. On API M and above this is decided by the
     * runtime permission, and below M by whether the manifest declares BLUETOOTH.
     */
    private BluetoothAdapter getBluetoothAdapter(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !hasBluetoothPermissionDeclared(context)) {
            return null;
        }

        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The cache is set to false before the lookup, so a failed lookup leaves false cached and is
     * not retried.
     */
    private Boolean hasBluetoothPermissionDeclared(Context context) {
        if (bluetoothPermission == null) {
            bluetoothPermission = false;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                String[] permissionArray = packageInfo.requestedPermissions;
                if (permissionArray != null) {
                    for (String permission : permissionArray) {
                        if (permission.equals("android.permission.BLUETOOTH")) {
                            bluetoothPermission = true;
                            break;
                        }
                    }
                }
            }
            catch (Exception e) {
                return bluetoothPermission;
            }
        }

        return bluetoothPermission;
    }

    /**
     * Caches the default display on first use. Later calls ignore the context they are given.
     */
    private Display getDefaultDisplay(Context context) {
        if (this.display == null) {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            this.display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        }

        return this.display;
    }

    /**
     * Heuristic build-property test. A single matching brand, device, fingerprint, hardware,
     * model, manufacturer or product substring marks the device as an emulator. The bare "sdk"
     * product check already covers every product name containing "sdk".
     */
    private boolean isEmulator() {
        return (android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic"))
                || android.os.Build.FINGERPRINT.startsWith("generic")
                || android.os.Build.FINGERPRINT.startsWith("unknown")
                || android.os.Build.HARDWARE.contains("goldfish")
                || android.os.Build.HARDWARE.contains("ranchu")
                || android.os.Build.MODEL.contains("google_sdk")
                || android.os.Build.MODEL.contains("Emulator")
                || android.os.Build.MODEL.contains("Android SDK built for x86")
                || android.os.Build.MANUFACTURER.contains("Genymotion")
                || android.os.Build.PRODUCT.contains("sdk_google")
                || android.os.Build.PRODUCT.contains("google_sdk")
                || android.os.Build.PRODUCT.contains("sdk")
                || android.os.Build.PRODUCT.contains("sdk_x86")
                || android.os.Build.PRODUCT.contains("sdk_gphone64_arm64")
                || android.os.Build.PRODUCT.contains("vbox86p")
                || android.os.Build.PRODUCT.contains("emulator")
                || android.os.Build.PRODUCT.contains("simulator");
    }

    /**
     * Runs RootBeer checks and stops at the first positive. On emulators it skips the su binary,
     * dangerous props and test-key checks, which the non-emulator path also runs.
     */
    private boolean isRooted(Context context) {
        RootBeer rootBeer = new RootBeer(context);

        if(isEmulator()) {
            return rootBeer.detectRootManagementApps() ||
                    rootBeer.detectPotentiallyDangerousApps() ||
                    rootBeer.checkForRWPaths() ||
                    rootBeer.checkSuExists() ||
                    rootBeer.checkForMagiskBinary();
        }
        else {
            return rootBeer.detectRootManagementApps() ||
                    rootBeer.detectPotentiallyDangerousApps() ||
                    rootBeer.checkForBinary("su") ||
                    rootBeer.checkForDangerousProps() ||
                    rootBeer.checkForRWPaths() ||
                    rootBeer.detectTestKeys() ||
                    rootBeer.checkSuExists() ||
                    rootBeer.checkForMagiskBinary();
        }
    }

    /**
     * Clearing displaySize makes the next ensureDisplayInfo recompute everything with this preset.
     * A preset with a zero side is ignored there.
     */
    public void setPresetFrameSize(FrameSize presetFrameSize) {
        this.presetFrameSize = presetFrameSize;
        this.displaySize = null;
    }

    /**
     * Switches the preset table by quality, with anything other than Medium or High mapping to
     * Low. Only when the table actually changes does it rebuild the frame lists and recompute
     * display info with the cache bypassed, so repeating the same quality costs nothing.
     */
    public void setVideoQuality(Context context, VideoQuality videoQuality) {
        synchronized (lowPresetSizes) {
            int[] presetSize = lowPresetSizes;

            switch (videoQuality) {
                case Medium:
                    presetSize = mediumPresetSizes;
                    break;
                case High:
                    presetSize = highPresetSizes;
                    break;
                default:
                    presetSize = lowPresetSizes;
                    break;
            }

            if (presetSize != activePresetSizes) {
                activePresetSizes = presetSize;
                rebuildFrameSizes();

                updateDisplayInfo(context, true);
            }
        }
    }

    /**
     * Looks up the GPU once through reflection on a class that may be absent. gpuChecked is set
     * after any outcome, so a failure is never retried.
     */
    public void loadGpuInfo() {
        if (this.gpuChecked) {
            return;
        }

        try {
            Class<?> videoFrameProducerClass = Class.forName("com.jalvibex.opengl.VideoFrameProducer");

            Method getGpuInfoMethod = videoFrameProducerClass.getMethod("getGpuInfo");
            // getGpuInfo is invoked with the Class object as the receiver, which Method.invoke
            // ignores for a static method. The returned JSON string is parsed into
            // Environment.Gpu.
            String nativeGpuInfo = (String)getGpuInfoMethod.invoke(videoFrameProducerClass);
            this.gpu = Json.parse(nativeGpuInfo, Environment.Gpu.FROM_JSON_CREATOR);
        }
        catch (Exception e) {
            // A missing class or method is treated as normal and not logged. Other errors, such as
            // a parse failure, are logged.
            if (e instanceof ClassNotFoundException || e instanceof NoSuchMethodException) {
            }
            else {
                Logger.log(logTag, "Failed to get GPU info.", e);
            }
        }

        this.gpuChecked = true;
    }

    public Environment.Gpu getGpu() {
        if (!this.gpuChecked) {
            return null;
        }

        return this.gpu;
    }

    /**
     * Refills the shared realMetrics from the default display when the cache is off or the
     * rotation has changed.
     */
    public DisplayMetrics getCachedDisplayMetrics(Context context) {
        int rotation = getRotationDegrees(context);
        // The metrics are refreshed only when the rotation differs from lastRotation.
        // getWindowMetrics keeps its own marker, lastWindowRotation.
        if (CacheSettings.isMetricsCacheEnabled()
                && lastRotation != null
                && lastRotation.intValue() == rotation) {
            return realMetrics;
        }

        Display display = getDefaultDisplay(context);
        display.getRealMetrics(realMetrics);
        lastRotation = rotation;

        return realMetrics;
    }

    /**
     * Like getCachedDisplayMetrics, but for the maximum window metrics.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public WindowMetrics getWindowMetrics(Context context) {
        int rotation = getRotationDegrees(context);
        if (CacheSettings.isMetricsCacheEnabled()
                && lastWindowRotation != null
                && lastWindowRotation.intValue() == rotation) {
            return windowMetrics;
        }

        windowMetrics = getMaxWindowMetrics();

        lastWindowRotation = rotation;

        return windowMetrics;
    }

    /**
     * The longer side of the screen in pixels, from updateDisplayInfo.
     */
    public int getMaxDimension(Context context) {
        ensureDisplayInfo(context);

        return this.maxDimension;
    }

    /**
     * Returns the cached dp size, already swapped for rotation at the time it was computed.
     */
    public PointF getScreenSize(Context context) {
        ensureDisplayInfo(context);

        return this.displaySize;
    }

    public float getDensity(Context context) {
        ensureDisplayInfo(context);

        return this.density;
    }

    /**
     * Above API S, the configuration's density is preferred and display metrics serve only when it
     * is undefined. On older versions, display metrics are used directly.
     */
    public int getDensityDpi(Context context) {
        int densityDpi = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            densityDpi = context.getResources().getConfiguration().densityDpi;
            if (densityDpi == Configuration.DENSITY_DPI_UNDEFINED) {
                densityDpi = context.getResources().getDisplayMetrics().densityDpi;
            }
        }
        else {
            densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        }

        return densityDpi;
    }

    /**
     * Mutable pixel width and height. As a non-static inner class, each instance holds a reference
     * to its DeviceInfoProvider.
     */
    public class ScreenSize {
        public int width;
        public int height;
    }

    /**
     * Returns the physical size in pixels, not swapped for rotation. Above API S it comes from the
     * maximum window bounds, and otherwise from the cached real metrics. Both paths go through the
     * rotation-keyed caches.
     */
    public ScreenSize getScreenSizeInfo(Context context) {
        ScreenSize resultScreenSize = new ScreenSize();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            WindowMetrics windowMetrics = getWindowMetrics(context);
            resultScreenSize.width = Math.abs(windowMetrics.getBounds().width());
            resultScreenSize.height = Math.abs(windowMetrics.getBounds().height());
        }
        else {
            DisplayMetrics displayMetrics = getCachedDisplayMetrics(context);
            resultScreenSize.width = displayMetrics.widthPixels;
            resultScreenSize.height = displayMetrics.heightPixels;
        }

        return resultScreenSize;
    }

    /**
     * Any stream type other than Video gets the preview size.
     */
    public FrameSize getFrameSize(Context context, StreamType streamType) {
        ensureDisplayInfo(context);

        return streamType == StreamType.Video ? this.videoSize : this.previewSize;
    }

    public FrameSize getVideoFrameSize(Context context) {
        return getFrameSize(context, StreamType.Video);
    }

    public int getDefaultOffset(Context context) {
        ensureDisplayInfo(context);

        return 0;
    }

    /**
     * The video value is the shift that centers the screen's short side in the video frame,
     * computed in updateDisplayInfo.
     */
    public int getVideoOffset(Context context) {
        return getOffset(context, StreamType.Video);
    }

    public int getOffset(Context context, StreamType streamType) {
        ensureDisplayInfo(context);

        return streamType == StreamType.Video ? this.videoOffset : this.previewOffset;
    }

    /**
     * Rounds the density to the nearest half step, with 0.25 and 0.75 as the cut points. Examples:
     * 2.625 gives 2.5, 2.75 gives 3, 1.3 gives 1.5, and 2.2 gives 2.
     */
    public float getDisplayScale(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        float densityScale = (float)Math.floor(metrics.density);

        double diff = metrics.density - densityScale;
        if (diff >= 0.75) {
            return densityScale + 1;
        } else if (diff >= 0.25) {
            return densityScale + 0.5f;
        }

        return densityScale;
    }

    /**
     * True when the video width equals the first, smallest, active preset side.
     */
    public boolean isSmallestVideoSize(Context context) {
        ensureDisplayInfo(context);

        return this.videoSize.getWidth() == activePresetSizes[0];
    }

    /**
     * Non-video streams get the raw display density here, not the preview scale that
     * updateDisplayInfo used internally.
     */
    public float getScale(Context context, StreamType streamType) {
        ensureDisplayInfo(context);

        return streamType == StreamType.Video ? this.videoScale : context.getResources().getDisplayMetrics().density;
    }

    /**
     * Clears the display cache and recomputes it at once. Clearing is required because
     * ensureDisplayInfo alone would keep the old values.
     */
    public void resetDisplayCache(Context context) {
        this.displaySize = null;
        // Clearing lastRotation and lastWindowRotation makes the next getCachedDisplayMetrics or
        // getWindowMetrics call re-read the metrics.
        this.lastRotation = null;
        this.lastWindowRotation = null;
        ensureDisplayInfo(context);
    }

    /**
     * False until display info has been computed once. After that it compares the current density
     * with the cached one.
     */
    public boolean hasDensityChanged(Context context) {
        if (this.density == null) {
            return false;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float oldDensity = this.density;
        return metrics.density != oldDensity;
    }

    /**
     * EXTRA_PLUGGED is 0 when on battery and non-zero for any power source.
     */
    public boolean isPluggedIn(Context context) {
        registerBatteryReceiver(context);
        // With no battery intent (Guard blocked the context), the device counts as unplugged.
        if (this.batteryIntent == null) {
            return false;
        }

        int plugged = this.batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return plugged != 0;
    }

    /**
     * A battery level that rounds to 100 counts as Full, so 99.6 percent while plugged in is Full
     * and 99.4 percent is Charging.
     */
    @NonNull
    public ChargingState getChargingState(Context context) {
        if (!isPluggedIn(context)) {
            return ChargingState.Unplugged;
        }

        float batteryLevel = getBatteryLevel(context);

        int roundBatteryLevel = Math.round(batteryLevel);

        return roundBatteryLevel >= 100 ?
                ChargingState.Full :
                ChargingState.Charging;
    }

    /**
     * Returns a percentage from level and scale. Example: level 45 with scale 100 gives 45.0. A
     * missing intent or extra gives 0.
     */
    public float getBatteryLevel(Context context) {
        registerBatteryReceiver(context);
        if (this.batteryIntent == null) {
            return 0;
        }

        int level = this.batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = this.batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1)
            return 0;

        return (float)level / (float) scale * 100;
    }

    /**
     * Free space on the system root partition. This and the other size getters in MB return 0 when
     * the StatFs is missing.
     */
    public int getRootAvailableMb() {
        refreshStatFs();

        return bytesToMegabytes(getAvailableBlocks(rootStats) * getBlockSize(rootStats));
    }

    public int getExternalAvailableMb() {
        return bytesToMegabytes(getExternalAvailableBytes());
    }

    public int getRootTotalMb() {
        refreshStatFs();

        return bytesToMegabytes(getBlockCount(rootStats) * getBlockSize(rootStats));
    }

    public int getExternalTotalMb() {
        refreshStatFs();

        return bytesToMegabytes(getBlockCount(externalStats) * getBlockSize(externalStats));
    }

    /**
     * Creates any missing StatFs objects, then re-reads each existing one so the next size query
     * reflects current usage.
     */
    public void refreshStorageStats() {
        refreshStatFs();

        if (rootStats != null) {
            rootStats.restat(android.os.Environment.getRootDirectory().getAbsolutePath());
        }

        if (externalStats != null) {
            externalStats.restat(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        if (dataStats != null) {
            dataStats.restat("/data");
        }
    }

    /**
     * A missing /data StatFs reports Normal. Otherwise DiskMemoryLevel maps the free byte count to
     * a level.
     */
    public DiskMemoryLevel getDiskMemoryLevel() {
        long dataAvailableBytes = getDataAvailableBytes();

        if (dataAvailableBytes < 0) {
            return DiskMemoryLevel.Normal;
        }

        return DiskMemoryLevel.getByFreeDiskMemorySize(dataAvailableBytes);
    }

    /**
     * Refills the shared MemoryInfo on each call, so the value is current.
     */
    public int getTotalMemoryMb(Context context) {
        initActivityManager(context);
        activityManager.getMemoryInfo(this.memoryInfo);
        return bytesToMegabytes(this.memoryInfo.totalMem);
    }

    public int getAvailableMemoryMb(Context context) {
        initActivityManager(context);
        activityManager.getMemoryInfo(this.memoryInfo);
        return bytesToMegabytes(this.memoryInfo.availMem);
    }

    /**
     * The per-app heap limit in MB, as reported by ActivityManager.
     */
    public int getMemoryClass(Context context) {
        initActivityManager(context);
        return activityManager.getMemoryClass();
    }

    /**
     * Both version getters share the cached packageInfo. A failed lookup gives null here and -1
     * from getAppVersionCode.
     */
    public String getAppVersionName(Context context) {
        initPackageInfo(context);

        return this.packageInfo != null ? this.packageInfo.versionName : null;
    }

    public int getAppVersionCode(Context context) {
        initPackageInfo(context);

        return this.packageInfo != null ? this.packageInfo.versionCode : -1;
    }

    /**
     * Re-reads the display rotation when the metrics cache is off, the lifecycle reports active,
     * or more than 100 ms have passed. Otherwise the stored rotation is reused. A rotation
     * constant outside the four cases gives 0.
     */
    public int getRotationDegrees(Context context) {
        long now = System.currentTimeMillis();
        LifecycleInfo lifecycleInfo = JalvibexCore.getInstance().getLifecycleInfo();
        boolean isActive = lifecycleInfo != null && lifecycleInfo.isActive();

        if (!CacheSettings.isMetricsCacheEnabled()
                || isActive
                || now - lastRotationTime > 100) {

            Display display = getDefaultDisplay(context);

            rotation = display.getRotation();
            lastRotationTime = now;
        }

        int rotationDegrees = 0;
        switch (rotation){
            case Surface.ROTATION_0:
                rotationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                rotationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                rotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                rotationDegrees = 270;
                break;
        }

        return rotationDegrees;
    }

    /**
     * While the lifecycle is active, orientation is derived from the current pixel size, with a
     * square counting as portrait. Otherwise the resource configuration is used, which can also
     * report ORIENTATION_UNDEFINED.
     */
    public int getOrientation(Context context) {
        LifecycleInfo lifecycleInfo = JalvibexCore.getInstance().getLifecycleInfo();
        boolean isActive = lifecycleInfo != null && lifecycleInfo.isActive();

        if (isActive) {
            ScreenSize screenSize = getScreenSizeInfo(context);
            return screenSize.height >= screenSize.width
                    ? Configuration.ORIENTATION_PORTRAIT
                    : Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return context.getResources().getConfiguration().orientation;
        }
    }

    /**
     * Maps the connected network's type through NetworkStatus.get. A missing or unconnected
     * network gives NotReachable.
     */
    public NetworkStatus getNetworkStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return NetworkStatus.get(activeNetwork.getType());
        }

        return NetworkStatus.NotReachable;
    }

    /**
     * Describes the cellular side even when another network type is active. General info is not
     * filled, and a missing ConnectivityManager gives a Mobile "no_sim" result.
     */
    public CellularNetworkInfo getCellularNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return new CellularNetworkInfo(NetworkStatus.Mobile, "no_sim");
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        NetworkStatus networkStatus = activeNetwork == null
                ? NetworkStatus.NotReachable
                : NetworkStatus.get(activeNetwork.getType());

        CellularNetworkInfo info = buildCellularInfo(
                context,
                connectivityManager,
                activeNetwork,
                networkStatus,
                false);
        if (info != null) {
            return info;
        }

        return new CellularNetworkInfo(NetworkStatus.Mobile, "no_sim");
    }

    public List<CellularNetworkInfo> getCellularNetworkInfos(Context context) {
        // Each call builds and returns its own list. It is null when there is no
        // ConnectivityManager.
        ArrayList<CellularNetworkInfo> cellularNetworks = new ArrayList<CellularNetworkInfo>();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        NetworkStatus networkStatus = activeNetwork == null
                ? NetworkStatus.NotReachable
                : NetworkStatus.get(activeNetwork.getType());

        CellularNetworkInfo info = buildCellularInfo(
                context,
                connectivityManager,
                activeNetwork,
                networkStatus,
                false);
        if (info != null) {
            cellularNetworks.add(info);
        }

        return cellularNetworks;
    }

    /**
     * Returns one of four shapes: NotReachable when there is no connection, WifiNetworkInfo for
     * Wi-Fi, cellular info for mobile types, or a plain GeneralNetworkInfo for other types.
     */
    @NonNull
    public GeneralNetworkInfo getGeneralNetworkInfo(Context context) {
        GeneralNetworkInfo result;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return new GeneralNetworkInfo(NetworkStatus.NotReachable);
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            NetworkStatus networkStatus = NetworkStatus.get(activeNetwork.getType());

            if (networkStatus == NetworkStatus.Wifi) {
                WifiNetworkInfo wifiResult = new WifiNetworkInfo(networkStatus);
                WifiInfo wifiInfo = null;

                // Wi-Fi details are read only with the permission and an unblocked context.
                // Otherwise wifiInfo stays null, and fillBandwidth falls back to the network
                // capabilities.
                if (hasWifiStatePermission(context) && !Guard.isBlocked(context)) {

                    WifiManager wifiManager = (WifiManager) context
                            .getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);

                    wifiInfo = wifiManager.getConnectionInfo();
                    // Buckets the RSSI into 11 levels, 0 through 10, rather than reporting dBm.
                    wifiResult.Rssi = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 11);

                    String ssid = wifiInfo.getSSID();
                    wifiResult.Ssid = ssid;

                    // Strips the surrounding quotes that WifiInfo adds to UTF-8 SSIDs. Example:
                    // "\"home\"" becomes "home". The length check leaves a bare pair of quotes
                    // unchanged.
                    if (ssid != null && ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        wifiResult.Ssid = ssid.substring(1, ssid.length() - 1);
                    }

                    wifiResult.Bssid = wifiInfo.getBSSID();
                }

                fillGeneralInfo(connectivityManager, activeNetwork, wifiInfo, wifiResult);

                return wifiResult;
            }
            else if (networkStatus != null && networkStatus.isMobile()) {
                return buildCellularInfo(context, connectivityManager, activeNetwork, networkStatus, true);
            }
            else {
                result = new GeneralNetworkInfo(networkStatus);
                fillGeneralInfo(connectivityManager, activeNetwork, null, result);

                return result;
            }
        }

        return new GeneralNetworkInfo(NetworkStatus.NotReachable);
    }

    /**
     * Tries the Bluetooth adapter name first, which needs BLUETOOTH_CONNECT from API S. It then
     * falls back to the global "device_name" setting and finally the secure "bluetooth_name"
     * setting. Null is possible if all three are absent.
     */
    public String getDeviceName(Context context) {

        String deviceName = null;

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        if (bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                deviceName = bluetoothAdapter.getName();
            }
        }

        if (deviceName == null) {
            try {
                deviceName = Settings.Global.getString(JalvibexCore.getInstance().getApplication().getContentResolver(), "device_name");

                if (deviceName == null) {
                    deviceName = Settings.Secure.getString(JalvibexCore.getInstance().getApplication().getContentResolver(), "bluetooth_name");
                }
            } catch (Exception ex) {
                Logger.log(logTag, "getDeviceName() method failed.", ex);
            }
        }

        return deviceName;
    }

    /**
     * An inaccessible adapter gives Unknown. A state code missing from the enum gives null from
     * fromCode.
     */
    public BluetoothState getBluetoothState(Context context) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        if (bluetoothAdapter == null) {
            return BluetoothState.Unknown;
        }

        return BluetoothState.fromCode(bluetoothAdapter.getState());
    }

    /**
     * Bundles the Android ID, model and serial. Build.SERIAL is deprecated and on newer API levels
     * reports a placeholder value instead of the real serial.
     */
    public DeviceIdentity getDeviceIdentity(Context context) {
        DeviceIdentity result = new DeviceIdentity();

        result.AndroidId = getAndroidId(context);
        result.DeviceModel = Build.MODEL;
        result.DeviceSerial = Build.SERIAL;

        return result;
    }

    /**
     * Runs the root checks on a new thread and returns at once. jailbreakChecked is set only when
     * the thread finishes, so each call made before then starts another thread. A failure records
     * not rooted and marks the check as done.
     */
    public void startJailbreakDetection( final Context context ) {
        if (jailbreakChecked) {
            return;
        }

        Thread detectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    jailbroken = isRooted(context);
                    jailbreakChecked = true;
                }
                catch (Exception e) {
                    Logger.log(logTag, "runJailbrokenDetection() failed", e);
                    jailbroken = false;
                    jailbreakChecked = true;
                }
            }
        });

        detectionThread.start();
    }

    /**
     * Reports false until detection has completed, so an early call cannot tell not rooted from
     * not yet checked.
     */
    public boolean isJailbroken() {
        if (!jailbreakChecked) {
            return false;
        }

        return jailbroken;
    }
}
