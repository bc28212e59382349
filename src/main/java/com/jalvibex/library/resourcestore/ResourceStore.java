/*
 * Reads and writes the library's persisted values as string, boolean and int preference entries,
 * turning lists and attribute objects into JSON text and back. Each write goes through apply,
 * which updates the in-memory values at once and saves to disk in the background. The device id
 * getters return a stored id or make one and store it, synchronized on the store instance.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvibex.library.util.DeviceInfoProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The library's persisted values, all in one SharedPreferences file of the app, so every store
 * that getInstance hands out reads and writes the same values.
 */
public class ResourceStore
{
    private static final String PREFERENCES_NAME = "jalvibex";

    private final Context context;
    private final SharedPreferences preferences;

    private ResourceStore(Context context)
    {
        // Keeps the application context rather than the one passed in, so a store made from an
        // activity does not keep that activity reachable.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static ResourceStore getInstance(Context context)
    {
        // Makes a new store on each call. No instance is cached, and state is shared only through
        // the preferences file.
        return new ResourceStore(context);
    }

    public String getUserEmail()
    {
        return preferences.getString("UserEmail", null);
    }

    public void setUserEmail(String email)
    {
        preferences.edit().putString("UserEmail", email).apply();
    }

    /**
     * Null when no attributes are stored.
     */
    public JSONObject getAttributes()
    {
        String text = preferences.getString("Attributes", null);
        try
        {
            // Malformed stored JSON gives null, the same as no entry.
            return text == null ? null : new JSONObject(text);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    public void setAttributes(JSONObject attributes)
    {
        // attributes must not be null, since toString is called on it; clearAttributes removes the
        // entry instead.
        preferences.edit().putString("Attributes", attributes.toString()).apply();
    }

    public void clearAttributes()
    {
        preferences.edit().remove("Attributes").apply();
    }

    /**
     * Null when no token was ever registered.
     */
    public List<String> getAppTokens()
    {
        String text = preferences.getString("AppTokens", null);
        if (text == null)
        {
            return null;
        }

        try
        {
            // Tokens are stored as JSON array text, so setAppTokens with the tokens a and b writes
            // ["a","b"], and this reads back a list of the same two strings. Malformed text gives
            // null for the whole list.
            JSONArray array = new JSONArray(text);
            List<String> tokens = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i)
            {
                tokens.add(array.getString(i));
            }
            return tokens;
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    public void setAppTokens(List<String> tokens)
    {
        preferences.edit().putString("AppTokens", new JSONArray(tokens).toString()).apply();
    }

    /**
     * A random UUID made on first use, then kept.
     */
    public synchronized String getDeviceId()
    {
        String id = preferences.getString("DeviceId", null);
        if (id == null)
        {
            // The id is stored before returning, and the method is synchronized, so two calls on
            // this store can't make two different ids.
            id = UUID.randomUUID().toString();
            preferences.edit().putString("DeviceId", id).apply();
        }

        return id;
    }

    public synchronized String getDeviceId2()
    {
        String id = preferences.getString("DeviceId2", null);
        return id != null ? id : keep("DeviceId2", DeviceInfoProvider.getDrmDeviceId());
    }

    public synchronized String getDeviceId3()
    {
        String id = preferences.getString("DeviceId3", null);
        return id != null ? id : keep("DeviceId3", DeviceInfoProvider.getGsfAndroidId(context));
    }

    /**
     * Stores an id once it is found; a null id is looked up again next time.
     */
    private String keep(String key, String id)
    {
        if (id != null)
        {
            preferences.edit().putString(key, id).apply();
        }

        return id;
    }

    public boolean hasScreenshot()
    {
        return preferences.getBoolean("HaveScreenshot", false);
    }

    public boolean isSingleFrameScreenshot()
    {
        return preferences.getBoolean("SingleFrameScreenshot", false);
    }

    public int getBuildMarker()
    {
        return preferences.getInt("BuildMarker", 0);
    }
}
