/*
 * Covers user data kept by JalvibexCore and stored through ResourceStore and the "jalvibex" shared
 * preferences. The tests cover email and attributes set before initialize, the conversion of
 * attributes to JSON types and their size limits, app token registration, how the build UUID is
 * derived, reading the cached screenshot, and the wrapper type. Several tests write preference
 * keys directly to set the state that the core reads on its next call. Warnings are found through
 * Robolectric's ShadowLog under JalvibexInternal.LOG_TAG.
 */
package com.jalvibex.library;

import static com.jalvibex.library.CoreTests.app;
import static com.jalvibex.library.CoreTests.newCore;
import static com.jalvibex.library.CoreTests.options;
import static com.jalvibex.library.CoreTests.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.util.Log;

import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.resourcestore.ResourceStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * User data, app tokens, build UUID, screenshot and wrapper type.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest
{
    /**
     * The same preferences file the core reads, so writing here changes what the core returns on
     * its next call.
     */
    private static SharedPreferences preferences()
    {
        return app().getSharedPreferences("jalvibex", Context.MODE_PRIVATE);
    }

    @Test
    public void emailAndAttributesAreQueuedUntilInitializeThenStored()
    {
        JalvibexCore core = newCore();
        // Called before initialize; the values can be read from the core right away but reach the
        // store only when the queue is flushed.
        core.setUserEmail("a@b.c");
        core.setAttribute("plan", "trial");
        core.setAttribute("gone", 1);
        // A null value removes the key, both from the core and from what is later stored.
        core.setAttribute("gone", null);
        assertEquals("a@b.c", core.getUserEmail());
        assertEquals("trial", core.getAttribute("plan"));
        assertNull(core.getAttribute("gone"));

        core.initialize(app(), options(), "token");
        // After initialize, flushing writes the queued email and attributes into ResourceStore.
        core.flushPending();
        ResourceStore store = ResourceStore.getInstance(app());
        assertEquals("a@b.c", store.getUserEmail());
        assertEquals("trial", store.getAttributes().opt("plan"));
        assertFalse(store.getAttributes().has("gone"));

        // reset drops only the queue.
        core.reset();
        // Nothing is left in the queue, yet the email set earlier is still returned.
        core.flushPending();
        assertEquals("a@b.c", core.getUserEmail());

        // Clears the attributes in the core and in the store; the store then returns null rather
        // than an empty object.
        core.clearAttributes();
        assertNull(core.getAttribute("plan"));
        assertNull(store.getAttributes());
    }

    @Test
    public void attributesBecomeJsonTypes()
    {
        JalvibexCore core = start();
        // A map becomes a JSONObject and a list a JSONArray, a number stays an Integer, and an
        // empty key is ignored.
        core.setAttribute("map", Collections.singletonMap("k", "v"));
        core.setAttribute("list", Arrays.asList(1, 2));
        core.setAttribute("number", 7);
        core.setAttribute("", "ignored");

        assertEquals("v", ((JSONObject) core.getAttribute("map")).opt("k"));
        assertEquals(2, ((JSONArray) core.getAttribute("list")).length());
        assertEquals(7, core.getAttribute("number"));
        assertNull(core.getAttribute(""));

        // Removing one key leaves the others in place.
        core.setAttribute("number", null);
        assertNull(core.getAttribute("number"));
        assertEquals("v", ((JSONObject) core.getAttribute("map")).opt("k"));
    }

    @Test
    public void oversizedAttributesAreRefusedWithAWarning()
    {
        JalvibexCore core = start();
        // A 1024-character value is refused with a warning and leaves the key unset, while a
        // 1020-character value is kept whole.
        char[] chars = new char[1020];
        Arrays.fill(chars, 'x');
        String fits = new String(chars);
        core.setAttribute("big", fits + "xxxx");
        assertNull(core.getAttribute("big"));
        assertWarning("exceeds the limit of 1024 bytes per attribute");

        core.setAttribute("big", fits);
        assertEquals(fits, core.getAttribute("big"));

        // 24 entries such as "a":"xx…x", of 1027 bytes with the comma, fit in 25600 bytes; a 25th does not.
        core.clearAttributes();
        for (char key = 'a'; key < 'a' + 25; ++key)
        {
            core.setAttribute(String.valueOf(key), fits);
        }
        // 24 × 1027 = 24648 bytes fits under 25600, but adding the 25th entry 'y' gives 25675
        // bytes, so 'y' is refused and 'x' is kept.
        assertNotNull(core.getAttribute("x"));
        assertNull(core.getAttribute("y"));
        assertWarning("the total size of all attributes exceeds the limit of 25600 bytes");
    }

    /**
     * Passes if any WARN entry under the library tag contains the text, and fails otherwise.
     */
    private static void assertWarning(String text)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(JalvibexInternal.LOG_TAG))
        {
            if (item.type == Log.WARN && item.msg.contains(text)) { return; }
        }
        throw new AssertionError("no warning: " + text);
    }

    @Test
    public void appTokenIsRegisteredOnce()
    {
        JalvibexCore core = start();
        // A fresh start has no token registered. Registering twice stores "token" only once.
        assertFalse(core.isAppTokenEnabled());
        core.registerAppToken();
        core.registerAppToken();
        assertTrue(core.isAppTokenEnabled());
        assertEquals(Collections.singletonList("token"), ResourceStore.getInstance(app()).getAppTokens());

        // Initializing again with the stored token keeps the token enabled, while "other" is not
        // among the stored tokens and is not enabled.
        core.initialize(app(), options(), "token");
        assertTrue(core.isAppTokenEnabled());
        core.initialize(app(), options(), "other");
        assertFalse(core.isAppTokenEnabled());
    }

    @Test
    public void buildUuidFollowsTokenAndAppVersion()
    {
        PackageInfo packageInfo = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        packageInfo.versionName = "1.2";
        packageInfo.versionCode = 5;
        JalvibexCore core = start();
        // The UUID is name-based, made from the bytes of token, versionName and versionCode joined
        // by "|", so "abc|1.2|5" here. The same input gives the same UUID, and a changed token
        // gives a different one.
        core.generateBuildUuid("abc");
        String uuid = core.getBuildUuid();
        assertEquals(UUID.nameUUIDFromBytes("abc|1.2|5".getBytes()).toString(), uuid);

        core.generateBuildUuid("abc");
        assertEquals(uuid, core.getBuildUuid());
        core.generateBuildUuid("abd");
        assertNotEquals(uuid, core.getBuildUuid());
    }

    @Test
    public void screenshotComesFromTheCacheFile() throws Exception
    {
        JalvibexCore core = start();
        preferences().edit().putBoolean("HaveScreenshot", true).commit();
        // The preference says a screenshot exists, but no file is there yet, so the result is
        // null.
        assertNull(core.getScreenshot());

        // The core reads a PNG at jalvibex/screenshot.png under the cache directory; a 4 by 3
        // bitmap is written and its width of 4 is read back.
        File file = new File(app().getCacheDir(), "jalvibex/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(4, core.getScreenshot().getWidth());

        // A video screenshot needs video; a single frame does not.
        JalvibexCore noVideo = start("VideoEnabled", false);
        // With video off, the screenshot is not returned even though the flag and the file are
        // present. Setting SingleFrameScreenshot makes it available.
        assertNull(noVideo.getScreenshot());
        preferences().edit().putBoolean("SingleFrameScreenshot", true).commit();
        assertNotNull(noVideo.getScreenshot());

        JalvibexEnvironmentTestSettings lowDisk = new JalvibexEnvironmentTestSettings();
        lowDisk.DiskMemoryLevel = DiskMemoryLevel.Low;
        // A Low disk level makes getScreenshot return null even though the file and the flag are
        // still there.
        core.setTestSettings(lowDisk);
        core.updateDiskMemoryLevel(false);
        assertNull(core.getScreenshot());
    }

    @Test
    public void wrapperTypeAndCustomNativeBuild()
    {
        assertFalse(newCore().isCustomNativeBuild());

        // The wrapper type is matched without regard to case, and "Unity" is also cached.
        JalvibexCore core = start("wrapper_info", Collections.singletonMap("type", "Unity"));
        assertTrue(core.isWrapperType("unity"));
        assertEquals("Unity", core.getCachedWrapperType());
        assertFalse(core.isCustomNativeBuild());

        // Options without wrapper_info clear the current wrapper type, but the cached value
        // remains.
        core.initialize(app(), options(), "token");
        assertFalse(core.isWrapperType("unity"));
        assertEquals("Unity", core.getCachedWrapperType());

        // This BuildMarker value in the preferences makes the core report a custom native build.
        preferences().edit().putInt("BuildMarker", 99098).commit();
        assertTrue(core.isCustomNativeBuild());
    }
}
