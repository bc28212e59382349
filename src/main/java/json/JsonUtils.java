package json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class JsonUtils
{
    /**
     * The bytes of the value's JSON text in UTF-8: the text of a one-element array less its two
     * brackets, as org.json writes no plain value on its own.
     */
    public static int getSize(Object value)
    {
        return new JSONArray().put(value).toString().getBytes(StandardCharsets.UTF_8).length - 2;
    }

    /**
     * Turns maps, collections and arrays into JSON objects and arrays, as JSONObject.wrap does.
     */
    public static Object normalize(Object value)
    {
        return JSONObject.wrap(value);
    }
}
