/*
 * Pulls a signed-in user's answer history for one zone from a Firebase Realtime Database, keeps
 * the entries marked correct, and applies them to local progress through LearningProgressTask.
 * startSync fills the shared fields (weak context, userKey, timeStore, dataCache) before starting
 * SyncTask, whose doInBackground only issues the query; all later work runs in Firebase and
 * progress-task callbacks. Each outcome is reported through the optional listener held in
 * listenerHolder, and finishTask ends a run by upserting the zone's last answer time into the
 * OldPhrases table.
 */
package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import dialogs.MessageDialog2;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

import app.billing.LearningProgressTask;
import app.billing.RewardsManager;
import analytics.AnalyticsLogger;
import app.phrases.PhraseFileResolver;
import models.WordResult;
import app.storage.Database;
import app.storage.UserDataDatabase;

import com.google.firebase.auth.FirebaseUser;

/**
 * Syncs user answer activity from the remote database and applies it to the local database.
 */
public class ActivitySync {

    /**
     * Callbacks for one sync run, identified by zone and block; their boolean results are ignored
     * by this class.
     */
    public interface SyncListener {
        boolean onFinished(int zoneId, int blockId, boolean success);

        boolean onFailed(int zoneId, int blockId);

        /**
         * Called by startSync just before the background task is created, not when the sync ends.
         */
        boolean onCompleted(int zoneId, int blockId);

        void onProgress(int value);
    }

    /**
     * Internal record of one answer.
     */
    public static class AnswerRecord {
        /**
         * Filled from handleSnapshot, where lessonId receives the word id from the key and
         * phraseId the block number derived from it.
         */
        public final int   lessonId;
        public final int   phraseId;
        public final long  timestamp;

        public AnswerRecord(int lessonId, int phraseId, long timestamp) {
            this.lessonId  = lessonId;
            this.phraseId  = phraseId;
            this.timestamp = timestamp;
        }
    }

    public SyncTask           syncTask;
    public LearningProgressTask  answerTask;
    /**
     * Held weakly so the pending task does not keep the context alive; context.get() can return
     * null once it is released.
     */
    public WeakReference<Context> context;

    public PhraseFileResolver dataCache;
    public RewardsManager timeStore;

    public boolean finished = false;
    /**
     * Set when the user picks the secondary dialog choice, so later syncs on this instance skip
     * the dialog gate and apply data directly.
     */
    public boolean taskDone = false;
    public String userKey;
    /**
     * Appended to on every correct answer in handleSnapshot across all runs of this instance.
     */
    public ArrayList<AnswerRecord> records = new ArrayList<>();
    public ListenerHolder listenerHolder;

    public static class ListenerHolder {
        public SyncListener listener;
    }

    /**
     * Cancelling before a new run keeps at most one sync task per instance owned by these fields.
     */
    public void cancelTasks() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }

        if (answerTask != null) {
            answerTask.cancel(true);
        }
    }

    /**
     * The context must be an AuthOnboardingActivity or the cast throws; without a user or a true
     * needsConsentPrompt, only onFailed fires.
     */
    public void startSync(Context context, int zoneId, int blockId, int mode) {
        this.context = new WeakReference<>(context);
        FirebaseUser user = ((AuthOnboardingActivity) context).getSignedInUser();
        AppUtils.needsConsentPrompt(context);
        if (user != null && AppUtils.needsConsentPrompt(context)) {
            userKey = AppUtils.getUserId(context, user);
            timeStore = new RewardsManager();
            dataCache = new PhraseFileResolver();
            // The fields above are set first because SyncTask reads them on its worker thread.
            if (listenerHolder != null && listenerHolder.listener != null)
                listenerHolder.listener.onCompleted(zoneId, blockId);
            cancelTasks();
            syncTask = new SyncTask();
            syncTask.execute(zoneId, blockId, mode);
            return;
        }

        if (listenerHolder != null && listenerHolder.listener != null)
            listenerHolder.listener.onFailed(zoneId, blockId);
    }

    // Inner task

    public class SyncTask extends AsyncTask<Integer, Integer, Void> {

        public long lastTimestamp = 0;

        @Override
        public Void doInBackground(Integer... params) {
            // Parameter order matches the execute call in startSync.
            final int zoneId  = params[0];
            final int blockId = params[1];
            final int mode    = params[2];
            // Network and consent are rechecked at run time; either failing ends the run with
            // onFailed and no query.
            if (!(AppUtils.getNetworkType(context.get()) != 0
                    && AppUtils.needsConsentPrompt(context.get()))) {
                if (listenerHolder != null && listenerHolder.listener != null)
                    listenerHolder.listener.onFailed(zoneId, blockId);
                return null;
            }

            // Answers live under the user key and the phrase file name resolved for the zone.
            Query root = FirebaseDatabase.getInstance("https://realtime-db.example")
                    .getReference("v_1")
                    .child(userKey)
                    .child("activity")
                    .child("v_1")
                    .child(dataCache.getPhraseFileName(zoneId))
                    .child("answers");

            ValueEventListener valueListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    snapshot.toString();
                    // A null value means no answers at or after the stored time, so the run
                    // finishes without touching progress.
                    if (snapshot.getValue() != null) {

                        // Mode 4 or an earlier secondary choice skips the gate below and goes
                        // straight to handleSnapshot.
                        if(!taskDone && (mode != 4)){

                            // Only the first time the preference is unset does the user see the
                            // dialog; primary reports failure, secondary applies this snapshot,
                            // and returning here defers everything to that choice.
                            if(!AppPreferences.isOldProgressDialog(context.get())){
                                AppPreferences.setOldProgressDialog(context.get());
                                new AnalyticsLogger().setUserProperty(context.get(), "op", 1);

                                MessageDialog2 dialog = new MessageDialog2(context.get());
                                dialog.showSimple("", "", "", "", false);
                                dialog.setChoiceListener(new MessageDialog2.ChoiceListener() {
                                    @Override
                                    public boolean onPrimary() {
                                        if (listenerHolder != null && listenerHolder.listener != null)
                                            listenerHolder.listener.onFailed(zoneId, blockId);
                                        return false;
                                    }

                                    @Override
                                    public boolean onSecondary() {
                                        taskDone = true;
                                        handleSnapshot(snapshot, zoneId, blockId);
                                        return false;
                                    }
                                });


                                return;
                            }

                                // Once the dialog has been shown in an earlier run, found data is
                                // not applied and the run fails.
                                if (listenerHolder != null && listenerHolder.listener != null)
                                    listenerHolder.listener.onFailed(zoneId, blockId);
                                return;


                        }

                        handleSnapshot(snapshot, zoneId, blockId);
                    } else {
                        finishTask(zoneId, blockId);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    if (listenerHolder != null && listenerHolder.listener != null)
                        listenerHolder.listener.onFailed(zoneId, blockId);
                    error.getMessage();
                    error.getDetails();
                }
            };

            // startAt is inclusive, so an answer stamped exactly at the stored time is fetched
            // again; the listener fires once.
            long lastSeenTime = timeStore.getLastTimestamp(context.get(), zoneId);
            root.orderByChild("time")
                    .startAt(lastSeenTime)
                    .addListenerForSingleValueEvent(valueListener);

            // Returns before any data arrives, so completion is driven by the callbacks, not
            // onPostExecute.
            return null;
        }

        /**
         * Iterate snapshot children, collect word results, fire listener on end.
         */
        public final void handleSnapshot(DataSnapshot snapshot, int zoneId, int blockId) {
            // seenBlocks actually collects word ids from the keys.
            ArrayList<WordResult> batch = new ArrayList<>();
            HashSet<Integer> seenBlocks = new HashSet<>();

            for (DataSnapshot child : snapshot.getChildren()) {
                // Keys read as "<wordId>_<n>": "12_3" gives word 12 and block number
                // getTypeOffset(blockId, 3); a malformed key throws.
                StringTokenizer tok = new StringTokenizer(child.getKey(), "_");
                int wordId  = Integer.parseInt(tok.nextToken());
                int blockNumber = AppUtils.getTypeOffset(blockId, Integer.parseInt(tok.nextToken()));
                // Updated for every child in query order, correct or not, so it ends as the last
                // child's time.
                lastTimestamp = Long.parseLong(String.valueOf(child.child("time").getValue()));

                // Only entries whose value is exactly 1 are applied.
                if (child.child("value").getValue() != null
                        && Integer.parseInt(String.valueOf(child.child("value").getValue())) == 1) {
                    batch.add(new WordResult(blockId, wordId, blockNumber, lastTimestamp));
                    seenBlocks.add(wordId);
                    records.add(new AnswerRecord(wordId, blockNumber, lastTimestamp));
                }
            }

            if (!batch.isEmpty()) {
                // Each distinct word gets two extra results with codes 301 and 312 and time 0; two
                // answers for word 12 plus one for word 15 yield 3 + 4 = 7 entries.
                for (int block : seenBlocks) {
                    batch.add(new WordResult(blockId, block, 301, 0L));
                    batch.add(new WordResult(blockId, block, 312, 0L));
                }
                // Finishing waits for the progress task's onComplete, so the OldPhrases row is
                // written after local progress is applied.
                answerTask = new LearningProgressTask(context.get(), zoneId, batch, false);
                answerTask.setProgressListener(new LearningProgressTask.ProgressListener() {

                    @Override
                    public void onComplete() {
                        finishTask(zoneId, blockId);
                    }

                    @Override
                    public void onProgress(int value) {
                        if (listenerHolder != null && listenerHolder.listener != null)
                            listenerHolder.listener.onProgress(value);                                  // forward progress UI updates
                    }
                });
                answerTask.execute();
            } else {
                finishTask(zoneId, blockId);
            }
        }


        /**
         * Notifies the listener first, then records lastTimestamp, which stays 0 if this task saw
         * no children.
         */
        public final void finishTask(int zoneId, int blockId){
            if (listenerHolder != null && listenerHolder.listener != null)
                listenerHolder.listener.onFinished(zoneId, blockId, finished);
            updateCourseStatus(zoneId, lastTimestamp);
        }

        @Override
        public void onPostExecute(Void result) {
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Stores the course's last answer timestamp with status 3 in the local database.
     */
    public final void updateCourseStatus(int layoutId, long updateTimestamp) {
        // Upsert: the row for this courseID is updated, and inserted only when no row matched;
        // zone 5 with time 1700 leaves one row (5, 1700, 3).
        Database db = UserDataDatabase.getInstance(context.get());
        ContentValues cv = new ContentValues();
        cv.put("courseID", layoutId);
        cv.put("lastTimestamp", updateTimestamp);
        cv.put("status", 3);

        int updated = db.update(
                "OldPhrases",
                cv,
                "courseID = ? ",
                new String[]{String.valueOf(layoutId)}
        );
        if (updated == 0) {
            db.insert("OldPhrases", null, cv);
        }
    }

    // Wiring

    public void setListener(SyncListener listener) {
        // The holder is created on first use, so a listener can be set before or after startSync.
        ListenerHolder holder = ensureListenerHolder();
        holder.listener = listener;
    }

    public final ListenerHolder ensureListenerHolder() {
        if (listenerHolder != null) {
            return listenerHolder;
        }

        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

}
