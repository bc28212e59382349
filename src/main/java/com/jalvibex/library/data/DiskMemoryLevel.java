package com.jalvibex.library.data;

public enum DiskMemoryLevel
{
    Normal,
    Low,
    Critical;

    private static final long MEGABYTE = 1024 * 1024;

    /**
     * An unknown (null) level counts as normal, so the first update can store any level.
     */
    public static boolean isNormal(DiskMemoryLevel level)
    {
        return level == null || level == Normal;
    }

    /**
     * Under 20 MiB free is Critical, under 100 MiB Low, anything else Normal.
     */
    public static DiskMemoryLevel getByFreeDiskMemorySize(long bytes)
    {
        if (bytes < 20 * MEGABYTE)
        {
            return Critical;
        }

        return bytes < 100 * MEGABYTE ? Low : Normal;
    }
}
