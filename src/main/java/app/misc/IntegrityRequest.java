package app.misc;

import g5.o_2;

import h5.k_2;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IntegrityRequest extends k_2
{
    public final JSONObject payload;
    public final IntegrityChecker checker;

    public IntegrityRequest(IntegrityChecker checker, int method, String url, o_2.b_2<String> listener, o_2.a_2 errorListener, JSONObject body)
    {
        super(method, url, listener, errorListener);
        this.checker = checker;
        this.payload = body;
    }

    @Override
    public byte[] n()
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
    public Map s()
    {
        Map<String, String> headersObj = new HashMap<>();
        headersObj.put("Content-Type", "application/json");
        return headersObj;
    }
}
