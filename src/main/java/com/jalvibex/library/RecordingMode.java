/*
 * Recording modes; each must share a name with a VideoOrientation constant, since
 * VideoRecorderConfig maps them by name.
 */
package com.jalvibex.library;

public enum RecordingMode
{
    Mixed
}
