/*
 * A Volley string request for revoking a family member. It sends the given JSON string as a UTF-8
 * body and adds a Bearer header built from the ID token of a Firebase task.
 */
package store;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.auth.GetTokenResult;

import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

public class RevokeRequest extends StringRequest {
    public final String body;
    public final Task task;
    public final RevokeMemberListener parent;

    public RevokeRequest(RevokeMemberListener listener, int method, String url, Response.Listener responseListener, Response.ErrorListener errorListener, String body, Task task) {
        super(method, url, responseListener, errorListener);

        this.body = body;
        this.task = task;
        this.parent = listener;
    }

    @Override
    public byte[] getBody() {
        return body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Volley reads headers when the request runs. The task must already be complete and
        // successful, which holds because RevokeMemberListener builds this request only on its
        // success branch.
        GetTokenResult result = (GetTokenResult) task.getResult();

        headers.put("Authorization", "Bearer " + result.getToken());

        return headers;
    }
}
