/*
 * A Volley StringRequest that sends a prebuilt JSON string as its body and authenticates with a
 * bearer token from a completed token task. The task is read only in getHeaders, so it must have
 * succeeded before the request is queued, because getResult on a failed task throws.
 */
package dialogs;

import com.google.firebase.auth.GetTokenResult;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class InviteRequest extends com.android.volley.toolbox.StringRequest {
    public final String body;
    public final Task<GetTokenResult> task;
    public final TokenCompleteListener tokenListener;

    public InviteRequest(TokenCompleteListener tokenListener,int method, String url,
                         com.android.volley.Response.Listener<String> listener,
                         com.android.volley.Response.ErrorListener errorListener, String body,
                         Task<GetTokenResult> task) {
        super(method, url, listener, errorListener);
        this.body = body; // Store the body content in the subclass
        this.task = task; // Store task in the subclass
        this.tokenListener = tokenListener;
    }
    @Override
    public byte[] getBody() {
        // UTF-8 bytes match the charset declared by getBodyContentType.
        return body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    /**
     * Builds a new map on each call, holding the single Authorization header.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> params = new HashMap<>();
        // The header value is "Bearer " followed by the ID token from the task result.
        params.put("Authorization", "Bearer " + task.getResult().getToken());
        return params;
    }
}
