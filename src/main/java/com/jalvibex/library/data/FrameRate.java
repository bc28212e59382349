/*
 * Frame rates with their frames-per-second value; High is 30.
 */
package com.jalvibex.library.data;

public enum FrameRate
{
    High(30);

    private final int value;

    FrameRate(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Searches the constants by value: 30 gives High, and any other number gives null.
     */
    public static FrameRate fromIntValue(int value)
    {
        for (FrameRate rate : values())
        {
            if (rate.value == value) { return rate; }
        }

        return null;
    }
}
