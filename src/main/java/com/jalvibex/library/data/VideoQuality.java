/*
 * Video quality levels, in order Default, Medium and High; ExampleApp passes High.
 */
package com.jalvibex.library.data;

public enum VideoQuality
{
    Default,
    Medium,
    High
}
