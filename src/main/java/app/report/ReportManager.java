/*
 * Fetches a user's reports, as paged lists and as single details, from an authenticated HTTP API
 * and caches usable replies in SharedPreferences under keys built from the user database string,
 * course and page or report id. Each fetch first hands any cached copy to the registered listener.
 * Then, if the network is up and a Firebase user is signed in, it refreshes the ID token, sends a
 * Volley GET with a bearer header, caches the reply and delivers it again, so one fetch can call a
 * listener twice. Both fetch paths share one lazily created listener holder, and a listener set
 * after a fetch starts misses the cached delivery. The remaining methods map report status and
 * type strings to icons and labels, filter and sort report arrays, animate views open, and add the
 * list and detail fragments to an activity.
 */
package app.report;

import network.RequestManager;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.res2.AnimIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.StringIds;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ServerUrl;
import com.google.firebase.auth.FirebaseAuth;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dialogs.DelayedDialog;
import dialogs.MessageDialog;

import events.GameEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.models.PurchaseHistoryItem;

/**
 * This class is responsible for the report betwen
 * server and cache and delivery to listener data
 */
public class ReportManager {

    /**
     * Receives paged report lists: size, page and count describe the page, and mistakes holds that
     * page's entries, which is an empty array when the server sent none.
     */
    public interface PageListener {
        void onPageLoaded(int size, int page, int count, JSONArray mistakes);
        /**
         * Error code 1 marks any token, request or parse failure and code 2 marks no network
         * connection; DetailListener gets the same codes.
         */
        void onError(int errorCode, String message);
    }

    /**
     * Receives one report's detail object; an empty object means the server reply lacked report or
     * status_history.
     */
    public interface DetailListener {
        void onDetailLoaded(JSONObject response);
        void onError(int errorCode, String message);
    }

    /**
     * Stays null until a setter runs, and every delivery checks it for null, so a fetch with no
     * listener set only updates the cache.
     */
    public ListenerHolder listenerHolder;
    /**
     * Start of every page and page-count cache key; see savePage for the full key layout.
     */
    public final String pagePrefix = "reports_page_";
    /**
     * Start of every detail cache key; see saveDetail for the full key layout.
     */
    public final String detailPrefix = "report_detail_id_";

    /**
     * Sent as the size query parameter, and reported as the page size when a page comes from
     * cache, because the cached entry does not store the server's size.
     */
    public final int pageSize = 10; //Const PAGE SIZE

    /**
     * Method to init holder laistener
     */
    public ListenerHolder getOrCreateHolder() {
        // Created on first use so both setters share one holder; each setter replaces only its own
        // listener and leaves the other in place.
        if (listenerHolder == null) {
            listenerHolder = new ListenerHolder();
        }
        return listenerHolder;
    }

    /**
     * Method to set page listener in holder
     */
    public void setPageListener(PageListener listener) {
        ListenerHolder holder = getOrCreateHolder();
        holder.pageListener = listener;
    }

    /**
     * Method to set detail listener in holder
     */
    public void setDetailListener(DetailListener listener) {
        ListenerHolder holder = getOrCreateHolder();
        holder.detailListener = listener;
    }

    /**
     * Method to fetch pagination from server
     */
    public void fetchPage(Context context, int courseId, int nativeId, int page) {
        // A null context returns at once with no callback, because cache keys and error strings
        // both need it.
        if (context == null) return;

        try {
            // A cached page is delivered only when a positive total count is also cached; one
            // count key serves all pages of the same course and native pair.
            int savedCount = getSavedCount(context, courseId, nativeId);
            String savedJson = getSavedPage(context, courseId, nativeId, page);
            if (savedCount > 0 && savedJson != null && !savedJson.isEmpty()) {
                if(listenerHolder!=null && listenerHolder.pageListener!=null){
                    // A malformed cached string throws here and lands in the outer catch, which
                    // reports error 1 and skips the network refresh entirely.
                    JSONArray mistakes = new JSONArray(savedJson);
                    listenerHolder.pageListener.onPageLoaded(pageSize, page, savedCount, mistakes);
                }
            }

            // A network type of 0 leads to error 2 here; any cached page has already been
            // delivered by this point.
            if (AppUtils.getNetworkType(context) != 0) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // With no signed-in user nothing further happens, and the listener gets no error
                // callback.
                if (user != null) {
                    // Only a weak reference is used for the queue lookup and the response check,
                    // so a reply that arrives after the context is gone is dropped without any
                    // callback.
                    WeakReference<Context> contextRef = new WeakReference<>(context);

                    // Passing true makes Firebase fetch a fresh ID token instead of reusing a
                    // cached one; a failed token task reports error 1.
                    user.getIdToken(true).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            GetTokenResult tokenResult = task.getResult();
                            String urlApiServerReport = ServerUrl.of("https://api.example/");
                            // Example: page 2 for course 12 and native 3 appends
                            // ?size=10&page=2&order=desc&course_id=12&native_id=3 to the base URL.
                            String userUrl = urlApiServerReport+"?size="+pageSize+"&page="+page+"&order=desc&course_id="+courseId+"&native_id="+nativeId;

                            com.android.volley.Request userRequest = new com.android.volley.toolbox.StringRequest(
                                    0, userUrl,
                                    new Response.Listener() {
                                        @Override
                                        public void onResponse(Object response) {
                                            handleResponse((String) response);
                                        }

                                        public void handleResponse(String jsonResponse) {
                                            Context currentContext = contextRef.get();
                                            if (currentContext == null) {
                                                return;
                                            }

                                            if (jsonResponse != null) {
                                                try {
                                                    JSONObject jObject = new JSONObject(jsonResponse);
                                                    // These reads throw when size, page or count is
                                                    // missing, so such a reply reports error 1 instead
                                                    // of a page.
                                                    int response_size = jObject.getInt("size");
                                                    int response_page = jObject.getInt("page");
                                                    int response_count = jObject.getInt("count");

                                                    // A null or absent mistakes field delivers an empty
                                                    // array and leaves the cache untouched, so an
                                                    // earlier cached page for this index is kept.
                                                    if (!jObject.isNull("mistakes")) {
                                                        // The mistakes array is stored as its JSON text,
                                                        // which a later fetch parses back with new
                                                        // JSONArray; the count stored here becomes the count
                                                        // for every page of this pair.
                                                        savePage(context, courseId, nativeId, jObject.getInt("count"), page, jObject.getString("mistakes"));
                                                        JSONArray mistakes = jObject.getJSONArray("mistakes");
                                                        if(listenerHolder!=null && listenerHolder.pageListener!=null){
                                                            listenerHolder.pageListener.onPageLoaded(jObject.getInt("size"), jObject.getInt("page"), jObject.getInt("count"), mistakes);
                                                        }
                                                    } else {
                                                        if(listenerHolder!=null && listenerHolder.pageListener!=null){
                                                            listenerHolder.pageListener.onPageLoaded(jObject.getInt("size"), jObject.getInt("page"), jObject.getInt("count"), new JSONArray());
                                                        }
                                                    }

                                                } catch (JSONException e) {
                                                    if(listenerHolder!=null && listenerHolder.pageListener!=null){
                                                        listenerHolder.pageListener.onError(1, context.getString(StringIds.error_generic));
                                                    }
                                                }
                                            } else {
                                                if(listenerHolder!=null && listenerHolder.pageListener!=null){
                                                    listenerHolder.pageListener.onError(1, context.getString(StringIds.error_generic));
                                                }
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Any transport or HTTP error becomes error 1 with the generic
                                    // string, and the Volley error details are not passed on.
                                    if(listenerHolder!=null && listenerHolder.pageListener!=null){
                                        listenerHolder.pageListener.onError(1, context.getString(StringIds.error_generic));
                                    }
                                }
                            }) {
                                @Override
                                public Response parseNetworkResponse(com.android.volley.NetworkResponse response) {
                                    String parsed;
                                    // The body is decoded as UTF-8 whatever charset the response
                                    // declares, and the cache entry is built from the response
                                    // headers.
                                    parsed = new String(response.data, StandardCharsets.UTF_8);
                                    return Response.success(parsed, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                                }

                                @Override
                                public byte[] getBody() {
                                    // The request uses method 0, which is GET in Volley, so its
                                    // parameters travel in the query string and the body stays
                                    // empty.
                                    return "".getBytes(StandardCharsets.UTF_8);
                                }

                                @Override
                                public String getBodyContentType() {
                                    return "application/json; charset=utf-8";
                                }

                                @Override
                                public Map<String, String> getHeaders() {
                                    // A new map is built on each call, so the bearer token from
                                    // the completed token task is the only header set here.
                                    Map<String, String> headers = new HashMap<>();
                                    headers.put("Authorization", "Bearer " + tokenResult.getToken());
                                    return headers;
                                }
                            };

                            // The queue is looked up only while the context is still reachable;
                            // otherwise the request is built but never sent, and no callback
                            // follows.
                            if (contextRef.get() != null) {
                                com.android.volley.RequestQueue queue = RequestManager.getQueue(contextRef.get());
                                userRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1f));
                                queue.add(userRequest);
                            }
                        } else {
                            if(listenerHolder!=null && listenerHolder.pageListener!=null){
                                listenerHolder.pageListener.onError(1, context.getString(StringIds.error_generic));
                            }
                        }
                    });
                }
            } else {
                if(listenerHolder!=null && listenerHolder.pageListener!=null){
                    listenerHolder.pageListener.onError(2, "No Internet");
                }
            }
        } catch (Exception ex) {
            // Catches failures that happen before the token request, such as an unparsable cached
            // page; exceptions thrown later inside the asynchronous callbacks are not caught here.
            if(listenerHolder!=null && listenerHolder.pageListener!=null){
                listenerHolder.pageListener.onError(1, context.getString(StringIds.error_generic));
            }
        }
    }

    /**
     * Method to fetch detail page from server
     */
    public void fetchDetail(Context context, int courseId, int reportId) {
        // Follows the same flow as fetchPage but is keyed by report id and delivers a JSON object;
        // a cached detail needs no count to be shown.
        if (context == null) return;

        try {
            String savedJson = getSavedDetail(context, courseId, reportId);
            if (savedJson != null && !savedJson.isEmpty()) {
                if(listenerHolder!=null && listenerHolder.detailListener!=null){
                    JSONObject response = new JSONObject(savedJson);
                    listenerHolder.detailListener.onDetailLoaded(response);
                }
            }

            if (AppUtils.getNetworkType(context) != 0) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null) {
                    WeakReference<Context> contextRef = new WeakReference<>(context);

                    user.getIdToken(true).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            GetTokenResult tokenResult = task.getResult();
                            String urlApiServerReport = ServerUrl.of("https://api.example/");
                            // The report id is appended directly to the base URL, so id 45 gives
                            // the base followed by 45.
                            String userUrl = urlApiServerReport+reportId;

                            com.android.volley.Request userRequest = new com.android.volley.toolbox.StringRequest(
                                    0, userUrl,
                                    new Response.Listener() {
                                        @Override
                                        public void onResponse(Object response) {
                                            handleResponse((String) response);
                                        }

                                        public void handleResponse(String jsonResponse) {
                                            Context currentContext = contextRef.get();
                                            if (currentContext == null) {
                                                return;
                                            }
                                            if (jsonResponse != null) {
                                                try {
                                                    JSONObject jObject = new JSONObject(jsonResponse);

                                                    // A reply counts as a detail only when both report
                                                    // and status_history are present and non-null, and
                                                    // only then is the whole response text cached.
                                                    if (!jObject.isNull("report") && !jObject.isNull("status_history")) {

                                                        jObject.getString("report");

                                                        saveDetail(context, courseId, reportId, jObject.toString());
                                                        if(listenerHolder!=null && listenerHolder.detailListener!=null){
                                                            listenerHolder.detailListener.onDetailLoaded(jObject);
                                                        }
                                                    } else {
                                                       // Otherwise an empty object is delivered and nothing
                                                       // is cached; openReportDetail treats that empty
                                                       // object as an error.
                                                       if(listenerHolder!=null && listenerHolder.detailListener!=null){
                                                            listenerHolder.detailListener.onDetailLoaded(new JSONObject());
                                                        }
                                                    }

                                                } catch (JSONException e) {
                                                    // Unlike fetchPage, this passes the parse
                                                    // exception's own message instead of the generic
                                                    // string.
                                                    if(listenerHolder!=null && listenerHolder.detailListener!=null){
                                                        listenerHolder.detailListener.onError(1, e.getMessage());
                                                    }
                                                }
                                            } else {
                                                if(listenerHolder!=null && listenerHolder.detailListener!=null){
                                                    listenerHolder.detailListener.onError(1, context.getResources().getString(StringIds.error_generic));
                                                }
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // errors without a server response carry no status code
                                    int code = error.networkResponse != null ? error.networkResponse.statusCode : 0;

                                    // Reports error 1 with the Volley error's own message instead
                                    // of the generic string.
                                    if(listenerHolder!=null && listenerHolder.detailListener!=null){
                                        listenerHolder.detailListener.onError(1, error.getMessage());
                                    }
                                }
                            }) {
                                @Override
                                public Response parseNetworkResponse(com.android.volley.NetworkResponse response) {
                                    String parsed;
                                    parsed = new String(response.data, StandardCharsets.UTF_8);
                                    return Response.success(parsed, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
                                }

                                @Override
                                public byte[] getBody() {
                                    return "".getBytes(StandardCharsets.UTF_8);
                                }

                                @Override
                                public String getBodyContentType() {
                                    return "application/json; charset=utf-8";
                                }

                                @Override
                                public Map<String, String> getHeaders() {
                                    Map<String, String> headers = new HashMap<>();
                                    headers.put("Authorization", "Bearer " + tokenResult.getToken());
                                    return headers;
                                }
                            };

                            if (contextRef.get() != null) {
                                com.android.volley.RequestQueue queue = RequestManager.getQueue(contextRef.get());
                                userRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1f));
                                queue.add(userRequest);
                            }
                        } else {
                            if(listenerHolder!=null && listenerHolder.detailListener!=null){
                                listenerHolder.detailListener.onError(1, context.getString(StringIds.error_generic));
                            }
                        }
                    });
                }
            } else {
                if(listenerHolder!=null && listenerHolder.detailListener!=null){
                    listenerHolder.detailListener.onError(2, "No Internet");
                }
            }
        } catch (Exception ex) {
            if(listenerHolder!=null && listenerHolder.detailListener!=null){
                listenerHolder.detailListener.onError(1, context.getString(StringIds.error_generic));
            }
        }
    }

    /**
     * Method to save detail page from server into cache
     */
    public void saveDetail(Context context, int courseId, int reportId, String json) {
        // A null context yields no preferences, so the save is skipped without notice.
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        String db = AppPreferences.getCurrentUserDb(context);
        // Example: course 12 and report 45 give report_detail_id_ followed by the current user
        // database string and then _12_45, so entries written under a different database string
        // are never read back.
        String key = detailPrefix + db + "_" + courseId + "_" + reportId;

        editor.putString(key, json);
        // apply writes to disk asynchronously, but the in-memory preferences hold the new value at
        // once, so an immediate read returns it.
        editor.apply();
    }


    /**
     * Method to save pagination page from server into cache
     */
    public void savePage(Context context, int courseId, int nativeId, int count, int page, String json) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        String db = AppPreferences.getCurrentUserDb(context);
        // Example: course 12, native 3 and page 2 give reports_page_DB_12_3_2 for the JSON and
        // reports_page_DB_12_3_count for the total, where DB is the current user database string.
        String key = pagePrefix + db + "_" + courseId + "_" + nativeId + "_" + page;
        String keyCount = pagePrefix + db + "_" + courseId + "_" + nativeId + "_count";

        // Both values go through one editor, so they are applied together.
        editor.putInt(keyCount, count);
        editor.putString(key, json);
        editor.apply();
    }


    /**
     * Method to get pagination count esult from cache
     */
    public int getSavedCount(Context context, int courseId, int nativeId) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) return 0;

        String db = AppPreferences.getCurrentUserDb(context);
        String keyCount = pagePrefix + db + "_" + courseId + "_" + nativeId + "_count";

        // Returns 0 when there is no context or nothing is cached, and fetchPage reads 0 as no
        // usable cache.
        return prefs.getInt(keyCount, 0);
    }

    /**
     * Method to get detail result from cache
     */
    public String getSavedDetail(Context context, int courseId, int reportId) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) return null;

        String db = AppPreferences.getCurrentUserDb(context);
        String key = detailPrefix + db + "_" + courseId + "_" + reportId;

        // Returns null when no detail is cached for this user database string, course and report.
        return prefs.getString(key, null);
    }

    /**
     * Method to get pagination page from cache
     */
    public String getSavedPage(Context context, int courseId, int nativeId, int page) {
        SharedPreferences prefs = getPrefs(context);
        if (prefs == null) return null;

        String db = AppPreferences.getCurrentUserDb(context);
        // Must build the same key as savePage; changing one without the other leaves cached pages
        // unreachable.
        String key = pagePrefix + db + "_" + courseId + "_" + nativeId + "_" + page;

        return prefs.getString(key, null);
    }

    /**
     * Method to instance cache reposutory
     */
    public final SharedPreferences getPrefs(Context context) {
        // All page and detail entries share this one private preferences file; a null context
        // returns null, and every caller checks for that.
        if (context == null) return null;
        return context.getSharedPreferences("languages_reports", Context.MODE_PRIVATE);
    }

    /**
     * Instances come only from getOrCreateHolder; its private fields are still reachable from
     * ReportManager because the class is nested inside it.
     */
    public static class ListenerHolder {

        private ListenerHolder() {}

        private PageListener pageListener;
        private DetailListener detailListener;
    }

    /**
     * Groups server statuses into four icons: received and in progress share one, the three review
     * outcomes share one, completed has its own, and any other string gets the default. A null
     * status throws NullPointerException, as any switch on a null String does.
     */
    public int getStatusIcon(String status) {
        switch (status) {
            case "RECEIVED":
            case "IN_PROGRESS":
                return DrawableIds.status_icon_in_progress;
            case "REJECTED":
            case "APPROVED":
            case "GPT_REJECTED":
                return DrawableIds.status_icon_reviewed;
            case "COMPLETED":
                return DrawableIds.status_icon_completed;
            default:
                return DrawableIds.status_icon_default;
        }
    }

    /**
     * Uses the same grouping as getStatusIcon, so the two must change together to keep each icon
     * matched with its text.
     */
    public String getStatusText(Context context, String status) {
        switch (status) {
            case "RECEIVED":
            case "IN_PROGRESS":
                return context.getString(StringIds.report_state_in_progress);
            case "REJECTED":
            case "APPROVED":
            case "GPT_REJECTED":
                return context.getString(StringIds.report_state_reviewed);
            case "COMPLETED":
                return context.getString(StringIds.report_state_completed);
            default:
                return context.getString(StringIds.report_state_default);
        }
    }


    //Method to pick the media type, preferring audio or illustration
    public String pickMediaType(JSONArray mediaArray) {
        // Example: ["word", "Audio"] returns "Audio" as written, because the match ignores case
        // but the stored element is returned; ["sentence", "gender"] returns "sentence"; a null or
        // empty array returns "word".
        try {
            if (mediaArray != null && mediaArray.length() > 0) {
                for (int i = 0; i < mediaArray.length(); i++) {
                    // Returns at the first audio or illustration entry, so their order in the
                    // array decides between the two.
                    if (mediaArray.getString(i).equalsIgnoreCase("audio") || mediaArray.getString(i).equalsIgnoreCase("illustration")) return mediaArray.getString(i);
                }
                //If audio and illustrations is not here pick the first one
                return mediaArray.getString(0);
            }
        } catch (JSONException e) {
            // Silent
        }
        // Also reached when reading an element throws JSONException.
        return "word";
    }

    //Method to get type label
    public String getTypeLabel(Context context, String type) {
        // A null context or an unrecognised type gives an empty string; with a non-null context, a
        // null type throws NullPointerException at the switch.
        if(context!=null){
            return switch (type) {
                case "transliteration" -> context.getResources().getString(StringIds.report_type_transliteration);
                case "audio" -> context.getResources().getString(StringIds.report_type_audio);
                case "illustration" -> context.getResources().getString(StringIds.report_type_illustration);
                case "word" -> context.getResources().getString(StringIds.report_type_word);
                case "sentence" -> context.getResources().getString(StringIds.report_type_sentence);
                case "gender" -> context.getResources().getString(StringIds.report_type_gender);
                case "transcription" -> context.getResources().getString(StringIds.report_type_transcription);
                case "pos" -> context.getResources().getString(StringIds.report_type_pos);
                case "number" -> context.getResources().getString(StringIds.report_type_number);
                default -> "";
            };
        }
        return "";
    }

    //Method to get status label
    public String getStatusLabel(Context context, String status) {
        // Only the four final outcomes get labels, and RECEIVED, IN_PROGRESS and unknown statuses
        // return an empty string; unlike getTypeLabel, the context must be non-null here.
        return switch (status) {
            case "APPROVED" -> context.getResources().getString(StringIds.report_status_approved);
            case "COMPLETED" -> context.getResources().getString(StringIds.report_status_completed);
            case "REJECTED" -> context.getResources().getString(StringIds.report_status_rejected);
            case "GPT_REJECTED" -> context.getResources().getString(StringIds.report_status_gpt_rejected);
            default -> "";
        };
    }

    //Method to get type course name from int type
    public String getCourseTypeName(int courseType) {
        // Unlisted values return the four-letter text "null" rather than a null reference, so
        // callers always receive a string.
        switch (courseType) {
            case 1:
            case 5:
                return "course";
            case 2:
            case 3:
                return "native";
            default:
                return "null";
        }
    }


    //Method to check if elment is fully visible
    public final boolean isFullyVisible(View view) {
        // isShown also requires every ancestor to be visible and the view to be attached, so a
        // view inside a hidden parent counts as not visible.
        if (view == null || !view.isShown()) return false;

        Rect r = new Rect();
        boolean visible = view.getGlobalVisibleRect(r);

        // the whole view must lie inside the visible rect
        int totalViewHeight = view.getHeight();
        int totalViewWidth = view.getWidth();
        // getGlobalVisibleRect covers only the unclipped part: a 200 px tall view with 150 px on
        // screen yields a rect 150 px high, and the method returns false.
        return visible && r.height() == totalViewHeight && r.width() == totalViewWidth;
    }

    public void expandView(View view, int targetHeight, NestedScrollView scrollView) {
        // Runs only for a GONE or INVISIBLE view, so after the first call makes the view visible,
        // later calls return without restarting the animation.
        if (view.getVisibility() != View.GONE && view.getVisibility() != View.INVISIBLE) return;

        // make the view visible
        view.setVisibility(View.VISIBLE);

        // start from a height of 1
        view.getLayoutParams().height = 1;
        // The height is collapsed before the first frame so the view grows from a sliver instead
        // of appearing at full size.
        view.requestLayout();

        // Each frame writes the animated value as a fixed pixel height, so when the animation ends
        // the view keeps exactly targetHeight rather than wrapping its content.
        ValueAnimator animator = ValueAnimator.ofInt(1, targetHeight);
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(animation -> {
            // Calling requestLayout on every frame is what makes the parent lay the view out again
            // with its new height.
            view.getLayoutParams().height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });

        if (scrollView != null) {
            animator.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}
                @Override public void onAnimationCancel(Animator animation) {}
                @Override public void onAnimationRepeat(Animator animation) {}
                @Override
                public void onAnimationEnd(Animator animation) {
                    // A view still clipped after the expansion is scrolled by the full
                    // targetHeight, not by the hidden amount; with a target of 120 px it scrolls
                    // 120 px even if only 30 px were hidden.
                    if (!isFullyVisible(view)) {
                        scrollView.smoothScrollBy(0, targetHeight);
                    }
                }
            });
        }

        animator.start();
    }

    public void expandViewToContent(View view) {
        // Unlike expandView this has no visibility guard, so a call on an already visible view
        // collapses it to 1 px and animates it open again.
        view.setVisibility(View.VISIBLE);

        // measure the full height of the view
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measuring at the parent's exact width with an unspecified height gives the content's
        // natural height; the parent must be a View and already laid out, since a parent width of
        // 0 measures the content against zero width.
        int targetHeight = view.getMeasuredHeight();

        // initial height 1
        view.getLayoutParams().height = 1;
        view.requestLayout();

        ValueAnimator animator = ValueAnimator.ofInt(1, targetHeight);
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(valueAnimator -> {
            view.getLayoutParams().height = (int) valueAnimator.getAnimatedValue();
            view.requestLayout();
        });
        animator.start();
    }

    //Method to compare two strings ignoring slashes, apostrophes and stress marks
    public boolean equalsIgnoringMarks(String a, String b) {
        // Returns false when either side is null, even when both are.
        if (a == null || b == null) return false;
        // Removes every slash, apostrophe and stress mark and then trims, so "/ˈkæt/" and " kæt"
        // both become "kæt" and compare equal; the comparison stays case-sensitive.
        String cleanA = a.replaceAll("[/'ˈ]", "").trim();
        String cleanB = b.replaceAll("[/'ˈ]", "").trim();
        return cleanA.equals(cleanB);
    }

    //Method to drop RECEIVED reports when one is IN_PROGRESS and sort the newest first
    public JSONArray filterAndSortReports(JSONArray reportsArray) {
        // out is filled only after the loop and the sort finish, so a JSONException from any
        // element, such as one that is not an object, returns an empty array; a null input throws
        // NullPointerException.
        JSONArray out = new JSONArray();
        try {
            List<JSONObject> reports = new ArrayList<>();
            boolean hasCompleted = false;
            boolean hasInProgress = false;

            for (int i = 0; i < reportsArray.length(); i++) {
                JSONObject item = reportsArray.getJSONObject(i);
                String status = item.optString("status");
                // hasCompleted is set by RECEIVED entries, and the removal below runs only when
                // both flags are set.
                if (status.equals("RECEIVED")) hasCompleted = true;
                if (status.equals("IN_PROGRESS")) hasInProgress = true;
                reports.add(item);
            }

            // if there are both RECEIVED and IN_PROGRESS, remove RECEIVED
            if (hasCompleted && hasInProgress) {
                // Example: statuses RECEIVED, IN_PROGRESS and COMPLETED keep only IN_PROGRESS and
                // COMPLETED; with no IN_PROGRESS entry, every RECEIVED entry stays.
                reports.removeIf(r -> r.optString("status").equals("RECEIVED"));
            }

            // sort the newest first
            reports.sort(new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    // optLong gives 0 for a missing or non-numeric createdAt, so such reports sort
                    // last; List.sort is stable, so equal timestamps keep their input order.
                    long t1 = o1.optLong("createdAt");
                    long t2 = o2.optLong("createdAt");
                    return Long.compare(t2, t1); // descending
                }
            });


            for (JSONObject r : reports) out.put(r);

        } catch (JSONException e) {
            // silent
        }
        return out;
    }

    //Method to open the reports list page
    public void openReportsFragment(Context context) {
        // A null context does nothing, and any exception, including a ClassCastException when the
        // context is neither activity type, is swallowed, so a failed open shows no message.
        if(context!=null){
            try{
                // The list fragment goes into reports_container every time, with an empty
                // arguments bundle.
                int replaceID = ResourceIds.reports_container;

                Bundle bundle = new Bundle();
                Fragment reportsFragment = new ReportAllFragment();
                reportsFragment.setArguments(bundle);

                androidx.fragment.app.FragmentManager fragmentManager;
                if (context instanceof AbstractActivity) {
                    AbstractActivity abstractActivity = (AbstractActivity) context;
                    fragmentManager = abstractActivity.getSupportFragmentManager();
                } else {
                    // Any context that is not an AbstractActivity is cast to MainActivity.
                    MainActivity mainActivity = (MainActivity) context;
                    fragmentManager = mainActivity.getSupportFragmentManager();
                }

                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Enter and exit animations follow the layout direction, so the slide runs the
                // matching way for right-to-left languages.
                ft.setCustomAnimations(
                        AppUtils.isRtlLanguage(context) ? AnimIds.enter_rtl : AnimIds.enter_ltr,
                        AppUtils.isRtlLanguage(context) ? AnimIds.exit_rtl : AnimIds.exit_ltr
                );

                // add leaves whatever is already in the container underneath rather than replacing
                // it, and the tag lets FragmentManager find the fragment by name.
                ft.add(replaceID, reportsFragment, "ReportAllFragment").commit();


            }catch (Exception ignored){}
        }
    }


    //Method to open a report detail page
    public void openReportDetail(Context context, int courseID, int replaceID, PurchaseHistoryItem data) {
        // data must be non-null, because its reportId is read for both the cache lookup and the
        // fetch.
        if (context == null) {
            return;
        }

        // Try the cached detail first
        ReportManager reportManager = new ReportManager();
        String cachedDetail = reportManager.getSavedDetail(context, courseID, data.reportId);

        // A cached detail opens immediately with isFromServer false and no network call, and the
        // cached string is not checked for report or status_history.
        if (cachedDetail != null) {
            // Cached: show it right away
            showDetailFragment(context, replaceID, false, cachedDetail, data);
        } else {
            // No cache: show DelayedDialog and go to the server
            if (AppUtils.getNetworkType(context) != 0) {
                // The dialog stays up until the listener is called; an error closes it without
                // showing any message.
                final DelayedDialog dialog = new DelayedDialog();
                dialog.show2(context);

                reportManager.setDetailListener(new DetailListener() {
                    @Override
                    public void onDetailLoaded(org.json.JSONObject response) {
                        dialog.cancel();
                        // fetchDetail delivers an empty object when the reply lacks report or
                        // status_history, and this check sends that case to the generic error
                        // message.
                        if (response != null && !response.isNull("report") && !response.isNull("status_history")) {
                            showDetailFragment(context, replaceID, true, response.toString(), data);
                        } else {
                            AppUtils.showMessage(context, context.getResources().getString(StringIds.error_generic));
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        dialog.cancel();
                    }
                });

                // The cache was just found empty, so fetchDetail skips its cached delivery and
                // goes straight to the server.
                reportManager.fetchDetail(context, courseID, data.reportId);
            } else {
                // Offline with nothing cached shows the no-internet dialog and opens no fragment.
                new MessageDialog().showTitledMessage(context, context.getResources().getString(StringIds.no_internet_title), context.getResources().getString(StringIds.no_internet_message));
            }
        }
    }

    /**
     * Pagalbinis metodas fragmentui parodyti
     */
    public final void showDetailFragment(Context context, int replaceID, boolean isFromServer, String jsonStr, PurchaseHistoryItem data) {
        // Any exception, such as a context of neither activity type, is swallowed, and no fragment
        // is shown.
        try {
            Bundle bundle = new Bundle();
            // The detail fragment receives three arguments: the list item, whether the JSON came
            // from the server, and the raw detail JSON.
            bundle.putSerializable("ReportAllData", data);
            bundle.putBoolean("isFromServer", isFromServer);
            bundle.putString("reportDetail", jsonStr);

            ReportDetailFragment viewFragment = new ReportDetailFragment();
            viewFragment.setArguments(bundle);

            androidx.fragment.app.FragmentManager fragmentManager;
            if (context instanceof AbstractActivity) {
                AbstractActivity abstractActivity = (AbstractActivity) context;
                fragmentManager = abstractActivity.getSupportFragmentManager();
            } else {
                MainActivity mainActivity = (MainActivity) context;
                fragmentManager = mainActivity.getSupportFragmentManager();
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(AppUtils.isRtlLanguage(context) ? AnimIds.enter_rtl : AnimIds.enter_ltr,
                    AppUtils.isRtlLanguage(context) ? AnimIds.exit_rtl : AnimIds.exit_ltr);

            // The fragment is added into the caller's replaceID container, which may differ from
            // the list container.
            ft.add(replaceID, viewFragment, "ReportDetailFragment").commit();

            // Callback from the detail fragment
            viewFragment.setActionCallback(new ReportFragment.OnActionListener() {
                @Override
                public void onAction() {
                    // The action posts GameEvent(7) on the default EventBus only when the detail
                    // sits in reports_container; in any other container it does nothing.
                    if (replaceID == ResourceIds.reports_container) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(7));
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }


}
