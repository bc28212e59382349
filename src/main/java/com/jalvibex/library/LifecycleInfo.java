/*
 * Reports whether the app is active; ActivityLifecycleInfoProvider implements it from its started
 * activities.
 */
package com.jalvibex.library;

public interface LifecycleInfo
{
    boolean isActive();
}
