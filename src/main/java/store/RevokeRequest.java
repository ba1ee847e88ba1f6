package store;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import qi.z_2;

import w5.o_2;

import x5.k_2;

/**
 * POST-style request whose body is the JSON payload built in inviteByEmail.
 */
public class RevokeRequest extends k_2 {
    public final String body;
    public final Task task;
    public final RevokeMemberListener parent;

    public RevokeRequest(RevokeMemberListener listener, int method, String url, o_2.b_2 responseListener, o_2.a_2 errorListener, String body, Task task) {
        super(method, url, responseListener, errorListener);

        this.body = body;
        this.task = task;
        this.parent = listener;
    }

    @Override
    public byte[] n() {
        // The payload is sent as UTF-8 bytes to match the charset declared in o().
        return body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String o() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> r() {
        Map<String, String> headers = new HashMap<>();
        // This request is built only after the task has succeeded, so getResult returns instead of
        // throwing.
        z_2 result = (z_2) task.getResult();

        headers.put("Authorization", "Bearer " + result.c());

        return headers;
    }
}
