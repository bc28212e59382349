package com.jalvibex.library.data;

public enum NoVideoReason
{
    SdkDisabled,
    UnsupportedDevice,
    LaunchedFromService,
    RecordingNotStarted;

    /**
     * A stable reason does not change while the app runs, so the service mode does not replace it.
     */
    public boolean isStable()
    {
        return this == SdkDisabled || this == UnsupportedDevice;
    }
}
