// Local stand-in for com.google.firebase.functions.HttpsCallableReference (Firebase is not served by
// any registry); what each callable does is listed in FirebaseFunctions.
package com.google.firebase.functions;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.internal.LocalStore;
import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        Map<?, ?> in = data instanceof Map ? (Map<?, ?>) data : new HashMap<>();
        switch (name) {
            case "EMAIL_get_provider":
                return answer("data", providerCode(FirebaseAuth.providerForEmail(String.valueOf(in.get("email")))));
            case "downloadAndroidResources": {
                File f = new File(new File(resourcesRoot(), "resources"), String.valueOf(in.get("path")));
                return f.isFile() ? answer("downloadUrl", Uri.fromFile(f).toString()) : answer("code", 1);
            }
            case "purchaseNotificationClientAndroid_V4":
                return Tasks.forException(new FirebaseFunctionsException("The purchase could not be verified.",
                        FirebaseFunctionsException.Code.FAILED_PRECONDITION));
            case "promocodeActivationV2":
                return refuse(2, "The promo code is not valid.");
            case "IN_GAME_PURCHASE":
            case "notificationClientFlower_V2":
            case "reverseTrialAward":
            case "reverseTrialAwardDev":
                return refuse(1, "Nothing has been paid.");
            default:
                store(data);
                return answer("data", "ok");
        }
    }

    private static File resourcesRoot() {
        String root = System.getProperty(FirebaseStorage.ROOT_PROPERTY);
        if (root != null && !root.isEmpty()) return new File(root);
        return new File(LocalStore.dir().getParentFile(), "firebase-storage");
    }

    private static int providerCode(String provider) {
        if (provider == null) return 0;
        switch (provider) {
            case "password": return 1;
            case "google.com": return 3;
            case "facebook.com": return 4;
            case "apple.com": return 5;
            case "yahoo.com": return 6;
            case "microsoft.com": return 7;
            default: return 0;
        }
    }

    private void store(Object data) {
        synchronized (HttpsCallableReference.class) {
            Map<String, Object> all = LocalStore.load("functions");
            Object list = all.get(name);
            List<Object> calls = list instanceof List ? (List<Object>) list : new ArrayList<>();
            Map<String, Object> call = new LinkedHashMap<>();
            call.put("time", System.currentTimeMillis());
            call.put("data", LocalStore.copy(data));
            calls.add(call);
            all.put(name, calls);
            LocalStore.save("functions", all);
        }
    }

    private static Task<HttpsCallableResult> answer(String key, Object value) {
        Result r = new Result();
        r.put(key, value);
        return Tasks.forResult(new HttpsCallableResult(r));
    }

    private static Task<HttpsCallableResult> refuse(int code, String message) {
        Result error = new Result();
        error.put("code", code);
        error.put("message", message);
        Result r = new Result();
        r.put("error", error);
        return Tasks.forResult(new HttpsCallableResult(r));
    }

    /** A decoded JSON reply: a HashMap, as the real client gives, whose text is the JSON. */
    static final class Result extends HashMap<String, Object> {
        @Override
        public String toString() {
            return new JSONObject(this).toString();
        }
    }
}
