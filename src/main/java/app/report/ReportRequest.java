/*
 * Volley string request that posts the prepared report JSON as a UTF-8 body with an
 * application/json content type. The Authorization header is "Bearer " followed by the token of
 * the completed Firebase token task. ReportCompleteListener creates it only after that task
 * succeeds, so the result read in getHeaders is available.
 */
package app.report;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.auth.GetTokenResult;

import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

public class ReportRequest extends StringRequest {
    public final Task task;
    public final String json;
    public final ReportCompleteListener completeListener;


    public ReportRequest(
                         final ReportCompleteListener completeListener, int method, String url, Response.Listener responseListener, Response.ErrorListener error, final String json, Task task) {
        super(method, url, responseListener, error);
        this.completeListener = completeListener;
        this.json = json;
        this.task = task;
    }

    @Override
    public byte[] getBody() {
        return this.json.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map getHeaders() {

        Map headers = new HashMap();

        // A token of abc becomes the header value "Bearer abc". The header is built each time
        // Volley asks for headers, so a retry sends the same token.
        String token = "Bearer " + ((GetTokenResult) this.task.getResult()).getToken();
        headers.put("Authorization", token);

        String authToken = (String) headers.get("Authorization");

        return headers;
    }

}
