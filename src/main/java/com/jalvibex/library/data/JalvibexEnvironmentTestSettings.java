package com.jalvibex.library.data;

/**
 * Values set by tests that override what the device reports.
 */
public class JalvibexEnvironmentTestSettings
{
    public DiskMemoryLevel DiskMemoryLevel;
}
