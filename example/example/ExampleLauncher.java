/*
 * Runs the example app inside Robolectric from a plain main method and prints what the core holds
 * after ExampleApp.onCreate. main drives the one test through JUnit. The test posts a battery
 * broadcast and prints video, user and upload state. It then waits one second and prints parts of
 * an environment report.
 */
package example;

import android.content.Intent;
import android.os.BatteryManager;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.Environment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs ExampleApp under Robolectric, the Android host here, and prints what the library computed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class, qualifiers = "w360dp-h800dp-xxhdpi")
public class ExampleLauncher
{
    public static void main(String[] args)
    {
        // JUnitCore uses the @RunWith runner, so Robolectric builds ExampleApp from @Config and
        // runs its onCreate before run starts.
        Result result = JUnitCore.runClasses(ExampleLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 0 only when every test passed and 1 otherwise, so a calling script can
        // check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException
    {
        // The cast holds because @Config names ExampleApp as the application class.
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();
        // The device's own sticky battery broadcast, which a real device always has.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 81).putExtra(BatteryManager.EXTRA_SCALE, 100));

        JalvibexCore core = JalvibexCore.getInstance();
        System.out.println("video mode:       " + core.getVideoMode());
        System.out.println("no-video reason:  " + core.getNoVideoReason());
        System.out.println("video frame size: " + core.getDeviceInfo().getVideoFrameSize(app));
        System.out.println("user email:       " + core.getUserEmail());
        System.out.println("attribute plan:   " + core.getAttribute("plan"));
        System.out.println("upload enabled:   " + core.isUploadEnabled());

        Thread.sleep(1000);
        Environment environment = core.buildEnvironment(app);
        System.out.println("platform:         android " + environment.platform.version + ", rooted " + environment.platform.jailbreak);
        // Robolectric sets up the simulated screen from the @Config qualifiers: 360 by 800 dp at
        // xxhdpi density.
        System.out.println("screen:           " + environment.hardware.screen.width + "x" + environment.hardware.screen.height
                + " dp, " + environment.hardware.screen.density_dpi_name);
        System.out.println("battery:          " + environment.hardware.battery + " %, " + environment.hardware.charging);
        System.out.println("device id:        " + environment.hardware.device_id);
        System.out.println("sdk options:      " + environment.sdk.options);
    }
}
