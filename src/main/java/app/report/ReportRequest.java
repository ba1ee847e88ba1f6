package app.report;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import qi.z_2;

import w5.o_2;

import x5.k_2;

/**
 * POSTs the report body as UTF-8 JSON, with a matching content type.
 */
public class ReportRequest extends k_2 {
    public final Task task;
    public final String json;
    public final ReportCompleteListener completeListener;


    public ReportRequest(
                         final ReportCompleteListener completeListener, int method, String url, o_2.b_2 responseListener, o_2.a_2 error, final String json, Task task) {
        super(method, url, responseListener, error);
        this.completeListener = completeListener;
        this.json = json;
        this.task = task;
    }

    @Override
    public byte[] n() {
        return this.json.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String o() {
        return "application/json; charset=utf-8";
    }

    @Override
    public Map r() {

        Map headers = new HashMap();

        // getResult throws on a failed Task, so this relies on the request being built only after
        // task.isSuccessful().
        String token = "Bearer " + ((z_2) this.task.getResult()).c();
        headers.put("Authorization", token);

        String authToken = (String) headers.get("Authorization");

        return headers;
    }

}
