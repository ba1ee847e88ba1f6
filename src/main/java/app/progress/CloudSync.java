/*
 * Keeps a signed-in user's learning data in step between local storage (AppPreferences, the
 * Database tables and StudyTracker) and a Firebase Realtime Database tree under v1/users/<userId>.
 * Downloads work from per-area "cnl" marks kept in AppPreferences, such as "cg", "cp", "ds_s" and
 * "ds_d_<lang>". Each query orders children by "ed" and starts one past the mark, so only nodes
 * edited after the last sync arrive, and the handler then moves the mark forward. Uploads stamp
 * "ed" with ServerValue.TIMESTAMP; several then read that stamp back into the same mark, so the
 * next download skips the client's own writes. showSyncPrompt leads to syncAll, which fans out to
 * the other download and upload methods. The static last* fields let a new set of live listeners
 * replace the previous set.
 */
package app.progress;

import network.RequestManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.billing.CompletedCourses;
import app.billing.StudyTracker;
import app.billing.SubscriptionManager;
import app.challenge.ChallengeManager;
import app.media.CloudSession;
import app.notify.NotificationScheduler;
import app.notify.NotificationScheduler2;
import app.storage.Database;
import app.storage.ProgressDatabase;
import app.storage.UserDataDatabase;

import arrays.ArrayUtils;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.ServerUrl;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import endgame.InAppNotifications;

import events.GameEvent;
import models.UserSettings;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import events.ListEvent;

import events.MessageEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.auth.FirebaseUser;

import org.greenrobot.eventbus.EventBus;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * The only per-instance state is the callback holder. The static fields are shared by every
 * instance, so listeners attached through one instance are detached by a later call on any other
 * instance.
 */
public abstract class CloudSync {
    /**
     * Works only when the context is an AuthOnboardingActivity with a signed-in user. It runs two
     * one-shot queries. The first reads daily durations under an/ds/d/<lang> and is cut off by the
     * mark "ds_d_<lang>". The second reads streak records under an/ds/s and is cut off by the
     * shared mark "ds_s".
     */
    public void downloadDailyStats(Context context) {
        if (context instanceof AuthOnboardingActivity) {
            AppPreferences.getCnlTimestamp(context, "d");

            FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
            if (user == null) {
                return;
            }

            FirebaseDatabase database = FirebaseDatabase.getInstance();

            // The id from AppUtils.getOrCreateStoredValue selects the per-language duration node
            // and is part of the mark name. For example, id 5 reads an/ds/d/5 and the mark
            // "ds_d_5".
            int lang_id = AppUtils.getOrCreateStoredValue(context);

            Query sd = database.getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("an").child("ds").child("d").child(String.valueOf(lang_id));

            // The handler below starts from tx, which is read once here, so the result can never
            // fall below the mark the query was cut at.
            long tx = AppPreferences.getCnlTimestamp(context, "ds_d_" + lang_id);

            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    error.getMessage();
                    error.getDetails();
                }
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Nothing is applied unless AppUtils.needsConsentPrompt returns true. When it
                    // does, parsing and the local replace run on a fresh thread rather than on the
                    // listener's callback thread.
                    if (AppUtils.needsConsentPrompt(context)) {
                        snapshot.toString();
                        new Thread() {
                            public void run() {
                                ArrayList<long[]> array = new ArrayList<>();

                                // The value stays 0 when the snapshot holds no children. In that
                                // case replaceDurationsAsync is still called, with an empty list
                                // and a timestamp of 0.
                                long new_timestamp = 0;

                                if (snapshot.getValue() != null) {
                                    // When there is data, the result starts at the old mark and
                                    // only rises. It ends as the maximum of tx and every accepted
                                    // child's ed.
                                    new_timestamp = tx;

                                    for (DataSnapshot snapshot2 : snapshot.getChildren()) {
                                        if (snapshot2.getKey() != null) {
                                            // Each child key is a day id. The key must be numeric
                                            // because Integer.parseInt runs on it before any field
                                            // check.
                                            int new_day_id = Integer.parseInt(snapshot2.getKey());

                                            snapshot2.getKey();
                                            snapshot2.getKey();

                                            snapshot2.child("du").getValue();

                                            // A day missing any of du, ed or da is skipped
                                            // entirely. It adds no row and does not raise
                                            // new_timestamp.
                                            if (snapshot2.child("du").getValue() == null || snapshot2.child("ed").getValue() == null || snapshot2.child("da").getValue() == null) {
                                                continue;
                                            }

                                            // ed is read through String.valueOf and then parsed,
                                            // so it must be an integral number such as a server
                                            // timestamp in milliseconds.
                                            long dbTimestamp = Long.parseLong(String.valueOf(snapshot2.child("ed").getValue()));

                                            long new_date = Long.parseLong(String.valueOf(snapshot2.child("da").getValue()));
                                            // The remote du is in seconds and is multiplied into
                                            // milliseconds. For example, du 90 gives 90000. This
                                            // matches syncDailyStats, which divides by 1000 before
                                            // writing.
                                            long new_duration = (Long.parseLong(String.valueOf(snapshot2.child("du").getValue())) * 1000);

                                            // Row layout is [lang id, day id, date, duration in
                                            // ms]. StudyTracker.replaceDurationsAsync receives
                                            // rows in this order.
                                            long[] n = new long[4];
                                            n[0] = lang_id;
                                            n[1] = new_day_id;
                                            n[2] = new_date;
                                            n[3] = new_duration;
                                            array.add(n);

                                            if (new_timestamp < dbTimestamp) {
                                                new_timestamp = dbTimestamp;
                                            }
                                        }
                                    }
                                }

                                // This method itself never writes the "ds_d_<lang>" mark. It only
                                // hands the rows and the highest ed seen to
                                // StudyTracker.replaceDurationsAsync.
                                new StudyTracker().replaceDurationsAsync(context, lang_id, array, new_timestamp);
                            }
                        }.start();
                    }
                }
            };

            // startAt(tx + 1) on the ed ordering returns only children whose ed is strictly newer
            // than the mark. With tx = 1000, a day stamped 1000 is excluded and one stamped 1001
            // is included. A single-value listener fires once and then detaches.
            sd.orderByChild("ed").startAt((tx + 1)).addListenerForSingleValueEvent(listener);

            // Unlike the duration mark, "ds_s" is not suffixed with a language id. One mark covers
            // the whole streak node.
            long timestamp2 = AppPreferences.getCnlTimestamp(context, "ds_s");

            // Children of an/ds/s are the nodes uploadDailyStats writes per language id. Their
            // keys are parsed below into new_day_id and passed to getStreak and saveStreak.
            Query sd2 = database.getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("an").child("ds").child("s");

            ValueEventListener listener2 = new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    error.getMessage();
                    error.getDetails();
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (AppUtils.needsConsentPrompt(context)) {
                        snapshot.toString();
                        // An empty result does nothing here. The "ds_s" mark and the find-pairs
                        // skip value stay untouched, which differs from the duration listener.
                        if (snapshot.getValue() != null) {
                            new Thread() {
                                public void run() {
                                    long new_timestamp = timestamp2;

                                    for (DataSnapshot snapshot2 : snapshot.getChildren()) {
                                        if (snapshot2.getKey() != null) {
                                            int new_day_id = Integer.parseInt(snapshot2.getKey());

                                            snapshot2.getKey();
                                            snapshot2.getKey();

                                            snapshot2.child("du").getValue();

                                            // A streak record is used only when all five fields
                                            // bs, ls, ld, td and ed are present. Otherwise it is
                                            // skipped and does not raise the mark.
                                            if (snapshot2.child("bs").getValue() == null || snapshot2.child("ls").getValue() == null || snapshot2.child("ld").getValue() == null || snapshot2.child("td").getValue() == null || snapshot2.child("ed").getValue() == null) {
                                                continue;
                                            }

                                            long dbTimestamp = Long.parseLong(String.valueOf(snapshot2.child("ed").getValue()));

                                            // Index order is [bs, ls, ld, td]. uploadDailyStats
                                            // writes value[0..3] under the same four names.
                                            int[] n = new int[4];
                                            n[0] = Integer.parseInt(String.valueOf(snapshot2.child("bs").getValue()));
                                            n[1] = Integer.parseInt(String.valueOf(snapshot2.child("ls").getValue()));
                                            n[2] = Integer.parseInt(String.valueOf(snapshot2.child("ld").getValue()));
                                            n[3] = Integer.parseInt(String.valueOf(snapshot2.child("td").getValue()));

                                            if (new_timestamp < dbTimestamp) {
                                                new_timestamp = dbTimestamp;
                                            }

                                            StudyTracker studyTracker = new StudyTracker();
                                            // A fresh StudyTracker is created for each record. The
                                            // local streak for the same key is fetched so the two
                                            // can be merged before saving.
                                            int[] localArray = studyTracker.getStreak(context, new_day_id);
                                            // td is merged by taking the larger of the local and
                                            // remote values. A merge can therefore never lower it.
                                            n[3] = Math.max(localArray[3], n[3]);

                                            // The remote streak ended the day before the local one: extend it
                                            if (n[2] + 1 == localArray[2]) {
                                                // Worked example: remote ls 4 and ld 100, local ld
                                                // 101. This gives n[1] = 5 and n[2] = 101, and n[0]
                                                // rises to localArray[1] if that is larger. This
                                                // merged case saves with flag 0. The else branch
                                                // saves the remote record unchanged apart from td,
                                                // with flag 1.
                                                n[1] = n[1] + 1;
                                                n[2] = localArray[2];
                                                if (n[0] < localArray[1]) {
                                                    n[0] = localArray[1];
                                                }

                                                studyTracker.saveStreak(context, new_day_id, n, 0);
                                            } else {
                                                studyTracker.saveStreak(context, new_day_id, n, 1);
                                            }
                                        }
                                    }

                                    // The mark is written once, after every record has been
                                    // handled. Its value is the maximum of the old "ds_s" mark and
                                    // all accepted ed values.
                                    AppPreferences.setCnlTimestamp(context, "ds_s", new_timestamp);

                                    // A stored value of 0 counts as unset for the current
                                    // language. Only then is it seeded with
                                    // StudyTracker.getTotalDays. Any non-zero value is left as it
                                    // is.
                                    long findPairsSkip = AppPreferences.getFindPairsSkipTimestamp(context, lang_id);

                                    if (findPairsSkip == 0) {
                                        AppPreferences.setFindPairsSkipTimestamp(context, lang_id, new StudyTracker().getTotalDays(context, lang_id));
                                    }
                                }
                            }.start();
                        }
                    }
                }
            };

            sd2.orderByChild("ed").startAt((timestamp2 + 1)).addListenerForSingleValueEvent(listener2);
        }
    }

    /**
     * showSyncPrompt ignores the boolean that onResult returns. Only the argument it passes
     * matters.
     */
    public interface SyncCallback {
        boolean onResult(boolean isSuccess);
    }

    /**
     * A mutable box that lets the callback be swapped without replacing the holder that state
     * points to.
     */
    public static class CallbackHolder {
        public SyncCallback callback;
    }

    /**
     * Created lazily by getState. showSyncPrompt reads this field directly, so while it is null no
     * callback is invoked.
     */
    public CallbackHolder state;

    /**
     * These hold the node and the three persistent listeners attached by the last
     * downloadEarningsAndHints call. The next call uses them to remove those listeners before
     * adding new ones.
     */
    private static DatabaseReference lastEarningsRef;
    private static ValueEventListener lastBeesListener, lastFlowersListener, lastHintsListener;

    public void setResultCallback(SyncCallback cb) {
        CallbackHolder s = getState();  // guarantees non-null
        s.callback = cb;
    }

    /**
     * The first call creates the holder. Every later call returns that same object until state is
     * reassigned.
     */
    public final CallbackHolder getState() {
        if (state == null) {
            state = new CallbackHolder();
        }
        return state;
    }

    /**
     * The context is cast to AuthOnboardingActivity without a check. The method returns early when
     * there is no signed-in user or needsConsentPrompt is false. Whether ProgressSync reports a
     * result or a timeout, syncAll runs first with the same code and the callback is invoked
     * afterwards. A timeout always reports false.
     */
    public void showSyncPrompt(Context context, final int code) {
        if (((AuthOnboardingActivity) context).getSignedInUser() == null || !AppUtils.needsConsentPrompt(context)) {
            return;
        }

        ProgressSync sync = new ProgressSync(context);
        sync.setListener(new ProgressSync.SyncListener() {
            @Override
            public void onResult(boolean isSuccess) {
                // syncAll runs before the callback, so by the time the callback sees the result,
                // the follow-up downloads and uploads have already been started.
                syncAll(context, code);

                final CallbackHolder s = state;
                if (s != null && s.callback != null) {
                    s.callback.onResult(isSuccess);
                }
            }

            @Override
            public void onTimeout() {
                syncAll(context, code);

                final CallbackHolder s = state;
                if (s != null && s.callback != null) {
                    s.callback.onResult(false);
                }
            }
        });
        sync.syncCourseAccess(code);
    }

    /**
     * Order: refresh CloudSession, attach the live earnings and hints listeners, push temporary
     * counters, download settings, then stamp the app-open timestamps. After that, the code picks
     * the course step. Codes 2 and 4 do a full reload. Code 1 does nothing more. Any other code
     * runs only the incremental course progress and daily stats downloads.
     */
    public final void syncAll(Context context, final int code) {
        new CloudSession().refresh(context);

        // Codes 2 and 4 pass isFirstLoad = true. The bees listener then records rate-app earnings
        // from its first snapshot.
        downloadEarningsAndHints(context, code == 4 || code == 2);

        uploadLocalCounters(context);

        downloadSettings(context);
        uploadAppSettings(context);

        // Codes 2 and 4 reset the sync status and reload the whole course
        if (code == 4 || code == 2) {
            int langId = AppUtils.getOrCreateStoredValue(context);

            // Sync status slots 1, 2 and 3 of the current language are cleared before the full
            // reload starts, so all three are synced again.
            AppPreferences.setSynchronizationStatus(context, langId, 1, false);
            AppPreferences.setSynchronizationStatus(context, langId, 2, false);
            AppPreferences.setSynchronizationStatus(context, langId, 3, false);

            // The course argument comes from AppUtils.getPreferredLanguage, and the delay is fixed
            // at 2. startCourseSync itself also downloads course progress and, except for code 4,
            // daily stats.
            startCourseSync(context, AppUtils.getPreferredLanguage(context), code, 2);
        } else {
            // For example, code 3 downloads both course progress and daily stats, while code 1
            // downloads neither.
            if (code != 1) {
                downloadCourseProgress(context);
                downloadDailyStats(context);
            }
        }
    }

    /**
     * Upserts one row of totalProgress keyed by (course, app) on a new thread. It tries an update
     * first and inserts only when no row matched. Nothing reports completion, so callers cannot
     * tell when the row is written.
     */
    public void saveTotalProgress(final Context context, final int course, final int app, final float progress, final long timestamp) {
        new Thread() {
            public void run() {
                Database wlDB = ProgressDatabase.getInstance(context);

                ContentValues cv = new ContentValues();
                cv.put("course", course);
                cv.put("app", app);
                cv.put("progress", progress);
                cv.put("timestamp", timestamp);

                // The update's return value is the number of rows changed. A return of 0 means the
                // (course, app) pair is new, so the same values are inserted.
                if (wlDB.update("totalProgress", cv, "course = ? AND app = ? ", new String[]{String.valueOf(course), String.valueOf(app)}) == 0) {
                    wlDB.insert("totalProgress", null, cv);
                }
            }
        }.start();
    }

    /**
     * Pushes locally accumulated counts through SyncManager. Hints go up only when either slot is
     * non-zero and the context is an AuthOnboardingActivity. Slot 1 (flowers plus bees1) goes up
     * for every AuthOnboardingActivity, even when both are 0. Slots 2 and 3 go up only when
     * non-zero, with no context check. None of the temporary counters are reset here.
     */
    public final void uploadLocalCounters(Context context) {
        int hints1 = AppPreferences.getHintsTemp(context, 1);
        int hints2 = AppPreferences.getHintsTemp(context, 2);

        if ((hints1 != 0 || hints2 != 0) && context instanceof AuthOnboardingActivity) {
            new SyncManager().uploadHintCounts(context, hints1, hints2);
        }

        int flowers = AppPreferences.getFlowersTemp(context);
        // Bees are read per stored-value id and per slot 1 to 3, while flowers have a single
        // temporary counter.
        int bees1 = AppPreferences.getBeesTemp(context, AppUtils.getOrCreateStoredValue(context), 1);
        int bees2 = AppPreferences.getBeesTemp(context, AppUtils.getOrCreateStoredValue(context), 2);
        int bees3 = AppPreferences.getBeesTemp(context, AppUtils.getOrCreateStoredValue(context), 3);

        if (context instanceof AuthOnboardingActivity) {
            new SyncManager().uploadEarnedTotals(context, AppUtils.getOrCreateStoredValue(context), 1, flowers, bees1);
        }

        if (bees2 != 0) {
            new SyncManager().uploadEarnedTotals(context, AppUtils.getOrCreateStoredValue(context), 2, 0, bees2);
        }

        if (bees3 != 0) {
            new SyncManager().uploadEarnedTotals(context, AppUtils.getOrCreateStoredValue(context), 3, 0, bees3);
        }
    }

    /**
     * A null context skips the write. Any other context is cast to AuthOnboardingActivity. The
     * update itself is not awaited and no mark is moved.
     */
    public void uploadAppSettings(Context context) {
        if (context != null) {
            FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
            if (user != null) {
                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("an");

                Map<String, Object> childUpdate = new HashMap<>();

                // Both paths get the same ServerValue.TIMESTAMP value in one update map, so they are written
                // together.
                Map serverTimestamp = ServerValue.TIMESTAMP;
                childUpdate.put("/ls/", serverTimestamp);
                childUpdate.put("/pl/an/", serverTimestamp);

                ref.updateChildren(childUpdate);
            }
        }
    }

    /**
     * Starts course progress and daily stats downloads (daily stats skipped for code 4) and
     * refreshes the challenge. It then starts ProgressSyncManager.startLoad with a listener that
     * reports per-item starts and cancels. Every listener method returns false.
     */
    public void startCourseSync(Context context, int course, int code, int delay) {
        int langId = AppUtils.getOrCreateStoredValue(context);

        downloadCourseProgress(context);
        if (code != 4) {
            downloadDailyStats(context);
        }

        new ChallengeManager().refreshChallenge(context, AppUtils.getOrCreateStoredValue(context));

        ProgressSyncManager syncManager = new ProgressSyncManager();
        syncManager.setProgressListener(new ProgressSyncManager.ProgressListener() {
            // These flags belong to this one listener instance and persist across its callbacks.
            // That lets the completion check see cancels of types 2 and 3 that arrive in separate
            // calls.
            boolean syncedCd = false, syncedCh = false, done = false;

            @Override
            public boolean onItemSkip(int index, int type) {
                return false;
            }

            @Override
            public boolean onItemCancel(int index, int type) {
                // Every cancel posts the same ListEvent(4, type, true) as a start and runs the
                // notification check, whatever the type.
                EventBus.getDefault().post(new ListEvent(4, type, true));
                new InAppNotifications().checkNotification13(context);
                if (type == 2) {
                    syncedCd = true;
                } else if (type == 3) {
                    syncedCh = true;
                }
                // The finish hook fires only for code 4, only after both type 2 and type 3 have
                // been cancelled in either order, and only once because done is set. Example:
                // cancel type 3, then type 2, gives one call. With code 2 it never fires.
                if ((!done) && (syncedCd && syncedCh && code == 4)) {
                    done = true;
                    // The context must be an Activity here, and a MainActivity for the posted
                    // runnable. The hook is skipped when the activity is finishing and otherwise
                    // runs on the UI thread.
                    if (!((Activity) context).isFinishing()) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                ((MainActivity) context).onCourseSyncFinished();
                            }
                        });
                    }
                }
                return false;
            }

            @Override
            public boolean onItemStart(int index, int type) {
                EventBus.getDefault().post(new ListEvent(4, type, true));
                return false;
            }

            @Override
            public boolean onItemFinished(int index, int type) {
                return false;
            }

            @Override
            public boolean onItemDone(int index, int type, boolean isChallenge) {
                return false;
            }

            @Override
            public boolean onItemUpdate(int index, int type) {
                return false;
            }
        });
        // langId comes from the stored value, while course is whatever the caller passed, for
        // example the preferred language from syncAll.
        syncManager.startLoad(context, langId, course, delay);
    }

    /**
     * NaN and infinite values are logged and dropped. Otherwise the upload happens only when
     * progress is above 0 and needsConsentPrompt is true, so 0 or negative progress is never sent.
     * It writes pr and a server ed under is/cp/<course>_<app>.
     */
    public void uploadCoursePercent(Context context, int course, int app, float totalProgress) {
        if (Float.isNaN(totalProgress) || Float.isInfinite(totalProgress)) {
            Log.e("uploadCourseProgress", "Invalid totalProgress value: " + totalProgress);
            return;
        }

        if (totalProgress > 0 && AppUtils.needsConsentPrompt(context)) {
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(3);

            FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
            if (user == null) {
                return;
            }

            DatabaseReference cp = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("is").child("cp");

            // The key joins course and app with "_", for example course 5 and app 2 give "5_2".
            // downloadCourseProgress splits keys on the same character.
            String item = course + "_" + app;

            Map<String, Object> childUpdate = new HashMap<>();

            childUpdate.put("/" + item + "/pr/", totalProgress);
            childUpdate.put("/" + item + "/ed/", ServerValue.TIMESTAMP);

            cp.updateChildren(childUpdate);
        }
    }

    /**
     * Attaches three persistent listeners on the user node, on ex (bees per course and app), ea
     * (flowers) and bo (hints). Each fires with the current data at once and again on every remote
     * change until replaced. All of them apply data only while needsConsentPrompt is true.
     */
    public void downloadEarningsAndHints(Context context, boolean isFirstLoad) {

        FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
        if (user == null) {
            return;
        }

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserId(context, user));

        ValueEventListener listenerBees = new ValueEventListener() {
            // Copied from isFirstLoad and cleared after the first delivery. So only the first
            // snapshot of a first load writes rate-app earnings, and later changes do not.
            private boolean record = isFirstLoad;

            @Override
            public void onCancelled(DatabaseError error) {
                error.getMessage();
                error.getDetails();
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!AppUtils.needsConsentPrompt(context)) {
                    return;
                }

                // An absent ex node has a null value, and nothing is written.
                if (snapshot.getKey() == null || snapshot.getValue() == null) {
                    return;
                }

                Database wlDB = UserDataDatabase.getInstance(context);

                for (DataSnapshot snapshot2 : snapshot.getChildren()) {
                    if (snapshot2.getKey() == null) {
                        continue;
                    }
                    // Layout is ex/<course>/<app>/be, with numeric course and app keys.
                    int course = Integer.parseInt(snapshot2.getKey());
                    for (DataSnapshot snapshot3 : snapshot2.getChildren()) {
                        if (snapshot3.getKey() == null) {
                            continue;
                        }
                        // This path is the same node as snapshot3.child("be"). The value must be
                        // present and numeric, because Integer.parseInt is applied here with no
                        // catch.
                        int beesToSave = Integer.parseInt(String.valueOf(snapshot.child(snapshot2.getKey()).child(snapshot3.getKey()).child("be").getValue()));

                        // Negative counts are skipped. Zero is stored.
                        if (beesToSave >= 0) {
                            int app = Integer.parseInt(snapshot3.getKey());

                            if (record) {
                                AppPreferences.setRateAppEarning(context, course, app, beesToSave);
                            }

                            ContentValues cv = new ContentValues();
                            cv.put("courseID", course);
                            cv.put("appID", app);
                            cv.put("bees", beesToSave);

                            // Upsert keyed by (courseID, appID). The update runs first, and the
                            // row is inserted only when the update matched nothing.
                            if (wlDB.update("earnings", cv, "courseID = ?  AND appID = ?", new String[]{String.valueOf(course), String.valueOf(app)}) == 0) {
                                wlDB.insert("earnings", null, cv);
                            }

                            // Both events are posted once per stored entry. A snapshot with three
                            // course and app entries posts each event three times.
                            EventBus.getDefault().post(new MessageEvent(6));
                            EventBus.getDefault().post(new GameEvent(39));
                        }
                    }
                }

                record = false;
            }
        };

        // The old listener is removed from the node it was attached to, not from the new ref. On
        // the first call both statics are null and nothing is removed.
        if (lastEarningsRef != null && lastBeesListener != null) {
            lastEarningsRef.child("ex").removeEventListener(lastBeesListener);
        }
        lastBeesListener = listenerBees;
        // This listener stays attached after it fires, unlike the single-value queries elsewhere,
        // until the next call replaces it.
        ref.child("ex").addValueEventListener(listenerBees);

        ValueEventListener listenerFlowers = new ValueEventListener() {

            @Override
            public void onCancelled(DatabaseError error) {
                error.getMessage();
                error.getDetails();
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!AppUtils.needsConsentPrompt(context)) {
                    return;
                }

                if (snapshot.getValue() == null) {
                    return;
                }

                try {
                    // A missing or non-numeric fl ends in the catch and changes nothing. A
                    // negative value is ignored. Zero is stored.
                    int flowers = Integer.parseInt(String.valueOf(snapshot.child("fl").getValue()));

                    if (flowers >= 0) {
                        AppPreferences.setFlowers(context, flowers);

                        EventBus.getDefault().post(new MessageEvent(6));
                        EventBus.getDefault().post(new GameEvent(39));
                    }
                } catch (Exception e) {
                }
            }
        };

        if (lastEarningsRef != null && lastFlowersListener != null) {
            lastEarningsRef.child("ea").removeEventListener(lastFlowersListener);
        }
        lastFlowersListener = listenerFlowers;
        ref.child("ea").addValueEventListener(listenerFlowers);


        ValueEventListener listenerHints = new ValueEventListener() {

            @Override
            public void onCancelled(DatabaseError error) {
                error.getMessage();
                error.getDetails();
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!AppUtils.needsConsentPrompt(context)) {
                    return;
                }

                Database wlDB = UserDataDatabase.getInstance(context);

                if (snapshot.getValue() != null) {
                    int hint1 = 0, hint2 = 0, hint1Free = 0, hint2Free = 0;

                    // Paid hint counts default to 0 when absent. A snapshot lacking bo/hi/1
                    // therefore writes 0 for easyHints.
                    if (snapshot.child("hi").child(String.valueOf(1)).getValue() != null) {
                        hint1 = Integer.parseInt(String.valueOf(snapshot.child("hi").child(String.valueOf(1)).getValue()));
                    }

                    if (snapshot.child("hi").child(String.valueOf(2)).getValue() != null) {
                        hint2 = Integer.parseInt(String.valueOf(snapshot.child("hi").child(String.valueOf(2)).getValue()));
                    }

                    // Free hints are taken from the server only when isNeedResetFreeHints is
                    // false, and only positive values overwrite the local ones.
                    if (!AppPreferences.isNeedResetFreeHints(context)) {
                        if (snapshot.child("fh").child(String.valueOf(1)).getValue() != null) {
                            hint1Free = Integer.parseInt(String.valueOf(snapshot.child("fh").child(String.valueOf(1)).getValue()));
                        }

                        if (snapshot.child("fh").child(String.valueOf(2)).getValue() != null) {
                            hint2Free = Integer.parseInt(String.valueOf(snapshot.child("fh").child(String.valueOf(2)).getValue()));
                        }

                        if (hint1Free > 0) {
                            AppPreferences.setFreeHintsValues(context, 1, hint1Free);
                        }

                        if (hint2Free > 0) {
                            AppPreferences.setFreeHintsValues(context, 2, hint2Free);
                        }
                    }

                    // crownHints is always written as 0 by this listener.
                    ContentValues cv = new ContentValues();
                    cv.put("easyHints", hint1);
                    cv.put("smartHints", hint2);
                    cv.put("crownHints", 0);

                    // The update has no WHERE clause, so it changes every row. The insert happens
                    // only when the table is empty, which keeps the table at a single row once
                    // created.
                    if (wlDB.update("hints", cv, null, null) == 0) {
                        wlDB.insert("hints", null, cv);
                    }

                    EventBus.getDefault().post(new MessageEvent(6));
                    EventBus.getDefault().post(new GameEvent(39));

                    // GameEvent(43) is posted only by the hints listener, in addition to the two
                    // events every listener posts.
                    EventBus.getDefault().post(new GameEvent(43));
                }
            }
        };

        if (lastEarningsRef != null && lastHintsListener != null) {
            lastEarningsRef.child("bo").removeEventListener(lastHintsListener);
        }
        lastHintsListener = listenerHints;
        ref.child("bo").addValueEventListener(listenerHints);
        // The ref is recorded only after all three listeners are attached. The next call then
        // removes each one from this user node.
        lastEarningsRef = ref;
    }

    /**
     * A one-shot query over the cg groups returns only groups whose ed is newer than the "cg"
     * mark. Each present field is applied on a worker thread, in its own try block, so one bad
     * value does not stop the rest. The highest ed applied becomes the new mark.
     */
    public void downloadSettings(Context context) {

        FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
        if (user == null) {
            return;
        }

        int lang_id = AppUtils.getOrCreateStoredValue(context);

        Query ref_settings = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("cg");

        // The settings object is loaded once, before the query. Every setter below is called on
        // this same instance together with the context.
        UserSettings settings = AppPreferences.getLanguageSettings(context);

        // lTx is the "cg" mark, also written by uploadCourseStats and uploadProgressValue after
        // their own writes succeed.
        long lTx = AppPreferences.getCnlTimestamp(context, "cg");

        ValueEventListener settingsListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                error.getMessage();
                error.getDetails();
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!AppUtils.needsConsentPrompt(context)) {
                    return;
                }

                new Thread() {
                    public void run() {
                        snapshot.toString();

                        if (snapshot.getValue() != null) {
                            // The count starts at 0 rather than lTx. Since the query returned only
                            // groups with ed above lTx, any value found is already past the old
                            // mark.
                            long new_timestamp = 0;

                            // The sr stamp is read on its own, so it counts even when sr/st fails
                            // to parse. In most later groups, st is applied before ed in the same
                            // try block.
                            if (snapshot.child("sr").child("ed").getValue() != null) {
                                try {
                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("sr").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("sr").child("st").getValue() != null) {
                                try {
                                    // The value is rounded with AppUtils.roundFloat(…, 1), the
                                    // same call uploadCourseStats applies to the global sr before
                                    // writing it.
                                    settings.setSr(context, AppUtils.roundFloat(Float.parseFloat(String.valueOf(snapshot.child("sr").child("st").getValue())), 1));
                                } catch (Exception e) {
                                }
                            }

                            // Per-app values for apps 2 and 3 sit under sr/<lang>/<app>/st. These
                            // are the paths uploadProgressValue writes for sr with course 2 or 3.
                            if (snapshot.child("sr").child(String.valueOf(lang_id)).child(String.valueOf(2)).child("st").getValue() != null) {
                                try {
                                    settings.setSrApp2(context, AppUtils.roundFloat(Float.parseFloat(String.valueOf(snapshot.child("sr").child(String.valueOf(lang_id)).child(String.valueOf(2)).child("st").getValue())), 1));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("sr").child(String.valueOf(lang_id)).child(String.valueOf(3)).child("st").getValue() != null) {
                                try {
                                    settings.setSrApp3(context, AppUtils.roundFloat(Float.parseFloat(String.valueOf(snapshot.child("sr").child(String.valueOf(lang_id)).child(String.valueOf(3)).child("st").getValue())), 1));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("go").child("ed").getValue() != null) {
                                try {
                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("go").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("go").child(String.valueOf(lang_id)).child("st").getValue() != null) {
                                try {
                                    settings.setGo(context, Integer.parseInt(String.valueOf(snapshot.child("go").child(String.valueOf(lang_id)).child("st").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("go").child(String.valueOf(lang_id)).child("rs").getValue() != null) {
                                try {
                                    settings.setGoRs(context, Integer.parseInt(String.valueOf(snapshot.child("go").child(String.valueOf(lang_id)).child("rs").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("go").child(String.valueOf(lang_id)).child("t").getValue() != null) {
                                try {
                                    Object tries = snapshot.child("go").child(String.valueOf(lang_id)).child("t").getValue();

                                    // The SDK returns a JSON array of whole numbers as a List of
                                    // Long, which ArrayUtils.toIntArray converts. Any other shape
                                    // is ignored.
                                    if (tries instanceof List) {
                                        int[] triesAsIntArray = ArrayUtils.toIntArray((List<Long>) tries);
                                        settings.setTries(context, triesAsIntArray);
                                    }
                                } catch (Exception e) {
                                }
                            }

                            NotificationScheduler2 notificationScheduler = new NotificationScheduler();

                            if (snapshot.child("sg").child("st").getValue() != null) {
                                try {
                                    // An st of 1 enables the channel, and any other integer
                                    // disables it. For example, st 0 turns StreakGoal off.
                                    notificationScheduler.setChannelState(context, "StreakGoal", Integer.parseInt(String.valueOf(snapshot.child("sg").child("st").getValue())) == 1);

                                    // The channel state is set before ed is parsed. A missing ed
                                    // still leaves the state applied but adds nothing to
                                    // new_timestamp.
                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("sg").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("pa").child("st").getValue() != null) {
                                try {
                                    notificationScheduler.setChannelState(context, "Alerts", Integer.parseInt(String.valueOf(snapshot.child("pa").child("st").getValue())) == 1);

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("pa").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("en").child("st").getValue() != null) {
                                try {
                                    notificationScheduler.setChannelState(context, "Engagement", Integer.parseInt(String.valueOf(snapshot.child("en").child("st").getValue())) == 1);

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("en").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("ps").child("st").getValue() != null) {
                                try {
                                    notificationScheduler.setChannelState(context, "SubscriptionPremium", Integer.parseInt(String.valueOf(snapshot.child("ps").child("st").getValue())) == 1);

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("ps").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("fs").child("st").getValue() != null) {
                                try {
                                    notificationScheduler.setChannelState(context, "SubscriptionFlowers", Integer.parseInt(String.valueOf(snapshot.child("fs").child("st").getValue())) == 1);

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("fs").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("pr").child("st").getValue() != null) {
                                try {
                                    notificationScheduler.setChannelState(context, "Promotions", Integer.parseInt(String.valueOf(snapshot.child("pr").child("st").getValue())) == 1);

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("pr").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("ch").child("st").getValue() != null) {
                                try {
                                    settings.setCh(context, Integer.parseInt(String.valueOf(snapshot.child("ch").child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("ch").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("la").child(String.valueOf(lang_id)).child("st").getValue() != null) {
                                try {
                                    // For per-language groups, the value comes from
                                    // <group>/<lang>/st while the stamp comes from the shared
                                    // <group>/ed. A change for any language moves the mark.
                                    settings.setLa(context, Integer.parseInt(String.valueOf(snapshot.child("la").child(String.valueOf(lang_id)).child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("la").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("dm").child("st").getValue() != null) {
                                try {
                                    settings.setDm(context, Integer.parseInt(String.valueOf(snapshot.child("dm").child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("dm").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("js").child(String.valueOf(lang_id)).child("st").getValue() != null) {
                                try {
                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("js").child("ed").getValue())));

                                    // While getJsOverride returns 1, js is forced to 0 whatever
                                    // the server holds. The group's ed still counts toward the
                                    // mark.
                                    if (settings.getJsOverride() == 1) {
                                        settings.setJs(context, 0);
                                    } else {
                                        settings.setJs(context, Integer.parseInt(String.valueOf(snapshot.child("js").child(String.valueOf(lang_id)).child("st").getValue())));
                                    }
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("sm").child(String.valueOf(lang_id)).child("st").getValue() != null) {
                                try {

                                    settings.setSm(context, Integer.parseInt(String.valueOf(snapshot.child("sm").child(String.valueOf(lang_id)).child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("sm").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("tr").child(String.valueOf(lang_id)).child("st").getValue() != null) {
                                try {
                                    settings.setTr(context, Integer.parseInt(String.valueOf(snapshot.child("tr").child(String.valueOf(lang_id)).child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("tr").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("kb").child(String.valueOf(lang_id)).child("st").getValue() != null) {
                                try {

                                    settings.setKb(context, Integer.parseInt(String.valueOf(snapshot.child("kb").child(String.valueOf(lang_id)).child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("kb").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("sf").child(String.valueOf(lang_id)).child("st").getValue() != null) {
                                try {
                                    settings.setSf(context, Integer.parseInt(String.valueOf(snapshot.child("sf").child(String.valueOf(lang_id)).child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("sf").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("ts").child("st").getValue() != null) {
                                try {
                                    // The text size is stored through AppPreferences directly, not
                                    // through the settings object.
                                    AppPreferences.setTextFontDimension(context, Integer.parseInt(String.valueOf(snapshot.child("ts").child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("ts").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("dp").child("st").getValue() != null) {
                                try {
                                    settings.setDp(context, Integer.parseInt(String.valueOf(snapshot.child("dp").child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("dp").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("ua").child("st").getValue() != null) {
                                try {
                                    AppPreferences.setUserAge(context, Integer.parseInt(String.valueOf(snapshot.child("ua").child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("ua").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("np").child("st").getValue() != null) {
                                try {
                                    AppPreferences.setShowSurvey(context, Integer.parseInt(String.valueOf(snapshot.child("np").child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("np").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("fl").child("st").getValue() != null) {
                                try {
                                    AppPreferences.setNotificationEarningFbLike(context, Integer.parseInt(String.valueOf(snapshot.child("fl").child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("fl").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("fh").child("st").getValue() != null) {
                                try {
                                    AppPreferences.setNotificationEarningFbShare(context, Integer.parseInt(String.valueOf(snapshot.child("fh").child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("fh").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("il").child("st").getValue() != null) {
                                try {
                                    AppPreferences.setNotificationEarningInsFollow(context, Integer.parseInt(String.valueOf(snapshot.child("il").child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("il").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("ih").child("st").getValue() != null) {
                                try {
                                    AppPreferences.setNotificationEarningInsShare(context, Integer.parseInt(String.valueOf(snapshot.child("ih").child("st").getValue())));

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("ih").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("up").child("st").getValue() != null) {
                                try {

                                    // When up/st is 1, SubscriptionManager.markAllUploaded(0)
                                    // runs. uploadProgress("up", 0) then writes up/st = 0 with a
                                    // new up/ed through the default branch, so the same request is
                                    // not acted on again.
                                    if (Integer.parseInt(String.valueOf(snapshot.child("up").child("st").getValue())) == 1) {
                                        SubscriptionManager.getInstance(context).markAllUploaded(0);

                                        uploadProgress(context, "up", 0);
                                    }

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("up").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            // ir contributes its group stamp even when none of its values below
                            // are present.
                            if (snapshot.child("ir").child("ed").getValue() != null) {
                                try {

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("ir").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            // ir/<lang>/f goes to setIrFirst, and ir/<lang>/<2|3>/<1|2> goes to
                            // setIr. These are the paths uploadProgressValue builds for ir with
                            // course 0 and with course and task.
                            if (snapshot.child("ir").child(String.valueOf(lang_id)).child("f").getValue() != null) {
                                try {
                                    settings.setIrFirst(context, lang_id, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(lang_id)).child("f").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("ir").child(String.valueOf(lang_id)).child(String.valueOf(2)).child(String.valueOf(1)).getValue() != null) {
                                try {
                                    settings.setIr(context, lang_id, 2, 1, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(lang_id)).child(String.valueOf(2)).child(String.valueOf(1)).getValue())));
                                } catch (Exception e) {
                                }
                            }
                            if (snapshot.child("ir").child(String.valueOf(lang_id)).child(String.valueOf(2)).child(String.valueOf(2)).getValue() != null) {
                                try {
                                    settings.setIr(context, lang_id, 2, 2, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(lang_id)).child(String.valueOf(2)).child(String.valueOf(2)).getValue())));
                                } catch (Exception e) {
                                }
                            }

                            if (snapshot.child("ir").child(String.valueOf(lang_id)).child(String.valueOf(3)).child(String.valueOf(1)).getValue() != null) {
                                try {
                                    settings.setIr(context, lang_id, 3, 1, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(lang_id)).child(String.valueOf(3)).child(String.valueOf(1)).getValue())));
                                } catch (Exception e) {
                                }
                            }
                            if (snapshot.child("ir").child(String.valueOf(lang_id)).child(String.valueOf(3)).child(String.valueOf(2)).getValue() != null) {
                                try {
                                    settings.setIr(context, lang_id, 3, 2, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(lang_id)).child(String.valueOf(3)).child(String.valueOf(2)).getValue())));
                                } catch (Exception e) {
                                }
                            }

                            // cg/st sets the value, and cg/ga is passed to setLearnGames only when
                            // it arrives as a List. A parse failure on st skips both ga and the
                            // stamp.
                            if (snapshot.child("cg").child("st").getValue() != null) {

                                try {
                                    settings.setCg(context, Integer.parseInt(String.valueOf(snapshot.child("cg").child("st").getValue())));

                                    Object object = snapshot.child("cg").child("ga").getValue();

                                    if (object instanceof List) {
                                        List<Long> list = (List<Long>) object;

                                        AppPreferences.setLearnGames(context, list);
                                    }

                                    new_timestamp = Math.max(new_timestamp, Long.parseLong(String.valueOf(snapshot.child("cg").child("ed").getValue())));
                                } catch (Exception e) {
                                }
                            }

                            // This runs on the worker thread started above. A MainActivity gets
                            // onSettingsSynced. Any other context gets the full in-app
                            // notification check instead.
                            if (context instanceof MainActivity) {
                                ((MainActivity) context).onSettingsSynced();
                            } else {
                                new InAppNotifications().checkAll(context);
                            }

                            // The mark moves only when at least one stamp was parsed. A snapshot
                            // whose groups all lack a readable ed leaves "cg" unchanged.
                            if (new_timestamp > 0) {
                                AppPreferences.setCnlTimestamp(context, "cg", new_timestamp);
                            }
                        }
                    }
                }.start();
            }
        };

        ref_settings.orderByChild("ed").startAt((lTx + 1)).addListenerForSingleValueEvent(settingsListener);
    }

    /**
     * Sums the row counts of four tables. Because the outer select reads FROM Courses, it yields
     * one row per course, and with no course rows the cursor is empty. For example, 0 + 3 + 0 + 0
     * gives true. An empty or null cursor falls back to whether the default flower count is above
     * 0.
     */
    public boolean hasProgress(Context context) {
        Database ldb = UserDataDatabase.getLanguagesInstance(context);
        String sql = "Select a+b+c+d as state from (Select (Select count(*)from  progressAbc) AS a,(Select count(*)from  progressWords) AS b, (Select count(*)from   progressPhrases) AS c, (Select count(*)from   earnings) AS d from  Courses)";
        Cursor cursor = ldb.rawQuery(sql);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                int state = cursor.getInt(0);
                cursor.close();

                return state > 0;
            } else {
                cursor.close();
            }
        }

        return (AppPreferences.getFlowersDefault(context) > 0);
    }

    /**
     * Unlike the other downloads, the listener applies rows on the callback thread itself. Each
     * row's write still happens on saveTotalProgress's own thread.
     */
    public final void downloadCourseProgress(Context context) {
        FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
        if (user == null) {
            return;
        }

        // "cp" is the mark for is/cp. It is read once here and captured by the listener as the
        // starting value.
        final long lastTimestamp = AppPreferences.getCnlTimestamp(context, "cp");

        Query ref = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("is").child("cp");

        ValueEventListener listenerProgress = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                error.getMessage();
                error.getDetails();
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!AppUtils.needsConsentPrompt(context)) {
                    return;
                }

                snapshot.toString();

                long new_timestamp = lastTimestamp;

                if (snapshot.getValue() != null) {
                    for (DataSnapshot snapshot2 : snapshot.getChildren()) {
                        if (snapshot2.getKey() != null) {
                            StringTokenizer tokens = new StringTokenizer(snapshot2.getKey(), "_");

                            // Keys have the form "<course>_<app>", so "5_2" gives course 5 and app
                            // 2. A key without "_" makes the second nextToken throw.
                            int courseId = Integer.parseInt(tokens.nextToken());
                            int app = Integer.parseInt(tokens.nextToken());

                            float progress;
                            long dbTimestamp;

                            if (snapshot2.child("pr").getValue() != null && snapshot2.child("ed").getValue() != null) {
                                progress = Float.parseFloat(String.valueOf(snapshot2.child("pr").getValue()));
                                // ed is cast rather than parsed, so it must arrive as a Long.
                                // Server timestamps always arrive that way.
                                dbTimestamp = (long) snapshot2.child("ed").getValue();
                            } else {
                                continue;
                            }

                            // The mark is saved every time it grows, not once at the end. Rows
                            // handled before any later failure keep their advance.
                            if (new_timestamp < dbTimestamp) {
                                new_timestamp = dbTimestamp;

                                AppPreferences.setCnlTimestamp(context, "cp", new_timestamp);
                            }

                            // Every row with pr and ed is saved with its own ed, even when that ed
                            // is not larger than new_timestamp.
                            saveTotalProgress(context, courseId, app, progress, dbTimestamp);
                        }
                    }
                }
            }
        };

        ref.orderByChild("ed").startAt((lastTimestamp + 1)).addListenerForSingleValueEvent(listenerProgress);
    }

    /**
     * Pushes the whole local settings snapshot to cg in one multi-path update, each group with a
     * server ed. On success it reads back the child with the highest ed and stores it as the "cg"
     * mark, so downloadSettings skips these writes. sf and ir are not part of this write.
     */
    public void uploadCourseStats(Context context) {
        FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
        if (user == null) {
            return;
        }

        if (!AppUtils.needsConsentPrompt(context)) {
            return;
        }

        DatabaseReference ref_settings = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("cg");

        UserSettings settings = AppPreferences.getLanguageSettings(context);

        NumberFormat nf_out = NumberFormat.getNumberInstance();
        nf_out.setMaximumFractionDigits(3);

        String pretty_time = nf_out.format(settings.getSr());

        int userAge = AppPreferences.getUserAge(context);

        int lang_id = AppUtils.getOrCreateStoredValue(context);

        Map<String, Object> childUpdate = new HashMap<>();

        NotificationScheduler2 notificationScheduler = new NotificationScheduler();

        // Only the global sr is rounded with roundFloat(…, 1). The per-app values for apps 2 and 3
        // are sent as the getters return them.
        childUpdate.put("/sr/st/", AppUtils.roundFloat(settings.getSr(), 1));
        childUpdate.put("/sr/" + lang_id + "/2/st/", settings.getSrApp2());
        childUpdate.put("/sr/" + lang_id + "/3/st/", settings.getSrApp3());

        childUpdate.put("/sr/ed/", ServerValue.TIMESTAMP);

        // go values are per language, while their single stamp go/ed is added further down with
        // the other group stamps.
        childUpdate.put("/go/" + lang_id + "/st/", settings.getGo());
        childUpdate.put("/go/" + lang_id + "/rs/", settings.getGoRs());
        childUpdate.put("/go/" + lang_id + "/t/", ArrayUtils.toList(settings.getTries()));

        // Channel states are written as booleans from NotificationScheduler.isChannelEnabled.
        childUpdate.put("/sg/st/", notificationScheduler.isChannelEnabled(context, "StreakGoal"));
        childUpdate.put("/sg/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/pa/st/", notificationScheduler.isChannelEnabled(context, "Alerts"));
        childUpdate.put("/pa/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/en/st/", notificationScheduler.isChannelEnabled(context, "Engagement"));
        childUpdate.put("/en/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/ps/st/", notificationScheduler.isChannelEnabled(context, "SubscriptionPremium"));
        childUpdate.put("/ps/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/fs/st/", notificationScheduler.isChannelEnabled(context, "SubscriptionFlowers"));
        childUpdate.put("/fs/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/pr/st/", notificationScheduler.isChannelEnabled(context, "Promotions"));
        childUpdate.put("/pr/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/go/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/ch/st/", settings.getCh());
        childUpdate.put("/ch/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/la/" + lang_id + "/st/", settings.getLa());
        childUpdate.put("/la/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/js/" + lang_id + "/st/", settings.getJs());
        childUpdate.put("/js/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/sm/" + lang_id + "/st/", settings.getSm());
        childUpdate.put("/sm/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/tr/" + lang_id + "/st/", settings.getTr(context));
        childUpdate.put("/tr/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/kb/" + lang_id + "/st/", settings.getKb());
        childUpdate.put("/kb/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/ts/st/", AppPreferences.getTextFontDimension(context));
        childUpdate.put("/ts/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/dp/st/", settings.getDp());
        childUpdate.put("/dp/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/ua/st/", userAge);
        childUpdate.put("/ua/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/np/st/", AppPreferences.getShowSurvey(context));

        childUpdate.put("/np/ed/", ServerValue.TIMESTAMP);

        childUpdate.put("/cg/st/", settings.getCg());
        childUpdate.put("/cg/ga/", AppPreferences.getLearnGames(context));

        childUpdate.put("/cg/ed/", ServerValue.TIMESTAMP);

        // Firebase applies a multi-path updateChildren as a single write. Every
        // ServerValue.TIMESTAMP in it resolves to the same server time.
        Task<Void> task = ref_settings.updateChildren(childUpdate);
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task task) {
                Object exception = task.getException();

                boolean isSuccess = task.isSuccessful();

                if (isSuccess) {
                    ValueEventListener listenerSettings = new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError error) {
                            error.getMessage();
                            error.getDetails();
                        }

                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (!AppUtils.needsConsentPrompt(context)) {
                                return;
                            }

                            snapshot.toString();

                            for (DataSnapshot entry : snapshot.getChildren()) {
                                if (entry.child("ed").getValue() != null) {
                                    long timestamp = Long.parseLong(String.valueOf(entry.child("ed").getValue()));

                                    AppPreferences.setCnlTimestamp(context, "cg", timestamp);
                                }
                            }
                        }
                    };

                    // Ordering by ed with limitToLast(1) returns the one group with the highest
                    // ed. That is the time of this update, and the loop stores it as the "cg"
                    // mark.
                    ref_settings.orderByChild("ed").limitToLast(1).addListenerForSingleValueEvent(listenerSettings);
                }
            }
        });
    }

    /**
     * A shortcut for uploadProgressValue with course and task both 0. For sr this selects the
     * global path, and for ir the "f" slot.
     */
    public void uploadProgress(Context context, String name, Object value) {
        uploadProgressValue(context, name, 0, 0, value);
    }

    public void uploadProgressForCourse(Context context, String name, int course, Object value) {
        uploadProgressValue(context, name, course, 0, value);
    }

    /**
     * Writes one setting under cg, choosing the path from name. The context must be an
     * AuthOnboardingActivity with a signed-in user, and needsConsentPrompt must be true. After a
     * successful write it reads cg/<name> once and copies its ed into the "cg" mark.
     */
    public void uploadProgressValue(Context context, String name, int course, int task, Object value) {
        if (!(context instanceof AuthOnboardingActivity)) {
            return;
        }

        FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
        if (user == null) {
            return;
        }

        if (!AppUtils.needsConsentPrompt(context)) {
            return;
        }

        int lang_id = AppUtils.getOrCreateStoredValue(context);

        DatabaseReference ref_progress = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("cg");

        Map<String, Object> up = new HashMap<>();

        switch (name) {

            case "go":
            case "ir":
            case "sf":
            case "kb":
            case "tr":
            case "la":
            case "sm":
            // For example, name "kb", value 1 and language 7 write kb/7/st = 1 and kb/ed = server
            // time.
            case "js": {

                if (name.equalsIgnoreCase("ir")) {
                    // For ir, course 0 writes the "f" slot. Otherwise course and task pick the
                    // slot, for example course 2 and task 1 give ir/7/2/1.
                    if (course == 0) {
                        up.put("/" + name + "/" + lang_id + "/f/", value);
                    } else {
                        up.put("/" + name + "/" + lang_id + "/" + course + "/" + task + "/", value);
                    }
                } else {
                    up.put("/" + name + "/" + lang_id + "/st/", value);
                }

                up.put("/" + name + "/ed/", ServerValue.TIMESTAMP);

                break;
            }

            case "rs": {

                // rs is stored inside the go group, at go/<lang>/rs, and stamps go/ed rather than
                // its own group.
                up.put("/go/" + AppUtils.getOrCreateStoredValue(context) + "/" + name + "/", value);

                up.put("/go/ed/", ServerValue.TIMESTAMP);

                break;
            }

            case "t": {

                // Only an int[] value is converted and written. For any other type this case adds
                // nothing to the map.
                if (value instanceof int[]) {
                    up.put("/go/" + AppUtils.getOrCreateStoredValue(context) + "/" + name + "/", ArrayUtils.toList((int[]) value));
                    up.put("/go/ed/", ServerValue.TIMESTAMP);
                }

                break;
            }

            case "ga": {
                if (value instanceof List) {
                    up.put("/cg/" + name + "/", (List) value);
                    up.put("/cg/ed/", ServerValue.TIMESTAMP);
                }

                break;
            }

            default: {

                if (name.equalsIgnoreCase("sr")) {
                    // sr with course 2 or 3 goes to the per-app path. Any other course goes to the
                    // global sr/st. downloadSettings reads the same two places.
                    if (course == 2 || course == 3) {
                        up.put("/" + name + "/" + lang_id + "/" + course + "/st/", value);
                    } else {
                        up.put("/" + name + "/st/", value);
                    }
                } else {
                    // Every other name unboxes value as an int, so the caller must pass an Integer
                    // here.
                    up.put("/" + name + "/st/", (int) value);
                }

                up.put("/" + name + "/ed/", ServerValue.TIMESTAMP);
                break;
            }
        }

        up.toString();

        Task<Void> task_

                = ref_progress.updateChildren(up);
        task_.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task task_) {
                Objects.toString(value);
                Objects.toString(task_.getException());

                boolean isSuccess = task_.isSuccessful();

                if (isSuccess) {
                    ValueEventListener listenerProgress = new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError error) {
                            error.getMessage();
                            error.getDetails();
                        }

                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (!AppUtils.needsConsentPrompt(context)) {
                                return;
                            }

                            snapshot.toString();

                            if (snapshot.getValue() != null) {
                                if (snapshot.child("ed").getValue() != null) {
                                    long timestamp = Long.parseLong(String.valueOf(snapshot.child("ed").getValue()));

                                    AppPreferences.setCnlTimestamp(context, "cg", timestamp);
                                }
                            }
                        }
                    };

                    // Reads the group node that was just written. Its ed child now holds the
                    // resolved server time, which becomes the "cg" mark.
                    ref_progress.child(name).addListenerForSingleValueEvent(listenerProgress);
                }
            }
        });
    }

    /**
     * Returns early when there is no user, when needsConsentPrompt is false, or when both
     * arguments are null. Only non-null fields are written, plus ct/ed. For example, an ip alone
     * writes ct/ip and ct/ed.
     */
    public void uploadCountryInfo(Context context, String country, String ip) {
        FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
        if (user == null) {
            return;
        }

        if (!AppUtils.needsConsentPrompt(context)) {
            return;
        }

        if (country == null && ip == null) {
            return;
        }

        DatabaseReference ref_settings = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("cg");

        Map<String, Object> childUpdate = new HashMap<>();

        if (country != null) {
            childUpdate.put("/ct/country/", country);
        }

        if (ip != null) {
            childUpdate.put("/ct/ip/", ip);
        }

        childUpdate.put("/ct/ed/", ServerValue.TIMESTAMP);

        ref_settings.updateChildren(childUpdate);
    }

    /**
     * Queues a Volley GET (method 0) with no error listener, through the queue from
     * RequestManager.getQueue. The retry policy uses an initial timeout of 0 ms, 1 retry and a
     * backoff multiplier of 1.
     */
    public final void requestCountry(Context c, Response.Listener listener) {
        String url = ServerUrl.of("https://getcountry.example/");

        com.android.volley.Request request = new StringRequest(0, url, listener, null);

        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));

        RequestManager.getQueue(c).add(request);
    }

    /**
     * Fetches the device's public IP as plain text on a new thread, through a URLConnection
     * wrapped by Firebase Performance. The lines of the body are joined with no separators and
     * passed as the ip to SyncManager.uploadCountryInfo together with the given country, which may
     * be null. An IOException ends the thread without any upload.
     */
    public final void sendWithPublicIp(Context context, String country) {
        new Thread() {
            public void run() {
                try {
                    URL url = new URL(ServerUrl.of("https://api.ipify.org"));
                    HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                    connection.setRequestMethod("GET");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    StringBuilder response = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    connection.disconnect();

                    new SyncManager().uploadCountryInfo(context, country, response.toString());
                } catch (IOException e) {
                }
            }
        }.start();
    }

    /**
     * Expects a JSON body with "country" and "startweek". The start of week is stored first, and
     * then the public IP is fetched and uploaded with the country. A missing key throws
     * JSONException, and neither step runs.
     */
    public final void fetchCountry(final Context context) {

        requestCountry(context, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String country = jsonObject.getString("country");
                    String startOfWeek = jsonObject.getString("startweek");

                    AppPreferences.setStartOfWeek(context, startOfWeek);

                    sendWithPublicIp(context, country);

                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Reads cg/ct once. With no node, it runs the full country lookup. With a node that has no ip,
     * it fetches only the IP and sends a null country, so only ct/ip and ct/ed change. With an ip
     * already present, it does nothing.
     */
    public void checkCountry(final Context context) {
        FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
        if (user == null) {
            return;
        }

        if (!AppUtils.needsConsentPrompt(context)) {
            return;
        }

        Query ref_settings = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("cg").child("ct");

        ValueEventListener snapshotChangeListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {

            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    // The SDK returns an object node as a Map. Any cast or other failure ends in
                    // the catch, with no fetch.
                    HashMap<String, Object> m = (HashMap<String, Object>) snapshot.getValue();

                    if (m == null) {
                        fetchCountry(context);

                        return;
                    }

                    m.toString();

                    if (!m.containsKey("ip")) {
                        sendWithPublicIp(context, null);
                    }
                } catch (Exception e) {
                }
            }
        };

        ref_settings.orderByKey().addListenerForSingleValueEvent(snapshotChangeListener);
    }

    /**
     * Marks each course from CompletedCourses.getCourses as st = 1 with a server ed under is/cs.
     * When that list is empty, the current stored-value id is marked instead, so at least one
     * entry is written.
     */
    public void uploadInstalledCourses(Context context) {
        FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
        if (user == null) {
            return;
        }

        if (!AppUtils.needsConsentPrompt(context)) {
            return;
        }

        CompletedCourses completedCourses = new CompletedCourses(context);
        ArrayList<Integer> arrayCourses = completedCourses.getCourses();

        if (arrayCourses.isEmpty()) {
            arrayCourses.add(AppUtils.getOrCreateStoredValue(context));
        }

        DatabaseReference ref_course_progress = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("is").child("cs");

        Map<String, Object> childUpdate_2 = new HashMap<>();

        for (Integer s : arrayCourses) {
            childUpdate_2.put("/" + s + "/st/", 1);
            childUpdate_2.put("/" + s + "/ed/", ServerValue.TIMESTAMP);
        }

        ref_course_progress.updateChildren(childUpdate_2);
    }

    /**
     * value must hold at least four ints in the order [bs, ls, ld, td]. On success it reads ed
     * back, marks the streak synced in StudyTracker and stores that ed as "ds_s", so
     * downloadDailyStats does not fetch this write again.
     */
    public final void uploadDailyStats(final Context context, final int lang_id, final int[] value) {
        if (context instanceof AuthOnboardingActivity) {
            FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
            if (user == null) {
                return;
            }

            if (!AppUtils.needsConsentPrompt(context)) {
                return;
            }

            DatabaseReference sr = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("an").child("ds").child("s").child(String.valueOf(lang_id));

            Map<String, Object> up = new HashMap<>();

            up.put("/bs/", value[0]);
            up.put("/ls/", value[1]);
            up.put("/ld/", value[2]);
            up.put("/td/", value[3]);
            up.put("/ed/", ServerValue.TIMESTAMP);

            Task<Void> task = sr.updateChildren(up);
            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task task) {
                    task.isComplete();
                    task.isSuccessful();
                    up.toString();

                    boolean isSuccess = task.isSuccessful();

                    if (isSuccess) {
                        ValueEventListener listener = new ValueEventListener() {
                            @Override
                            public void onCancelled(DatabaseError error) {
                                error.getMessage();
                                error.getDetails();
                            }

                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                snapshot.toString();

                                if (snapshot.getValue() != null) {
                                    // The snapshot is the ed node itself, so its value is the
                                    // resolved server time in milliseconds.
                                    long timestamp = Long.parseLong(String.valueOf(snapshot.getValue()));

                                    new StudyTracker().markStreakSynced(context, lang_id);

                                    AppPreferences.setCnlTimestamp(context, "ds_s", timestamp);
                                }
                            }
                        };

                        sr.child("ed").addListenerForSingleValueEvent(listener);
                    } else {
                        String error = String.valueOf(task.getException());
                    }
                }
            });
        }
    }

    /**
     * Runs on a new thread. First it uploads each unsynced day as its own update under
     * an/ds/d/<lang>/<day>. Then, if the local streak has data, it reads the remote streak, merges
     * it, and uploads the result.
     */
    public void syncDailyStats(final Context context, final int lang_id) {
        if (context instanceof AuthOnboardingActivity) {

            new Thread() {
                public void run() {

                    StudyTracker studyTracker = new StudyTracker();

                    FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
                    if (user == null) {
                        return;
                    }

                    if (!AppUtils.needsConsentPrompt(context)) {
                        return;
                    }

                    final FirebaseDatabase firebaseClient = FirebaseDatabase.getInstance();

                    // Rows here are [day id, date, duration in ms]. This differs from the
                    // four-value rows that downloadDailyStats builds.
                    final ArrayList<long[]> arrayDuration = studyTracker.getUnsyncedDurations(context, lang_id);

                    if (!arrayDuration.isEmpty()) {
                        final DatabaseReference sr = firebaseClient.getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("an").child("ds").child("d").child(String.valueOf(lang_id));

                        for (final long[] ins : arrayDuration) {

                            final Map<String, Object> up = new HashMap<>();

                            up.put("/" + ins[0] + "/da/", ins[1]);
                            // Milliseconds become whole seconds by integer division. For example,
                            // 90500 gives 90, and downloadDailyStats turns that back into 90000.
                            up.put("/" + ins[0] + "/du/", (ins[2] / 1000));
                            up.put("/" + ins[0] + "/ed/", ServerValue.TIMESTAMP);

                            Task<Void> task = sr.updateChildren(up);
                            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task task) {
                                    task.isComplete();
                                    task.isSuccessful();
                                    up.toString();

                                    boolean isSuccess = task.isSuccessful();

                                    if (isSuccess) {
                                        ValueEventListener listener = new ValueEventListener() {
                                            @Override
                                            public void onCancelled(DatabaseError error) {
                                                error.getMessage();
                                                error.getDetails();
                                            }

                                            @Override
                                            public void onDataChange(DataSnapshot snapshot) {
                                                if (snapshot.getValue() != null) {
                                                    if (snapshot.getKey() != null) {
                                                        // The snapshot was read from sr.child(day), so its
                                                        // key is that day id.
                                                        int day = Integer.parseInt(snapshot.getKey());
                                                        long timestamp = Long.parseLong(String.valueOf(snapshot.child("ed").getValue()));

                                                        studyTracker.markDurationsSynced(context, lang_id, day);

                                                        // Only moves "ds_d_<lang>" (the mark downloadDailyStats
                                                        // reads) forward, since day writes can complete in any order.
                                                        if (AppPreferences.getCnlTimestamp(context, "ds_d_" + lang_id) < timestamp) {
                                                            AppPreferences.setCnlTimestamp(context, "ds_d_" + lang_id, timestamp);
                                                        }
                                                    }
                                                }
                                            }
                                        };

                                        sr.child(String.valueOf(ins[0])).addListenerForSingleValueEvent(listener);
                                    } else {
                                        String error = String.valueOf(task.getException());
                                    }
                                }
                            });
                        }
                    }

                    // Same index order as uploadDailyStats: [bs, ls, ld, td].
                    final int[] streakArray = studyTracker.getUnsyncedStreak(context, lang_id);

                    // A streak with bs and ls both at 0 is neither merged nor uploaded.
                    if (streakArray[0] > 0 || streakArray[1] > 0) {
                        ValueEventListener listener = new ValueEventListener() {
                            @Override
                            public void onCancelled(DatabaseError error) {
                                error.getMessage();
                                error.getDetails();
                            }

                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                snapshot.toString();

                                if (snapshot.getValue() != null) {
                                    snapshot.getKey();
                                    snapshot.getKey();
                                    snapshot.child("du").getValue();

                                    if (!(snapshot.child("bs").getValue() == null || snapshot.child("ls").getValue() == null || snapshot.child("ld").getValue() == null || snapshot.child("ed").getValue() == null || snapshot.child("td").getValue() == null)) {

                                        int[] remoteArray = new int[4];

                                        remoteArray[0] = Integer.parseInt(String.valueOf(snapshot.child("bs").getValue()));
                                        remoteArray[1] = Integer.parseInt(String.valueOf(snapshot.child("ls").getValue()));
                                        remoteArray[2] = Integer.parseInt(String.valueOf(snapshot.child("ld").getValue()));
                                        remoteArray[3] = Integer.parseInt(String.valueOf(snapshot.child("td").getValue()));

                                        // td keeps the larger of the two values whether or not the
                                        // streaks are joined below.
                                        streakArray[3] = Math.max(remoteArray[3], streakArray[3]);

                                        // Continue the remote streak when the local one starts the following day
                                        if (remoteArray[1] < streakArray[1] || remoteArray[2] + 1 != streakArray[2]) {

                                        } else {
                                            // Worked example: remote ls 4 and ld 100, local ls 1
                                            // and ld 101. Neither skip condition holds, so local
                                            // ls becomes 5, bs rises to 5 if it was lower, and the
                                            // joined streak is saved with flag 0. With remote ls 0
                                            // and local ls 2, the first condition holds and
                                            // nothing is joined.
                                            streakArray[1] = remoteArray[1] + 1;

                                            if (streakArray[0] < streakArray[1]) {
                                                streakArray[0] = streakArray[1];
                                            }

                                            new StudyTracker().saveStreak(context, lang_id, streakArray, 0);
                                        }
                                    }
                                }

                                // The upload runs in every case, including when the remote node is
                                // empty or incomplete. It sends the local streak with td already
                                // merged.
                                uploadDailyStats(context, lang_id, streakArray);
                            }
                        };

                        // Reads an/ds/s/<lang> once. This is the same node that uploadDailyStats
                        // writes and that downloadDailyStats reads as one of the children of
                        // an/ds/s.
                        firebaseClient.getReference("v1").child("users").child(AppUtils.getUserId(context, user)).child("an").child("ds").child("s").child(String.valueOf(lang_id)).addListenerForSingleValueEvent(listener);
                    }
                }
            }.start();
        }
    }
}
