/*
 * Frame orientations; VideoRecorderConfig.getFrameOrientation picks one by a RecordingMode
 * constant's name.
 */
package com.jalvibex.library;

public enum VideoOrientation
{
    Mixed,
    Portrait,
    Landscape
}
