package com.jalvibex.library.resourcestore;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * The library's folder in the app's cache dir: the last screenshot and the trace file.
 */
public class ResourceCache
{
    private final File folder;

    public ResourceCache(Application application, ResourceStore store)
    {
        this.folder = new File(application.getCacheDir(), "jalvibex");
        this.folder.mkdirs();
    }

    /**
     * Null when there is no screenshot file or it can't be decoded.
     */
    public Bitmap loadScreenshot()
    {
        File file = new File(folder, "screenshot.png");

        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public File getTraceFile()
    {
        return new File(folder, "traces.jsonl");
    }
}
