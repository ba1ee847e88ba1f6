/*
 * Loads word and phrase entries from the language databases and arranges them into rounds of
 * games, each round a GameGroup holding one or more entries and a game id. The type given at
 * construction picks the branch doInBackground takes on the background thread: every entry of a
 * level, topic and subtopic, entries by id, or a mixed list of matched word and phrase cards.
 * onPostExecute passes that list to the listener kept in CallbackHolder. The build methods run on
 * the caller's thread: they get games from AppUtils or the database, group entries per game and
 * shuffle the result. Database methods attach the native and learning language databases by name
 * before querying, and most of them read the per-course UserSettings for the adult filter.
 */
package app.billing;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import app.media.RemoteConfigReader;
import app.res2.StringIds;
import app.storage.Database;
import app.storage.PhrasesDatabase;
import app.storage.UserDataDatabase;
import app.storage.WordsDatabase;

import app.config.FavoriteLimitsConfig;
import app.model.GameEntry;
import models.UserSettings;

import app.tasks.LoadTaskParams;

import app.model.GameGroup;
import app.model.PhraseEntry;
import app.model.WordEntry;

public class QuestionLoader extends AsyncTask<LoadTaskParams, Integer, ArrayList> {

    /**
     * Held weakly, so get() returns null once the context has been collected; every database and
     * preference call below passes contextRef.get() straight through.
     */
    public final WeakReference<Context> contextRef;

    /**
     * Picks the doInBackground branch (8, 9 or 10). loadWithFilter treats 8 as "query by level and
     * topic", and buildPresentationsForType treats 10 as "load mixed word and phrase games".
     */
    public final int type;

    public final int learnLanguageId;
    public final int nativeLanguageId;
    /**
     * Put as text into the LevelID in (...) clause of the group queries; only the eight-argument
     * constructor sets it, together with topicId and subtopicId.
     */
    public final String levelIds;
    public final int topicId;
    public final int subtopicId;

    /**
     * Per-course settings. buildPresentations and buildPresentationsForType overwrite it, and
     * loadGames calls in buildGameRound and loadSessionGames read it as it stands at that moment.
     */
    public UserSettings settings;

    /**
     * Created on first use by getCallbackHolder; deliverResult reads it directly and skips the
     * listener while it is null.
     */
    public CallbackHolder callbackHolder;

    /**
     * Builds rounds from the given game ids: each word gets a game through pickGame, which
     * shuffles the caller's games array in place. The result list is not reset between repeats, so
     * each repeat adds to, and reprocesses, the groups made by the earlier ones. Null or empty
     * words give an empty list.
     */
    public ArrayList<GameGroup> buildRounds(ArrayList<WordEntry> wordObjs, int type, int[] games)
    {
        RemoteConfigReader config = new RemoteConfigReader();

        // Only roundsCount from these limits is used here.
        FavoriteLimitsConfig limits = config.getFavoriteLimits(contextRef.get());

        ArrayList<GameGroup> list = new ArrayList<>();
        if(wordObjs != null && !wordObjs.isEmpty())
        {
            int count = 1;
            // Example: 30 words with four games repeat the pass roundsCount times; 60 words, or a
            // games array of length 1, run it once.
            if(wordObjs.size() <= 50 && games.length != 1) count = limits.roundsCount;
            for(int i=0; i<count; i++)// set count of rounds
            {
                for(WordEntry word: wordObjs) //for all words get games
                {
                    // A gameId of -1 leaves every game open. If no game in the array fits the
                    // word's type, pickGame returns an entry with game id -1, and that id goes
                    // into the group.
                    GameEntry game = pickGame(word.getType(), -1, games);
                    // Item type 1 means the game takes one word per round, so such a word always
                    // gets its own group.
                    int wordType = AppUtils.getItemType(word.getType(),game.getGameId());
                    if(wordType == 1)
                    {
                        ArrayList<WordEntry> temp = new ArrayList<>();
                        temp.add(word);
                        GameGroup group = new GameGroup(word.getType(), type, game.getGameId(), game.getCaption(), temp);
                        list.add(group);
                    }
                    else
                    {
                        boolean add = true;
                        // A word joins the first group of its own word type whose game has item
                        // type 3, even if pickGame chose another game for it; the group keeps its
                        // game. Groups with other item types are never joined.
                        for(GameGroup wordGroup: list)//check if group of words of given type was set
                        {
                            if(wordGroup.getType() == word.getType())
                            {
                                if(AppUtils.getItemType(wordGroup.getType(), wordGroup.getGameId()) == 3)
                                {
                                    ArrayList<WordEntry> temp = wordGroup.getItems();
                                    // A word already in the group by id is not added again, but it
                                    // still counts as placed, so no new group is made for it.
                                    if (!containsId(temp, word.getId()))
                                    {
                                        temp.add(word);
                                        wordGroup.setItems(temp);
                                    }
                                    add = false;
                                    break;
                                }
                            }
                        }
                        if(add)
                        {
                            ArrayList<WordEntry> temp = new ArrayList<>();
                            temp.add(word);
                            GameGroup group = new GameGroup(word.getType(), type, game.getGameId(), game.getCaption(), temp);
                            list.add(group);
                        }
                    }
                }
                //split groups of games 209 and 304 with fewer than 3 words, and groups of game 306, into single-word rounds
                for(int j = list.size()-1; j>=0; j--)
                {
                    // Runs backwards so removing index j leaves the lower indexes unchanged. The
                    // single-word groups made here are appended past j, so this pass never visits
                    // them. Example: a game-209 group with two words becomes two one-word groups,
                    // each with another game.
                    if((list.get(j).getGameId() == 209 || list.get(j).getGameId() == 304) && list.get(j).getItems().size() < 3)
                    {
                        ArrayList<WordEntry> temp = list.get(j).getItems();
                        for(WordEntry word: temp)
                        {
                            // The group's own game id is excluded, so a split word moves to a
                            // different game from the array, or to game id -1 if none fits.
                            GameEntry game = pickGame(word.getType(), list.get(j).getGameId(), games);
                            ArrayList<WordEntry> newTemp = new ArrayList<>();
                            newTemp.add(word);
                            GameGroup group = new GameGroup(list.get(j).getType(), type, game.getGameId(), game.getCaption(), newTemp);
                            list.add(group);
                        }
                        list.remove(list.get(j));
                    }
                    else if(list.get(j).getGameId() == 306)
                    {
                        ArrayList<WordEntry> temp = list.get(j).getItems();
                        for(WordEntry word: temp)
                        {
                            GameEntry game = pickGame(word.getType(), list.get(j).getGameId(), games);
                            ArrayList<WordEntry> newTemp = new ArrayList<>();
                            newTemp.add(word);
                            GameGroup group = new GameGroup(list.get(j).getType(), type, game.getGameId(), game.getCaption(), newTemp);
                            list.add(group);
                        }
                        list.remove(list.get(j));
                    }
                }
                // Shuffled once per repeat, so groups from earlier repeats are mixed in with new
                // ones.
                Collections.shuffle(list);
            }
        }
        return list;
    }

    /**
     * Makes one-word presentation rounds, spreading the words across the loaded games in turn. It
     * overwrites the settings field with the course settings before loading games.
     */
    public ArrayList<GameGroup> buildPresentations(int type, ArrayList<WordEntry> wordObjs, boolean check)
    {
        settings = AppPreferences.getLanguageSettingsForCourse(contextRef.get(), learnLanguageId);

        ArrayList<GameGroup> groupsList = new ArrayList<>();

        // The same id also goes to filterNotLearned and becomes the category of every group made
        // below.
        int gameId = 312;
        if(type == 2) gameId = 216;

        // The number of unlearned words is passed to loadGames together with the course settings.
        ArrayList<GameEntry> games = AppUtils.loadGames(
                contextRef.get(),
                AppUtils.getLanguageId(contextRef.get()),
                type,
                gameId,
                0,
                settings,
                countUnlearned(wordObjs)
        );

        if(wordObjs != null)
        {
            ArrayList<WordEntry> presentations = new ArrayList<>();
            // Without check every word is presented. With check only unlearned words are kept,
            // topped up to two, or all words are used when none is unlearned.
            if(!check)
            {
                presentations.addAll(wordObjs);
            }
            else
            {
                // The learning language for the progress lookup comes from
                // AppUtils.getOrCreateStoredValue, not from learnLanguageId.
                ArrayList<WordEntry> unlearnedOnly = new LearningProgressTask(contextRef.get(),AppUtils.getOrCreateStoredValue(contextRef.get())).filterNotLearned(type, gameId, wordObjs);

                unlearnedOnly.size();

                if (unlearnedOnly.isEmpty())
                {
                    presentations.addAll(wordObjs);
                }
                else
                {
                    // Example: five words with one unlearned: the other four are shuffled and one
                    // is added, so two words are presented.
                    if(unlearnedOnly.size() < 2)
                    {
                        ArrayList<WordEntry> otherWords = new ArrayList<>(wordObjs);

                        for(WordEntry audioObj: unlearnedOnly)
                        {
                            // ArrayList.remove(Object) drops the first element equal to each
                            // unlearned word.
                            otherWords.remove(audioObj);
                        }

                        if(!otherWords.isEmpty())
                        {
                            Collections.shuffle(otherWords);

                            int need = 2 - unlearnedOnly.size();
                            // Math.min keeps subList inside otherWords when fewer words are left
                            // than are needed.
                            unlearnedOnly.addAll(otherWords.subList(0, Math.min(otherWords.size(), need)));
                        }
                    }
                    presentations.addAll(unlearnedOnly);
                }

            }

            Collections.shuffle(presentations);
            Collections.shuffle(games);

            int ind = 0;
            int game = 0;
            // Round-robin: with five presentations and two games, indexes 0, 2 and 4 get the first
            // game and 1 and 3 the second. A learned word still uses up its game slot but gets no
            // group.
            while(ind<presentations.size())
            {
                for(game = 0; game<games.size() && ind<presentations.size(); game++, ind++)
                {
                    if(!presentations.get(ind).isLearned())
                    {
                        ArrayList<WordEntry> temp = new ArrayList<>();
                        temp.add(presentations.get(ind));
                        GameGroup group = new GameGroup(type, type == 2 ? 216: 312, games.get(game).getGameId(), games.get(game).getCaption(), temp);
                        groupsList.add(group);
                    }
                }
            }
        }

        // Reorders the groups by game after a fresh shuffle of the game list.
        return orderByGameType(groupsList, games);
    }

    /**
     * Leaves levelIds null and topic and subtopic at 0, so the group query paths in loadWithFilter
     * and queryPresentations get no level from this instance.
     */
    public QuestionLoader(Context context, int type, int lang, int translation, UserSettings settings)
    {
        this.contextRef = new WeakReference<>(context);
        this.type = type;
        this.learnLanguageId = lang;
        this.nativeLanguageId = translation;
        this.levelIds = null;
        this.topicId = 0;
        this.subtopicId = 0;

        this.settings = settings;
    }

    /**
     * The only constructor that sets levels, topic and subtopic, which type 8 needs for its group
     * query.
     */
    public QuestionLoader(Context context, int type, int lang, int translation, String levels, int topic, int subtopic, UserSettings settings)
    {
        this.contextRef = new WeakReference<>(context);
        this.type = type;
        this.learnLanguageId = lang;
        this.nativeLanguageId = translation;
        this.levelIds = levels;
        this.topicId = topic;
        this.subtopicId = subtopic;

        this.settings = settings;
    }

    /**
     * settings stays null here. buildPresentations and buildPresentationsForType set it, but
     * loadSessionGames reads the field as it is.
     */
    public QuestionLoader(Context context, int type, int lang, int translation)
    {
        this.contextRef = new WeakReference<>(context);
        this.type = type;
        this.learnLanguageId = lang;
        this.nativeLanguageId = translation;
        this.levelIds = null;
        this.topicId = 0;
        this.subtopicId = 0;
    }

    /**
     * Fixes the type at 2 and reads both languages from the stored values. learnLanguageId must be
     * set before the settings lookup, because that lookup is keyed by it.
     */
    public QuestionLoader(Context context)
    {
        this.contextRef = new WeakReference<>(context);
        this.type = 2;
        this.learnLanguageId = AppUtils.getOrCreateStoredValue(contextRef.get());
        this.nativeLanguageId = AppUtils.getLanguageId(contextRef.get());
        this.levelIds = null;
        this.topicId = 0;
        this.subtopicId = 0;

        this.settings = AppPreferences.getLanguageSettingsForCourse(contextRef.get(), learnLanguageId);
    }

    /**
     * Fixes the type at 2 with explicit languages, and loads that course's settings.
     */
    public QuestionLoader(Context context, int learnLanguageId, int nativeLanguageId)
    {
        this.contextRef = new WeakReference<>(context);
        this.type = 2;
        this.learnLanguageId = learnLanguageId;
        this.nativeLanguageId = nativeLanguageId;
        this.levelIds = null;
        this.topicId = 0;
        this.subtopicId = 0;

        this.settings = AppPreferences.getLanguageSettingsForCourse(contextRef.get(), learnLanguageId);
    }

    /**
     * Reads only params[0]. Type 8 loads everything for the configured level and topic, 9 loads
     * the ids in the params' items, and 10 loads mixed word and phrase cards. Any other type
     * returns null, which is still passed to the listener.
     */
    @Override
    public ArrayList<WordEntry> doInBackground(LoadTaskParams[] params) {

        switch (type) {
            case 8: {
                return loadAll(params[0].getType());
            }
            case 9: {
                return loadByIds(params[0].getType(), params[0].getItems());
            }
            case 10: {
                return collectMatchedCards(params[0].getItems());
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(ArrayList result) {
        deliverResult(result);
    }

    /**
     * Receives the loaded list on the main thread once the task finishes.
     */
    public interface ResultListener {
        void onResult(ArrayList<WordEntry> result);
    }

    /**
     * Holds the listener apart from the task, so it can be set or replaced any time before the
     * result arrives.
     */
    public static class CallbackHolder {
        public ResultListener listener;
    }

    /**
     * Creates the holder on first call and returns the same instance afterwards.
     */
    public final CallbackHolder getCallbackHolder() {
        if (callbackHolder != null) {
            return callbackHolder;
        }
        callbackHolder = new CallbackHolder();
        return callbackHolder;
    }

    public void setResultListener(ResultListener listener) {
        getCallbackHolder().listener = listener;
    }

    /**
     * Shuffles the caller's games list in place, then lists the groups game by game in that order.
     * Example: games [B, A] and groups [a1, b1, a2] give [b1, a1, a2]. Groups whose game id is not
     * in games are left out.
     */
    public final ArrayList<GameGroup> orderByGameType(ArrayList<GameGroup> groupsList, ArrayList<GameEntry> games)
    {
        Collections.shuffle(games);
        ArrayList<GameGroup> sortedGroup = new ArrayList<>();
        for(int game = 0; game<games.size(); game++)
        {
            for (int num = 0; num < groupsList.size(); num++)
            {
                if(games.get(game).getGameId() == groupsList.get(num).getGameId())
                    sortedGroup.add(groupsList.get(num));
            }
        }
        return sortedGroup;
    }

    /**
     * Same ordering as orderByGameType but without shuffling, so the order of games is kept, for
     * example the order from loadSessionGames.
     */
    public final ArrayList<GameGroup> collectInOrder(ArrayList<GameGroup> groupsList, ArrayList<GameEntry> games)
    {
        ArrayList<GameGroup> sortedGroup = new ArrayList<>();
        for(int game = 0; game<games.size(); game++)
        {
            for (int num = 0; num < groupsList.size(); num++)
            {
                if(games.get(game).getGameId() == groupsList.get(num).getGameId())
                {
                    sortedGroup.add(groupsList.get(num));
                }

            }
        }
        return sortedGroup;
    }

    /**
     * Loads the full detail of one word (type 2) or phrase (type 3) by id. It returns an empty
     * PhraseEntry when nothing is found or the adult filter rejects the row.
     */
    public PhraseEntry loadPresentationDetail(int type, int id)
    {
        String nativeLanguage;
        String learnLanguage;

        Cursor cursorPresentations;

        switch (type)
        {
            case 2:
            {
                // This local copy shadows the field and drives the adult filter in this branch.
                UserSettings settings = AppPreferences.getLanguageSettingsForCourse(contextRef.get(), learnLanguageId);

                nativeLanguage = "Words_" + nativeLanguageId;
                learnLanguage = "Words_" + learnLanguageId;

                WordsDatabase db = WordsDatabase.getInstance(contextRef.get());
                // Attaching under these names lets the detail query below use them as schema
                // prefixes, as in Words_<id>.WordTranslations.
                db.attachDatabase(contextRef.get(), nativeLanguage);
                db.attachDatabase(contextRef.get(), learnLanguage);

                PhraseEntry word = new PhraseEntry();

                // Only the first matching presentation row is read, even if several exist for this
                // WordID.
                cursorPresentations = db.runQuery("Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID, b.Animation from (Select WordID, TranslationWordID, AudioID, ImageID from Presentations where WordID = " + id + ") as a Join Images as b on a.ImageID = b.ImageID");

                if(cursorPresentations != null)
                {
                    if(cursorPresentations.getCount()>0)
                    {
                        cursorPresentations.moveToFirst();

                        int wordID = cursorPresentations.getInt(0);
                        boolean learned = AppUtils.isItemKnown(contextRef.get(), learnLanguageId, type, wordID);
                        int translID = cursorPresentations.getInt(1);
                        int audioID = cursorPresentations.getInt(2);
                        int imageID = cursorPresentations.getInt(3);
                        int animationID = cursorPresentations.getInt(4);

                        // b is the native-language row for the translation id, c is the
                        // learning-language row with the same WordID, and d is its Words row. Each
                        // case returns 0 when the ID is 0, and otherwise the translated value. The
                        // ...Native columns take the label in the native language.
                        Cursor wordDetail = db.runQuery("Select b.WordID as WordID, b.LanguageTranslation as NativeWord, c.LanguageTranslation as LearnWord," +
                                " case when b.PosID = 0 then b.PosID else (Select PosID from PosTranslations where PosID = b.PosID and LanguageID = " + nativeLanguageId + ") end as NativePosID," +
                                " case when c.PosID = 0 then c.PosID else (Select PosID from PosTranslations where PosID = c.PosID and LanguageID = " + learnLanguageId + ") end as LearnPosID," +
                                " case when b.PosID = 0 then b.PosID else (Select LanguageTranslation from PosTranslations where PosID = b.PosID and LanguageID = " + nativeLanguageId + ") end as NativePosTrl," +
                                " case when c.PosID = 0 then c.PosID else (Select LanguageTranslation from PosTranslations where PosID = c.PosID and LanguageID = " + nativeLanguageId + ") end as LearnPosTrlNative," +
                                " case when c.PosID = 0 then c.PosID else (Select LanguageTranslation from PosTranslations where PosID = c.PosID and LanguageID = " + learnLanguageId + ") end as LearnPosTrl," +
                                " case when b.NumberID = 0 then b.NumberID else (Select NumberID from NumberTranslations where NumberID = b.NumberID and LanguageID = " + nativeLanguageId + ") end as NativeNumbID," +
                                " case when c.NumberID = 0 then c.NumberID else (Select NumberID from NumberTranslations where NumberID = c.NumberID and LanguageID = " + learnLanguageId + ") end as LearnNumbID," +
                                " case when b.NumberID = 0 then b.NumberID else (Select LanguageTranslation from NumberTranslations where NumberID = b.NumberID and LanguageID = " + nativeLanguageId + ") end as NativeNumbTrl," +
                                " case when c.NumberID = 0 then c.NumberID else (Select LanguageTranslation from NumberTranslations where NumberID = c.NumberID and LanguageID = " + nativeLanguageId + ") end as LearnNumbTrlNative," +
                                " case when c.NumberID = 0 then c.NumberID else (Select LanguageTranslation from NumberTranslations where NumberID = c.NumberID and LanguageID = " + learnLanguageId + ") end as LearnNumbTrl," +
                                " case when b.GenderID = 0 then b.GenderID else (Select GenderID from GenderTranslations where GenderID = b.GenderID and LanguageID = " + nativeLanguageId + ") end as NativeGenderID," +
                                " case when c.GenderID = 0 then c.GenderID else (Select GenderID from GenderTranslations where GenderID = c.GenderID and LanguageID = " + learnLanguageId + ") end as LearnGenderID," +
                                " case when b.GenderID = 0 then b.GenderID else (Select LanguageTranslation from GenderTranslations where GenderID = b.GenderID and LanguageID = " + nativeLanguageId + ") end as NativeGenderTrl," +
                                " case when c.GenderID = 0 then c.GenderID else (Select LanguageTranslation from GenderTranslations where GenderID = c.GenderID and LanguageID = " + nativeLanguageId + ") end as LearnGenderTrlNative," +
                                " case when c.GenderID = 0 then c.GenderID else (Select LanguageTranslation from GenderTranslations where GenderID = c.GenderID and LanguageID = " + learnLanguageId + ") end as LearnGenderTrl," +
                                "case when b.GenderID = 0 then b.GenderID else (Select ShortTranslation from GenderTranslations where GenderID = b.GenderID and LanguageID = " + nativeLanguageId + ") end as NativeGenderShort," +
                                " case when c.GenderID = 0 then c.GenderID else (Select ShortTranslation from GenderTranslations where GenderID = c.GenderID and LanguageID = " + nativeLanguageId + ") end as LearnGenderShortNative," +
                                " case when c.GenderID = 0 then c.GenderID else (Select ShortTranslation from GenderTranslations where GenderID = c.GenderID and LanguageID = " + learnLanguageId + ") end as LearnGenderShort," +
                                "c.Phoneme as Phoneme, b.Prefix as NativePrefix, b.Suffix as NativeSuffix, " +
                                "c.Prefix as LearnPrefix, c.Suffix as LearnSuffix, c.Transliteration as Transliteration, d.Adult as Adult, c.TranslationStressMarks as TranslationStressMarks " +

                                "from (Select * from " + nativeLanguage + ".WordTranslations where LanguageID = " + nativeLanguageId + " and WordID = " + translID + ") as b " +
                                "Join " + learnLanguage + ".WordTranslations as c on c.WordID = b.WordID " +
                                "Join Words as d on d.WordID = c.WordID and c.LanguageID = " + learnLanguageId);

                        if(wordDetail!=null)
                        {
                            if(wordDetail.getCount()>0)
                            {
                                wordDetail.moveToFirst();

                                // Filter 0 accepts every row, and filter 1 only rows with Adult 0.
                                // Any other filter value rejects the row, leaving the empty entry.
                                if(settings.getAdultFilter() == 0 || (settings.getAdultFilter() == 1 && wordDetail.getInt(wordDetail.getColumnIndex("Adult")) == 0))
                                {
                                    int phonemeInd = wordDetail.getColumnIndex("Phoneme");
                                    int nativePrefixInd = wordDetail.getColumnIndex("NativePrefix");
                                    int nativeSuffixInd = wordDetail.getColumnIndex("NativeSuffix");
                                    int learnPrefixInd = wordDetail.getColumnIndex("LearnPrefix");
                                    int learnSuffixInd = wordDetail.getColumnIndex("LearnSuffix");
                                    int transliterationInd = wordDetail.getColumnIndex("Transliteration");
                                    int stressMarksInd = wordDetail.getColumnIndex("TranslationStressMarks");

                                    // Empty strings become null. Both prefixes have every '#'
                                    // removed; suffixes are kept as they are.
                                    String phoneme = wordDetail.getString(phonemeInd) != null && !wordDetail.getString(phonemeInd).isEmpty() ? wordDetail.getString(phonemeInd) : null;
                                    String nativePrefix= wordDetail.getString(nativePrefixInd) != null && !wordDetail.getString(nativePrefixInd).isEmpty() ? wordDetail.getString(nativePrefixInd).replace("#","") : null;
                                    String nativeSuffix = wordDetail.getString(nativeSuffixInd) != null && !wordDetail.getString(nativeSuffixInd).isEmpty() ? wordDetail.getString(nativeSuffixInd) : null;
                                    String learnPrefix = wordDetail.getString(learnPrefixInd) != null && !wordDetail.getString(learnPrefixInd).isEmpty() ? wordDetail.getString(learnPrefixInd).replace("#","") : null;
                                    String learnSuffix = wordDetail.getString(learnSuffixInd) != null && !wordDetail.getString(learnSuffixInd).isEmpty() ? wordDetail.getString(learnSuffixInd) : null;
                                    String transliteration = wordDetail.getString(transliterationInd) != null && !wordDetail.getString(transliterationInd).isEmpty() ? wordDetail.getString(transliterationInd) : null;
                                    String stressMarks = wordDetail.getString(stressMarksInd) != null && !wordDetail.getString(stressMarksInd).isEmpty() ? wordDetail.getString(stressMarksInd) : null;

                                    // Transliteration mode 1 requires a transliteration, while
                                    // mode 0 accepts any row. This check reads the settings field,
                                    // or the local one loaded above when the field is null.
                                    UserSettings modeSettings = this.settings != null ? this.settings : settings;
                                    if(modeSettings.getTransliterationMode() == 0 || (modeSettings.getTransliterationMode() == 1 && transliteration != null))
                                        word = new PhraseEntry(wordID, wordDetail.getString(wordDetail.getColumnIndex("NativeWord")),wordDetail.getString(wordDetail.getColumnIndex("LearnWord")),
                                            wordDetail.getInt(wordDetail.getColumnIndex("NativePosID")),wordDetail.getInt(wordDetail.getColumnIndex("LearnPosID")),
                                            wordDetail.getString(wordDetail.getColumnIndex("NativePosTrl")),wordDetail.getString(wordDetail.getColumnIndex("LearnPosTrlNative")),wordDetail.getString(wordDetail.getColumnIndex("LearnPosTrl")),
                                            wordDetail.getInt(wordDetail.getColumnIndex("NativeNumbID")),wordDetail.getInt(wordDetail.getColumnIndex("LearnNumbID")),
                                            wordDetail.getString(wordDetail.getColumnIndex("NativeNumbTrl")),wordDetail.getString(wordDetail.getColumnIndex("LearnNumbTrlNative")),wordDetail.getString(wordDetail.getColumnIndex("LearnNumbTrl")),
                                            wordDetail.getInt(wordDetail.getColumnIndex("NativeGenderID")),wordDetail.getInt(wordDetail.getColumnIndex("LearnGenderID")),
                                            wordDetail.getString(wordDetail.getColumnIndex("NativeGenderTrl")),wordDetail.getString(wordDetail.getColumnIndex("LearnGenderTrlNative")),wordDetail.getString(wordDetail.getColumnIndex("LearnGenderTrl")),
                                            wordDetail.getString(wordDetail.getColumnIndex("NativeGenderShort")),wordDetail.getString(wordDetail.getColumnIndex("LearnGenderShortNative")),wordDetail.getString(wordDetail.getColumnIndex("LearnGenderShort")),
                                            phoneme, transliteration, imageID, audioID, nativePrefix, nativeSuffix, learnPrefix, learnSuffix, animationID, learned, stressMarks
                                    );
                                }
                            }
                            wordDetail.close();
                        }
                    }
                    cursorPresentations.close();
                }

                return word;
            }
            case 3:
            {
                // Reads its own course settings for the adult filter, as the word branch does.
                UserSettings settings = AppPreferences.getLanguageSettingsForCourse(contextRef.get(), learnLanguageId);

                nativeLanguage = "Phrases_" + nativeLanguageId;
                learnLanguage = "Phrases_" + learnLanguageId;

                PhraseEntry phrase = new PhraseEntry();

                PhrasesDatabase db = PhrasesDatabase.getInstance(contextRef.get());

                db.attachDatabase(contextRef.get(), nativeLanguage);
                db.attachDatabase(contextRef.get(), learnLanguage);

                // Unlike the word branch, every presentation row and every detail row is visited.
                cursorPresentations = db.runQuery("Select PhraseID, TranslationPhraseID, AudioID, ImageID from Presentations where PhraseID = " + id);

                if(cursorPresentations != null)
                {
                    if(cursorPresentations.getCount()>0)
                    {
                        cursorPresentations.moveToFirst();

                        while (!cursorPresentations.isAfterLast())
                        {
                            int phraseID = cursorPresentations.getInt(0);
                            boolean learned = AppUtils.isItemKnown(contextRef.get(), learnLanguageId, type, phraseID);
                            int translID = cursorPresentations.getInt(1);
                            int audioID = cursorPresentations.getInt(2);
                            int imageID = cursorPresentations.getInt(3);

                            // Read below by position: 0 id, 1 native text, 2 learning text, 3
                            // phoneme, 4 transliteration, 5 informal, 6 phrase space, 7 adult, 8
                            // stress marks.
                            Cursor phraseDetail = db.runQuery("Select b.PhraseID as PhraseID, b.LanguageTranslation as NativeWord, c.LanguageTranslation as LearnWord, " +
                                    "c.Phoneme as Phoneme, c.Transliteration, d.Informal as Informal, c.PhraseSpace as PhraseSpace, d.Adult, c.TranslationStressMarks from (Select * from " +
                                    ""+nativeLanguage+".PhraseTranslations where LanguageID = "+nativeLanguageId+" and PhraseID = "+translID+" ) as b " +
                                    "Join "+learnLanguage+".PhraseTranslations as c on c.PhraseID = b.PhraseID and c.LanguageID = "+learnLanguageId+" " +
                                    "Join Phrases as d on c.PhraseID = d.PhraseID");

                            if(phraseDetail!=null)
                            {
                                if(phraseDetail.getCount()>0)
                                {
                                    phraseDetail.moveToFirst();

                                    while (!phraseDetail.isAfterLast())
                                    {
                                        // Each accepted row replaces phrase, so the last accepted
                                        // row across all presentations is the one returned.
                                        if((settings.getAdultFilter() == 0 || (settings.getAdultFilter() == 1 && phraseDetail.getInt(7) == 0)))
                                        {
                                            String transliteration = phraseDetail.getString(4) != null && !phraseDetail.getString(4).isEmpty() ? phraseDetail.getString(4) : null;
                                            String stressMarks = phraseDetail.getString(8) != null && !phraseDetail.getString(8).isEmpty() ? phraseDetail.getString(8) : null;

                                            phrase = new PhraseEntry(phraseDetail.getInt(0), phraseDetail.getString(1), phraseDetail.getString(2), phraseDetail.getString(3) != null && !phraseDetail.getString(3).isEmpty() ? phraseDetail.getString(3) : null, transliteration, imageID, audioID, phraseDetail.getInt(5), phraseDetail.getString(6), learned, stressMarks);
                                        }
                                        phraseDetail.moveToNext();
                                    }
                                }
                                phraseDetail.close();
                            }
                            cursorPresentations.moveToNext();
                        }
                    }
                    cursorPresentations.close();
                }

                return phrase;
            }
            // Types other than 2 and 3 return an empty entry without touching a database.
            default:return new PhraseEntry();
        }
    }

    /**
     * Calls the base onPostExecute and then the listener. With no holder or no listener set, the
     * result is dropped.
     */
    public void deliverResult(ArrayList result) {
        super.onPostExecute(result);
        if (callbackHolder != null && callbackHolder.listener != null) {
            callbackHolder.listener.onResult(result);
        }
    }

    /**
     * Builds an SQL id list from the second slot of each pair. Example: pairs {2,5} and {2,9} give
     * "(5,9)", which loadWithFilter then uses as the IN clause.
     */
    public ArrayList loadByIds(int wordType, ArrayList<int[]> items) {
        StringBuilder sb = new StringBuilder().append("(");

        for (int i = 0; i < items.size(); i++) {
            sb.append(items.get(i)[1]);

            if (i != items.size() - 1) {
                sb.append(",");
            }
        }

        sb.append(")");

        return loadWithFilter(wordType, sb.toString());
    }

    /**
     * Loads cards given as {type, id} pairs: words in one query and phrases in another. It returns
     * them in the order of the pairs.
     */
    public ArrayList collectMatchedCards(ArrayList<int[]> matched) {
        ArrayList<WordEntry> result = new ArrayList<>();

        ArrayList<Integer> wIds = new ArrayList<>();
        ArrayList<Integer> pIds = new ArrayList<>();

        ArrayList<WordEntry> allItems = new ArrayList<>();

        for (int[] item : matched) {
            // Type 2 marks a word; every other type is loaded as a phrase.
            if (item[0] == 2) {
                wIds.add(item[1]);
            } else {
                pIds.add(item[1]);
            }
        }

        if (!wIds.isEmpty()) {
            // Arrays.toString gives "[4, 7]", and the replacements turn it into "(4, 7)" for the
            // IN clause.
            allItems.addAll(loadWithFilter(2, Arrays
                    .toString(wIds.toArray(new Integer[wIds.size()]))
                    .replace("[", "(")
                    .replace("]", ")")));
            allItems.isEmpty();
        }

        if (!pIds.isEmpty()) {
            allItems.addAll(loadWithFilter(3, Arrays
                    .toString(pIds.toArray(new Integer[pIds.size()]))
                    .replace("[", "(")
                    .replace("]", ")")));
            allItems.isEmpty();
        }

        if (!allItems.isEmpty()) {
            // Rebuilds the order of the input pairs. A pair with no loaded entry is left out, and
            // a pair that repeats appears again in the result.
            for (int[] p : matched) {
                for (WordEntry ttsWordEntry : allItems) {
                    if (p[0] == ttsWordEntry.getType()
                            && p[1] == ttsWordEntry.getId()) {
                        result.add(ttsWordEntry);
                        break;
                    }
                }
            }
        }

        result.isEmpty();

        return result;
    }

    /**
     * Returns the first entry with that id, or null when none matches.
     */
    public final WordEntry findById(ArrayList<WordEntry> list, int id) {
        for (WordEntry word : list) {
            if (word.getId() == id) {
                return word;
            }
        }
        return null;
    }

    /**
     * Builds rounds for one chosen gameId, using the category value game. It overwrites the
     * settings field first. It returns an empty list when no games load or wordObjs is empty.
     */
    public ArrayList<GameGroup> buildPresentationsForType(int type, ArrayList<WordEntry> wordObjs, int game, int gameId, boolean check)
    {
        settings = AppPreferences.getLanguageSettingsForCourse(contextRef.get(), learnLanguageId);

        ArrayList<GameGroup> groupsList = new ArrayList<>();

        ArrayList<GameEntry> games;

        // Tests the instance type, not the type parameter: a type-10 loader loads the mixed word
        // and phrase game set.
        if(this.type == 10)
        {
            games = AppUtils.getWordsAndPhrases(
                    contextRef.get(),
                    AppUtils.getLanguageId(contextRef.get()),
                    8,
                    -1,
                    settings,
                    countUnlearned(wordObjs)
            );
        }
        else
        {
            games = AppUtils.loadGames(
                    contextRef.get(),
                    AppUtils.getLanguageId(contextRef.get()),
                    type,
                    8,
                    -1,
                    settings,
                    countUnlearned(wordObjs)
            );
        }

        games.isEmpty();

        if(!games.isEmpty())
        if(!wordObjs.isEmpty())
        {
            ArrayList<WordEntry> presentations = new ArrayList<>();
            // Games 201 and 301 take every word, neither filtered nor shuffled.
            if(gameId == 201 || gameId==301)
            {
                presentations.addAll(wordObjs);
            }
            else
            {
                if(!check)
                {
                    presentations.addAll(wordObjs);
                }
                else
                {
                    ArrayList<WordEntry> unlearnedOnly = new LearningProgressTask(contextRef.get(), AppUtils.getOrCreateStoredValue(contextRef.get())).filterNotLearned(type, gameId, wordObjs);

                    unlearnedOnly.size();

                    if (unlearnedOnly.isEmpty())
                    {
                        presentations.addAll(wordObjs);
                    }
                    else
                    {
                        // Example: for a multi-word game with six words and one unlearned, three
                        // random others are added so four are presented; a single-word game tops
                        // up to two.
                        int needToAdd = 4;
                        if(AppUtils.getItemType(type, gameId) == 1) needToAdd = 2;

                        if(unlearnedOnly.size() < needToAdd)
                        {
                            ArrayList<WordEntry> otherWords = new ArrayList<>(wordObjs);

                            for(WordEntry audioObj: unlearnedOnly)
                            {
                                otherWords.remove(audioObj);
                            }

                            if(!otherWords.isEmpty())
                            {
                                Collections.shuffle(otherWords);

                                int need = needToAdd - unlearnedOnly.size();
                                unlearnedOnly.addAll(otherWords.subList(0, Math.min(otherWords.size(), need)));
                            }
                        }
                        presentations.addAll(unlearnedOnly);
                    }

                }

                presentations.size();
                Collections.shuffle(presentations);
            }

            for(int i=0; i<games.size(); i++)
            {
                games.get(i).getType();
                games.get(i).getGameId();
                games.get(i).getCaption();

                // Only the first game whose id equals gameId is used; with no match the list stays
                // empty.
                if(games.get(i).getGameId() == gameId)
                {
                    // Single-word games get one group per unlearned presentation. Learned words
                    // are skipped.
                    if(AppUtils.getItemType(games.get(i).getType(),gameId) == 1)
                    {
                        int num = 0;
                        while(num < presentations.size())
                        {
                            if(!presentations.get(num).isLearned())
                            {
                                ArrayList<WordEntry> temp = new ArrayList<>();
                                temp.add(presentations.get(num));
                                GameGroup group = new GameGroup(presentations.get(num).getType(), game, gameId, games.get(i).getCaption(), temp);
                                groupsList.add(group);
                            }
                            num++;
                        }
                        break;
                    }
                    else
                    {
                        // Multi-word games get one group holding the whole presentations list.
                        GameGroup group = new GameGroup(games.get(i).getType(), game, games.get(i).getGameId(), games.get(i).getCaption(), presentations);
                        groupsList.add(group);
                        break;
                    }
                }
            }
        }

        return groupsList;
    }

    /**
     * Loads entries of type 2 (words) or 3 (phrases) as WordEntry values with id, audio id and
     * known flag. Other types give an empty list.
     */
    public final ArrayList loadWithFilter(int type, String ids) {
        UserSettings settings = AppPreferences.getLanguageSettingsForCourse(contextRef.get(), learnLanguageId);

        switch (type) {
            case 2: {
                String nativeLanguage = "Words_" + this.nativeLanguageId;
                String learnLanguage = "Words_" + this.learnLanguageId;

                WordsDatabase db = WordsDatabase.getInstance(contextRef.get());
                db.attachDatabase(contextRef.get(), nativeLanguage);
                db.attachDatabase(contextRef.get(), learnLanguage);

                ArrayList<WordEntry> presentations = new ArrayList<>();

                // A non-null ids list selects by id, except on a type-8 loader. Otherwise the
                // query takes the level, topic and subtopic groups, keeps only words that have
                // translations in both languages, applies the adult filter and orders by OrderID.
                Cursor cursorPresentations = db.runQuery(this.type != 8 && ids != null ? "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID, b.Animation from (Select WordID, TranslationWordID, AudioID, ImageID from Presentations where WordID in " + ids + ") as a Join Images as b on a.ImageID = b.ImageID" :
                        "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID, b.Animation from (Select WordID, TranslationWordID, AudioID, ImageID, PresentationID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + levelIds + ") and TopicID =  " + topicId + " and SubtopicID = " + subtopicId + "))) as a Join Images as b on b.ImageID = a.ImageID Join GroupRelations as c on a.PresentationID = c.PresentationID Join Words as w Join " + nativeLanguage + ".WordTranslations as q Join " + learnLanguage + ".WordTranslations as z on a.WordID = w.WordID and a.WordID = q.WordID and a.WordID = z.WordID " + (settings.getAdultFilter() == 1 ? "and w.Adult = 0 " : "") + "order by c.OrderID");

                if (cursorPresentations != null) {
                    if (cursorPresentations.getCount() > 0) {
                        cursorPresentations.moveToFirst();

                        while (!cursorPresentations.isAfterLast()) {
                            int wordID = cursorPresentations.getInt(0);
                            int audioID = cursorPresentations.getInt(2);

                            // Only the id, audio id and known flag are kept from each row;
                            // translation and image columns are not read.
                            presentations.add(new WordEntry(type, wordID, audioID, AppUtils.isItemKnown(contextRef.get(), learnLanguageId, type, wordID)));

                            cursorPresentations.moveToNext();
                        }
                    }
                    cursorPresentations.close();
                }
                
                return presentations;
            }
            case 3: {
                String nativeLanguage = "Phrases_" + nativeLanguageId;
                String learnLanguage = "Phrases_" + learnLanguageId;

                ArrayList<WordEntry> presentations = new ArrayList<>();

                PhrasesDatabase db = PhrasesDatabase.getInstance(contextRef.get());

                db.attachDatabase(contextRef.get(), nativeLanguage);
                db.attachDatabase(contextRef.get(), learnLanguage);

                // Same two query shapes as the word branch, against the Phrases tables.
                Cursor cursorPresentations = db.runQuery(this.type != 8 && ids != null ? "Select PhraseID, TranslationPhraseID, AudioID, ImageID from Presentations where PhraseID in " + ids :

                        "Select a.PhraseID, a.TranslationPhraseID, a.AudioID, a.ImageID from(Select PhraseID, TranslationPhraseID, AudioID, ImageID, PresentationID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + levelIds + ") and TopicID =  " + topicId + " and SubtopicID = " + subtopicId + ")))as a Join GroupRelations as c Join " + nativeLanguage + ".PhraseTranslations as q Join " + learnLanguage + ".PhraseTranslations as z on a.PresentationID = c.PresentationID and a.PhraseID = q.PhraseID and z.PhraseID = a.PhraseID Join Phrases as p on a.PhraseID = p.PhraseID " + (settings.getAdultFilter() == 1 ? "and p.Adult = 0 " : "") + " order by c.OrderID");

                if (cursorPresentations != null) {
                    if (cursorPresentations.getCount() > 0) {
                        cursorPresentations.moveToFirst();

                        while (!cursorPresentations.isAfterLast()) {
                            int phraseID = cursorPresentations.getInt(0);
                            int audioID = cursorPresentations.getInt(2);

                            presentations.add(new WordEntry(type, phraseID, audioID, AppUtils.isItemKnown(contextRef.get(), learnLanguageId, type, phraseID)));

                            cursorPresentations.moveToNext();
                        }
                    }
                    cursorPresentations.close();
                }
                
                return presentations;
            }
            default: {
                return new ArrayList();
            }
        }
    }

    /**
     * Shuffles the caller's array in place, then returns the first game listed by
     * AppUtils.getItemIds for this type that differs from gameId. A gameId of -1 excludes nothing
     * unless -1 is in the array.
     */
    public final GameEntry pickGame(int type, int gameId, int[] games)
    {
        shuffleArray(games);

        for (int i: games)
        {
            if(AppUtils.getItemIds(type).contains(i) && i != gameId)
            {
                return new GameEntry(type, i, AppUtils.getGameCaption(contextRef.get(), type, i));
            }
        }
        // The fallback entry has type and game id -1 and no caption.
        return new GameEntry(-1, -1, null);
    }

    public final boolean containsId(ArrayList<WordEntry> source, int id)
    {
        for(WordEntry entry: source)
        {
            if(entry.getId() == id) return true;
        }
        return false;
    }

    /**
     * Counts entries not marked learned, skipping null entries. Null or empty input gives 0.
     * Example: [learned, unlearned, null, unlearned] gives 2.
     */
    public final int countUnlearned(ArrayList<WordEntry> source)
    {
        int result = 0;

        if(source == null || source.isEmpty()) return result;

        for(WordEntry entry: source)
        {
            if(entry!=null)
                result += entry.isLearned() == false ? 1 : 0;
        }

        return result;
    }

    /**
     * Builds the rounds for one session type. Null or empty words, or an unhandled session type,
     * give an empty list.
     */
    public final ArrayList<GameGroup> buildGameRound(int wordType, ArrayList<WordEntry> words, int sessionType)
    {
        ArrayList<GameGroup> rounds = new ArrayList<>();

        if(words == null || words.isEmpty()) return rounds;

        switch (sessionType)
        {
            case 111:
            {
                // Hands-free mode: one group holds every word, with game 201 for words and 301
                // otherwise.
                int gameId = wordType == 2 ? 201 : 301;

                int order = AppPreferences.getHandsFreeSettingsOrder(contextRef.get(), AppUtils.getOrCreateStoredValue(contextRef.get()), wordType);

                if(order == 2)
                {
                    // Order setting 2 shuffles the caller's list in place before it is put in the
                    // group.
                    Collections.shuffle(words);
                }

                rounds.add(new GameGroup(wordType, gameId, gameId, contextRef.get().getResources().getString(StringIds.hands_free_game_title), words));

                return rounds;
            }
            // Each word gets its own round. The first three rounds take the three games from
            // loadGameTypes in query order, so that list needs one game per round up to three.
            case 8:
            {
                ArrayList<GameEntry> games = loadGameTypes(contextRef.get());

                int num = 0;
                int order = 0;
                while (num < words.size())
                {
                    GameEntry game;

                    if(order < 3)
                    {
                        game = games.get(order);
                        order++;
                    }
                    else
                    {
                        // From the fourth word on, each round picks a game other than the one in
                        // the round before.
                        game = pickOtherGame(contextRef.get(), rounds.get(rounds.size() - 1).getGameId());
                    }

                    ArrayList<WordEntry> group = new ArrayList<>();
                    group.add(words.get(num));

                    rounds.add(new GameGroup(wordType, game.getGameId(), game.getGameId(), game.getCaption(), group));

                    num++;
                }
                return  rounds;
            }
            case 7:
            {
                ArrayList<GameGroup> groups = new ArrayList<>();

                ArrayList<WordEntry> shuffledWords = new ArrayList<>(words);
                Collections.shuffle(shuffledWords);

                ArrayList<GameEntry> games = loadSessionGames(wordType, words, sessionType);

                int maxWords;

                // Example: 3 words give maxWords 5, 80 words give 80, and 300 words are capped at
                // 200.
                if(shuffledWords.size() <= 200)
                {
                    maxWords = shuffledWords.size();
                    if(maxWords < 5) maxWords = 5;
                }
                else
                {
                    maxWords = 200;
                }

                for(int num=0; num<maxWords; )
                {
                    for (int game = 0; game < games.size(); game++)
                    {
                        if(num >= maxWords) break;

                        ArrayList<WordEntry> temp = new ArrayList<>();

                        if(AppUtils.getItemType(wordType, games.get(game).getGameId()) == 1)
                        {
                            // Once num passes the real word count (possible when maxWords was
                            // raised to 5), single-word rounds reuse random words.
                            int index = num < shuffledWords.size() ? num : new Random().nextInt(shuffledWords.size());
                            temp.add(shuffledWords.get(index));
                            num++;

                            groups.add(new GameGroup(wordType, games.get(game).getGameId(), games.get(game).getGameId(), games.get(game).getCaption(), temp));
                        }
                        else
                        {
                            // Multi-word games are skipped when fewer than three slots remain.
                            if(maxWords - num < 3) continue;

                            // Example with 25 words and games [single, multi]: word 0 goes to the
                            // single game, and words 1 to 10 go to the multi game (size = 0+1+10 =
                            // 11). Word 11 goes single, then words 12 to 21 join the existing
                            // multi group. Words 22 to 24 go single while the multi game is
                            // skipped.
                            int size = 10;
                            if(maxWords - num < size)
                            {
                                size = shuffledWords.size() > maxWords ? maxWords : shuffledWords.size();
                            }
                            else
                            {
                                size += num;
                            }

                            for (; num < size; num++)
                            {
                                temp.add(shuffledWords.get(num));
                            }

                            boolean add = true;
                            for(GameGroup group: groups)
                            {
                                // Words for a multi-word game whose item type is 3 are added to
                                // that game's existing group instead of opening a new one.
                                if(group.getType() == wordType && group.getGameId() == games.get(game).getGameId() && AppUtils.getItemType(group.getType(), group.getGameId()) == 3)
                                {
                                    group.getItems().addAll(temp);
                                    add = false;
                                    break;
                                }
                            }

                            if(add)
                                groups.add(new GameGroup(wordType, games.get(game).getGameId(), games.get(game).getGameId(), games.get(game).getCaption(), temp));
                        }
                    }
                }

                // Keeps the order from loadSessionGames, which puts games 209, 304 and 306 last.
                ArrayList<GameGroup> res = collectInOrder(groups, games);

                return res;
            }
            case 4:
            case 5:
            {
                // Example: ids 4, 9 and 12 give "4, 9, 12" for the IN clause.
                StringBuilder builder = new StringBuilder();

                for(int num = 0; num<words.size(); num++)
                {
                    builder.append(words.get(num).getId());
                    if(num<words.size()-1) builder.append(", ");
                }

                ArrayList<GameGroup> groups = new ArrayList<>();

                // Uses the settings field as it stands, which the three-argument constructor
                // leaves unset.
                ArrayList<GameEntry> games = AppUtils.loadGames(
                        contextRef.get(),
                        AppUtils.getLanguageId(contextRef.get()),
                        wordType,
                        9,
                        sessionType,
                        settings,
                        3
                );

                UserDataDatabase db = UserDataDatabase.getInstance(contextRef.get());
                // Progress for words is in progressWords and for phrases in progressPhrases. A
                // word with no progress row in this language gets no round.
                String nativeLanguage = wordType == 2 ? "progressWords" : "progressPhrases";

                Cursor cursorProgressTraining = db.runQuery("Select p_WP_ID, gamesPlayedStatus, gamesBestAnswerStatus, gamesLastAnswerStatus from " + nativeLanguage + " where languageID = " + AppUtils.getOrCreateStoredValue(contextRef.get()) + " and p_WP_ID in (" + builder + ")");

                if (cursorProgressTraining != null)
                {
                    if (cursorProgressTraining.getCount() > 0)
                    {
                        cursorProgressTraining.moveToFirst();

                        while (!cursorProgressTraining.isAfterLast())
                        {
                            int wordID = cursorProgressTraining.getInt(0);
                            int playedStatus = cursorProgressTraining.getInt(1);
                            int bestAnswerStatus = cursorProgressTraining.getInt(2);
                            int lastAnswerStatus = cursorProgressTraining.getInt(3);

                            ArrayList<WordEntry> temp = new ArrayList<>();
                            // This one-item list is shared by every group built below for the same
                            // progress row.
                            temp.add(findById(words, wordID));

                            for(GameEntry entry: games)
                            {
                                // Session 4 takes games whose flag bit is clear in the best-answer
                                // status. Session 5 takes games played but whose last answer bit
                                // is clear. Example: flag 4 with best status 5 (binary 101) leaves
                                // 5 & 4 = 4, so session 4 skips that game.
                                if(
                                        (sessionType == 4 && (bestAnswerStatus & AppUtils.getGameFlag(wordType, entry.getGameId())) == 0)
                                                ||
                                                (sessionType == 5 && (playedStatus & AppUtils.getGameFlag(wordType, entry.getGameId())) != 0 && (lastAnswerStatus & AppUtils.getGameFlag(wordType, entry.getGameId())) == 0)
                                )
                                {
                                    if(entry.getGameId() == 216 || entry.getGameId() == 312)
                                    {
                                        ArrayList<WordEntry> listForPresentation = new ArrayList<>();
                                        listForPresentation.add(findById(words, wordID));
                                        // With check false every learned word yields no
                                        // presentation group, and an unlearned one yields one
                                        // group.
                                        groups.addAll(buildPresentations(wordType, listForPresentation, false));
                                    }
                                    else
                                    {
                                        groups.add(new GameGroup(wordType, entry.getGameId(), entry.getGameId(), entry.getCaption(), temp));
                                    }
                                }
                            }

                            cursorProgressTraining.moveToNext();
                        }
                    }
                    cursorProgressTraining.close();
                }


                int wordsCount = 0;
                int phrasesCount = 0;
                if(!words.isEmpty()) {
                    for (WordEntry entry : words) {
                        if (entry.getType() == 2) wordsCount++;
                        else if (entry.getType() == 3) phrasesCount++;
                    }
                }


                // rounds of games 209 and 304 are merged into one group, rounds of game 306 into another
                ArrayList<GameGroup> temp209and304 = new ArrayList<>();
                ArrayList<GameGroup> temp306 = new ArrayList<>();
                // Walks backwards so removal keeps the lower indexes in place; the collected lists
                // therefore end up in reverse order.
                for(int i=groups.size()-1; i>=0; i--)
                {
                    if(groups.get(i).getGameId() == 209 )
                    {
                        // Game-209 groups are merged only when the word list has more than one
                        // word-type entry; otherwise they are dropped. Game 304 does the same for
                        // phrases.
                        if(wordsCount > 1) temp209and304.add(groups.get(i));
                        groups.remove(i);
                    }
                    else if( groups.get(i).getGameId() == 304)
                    {
                        if(phrasesCount > 1) temp209and304.add(groups.get(i));
                        groups.remove(i);
                    }
                    else if(groups.get(i).getGameId() == 306)
                    {
                        temp306.add(groups.get(i));
                        groups.remove(i);
                    }
                }

                if(!temp209and304.isEmpty())
                {
                    ArrayList<WordEntry> tempo = new ArrayList<>();
                    for(GameGroup group: temp209and304)
                    {
                        tempo.addAll(group.getItems());
                    }

                    // A merged group with only one entry gets one more from queryPresentations,
                    // taken from the same topic and subtopic.
                    if(tempo.size() == 1)
                    {
                        tempo.addAll(queryPresentations(contextRef.get(), wordType, tempo.get(0).getId()));
                    }

                    // Category, game and caption come from the first collected group, which is the
                    // last matching one in the original order.
                    GameGroup gr = new GameGroup(wordType, temp209and304.get(0).getCategory(), temp209and304.get(0).getGameId(), temp209and304.get(0).getCaption(), tempo);
                    groups.add(gr);
                }

                if(!temp306.isEmpty())
                {
                    ArrayList<WordEntry> tempo = new ArrayList<>();
                    for(GameGroup group: temp306)
                    {
                        tempo.addAll(group.getItems());
                    }

                    if(tempo.size() == 1)
                    {
                        tempo.addAll(queryPresentations(contextRef.get(), wordType, tempo.get(0).getId()));
                    }

                    GameGroup gr = new GameGroup(wordType, temp306.get(0).getCategory(), temp306.get(0).getGameId(), temp306.get(0).getCaption(), tempo);
                    groups.add(gr);
                }

                if(!groups.isEmpty())
                {
                    rounds.addAll(groups);
                    Collections.shuffle(rounds);
                }

                groups.size();
                rounds.size();

                return rounds;
            }
        }

        return rounds;
    }

    /**
     * Returns at most one other presentation from the same level list, topic and subtopic as the
     * given id, taking the first by OrderID that is not the id itself.
     */
    public final ArrayList<WordEntry> queryPresentations(Context context, int type, int id)
    {
        // Topic and subtopic come from the item itself, while levelIds comes from this loader.
        int topicId = AppUtils.getTopicId(context, type, id);
        int subtopicId = AppUtils.getSubtopicId(context, type, id);

        ArrayList<WordEntry> presentations = new ArrayList<>();

        String nativeLanguage =(type == 2 ? "Words_" : "Phrases_") + nativeLanguageId;
        String learnLanguage = (type == 2 ? "Words_" : "Phrases_") + learnLanguageId;

        Database db;

        if(type == 2)
        {
            db = WordsDatabase.getInstance(context);
        }
        else
        {
            db = PhrasesDatabase.getInstance(context);
        }

        db.attachDatabase(context, nativeLanguage);
        db.attachDatabase(context, learnLanguage);

        UserSettings settings = AppPreferences.getLanguageSettingsForCourse(context, learnLanguageId);

        Cursor cursor = db.runQuery(type == 2 ?
                "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID, b.Animation from " +
                        "(Select WordID, TranslationWordID, AudioID, ImageID, PresentationID " +
                        "from Presentations " +
                        "where PresentationID in (Select PresentationID " +
                        "from GroupRelations " +
                        "where GroupID in (Select GroupID from Groups where LevelID in (" + levelIds + ") and TopicID =  " + topicId + " and SubtopicID = " + subtopicId + "))) as a " +

                        "Join Images as b on b.ImageID = a.ImageID " +
                        "Join GroupRelations as c on a.PresentationID = c.PresentationID " +
                        "Join Words as w Join " + nativeLanguage + ".WordTranslations as q " +
                        "Join " + learnLanguage + ".WordTranslations as z " +
                        "on a.WordID = w.WordID and a.WordID = q.WordID and a.WordID = z.WordID " +
                        (settings.getAdultFilter() == 1 ? "and w.Adult = 0 " : "") + "order by c.OrderID" :
                "Select a.PhraseID, a.TranslationPhraseID, a.AudioID, a.ImageID " +
                        "from(Select PhraseID, TranslationPhraseID, AudioID, ImageID, PresentationID " +
                        "from Presentations " +
                        "where PresentationID in (Select PresentationID from GroupRelations " +
                        "where GroupID in (Select GroupID from Groups " +
                        "where LevelID in (" + levelIds + ") and TopicID =  " + topicId + " and subtopicID = " + subtopicId + ")))as a " +

                        "Join GroupRelations as c " +
                        "Join " + nativeLanguage + ".PhraseTranslations as q " +
                        "Join " + learnLanguage + ".PhraseTranslations as z " +
                        "on a.PresentationID = c.PresentationID " +
                        "and a.PhraseID = q.PhraseID and z.PhraseID = a.PhraseID " +
                        "Join Phrases as p on a.PhraseID = p.PhraseID " +
                        (settings.getAdultFilter() == 1 ? "and p.Adult = 0 " : "") +
                        " order by c.OrderID");

        if(cursor!=null)
        {
            if(cursor.getCount()>0)
            {
                cursor.moveToFirst();

                while (!cursor.isAfterLast())
                {
                    int wordID = cursor.getInt(0);
                    int audioID = cursor.getInt(2);

                    // The item's own row is skipped, so the search goes on to the next row.
                    if(wordID != id)
                        presentations.add(new WordEntry(type, wordID, audioID, AppUtils.isItemKnown(context,learnLanguageId, type, wordID)));

                    // Once one entry is added, the cursor jumps to the last row so the following
                    // moveToNext ends the loop.
                    if(!presentations.isEmpty())
                    {
                        cursor.moveToLast();
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return presentations;
    }

    /**
     * Returns a game from loadGameTypes other than gameId. Example: with games 217, 218 and 219
     * and gameId 218, it reshuffles until 217 or 219 is first. The loop ends only if some loaded
     * game differs from gameId.
     */
    public final GameEntry pickOtherGame(Context context, int gameId)
    {
        ArrayList<GameEntry> games = loadGameTypes(context);

        // reshuffle until the first game differs from the given one
        do
        {
            Collections.shuffle(games);
        }
        while (games.get(0).getGameId() == gameId);

        return games.get(0);
    }

    /**
     * Reads the captions of games 17, 18 and 19 in the interface language, ordered by
     * Games.OrderID, and returns them as type-2 entries.
     */
    public final ArrayList<GameEntry> loadGameTypes(Context context)
    {
        ArrayList<GameEntry> type212and213 = new ArrayList<>();

        String requestPracticeDisplayGame = "Select a.GameID, a.LanguageTranslation from " +
                "(Select GameID, LanguageTranslation from " +
                "GameTranslations where LanguageID = " + AppUtils.getLanguageId(context) + " and GameID in " +
                "(Select GameID from Games where GameID = 17 or GameID = 18 or GameID = 19 order by OrderID))as a " +
                "Join Games as b on a.GameID = b.GameID order by b.OrderID";

        WordsDatabase db = WordsDatabase.getInstance(context);

        Cursor cursor = db.runQuery(requestPracticeDisplayGame);

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    // Database game ids are shifted by 200 to match the ids used in rounds.
                    // Example: GameID 18 becomes 218.
                    int wordID = cursor.getInt(0) + 200;

                    if(wordID == 217 || wordID == 218 || wordID == 219)
                    {
                        type212and213.add(new GameEntry(2, wordID, cursor.getString(1)));
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return type212and213;
    }

    /**
     * Loads the session's games and moves games 209, 304 and 306 to the end, keeping their order.
     * Example: [209, 201, 306, 210] becomes [201, 210, 209, 306].
     */
    public final ArrayList<GameEntry> loadSessionGames(int wordType, ArrayList<WordEntry> words, int sessionType)
    {
        ArrayList<GameEntry> games = AppUtils.loadGames(
                contextRef.get(),
                AppUtils.getLanguageId(contextRef.get()),
                wordType,
                9,
                sessionType,
                settings,
                countUnlearned(words)
        );

        // The loop runs once per original slot and then ends. After a move the same slot is read
        // again, since the next entry has shifted into it.
        for(int i=0, n=games.size(); n>0; n--, i++)
        {
            GameEntry entry = games.get(i);

            if(entry.getGameId() == 209 || entry.getGameId() == 304 || entry.getGameId() == 306)
            {
                games.add(entry);
                games.remove(i--);
            }
        }

        return games;
    }

    /**
     * Shuffles the array in place. When the random index equals i, i++ undoes the loop's i--, so
     * the same position draws again; each position therefore swaps with a strictly lower index.
     * Arrays of length 0 or 1 stay unchanged.
     */
    public static void shuffleArray(int[] ar)
    {
        Random rnd = new Random();
        for (int i = ar.length - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            if(i == index)
            {
                i++;
            }
            else
            {
                int a = ar[index];
                ar[index] = ar[i];
                ar[i] = a;
            }
        }
    }

    /**
     * A null id list sends loadWithFilter to the level and topic group query.
     */
    public ArrayList<WordEntry> loadAll(int type)
    {
        return loadWithFilter(type, null);
    }

}
