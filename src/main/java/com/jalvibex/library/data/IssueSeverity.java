/*
 * Issue severities with numeric values: Blocker is 1 and High is 2.
 */
package com.jalvibex.library.data;

public enum IssueSeverity
{
    Blocker(1),
    High(2);

    private final int value;

    IssueSeverity(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Linear search by value: 2 gives High, and an unmatched number such as 3 gives null.
     */
    public static IssueSeverity fromIntValue(int value)
    {
        for (IssueSeverity severity : values())
        {
            if (severity.value == value) { return severity; }
        }

        return null;
    }
}
