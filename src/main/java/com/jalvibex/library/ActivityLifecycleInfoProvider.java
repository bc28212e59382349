/*
 * Counts an activity as started from onActivityStarted until onActivityStopped. isActive is true
 * while any activity is between the two, and hasSecureActivity checks only those activities. Every
 * method that touches the list holds this object's lock. The other callbacks do nothing.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the started activities. The app registers it with its Application and hands it to
 * JalvibexCore.setLifecycleInfo.
 */
public class ActivityLifecycleInfoProvider implements LifecycleInfo, Application.ActivityLifecycleCallbacks
{
    /**
     * Holds one entry per start call. remove drops one equal entry, so stopping an activity that
     * never started changes nothing.
     */
    private final List<Activity> startedActivities = new ArrayList<>();

    @Override
    public synchronized boolean isActive()
    {
        return !startedActivities.isEmpty();
    }

    public synchronized boolean hasSecureActivity()
    {
        for (Activity activity : startedActivities)
        {
            Window window = activity.getWindow();
            // An activity without a window counts as not secure.
            if (window != null && (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0)
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity)
    {
        startedActivities.add(activity);
    }

    @Override
    public synchronized void onActivityStopped(Activity activity)
    {
        startedActivities.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
