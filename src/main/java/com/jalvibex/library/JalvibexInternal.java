/*
 * Holds one public static string constant; the class has no other members.
 */
package com.jalvibex.library;

public class JalvibexInternal
{
    public static final String LOG_TAG = "Jalvibex";
}
