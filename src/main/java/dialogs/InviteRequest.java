package dialogs;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Request with a prebuilt JSON body and a bearer token taken from the completed token task.
 */
public class InviteRequest extends x5.k_2 {
    public final String body;
    public final Task<qi.z_2> task;
    public final TokenCompleteListener tokenListener;

    public InviteRequest(TokenCompleteListener tokenListener,int method, String url,
                         w5.o_2.b_2<String> listener,
                         w5.o_2.a_2 errorListener, String body,
                         Task<qi.z_2> task) {
        super(method, url, listener, errorListener);
        this.body = body; // Store the body content in the subclass
        this.task = task; // Store task in the subclass
        this.tokenListener = tokenListener;
    }
    @Override
    public byte[] n() {
        // Encoded as UTF-8, matching the charset named in o().
        return body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String o() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map<String, String> r() {
        Map<String, String> params = new HashMap<>();
        // The header is rebuilt from the task result on each call. The task has already succeeded
        // whenever this request exists.
        params.put("Authorization", "Bearer " + task.getResult().c());
        return params;
    }
}
