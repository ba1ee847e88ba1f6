/*
 * Volley StringRequest that sends a JSONObject as a UTF-8 body and returns the raw response text
 * to its listener.
 */
package app.media;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class IntegrityRequest extends StringRequest {

    private final JSONObject body;
    private final IntegrityChecker checker;

    public IntegrityRequest(IntegrityChecker checker, int type, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, JSONObject body) {
        super(type, url, listener, errorListener);
        this.body = body;
        this.checker = checker;
    }

    @Override
    public byte[] getBody() {
        try {
            // The body is serialized again on each call; a null body makes toString throw, which
            // the catch turns into a null return.
            return body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Map getHeaders() {
        // Returns only Content-Type, replacing Volley's default empty header map.
        Map headers = new HashMap();
        headers.put("Content-Type", "application/json");

        return headers;
    }
}
