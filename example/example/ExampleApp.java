/*
 * Starts the library when the app process starts. A lifecycle tracker is registered with the app
 * and handed to the core singleton. The core is then initialized with an options map and an app
 * token. After that, user data is set and jailbreak detection is started.
 */
package example;

import android.app.Application;

import com.jalvibex.library.ActivityLifecycleInfoProvider;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.VideoQuality;

import java.util.HashMap;

/**
 * What an app does to start the library.
 */
public class ExampleApp extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        ActivityLifecycleInfoProvider lifecycleInfo = new ActivityLifecycleInfoProvider();
        registerActivityLifecycleCallbacks(lifecycleInfo);

        JalvibexCore core = JalvibexCore.getInstance();
        core.setLifecycleInfo(lifecycleInfo);

        HashMap<String, Object> options = new HashMap<>();
        options.put("VideoQuality", VideoQuality.High);
        options.put("MaxRecordingTime", 120);
        options.put("WifiOnlyUpload", true);
        core.initialize(this, options, "example-app-token");

        core.setUserEmail("tester@example.com");
        core.setAttribute("plan", "trial");
        core.getDeviceInfo().startJailbreakDetection(this);
    }
}
