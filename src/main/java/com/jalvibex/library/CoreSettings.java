/*
 * Holds the library settings in package-visible fields, filled through the Builder, whose setters
 * each write one field and return the builder for chaining. The two trigger flags are volatile and
 * have public setters, so a change written on one thread is seen by readers on other threads
 * without a lock. isUploadEnabled combines the WifiOnlyUpload setting with the network status that
 * JalvibexCore reports.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;

/**
 * The settings that initialize builds from the options. Only the trigger settings change later,
 * when the service mode changes.
 */
public class CoreSettings
{
    int logBufferSize;
    int maxAttachmentCount;
    int sessionTimeout;
    /**
     * Volatile, like notificationBarTriggerEnabled, because setShakeToReportEnabled can change it
     * after build while other threads read it.
     */
    volatile boolean shakeToReportEnabled;
    boolean screenshotTriggerEnabled;
    volatile boolean notificationBarTriggerEnabled;
    boolean crashReportEnabled;
    boolean ndkCrashReportEnabled;
    /**
     * A JalvibexLogLevel carries an android.util.Log priority, such as Log.WARN for Warning.
     */
    JalvibexLogLevel logLevel;
    boolean monitorNetwork;
    int bodySizeLimit;
    int maxDataSize;
    /**
     * Has three states: null and false both leave uploads enabled, and true makes them wait for
     * Wifi.
     */
    Boolean wifiOnlyUpload;
    /**
     * This and the other Boolean fields are boxed, so they can hold null when never set. The
     * primitive fields instead default to false or 0.
     */
    Boolean reportPrioritySelector;
    IssueSeverity defaultBugPriority;
    IssueSeverity defaultCrashPriority;
    boolean captureLogs;
    Boolean screenshotEnabled;
    Boolean viewHierarchyEnabled;
    boolean recordHttpBodyWithoutType;
    boolean captureDeviceAndNetworkNames;
    boolean handleAnr;
    boolean anrIgnoreDebugger;
    Boolean rememberUserDecisionForScreenCapture;
    Boolean reportSummaryRequired;
    Boolean reportDescriptionRequired;
    Boolean reportEmailRequired;
    Boolean reportLabelsEnabled;
    Boolean reportLabelsRequired;
    Boolean skipFramesOnScroll;

    /**
     * Returns bodySizeLimit as set through Builder.setBodySizeLimit; it is 0 when the builder
     * never set it.
     */
    public int getMaxBodySize()
    {
        return bodySizeLimit;
    }

    public boolean isCaptureDeviceAndNetworkNames()
    {
        return captureDeviceAndNetworkNames;
    }

    /**
     * A plain volatile write with no lock; the next read on any thread sees it.
     */
    public void setNotificationBarTriggerEnabled(boolean enabled)
    {
        notificationBarTriggerEnabled = enabled;
    }

    public void setShakeToReportEnabled(boolean enabled)
    {
        shakeToReportEnabled = enabled;
    }

    /**
     * With WifiOnlyUpload set, uploads wait until the last "network" trace says Wifi.
     */
    public boolean isUploadEnabled()
    {
        // The order of the checks matters: unboxing happens only after the null check, and the
        // network is queried only when WifiOnlyUpload is true. Trace: null gives true, false gives
        // true, and true gives true only when getNetworkStatus returns Wifi, so Mobile,
        // NotReachable or null give false.
        return wifiOnlyUpload == null || !wifiOnlyUpload || JalvibexCore.getInstance().getNetworkStatus() == NetworkStatus.Wifi;
    }

    /**
     * No setting here forbids video, so it follows videoEnabled.
     */
    public boolean isVideoRecordingAllowed(boolean videoEnabled)
    {
        return videoEnabled;
    }

    public static class Builder
    {
        /**
         * The one instance every setter writes into. build hands out this same object, not a copy,
         * so setter calls after build still change it.
         */
        private final CoreSettings settings = new CoreSettings();

        public Builder setLogBufferSize(int value) { settings.logBufferSize = value; return this; }
        public Builder setMaxAttachmentCount(int value) { settings.maxAttachmentCount = value; return this; }
        public Builder setSessionTimeout(int value) { settings.sessionTimeout = value; return this; }
        public Builder setShakeToReportEnabled(boolean value) { settings.shakeToReportEnabled = value; return this; }
        public Builder setScreenshotTriggerEnabled(boolean value) { settings.screenshotTriggerEnabled = value; return this; }
        public Builder setNotificationBarTriggerEnabled(boolean value) { settings.notificationBarTriggerEnabled = value; return this; }
        public Builder setCrashReportEnabled(boolean value) { settings.crashReportEnabled = value; return this; }
        public Builder setNdkCrashReportEnabled(boolean value) { settings.ndkCrashReportEnabled = value; return this; }
        public Builder setLogLevel(JalvibexLogLevel value) { settings.logLevel = value; return this; }
        public Builder setMonitorNetwork(boolean value) { settings.monitorNetwork = value; return this; }
        public Builder setBodySizeLimit(int value) { settings.bodySizeLimit = value; return this; }
        public Builder setMaxDataSize(int value) { settings.maxDataSize = value; return this; }
        public Builder setWifiOnlyUpload(Boolean value) { settings.wifiOnlyUpload = value; return this; }
        public Builder setReportPrioritySelector(Boolean value) { settings.reportPrioritySelector = value; return this; }
        public Builder setDefaultBugPriority(IssueSeverity value) { settings.defaultBugPriority = value; return this; }
        public Builder setDefaultCrashPriority(IssueSeverity value) { settings.defaultCrashPriority = value; return this; }
        public Builder setCaptureLogs(boolean value) { settings.captureLogs = value; return this; }
        public Builder setScreenshotEnabled(Boolean value) { settings.screenshotEnabled = value; return this; }
        public Builder setViewHierarchyEnabled(Boolean value) { settings.viewHierarchyEnabled = value; return this; }
        public Builder setRecordHttpBodyWithoutType(boolean value) { settings.recordHttpBodyWithoutType = value; return this; }
        public Builder setCaptureDeviceAndNetworkNames(boolean value) { settings.captureDeviceAndNetworkNames = value; return this; }
        public Builder setHandleAnr(boolean value) { settings.handleAnr = value; return this; }
        public Builder setAnrIgnoreDebugger(boolean value) { settings.anrIgnoreDebugger = value; return this; }
        public Builder setRememberUserDecisionForScreenCapture(Boolean value) { settings.rememberUserDecisionForScreenCapture = value; return this; }
        public Builder setReportSummaryRequired(Boolean value) { settings.reportSummaryRequired = value; return this; }
        public Builder setReportDescriptionRequired(Boolean value) { settings.reportDescriptionRequired = value; return this; }
        public Builder setReportEmailRequired(Boolean value) { settings.reportEmailRequired = value; return this; }
        public Builder setReportLabelsEnabled(Boolean value) { settings.reportLabelsEnabled = value; return this; }
        public Builder setReportLabelsRequired(Boolean value) { settings.reportLabelsRequired = value; return this; }
        public Builder setSkipFramesOnScroll(Boolean value) { settings.skipFramesOnScroll = value; return this; }

        public CoreSettings build()
        {
            return settings;
        }
    }
}
