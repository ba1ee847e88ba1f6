/*
 * Syncs a signed-in user's learning progress between Firebase Realtime Database and local SQLite
 * tables, and then hands off to later download steps. startLoad checks the context, the sync
 * status, consent and an app-wide lock, and then calls startSync. startSync reads records under
 * v1/users/<userId>/cs/<mode>/<type> whose "ed" value is at or after a stored timestamp. It parses
 * them on a worker thread, merges word and phrase records with local rows, and passes the list to
 * a SyncTask. SyncTask writes the rows, moves the stored timestamp forward, and queries again
 * until no newer record arrives. It then runs DataUpdateTask, and sometimes ActivitySync, before
 * moving to the next type or topic. The fields request, callback, syncTask, loadTask, tracker and
 * holdsLock carry the state of the current run, and cancelTasks and onSyncFinished reset them.
 */
package app.progress;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvotix.activities.Application;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import dialogs.InfoDialog3;

import app.res2.DrawableIds;
import app.res2.StringIds;

import com.google.firebase.auth.FirebaseUser;

import app.billing.ProgressSql;

import app.storage.Database;
import app.storage.UserDataDatabase;

import app.model.TopicProgress;
import app.model.WordProgress;

import app.challenge.ChallengeManager;
import app.media.AchievementManager;

import org.greenrobot.eventbus.EventBus;
import events.DashEvent;
import events.MessageEvent;
import app.anim.ProgressAnimation;

/**
 * One instance drives a single chain of runs. Its public fields are shared between the Firebase
 * callbacks, the worker threads, the AsyncTasks and the UI thread, and nothing here synchronizes
 * them.
 */
public class ProgressSyncManager {

    /**
     * Holds the Context passed to startLoad. Each entry point returns early once it has been
     * cleared. The code casts it to Activity and to AuthOnboardingActivity, so it must be that
     * activity.
     */
    public WeakReference contextRef;

    /**
     * The active single-value query and its listener. cancelTasks detaches the listener only when
     * both are set, and then clears both.
     */
    public Query request;
    public ValueEventListener callback;
    /**
     * Types to sync for one mode. startLoad fills it from AppUtils.getTypeList when it is null or
     * empty, and continueNext searches it for the first type not yet marked as synced.
     */
    public ArrayList itemIds;
    /**
     * Ordered modes, used when several are synced in one pass. It gives the progress bar its share
     * per mode and gives showCompletionMessage the next mode to load.
     */
    public ArrayList topicIds;
    /**
     * Set in startLoad just before startSync, which uses it as the user segment of every query
     * path.
     */
    public String userId;

    /**
     * The three background jobs of a run. cancelTasks cancels each of them and nulls it, so a new
     * run never overlaps an old one still held here.
     */
    public ActivitySync tracker;
    public SyncTask syncTask;
    public DataUpdateTask loadTask;
    /** Set while this run holds the app-wide sync lock. */
    public boolean holdsLock;
    /**
     * Found by view tag in findProgressViews, each time updateProgress posts to the UI thread.
     * Both stay null when the activity has no views with those tags.
     */
    public ProgressBar progressBar;
    public TextView progressCountView;
    public ProgressAnimation progressAnimation;

    /**
     * Highest overall percentage shown so far. updateProgress only moves it upward, and
     * startSyncList resets it to 0.
     */
    public int progressValue;
    /**
     * Set true once the lock is taken in startLoad and false in onSyncFinished.
     */
    public boolean loading = false;
    public ListenerHolder listener;
    /**
     * Once true, it stays true for this instance. It is set when a batch's newest timestamp
     * differs from the stored one, or when a later step reports that a migration or update is
     * needed, and it is passed to onItemDone.
     */
    public boolean needsRefresh = false;
    /**
     * Wall-clock time of the latest run started for type 2, taken when the lock is acquired.
     */
    public long lastSyncTime = 0L;

    public ProgressSyncManager() {
    }


    /**
     * Runs the query only when the context is alive, the network type is non-zero, consent holds,
     * and either mode equals the stored value or languageId is 4. Otherwise it schedules a
     * SyncTask with an empty list, so the usual result path still runs. Type 1 reads the "sp" node
     * into TopicProgress items. Every other type reads "si" into merged WordProgress items.
     */
    public final void startSync(final int mode, final int type, final int languageId) {
        if (contextRef == null || contextRef.get() == null) {
            return;
        } else if (AppUtils.getNetworkType((Context) contextRef.get()) != 0
                && AppUtils.needsConsentPrompt((Context) contextRef.get())
                && (mode == AppUtils.getOrCreateStoredValue((Context) contextRef.get()) || languageId == 4)) {
            // Both branches build the same path and differ only in the final node and in how each
            // child is parsed.
            final FirebaseDatabase ref = FirebaseDatabase.getInstance();
            if (type == 1) {
                final Query ch = ref.getReference("v1").child("users").child(userId).child("cs").child(String.valueOf(mode)).child(String.valueOf(type)).child("sp");
                // A single-value listener, so Firebase calls onDataChange or onCancelled once for
                // this read.
                callback = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot snapshot) {
                        snapshot.toString();
                        // Parsing and scheduling run on a new thread because Firebase delivers
                        // this callback on the main thread.
                        new Thread() {
                            public void run() {
                                try {
                                    ArrayList items = new ArrayList();
                                    // Each child key has the form "<number>_<number>". For
                                    // example, "12_3" gives 12 and 3. A key without an underscore
                                    // makes substring throw, and the catch below drops the whole
                                    // batch without starting a SyncTask.
                                    for (DataSnapshot data : snapshot.getChildren()) {
                                        if (data.getKey() != null && data.getValue() != null) {
                                            String key = String.valueOf(data.getKey());
                                            int num = Integer.parseInt(key.substring(0, key.indexOf('_')));
                                            int p = Integer.parseInt(key.substring(key.indexOf('_') + 1));
                                            float progress = 0f;
                                            long average = 0L;
                                            long lastTime = 0L;

                                            // "pr" gives the progress when present. When it is
                                            // missing but "ld" is present, the progress is 1, and
                                            // when both are missing it stays 0.
                                            if (data.child("pr").getValue() != null)
                                                progress = Float.parseFloat(String.valueOf(data.child("pr").getValue()));
                                            else if (data.child("ld").getValue() != null)
                                                progress = 1;

                                            // "ed" must be present. Without it, parsing the string
                                            // "null" throws and the batch is dropped in the same
                                            // way.
                                            average = Long.parseLong(String.valueOf(data.child("ed").getValue()));

                                            // The time is "ld" when present. Otherwise it falls
                                            // back to "ed", which happens unless the progress
                                            // parsed as negative.
                                            if (data.child("ld").getValue() != null)
                                                lastTime = Long.parseLong(String.valueOf(data.child("ld").getValue()));
                                            else if (progress >= 0)
                                                lastTime = average;

                                            items.add(new TopicProgress(num, p, progress, lastTime, average, 0));
                                        }
                                    }

                                    // The previous batch is cancelled before its handle is
                                    // overwritten, so only the newest read writes to the database.
                                    // This field is assigned from the worker thread.
                                    if (syncTask != null)
                                        syncTask.cancel(true);

                                    syncTask = new SyncTask(items);
                                    // The three integers arrive in writeRecords as params[0],
                                    // params[1] and params[2], in this order.
                                    syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mode, type, languageId);
                                } catch (Exception e) {
                                }
                            }

                        }.start();

                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                        // A failed read posts the same DashEvent code that the completion paths
                        // post. It then reports a cancel and releases the lock if this run took
                        // it.
                        EventBus.getDefault().post(new DashEvent(type, 105));

                        if (listener != null) {
                            final ProgressListener lis = listener.listener;
                            if (lis != null) lis.onItemCancel(mode, type);
                        }
                        onSyncFinished((Context) contextRef.get());
                        firebaseError.getMessage();
                        firebaseError.getDetails();

                    }
                };

                // The stored timestamp is kept per mode and type. startAt is inclusive, so a
                // record whose "ed" equals it is returned again, and at most 1000 records come
                // back, in ascending "ed" order.
                long timestamp = 0;
                timestamp = AppPreferences.getTimestamp((Context) contextRef.get(), mode, type);
                request = ch.orderByChild("ed").startAt(timestamp).limitToFirst(1000);

                request.addListenerForSingleValueEvent(callback);
            } else {
                // This branch handles every type other than 1. Type 2 merges into progressWords
                // and the others merge into progressPhrases.
                final Query wp = ref.getReference("v1").child("users").child(userId).child("cs").child(String.valueOf(mode)).child(String.valueOf(type)).child("si");
                callback = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot snapshot) {
                        snapshot.toString();
                        new Thread() {
                            public void run() {
                                ArrayList items = new ArrayList();
                                // An empty snapshot skips the merge, and the empty list still goes
                                // to a SyncTask below.
                                if (snapshot.getValue() != null && snapshot.getValue() != null && !snapshot.getChildren().toString().isEmpty()) {

                                    // Builds a list of ids for the SQL IN clause. For children 5,
                                    // 9 and 12 it gives "5,9,12," and the trailing comma is cut
                                    // off below. A non-numeric key throws out of run here, and no
                                    // SyncTask is started.
                                    StringBuilder ids = new StringBuilder();
                                    for (DataSnapshot data : snapshot.getChildren()) {
                                        if (data.getKey() != null)
                                            ids.append(Integer.parseInt(data.getKey())).append(",");
                                    }

                                    if (!ids.toString().isEmpty()) {
                                        ids = new StringBuilder(ids.substring(0, ids.length() - 1));
                                        Cursor cursor = null;
                                        snapshot.getChildren().toString();
                                        // Reads the local rows of every incoming id in one query,
                                        // filtered by languageID equal to mode. The ids are
                                        // concatenated as integers already parsed above.
                                        String selectQuery = "Select p_WP_ID, gamesPlayedStatus,  gamesBestAnswerStatus, gamesLastAnswerStatus,activityState, activityCycle, timestamp, activityCorrectAnswerDate, activityExpiration, isKnow, knowEd, learnedDay from "
                                                + (type == 2 ? "progressWords" : "progressPhrases") + " where languageID = " + mode
                                                + " and p_WP_ID in (" + ids.toString() + ")";

                                        Database database = UserDataDatabase.getInstance((Context) contextRef.get());
                                        cursor = database.rawQuery(selectQuery);

                                        ArrayList cloudItems = new ArrayList();

                                        // When the cursor is null or the database is closed,
                                        // nothing is merged and the list stays empty.
                                        if (cursor != null && database.isOpen()) {

                                            if (cursor.getCount() > 0) {
                                                cursor.moveToFirst();
                                                while (!cursor.isAfterLast()) {
                                                    // Only positive ids are loaded. The final true marks
                                                    // these rows as coming from the local table.
                                                    if (cursor.getInt(cursor.getColumnIndex("p_WP_ID")) > 0) {
                                                        cloudItems.add(new WordProgress(cursor.getInt(cursor.getColumnIndex("p_WP_ID")),
                                                                cursor.getInt(cursor.getColumnIndex("gamesPlayedStatus")),
                                                                cursor.getInt(cursor.getColumnIndex("gamesBestAnswerStatus")),
                                                                cursor.getInt(cursor.getColumnIndex("gamesLastAnswerStatus")),
                                                                0L,
                                                                cursor.getInt(cursor.getColumnIndex("activityState")),
                                                                cursor.getInt(cursor.getColumnIndex("activityCycle")),
                                                                cursor.getInt(cursor.getColumnIndex("timestamp")),
                                                                cursor.getLong(cursor.getColumnIndex("activityCorrectAnswerDate")),
                                                                cursor.getLong(cursor.getColumnIndex("activityExpiration")),
                                                                cursor.getInt(cursor.getColumnIndex("isKnow")),
                                                                cursor.getLong(cursor.getColumnIndex("knowEd")),
                                                                cursor.getLong(cursor.getColumnIndex("learnedDay")),
                                                                true));
                                                    }
                                                    cursor.moveToNext();
                                                }
                                            }

                                            // The cursor is closed here before the second pass, so
                                            // cloudItems is the only copy of the local values from
                                            // this point on.
                                            cursor.close();

                                            // counter counts every keyed child, including ids of 0
                                            // or less, and feeds the percentage at 370. For
                                            // example, 50 over a snapshot.getChildrenCount() of 200 gives 0.25,
                                            // which is reported as 25.
                                            int counter = 0;

                                            // The second pass merges each remote child with its
                                            // local row, if it has one. Ids of 0 or less are
                                            // counted but produce no item.
                                            for (DataSnapshot data : snapshot.getChildren()) {
                                                data.getKey();
                                                if (data.getKey() != null) {
                                                    counter++;
                                                    int id = Integer.parseInt(data.getKey());
                                                    if (id > 0) {
                                                        WordProgress progress = null;
                                                        // "ed" is required here too. Unlike the type 1
                                                        // branch, no catch wraps this loop, so a missing
                                                        // value ends the thread without starting a SyncTask.
                                                        long time = Long.parseLong(String.valueOf(data.child("ed").getValue()));
                                                        // These defaults stand for an item with no local
                                                        // row. playDelay stays false in that case and
                                                        // becomes true only when a match is found.
                                                        int playState = 0;
                                                        int bestState = 0;
                                                        int lastState = 0;
                                                        int activityState = 0;
                                                        int activityCycle = 0;
                                                        int actChanged = 0;
                                                        long correctTime = 0;
                                                        long endTime = 0;
                                                        int savedBestPlayState = 0;
                                                        int isKnow = 0;
                                                        long knowTime = 0;
                                                        long learnedDay = 0;
                                                        boolean playDelay = false;

                                                        // values already stored locally for this item
                                                        for (Object obj : cloudItems) {
                                                            // A linear search per child. For example, 1000
                                                            // children against 1000 local rows means up to a
                                                            // million comparisons.
                                                            WordProgress wordProgress = (WordProgress) obj;
                                                            if (wordProgress.getWordId() == id) {
                                                                progress = wordProgress;
                                                                playState = progress.getGamesPlayedStatus();
                                                                bestState = progress.getGamesBestAnswerStatus();
                                                                lastState = progress.getGamesLastAnswerStatus();
                                                                activityState = progress.getActivityState();
                                                                activityCycle = progress.getActivityCycle();
                                                                progress.getChanged();
                                                                correctTime = progress.getActivityCorrectAnswerDate();
                                                                endTime = progress.getActivityExpiration();
                                                                isKnow = progress.getIsKnow();
                                                                knowTime = progress.getKnowEd();
                                                                learnedDay = progress.getLearnedDay();
                                                                // Keeps the local best-answer flags as they were
                                                                // before remote games are OR'd in, so computeFlags
                                                                // can compare the two.
                                                                savedBestPlayState = progress.getGamesBestAnswerStatus();
                                                                playDelay = true;
                                                                break;
                                                            }
                                                        }

                                                        // Each key under "cg" is a game number. It is mapped
                                                        // through getTypeOffset and getGameFlag to a bit,
                                                        // and OR'd into the local states. Bits are only
                                                        // added, so local flags survive. playedGames holds
                                                        // the remote bits alone.
                                                        int playedGames = 0;
                                                        for (DataSnapshot statusData : data.child("cg").getChildren()) {
                                                            if (statusData.getKey() != null) {
                                                                int game = AppUtils.getTypeOffset(type, Integer.parseInt(statusData.getKey()));
                                                                playState |= AppUtils.getGameFlag(type, game);
                                                                bestState |= AppUtils.getGameFlag(type, game);
                                                                lastState |= AppUtils.getGameFlag(type, game);
                                                                playedGames |= AppUtils.getGameFlag(type, game);
                                                            }
                                                        }

                                                        long knownDay = 0;
                                                        int knownState = 0;

                                                        // "kn/hd" is the remote known state. When it is
                                                        // present, "kn/ed" must be present as well, or
                                                        // parsing throws.
                                                        if (data.child("kn").child("hd").getValue() != null) {
                                                            knownState = Integer.parseInt(String.valueOf(data.child("kn").child("hd").getValue()));
                                                            knownDay = Long.parseLong(String.valueOf(data.child("kn").child("ed").getValue()));
                                                        }

                                                        long learnedDate = 0;
                                                        if (data.child("ld").getValue() != null)
                                                            learnedDate = Long.parseLong(String.valueOf(data.child("ld").getValue()));

                                                        // Marks the games flagged in the local best state
                                                        // but absent from the remote played games. For
                                                        // example, with game flags 1, 2 and 4, a best state
                                                        // of 6 and a played state of 2 give 4.
                                                        actChanged = computeFlags(type, savedBestPlayState, playedGames);

                                                        DataSnapshot activity = data.child("pa");
                                                        int cloudState = 0;
                                                        int cloudCycle = 0;
                                                        long cloudEndTime = 0;

                                                        // When "cy" and "ed" are both present, the remote
                                                        // activity is taken as it stands. A cycle above 0
                                                        // with no "st", or with a zero "st", counts as state
                                                        // 1.
                                                        if (activity.getValue() != null) {
                                                            if (activity.child("cy").getValue() != null && activity.child("ed").getValue() != null) {
                                                                if (activity.child("st").getValue() != null) {
                                                                    cloudState = Integer.parseInt(String.valueOf(activity.child("st").getValue()));
                                                                }
                                                                cloudCycle = Integer.parseInt(String.valueOf(activity.child("cy").getValue()));
                                                                if (cloudCycle > 0 && cloudState == 0)
                                                                    cloudState = 1;
                                                                cloudEndTime = Long.parseLong(String.valueOf(activity.child("ed").getValue()));
                                                            } else if (activity.child("cy").getValue() != null) {
                                                                cloudCycle = Integer.parseInt(String.valueOf(activity.child("cy").getValue()));
                                                                activityCycle = (cloudCycle + 1);
                                                                cloudEndTime = activity.child("ed").getValue() != null ? Long.parseLong(String.valueOf(activity.child("ed").getValue())) : AppUtils.getCurrentTime();
                                                                correctTime = (cloudEndTime + 1);
                                                                if (cloudCycle == 0) {
                                                                    actChanged |= AppUtils.getGameFlag(type, 411);
                                                                }
                                                                cloudState = 0;
                                                                activityState = 1;
                                                            }
                                                        }

                                                        // The remote known state wins when its day is at
                                                        // least the local one, which includes the case where
                                                        // both are 0. A local state that is newer and
                                                        // different is kept and flagged with 410. A newer
                                                        // local state that matches is overwritten with the
                                                        // remote day.
                                                        if (knownDay >= knowTime) {
                                                            actChanged &= ~(AppUtils.getGameFlag(type, 410));
                                                            isKnow = knownState;
                                                            knowTime = knownDay;
                                                        } else if (isKnow != knownState) {
                                                            actChanged |= AppUtils.getGameFlag(type, 410);
                                                        } else {
                                                            actChanged &= ~(AppUtils.getGameFlag(type, 410));
                                                            isKnow = knownState;
                                                            knowTime = knownDay;
                                                        }

                                                        // When the remote cycle is positive and differs from
                                                        // the local one, a local correct time later than the
                                                        // remote end keeps the local cycle and flags it.
                                                        // Otherwise the remote cycle, end and state are
                                                        // adopted. The case traced above, cycle 3 and 1001
                                                        // against 2 and 1000, keeps 3 and sets flag 411.
                                                        if (cloudCycle > 0 && activityCycle != cloudCycle) {
                                                            if (correctTime > cloudEndTime) {
                                                                actChanged |= AppUtils.getGameFlag(type, 411);
                                                            } else {
                                                                endTime = computeTime(cloudCycle, cloudEndTime);
                                                                activityCycle = cloudCycle;
                                                                correctTime = cloudEndTime;
                                                                activityState = cloudState;
                                                            }
                                                        }

                                                        // A remote learned day fills an empty local one.
                                                        // When both are 0, an item in a cycle, or one that
                                                        // played the full set of flags (255 for type 2, 4095
                                                        // otherwise), takes correctTime, or else "ed", as
                                                        // its learned day.
                                                        if (learnedDate != 0 && learnedDay == 0) {
                                                            learnedDay = learnedDate;
                                                        } else if (learnedDate == 0 && learnedDay == 0) {
                                                            if (activityCycle > 0) {
                                                                actChanged |= AppUtils.getGameFlag(type, 412);
                                                                learnedDay = correctTime > 0 ? correctTime : time;
                                                            } else if (playedGames == (type == 2 ? 255 : 4095)) {
                                                                // every game of the item was played
                                                                actChanged |= AppUtils.getGameFlag(type, 412);
                                                                learnedDay = correctTime > 0 ? correctTime : time;
                                                                // In this branch activityCycle was not positive, so
                                                                // cycle 1 is started here, with its end computed
                                                                // from the new learned day.
                                                                if (activityCycle == 0) {
                                                                    endTime = computeTime(1, learnedDay);
                                                                    actChanged |= AppUtils.getGameFlag(type, 411);
                                                                    correctTime = learnedDay;
                                                                    activityCycle = 1;
                                                                    activityState = 1;
                                                                }
                                                            }
                                                        }
                                                        // State 2 forces the cycle to 5, before the check
                                                        // below.
                                                        if (activityState == 2)
                                                            activityCycle = 5;
                                                        // A remotely learned item without a local cycle
                                                        // starts cycle 1. Its correct time moves one past
                                                        // whichever is later, the remote end or the local
                                                        // correct time.
                                                        if (learnedDate > 0 && activityCycle == 0) {
                                                            AppUtils.getGameFlag(type, 411);
                                                            if (cloudEndTime > correctTime) {
                                                                correctTime = cloudEndTime + 1;
                                                            } else {
                                                                correctTime += 1;
                                                            }
                                                            actChanged |= AppUtils.getGameFlag(type, 411);
                                                            activityState = 1;
                                                            activityCycle = 1;
                                                        }

                                                        // The item carries the remote "ed" as its time, and
                                                        // playDelay tells whether a local row exists.
                                                        items.add(new WordProgress(id, playState, bestState, lastState, time, activityState, activityCycle, actChanged, correctTime, endTime, isKnow, knowTime, learnedDay, playDelay));

                                                        // Stage 1 of the progress bar, reported for each
                                                        // merged item. updateProgress uses mode as the topic
                                                        // id, so mode must be an entry of topicIds.
                                                        if (languageId == 4) {
                                                            float percentage = (float) counter / snapshot.getChildrenCount();
                                                            items.size();
                                                            updateProgress(1, mode, (int) (percentage * 100));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Runs even when nothing was merged, so the result path still
                                // moves the chain forward.
                                try {
                                    if (syncTask != null) {
                                        syncTask.cancel(true);
                                        syncTask = null;
                                    }
                                    syncTask = new SyncTask(items);
                                    syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mode, type, languageId);
                                } catch (Exception e) {
                                }
                            }

                        }.start();

                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                        // Unlike the type 1 listener, this failure posts no DashEvent. It only
                        // reports the cancel and finishes the run.
                        if (listener != null) {
                            final ProgressListener lis = listener.listener;
                            if (lis != null) lis.onItemCancel(mode, type);
                        }
                        onSyncFinished((Context) contextRef.get());
                        firebaseError.getMessage();
                        firebaseError.getDetails();

                    }

                };

                long timestamp = 0;
                timestamp = AppPreferences.getTimestamp((Context) contextRef.get(), mode, type);
                // With languageId 4 the read has no 1000-record cap, so the stage 1 percentage
                // covers every pending record in one snapshot.
                if (languageId == 4) {
                    request = wp.orderByChild("ed").startAt(timestamp);
                } else {
                    request = wp.orderByChild("ed").startAt(timestamp).limitToFirst(1000);
                }
                request.addListenerForSingleValueEvent(callback);
            }
        } else {
            // The conditions above failed. An empty batch posts its start event, returns true from
            // writeRecords, and continues through onSyncResult.
            try {
                if (syncTask != null)
                    syncTask.cancel(true);
                syncTask = new SyncTask(new ArrayList());
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mode, type, languageId);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Delegates to ProgressSql.reviewDueMillis, using a new instance on each call, with the cycle
     * number and the end time of the previous step.
     */
    public final long computeTime(int changed, long cicleEnd) {
        return new ProgressSql().reviewDueMillis(changed, cicleEnd);
    }

    /**
     * Iterates the game ids from AppUtils.getItemIds(type). It keeps each flag set in bestState
     * but clear in playState, and returns their OR, which is 0 when there is no such game.
     */
    public final int computeFlags(int type, int bestState, int playState) {
        int computed = 0;

        ArrayList games = AppUtils.getItemIds(type);

        for (Object obj : games) {

            Integer idValue = (Integer) obj;
            if ((AppUtils.getGameFlag(type, idValue) & bestState) > 0 && (AppUtils.getGameFlag(type, idValue) & playState) == 0) {
                computed |= AppUtils.getGameFlag(type, idValue);
            }
        }

        return computed;
    }

    /**
     * Stores the listener in a holder. Every call site reads holder.listener and skips the call
     * when it is null, so passing null turns the callbacks off.
     */
    public void setProgressListener(ProgressListener listener) {
        this.listener = getOrCreateListener();
        this.listener.listener = listener;
    }

    public final ListenerHolder getOrCreateListener() {
        if (listener == null)
            listener = new ListenerHolder();
        return listener;
    }

    /**
     * The first entry of items becomes the mode and multiply becomes the type. An empty list
     * throws here, and later modes are started by showCompletionMessage through nextTopic.
     */
    public void startSyncList(Context context, ArrayList items, int multiply, int languageId) {
        this.topicIds = items;
        this.progressValue = 0;
        startLoad(context, (Integer) items.get(0), multiply, languageId);
    }

    /**
     * Does nothing for a null context. Otherwise it cancels any earlier jobs and decides whether
     * to sync. Because && binds tighter than ||, the test is (not yet synced and mode equals the
     * stored value) or languageId is 4, and it also needs a signed-in user and consent.
     */
    public void startLoad(Context context, int mode, int type, int languageId) {
        if (context != null) {
            contextRef = new WeakReference(context);
            // Each load of type 2 also starts the challenge-stats and achievement downloads,
            // separately from the progress sync.
            if (type == 2) {
                ChallengeManager manager = new ChallengeManager();
                manager.downloadChallengeStats(context, mode, false);
                new AchievementManager().downloadAchievementsFromCloud(context, mode);
            }

            cancelTasks();
            if (itemIds == null || itemIds.isEmpty()) {
                itemIds = AppUtils.getTypeList(context, mode);
            }

            // This cast requires the Context to be an AuthOnboardingActivity, and it throws for
            // any other Context.
            AuthOnboardingActivity activity = (AuthOnboardingActivity) context;
            FirebaseUser user = activity.getSignedInUser();
            AppUtils.getOrCreateStoredValue(context);
            AppPreferences.isSynchronizationStatus(context, mode, type);
            AppUtils.needsConsentPrompt(context);

            if ((!AppPreferences.isSynchronizationStatus(context, mode, type) && mode == AppUtils.getOrCreateStoredValue(context) || languageId == 4)
                    && user != null && AppUtils.needsConsentPrompt(context)) {
                userId = AppUtils.getUserId(context, user);

                Application app = (Application) activity.getApplication();
                app.isSyncLocked();
                // The app-wide lock lets only one sync run at a time. A run that finds it taken
                // reports a cancel and leaves the lock alone.
                if (!app.isSyncLocked()) {
                    app.lockSync();
                    holdsLock = true;

                    if (type == 2) {
                        lastSyncTime = AppUtils.getCurrentTime();
                    }

                    loading = true;
                    if (listener != null) {
                        final ProgressListener lis = listener.listener;
                        if (lis != null) lis.onItemStart(mode, type);
                    }

                    // startSync returns at once. The run ends later through onSyncFinished, which
                    // is called from a callback or from a later step.
                    startSync(mode, type, languageId);
                    return;
                }
                if (listener != null) {
                    final ProgressListener lis = listener.listener;
                    if (lis != null) lis.onItemCancel(mode, type);
                }
                onSyncFinished(context);
                return;
            }
            // The sync was not needed or not allowed. The listener hears a cancel and the run's
            // state is reset.
            if (listener != null) {
                final ProgressListener lis = listener.listener;
                if (lis != null) lis.onItemCancel(mode, type);
            }
            onSyncFinished(context);
        }
    }

    /**
     * Stops all work, clears loading and releases the app lock if this run took it (a run that found
     * the lock held leaves it to its holder). A null context skips the unlock. A non-null context
     * must be an AuthOnboardingActivity.
     */
    public final void onSyncFinished(Context context) {
        // Jobs are cancelled before loading is cleared, so no earlier callback can start new work
        // after this point.
        cancelTasks();
        loading = false;
        if (context != null && holdsLock) {
            Application app = (Application) ((AuthOnboardingActivity) context).getApplication();
            if (app != null) app.unlockSync();
            holdsLock = false;
        }
    }

    /**
     * Removing the listener stops a pending read from calling back. Each AsyncTask is cancelled
     * with interruption and each handle is nulled, so a later call does nothing.
     */
    public final void cancelTasks() {
        if (request != null && callback != null) {
            request.removeEventListener(callback);
            request = null;
            callback = null;
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (tracker != null) {
            tracker.cancelTasks();
            tracker = null;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Maps a stage and a per-topic percentage to an overall value, and acts only when that value
     * is higher than the one shown. The view work is posted to the UI thread because callers run
     * on worker threads.
     */
    public final void updateProgress(int stage, int topicId, int percent) {
        if (contextRef != null && contextRef.get() != null) {
            int global = computeOverallProgress(stage, topicId, percent);

            if (progressValue < global) {
                progressValue = global;
                ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findProgressViews();
                        // A new animation starts only when none is attached. The bar's scale is 0
                        // to 1000, so 45% animates from 0 to 450 over 700 ms, and a value reached
                        // during a run shows up in the text at once.
                        if (progressBar != null && progressBar.getAnimation() == null) {
                            progressBar.setProgress(0);
                            progressAnimation = new ProgressAnimation(progressBar, progressBar.getProgress(), progressValue * 10);
                            progressAnimation.setDuration(700);
                            progressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                            progressBar.startAnimation(progressAnimation);
                            progressAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                    if (progressBar != null) {
                                        // When the animation ends below 1000, the finished
                                        // animation is given the latest progressValue through
                                        // setTargetProgress. At 1000 or more, the bar is reset to
                                        // 0.
                                        if (progressBar.getProgress() < 1000) {
                                            progressAnimation.setTargetProgress(progressValue * 10);
                                            return;
                                        } else {
                                            progressBar.setProgress(0);
                                        }
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }
                        if (progressCountView != null)
                            progressCountView.setText(progressValue + "%");
                    }
                });
            }
        }
    }

    // stage 1 covers 0-30%, stage 2 30-60%, stage 3 60-100% of one topic's share
    public final int computeOverallProgress(int stage, int topicId, int percent) {
        // An empty topicIds makes the division below throw, and a null one throws here. Only
        // languageId 4 paths call this, after startSyncList has set the list.
        int total = topicIds.size();
        int value = (int) (stage == 1 ? percent / 100.0f * 30.0f
                : (stage == 2 ? percent / 100.0f * 30.0f + 30.0f : percent / 100.0f * 40.0f + 60.0f));
        // indexOf boxes topicId and compares by equals. A topic not in the list gives -1, which
        // makes the result negative, so updateProgress ignores it.
        int index = topicIds.indexOf(topicId);
        int step = 100 / total;
        // Example with topicIds [3, 7, 9], topic 7, stage 2 and percent 50: the stage value is 45
        // and the step is 33, so the result is 33 + (int)(33 * 0.45) = 47. Integer division caps
        // three topics at 99.
        value = (index * step) + (int) (step * ((float) value / 100.0f));
        return value;
    }


    /**
     * Looks up the views under android.R.id.content by their tags. The fields keep their old
     * values when the content view is missing.
     */
    public final void findProgressViews() {
        if (contextRef != null && contextRef.get() != null) {
            ViewGroup decorView = (ViewGroup) ((Activity) contextRef.get()).getWindow().getDecorView();
            ViewGroup content = decorView.findViewById(android.R.id.content);

            if (content != null) {
                progressBar = (ProgressBar) content.findViewWithTag("transferProgressTag");
                progressCountView = (TextView) content.findViewWithTag("transferProgressCountTag");
            }
        }
    }

    /**
     * Every call site in this class ignores the boolean these methods return.
     */
    public interface ProgressListener {
        boolean onItemCancel(int mode, int type);

        boolean onItemSkip(int mode, int type);

        boolean onItemStart(int mode, int type);

        boolean onItemDone(int mode, int type, boolean needsMigration);

        boolean onItemFinished(int mode, int type);

        boolean onItemUpdate(int mode, int type);
    }

    /**
     * A mutable holder, so that setProgressListener can swap the listener without replacing the
     * object that callbacks read.
     */
    public static class ListenerHolder {
        public ProgressListener listener;
    }

    /**
     * Writes one batch and then chooses the next step. mode, type and languageId are copied from
     * the execute arguments in writeRecords, and the later methods read them from there.
     */
    public class SyncTask extends AsyncTask<Integer, Void, Boolean> {
        public final ArrayList items;
        public int mode;
        public int type;
        public int languageId;

        public SyncTask(ArrayList items) {
            this.items = items;
        }

        @Override
        public Boolean doInBackground(Integer... params) {
            return writeRecords(params);
        }

        @Override
        public void onPostExecute(Boolean result) {
            onSyncResult(result);
        }

        /**
         * Returns false when the context is gone or an exception escapes. It returns true when
         * nothing needed writing, or when consent no longer holds, and when the writes succeed.
         * The start event is posted before those checks.
         */
        public Boolean writeRecords(Integer... params) {
            try {
                mode = params[0];
                type = params[1];
                languageId = params[2];

                if (contextRef == null || contextRef.get() == null) {
                    return false;
                }
                EventBus.getDefault().post(new DashEvent(type, 104));
                if (items == null || items.isEmpty() || !AppUtils.needsConsentPrompt((Context) contextRef.get())) {
                    return true;
                }

                String tableName = type == 2 ? "progressWords"
                        : (type == 1 ? "progressAbc"
                        : "progressPhrases");

                Database database = UserDataDatabase.getInstance((Context) contextRef.get());

                // Word and phrase items are split into updates and inserts by isGameSession, and
                // each list is written in its own transaction.
                if (type != 1) {

                    ArrayList updateList = new ArrayList();
                    ArrayList insertList = new ArrayList();

                    for (int i = 0; i < items.size(); i++) {
                        WordProgress item = (WordProgress) items.get(i);
                        if (item.isGameSession()) {
                            updateList.add(item);
                        } else {
                            insertList.add(item);
                        }
                    }

                    if (!updateList.isEmpty()) {
                        // The played, best and last flags fill both the games* and iterations*
                        // columns. getChanged() is bound as 0 or 1 to changed and, unchanged, to
                        // timestamp. The id is the seventeenth parameter, and mode is concatenated
                        // into the WHERE clause.
                        String updateQuery = "UPDATE " + tableName
                                + " Set gamesPlayedStatus=?, gamesBestAnswerStatus=?, gamesLastAnswerStatus=?, iterationsPlayedStatus=?, iterationsBestAnswerStatus=?, iterationsLastAnswerStatus=?, activityState=?, activityCorrectAnswerDate=?, activityCycle=?, activityExpiration=?, sessionIterationsPlayedStatus=?, changed=?, timestamp=?, isKnow=?, knowEd=?, learnedDay=? where languageID="
                                + mode + " and p_WP_ID=?";

                        // One compiled statement is reused for every row, with clearBindings
                        // between rows. If any row throws, endTransaction runs without
                        // setTransactionSuccessful, which rolls back the whole list, and the outer
                        // catch returns false.
                        SQLiteStatement stmt = database.database.compileStatement(updateQuery);
                        database.database.beginTransaction();
                        try {
                            for (int i = 0; i < updateList.size(); i++) {
                                final WordProgress item = (WordProgress) updateList.get(i);
                                stmt.clearBindings();
                                stmt.bindLong(1, item.getGamesPlayedStatus());
                                stmt.bindLong(2, item.getGamesBestAnswerStatus());
                                stmt.bindLong(3, item.getGamesLastAnswerStatus());
                                stmt.bindLong(4, item.getGamesPlayedStatus());
                                stmt.bindLong(5, item.getGamesBestAnswerStatus());
                                stmt.bindLong(6, item.getGamesLastAnswerStatus());
                                stmt.bindLong(7, item.getActivityState());
                                stmt.bindLong(8, item.getActivityCorrectAnswerDate());
                                stmt.bindLong(9, item.getActivityCycle());
                                stmt.bindLong(10, item.getActivityExpiration());
                                stmt.bindLong(11, item.getGamesPlayedStatus());
                                stmt.bindLong(12, item.getChanged() > 0 ? 1 : 0);
                                stmt.bindLong(13, item.getChanged());
                                stmt.bindLong(14, item.getIsKnow());
                                stmt.bindLong(15, item.getKnowEd());
                                stmt.bindLong(16, item.getLearnedDay());
                                stmt.bindLong(17, item.getWordId());
                                stmt.execute();
                            }
                            database.database.setTransactionSuccessful();
                        } finally {
                            if (database.database.inTransaction()) {
                                database.database.endTransaction();
                            }
                            stmt.close();
                        }
                    }

                    if (!insertList.isEmpty()) {
                        // Inserts all 23 columns. answers, correctness and views start at 1 and
                        // sessionOptions at 0. changed and timestamp are bound from getChanged()
                        // in the same way as in the update.
                        String insertQuery = "INSERT INTO " + tableName
                                + " (p_WP_ID, languageID, gamesPlayedStatus, gamesBestAnswerStatus, gamesLastAnswerStatus, iterationsPlayedStatus, iterationsBestAnswerStatus, iterationsLastAnswerStatus, answers, correctness, activityState, activityCorrectAnswerDate, activityCycle, activityExpiration, sessionDayStamp, sessionIterationsPlayedStatus, sessionOptions, views, changed, timestamp, isKnow, knowEd, learnedDay) Values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                        SQLiteStatement stmt = database.database.compileStatement(insertQuery);
                        database.database.beginTransaction();
                        try {
                            for (int i = 0; i < insertList.size(); i++) {
                                final WordProgress item = (WordProgress) insertList.get(i);
                                stmt.clearBindings();
                                stmt.bindLong(1, item.getWordId());
                                stmt.bindLong(2, mode);
                                stmt.bindLong(3, item.getGamesPlayedStatus());
                                stmt.bindLong(4, item.getGamesBestAnswerStatus());
                                stmt.bindLong(5, item.getGamesLastAnswerStatus());
                                stmt.bindLong(6, item.getGamesPlayedStatus());
                                stmt.bindLong(7, item.getGamesBestAnswerStatus());
                                stmt.bindLong(8, item.getGamesLastAnswerStatus());
                                stmt.bindLong(9, 1);
                                stmt.bindLong(10, 1);
                                stmt.bindLong(11, item.getActivityState());
                                stmt.bindLong(12, item.getActivityCorrectAnswerDate());
                                stmt.bindLong(13, item.getActivityCycle());
                                stmt.bindLong(14, item.getActivityExpiration());
                                stmt.bindLong(15, item.getSessionDayStamp());
                                stmt.bindLong(16, item.getGamesPlayedStatus());
                                stmt.bindLong(17, 0);
                                stmt.bindLong(18, 1);
                                stmt.bindLong(19, item.getChanged() > 0 ? 1 : 0);
                                stmt.bindLong(20, item.getChanged());
                                stmt.bindLong(21, item.getIsKnow());
                                stmt.bindLong(22, item.getKnowEd());
                                stmt.bindLong(23, item.getLearnedDay());
                                stmt.execute();
                            }
                            database.database.setTransactionSuccessful();
                        } finally {
                            if (database.database.inTransaction()) {
                                database.database.endTransaction();
                            }
                            stmt.close();
                        }
                    }
                    // Stage 2 completes at 100% once both lists are written, and only for
                    // languageId 4.
                    if (languageId == 4) {
                        updateProgress(2, mode, 100);
                    }
                } else if (database != null) {
                    try {
                        database.database.beginTransaction();
                        for (int i = 0; i < items.size(); i++) {
                            TopicProgress item = (TopicProgress) items.get(i);
                            if (item != null) {
                                int topic = item.getTopicId();
                                int subtopic = item.getSubtopicId();
                                float progress = item.getProgress();

                                final ContentValues values = new ContentValues();
                                values.put("languageID", mode);
                                values.put("TopicID", topic);
                                values.put("SubtopicID", subtopic);
                                values.put("GameID", 0);
                                values.put("GameType", 0);
                                values.put("Progress", progress);
                                values.put("DataTime", item.getDataTime());
                                values.put("changed", 0);

                                // For each topic and subtopic whose local progress is not above
                                // the incoming one, the existing rows are removed and a single row
                                // with the incoming progress is inserted, all inside one
                                // transaction; higher local progress is kept.
                                Cursor c = database.rawQuery("Select SUM(Progress) from " + tableName + " where languageID = " + mode + " and TopicID = " + topic + " and SubtopicID = " + subtopic);

                                if (c != null) {
                                    if (c.getCount() > 0) {
                                        c.moveToFirst();

                                        // The local rows are summed. For example, two rows of 0.3
                                        // give 0.6, which keeps the local value against an
                                        // incoming 0.5, while an incoming 0.6 replaces them with
                                        // one row.
                                        if (c.getFloat(0) <= progress) {
                                            String sql = "delete from " + tableName + " where languageID = " + mode + " and TopicID = " + topic + " and SubtopicID = " + subtopic;
                                            database.execSQL(sql);
                                            // An empty string is passed as the null-column hack.
                                            // The values are never empty here, so it has no
                                            // effect.
                                            database.insert(tableName, "", values);
                                        }
                                    } else {
                                        database.insert(tableName, "", values);
                                    }

                                    c.close();
                                } else {
                                    database.insert(tableName, "", values);
                                }
                            }
                        }
                        database.database.setTransactionSuccessful();
                    } catch (Exception e) {
                        return false;
                    } finally {
                        if (database.database.inTransaction()) {
                            database.database.endTransaction();
                        }
                    }
                }
                return true;
            } catch (Exception e) {
            }
            return false;
        }


        /**
         * Items arrive in ascending "ed" order, so isLatest picks the newest item's time and false
         * picks the oldest. An empty or null list gives 0.
         */
        public final long getEdgeTime(boolean isLatest) {
            if (items != null && !items.isEmpty()) {
                // onSyncResult passes the write result here, so a failed batch reports its oldest
                // time instead of its newest.
                int position = isLatest ? items.size() - 1 : 0;
                if (type == 1) {
                    TopicProgress progress = (TopicProgress) items.get(position);
                    return progress.getTimestamp();
                } else {
                    WordProgress progress = (WordProgress) items.get(position);
                    return progress.getSessionDayStamp();
                }
            }
            return 0;
        }

        /**
         * Called with a mode despite the parameter's name. For [3, 7, 9], 7 gives 9, while 9 or a
         * value not in the list gives 0, which callers treat as no next entry.
         */
        public final int nextTopic(int type) {
            if (topicIds != null) {
                int position = topicIds.indexOf(type);
                position++;
                if (position > 0 && position < topicIds.size()) {
                    return (Integer) topicIds.get(position);
                }
            }
            return 0;
        }


        /**
         * Runs once a mode and type have no newer records. It migrates alphabet progress when that
         * has not been done, reports an update, and starts DataUpdateTask with mode, multiply and
         * languageId.
         */
        public final void onSyncDone(int multiply) {
            if (contextRef == null || contextRef.get() == null) {
                return;
            } else if (!AppPreferences.isAlphabetMigrated((Context) contextRef.get(), mode)) {
                UserDataDatabase.getInstance((Context) contextRef.get()).syncAlphabetProgress(mode);
            }

            if (listener != null) {
                final ProgressListener lis = listener.listener;
                if (lis != null) lis.onItemUpdate(mode, multiply);
            }

            // Any previous DataUpdateTask is cancelled first, so only this batch's callbacks
            // report.
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }

            loadTask = new DataUpdateTask((Context) contextRef.get());
            loadTask.setCallback(new DataUpdateTask.Callback() {
                @Override
                public boolean onItemSkipped(int mode, int type) {
                    if (listener != null) {
                        final ProgressListener lis = listener.listener;
                        if (lis != null) lis.onItemSkip(mode, type);
                    }
                    return false;
                }

                @Override
                public boolean onItemFailed(int mode, int type) {
                    EventBus.getDefault().post(new DashEvent(type, 105));
                    if (listener != null) {
                        final ProgressListener lis = listener.listener;
                        if (lis != null) lis.onItemCancel(mode, type);
                    }

                    onSyncFinished((Context) contextRef.get());
                    if (languageId != 4) {
                        AppPreferences.setSynchronizationStatusOn((Context) contextRef.get(), mode, type);
                        continueNext();
                    } else {
                        showCompletionMessage();
                    }

                    return false;
                }

                @Override
                public boolean onItemCompleted(int mode, int type, boolean needsMigration) {
                    EventBus.getDefault().post(new DashEvent(type, 105));
                    if (listener != null) {
                        final ProgressListener lis = listener.listener;
                        if (lis != null) {
                            // needsRefresh stays sticky across types, so the listener sees true
                            // once any step in this instance needed a refresh.
                            needsRefresh = needsRefresh || needsMigration;
                            lis.onItemDone(mode, type, needsRefresh);
                        }
                    }

                    onSyncFinished((Context) contextRef.get());
                    if (languageId != 4) {
                        if (listener != null) {
                            final ProgressListener lis = listener.listener;
                            if (lis != null) lis.onItemFinished(mode, type);
                        }
                        // The status is set before continueNext, so its search skips the type that
                        // just finished.
                        AppPreferences.setSynchronizationStatusOn((Context) contextRef.get(), mode, type);
                        continueNext();
                    } else {
                        showCompletionMessage();
                    }

                    return false;
                }
            });

            try {
                // These arrive in DataUpdateTask as mode, multiply and languageId. An exception at
                // start is swallowed and leaves the run open.
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{mode, multiply, languageId});
            } catch (Exception e) {
            }
        }

        /**
         * Finishes the current run, and only for languageId 2 starts the next type in itemIds that
         * is not yet marked as synced. When none is left, it posts MessageEvent(16). Other
         * languageIds stop here.
         */
        public final void continueNext() {
            if (contextRef == null || contextRef.get() == null) {
                return;
            }
            onSyncFinished((Context) contextRef.get());
            if (languageId == 2) {
                ArrayList items = itemIds;
                int nextType = -1;
                for (Object item : items) {
                    Integer typeItem = (Integer) item;
                    if (!AppPreferences.isSynchronizationStatus((Context) contextRef.get(), mode, typeItem)) {
                        nextType = typeItem;
                        break;
                    }
                }

                if (nextType != -1) {
                    startLoad((Context) contextRef.get(), mode, nextType, languageId);
                    return;
                }
                EventBus.getDefault().post(new MessageEvent(16));
            }
        }

        /**
         * The languageId 4 path. It moves to the next mode in topicIds with the same type, and
         * after the last one it reports onItemFinished and shows a completion dialog.
         */
        public final void showCompletionMessage() {
            if (contextRef == null || contextRef.get() == null) {
                return;
            }
            EventBus.getDefault().post(new DashEvent(type, 105));
            int nextType = nextTopic(mode);
            if (nextType != 0) {
                startLoad((Context) contextRef.get(), nextType, type, languageId);
                return;
            }
            if (listener != null) {
                final ProgressListener lis = listener.listener;
                if (lis != null) {
                    lis.onItemFinished(mode, type);
                }
            }
            ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Handler is created on the UI thread, so the delayed dialog also runs
                    // there, about one second later. The context is checked again because the
                    // activity may be gone by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (contextRef != null && contextRef.get() != null) {
                                new InfoDialog3().showImageMessage((Context) contextRef.get(), DrawableIds.sync_completed, ((Context) contextRef.get()).getResources().getString(StringIds.dsa_preview_complete_title), ((Context) contextRef.get()).getResources().getString(StringIds.dsa_preview_complete_sub_title));
                            }
                        }
                    }, 1000);
                }
            });
        }

        public void onSyncResult(Boolean result) {
            if (contextRef == null || contextRef.get() == null) {
                return;
            }
            // Compares the stored timestamp with this batch's edge time to tell whether the read
            // returned anything newer.
            long lastSynced = AppPreferences.getTimestamp((Context) contextRef.get(), mode, type);
            long newestSynced = getEdgeTime(result);
            if (lastSynced != newestSynced) {
                needsRefresh = true;
            } else {
                if (type == 2) {
                    AppUtils.getCurrentTime();
                    long lastSync = lastSyncTime;
                }

                String tableName;
                if (type == 2) {
                    tableName = "progressWords";
                } else if (type == 1) {
                    tableName = "progressAbc";
                } else {
                    tableName = "progressPhrases";
                }

                // When nothing newer arrived, three create index statements are issued on the
                // type's table before the run moves on.
                Database database = UserDataDatabase.getInstance((Context) contextRef.get());
                database.execSQL("create index wpIndex on " + tableName + " (p_WP_ID)");
                database.execSQL("create index bestIndex on " + tableName + " (gamesBestAnswerStatus)");
                database.execSQL("create index actStateIndex on " + tableName + " (activityState)");
            }

            // more records may be pending after the newest one received
            if (items != null && !items.isEmpty() && lastSynced != newestSynced) {
                // Because startAt is inclusive, the next read returns this newest record again.
                // When nothing newer exists, the edge time then equals the stored one and the loop
                // ends. For example, a batch ending at 500 stores 500, and a re-read that returns
                // only 500 moves on.
                AppPreferences.setTimestamp((Context) contextRef.get(), mode, type, newestSynced);
                startSync(mode, type, languageId);
                return;
            }

            // With languageId 4, type 3 goes on to the ActivitySync download, which later calls
            // onSyncDone itself.
            if (languageId == 4 && type == 3) {
                startDownload();
                return;
            }

            // onSyncDone receives the type as multiply, which DataUpdateTask receives as its
            // second argument.
            onSyncDone(type);
        }

        /**
         * Keeps the tracker in a field so that cancelTasks can stop it. Its progress drives stage
         * 3 of the bar for languageId 4.
         */
        public final void startDownload() {
            tracker = new ActivitySync();
            tracker.setListener(new ActivitySync.SyncListener() {
                @Override
                public void onProgress(int progress) {
                    if (languageId == 4) {
                        updateProgress(3, mode, progress);
                    }
                }

                @Override
                public boolean onCompleted(int mode, int languageId) {
                    return false;
                }

                @Override
                public boolean onFailed(int mode, int languageId) {
                    // A failure and a normal finish both continue through onSyncDone, using the
                    // languageId the tracker reports as multiply. onCompleted does nothing.
                    SyncTask.this.onSyncDone(languageId);
                    return false;
                }

                @Override
                public boolean onFinished(int mode, int languageId, boolean needsUpdate) {
                    needsRefresh = needsRefresh || needsUpdate;
                    SyncTask.this.onSyncDone(languageId);
                    return false;
                }
            });
            // Starts ActivitySync with this batch's mode, type and languageId, and the listener
            // above then reports back into this task.
            tracker.startSync((Context) contextRef.get(), mode, type, languageId);
        }
    }
}
