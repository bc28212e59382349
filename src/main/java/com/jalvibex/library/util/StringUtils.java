/*
 * Small string helpers: null-or-empty checks, turning empty text into null, and encoding bytes as
 * hex.
 */
package com.jalvibex.library.util;

public class StringUtils
{
    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    public static String emptyToNull(String value)
    {
        return isNullOrEmpty(value) ? null : value;
    }

    /**
     * Lowercase hex, two digits a byte.
     */
    public static String encodeHex(byte[] bytes)
    {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // Masking with 0xff turns a signed byte into 0 to 255, so -1 becomes "ff" rather than
            // a sign-extended value.
            result.append(String.format("%02x", b & 0xff));
        }

        return result.toString();
    }
}
