/*
 * Two lifecycle event kinds, Paused and Resumed, carrying no data or behavior.
 */
package com.jalvibex.library.lifecycle;

public enum LifecycleEventTypes
{
    Paused,
    Resumed
}
