/*
 * Holds process-wide state for the reporting library in one lazily created instance. The instance
 * owns the option map, the CoreSettings and video recorder configuration built from it, the
 * persistent store and cache, two executors, and trace logging. initialize copies the caller's
 * options, reads service mode, builds settings, obtains ResourceStore and ResourceCache, and then
 * configures video. Many getters return null or defaults until initialize has run. The typed
 * option getters read the shared options map under its own monitor and fall back to a default when
 * a key is missing or holds the wrong type. An email or attributes set before the store exists are
 * held in pending fields and replayed later by flushPending.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.VideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.resourcestore.ResourceCache;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import callback.EventListener;
import common.Redactor;
import common.StateHolder;
import input.InputMonitor;
import json.JsonUtils;
import lifecycle.LifecycleEventDispatcher;
import listener.DataListener;
import listener.TraceListener;
import network.NetworkConstants;
import screen.ScreenCapture;
import screen.ScreenshotSource;
import sink.TraceSink;
import stats.StatsCollector;
import tracing.TraceLogger;

import utils.AppUtils;
import utils.BuildConfigReader;
import utils.DebugLog;
import common.FrameSize;
import utils.Holder;
import utils.MathUtils;

/**
 * Singleton for keeping state of the core module. Provides methods for controlling different SDK aspects(display, video, logs etc)
 * and keeping global state of the SDK.
 */
public class JalvibexCore
{
    /**
     * Lowest API level at which getVideoMode keeps V3. The field is public static and not final,
     * so it can be reassigned at runtime, and getVideoMode reads whatever value it holds at the
     * time of the call.
     */
    public static int MIN_V3_SDK_INT = Build.VERSION_CODES.N;
    /**
     * The library's own activity classes, wrapped in an unmodifiable list so that callers cannot
     * add to it or remove from it.
     */
    public static final List<Class<? extends Activity>> ACTIVITY_CLASSES = Collections.unmodifiableList(
        Arrays.asList(
            SendBundleActivity.class,
            EditScreenshotActivity.class,
            RequestPermissionsActivity.class,
            FeedbackActivity.class
    ));

    public interface CaptureListener { }

    //region Fields
    private static JalvibexCore _instance = null;
    private static final String TAG = JalvibexCore.class.getSimpleName();

    /**
     * One state object is shared: the constructor passes this same instance to StateHolder, so
     * StateHolder and direct readers of this field see the same data.
     */
    public final JalvibexState state = new JalvibexState();

    /**
     * Attributes set while resourceStore is still null are kept here. A null value removes the
     * key. flushPending or clearAttributes empties the map.
     */
    private final HashMap<String, Object> pendingAttributes = new HashMap<>();
    private String pendingEmail = null;
    /**
     * The caller's options, replaced wholesale by initialize. Every typed getter below
     * synchronizes on this map itself, so new readers should hold the same monitor.
     */
    private final HashMap<String, Object> options = new HashMap<>();

    private final TraceLogger traceLogger;
    private final StatsCollector statsCollector;

    /**
     * Handed out by getConfigLock. No method in this class acquires it.
     */
    private final ReentrantLock configLock = new ReentrantLock();
    private final StateHolder stateHolder;
    private final InputMonitor inputMonitor;

    /**
     * When this is non-null, buildEnvironment reports it as the SDK options instead of a copy of
     * the raw option map.
     */
    private volatile LaunchOptions launchOptions;
    /**
     * Read from the "ServiceMode" option and later changed by onLaunchedFromServiceChanged2. When
     * true, it turns off the shake, notification bar and screenshot triggers.
     */
    private volatile boolean serviceMode;
    /**
     * Filled either by generateBuildUuid, which derives a name-based UUID, or directly by
     * setBuildUuid.
     */
    private volatile String buildUuid = null;

    /**
     * Weak reference, so the core does not keep the Application alive. getApplication therefore
     * returns null before initialize and may also return null after collection.
     */
    private volatile WeakReference<Application> applicationRef;

    /**
     * Created on the first call to getDisplayContext and reused on every call after that.
     */
    private volatile Context displayContext;

    /**
     * Rebuilt on each configureVideo call and null before the first one. isVideoEnabled and
     * getVideoMode both check it for null.
     */
    private volatile VideoRecorderConfig recorder;
    /**
     * The cache and the store are created only when the field is null, so a repeated initialize
     * keeps the existing objects. isReady reports whether both are present.
     */
    private volatile ResourceCache resourceCache;
    private volatile ResourceStore resourceStore;

    /**
     * Each executor has a single core thread, so tasks submitted to the same executor never run at
     * the same time.
     */
    private final ScheduledThreadPoolExecutor uiExecutor;
    private final ScheduledThreadPoolExecutor backgroundExecutor;

    private final SessionHooks sessionHooks;

    /**
     * Supplied through setLifecycleInfo. isPaused treats a null value as not paused, while
     * isScreenSecured dereferences it directly.
     */
    private volatile ActivityLifecycleInfoProvider lifecycleInfo;

    private volatile DeviceInfoProvider deviceInfo;
    private volatile PersistentCompositeVideoInfo compositeVideoInfo;

    private DataListener dataListener;
    private final TraceSink traceSink;
    private Holder<String> wrapperType;
    /**
     * Set by initNoVideoReason during configureVideo and updated by onLaunchedFromServiceChanged2.
     */
    private volatile NoVideoReason noVideoReason;
    /**
     * When this holds a non-null DiskMemoryLevel, updateDiskMemoryLevel uses that value in place
     * of the measured one.
     */
    private volatile JalvibexEnvironmentTestSettings testSettings;
    /**
     * Null until the first updateDiskMemoryLevel call. getVideoMode and getScreenshot give up
     * unless DiskMemoryLevel.isNormal accepts this value.
     */
    private volatile DiskMemoryLevel diskMemoryLevel;
    private volatile long lastTimestamp;
    private volatile boolean secureMode;
    private volatile boolean mainLibLoaded;
    private volatile boolean ndkLibLoaded;
    /**
     * Null until buildConfig runs inside initialize. Only getMaxBodySize guards against null;
     * shouldRecordVideo, isUploadEnabled, onLaunchedFromServiceChanged2 and buildEnvironment
     * expect initialize to have run first.
     */
    private volatile CoreSettings settings;
    private volatile boolean appTokenEnabled;
    private volatile String appToken;
    private final JalvibexAppearance appearance = new JalvibexAppearance();
    private volatile EventListener eventListener;
    /**
     * Created in the constructor. It reacts only to the "network" key and caches that value in
     * networkType for getNetworkStatus.
     */
    private final TraceListener traceListener;
    //endregion

    public static synchronized JalvibexCore getInstance()
    {
        // The first call creates the instance, and every later call returns the same object.
        // Because the method is static synchronized, both null checks run while the class monitor
        // is held.
        if (_instance == null)
        {
            synchronized (JalvibexCore.class)
            {
                if (_instance == null)
                {
                    _instance = new JalvibexCore();
                }
            }
        }

        return _instance;
    }

    /**
     * Creates only collaborators that need no Context. Everything that depends on the Application,
     * such as the store, the cache and the recorder, waits for initialize.
     */
    private JalvibexCore()
    {
        sessionHooks = new SessionHooks();
        traceListener = new TraceListener() {
            @Override
            public void onTraceChanged(final String traceKey, Object value)
            {
                // Any key other than "network" is ignored.
                if ("network".equals(traceKey))
                {
                    // The cast means a non-null value under "network" that is not a String throws
                    // ClassCastException here.
                    networkType = (String)value;
                }
            }
        };

        deviceInfo = new DeviceInfoProvider();
        traceLogger = new TraceLogger();
        statsCollector = new StatsCollector();

        // Both executors are created eagerly, so they exist even if initialize is never called.
        uiExecutor = new ScheduledThreadPoolExecutor(1);
        backgroundExecutor = new ScheduledThreadPoolExecutor(1);
        stateHolder = new StateHolder(state);
        inputMonitor = new InputMonitor();
        traceSink = new TraceSink();
    }

    void registerListener(CaptureListener listener) { };
    /**
     * Replaces the provider used for frame sizing, disk level, build UUID seeds and
     * buildEnvironment. Later calls to any of these use the new provider.
     */
    void setDeviceInfo(DeviceInfoProvider provider) { deviceInfo = provider; }
    /**
     * Shallow copy: the map is new, but the option values are the same objects.
     */
    HashMap<String, Object> copyOptions() { return new HashMap<String, Object>(options); }
    void setTestSettings(JalvibexEnvironmentTestSettings settings) { testSettings = settings; }


    // region Settings
    private void buildConfig()
    {
        // Builds CoreSettings from the current options. The log buffer size of 100, the attachment
        // count of 10 and the session timeout of 60 are fixed. It has to run after serviceMode is
        // set, because the three trigger flags are computed from it.
        CoreSettings.Builder builder = new CoreSettings.Builder();
        builder = builder.setLogBufferSize(100);
        builder = builder.setMaxAttachmentCount(10);
        builder = builder.setSessionTimeout(60);

        builder = builder.setShakeToReportEnabled(isShakeToReportEnabled(serviceMode));
        builder = builder.setScreenshotTriggerEnabled(isScreenshotTriggerEnabled(serviceMode));
        builder = builder.setNotificationBarTriggerEnabled(isNotificationBarTriggerEnabled(serviceMode));
        // The OrDefault helpers return a primitive. A missing key and a value of the wrong type
        // both end in the given default.
        builder = builder.setCrashReportEnabled(getBooleanOptionOrDefault("CrashReport", true));
        builder = builder.setNdkCrashReportEnabled(getBooleanOptionOrDefault("NdkCrashReport", false));
        builder = builder.setLogLevel(getLogLevelOption("LogLevel", JalvibexLogLevel.Verbose));
        builder = builder.setMonitorNetwork(getBooleanOptionOrDefault("MonitorNetwork", true));
        builder = builder.setBodySizeLimit(getIntOptionOrDefault("bodySizeLimit", NetworkConstants.DEFAULT_MAX_BODY_SIZE));
        // The default of 50 is non-null, and getIntegerOption returns only that default or an
        // Integer instance, so the intValue call always has a value to unbox.
        builder = builder.setMaxDataSize(getIntegerOption("MaxDataSize", 50).intValue());
        builder = builder.setWifiOnlyUpload(getBooleanValueOption("WifiOnlyUpload", false));
        builder = builder.setReportPrioritySelector(getBooleanValueOption("JalvibexReportPrioritySelector", false));
        builder = builder.setDefaultBugPriority(getIssueSeverityOption("JalvibexDefaultBugPriority", IssueSeverity.High));
        builder = builder.setDefaultCrashPriority(getIssueSeverityOption("JalvibexDefaultCrashPriority", IssueSeverity.Blocker));
        builder = builder.setCaptureLogs(getBooleanValueOption("CaptureLogs", true).booleanValue());
        // The default here is null, so a missing or non-Boolean ScreenshotEnabled option reaches
        // the builder as null rather than false.
        builder = builder.setScreenshotEnabled(getBooleanValueOption("ScreenshotEnabled", null));
        builder = builder.setViewHierarchyEnabled(getBooleanValueOption("ViewHierarchyEnabled", true));
        builder = builder.setRecordHttpBodyWithoutType(getBooleanOptionOrDefault("RecordHttpBodyWithoutType", false));
        builder = builder.setCaptureDeviceAndNetworkNames(getBooleanOptionOrDefault("CaptureDeviceAndNetworkNames", true));

        // ANR handling is off unless the option is an explicit Boolean true.
        builder = builder.setHandleAnr(getBooleanOptionOrDefault("HandleAnr", false));
        builder = builder.setAnrIgnoreDebugger(getBooleanOptionOrDefault("AnrIgnoreDebugger", false));

        builder = builder.setRememberUserDecisionForScreenCapture(getBooleanValueOption("RememberUserDecisionForScreenCapture", false));

        builder = builder.setReportSummaryRequired(getBooleanValueOption("ReportSummaryRequired", false));
        builder = builder.setReportDescriptionRequired(getBooleanValueOption("ReportDescriptionRequired", false));
        builder = builder.setReportEmailRequired(getBooleanValueOption("ReportEmailRequired", false));
        builder = builder.setReportLabelsEnabled(getBooleanValueOption("ReportLabelsEnabled", false));
        builder = builder.setReportLabelsRequired(getBooleanValueOption("ReportLabelsRequired", false));

        builder = builder.setSkipFramesOnScroll(getBooleanValueOption("SkipFramesOnScroll", false));
        settings = builder.build();
    }

    private void configureVideo()
    {
        // Derives the maximum recording time in seconds. A missing key gives 60, and zero or a
        // negative value also becomes 60. A value above 600 is clamped, so 900 becomes 600.
        int maxVideoLength = getIntOptionOrDefault("MaxRecordingTime", 60);
        if (maxVideoLength <= 0)
        {
            maxVideoLength = 60;
        }
        maxVideoLength = MathUtils.clamp(maxVideoLength, 1, 600);

        // Three options together decide the mode. ExtendedVideoMode keeps null as its default, so
        // a missing key is distinct from an explicit false.
        Boolean extendedVideoMode = getBooleanValueOption("ExtendedVideoMode", null);
        Boolean videoEnabledOption = getBooleanValueOption("VideoEnabled", true);
        VideoMode videoModeOption = getVideoModeOption("VideoMode", null);

        // The default is true, so video is disabled only by an explicit Boolean false.
        boolean videoDisabled = videoEnabledOption != null && !videoEnabledOption;
        InternalVideoMode videoMode = InternalVideoMode.getByVideoMode(videoModeOption);

        // Precedence: an explicit VideoEnabled false forces None. Otherwise, ExtendedVideoMode
        // true with no VideoMode option gives V2. Otherwise the mapped VideoMode is used, and V1
        // if that mapping is null. For example, {ExtendedVideoMode: true} alone gives V2, while
        // adding VideoMode V4 uses the mapping for V4 instead.
        if (videoDisabled)
        {
            videoMode = InternalVideoMode.None;
        }
        else if (videoModeOption == null && extendedVideoMode != null && extendedVideoMode)
        {
            videoMode = InternalVideoMode.V2;
        }

        if (videoMode == null)
        {
            videoMode = InternalVideoMode.V1;
        }

        // Quality comes from the option, either as an enum or as an ordinal Integer, and is
        // Default when the option is missing.
        VideoQuality videoQuality = getVideoQualityOption("VideoQuality", VideoQuality.Default);

        // Most encoder values are fixed: 30 max fps, key frame interval 10, segment duration 10,
        // bit rate 1000, H264 and Mixed mode. Frame rate, fallback mode and scale come from
        // options, with High, None and 1.0 when the key is missing.
        recorder = new VideoRecorderConfig.Builder().setName("jalvibexVideo").setMaxFps(30).setFrameRate(getFrameRateOption("FrameRate", FrameRate.High)).setKeyFrameInterval(10).setSegmentDuration(10)
                                                      .setMaxRecordingTime(maxVideoLength).setBitRate(1000).setCodec(VideoRecorderConfig.Codec.H264).setRecordingMode(RecordingMode.Mixed)
                                                      .setVideoMode(videoMode).setVideoQuality(videoQuality).setFallbackVideoMode(InternalVideoMode.getByVideoMode(getVideoModeOption("FallbackVideoMode", VideoMode.None)))
                                                      .setVideoScale(getFloatOption("VideoScale", 1.0f)).build();

        // This must run after recorder is assigned, because isVideoEnabled and getVideoMode read
        // the new recorder.
        initNoVideoReason();

        // Quality is set on deviceInfo first. The frame size and offsets are then read from
        // deviceInfo and applied to the new recorder.
        deviceInfo.setVideoQuality(getApplication(), videoQuality);

        FrameSize frameSize = deviceInfo.getVideoFrameSize(getApplication());

        recorder.setFrameLayout(frameSize, deviceInfo.getDefaultOffset(getApplication()), deviceInfo.getVideoOffset(getApplication()));
    }

    /**
     * Returns the default for a null map, a missing key or a non-Boolean value, so the String
     * "true" yields the default. The method takes no lock, so callers with the shared map must
     * hold its monitor, as getBooleanValueOption does.
     */
    public static Boolean getBooleanOption(Map<String, Object> options, String key, Boolean defaultValue)
    {
        if (options == null) { return defaultValue; }

        if (!options.containsKey(key)) { return defaultValue; }

        if (!(options.get(key) instanceof Boolean)) { return defaultValue; }

        return (Boolean)options.get(key);
    }

    private boolean isVideoEnabled()
    {
        // Before configureVideo there is no recorder and only the option counts. Afterwards, the
        // recorder's configured mode must also report hasVideo. This reads the configured mode,
        // not the adjusted result of getVideoMode.
        boolean enabled = getBooleanOptionOrDefault("VideoEnabled", true);

        if (recorder == null)
        {
            return enabled;
        }

        return enabled && recorder.getVideoMode().hasVideo();
    }

    private boolean isUnsupportedDeviceForVideo()
    {
        // getVideoMode returns None when the native library is not loaded, when there is no
        // recorder, when the disk level is not normal, or when the API checks drop V3 and no
        // fallback applies.
        InternalVideoMode videoMode = getVideoMode();

        return videoMode == InternalVideoMode.None;
    }

    private void initNoVideoReason()
    {
        // The first matching branch wins. For example, video disabled while in service mode gives
        // SdkDisabled, not LaunchedFromService.
        if (!isVideoEnabled())
        {
            DebugLog.debug(TAG, "initializeNoVideoReason: !isVideoEnabled()", true);
            setNoVideoReason(NoVideoReason.SdkDisabled);
        }
        else if (isUnsupportedDeviceForVideo())
        {
            DebugLog.debug(TAG, "initializeNoVideoReason: unsupportedDeviceForVideo()", true);
            setNoVideoReason(NoVideoReason.UnsupportedDevice);
        }
        else if (serviceMode)
        {
            DebugLog.debug(TAG, "initializeNoVideoReason: mServiceMode", true);
            setNoVideoReason(NoVideoReason.LaunchedFromService);
        }
        else
        {
            DebugLog.debug(TAG, "initializeNoVideoReason: RecordingNotStarted", true);
            setNoVideoReason(NoVideoReason.RecordingNotStarted);
        }
    }

    private boolean isAppTokenListed(final String accessToken)
    {
        // Reads resourceStore without a null check, so initialize assigns the store before calling
        // this. A null token list means the token is not listed.
        List<String> tokens = resourceStore.getAppTokens();
        return tokens != null && tokens.contains(accessToken);
    }

    private boolean isNotificationBarTriggerEnabled(boolean isServiceMode)
    {
        // Service mode forces this trigger off whatever the option says. The option itself
        // defaults to true.
        return !isServiceMode && getBooleanOptionOrDefault("NotificationBarTrigger", true);
    }

    private boolean isShakeToReportEnabled(boolean isServiceMode)
    {
        return !isServiceMode && getBooleanOptionOrDefault("ShakeToReport", true);
    }

    private boolean isScreenshotTriggerEnabled(boolean isServiceMode)
    {
        // Unlike the other two triggers, the screenshot trigger defaults to false.
        return !isServiceMode && getBooleanOptionOrDefault("ScreenshotToTrigger", false);
    }

    private Map getWrapperInfo()
    {
        Object info;

        // The value is read under the lock but type-checked outside it. Anything other than a Map,
        // including a missing key, gives null.
        synchronized (options)
        {
            info = options.get("wrapper_info");
        }

        if (info instanceof Map)
        {
            return (Map) info;
        }

        return null;
    }

    private boolean validateAttributeSize(JSONObject json, String key, Object value)
    {
        // Each value is limited to 1024 bytes, and all attributes together to 25600 bytes. For
        // example, a 2000-byte value fails the first check. A 500-byte value that brings the total
        // to 25700 fails the second. Each failure logs a warning through the trace logger and
        // returns false.
        if (JsonUtils.getSize(value) > 1024)
        {
            getTraceLogger().log(String.format(Locale.US, "Failed to set attribute \"%s\" because it exceeds the limit of %d bytes per attribute. For large chunks of data, please consider using file attachments instead",
                    key, 1024), JalvibexLogLevel.Warning);
            return false;
        }

        if (JsonUtils.getSize(json) > 25600)
        {
            getTraceLogger().log(String.format(Locale.US, "Failed to add attribute because the total size of all attributes exceeds the limit of %d bytes. For large chunks of data, please consider using file attachments instead",
                    25600), JalvibexLogLevel.Warning);
            return false;
        }

        return true;
    }

    //region Tlp features detection
    private String getWrapperType()
    {
        // Returns the "type" entry of the wrapper_info map. The result is null when the key is
        // missing, when the value is not a Map, or when the type is not a String.
        // getCachedWrapperType stores the result after the first call.
        Object wrapperObj;

        synchronized (options)
        {
            if (!options.containsKey("wrapper_info")) { return null; }
            wrapperObj = options.get("wrapper_info");
        }

        if (wrapperObj instanceof Map)
        {
            Map wrapperInfo = (Map) wrapperObj;
            Object type = wrapperInfo.get("type");
            if (type instanceof String)
            {
                return (String) type;
            }
        }
        return null;
    }
    //endregion

    public void initialize(Application application, HashMap<String, Object> options, String appAccessToken)
    {
        // The previous options are discarded. A null argument leaves the map empty, so every
        // getter falls back to its default.
        synchronized (this.options)
        {
            this.options.clear();
            if (options != null)
            {
                this.options.putAll(options);
            }
        }

        appToken = appAccessToken;

        this.applicationRef = new WeakReference<>(application);

        // Service mode must be known before buildConfig and configureVideo, which both read it. It
        // also marks the app as being in the background.
        serviceMode = getBooleanValueOption("ServiceMode", false);
        if (serviceMode)
        {
            setAppInBackground(true);
        }

        traceLogger.init();

        VideoMode videoMode = getVideoModeOption("VideoMode", null);
        // For VideoMode V4, a preset frame size is taken from JalvibexUnityAdapter's width and
        // height. Any other mode clears the preset, so a repeated initialize does not keep an old
        // size.
        if (videoMode == VideoMode.V4)
        {
            deviceInfo.setPresetFrameSize(new FrameSize(
                    JalvibexUnityAdapter.getFrameWidth(),
                    JalvibexUnityAdapter.getFrameHeight()));
        }
        else
        {
            deviceInfo.setPresetFrameSize(null);
        }

        buildConfig();

        // The store is obtained only once. Later initialize calls with another Application keep
        // the first store.
        if (resourceStore == null)
        {
            resourceStore = ResourceStore.getInstance(application);
        }

        // This must come after the store is assigned, because isAppTokenListed reads
        // resourceStore.
        appTokenEnabled = isAppTokenListed(appAccessToken);

        // The cache is built on top of the store, so it is created after it.
        if (resourceCache == null)
        {
            resourceCache = new ResourceCache(application, resourceStore);
        }

        // A new composite video info object is created on every initialize, backed by the current
        // store.
        compositeVideoInfo = new PersistentCompositeVideoInfo(resourceStore);

        traceSink.attach(resourceCache);

        // configureVideo runs after the store and cache are in place. It sets the recorder, the
        // no-video reason and the frame layout.
        configureVideo();

        // Set last, so DebugLog calls made earlier in this method, including those in
        // initNoVideoReason, see the previous value.
        DebugLog.debugEnabled = getBooleanValueOption("debug", false);
    }

    /**
     * Drops only the buffered values. Data already written to the store is untouched.
     */
    public void reset()
    {
        pendingEmail = null;
        pendingAttributes.clear();
    }

    /**
     * Expects resourceStore to be set. The email and each attribute are forwarded through the
     * normal setters, and the pending fields are emptied afterwards. A null or empty pending email
     * is skipped.
     */
    public void flushPending()
    {
        if (!StringUtils.isNullOrEmpty(pendingEmail))
        {
            setUserEmail(pendingEmail);
            pendingEmail = null;
        }

        for (Map.Entry<String, Object> entry : pendingAttributes.entrySet())
        {
            setAttribute(entry.getKey(), entry.getValue());
        }

        pendingAttributes.clear();
    }

    public SessionHooks getSessionHooks()
    {
        return sessionHooks;
    }

    public boolean isReady()
    {
        // Both objects are assigned in initialize, so this becomes true once initialize has
        // reached the cache creation.
        return resourceCache != null && resourceStore != null;
    }
    //endregion

    public void setLaunchOptions(LaunchOptions options)
    {
        launchOptions = options;
    }

    //region getters and setters
    public int getMaxBodySize()
    {
        // Before buildConfig has run, the network default is returned instead of the configured
        // limit.
        return settings == null
                ? NetworkConstants.DEFAULT_MAX_BODY_SIZE
                : settings.getMaxBodySize();
    }

    String getAppToken()
    {
        return appToken;
    }

    public JalvibexAppearance getAppearance()
    {
        return appearance;
    }

    public boolean isMainLibLoaded() { return mainLibLoaded; }

    public boolean isNdkLibLoaded() { return ndkLibLoaded; }

    /**
     * getVideoMode returns None while mainLibLoaded is false.
     */
    public void setNativeLibsLoaded(boolean mainLibLoaded, boolean ndkInterceptLibLoaded)
    {
        this.mainLibLoaded = mainLibLoaded;
        this.ndkLibLoaded = ndkInterceptLibLoaded;
    }

    public boolean isAppTokenEnabled()
    {
        return appTokenEnabled;
    }

    public void registerAppToken()
    {
        // Does nothing until both the store and a token exist.
        if (resourceStore == null || appToken == null)
        {
            return;
        }

        List<String> tokens = resourceStore.getAppTokens();
        if (tokens == null)
        {
            tokens = new ArrayList<>();
        }

        // A token that is already in the list is not added again, but the list is still written
        // back and the token is marked as enabled.
        if (!tokens.contains(appToken))
        {
            tokens.add(appToken);
        }

        resourceStore.setAppTokens(tokens);

        appTokenEnabled = true;
    }

    public TraceSink getTraceSink()
    {
        return traceSink;
    }

    public void addDiskMemoryTrace(HashMap<String, TraceEvent> traces)
    {
        // The level is measured on demand when it is still unknown. If it remains null afterwards,
        // the map is left unchanged. Otherwise any existing "disk_memory_level" entry is replaced.
        if (diskMemoryLevel == null)
        {
            updateDiskMemoryLevel(false);
        }

        if (diskMemoryLevel != null)
        {
            TraceEvent event = new TraceEvent(System.currentTimeMillis());
            event.value = diskMemoryLevel.toString();
            traces.put("disk_memory_level", event);
        }
    }

    public void setLastTimestamp(long stamp)
    {
        lastTimestamp = stamp;
    }

    public long getLastTimestamp()
    {
        return lastTimestamp;
    }

    public DiskMemoryLevel getDiskMemoryLevel()
    {
        return diskMemoryLevel;
    }

    public void updateDiskMemoryLevel(boolean goingBackToNormal)
    {
        // Without a device info provider, the stored level is left unchanged.
        if (deviceInfo == null)
        {
            return;
        }

        DiskMemoryLevel computedDiskMemoryLevel;
        try
        {
            computedDiskMemoryLevel = deviceInfo.getDiskMemoryLevel();
        }
        catch (Exception e)
        {
            // If measuring fails, the previous level is kept, so a transient error causes no
            // trace.
            computedDiskMemoryLevel = diskMemoryLevel;
        }
        DiskMemoryLevel newLevel = testSettings != null && testSettings.DiskMemoryLevel != null
                                    ? testSettings.DiskMemoryLevel
                                    : computedDiskMemoryLevel;

        // The only update that is skipped is a move to Normal from a non-normal level while
        // goingBackToNormal is false. For example, with the current level Low and a measured
        // Normal, the level stays Low unless the caller passes true.
        if (goingBackToNormal || DiskMemoryLevel.isNormal(diskMemoryLevel) || newLevel != DiskMemoryLevel.Normal)
        {
            // A trace is added only when the level actually changes. The Low and Critical levels
            // also write a warning to the platform log.
            if (diskMemoryLevel != newLevel)
            {
                TraceEvent trace = new TraceEvent(System.currentTimeMillis());
                trace.value = newLevel.toString();
                getTraceLogger().addTrace("disk_memory_level", trace);

                if (newLevel == DiskMemoryLevel.Low)
                {
                    Log.w(JalvibexInternal.LOG_TAG, "Running low on disk memory, disabling video and logs.");
                }
                else if (newLevel == DiskMemoryLevel.Critical)
                {
                    Log.w(JalvibexInternal.LOG_TAG, "We completely run out of disk space.");
                }
            }

            diskMemoryLevel = newLevel;
        }
    }

    public boolean isServiceMode()
    {
        return serviceMode;
    }

    public void onLaunchedFromServiceChanged2(boolean launchedFromService)
    {
        // Repeated calls with the same value return immediately and change nothing.
        if (serviceMode == launchedFromService) { return; }

        // Entering service mode replaces the reason unless the current reason reports isStable.
        // Leaving service mode restores RecordingNotStarted only when the reason was
        // LaunchedFromService. Both branches expect initNoVideoReason to have set a reason
        // already.
        if (launchedFromService && !getNoVideoReason().isStable())
        {
            setNoVideoReason(NoVideoReason.LaunchedFromService);

            DebugLog.debug(TAG, "onLaunchedFromServiceChanged(): NoVideoReason.LaunchedFromService", true);
        }
        else if (!launchedFromService && getNoVideoReason() == NoVideoReason.LaunchedFromService)
        {
            setNoVideoReason(NoVideoReason.RecordingNotStarted);

            DebugLog.debug(TAG, "onLaunchedFromServiceChanged(): NoVideoReason.RecordingNotStarted", true);
        }

        serviceMode = launchedFromService;

        // Expects settings to be built. Only the notification bar and shake flags are recomputed
        // from the new mode.
        settings.setNotificationBarTriggerEnabled(isNotificationBarTriggerEnabled(serviceMode));
        settings.setShakeToReportEnabled(isShakeToReportEnabled(serviceMode));
    }

    public InputMonitor getInputMonitor()
    {
        return inputMonitor;
    }

    public DataListener getDataListener()
    {
        return dataListener;
    }

    void setDataListener(DataListener v)
    {
        dataListener = v;
    }

    public EventListener getEventListener()
    {
        return eventListener;
    }

    void setEventListener(EventListener v)
    {
        eventListener = v;
    }

    public StateHolder getStateHolder()
    {
        return stateHolder;
    }

    public ReentrantLock getConfigLock()
    {
        return configLock;
    }

    public boolean isScreenSecured()
    {
        // Dereferences lifecycleInfo without a null check, so it expects setLifecycleInfo to have
        // been called.
        return secureMode || lifecycleInfo.hasSecureActivity();
    }

    public boolean isPaused()
    {
        // With no lifecycle provider, this reports not paused even if secureMode is true.
        // Otherwise, any one of secure mode, a secure activity or paused screen capture counts.
        if (lifecycleInfo == null)
        {
            return false;
        }
        else
        {
            return secureMode || lifecycleInfo.hasSecureActivity() || ScreenCapture.getInstance().isCapturePaused();
        }
    }

    public void setSecureMode(boolean secure)
    {
        // A capture trace is recorded on every call, before any event is dispatched. Paused or
        // Resumed is dispatched only when the value actually changes.
        boolean changed = this.secureMode != secure;
        this.secureMode = secure;

        this.refreshCaptureState();

        if (changed)
        {
            if (secure)
            {
                LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.Paused);
            }
            else
            {
                LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.Resumed);
            }
        }
    }

    public boolean isSecureMode()
    {
        return this.secureMode;
    }

    public void recordCaptureState(Long timestampParam)
    {
        // A null timestamp means the current time.
        long ts = (timestampParam == null) ?
                System.currentTimeMillis() : timestampParam;
        TraceEvent markEvent = new TraceEvent(ts);

        // Follows isPaused, so with secureMode true and no lifecycle provider, the trace value is
        // Active.
        String value = isPaused() ? TraceLogger.CaptureState.Paused.toString() : TraceLogger.CaptureState.Active.toString();

        markEvent = markEvent.withValue(value);
        traceLogger.addTrace("capture", markEvent);
    }

    public void refreshCaptureState()
    {
        this.recordCaptureState(null);
    }

    public ActivityLifecycleInfoProvider getLifecycleInfo()
    {
        return lifecycleInfo;
    }

    public void setLifecycleInfo(ActivityLifecycleInfoProvider activityLifecycleInfoProvider)
    {
        lifecycleInfo = activityLifecycleInfoProvider;
    }

    public Application getApplication()
    {
        // Returns null before initialize, or once the weak reference has been cleared.
        return applicationRef == null ? null : applicationRef.get();
    }

    public void setApplication(Application app)
    {
        // A null argument keeps the current reference.
        if (app == null)
        {
            return;
        }

        this.applicationRef = new WeakReference<>(app);
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public Context getDisplayContext()
    {
        // Created on first use from the default display and then turned into an overlay window
        // context. It expects an Application, and the cached value is returned on later calls.
        if (displayContext == null)
        {
            DisplayManager dm = (DisplayManager)getApplication().getSystemService(Context.DISPLAY_SERVICE);
            displayContext = getApplication().createDisplayContext(dm.getDisplay(Display.DEFAULT_DISPLAY))
                    .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);

        }

        return displayContext;
    }

    public ScheduledThreadPoolExecutor getUiExecutor()
    {
        return uiExecutor;
    }

    public ScheduledThreadPoolExecutor getBackgroundExecutor()
    {
        return backgroundExecutor;
    }

    public ResourceCache getResourceCache()
    {
        return resourceCache;
    }

    public VideoRecorderConfig getVideoRecorder()
    {
        return recorder;
    }

    public ResourceStore getResourceStore()
    {
        return resourceStore;
    }

    public DeviceInfoProvider getDeviceInfo()
    {
        return deviceInfo;
    }

    public PersistentCompositeVideoInfo getCompositeVideoInfo()
    {
        return compositeVideoInfo;
    }

    public TraceLogger getTraceLogger()
    {
        return traceLogger;
    }

    public StatsCollector getStatsCollector()
    {
        return statsCollector;
    }

    public CoreSettings getSettings() { return settings; }
    //endregion

    public Environment buildEnvironment(Context context)
    {
        // Since this class is a singleton, this is the same settings object as the field.
        // buildEnvironment therefore expects initialize to have built it and to have set
        // resourceStore, which is read further down.
        CoreSettings settings = getInstance().getSettings();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final String deviceLocale = Locale.getDefault().toString();
        Environment environment = new Environment();
        environment.platform = new Environment.Platform();
        environment.platform.type = "android";
        environment.platform.version = String.valueOf(Build.VERSION.SDK_INT);
        environment.platform.release_name = Build.VERSION.RELEASE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // On preview builds the version becomes "Preview N". For example, PREVIEW_SDK_INT 1
            // gives "Preview 1". The release name is then taken from RELEASE_OR_PREVIEW_DISPLAY on
            // API 33 and above, or from RELEASE_OR_CODENAME on API 30 to 32, and only when that
            // value is non-empty.
            if (Build.VERSION.PREVIEW_SDK_INT != 0)
            {
                environment.platform.version = "Preview " + Build.VERSION.PREVIEW_SDK_INT;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    if (!TextUtils.isEmpty(Build.VERSION.RELEASE_OR_PREVIEW_DISPLAY))
                    {
                        environment.platform.release_name = Build.VERSION.RELEASE_OR_PREVIEW_DISPLAY;
                    }
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    if (!TextUtils.isEmpty(Build.VERSION.RELEASE_OR_CODENAME))
                    {
                        environment.platform.release_name = Build.VERSION.RELEASE_OR_CODENAME;
                    }
                }
            }
        }

        environment.platform.disk_free = deviceInfo.getRootAvailableMb();
        environment.platform.disk_total = deviceInfo.getRootTotalMb();
        // Under limited access, the external storage figures are left unset.
        if (!AppUtils.isLimitedAccess(context))
        {
            environment.platform.sd_card_free = deviceInfo.getExternalAvailableMb();
            environment.platform.sd_card_total = deviceInfo.getExternalTotalMb();
        }

        environment.platform.supported_abis = DeviceInfoProvider.getSupportedAbis();

        environment.platform.mem = new Environment.Memory();
        int totalSystemMemory = deviceInfo.getTotalMemoryMb(context);
        // A total of zero leaves both system memory fields unset. The app memory class is filled
        // in either way.
        if (totalSystemMemory != 0)
        {
            environment.platform.mem.system_total = totalSystemMemory;
            environment.platform.mem.system_free = deviceInfo.getAvailableMemoryMb(context);
        }
        environment.platform.mem.app_total = deviceInfo.getMemoryClass(context);

        environment.platform.locale = deviceLocale;
        // Extended locale information is filled in only from API 24 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            environment.platform.locale_extended_info = new Environment.LocaleExtendedInfo();
            environment.platform.locale_extended_info.chosen_locales = DeviceInfoProvider.getSupportedLocales();
            environment.platform.locale_extended_info.display_locale = Locale.getDefault(Locale.Category.DISPLAY).toString();
            environment.platform.locale_extended_info.format_locale = Locale.getDefault(Locale.Category.FORMAT).toString();
        }

        environment.platform.jailbreak = deviceInfo.isJailbroken();

        environment.app = new Environment.App();
        environment.app.package_id = context.getApplicationContext().getPackageName();
        environment.app.version = deviceInfo.getAppVersionName(context);
        environment.app.build = String.valueOf(deviceInfo.getAppVersionCode(context));
        environment.app.androidSdk = new Environment.AndroidSdk();
        environment.app.androidSdk.target_sdk_version = context.getApplicationInfo().targetSdkVersion;
        // ApplicationInfo.minSdkVersion exists only from API 24, so older devices leave this field
        // unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            environment.app.androidSdk.min_sdk_version = context.getApplicationInfo().minSdkVersion;
        }
        environment.app.installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        environment.app.debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        environment.app.debugger_attached = Debug.isDebuggerConnected();
        environment.app.debug = BuildConfigReader.isDebug(context);
        environment.app.build_type = BuildConfigReader.getBuildType(context);
        environment.app.build_flavor = BuildConfigReader.getBuildFlavor(context);
        environment.app.locale = deviceLocale;
        environment.app.instant = AppUtils.isInstantApp(context);
        environment.app.mdm_config = DeviceInfoProvider.isWorkProfile(context);

        environment.hardware = new Environment.Hardware();
        environment.hardware.model = Build.MODEL;
        environment.hardware.manufacturer = Build.MANUFACTURER;
        // Battery, charging and general network data are skipped under limited access. Carrier
        // information is still collected.
        if (!AppUtils.isLimitedAccess(context))
        {
            environment.hardware.battery = deviceInfo.getBatteryLevel(context);
            environment.hardware.charging = deviceInfo.getChargingState(context);
            environment.hardware.network = deviceInfo.getGeneralNetworkInfo(context);
        }
        environment.hardware.carrier = deviceInfo.getCellularNetworkInfo(context);
        // When the device and network names must not be captured, the carrier and network objects
        // are redacted in place, and the device name is replaced with a fixed marker.
        if (!settings.isCaptureDeviceAndNetworkNames())
        {
            Redactor.redact(environment.hardware.carrier);
            Redactor.redact(environment.hardware.network);
        }
        environment.hardware.android_id = DeviceInfoProvider.getAndroidId(context);
        environment.hardware.device_id = getResourceStore().getDeviceId();
        environment.hardware.device_id2 = getResourceStore().getDeviceId2();
        environment.hardware.device_id3 = getResourceStore().getDeviceId3();
        environment.hardware.screen = new Environment.Screen();
        environment.hardware.screen.width = deviceInfo.getScreenSize(context).x;
        environment.hardware.screen.height = deviceInfo.getScreenSize(context).y;
        environment.hardware.screen.scale = deviceInfo.getDisplayScale(context);
        environment.hardware.screen.density = deviceInfo.getDensity(context);
        environment.hardware.screen.density_dpi = deviceInfo.getDensityDpi(context);
        environment.hardware.screen.xdpi = metrics.xdpi;
        environment.hardware.screen.ydpi = metrics.ydpi;
        environment.hardware.screen.density_dpi_name = DeviceInfoProvider.getDensityBucket(metrics);
        environment.hardware.screen.scaled_density = metrics.scaledDensity;
        if (settings.isCaptureDeviceAndNetworkNames()) {
            environment.hardware.name = deviceInfo.getDeviceName(context);
        } else {
            environment.hardware.name = "<redacted>";
        }
        environment.hardware.gpu = deviceInfo.getGpu();

        environment.sdk = new Environment.Sdk();
        // Fixed strings reported as the SDK version and build.
        environment.sdk.version = "5.0.5";
        environment.sdk.build = "2c906205";

        // The volatile field is read once into a local, so the check and the assignment see the
        // same object.
        LaunchOptions launchOptions = this.launchOptions;
        if (launchOptions != null)
        {
            environment.sdk.options = launchOptions;
        }
        else
        {
            // A copy is taken under the lock, and the CustomBuildUuid entry is removed from the
            // copy only. The live options keep it.
            synchronized (options)
            {
                HashMap<String, Object> sdkOptions = new HashMap<>(options);

                sdkOptions.remove("CustomBuildUuid");

                environment.sdk.options = sdkOptions;
            }
        }

        return environment;
    }

    public void generateBuildUuid(String accessToken)
    {
        // The seed joins the token, the version name and the version code with "|".
        // nameUUIDFromBytes produces a name-based UUID, so the same three inputs always give the
        // same UUID. A null token becomes the text "null" in the seed.
        String seed = accessToken + "|" + deviceInfo.getAppVersionName(getApplication()) + "|" + deviceInfo.getAppVersionCode(getApplication());
        buildUuid = UUID.nameUUIDFromBytes(seed.getBytes()).toString();
    }

    public void setBuildUuid(String buildUUID)
    {
        this.buildUuid = buildUUID;
    }

    public String getBuildUuid()
    {
        return buildUuid;
    }

    String getCustomBuildUuid()
    {
        // Only a String value counts. A missing key or a value of another type gives null.
        return getStringOption("CustomBuildUuid", null);
    }

    public boolean shouldRecordVideo()
    {
        // Expects settings to be built. The settings object makes the final decision, using
        // isVideoEnabled as its input.
        return settings.isVideoRecordingAllowed(isVideoEnabled());
    }

    public boolean isUploadEnabled()
    {
        return settings.isUploadEnabled();
    }

    public void setNoVideoReason(NoVideoReason reason)
    {
        noVideoReason = reason;
    }

    public InternalVideoMode getVideoMode()
    {
        InternalVideoMode videoMode = InternalVideoMode.None;

        // The three early exits return None when the native library is not loaded, when there is
        // no recorder yet, or when the disk level is not normal.
        if (!mainLibLoaded)
        {
            return videoMode;
        }

        if (recorder == null)
        {
            return videoMode;
        }

        if (!DiskMemoryLevel.isNormal(diskMemoryLevel))
        {
            return videoMode;
        }
        
        // forceV3 lifts only the limited-device restriction, not the API level minimum.
        boolean forceV3 = getBooleanValueOption("forceVideoModeV3", false);
        boolean needV3LimitationCheck = DeviceInfoProvider.isLimitedVideoDevice() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O;

        videoMode = recorder.getVideoMode();
        // A configured None is returned here, before the fallback step, so the fallback never
        // replaces an explicitly configured None.
        if (videoMode == InternalVideoMode.None)
        {
            return videoMode;
        }

        // V3 needs a recent enough SDK and is turned off on limited devices below API 26 unless forced.
        if (videoMode == InternalVideoMode.V3)
        {
            if (Build.VERSION.SDK_INT < MIN_V3_SDK_INT)
            {
                videoMode = InternalVideoMode.None;
            }
        }
        if (videoMode == InternalVideoMode.V3 && needV3LimitationCheck && !forceV3)
        {
            videoMode = InternalVideoMode.None;
        }

        // The fallback applies only when V3 was dropped above. For example, V3 on API 23 with
        // fallback V1 gives V1.
        if (videoMode == InternalVideoMode.None && recorder.getFallbackVideoMode() != null)
        {
            videoMode = recorder.getFallbackVideoMode();
        }

        return videoMode;
    }

    public boolean isWrapperType(final String wrapperType)
    {
        Map wrapperInfo = getWrapperInfo();
        Object type = wrapperInfo == null ? null : wrapperInfo.get("type");

        // The comparison ignores case. The argument must be non-null, because it is the receiver
        // of equalsIgnoreCase. Unlike getCachedWrapperType, this reads the options on every call.
        return type instanceof String && wrapperType.equalsIgnoreCase((String) type);
    }

    public NoVideoReason getNoVideoReason()
    {
        return noVideoReason;
    }

    public Bitmap getScreenshot()
    {
        // Expects resourceStore to be set. A missing screenshot flag or a disk level that is not
        // normal returns null.
        boolean haveScreenshot = resourceStore.hasScreenshot();
        if (!haveScreenshot || !DiskMemoryLevel.isNormal(getDiskMemoryLevel()))
        {
            return null;
        }

        ScreenshotSource captureType = resourceStore.isSingleFrameScreenshot()
                ? ScreenshotSource.SingleFrame
                : ScreenshotSource.Video;
        // A screenshot taken from video is returned only while video recording is allowed.
        if (captureType == ScreenshotSource.Video && !shouldRecordVideo())
        {
            return null;
        }

        Bitmap frame = null;

        try
        {
            // The live last frame is tried first. Running out of memory while reading it gives
            // null instead of an error.
            frame = ScreenCapture.getInstance().getLastFrame();
        }
        catch (OutOfMemoryError e)
        {
            return null;
        }

        // If there is no live frame, the stored screenshot file is loaded. A null result while the
        // store claims a screenshot exists is logged as a warning.
        if (frame == null)
        {
            try
            {
                frame = getResourceCache().loadScreenshot();
            }
            catch (OutOfMemoryError e) {
                return null;
            }

            if (frame == null)
            {
                DebugLog.warn(TAG, "Screenshot file does not exist and HaveScreenshot preference is true");
            }
        }

        return frame;
    }

    public void setUserEmail(String userEmail)
    {
        // The volatile store is read once, so the null check and the call use the same reference.
        // Before initialize the email is buffered, and a later call replaces the buffered one.
        ResourceStore store = resourceStore;
        if (store == null)
        {
            pendingEmail = userEmail;
        }
        else
        {
            store.setUserEmail(userEmail);
        }
    }

    public String getUserEmail()
    {
        ResourceStore store = resourceStore;

        // Before the store exists, the buffered email is returned.
        return store == null
                ? pendingEmail
                : store.getUserEmail();
    }

    public void setAttribute(String attrKey, Object attrValue)
    {
        // A null or empty key is ignored.
        if (StringUtils.isNullOrEmpty(attrKey)) { return; }

        ResourceStore store = resourceStore;

        if (store == null)
        {
            // Before the store exists, a null value removes the buffered key and any other value
            // replaces it.
            if (attrValue == null) { pendingAttributes.remove(attrKey); }
            else { pendingAttributes.put(attrKey, attrValue); }
            return;
        }

        // This is a read, modify and write of the whole attribute JSON, so two concurrent setters
        // can interleave between the get and the set.
        JSONObject json = store.getAttributes();
        if (json == null) { json = new JSONObject(); }

        if (attrValue != null)
        {
            try
            {
                // The value is normalized before it is put.
                Object value = JsonUtils.normalize(attrValue);

                json.put(attrKey, value);

                // The size check runs on the json that already contains the new value
                if (!validateAttributeSize(json, attrKey, value)) { return; }
            }
            catch (JSONException json_e)
            {
                // A JSONException is logged, and execution still reaches setAttributes with the
                // JSON as it stands.
                DebugLog.error(TAG, "Failed to update attributes json", json_e);
            }
        }
        else
        {
            // A null value removes the key.
            json.remove(attrKey);
        }

        store.setAttributes(json);
    }

    public Object getAttribute(String attrKey)
    {
        // A null or empty key gives null.
        if (StringUtils.isNullOrEmpty(attrKey)) { return null; }

        ResourceStore store = resourceStore;

        if (store == null)
        {
            // Before the store exists, the buffered value is returned.
            return pendingAttributes.get(attrKey);
        }

        JSONObject json = store.getAttributes();
        if (json == null) { json = new JSONObject(); }

        // A missing key gives null. A value that is present is returned in its stored JSON form.
        if (!json.has(attrKey)) { return null; }

        try
        {
            return json.get(attrKey);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    public void clearAttributes()
    {
        // Expects resourceStore to be set. The pending map is cleared too, so nothing buffered is
        // replayed by a later flushPending.
        resourceStore.clearAttributes();
        pendingAttributes.clear();
    }

    public TraceListener getTraceListener()
    {
        return traceListener;
    }

    /**
     * Written only by traceListener for the "network" key.
     */
    private volatile String networkType;

    public NetworkStatus getNetworkStatus()
    {
        // Uses the latest "network" trace value, which is null until the first such trace arrives.
        return NetworkStatus.get(networkType);
    }

    public String getCachedWrapperType()
    {
        // The Holder stores even a null result, so the lookup runs only once. Options changed by a
        // later initialize are not reflected here.
        if (wrapperType == null)
        {
            wrapperType = new Holder<>(getWrapperType());
        }

        return wrapperType.value;
    }

    public float getFloatOption(String optionName, float defaultValue)
    {
        // Accepts a Float, or a Double narrowed to float. For example, 0.5 stored as a Double
        // gives 0.5f, while 1 stored as an Integer gives the default.
        synchronized (options)
        {
            if (!options.containsKey(optionName))
            {
                return defaultValue;
            }
            if (options.get(optionName) instanceof Float)
            {
                return (Float)options.get(optionName);
            }
            else if (options.get(optionName) instanceof Double)
            {
                return ((Double)options.get(optionName)).floatValue();
            }

            return defaultValue;
        }
    }

    public FrameRate getFrameRateOption(String key, FrameRate defaultValue)
    {
        synchronized (options)
        {
            // Accepts the enum itself or an Integer mapped through fromIntValue. An integer that
            // maps to nothing gives the default.
            if (!options.containsKey(key)) { return defaultValue; }

            Object option = options.get(key);
            if (option instanceof FrameRate)
            {
                return (FrameRate)option;
            }
            if (option instanceof Integer)
            {
                FrameRate rate = FrameRate.fromIntValue((Integer)option);
                if (rate != null) { return rate; }
            }

            return defaultValue;
        }
    }

    VideoMode getVideoModeOption(String optionName, VideoMode defaultValue)
    {
        // An Integer is used as an ordinal index into VideoMode.values(). For example, 0 gives the
        // first constant, while -1 or the number of constants gives the default. Reordering the
        // enum changes what each integer means.
        synchronized (options)
        {
            if (!options.containsKey(optionName))
            {
                return defaultValue;
            }
            if (options.get(optionName) instanceof VideoMode)
            {
                return (VideoMode)options.get(optionName);
            }
            else if (options.get(optionName) instanceof Integer)
            {
                int option = (Integer) options.get(optionName);
                if (option >= 0 && option < VideoMode.values().length)
                {
                    return VideoMode.values()[option];
                }

                return defaultValue;
            }

            return defaultValue;
        }
    }

    VideoQuality getVideoQualityOption(String optionName, VideoQuality defaultValue)
    {
        // Uses the same ordinal rule as getVideoModeOption, here applied to VideoQuality.values().
        synchronized (options)
        {
            if (!options.containsKey(optionName))
            {
                return defaultValue;
            }
            if (options.get(optionName) instanceof VideoQuality)
            {
                return (VideoQuality)options.get(optionName);
            }
            else if (options.get(optionName) instanceof Integer)
            {
                int option = (Integer) options.get(optionName);
                if (option >= 0 && option < VideoQuality.values().length)
                {
                    return VideoQuality.values()[option];
                }

                return defaultValue;
            }

            return defaultValue;
        }
    }

    public boolean getBooleanOptionOrDefault(String optionName, boolean defaultValue)
    {
        // The primitive default is boxed and passed through, so a missing or non-Boolean option
        // gives that default.
        Boolean option = getBooleanValueOption(optionName, defaultValue);

        return option != null ? option : defaultValue;
    }

    public JalvibexLogLevel getLogLevelOption(String optionName, JalvibexLogLevel defaultValue)
    {
        // Accepts the enum or an Integer mapped through fromIntValue. An unknown integer gives the
        // default.
        synchronized (options)
        {
            if (!options.containsKey(optionName))
            {
                return defaultValue;
            }
            if (options.get(optionName) instanceof JalvibexLogLevel)
            {
                return (JalvibexLogLevel)options.get(optionName);
            }
            else if (options.get(optionName) instanceof Integer)
            {
                JalvibexLogLevel logLevel = JalvibexLogLevel.fromIntValue((Integer)options.get(optionName));
                if (logLevel != null)
                {
                    return logLevel;
                }

                return defaultValue;
            }

            return defaultValue;
        }
    }

    public IssueSeverity getIssueSeverityOption(String optionName, IssueSeverity defaultValue)
    {
        // Accepts the enum or an Integer mapped through fromIntValue. An unknown integer gives the
        // default.
        synchronized (options)
        {
            if (!options.containsKey(optionName))
            {
                return defaultValue;
            }
            if (options.get(optionName) instanceof IssueSeverity)
            {
                return (IssueSeverity)options.get(optionName);
            }
            else if (options.get(optionName) instanceof Integer)
            {
                IssueSeverity severity = IssueSeverity.fromIntValue((Integer)options.get(optionName));
                if (severity != null)
                {
                    return severity;
                }

                return defaultValue;
            }

            return defaultValue;
        }
    }

    public Boolean getBooleanValueOption(String optionName, Boolean defaultValue)
    {
        // Holds the options monitor around the static helper, which takes no lock itself.
        synchronized (options)
        {
            return getBooleanOption(options, optionName, defaultValue);
        }
    }

    public String getStringOption(String optionName, String defaultValue)
    {
        synchronized (options)
        {
            if (!options.containsKey(optionName))
            {
                return defaultValue;
            }
            // Only a String value counts. A value of any other type gives the default.
            if (options.get(optionName) instanceof String)
            {
                return (String)options.get(optionName);
            }

            return defaultValue;
        }
    }

    public int getIntOptionOrDefault(String optionName, int defaultValue)
    {
        // The primitive default is boxed and passed through, so a missing or non-Integer value
        // gives that default.
        Integer option = getIntegerOption(optionName, defaultValue);

        return option != null ? option : defaultValue;
    }

    public Integer getIntegerOption(String optionName, Integer defaultValue)
    {
        synchronized (options)
        {
            if (!options.containsKey(optionName))
            {
                return defaultValue;
            }
            // Only an Integer counts. For example, 30 stored as a Long or as a Double gives the
            // default.
            if (options.get(optionName) instanceof Integer)
            {
                return (Integer)options.get(optionName);
            }

            return defaultValue;
        }
    }

    public boolean isCustomNativeBuild()
    {
        // Before initialize there is no store, so this returns false.
        if (resourceStore == null)
        {
            return false;
        }

        // Returns true only when the store's build marker equals 99098.
        return resourceStore.getBuildMarker() == 99098;
    }

    /**
     * Set to true by initialize when service mode is on. Otherwise it changes only through
     * setAppInBackground.
     */
    private volatile boolean inBackground = false;
    void setAppInBackground(boolean isInBackground)
    {
        inBackground = isInBackground;
    }

    public boolean isAppInBackground()
    {
        return inBackground;
    }
}
