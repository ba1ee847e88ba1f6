package app.media;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import network.ApiClient;
import requests.BaseRequest;

public class IntegrityRequest extends BaseRequest {

    private final JSONObject body;
    private final IntegrityChecker checker;

    public IntegrityRequest(IntegrityChecker checker, int type, String url, ApiClient.ResponseListener listener, ApiClient.ErrorListener errorListener, JSONObject body) {
        super(type, url, listener, errorListener);
        this.body = body;
        this.checker = checker;
    }

    @Override
    public byte[] getBody() {
        try {
            return body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Map getHeaders() {
        Map headers = new HashMap();
        headers.put("Content-Type", "application/json");

        return headers;
    }
}
