/*
 * Parses JSON text into a JSONObject and hands it to a caller-supplied Creator that builds the
 * typed result.
 */
package json;

import org.json.JSONException;
import org.json.JSONObject;

public class Json
{
    public interface Creator<T>
    {
        T fromJson(JSONObject json);
    }

    public static <T> T parse(String text, Creator<T> creator) throws JSONException
    {
        // Malformed text throws JSONException from the JSONObject constructor before the creator
        // is called.
        return creator.fromJson(new JSONObject(text));
    }
}
