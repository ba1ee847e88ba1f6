/*
 * Volley string request that sends a prebuilt JSONObject as its UTF-8 body with a JSON content
 * type. It hands the raw response text to the listener given at construction.
 */
package app.misc;

import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IntegrityRequest extends StringRequest
{
    public final JSONObject payload;
    public final IntegrityChecker checker;

    public IntegrityRequest(IntegrityChecker checker, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, JSONObject body)
    {
        super(method, url, listener, errorListener);
        this.checker = checker;
        this.payload = body;
    }

    @Override
    public byte[] getBody()
    {
        try
        {
            return payload.toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception ignore)
        {
            return null;
        }
    }

    @Override
    public Map getHeaders()
    {
        // A new map holding only Content-Type is returned, so this request sends no other custom
        // headers.
        Map<String, String> headersObj = new HashMap<>();
        headersObj.put("Content-Type", "application/json");
        return headersObj;
    }
}
