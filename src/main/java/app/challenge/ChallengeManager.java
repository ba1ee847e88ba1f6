/*
 * Runs a daily word-guessing challenge for each course. It fetches a month of day-to-word entries
 * from Firebase Realtime Database, stores them in the local words table, picks today's word,
 * scores guesses letter by letter, and keeps one progress row per local user and course.
 * refreshChallenge starts the flow, and downloadWords hands each month to storeWords, which either
 * reports through the listener or asks downloadWords for the following month. saveProgress and
 * saveLastWord write the progress row with sync 0. uploadProgress and uploadLastWord send it to
 * Firestore only while sync is 0, and downloadChallengeStats merges remote records back into it.
 */
package app.challenge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import com.google.firebase.Timestamp;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.storage.ChallengeDatabase;

import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.FieldValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import model.LetterCell;
import model.ProgressRecord;
import model.WordRow;

import com.google.firebase.auth.FirebaseUser;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import app.res2.StringIds;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import ui.Logger;

/**
 * Holds no game state of its own beyond the listener holder and the application context; every
 * figure is read from ChallengeDatabase, AppPreferences or the remote stores on each call.
 */
@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "UnusedReturnValue"})
public class ChallengeManager {
    // Number of guess rows on the board and of the try1..try6 histogram columns; createEmptyRows,
    // getTries, saveProgress and getAttemptCount all rely on it matching those six columns.
    private static final int MAX_TRIES = 6;

    // Box for the single listener; every callback site checks both holder and holder.listener for
    // null, so having no listener simply means no notification.
    public ListenerHolder holder;

    private static ChallengeManager instance;
    // Set by getInstance from the application context; getChallengeWords returns an empty list
    // until it has been set once.
    private Context appContext;

    /** One shared manager bound to the application context, for the challenge game rounds. */
    public static synchronized ChallengeManager getInstance(Context context) {
        // Created on the first call; the method is synchronized so two threads cannot each create
        // a manager.
        if (instance == null) {
            instance = new ChallengeManager();
        }
        // A null context leaves the earlier context in place, so later callers may pass null once
        // one call has supplied a context.
        if (context != null) {
            instance.appContext = context.getApplicationContext();
        }
        return instance;
    }

    /** The word ids of the stored challenge days of the current course, in day order. */
    public ArrayList<Integer> getChallengeWords() {
        ArrayList<Integer> ids = new ArrayList<>();
        if (appContext == null) return ids;
        try {
            // Rows with wordID 0 are skipped and ids come back sorted by day number; the course id
            // is bound as a parameter rather than joined into the SQL.
            Cursor cursor = ChallengeDatabase.getInstance(appContext).getReadableDatabase().rawQuery(
                    "Select wordID from words where courseID = ? and wordID != 0 order by day ASC",
                    new String[]{String.valueOf(AppUtils.getOrCreateStoredValue(appContext))});
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
            cursor.close();
        } catch (Exception e) {
            Logger.getInstance().error(e);
        }
        return ids;
    }

    public ArrayList<Integer> getWordIds() {
        return getChallengeWords();
    }

    /** The daily challenge is made of words only, so it offers no phrases. */
    public ArrayList<Integer> getPhraseIds() {
        return new ArrayList<>();
    }

    /**
     * When the words of the current month were stored for the course; 0 while the challenge has
     * none yet and so cannot start.
     */
    public long getStartTime(Context context) {
        // Returns the timestamp that storeWords saved through setChallengeMonthTime after writing
        // a month, which is the current day start moved forward by the retry count of months; 0
        // means no month was stored for this course.
        if (context == null) return 0L;
        return AppPreferences.getChallengeMonthTime(context, AppUtils.getOrCreateStoredValue(context));
    }

    public long getStartedTime(Context context) {
        return getStartTime(context);
    }

    // Path segments of the Firestore document for one course, app / c_v1 / u / {userId} / daily_c
    // / {courseId}; the uploads write there and downloadChallengeStats queries the same daily
    // collection.
    public final String rootCollection = "app";
    public final String versionCollection = "c_v1";

    public final String userCollection = "u";
    public final String dailyCollection = "daily_c";

    // Field keys inside each daily document; the upload writers and the download merge use the
    // same keys, so renaming one breaks the round trip with existing remote data.
    public final String lastChangeField = "last_change";
    public final String courseIdField = "course_id";
    public final String lastDayField = "l_day";
    public final String lastWordField = "l_word";
    public final String playedField = "played";
    public final String guessedField = "guessed";
    public final String rowField = "row";
    public final String statsField = "stats";
    public final String lastTriesField = "l_tries";

    public static class ListenerHolder {
        public ChallengeListener listener;
    }

    // Returns {played, guessed, inRow} from the current user's progress row for the current
    // course, or three zeros when there is no row or no context. The user key is the current user
    // database name with ".db" removed, e.g. "user1.db" becomes "user1", the same key every
    // progress query here uses.
    public int[] getStats(Context context) {
        int[] result = new int[3];
        if (context == null) return result;

        String user = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        int course = AppUtils.getOrCreateStoredValue(context);

        ChallengeDatabase db = ChallengeDatabase.getInstance(context);
        // The user string is quoted with sqlEscapeString; the course id is an int, so it is joined
        // into the SQL without quoting.
        Cursor c = db.rawQuery("Select * from progress where userID = " + DatabaseUtils.sqlEscapeString(user)
                + " and courseID = " + course);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                result[0] = c.getInt(c.getColumnIndex("played"));
                result[1] = c.getInt(c.getColumnIndex("guessed"));
                result[2] = c.getInt(c.getColumnIndex("inRow"));
            }
            c.close();
        }
        return result;
    }

    // Returns six counts where entry i is the number of games won on guess i+1, as incremented by
    // saveProgress; e.g. a win on the third guess adds to entry 2.
    public ArrayList getTries(Context context) {
        ArrayList result = new ArrayList();
        if (context == null) return result;

        String user = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        int course = AppUtils.getOrCreateStoredValue(context);

        ChallengeDatabase db = ChallengeDatabase.getInstance(context);
        Cursor c = db.rawQuery("Select * from progress where userID = " + DatabaseUtils.sqlEscapeString(user)
                + " and courseID = " + course);

        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                result.add(c.getInt(c.getColumnIndex("try1")));
                result.add(c.getInt(c.getColumnIndex("try2")));
                result.add(c.getInt(c.getColumnIndex("try3")));
                result.add(c.getInt(c.getColumnIndex("try4")));
                result.add(c.getInt(c.getColumnIndex("try5")));
                result.add(c.getInt(c.getColumnIndex("try6")));
            }
            c.close();
        }
        // With no progress row the list is padded to six zeros, so a chart can index all six
        // positions; a null context still returns an empty list.
        if (result.isEmpty()) for (int i = 0; i < MAX_TRIES; i++) result.add(0);
        return result;
    }

    // Guesses are kept in the lastTries column as one comma-joined string; joinTries builds it and
    // parseTries splits it, so a guess must not contain this separator.
    private static final String TRY_SEPARATOR = ",";
    private static final String EMPTY_TRIES = "";

    // Replaces a course's stored words with the given words on a worker thread. Listener callbacks
    // from here run on that thread, not on the caller's.
    public final void storeWords(Context context, int courseId, ArrayList words,
                                 int countRetry, long challengeDate) {
        // A null context or an empty list writes nothing and reports onMessage with an empty
        // string, leaving the previously stored month in place.
        if (context == null || words.isEmpty()) {
            if (holder != null && holder.listener != null) {
                holder.listener.onMessage("");
            }
            return;
        }

        new Thread() {
            @Override
            public void run() {
                ChallengeDatabase db = ChallengeDatabase.getInstance(context);
                if (db.database != null) {
                    try {
                        // Deleting the course's rows and inserting the new ones inside one
                        // transaction means a failure part way through leaves the old month
                        // untouched.
                        db.database.beginTransaction();
                        db.runSql("Delete from words where courseID = " + courseId);

                        String insertQuery = "INSERT INTO words (courseID, challengeID, day, wordID) Values (?,?,?,?)";

                        // One compiled statement is reused for every row; clearBindings before
                        // each row stops values of the previous row from carrying over.
                        SQLiteStatement insert = db.database.compileStatement(insertQuery);

                        for (int i = 0; i < words.size(); i++) {
                            // Each entry holds {day, challengeID, wordID}
                            int[] wordArr = (int[]) words.get(i);
                            // Bind positions follow the column list, not the array order: position
                            // 2 takes wordArr[1] (challengeID), 3 takes wordArr[0] (day) and 4
                            // takes wordArr[2] (wordID). For example, {19050, 7, 312} becomes day
                            // 19050, challengeID 7, wordID 312.
                            insert.clearBindings();
                            insert.bindLong(1, courseId);
                            insert.bindLong(2, wordArr[1]);
                            insert.bindLong(3, wordArr[0]);
                            insert.bindLong(4, wordArr[2]);
                            insert.execute();
                        }

                        // Without this mark, the endTransaction below would roll the inserts back
                        // instead of committing them.
                        db.database.setTransactionSuccessful();

                    } catch (Throwable t) {
                        // Ending the transaction before setTransactionSuccessful rolls the inserts
                        // back. The same follow-up as the success path then runs, and the error is
                        // logged.
                        if (db.database.inTransaction()) {
                            db.database.endTransaction();
                        }

                        // Even after a failed write, today's word may still resolve from rows or
                        // preferences already present; in that case the month time is saved and
                        // onRetry fires just as on success.
                        int wordID = getChallengeWordId(context);
                        String word = AppUtils.getWordTranslationText(context, courseId, wordID);
                        if (wordID == 0 && word == null) {
                            downloadWords(context, courseId, countRetry + 1);
                        } else {
                            AppPreferences.setChallengeMonthTime(context, courseId, challengeDate);
                            if (holder != null && holder.listener != null) {
                                holder.listener.onRetry();
                            }
                        }
                        Logger.getInstance().d("Challenge-> storeWords Exception: " + t.getMessage());
                        return;
                    }

                    // Commits the transaction marked successful above.
                    if (db.database.inTransaction()) {
                        db.database.endTransaction();
                    }

                    // Checks that today's word can be resolved from the new rows. When the id is 0
                    // and no translation exists, the next month is fetched: countRetry 0 leads to
                    // a request for the following month, since downloadWords adds its retry count
                    // to the current month.
                    int wordID = getChallengeWordId(context);
                    String word = AppUtils.getWordTranslationText(context, courseId, wordID);

                    if (wordID == 0 && word == null) {
                        downloadWords(context, courseId, countRetry + 1);
                    } else {
                        // The saved time is what refreshChallenge compares against the current
                        // month; onRetry tells the listener the words are ready to be read again.
                        AppPreferences.setChallengeMonthTime(context, courseId, challengeDate);
                        if (holder != null && holder.listener != null) {
                            holder.listener.onRetry();
                        }
                    }
                } else {
                    // With no open database nothing is written, and the listener gets the
                    // load-error string.
                    if (holder != null && holder.listener != null) {
                        holder.listener.onMessage(context.getResources().getString(StringIds.challengeLoadError));
                    }
                }
            }
        }.start();
    }

    // onStart fires at the beginning of a refresh, onRetry when a month was stored and a word
    // resolves, onDone when a stats download ends with notify set, and onMessage with an error
    // text that may be empty. Callbacks from storeWords arrive on the worker thread it starts.
    public interface ChallengeListener {
        void onMessage(String error);

        void onDone();

        void onRetry();

        void onStart();
    }

    // Replaces any earlier listener; only one listener is held at a time.
    public void setListener(ChallengeListener listener) {
        getHolder().listener = listener;
    }

    // Creates the holder on first use, so setListener never works on null.
    public ListenerHolder getHolder() {
        if (holder != null) {
            return holder;
        }
        holder = new ListenerHolder();
        return holder;
    }

    // Returns the milliseconds left until the next day start when the progress row says the
    // challenge was played today, else 0; canPlayChallenge treats 0 as playable. Example: with the
    // day start at 00:00 and the time now 21:30, remaining is 2.5 hours, or 9,000,000 ms.
    public long getRemainingMillis(Context context) {
        if (context == null) return 0L;

        String userId = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        int courseId = AppUtils.getOrCreateStoredValue(context);

        ChallengeDatabase db = ChallengeDatabase.getInstance(context);
        Cursor cursor = db.rawQuery("Select lastDay from progress where userID = "
                + DatabaseUtils.sqlEscapeString(userId) + " and courseID = " + courseId);

        long remaining = 0L;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // lastDay is the day number saveProgress stored, compared here with today's day
                // number from the same AppUtils counter.
                int lastDay = cursor.getInt(0);
                long currentDay = AppUtils.getTodayDayNumber();

                if (lastDay == currentDay) {
                    long dayStart = AppUtils.getCurrentDayStart();
                    // A day is taken as exactly 24 hours after the day start given by AppUtils.
                    long nextDay = dayStart + (24L * 60 * 60 * 1000);
                    long now = AppUtils.getCurrentTime();
                    remaining = nextDay - now;
                }

                AppUtils.getCurrentTime();
                AppUtils.daysToMillis((int) currentDay);
            }
            cursor.close();
        }
        return remaining;
    }

    // Returns {hours, minutes} until the next day start, each padded to two digits. Example: a
    // difference of 9,000,000 ms gives 2 hours and 150 - 120 = 30 minutes, so {"02", "30"}. Both
    // calendars only carry an instant, so their time zones do not change the difference.
    public String[] getTimeLeft() {
        Calendar sourceCal = AppUtils.getUtcCalendar();
        sourceCal.setTimeInMillis(AppUtils.getCurrentTime());
        Calendar targetCal = AppUtils.getLocalCalendar();
        targetCal.setTimeInMillis(AppUtils.getCurrentDayStart() + 24L * 60 * 60 * 1000);

        long diff = targetCal.getTimeInMillis() - sourceCal.getTimeInMillis();
        long hoursLong = diff / (60 * 60 * 1000);
        // Minutes are the whole minutes left after the whole hours are taken out.
        long minutesLong = diff / (60 * 1000) - 60 * hoursLong;

        return new String[]{
                hoursLong >= 10 ? String.valueOf(hoursLong) : "0" + hoursLong,
                minutesLong >= 10 ? String.valueOf(minutesLong) : "0" + minutesLong
        };
    }

    // Decides whether the course needs a fresh month of words, calls onStart, then starts the
    // stats download and, when needed, the word download. Without a challenge alphabet it returns
    // with no callback at all.
    public void refreshChallenge(Context context, int courseId) {
        if (context == null || !AppUtils.hasChallengeAlphabet(context)) {
            return;
        }

        Calendar today = AppUtils.getLocalCalendar();
        Calendar downloaded = AppUtils.getLocalCalendar();

        today.setTimeInMillis(AppUtils.getCurrentDayStart());

        long downloadedTime = AppPreferences.getChallengeMonthTime(context, courseId);
        downloaded.setTimeInMillis(downloadedTime);

        Logger.getInstance().d("Challenge-> downloadChallengeWords: " + downloadedTime);

        if (holder != null && holder.listener != null) {
            holder.listener.onStart();
        }

        // A download is needed when no month was ever stored, the stored month number differs from
        // today's, or no word id resolves for today. getChallengeWordId runs only when the first
        // two checks pass, and it may write the word cache as a side effect.
        boolean needsDownload = downloadedTime == 0
                || downloaded.get(Calendar.MONTH) != today.get(Calendar.MONTH)
                || getChallengeWordId(context) == 0;

        // When the words are current, only the stats are synced, and with notify true onDone
        // closes the refresh. Otherwise the stats run without onDone, and the listener hears back
        // from the word download instead.
        if (!needsDownload) {
            downloadChallengeStats(context, courseId, true);
        } else {
            downloadChallengeStats(context, courseId, false);
            downloadWords(context, courseId, 0);
        }
    }

    // States set on a LetterCell by letterState; 0 marks an empty cell.
    private static final int MODE_CORRECT = 1;
    private static final int MODE_PRESENT = 2;
    private static final int MODE_ABSENT = 3;

    // Fills the board rows with the saved guesses and their letter states when the progress row's
    // last word is wordId; otherwise the rows come back untouched. The returned list is a new
    // ArrayList but holds the same WordRow objects, so the caller's rows are filled in too.
    public ArrayList markLetters(Context context, int wordId, ArrayList rows) {
        ArrayList result = new ArrayList(rows);
        if (context == null) return result;

        ChallengeDatabase db = ChallengeDatabase.getInstance(context);
        String user = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        int courseId = AppUtils.getOrCreateStoredValue(context);

        Cursor cursor = db.rawQuery("Select lastWordID, lastDay from progress where userID = "
                + DatabaseUtils.sqlEscapeString(user) + " and courseID = " + courseId);

        int lastWordId = 0;
        int lastDay = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                lastWordId = cursor.getInt(0);
                lastDay = cursor.getInt(1);
            }
            cursor.close();
        }

        AppUtils.getTodayDayNumber();
        boolean sameWordAsProgress = lastWordId == wordId;

        // Saved tries only belong on the board when they were made for this word.
        if (sameWordAsProgress) {
            String word = AppUtils.getWordTranslationText(context, courseId, wordId);
            List currentTries = getLastTries(context);

            // Tries saved on an earlier day that already found the word are reset
            if (lastDay != AppUtils.getTodayDayNumber() && !currentTries.isEmpty()) {
                // A finished game from an earlier day, detected by the answer appearing among the
                // tries, is cleared by saving the word with no tries, and the local list is
                // emptied so nothing is drawn. Matching uses the lowercase answer, so tries must
                // be stored in lowercase to be found.
                if (word != null && currentTries.contains(word.toLowerCase())) {
                    saveLastWord(context, wordId, null);
                    currentTries.clear();
                }
            }

            if (word != null && !currentTries.isEmpty()) {
                // Row i receives try i; rows beyond the number of tries keep their contents, and
                // letters past the row's cell count are dropped.
                for (int i = 0; i < result.size(); i++) {
                    if (i < currentTries.size()) {
                        for (int j = 0; j < ((WordRow) result.get(i)).getCells().size(); j++) {
                            if (j < ((String) currentTries.get(i)).length()) {
                                ((WordRow) result.get(i)).getCells().get(j)
                                        .setLetter(String.valueOf(((String) currentTries.get(i)).charAt(j)));
                            }
                        }
                        // States are set in a second pass because letterState reads the whole row,
                        // which must already hold every letter of this try.
                        for (int j = 0; j < ((WordRow) result.get(i)).getCells().size(); j++) {
                            ((WordRow) result.get(i)).getCells().get(j)
                                    .setState(letterState(word.toLowerCase(), (WordRow) result.get(i), j));
                        }
                    }
                }
            }
        }

        Logger.getInstance().d("Challenge-> convertTriesToList: " + result.isEmpty());

        return result;
    }

    // Share of the six guesses used on today's word, e.g. 3 saved tries give 0.5; it is 0 when the
    // last saved word is not the current word or either is unknown.
    public float getProgressFraction(Context context) {
        String currentWord = getCurrentWord(context);
        String lastWord = getLastWord(context);

        if (currentWord != null && lastWord != null && currentWord.equalsIgnoreCase(lastWord)) {
            return getLastTries(context).size() / 6f;
        }
        return 0f;
    }

    // Scores one cell of a guess against the answer. It returns 0 for an empty cell and
    // MODE_CORRECT for the right letter in place. It returns MODE_PRESENT when the letter appears
    // elsewhere and not all its copies are used up, and MODE_ABSENT otherwise. The answer must be
    // lowercase, as the counting loops compare it directly, and positions line up only when every
    // cell holds one character.
    public int letterState(String word, WordRow currentWord, int index) {
        boolean empty = currentWord.getCells().get(index).getLetter().isEmpty();

        if (empty) return 0;

        StringBuilder currentEnteredWord = new StringBuilder();
        for (int i = 0; i < currentWord.getCells().size(); i++) {
            currentEnteredWord.append(currentWord.getCells().get(i).getLetter().toLowerCase());
        }
        char ch = currentEnteredWord.charAt(index);

        if (word.toLowerCase().charAt(index) == ch) {
            return MODE_CORRECT;
        }

        // Occurrences of the letter not already matched in place or marked earlier in the row
        int matches = 0;
        // Example, answer "apple" and guess "papal": at index 1 the letter 'a' occurs once in the
        // answer, is never matched in place and is not used earlier, so matches is 1 and the cell
        // is present. At index 3 the count also starts at 1, but the misplaced 'a' at index 1
        // takes it to 0, so that cell is absent.
        for (int i = 0; i < word.length(); i++) {
            if (word.charAt(i) == ch) {
                matches++;
            }
        }

        // Copies matched in place elsewhere are reserved for those cells and cannot also count as
        // present here; for "apple" against "papal", the 'p' at index 2 uses one of the two p's.
        for (int i = 0; i < word.length(); i++) {
            if (word.charAt(i) == ch && word.charAt(i) == currentEnteredWord.charAt(i)) {
                matches--;
            }
        }

        // Earlier misplaced copies in the guess consume the remaining occurrences first, so
        // duplicate letters are marked from left to right.
        for (int i = 0; i < index; i++) {
            if (currentEnteredWord.charAt(i) == ch && word.charAt(i) != currentEnteredWord.charAt(i)) {
                matches--;
            }
        }

        return matches > 0 ? MODE_PRESENT : MODE_ABSENT;
    }

    // Builds six blank rows with one empty cell of state 0 per letter of word, e.g. a five-letter
    // word gives six rows of five cells.
    public ArrayList createEmptyRows(String word) {
        ArrayList rows = new ArrayList();
        for (int i = 0; i < MAX_TRIES; i++) {
            ArrayList cells = new ArrayList();
            for (int j = 0; j < word.length(); j++) {
                cells.add(new LetterCell("", 0));
            }
            rows.add(new WordRow("", cells));
        }
        return rows;
    }

    // Fetches the word list for the month that lies retry months after the current one and hands
    // it to storeWords. When offline, marked by network type 0, it only reports the unavailable
    // message.
    public final void downloadWords(Context context, int course, int retry) {
        if (AppUtils.getNetworkType(context) == 0) {
            if (holder != null && holder.listener != null) {
                holder.listener.onMessage(context.getResources().getString(StringIds.challengeUnavailable));
            }
            return;
        }

        Calendar calendar = AppUtils.getLocalCalendar();
        calendar.setTimeInMillis(AppUtils.getCurrentDayStart());
        // retry 0 is the current month; each failed lookup in storeWords comes back here with one
        // more month.
        calendar.add(Calendar.MONTH, retry);

        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar months run from 0, so one is added; the path segment is unpadded, e.g. March
        // gives "3".
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);

        FirebaseDatabase database = FirebaseDatabase.getInstance("https://daily-words.example");
        // Reads the node v1/words/{course}/{year}/{month} once; its children are keyed by day of
        // month.
        database.getReference("v1")
                .child("words")
                .child(String.valueOf(course))
                .child(year)
                .child(month)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read passes the error details to onMessage, and nothing is
                        // stored.
                        if (holder != null && holder.listener != null) {
                            holder.listener.onMessage(databaseError.getDetails());
                        }
                        databaseError.getMessage();
                        databaseError.getDetails();
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.getValue() != null) {
                            snapshot.toString();

                            ArrayList monthWords = new ArrayList();
                            // Fixed to the fetched year and month so each child key can be turned
                            // into an absolute day number.
                            Calendar currentCalendar = AppUtils.getLocalCalendar();
                            currentCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                            currentCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));

                            long currentDay = AppUtils.getTodayDayNumber();

                            for (DataSnapshot child : snapshot.getChildren()) {
                                // Children missing either id are skipped; the key is read as the
                                // day of the month.
                                if (child.getKey() != null && child.child("challenge_id").getValue() != null
                                        && child.child("word_id").getValue() != null) {

                                    int day = Integer.parseInt(String.valueOf(child.getKey()));
                                    currentCalendar.set(Calendar.DAY_OF_MONTH, day);

                                    int[] wordArr = new int[3];
                                    // This value is stored in the day column and compared with
                                    // getTodayDayNumber below and in getChallengeWordId.
                                    wordArr[0] = AppUtils.daysSinceEpoch(currentCalendar.getTimeInMillis());
                                    wordArr[1] = Integer.parseInt(String.valueOf(child.child("challenge_id").getValue()));
                                    wordArr[2] = Integer.parseInt(String.valueOf(child.child("word_id").getValue()));
                                    monthWords.add(wordArr);

                                    // For today's entry the translated word is cached in
                                    // lowercase, so getWordById can answer before the rows are
                                    // written.
                                    if (wordArr[0] == currentDay) {
                                        String word = AppUtils.getWordTranslationText(context, course, wordArr[2]);
                                        if (word != null) {
                                            AppPreferences.setChallengeWord(context, wordArr[2], word.toLowerCase());
                                        }
                                    }
                                }
                            }

                            // The fetched month's time goes along so storeWords can record it once
                            // the rows are in place.
                            storeWords(context, course, monthWords, retry, calendar.getTimeInMillis());
                        } else {
                            // An empty node for that month reports the load error and does not try
                            // another month.
                            if (holder != null && holder.listener != null) {
                                holder.listener.onMessage(context.getResources().getString(StringIds.challengeLoadError));
                            }
                        }
                    }
                });
    }

    public String getCurrentWord(Context applicationContext) {
        return getWordById(applicationContext, getChallengeWordId(applicationContext));
    }

    // Returns the cached challenge word whenever one is stored, whatever wordId is given. Only
    // without a cache does it translate wordId, resolving today's id first when wordId is 0, then
    // caching the result and returning it lowercased.
    public String getWordById(Context context, int wordId) {
        String word = AppPreferences.getChallengeWord(context);
        if (word == null) {
            if (wordId == 0) {
                wordId = getChallengeWordId(context);
            }
            int courseId = AppUtils.getOrCreateStoredValue(context);
            word = AppUtils.getWordTranslationText(context, courseId, wordId);
            if (word != null) {
                AppPreferences.setChallengeWord(context, wordId, word);
                word = word.toLowerCase();
            }
        }
        return word;
    }

    // Resolves today's word id in three steps: the id saved in preferences if its word is valid,
    // else the words row for today's day number, else the first later day whose word is valid. If
    // no later day qualifies, the result is the id the today lookup left: the row's id, or the
    // saved id when no row exists. The chosen word is cached in lowercase.
    public int getChallengeWordId(Context context) {
        if (context == null) return 0;

        long currentDay = AppUtils.getTodayDayNumber();
        int challengeId = AppUtils.getOrCreateStoredValue(context);

        int wordId = AppPreferences.getChallengeWorkId(context);
        String savedWord = AppUtils.getWordTranslationText(context, challengeId, wordId);

        Logger.getInstance().d("Challenge-> getChallengeWordID: " + wordId + " " + savedWord + " " + currentDay);

        // isValidWord needs exactly five letters from the course alphabet, so a missing
        // translation also triggers the lookup; a non-zero saved id with a valid word skips the
        // words table entirely.
        if (wordId == 0 || !isValidWord(context, challengeId, savedWord)) {
            ChallengeDatabase db = ChallengeDatabase.getInstance(context);
            Cursor cursor = db.rawQuery("Select wordID from words where courseID = " + challengeId
                    + " and day = " + currentDay);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    wordId = cursor.getInt(0);
                }
                cursor.close();
            }

            savedWord = AppUtils.getWordTranslationText(context, challengeId, wordId);
            isValidWord(context, challengeId, savedWord);

            if (!isValidWord(context, challengeId, savedWord)) {
                // Fall back to the first usable word of a later day
                ArrayList wordIds = new ArrayList();
                // Later days are read in day order, so the nearest usable one wins.
                cursor = db.rawQuery("Select wordID from words where courseID = " + challengeId
                        + " and day > " + currentDay + " order by day ASC");

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            wordIds.add(cursor.getInt(0));
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                for (Object idObj : wordIds) {
                    int futureId = (int) idObj;
                    String futureWord = AppUtils.getWordTranslationText(context, challengeId, futureId);

                    if (isValidWord(context, challengeId, futureWord)) {
                        // The fallback word is cached and its id returned at once, skipping the
                        // caching below.
                        AppPreferences.setChallengeWord(context, futureId, futureWord.toLowerCase());
                        return futureId;
                    }
                }
            }
        }

        int result = wordId;
        if (result != 0 && savedWord != null) {
            AppPreferences.setChallengeWord(context, result, savedWord.toLowerCase());
        }
        return result;
    }

    // True only for a non-null word of exactly five characters, each found in the course's
    // challenge alphabet after lowercasing; e.g. "Crane" passes when the alphabet holds c, r, a, n
    // and e, while "cranes" fails on length.
    public final boolean isValidWord(Context context, int challengeId, String word) {
        if (word == null || word.length() != 5) return false;

        String alphabet = AppUtils.getChallengeAlphabet(context, challengeId);
        for (int i = 0; i < word.length(); i++) {
            if (!alphabet.contains(String.valueOf(word.toLowerCase().charAt(i)))) {
                return false;
            }
        }
        return true;
    }

    // Records a finished game. played goes up by one, guessed goes up too when attemptCount is
    // above 0, and try{attemptCount} is incremented for a win in 1 to 6 guesses. An attemptCount
    // of 0 counts as a played game that was not guessed. The row is written with sync 0 and then
    // offered to uploadProgress.
    public void saveProgress(Context context, int wordId, int attemptCount, List tries) {
        ChallengeDatabase db = ChallengeDatabase.getInstance(context);
        String user = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        int courseId = AppUtils.getOrCreateStoredValue(context);
        int currentDay = AppUtils.getTodayDayNumber();

        boolean hasData = false;
        int historyCount = 0;
        int successCount = 0;
        int inRowCount = 0;

        int[] triesCount = new int[MAX_TRIES];
        // The guesses are saved as lastTries together with the word id and today's day number,
        // which getRemainingMillis later reads to block a second game today.
        String triesString = joinTries(tries);

        Cursor cursor = db.rawQuery("Select * from progress where userID = " + DatabaseUtils.sqlEscapeString(user)
                + " and courseID = " + courseId);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                hasData = true;
                cursor.moveToFirst();

                historyCount = cursor.getInt(cursor.getColumnIndex("played")) + 1;
                successCount = cursor.getInt(cursor.getColumnIndex("guessed")) + (attemptCount > 0 ? 1 : 0);

                int lastDay = cursor.getInt(cursor.getColumnIndex("lastDay"));
                // The streak grows only when the last game was exactly one day before; e.g.
                // lastDay 19000 and today 19001 give inRow + 1, while lastDay 18998 or a second
                // game on 19001 resets it to 1.
                inRowCount = currentDay - lastDay == 1
                        ? cursor.getInt(cursor.getColumnIndex("inRow")) + 1
                        : 1;

                triesCount[0] = cursor.getInt(cursor.getColumnIndex("try1"));
                triesCount[1] = cursor.getInt(cursor.getColumnIndex("try2"));
                triesCount[2] = cursor.getInt(cursor.getColumnIndex("try3"));
                triesCount[3] = cursor.getInt(cursor.getColumnIndex("try4"));
                triesCount[4] = cursor.getInt(cursor.getColumnIndex("try5"));
                triesCount[5] = cursor.getInt(cursor.getColumnIndex("try6"));
            } else {
                // With no row yet this is the first game, so the counters start from one game.
                historyCount = 1;
                successCount = attemptCount > 0 ? 1 : 0;
                inRowCount = 1;
            }
            cursor.close();
        } else {
            historyCount = 1;
            successCount = attemptCount > 0 ? 1 : 0;
            inRowCount = 1;
        }

        // Out-of-range counts, 0 or above six, leave the histogram unchanged.
        if (attemptCount > 0 && attemptCount <= MAX_TRIES) {
            triesCount[attemptCount - 1]++;
        }

        try {
            ContentValues cv = new ContentValues();
            cv.put("userID", user);
            cv.put("courseID", courseId);
            cv.put("played", historyCount);
            cv.put("guessed", successCount);
            cv.put("inRow", inRowCount);
            cv.put("try1", triesCount[0]);
            cv.put("try2", triesCount[1]);
            cv.put("try3", triesCount[2]);
            cv.put("try4", triesCount[3]);
            cv.put("try5", triesCount[4]);
            cv.put("try6", triesCount[5]);
            cv.put("lastDay", currentDay);
            cv.put("lastWordID", wordId);
            cv.put("lastTries", triesString);
            // sync 0 marks the row as changed here; both upload methods only send rows with sync
            // 0.
            cv.put("sync", 0);

            // An existing row is updated in place, and an insert happens only when none was found.
            if (hasData) {
                db.updateRows("progress", cv, "userID =? and courseID =?",
                        new String[]{user, String.valueOf(courseId)});
            } else {
                db.insertRow("progress", null, cv);
            }
            uploadProgress(context, courseId);
        } catch (Exception e) {
        }
    }

    // Saves the guesses of an unfinished game for wordId without touching the counters, then
    // offers the row to uploadLastWord. Null tries store an empty string, which markLetters uses
    // to clear a finished game.
    public void saveLastWord(Context context, int wordId, List tries) {
        if (context == null) return;

        String triesString = joinTries(tries);
        ChallengeDatabase db = ChallengeDatabase.getInstance(context);
        String user = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        int courseId = AppUtils.getOrCreateStoredValue(context);

        ProgressRecord p = loadProgress(context, user, courseId);

        try {
            ContentValues cv = new ContentValues();
            cv.put("lastWordID", wordId);
            cv.put("lastTries", triesString);
            cv.put("sync", 0);

            // An existing row only has its word, tries and sync flag changed.
            if (p != null) {
                db.updateRows("progress", cv, "userID =? and courseID =?",
                        new String[]{user, String.valueOf(courseId)});
            } else {
                // A first row starts with zero counters and lastDay 0 beside the saved word and
                // tries.
                cv.put("userID", user);
                cv.put("courseID", courseId);
                cv.put("played", 0);
                cv.put("guessed", 0);
                cv.put("inRow", 0);
                cv.put("try1", 0);
                cv.put("try2", 0);
                cv.put("try3", 0);
                cv.put("try4", 0);
                cv.put("try5", 0);
                cv.put("try6", 0);
                cv.put("lastDay", 0);
                db.insertRow("progress", null, cv);
            }
        } catch (Exception e) {
        }

        uploadLastWord(context, courseId);
    }

    // The game is playable when the course has a challenge alphabet, no game is recorded for
    // today, and the dialog flag for 1 is set in preferences; the checks stop at the first false
    // one.
    public boolean canPlayChallenge(Context context) {
        return AppUtils.hasChallengeAlphabet(context)
                && getRemainingMillis(context) == 0
                && AppPreferences.isChallengeDialogShown(context, 1);
    }

    // Splits the lastTries string at commas, e.g. "crane,slate" gives ["crane", "slate"]; null or
    // empty input gives an empty list. StringTokenizer drops empty tokens, so "crane,,slate" also
    // yields two entries.
    public final List parseTries(String key) {
        List result = new ArrayList();
        if (key != null && !key.isEmpty()) {
            StringTokenizer token = new StringTokenizer(key, TRY_SEPARATOR);
            do {
                result.add(token.nextToken());
            } while (token.hasMoreTokens());
        }

        Logger.getInstance().d("Challenge-> convertTriesToList: " + result.isEmpty());
        return result;
    }

    // Inverse of parseTries: ["crane", "slate"] gives "crane,slate", and null or an empty list
    // gives an empty string. Entries must be Strings, as each is cast.
    public final String joinTries(List tries) {
        if (tries == null) return EMPTY_TRIES;

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < tries.size(); i++) {
            result.append((String) tries.get(i));
            if (i < tries.size() - 1) {
                result.append(TRY_SEPARATOR);
            }
        }

        Logger.getInstance().d("Challenge-> convertTriesToString: " + result);
        return result.toString();
    }

    // Returns the saved guesses for the current user and course, or an empty list without a
    // context or row; the list is new on each call, so callers may change it.
    public List getLastTries(Context context) {
        List tries = new ArrayList();
        if (context != null) {
            ChallengeDatabase db = ChallengeDatabase.getInstance(context);
            String user = AppPreferences.getCurrentUserDb(context).replace(".db", "");
            int courseId = AppUtils.getOrCreateStoredValue(context);

            Cursor cursor = db.rawQuery("Select lastTries from progress where userID = "
                    + DatabaseUtils.sqlEscapeString(user) + " and courseID = " + courseId);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    tries = parseTries(cursor.getString(0));
                }
                cursor.close();
            }
        }

        Logger.getInstance().d("Challenge-> getLastTries: isEmpty: " + tries.isEmpty());
        return tries;
    }

    // Returns the number of guesses used, or the count itself when fewer than six were made. With
    // all six used it returns 6 only when the sixth guess equals the last word, ignoring case, and
    // 0 for a loss; e.g. tries ending in "crane" with last word "crane" give 6.
    public int getAttemptCount(Context context) {
        List currentTries = getLastTries(context);
        if (currentTries.size() == MAX_TRIES) {
            String lastWord = getLastWord(context);
            if (((String) currentTries.get(MAX_TRIES - 1)).equalsIgnoreCase(lastWord)) {
                return MAX_TRIES;
            }
            return 0;
        }
        return currentTries.size();
    }

    // Lowercase text of the progress row's lastWordID, or null when there is no context, no row,
    // an id of 0 or no translation.
    public final String getLastWord(Context context) {
        if (context == null) return null;

        ChallengeDatabase db = ChallengeDatabase.getInstance(context);
        String user = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        int courseId = AppUtils.getOrCreateStoredValue(context);

        Cursor cursor = db.rawQuery("Select lastWordID from progress where userID = "
                + DatabaseUtils.sqlEscapeString(user) + " and courseID = " + courseId);

        int wordId = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                wordId = cursor.getInt(0);
            }
            cursor.close();
        }

        if (wordId == 0) return null;

        String word = AppUtils.getWordTranslationText(context, courseId, wordId);
        return word != null ? word.toLowerCase() : null;
    }

    private static final String PROGRESS_RECORD_NAME = "progress";

    // Reads the whole progress row for user and course into a ProgressRecord, or returns null when
    // none exists; the lastTries column is passed as its stored string.
    public final ProgressRecord loadProgress(Context context, String user, int course) {
        ProgressRecord result = null;
        ChallengeDatabase db = ChallengeDatabase.getInstance(context);

        Cursor cursor = db.rawQuery("Select * from "
            + PROGRESS_RECORD_NAME + " where userID = "
            + DatabaseUtils.sqlEscapeString(user) + " and courseID = " + course);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                result = new ProgressRecord(user, course,
                        cursor.getInt(cursor.getColumnIndex("played")),
                        cursor.getInt(cursor.getColumnIndex("guessed")),
                        cursor.getInt(cursor.getColumnIndex("inRow")),
                        cursor.getInt(cursor.getColumnIndex("lastDay")),
                        cursor.getInt(cursor.getColumnIndex("lastWordID")),
                        cursor.getString(cursor.getColumnIndex("lastTries")),
                        cursor.getInt(cursor.getColumnIndex("try1")),
                        cursor.getInt(cursor.getColumnIndex("try2")),
                        cursor.getInt(cursor.getColumnIndex("try3")),
                        cursor.getInt(cursor.getColumnIndex("try4")),
                        cursor.getInt(cursor.getColumnIndex("try5")),
                        cursor.getInt(cursor.getColumnIndex("try6")),
                        cursor.getInt(cursor.getColumnIndex("sync")));
            }
            cursor.close();
        }
        return result;
    }

    // Called by uploadProgress once its write succeeds; sync 1 makes both upload methods skip the
    // row until saveProgress or saveLastWord writes 0 again.
    public final void markUnsynced(Context context, int course) {
        if (context == null) return;

        String user = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        ChallengeDatabase db = ChallengeDatabase.getInstance(context);

        ContentValues cv = new ContentValues();
        cv.put("sync", 1);
        db.updateRows("progress", cv, "userID =? and courseID =?",
                new String[]{user, String.valueOf(course)});
    }

    // Pulls the user's remote daily records for the course and merges them into the local progress
    // row. With notify set, onDone is also called when the work is skipped for a null context, a
    // zero display metric, a failed activity check or no signed-in user.
    public void downloadChallengeStats(Context context, int courseId, boolean notify) {
        // Being offline (network type 0), a null context or a failed activity check skips the
        // work; only with notify does the listener hear onDone.
        if (context == null || AppUtils.getNetworkType(context) == 0 || !AppUtils.checkActivityState(context)) {
            if (notify) {
                if (holder != null && holder.listener != null) {
                    holder.listener.onDone();
                }
            }
            return;
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            if (notify && holder != null && holder.listener != null) {
                holder.listener.onDone();
            }
            return;
        }

        // Remote documents are keyed by the Firebase user id from AppUtils, while the local row
        // uses the database name without ".db".
        String userId = AppUtils.getUserId(context, user);
        final String localUser = AppPreferences.getCurrentUserDb(context).replace(".db", "");

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // Only documents for this course changed after the stored last-change time are fetched, so
        // each download merges just what is new since the previous sync.
        firestore.collection(rootCollection)
                .document(versionCollection)
                .collection(userCollection)
                .document(userId)
                .collection(dailyCollection)
                .whereGreaterThan(lastChangeField, new Timestamp(new Date(AppPreferences.getChallengeLastChanges(context, courseId))))
                .whereEqualTo(courseIdField, courseId)
                .get()
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.getMessage();

                        // A failed query still ends the refresh when notify is set.
                        if (notify && holder != null && holder.listener != null) {
                            holder.listener.onDone();
                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        Objects.toString(queryDocumentSnapshots.getDocuments());

                        AppPreferences.getChallengeLastChanges(context, courseId);
                        Timestamp lastChange = null;

                        for (int i = 0; i < queryDocumentSnapshots.getDocuments().size(); i++) {
                            DocumentSnapshot doc = queryDocumentSnapshots.getDocuments().get(i);

                            if (doc == null || doc.getData() == null) {
                                continue;
                            }

                            Map<String, Object> docMap = doc.getData();

                            if (docMap.get(courseIdField) == null) {
                                continue;
                            }

                            // Documents for another course are skipped, even though the query
                            // already filtered on course_id.
                            int course = Integer.parseInt(String.valueOf(docMap.get(courseIdField)));
                            if (course != courseId) {
                                continue;
                            }

                            try {
                                int played = 0;
                                int guessed = 0;
                                int row = 0;

                                // Values are read through String.valueOf and parseInt, so numbers
                                // stored as strings or longs both work; missing fields count as 0.
                                if (docMap.get(playedField) != null) {
                                    played = Integer.parseInt(String.valueOf(docMap.get(playedField)));
                                }
                                if (docMap.get(guessedField) != null) {
                                    guessed = Integer.parseInt(String.valueOf(docMap.get(guessedField)));
                                }
                                if (docMap.get(rowField) != null) {
                                    row = Integer.parseInt(String.valueOf(docMap.get(rowField)));
                                }

                                int lastDay = 0;
                                int wordId = 0;
                                if (docMap.get(lastDayField) != null) {
                                    lastDay = Integer.parseInt(String.valueOf(docMap.get(lastDayField)));
                                }
                                if (docMap.get(lastWordField) != null) {
                                    wordId = Integer.parseInt(String.valueOf(docMap.get(lastWordField)));
                                }

                                lastChange = (Timestamp) doc.get(lastChangeField);

                                List stats;
                                if (doc.get(statsField) != null) {
                                    stats = (List) doc.get(statsField);
                                } else {
                                    stats = new ArrayList();
                                }

                                List lastTries;
                                if (doc.get(lastTriesField) != null) {
                                    lastTries = (List) doc.get(lastTriesField);
                                } else {
                                    lastTries = new ArrayList();
                                }

                                // An absent or empty stats list becomes six zeros, so the merge
                                // below can read every index.
                                if (stats == null || stats.isEmpty()) {
                                    stats = new ArrayList();
                                    for (int a = 0; a < MAX_TRIES; a++) {
                                        stats.add((long) 0);
                                    }
                                }

                                if (lastTries == null) {
                                    lastTries = new ArrayList();
                                }

                                ProgressRecord pr = loadProgress(context, localUser, courseId);
                                stats.size();
                                int sync;

                                // Merge the remote record with the local one, keeping the higher counters
                                if (pr != null) {
                                    // For the same word the local tries win unless the remote list
                                    // is longer, and the later day is kept; for different words
                                    // the remote word, tries and day are kept.
                                    if (wordId == pr.getLastWordId()) {
                                        if (lastTries.size() <= pr.getLastTries().size()) {
                                            wordId = pr.getLastWordId();
                                        }
                                        if (lastTries.size() <= pr.getLastTries().size()) {
                                            lastTries = pr.getLastTries();
                                        }
                                        lastDay = Math.max(lastDay, pr.getLastDay());
                                    }

                                    // Counters take the larger of the remote and local values,
                                    // e.g. remote played 10 and local 12 keep 12; inRow is not
                                    // merged and is taken from the remote document.
                                    played = Math.max(played, pr.getPlayed());
                                    guessed = Math.max(guessed, pr.getGuessed());
                                    // Firestore returns whole numbers as Long, which these (long)
                                    // casts and the (Long) casts below depend on.
                                    stats.set(0, Math.max((long) stats.get(0), pr.getTry1()));
                                    stats.set(1, Math.max((long) stats.get(1), pr.getTry2()));
                                    stats.set(2, Math.max((long) stats.get(2), pr.getTry3()));
                                    stats.set(3, Math.max((long) stats.get(3), pr.getTry4()));
                                    stats.set(4, Math.max((long) stats.get(4), pr.getTry5()));
                                    stats.set(5, Math.max((long) stats.get(5), pr.getTry6()));
                                    // The local sync flag is kept, so a pending local change is
                                    // still uploaded later; a row created from remote data gets 1
                                    // and is not sent back.
                                    sync = pr.getSync();
                                } else {
                                    sync = 1;
                                }

                                joinTries(lastTries);

                                ContentValues cv = new ContentValues();
                                cv.put("userID", localUser);
                                cv.put("courseID", courseId);
                                cv.put("played", played);
                                cv.put("guessed", guessed);
                                cv.put("inRow", row);
                                cv.put("try1", (Long) stats.get(0));
                                cv.put("try2", (Long) stats.get(1));
                                cv.put("try3", (Long) stats.get(2));
                                cv.put("try4", (Long) stats.get(3));
                                cv.put("try5", (Long) stats.get(4));
                                cv.put("try6", (Long) stats.get(5));
                                cv.put("lastDay", lastDay);
                                cv.put("lastWordID", wordId);
                                cv.put("lastTries", joinTries(lastTries));
                                cv.put("sync", sync);

                                ChallengeDatabase db = ChallengeDatabase.getInstance(context);
                                if (pr != null) {
                                    db.updateRows("progress", cv, "userID =? and courseID =?",
                                            new String[]{localUser, String.valueOf(courseId)});
                                } else {
                                    db.insertRow("progress", null, cv);
                                }

                                // Advancing the stored time means the next query skips this
                                // document.
                                if (lastChange != null) {
                                    AppPreferences.setChallengeLastChanges(context, courseId, lastChange.toDate().getTime());
                                }
                            } catch (Exception e) {
                                // A bad document is logged and the loop moves on to the next.
                                Logger.getInstance().d("Challenge-> downloadChallengeStats Exception: " + e.getMessage());
                                e.toString();
                            }
                        }

                        // onDone fires once, after all documents are merged.
                        if (notify && holder != null && holder.listener != null) {
                            holder.listener.onDone();
                        }
                    }
                });
    }

    // Sends the whole progress row to the course's Firestore document when online, signed in, past
    // the activity check and while the row has sync 0. After the write it sets sync 1 and reads
    // the document back to store the server-set last_change time. It then runs a stats download
    // without notify.
    public final void uploadProgress(Context context, int courseId) {
        if (context == null || AppUtils.getNetworkType(context) == 0) return;

        if (!AppUtils.checkActivityState(context)) return;

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;

        final String userId = AppUtils.getUserId(context, user);
        final ProgressRecord p = loadProgress(context, AppPreferences.getCurrentUserDb(context).replace(".db", ""), courseId);

        if (p == null || p.getSync() != 0) {
            return;
        }

        final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        Map<String, Object> writeModel = new HashMap<>();
        writeModel.put(courseIdField, courseId);
        // The server assigns this time, so its value is only known after reading the document
        // back.
        writeModel.put(lastChangeField, FieldValue.serverTimestamp());
        writeModel.put(lastDayField, p.getLastDay());
        writeModel.put(lastWordField, p.getLastWordId());
        writeModel.put(playedField, p.getPlayed());
        writeModel.put(guessedField, p.getGuessed());
        writeModel.put(rowField, p.getInRow());
        writeModel.put(statsField, p.getStats());
        writeModel.put(lastTriesField, p.getLastTries());

        // The write merges into the existing document rather than replacing it, so remote fields
        // absent from the map stay as they were.
        firestore.collection(rootCollection)
                .document(versionCollection)
                .collection(userCollection)
                .document(userId)
                .collection(dailyCollection)
                .document(String.valueOf(courseId))
                .set(writeModel, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        firestore.collection(rootCollection)
                                .document(versionCollection)
                                .collection(userCollection)
                                .document(userId)
                                .collection(dailyCollection)
                                .document(String.valueOf(courseId))
                                .get()
                                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                                    @Override
                                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                                        if (documentSnapshot != null && documentSnapshot.get(lastChangeField) != null) {
                                            Timestamp lastTime = (Timestamp) documentSnapshot.get(lastChangeField);
                                            if (lastTime != null) {
                                                // Storing the server's own time makes the next
                                                // whereGreaterThan query skip this upload instead of
                                                // merging it back.
                                                AppPreferences.setChallengeLastChanges(context, courseId, lastTime.toDate().getTime());
                                            }
                                        }
                                        // Pulls any other changes newer than that time into the
                                        // local row.
                                        downloadChallengeStats(context, courseId, false);
                                    }
                                });

                        // Runs as soon as the write succeeds, without waiting for the read-back
                        // above.
                        markUnsynced(context, courseId);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
						e.getMessage();
                    }
                });
    }

    // Sends only the course id, last word, last tries and a server timestamp, merged so the remote
    // counters stay as they are. It has the same guards as uploadProgress but neither sets sync 1
    // nor reads the time back, so the row stays at sync 0 for the next uploadProgress.
    public final void uploadLastWord(Context context, int courseId) {
        if (context == null || AppUtils.getNetworkType(context) == 0) return;

        if (!AppUtils.checkActivityState(context)) return;

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;

        final String userId = AppUtils.getUserId(context, user);
        final ProgressRecord p = loadProgress(context, AppPreferences.getCurrentUserDb(context).replace(".db", ""), courseId);

        if (p == null || p.getSync() != 0) {
            return;
        }

        final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        Map<String, Object> writeModel = new HashMap<>();
        writeModel.put(courseIdField, courseId);
        writeModel.put(lastWordField, p.getLastWordId());
        writeModel.put(lastTriesField, p.getLastTries());
        writeModel.put(lastChangeField, FieldValue.serverTimestamp());

        firestore.collection(rootCollection)
                .document(versionCollection)
                .collection(userCollection)
                .document(userId)
                .collection(dailyCollection)
                .document(String.valueOf(courseId))
                .set(writeModel, SetOptions.merge());
    }

}
