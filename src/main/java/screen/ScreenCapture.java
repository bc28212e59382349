package screen;

import android.graphics.Bitmap;

/**
 * Stand-in for the SDK's screen recorder, which is not part of this core: it captures nothing,
 * so it has no last frame and is never paused.
 */
public class ScreenCapture
{
    private static final ScreenCapture instance = new ScreenCapture();

    private volatile boolean capturePaused;
    private volatile Bitmap lastFrame;

    public static ScreenCapture getInstance()
    {
        return instance;
    }

    public boolean isCapturePaused()
    {
        return capturePaused;
    }

    public Bitmap getLastFrame()
    {
        return lastFrame;
    }
}
