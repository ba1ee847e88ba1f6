package com.norvotix.activities.baseGames;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import app.billing.LearningProgressTask;
import app.billing.StudyTracker;
import app.chooser.ChooseGamesCircleFragment;
import app.download.DownloadFragment;
import app.fillblank.FillInTheBlankFragment;
import app.fillblank.ListenWritePhrasesFragment;
import app.games.screens.FindImageFragment;
import app.games.screens.ListenAndWriteFragment;
import app.games.screens.TrueOrFalseArticleFragment;
import app.listen.EndGameFavoriteFragment;
import app.listen.EndGameFragment;
import app.listen.ListenChooseFragment;
import app.listen.MatchFragment;
import app.listen.VocabularyFragmentBase;
import app.listen.WordsChooseFragment;
import app.media.PlacementTest;
import app.media.SoundEffectPlayer;
import app.billing.QuestionLoader;
import app.model.ResultListSerializable;
import app.model.WordItem;
import app.model.WordListParcel;
import app.model.WordListSerializable;
import app.model.Card;
import app.model.GameGroup;
import app.model.PhraseEntry;
import app.model.WordEntry;
import app.settings.StreakGoalFragment;
import endgame.EndGameAchievementsFragment;
import endgame.EndGameRateFragment;
import events.GameEvent;
import models.WordResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Host of the word and phrase games. Started with the extras "reviewAppID" (2 words, 3 phrases),
 * "gameTypeFlag" (8 topic circle, 9 review, 10 favourites, 11 placement), "reviewType", "TopicID",
 * "SubtopicID", "TopicTitleGame", "SubtopicTitleGame", "colorTheme", "listWordsID" (the rounds
 * built by QuestionLoader) and "favoriteTable" (the favourites list whose saved games play), for
 * request 777 (123 from the favourites).
 * <p>
 * Each round (GameGroup) is shown by the screen of its game id; after the last round the results
 * screen follows. End-of-game screens are opened by number: 23 the topic's game circle, 24 closes the
 * game, 31 the streak goal, 33 rating, 37 an achievement; a game id opens that game again.
 */
public class wpActivity extends AbstractActivity {

    /**
     * What a played sound reports back: its length in ms.
     */
    public static class SoundResult {
        private final long duration;

        public SoundResult(long duration) {
            this.duration = duration;
        }

        public long getDuration() {
            return duration;
        }

        public long getAmount() {
            return duration;
        }
    }

    public static final int RESULT_HINT_SHOP = Activity.RESULT_FIRST_USER;

    public int reviewType;
    public int subtopicId;
    public int colorTheme;
    public String topicTitle;
    public String subtopicTitle;

    public ArrayList rounds = new ArrayList();
    public int roundIndex = -1;
    public int currentGameId = -1;
    public int lastGameId;
    public int correctAnswers;
    public int wrongAnswers;
    public boolean pairMatched;

    public final ArrayList<WordResult> allResults = new ArrayList<>();
    private int savedResults;
    /** Where the results screen's round starts in allResults, and the words it played. */
    private int roundStart;
    private ArrayList<WordEntry> playedWords = new ArrayList<>();
    /** The rounds dealt to the game picked in the circle, and the one playing. */
    private ArrayList<GameGroup> circleRounds = new ArrayList<>();
    private int circleRound;

    public SoundEffectPlayer soundPlayer;
    private boolean playing;
    private boolean settingsOpen;
    private long inAppTimerStart;
    private int placementRounds;
    private int placementMisses;
    private boolean placementAnswered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soundPlayer = new SoundEffectPlayer(this);
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        reviewType = extras.getInt("reviewType", 0);
        subtopicId = extras.getInt("SubtopicID", -1);
        colorTheme = extras.getInt("colorTheme", 1);
        topicTitle = extras.getString("TopicTitleGame");
        subtopicTitle = extras.getString("SubtopicTitleGame");
        WordListParcel parcel = extras.getParcelable("listWordsID");
        if (parcel != null && parcel.getWords() != null) {
            rounds = new ArrayList(parcel.getWords());
            // A review's words are dealt into the games of its kind (reviewType 4, 5, 7, 8, 111), a
            // favourites list's into the games saved for the list; no game keeps the flash cards.
            if ((userMode == 9 || userMode == 10) && !rounds.isEmpty() && !(rounds.get(0) instanceof GameGroup)) {
                ArrayList<GameGroup> games = userMode == 9 ? new QuestionLoader(this).buildGameRound(courseType, rounds, reviewType)
                        : dealFavoriteGames(extras.getString("favoriteTable"));
                if (!games.isEmpty()) rounds = new ArrayList(games);
            }
        }
        if (savedInstanceState != null) {
            roundIndex = savedInstanceState.getInt("roundIndex", -1);
            currentGameId = savedInstanceState.getInt("currentGameId", -1);
            correctAnswers = savedInstanceState.getInt("correctAnswers");
            wrongAnswers = savedInstanceState.getInt("wrongAnswers");
            WordListParcel dealt = savedInstanceState.getParcelable("circleRounds");
            if (dealt != null && dealt.getWords() != null) circleRounds = new ArrayList(dealt.getWords());
            circleRound = savedInstanceState.getInt("circleRound");
            return;
        }
        if (userMode == 8) {
            navigateTo(23, 1);
        } else if (userMode == 11) {
            // The placement test fetches its resources first; onPlacementResourcesReady starts it.
            DownloadFragment download = new DownloadFragment();
            Bundle args = new Bundle();
            args.putInt("resource_arg_1", courseType);
            args.putInt("resource_arg_4", 2);
            download.setArguments(args);
            showFragment(download, "download");
        } else {
            proceedToNextStep();
        }
    }

    /**
     * The favourites list's words in the games saved for the list (its play options) that have a
     * screen here, each game taking the words of its kind.
     */
    private ArrayList<GameGroup> dealFavoriteGames(String table) {
        QuestionLoader loader = new QuestionLoader(this, 10, AppUtils.getOrCreateStoredValue(this), AppUtils.getLanguageId(this));
        ArrayList<GameGroup> games = new ArrayList<>();
        for (Object id : AppPreferences.getFavoriteGames(this, table)) {
            int gameId = (Integer) id;
            if (createGameScreen(gameId) == null) continue;
            ArrayList<WordEntry> words = new ArrayList<>();
            for (Object word : rounds) if (((WordEntry) word).getType() == gameId / 100) words.add((WordEntry) word);
            games.addAll(loader.buildPresentationsForType(gameId / 100, words, userMode, gameId, false));
        }
        return games;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * GameEvent(2, input): a game in keyboard mode (write-in games, fill the blank) hands over its
     * input field, which takes the focus and the soft keyboard. GameEvent(app, topic, 1) from the
     * favourites' end screen (its continue button and back) ends the game as the results screen's
     * last step does; GameEvent(type, 201 or 301, 1), back in the flash cards, ends their round the
     * same way, and in a hands-free session opens its exit dialog (leave, or play on).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGameEvent(GameEvent event) {
        if (event.getType() == 2 && event.getEditText() != null) {
            EditText input = event.getEditText();
            input.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        } else if (event.getExtra() == 1 && getCurrentFragment() instanceof VocabularyFragmentBase && ((VocabularyFragmentBase) getCurrentFragment()).handsFree) {
            ((VocabularyFragmentBase) getCurrentFragment()).pauseForExit();
        } else if (event.getExtra() == 1 && (getCurrentFragment() instanceof EndGameFavoriteFragment || getCurrentFragment() instanceof VocabularyFragmentBase)) {
            proceedToNextStep();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("roundIndex", roundIndex);
        outState.putInt("currentGameId", currentGameId);
        outState.putInt("correctAnswers", correctAnswers);
        outState.putInt("wrongAnswers", wrongAnswers);
        outState.putParcelable("circleRounds", new WordListParcel(new ArrayList(circleRounds)));
        outState.putInt("circleRound", circleRound);
        saveResults();
    }

    @Override
    public void onDestroy() {
        if (soundPlayer != null) soundPlayer.cancelPendingPlayback();
        super.onDestroy();
    }

    // ---------------------------------------------------------------- rounds and screens

    /**
     * Arguments every screen of this host reads.
     */
    public Bundle buildArguments(int gameId) {
        Bundle args = new Bundle();
        args.putInt("gameId", gameId);
        args.putInt("CircleGameID", gameId);
        args.putInt("reviewAppID", courseType);
        args.putInt("AppID", courseType);
        args.putInt("gameType", courseType);
        args.putInt("gameTypeFlag", userMode);
        args.putInt("reviewType", reviewType);
        // Review type 111 is the session of the hands-free screen: the flash cards play by themselves.
        args.putBoolean("handsFree", reviewType == 111);
        args.putInt("TopicID", topicId);
        args.putInt("SubtopicID", subtopicId);
        args.putInt("colorTheme", colorTheme);
        args.putInt("correctAnswers", correctAnswers);
        args.putInt("wrongAnswers", wrongAnswers);
        args.putInt("lastGameId", lastGameId);
        return args;
    }

    /**
     * The game screen for a game id; null for an id no screen plays.
     */
    public Fragment createGameScreen(int gameId) {
        switch (gameId) {
            case 201:
            case 301:
                return new VocabularyFragmentBase();
            case 202:
                return new FindImageFragment();
            case 208:
            case 302:
                return new WordsChooseFragment();
            case 209:
            case 304:
                return new MatchFragment();
            case 212:
                return new ListenAndWriteFragment();
            case 213:
                return new ListenWritePhrasesFragment();
            case 214:
                return new ListenChooseFragment();
            case 217:
            case 218:
            case 219:
                return new TrueOrFalseArticleFragment();
            case 307:
                return new FillInTheBlankFragment();
        }
        return null;
    }

    /**
     * Shows the game of the given id with the words of the current round (all words when the round
     * list holds plain words).
     */
    public void setGameIdAndLoad(int gameId, int direction) {
        currentGameId = gameId;
        Fragment screen = createGameScreen(gameId);
        if (screen == null) {
            proceedToNextStep();
            return;
        }
        // A game picked in the topic's circle counts on its own: its results screen shows its rounds alone.
        if (userMode == 8) {
            correctAnswers = 0;
            wrongAnswers = 0;
            roundStart = allResults.size();
            playedWords = new ArrayList<>();
        }
        ArrayList words = currentWords();
        // A game picked in the topic's circle plays the rounds QuestionLoader deals it for the
        // circle (8), in turn: the words not yet learned in that game first (a single-item game
        // has a round per word).
        if (userMode == 8) {
            circleRounds = new QuestionLoader(this, 8, AppUtils.getOrCreateStoredValue(this), AppUtils.getLanguageId(this)).buildPresentationsForType(gameId / 100, words, 8, gameId, true);
            circleRound = 0;
            if (!circleRounds.isEmpty()) words = circleRounds.get(0).getItems();
        }
        showRound(gameId, screen, words);
    }

    /**
     * Shows the game's screen with the words of its round.
     */
    private void showRound(int gameId, Fragment screen, ArrayList words) {
        for (Object word : words) if (word instanceof WordEntry) playedWords.add((WordEntry) word);
        Bundle args = buildArguments(gameId);
        args.putInt("reviewAppID", gameId / 100);
        args.putParcelable("listWordsID", new WordListParcel(words));
        if (screen instanceof MatchFragment) {
            args.putParcelable("allListWords", new WordListParcel(buildCards(words)));
        }
        screen.setArguments(args);
        showFragment(screen, "game_" + gameId);
    }

    /**
     * The pairs of the match game: each word of the round as a card with the word on top and its
     * translation below.
     */
    public final ArrayList<Card> buildCards(ArrayList words) {
        ArrayList<Card> cards = new ArrayList<>();
        QuestionLoader loader = new QuestionLoader(this);
        for (Object o : words) {
            if (!(o instanceof WordEntry)) continue;
            WordEntry word = (WordEntry) o;
            PhraseEntry phrase = loader.loadPresentationDetail(word.getType(), word.getId());
            if (phrase != null) {
                cards.add(new Card(phrase.getWordId(), phrase.getText(), phrase.getTranslation()));
            }
        }
        return cards;
    }

    public final ArrayList currentWords() {
        if (roundIndex >= 0 && roundIndex < rounds.size() && rounds.get(roundIndex) instanceof GameGroup) {
            return ((GameGroup) rounds.get(roundIndex)).getItems();
        }
        return rounds;
    }

    /**
     * Next round, or the results screen after the last one. A topic circle game plays the rounds
     * dealt to it, then ends on its results screen, which goes back to the circle.
     */
    public void proceedToNextStep() {
        saveResults();
        recordStudyTime();
        if (userMode == 11) {
            playPlacementRound();
            return;
        }
        if (userMode == 8 && currentGameId != -1) {
            if (currentGameId == -2) {
                currentGameId = -1;
                navigateTo(23, 1);
            } else if (++circleRound < circleRounds.size()) {
                showRound(currentGameId, createGameScreen(currentGameId), circleRounds.get(circleRound).getItems());
            } else {
                lastGameId = currentGameId;
                showEndGame();
                currentGameId = -2;
            }
            return;
        }
        if (roundIndex + 1 < rounds.size() && rounds.get(roundIndex + 1) instanceof GameGroup) {
            roundIndex++;
            setGameIdAndLoad(((GameGroup) rounds.get(roundIndex)).getGameId(), 1);
        } else if (roundIndex == -1 && !rounds.isEmpty() && !(rounds.get(0) instanceof GameGroup)) {
            roundIndex = 0;
            setGameIdAndLoad(courseType == 3 ? 301 : 201, 1);
        } else if (currentGameId != -2) {
            currentGameId = -2;
            showEndGame();
        } else {
            closeGame();
        }
    }

    /**
     * Placement test: the answer of the round just played goes to PlacementTest; after the rounds
     * of a step (getGroupCount) the test moves a step on, and after its last level the game closes.
     * Each round is one question of the step's game.
     */
    public void playPlacementRound() {
        PlacementTest test = PlacementTest.getInstance(this);
        if (roundIndex >= 0 && roundIndex < rounds.size()) {
            GameGroup played = (GameGroup) rounds.get(roundIndex);
            if (placementAnswered) {
                for (WordEntry word : played.getItems()) test.markAnswered(played.getType(), word.getId(), placementMisses + 1);
            }
            if (++placementRounds >= test.getGroupCount()) {
                placementRounds = 0;
                if (!test.advanceLevel()) {
                    closeGame();
                    return;
                }
            }
        }
        int gameId = test.getCurrentSequenceId();
        int exercise = gameId / 100;
        rounds.add(new GameGroup(exercise, userMode, gameId, null, new QuestionLoader(this).collectMatchedCards(test.nextQuestion(exercise))));
        roundIndex = rounds.size() - 1;
        placementMisses = 0;
        placementAnswered = false;
        setGameIdAndLoad(gameId, 1);
    }

    /**
     * Results of the whole game (of the game played, from the circle); the favourites game has its
     * own end screen. A word with a wrong answer in the round is a wrong word, the others answered
     * are right ones; the counts it shows are the lists' sizes.
     */
    public void showEndGame() {
        Fragment end = userMode == 10 ? new EndGameFavoriteFragment() : new EndGameFragment();
        Bundle args = buildArguments(currentGameId);
        ArrayList<WordResult> results = new ArrayList<>(allResults.subList(roundStart, allResults.size()));
        for (WordEntry word : playedWords) word.setWrong(missed(results, word.getType(), word.getId()));
        ArrayList<WordItem> right = new ArrayList<>(), wrong = new ArrayList<>();
        ArrayList<String> listed = new ArrayList<>();
        QuestionLoader loader = new QuestionLoader(this);
        int translationLanguage = AppUtils.getLanguageId(this);
        for (WordResult result : results) {
            if (listed.contains(result.getType() + ":" + result.getWordId())) continue;
            listed.add(result.getType() + ":" + result.getWordId());
            PhraseEntry phrase = loader.loadPresentationDetail(result.getType(), result.getWordId());
            if (phrase == null) continue;
            (missed(results, result.getType(), result.getWordId()) ? wrong : right).add(new WordItem(phrase.getWordId(), phrase.getText(),
                    AppUtils.getTranslationById(this, result.getType(), translationLanguage, result.getWordId()),
                    AppUtils.getTransliteration(this, languageId, result.getType(), phrase.getWordId())));
        }
        args.putParcelable("ListWords", new WordListParcel(playedWords));
        args.putSerializable("gameResultSessionList", new ResultListSerializable(results));
        args.putSerializable("listCorrectWords", new WordListSerializable(right));
        args.putSerializable("listWrongWords", new WordListSerializable(wrong));
        args.putInt("correctAnswers", right.size());
        args.putInt("wrongAnswers", wrong.size());
        end.setArguments(args);
        showFragment(end, "end_game");
    }

    private static boolean missed(ArrayList<WordResult> results, int type, int wordId) {
        for (WordResult result : results)
            if (result.getType() == type && result.getWordId() == wordId && result.getResult() == 0) return true;
        return false;
    }

    /**
     * Opens an end-of-game screen by number, or a game by its id.
     */
    public void showEndScreen(int screen, int direction, Bundle extra) {
        Fragment fragment;
        switch (screen) {
            case 23:
                fragment = new ChooseGamesCircleFragment();
                break;
            case 24:
                closeGame();
                return;
            case 31:
                fragment = new StreakGoalFragment();
                break;
            case 33:
                fragment = new EndGameRateFragment();
                break;
            case 37:
                fragment = new EndGameAchievementsFragment();
                break;
            default:
                setGameIdAndLoad(screen, direction);
                return;
        }
        Bundle args = buildArguments(currentGameId);
        if (extra != null) args.putAll(extra);
        fragment.setArguments(args);
        showFragment(fragment, "screen_" + screen);
    }

    public void navigateTo(int screen, int direction) {
        showEndScreen(screen, direction, null);
    }

    public void showScreen(int appId, int screen, int position, int direction, boolean animate) {
        showEndScreen(screen, direction, null);
    }

    public void showFragmentScreen(int appId, int screen, int position, int direction, boolean animate, Bundle bundle) {
        showEndScreen(screen, direction, bundle);
    }

    /**
     * The next level starts from the topic circle.
     */
    public void openNextLevel() {
        currentGameId = -1;
        navigateTo(23, 1);
    }

    public void showContinueDialog() {
        navigateTo(23, 1);
    }

    public void resetGameState() {
        correctAnswers = 0;
        wrongAnswers = 0;
        allResults.clear();
        savedResults = 0;
        closeGame();
    }

    public void closeLevels() {
        finish();
    }

    public void startInAppTimer() {
        inAppTimerStart = System.currentTimeMillis();
    }

    /**
     * A game started with startInAppTimer (picked in the game circle, or played again) has ended:
     * its time is the course's study time of the day (daily stats, streak and their sync).
     */
    private void recordStudyTime() {
        if (inAppTimerStart == 0) return;
        new StudyTracker().addDuration(this, AppUtils.getOrCreateStoredValue(this), System.currentTimeMillis() - inAppTimerStart);
        inAppTimerStart = 0;
    }

    public ArrayList<WordResult> getAllResults() {
        return allResults;
    }

    public int getType() {
        return courseType;
    }

    // ---------------------------------------------------------------- download results

    public void onPlacementResourcesReady() {
        proceedToNextStep();
    }

    public void onPlacementWordResourcesReady(int wordId) {
        proceedToNextStep();
    }

    public void onLessonResourcesReady(int unitId, int lessonId) {
        proceedToNextStep();
    }

    // ---------------------------------------------------------------- playing state and header

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isOverlayVisible() {
        View overlay = findViewById(R.id.gameOverlay);
        return settingsOpen || (overlay != null && overlay.getVisibility() == View.VISIBLE);
    }

    public void setSettingsOpen(boolean open) {
        settingsOpen = open;
    }

    public void setProgressRatio(int total, int index, boolean animate) {
        if (total > 0) updateProgress(index * 100f / total);
    }

    // ---------------------------------------------------------------- sounds

    /**
     * Plays an item's audio of the course language; slow plays it at reduced speed.
     */
    public SoundResult playSound(int type, int audioId, boolean slow, long delay) {
        return playWordAudio(type, languageId, audioId, slow, delay);
    }

    public SoundResult playWordAudio(int type, int language, int audioId, boolean slow, long delay) {
        long duration = soundPlayer.playSound(language, type, null, audioId, slow ? 0.75f : 1f, delay);
        return new SoundResult(duration);
    }

    public SoundResult playWordAudio(int type, int audioId, boolean slow, long delay) {
        return playSound(type, audioId, slow, delay);
    }

    public SoundResult playAudio(int type, int audioId, boolean slow, long delay) {
        return playSound(type, audioId, slow, delay);
    }

    public SoundResult playWordSound(int type, int audioId, boolean slow, long delay) {
        return playSound(type, audioId, slow, delay);
    }

    /**
     * Plays the phrase audio (phrase games).
     */
    public SoundResult playPhraseAudio(int audioId, int type, boolean slow, long delay) {
        return playSound(type, audioId, slow, delay);
    }

    /**
     * After an answer the word is played again; its length sets the pause before the next word.
     */
    public SoundResult registerAnswer(int type, int audioId, boolean slow, long delay) {
        return playSound(type, audioId, slow, delay);
    }

    /**
     * The choose-word screens report their answers by the sound they ask for: counted like the
     * other games' answers.
     */
    public void playAnswerSound(int correct) {
        setAnswerResult(correct);
    }

    // ---------------------------------------------------------------- answers

    /**
     * 1 right, 0 wrong: counted for the results screen and answered with its sound.
     */
    public void setAnswerResult(int correct) {
        placementAnswered = true;
        if (correct == 1) correctAnswers++;
        else {
            wrongAnswers++;
            placementMisses++;
        }
        soundPlayer.playFeedback(correct == 1 ? 1 : 0);
    }

    public void showAnswerResult(int correct) {
        setAnswerResult(correct);
    }

    public void setAnswerState(int correct) {
        setAnswerResult(correct);
    }

    public void showAnswerFeedback(int correct) {
        setAnswerResult(correct);
    }

    public void setPairMatched(boolean matched) {
        pairMatched = matched;
    }

    /**
     * Keeps one seen word of a flash-card game (result game id responseId) with its result (0 wrong,
     * 1 right) for the progress table and the results screen.
     */
    public void recordAnswer(int type, int index, int responseId, int memorizeId, int wordId, String text, int result) {
        allResults.add(new WordResult(type, wordId, responseId, result, 0L));
    }

    /**
     * Writes the answers kept so far into the progress table.
     */
    public final void saveResults() {
        if (savedResults < allResults.size()) {
            new LearningProgressTask(this, languageId, new ArrayList<>(allResults.subList(savedResults, allResults.size())), true).init(this, languageId).execute();
            savedResults = allResults.size();
        }
    }

    /**
     * A hint with none left: the game closes with RESULT_HINT_SHOP, for which the main screen opens
     * the store's hint page.
     */
    public void openHintShop() {
        saveResults();
        setResult(RESULT_HINT_SHOP);
        finish();
    }

    @Override
    public void closeGame() {
        saveResults();
        setResult(Activity.RESULT_OK);
        finish();
    }
}
