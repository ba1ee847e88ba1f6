// Local stand-in for com.google.firebase.functions.HttpsCallableReference (Firebase is not served by
// any registry); what each callable does is listed in FirebaseFunctions.
package com.google.firebase.functions;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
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
            case "IN_GAME_PURCHASE": {
                // hints bought with earned flowers: {flowers, hints, hintType}
                String hints = "v1/users/" + uid() + "/bo/hi/" + in.get("hintType");
                // A missing or non-numeric flowers count parses to 0, which spendFlowers refuses
                // with code 2.
                return spendFlowers(number(in.get("flowers")), () -> FirebaseDatabase.getInstance().getReference(hints)
                        .setValue(ServerValue.increment(number(in.get("hints")))));
            }
            case "notificationClientFlower_V2":
                return flowersSubscription(String.valueOf(in.get("action")), number(in.get("course_id")));
            case "reverseTrialAward":
            case "reverseTrialAwardDev":
                return refuse(1, "Nothing has been paid.");
            default:
                store(data);
                return answer("data", "ok");
        }
    }

    /** The price of the flowers subscription when the user's profile holds none (the app's default). */
    private static final long FLOWERS_SUBSCRIPTION_PRICE = 20000L;
    private static final long MONTH = 30L * 86400000L;

    private static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser() == null ? "none" : FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static long number(Object value) {
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Spends cost from the flowers the user earned (v1/users/<uid>/ea/fl, where the app adds them),
     * then grants; refuses with code 2 (not enough flowers) when the balance is short.
     */
    private static Task<HttpsCallableResult> spendFlowers(long cost, Runnable grant) {
        TaskCompletionSource<HttpsCallableResult> answer = new TaskCompletionSource<>();
        boolean[] spent = {false};
        FirebaseDatabase.getInstance().getReference("v1/users/" + uid() + "/ea/fl").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData balance) {
                long have = number(balance.getValue());
                // Costs of 0 or less are never spent, so they are refused; a balance of 500 and
                // cost 300 leaves 200.
                spent[0] = cost > 0 && have >= cost;
                if (spent[0]) balance.setValue(have - cost);
                return Transaction.success(balance);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                // The task finishes only here, after the grant has run.
                if (spent[0]) grant.run();
                answer.setResult((spent[0] ? answer("data", "ok") : refuse(2, "Not enough flowers.")).getResult());
            }
        });
        return answer.getTask();
    }

    /**
     * "subscribe" spends the subscription price (the user's profile subs_flower_price) and writes a
     * month of flowers access (buy_from 4, access_type 2) for the course to the user's status, which
     * the app listens to; "unsubscribe" stops its renewal.
     */
    private static Task<HttpsCallableResult> flowersSubscription(String action, long courseId) {
        DocumentReference access = FirebaseFirestore.getInstance().collection("app").document("subscription_v1")
                .collection("status").document(uid()).collection("access").document("flowers_" + courseId);
        if (action.equals("unsubscribe")) {
            // With no access document the update fails unseen and the answer is still ok.
            access.update(java.util.Collections.singletonMap("auto_renewing", false));
            return answer("data", "ok");
        }
        Object price = null;
        // This read relies on the local get task being finished already.
        DocumentSnapshot user = FirebaseFirestore.getInstance().collection("app").document("c_v1").collection("u").document(uid()).get().getResult();
        if (user.get("profile") instanceof Map) price = ((Map<?, ?>) user.get("profile")).get("subs_flower_price");
        return spendFlowers(price == null ? FLOWERS_SUBSCRIPTION_PRICE : number(price), () -> {
            long now = System.currentTimeMillis();
            Map<String, Object> row = new HashMap<>();
            row.put("course_id", courseId);
            row.put("access_type", 2);
            row.put("buy_from", 4);
            row.put("period", 1);
            row.put("purchase_status", 1);
            row.put("auto_renewing", true);
            row.put("start_date", now);
            row.put("end_date", now + MONTH);
            access.set(row);
        });
    }

    private static File resourcesRoot() {
        String root = System.getProperty(FirebaseStorage.ROOT_PROPERTY);
        if (root != null && !root.isEmpty()) return new File(root);
        // Without the storage root property, resources are looked for in firebase-storage beside
        // the app's firebase folder.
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

    /**
     * A refusal is a successful task whose data holds error with code and message.
     */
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
