/*
 * Video modes inside the library, matching VideoMode constant by constant by name; only None has
 * no video.
 */
package com.jalvibex.library.data;

public enum InternalVideoMode
{
    None,
    V1,
    V2,
    V3,
    V4;

    /**
     * Maps by name; null gives null.
     */
    public static InternalVideoMode getByVideoMode(VideoMode mode)
    {
        return mode == null ? null : valueOf(mode.name());
    }

    public boolean hasVideo()
    {
        return this != None;
    }
}
