package network;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A plain Volley string request; callers subclass it in place to give the body and headers.
 */
public class BaseRequest extends StringRequest {

    public BaseRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
}
