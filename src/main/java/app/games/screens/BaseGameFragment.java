package app.games.screens;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.billing.CountStats;
import app.billing.GameProgress;
import app.billing.QuestionLoader;
import app.model.PhraseEntry;
import app.model.WordEntry;
import app.model.WordListParcel;
import hint.HintController;
import hint.HintOptions;
import app.res2.DrawableIds;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import models.UserSettings;
import models.WordResult;

/**
 * Base of the screens shown by the game host (wpActivity): the games, the game circle and the
 * end-of-game screens. It reads the host's arguments ("gameId", "reviewAppID", "gameTypeFlag",
 * "TopicID", "SubtopicID", "listWordsID") into the fields the screens use, under the names each
 * screen uses for them, and gives the screens the answer, hint and leave steps they share.
 */
public class BaseGameFragment extends Fragment {

    // host
    public WeakReference<Activity> activityRef;
    public WeakReference<Activity> activityReference;
    public WeakReference<Activity> hostActivity;

    // course type (2 words, 3 phrases, 1 alphabet)
    public int gameType;
    public int lessonType;
    public int groupId;
    public int courseType;
    public int courseId;
    public int appId;
    public int sessionTag;
    public int sessionId;
    public int gameKey;
    public int packType;

    // game and round
    public int gameId;
    public int circleGameId;
    public int targetId;
    public int gameMode;
    public int userMode;
    public int topicId;
    public int subtopicId;
    public int lessonId;
    public int levelId;
    public int unitId;
    public int playerId;
    public String packageName;
    public int level;
    public int gameLevel;
    public int levelCount;
    public int levelLimit;
    public int lastGameId;
    public int sourceArg;
    public int pairArg;
    public String progressFilter = "";
    public int stageId;
    public int colorTheme;
    public String lessonName;
    public String wordPattern = "";

    // languages
    public int languageId;
    public int language;
    public int primaryLanguageId;
    public int nativeLanguageId;
    public int baseLanguageId;
    public int secondaryLanguageId;

    // settings
    public UserSettings gameSettings;
    public UserSettings prefs;
    public UserSettings displaySettings;
    public UserSettings languageSettings;
    public UserSettings settings;
    public int inputMode;
    public int layoutType;
    public int layoutMode;
    public int filterMode;
    public int orientation;
    public int layoutDirection;
    public Typeface typeface;

    // state
    public boolean handsFree;
    public boolean showAnimation = true;
    public boolean showIntro;
    public boolean hideButtons;
    public boolean showTranslations = true;
    public boolean hasAccess;
    public int choiceState;
    public int answerState;
    public boolean clickable = true;
    public boolean isClickable = true;
    public boolean busy = true;
    public boolean canAnswer = true;
    public boolean answerEnabled = true;
    public int mistakes;
    public int mistakeCount;
    public int attempts;
    public HintController hintController;
    public boolean showHints = true;
    public int writeIndex;
    public int hiddenWords;

    // words of the round
    public ArrayList<WordEntry> entries = new ArrayList<>();
    public ArrayList<WordEntry> allEntries = new ArrayList<>();
    public ArrayList<WordEntry> gameContents = new ArrayList<>();
    public ArrayList<WordResult> words = new ArrayList<>();
    public PhraseEntry currentWord;
    public ArrayList<WordEntry> gameWords = new ArrayList<>();
    public ArrayList<WordEntry> lessonWords = new ArrayList<>();
    public PhraseEntry gameSession;
    public PhraseEntry gameData;
    public PhraseEntry item;
    public PhraseEntry phrase;
    public int phraseId;
    public QuestionLoader database;
    public QuestionLoader wordRepository;

    private Handler nextHandler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activityRef = new WeakReference<>((Activity) context);
            activityReference = activityRef;
            hostActivity = activityRef;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        gameType = args.getInt("reviewAppID", args.getInt("AppID", 2));
        lessonType = groupId = courseType = courseId = appId = gameType;
        sessionTag = sessionId = gameKey = gameType;
        gameId = args.getInt("gameId", -1);
        circleGameId = targetId = args.getInt("CircleGameID", gameId);
        gameMode = userMode = packType = args.getInt("gameTypeFlag", 0);
        topicId = args.getInt("TopicID", -1);
        subtopicId = args.getInt("SubtopicID", -1);
        colorTheme = args.getInt("colorTheme", 1);
        handsFree = args.getBoolean("handsFree", false);

        languageId = primaryLanguageId = language = AppUtils.getOrCreateStoredValue(context);
        nativeLanguageId = baseLanguageId = secondaryLanguageId = AppUtils.getLanguageId(context);
        progressFilter = new GameProgress(context).getGameLevel(gameType);
        levelId = unitId = gameLevel = stageId = firstLevel(progressFilter);
        // The picture games read the course type as "level", the game id as "lessonId" and the
        // played levels as "wordPattern" or "lessonName" (e.g. WordChoiceBuilder.buildOptions).
        level = gameType;
        lessonId = gameId;
        wordPattern = lessonName = progressFilter;
        lastGameId = Math.max(args.getInt("lastGameId", 0), 0);
        sourceArg = topicId;
        pairArg = subtopicId;

        gameSettings = prefs = displaySettings = languageSettings = settings = AppPreferences.getLanguageSettings(context);
        // the learner's input choice (keyboard 1, letter chips 0), which the write-in games read
        inputMode = settings.getInputMode();
        // the results screen lays out its word lists by it: 1 portrait (stacked), 2 landscape (side by side)
        choiceState = orientation = getResources().getConfiguration().orientation;
        layoutDirection = getResources().getConfiguration().getLayoutDirection();
        showAnimation = savedInstanceState == null;

        database = wordRepository = new QuestionLoader(context);
        WordListParcel parcel = args.getParcelable("listWordsID");
        if (parcel != null && parcel.getWords() != null) {
            entries = new ArrayList<>(parcel.getWords());
            allEntries = new ArrayList<>(entries);
            gameContents = gameWords = lessonWords = entries;
        }
        playerId = topicId;
        packageName = context.getPackageName();
        if (!entries.isEmpty()) {
            WordEntry first = entries.get(0);
            phrase = database.loadPresentationDetail(first.getType(), first.getId());
            gameSession = gameData = item = currentWord = placed(phrase);
            phraseId = first.getId();
        }
    }

    public final wpActivity host() {
        return activityRef != null && activityRef.get() instanceof wpActivity ? (wpActivity) activityRef.get() : null;
    }

    // ---------------------------------------------------------------- answers

    /**
     * Keeps an answer (0 wrong, 1 right first try, 2 with the hint) of a word of this course type
     * for the progress table and the results screen. The screens pass various ids first; the
     * word's type is the course type.
     */
    public void logAnswer(int type, int level, int wordId, int answer) {
        if (host() != null) {
            host().getAllResults().add(new WordResult(gameType, wordId, gameId, answer, 0L));
        }
    }

    public void saveAnswer(int type, int level, int wordId, int answer) {
        logAnswer(type, level, wordId, answer);
    }

    public void saveResult(int type, int level, int wordId, int answer) {
        logAnswer(type, level, wordId, answer);
    }

    /**
     * The answer state shown while a word is played (a letter right, the hint used); the word's
     * result is kept once, when the round ends.
     */
    public void reportAnswer(int answer) {
        setAnswerState(answer);
    }

    public void recordResult(int topic, int subtopic, int wordId, int answer) {
        logAnswer(gameType, level, wordId, answer);
    }

    /**
     * The end screens tell the host the player's choice: 1 a word list opened, -1 continue.
     */
    public void sendAnswer(int action) {
        if (action == -1 && host() != null) host().setPlaying(false);
    }

    public void showResult(long delay) {
        scheduleNext(delay);
    }

    public void setAnswerState(int answer) {
        answerState = answer;
    }

    public void setFeedback(int answer) {
        setAnswerState(answer);
    }

    public void updateProgress(int answer) {
        setAnswerState(answer);
    }

    /**
     * After delay ms the host moves on to the next round.
     */
    public void scheduleNext(long delay) {
        if (nextHandler == null) nextHandler = new Handler();
        nextHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && host() != null) host().proceedToNextStep();
            }
        }, delay);
    }

    public void setDelay(long delay) {
        scheduleNext(delay);
    }

    public void finishGame(long delay) {
        scheduleNext(delay);
    }

    @Override
    public void onDestroy() {
        if (nextHandler != null) nextHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---------------------------------------------------------------- hints

    /**
     * A hint of a game takes one of the learner's hints (CountStats: an easy one, type 1, while any
     * are left, else a smart one, type 2), also taken off the cloud's count through the pending
     * hints of its type. With none left the game closes into the store's hint page.
     */
    public boolean canSelect(int gameCode) {
        Context context = getContext();
        if (context == null) return false;
        CountStats counts = new CountStats();
        int[] stock = counts.getCounts(context);
        int type = stock[0] > 0 ? 1 : stock[1] > 0 ? 2 : 0;
        if (type == 0) {
            if (host() != null) host().openHintShop();
            return false;
        }
        counts.addGameCounts(context, type == 1 ? -1 : 0, type == 2 ? -1 : 0);
        AppPreferences.addHintsTemp(context, type, -1);
        return true;
    }

    public boolean useHint(int gameCode) {
        return canSelect(gameCode);
    }

    public boolean isKeyAllowed(int gameCode) {
        return canSelect(gameCode);
    }

    public boolean isLetterAllowed(int gameCode) {
        return canSelect(gameCode);
    }

    public boolean isHiddenState(int gameCode) {
        return canSelect(gameCode);
    }

    public boolean isActionAllowed(int gameCode) {
        return canSelect(gameCode);
    }

    /**
     * Replaying the audio gives the answer away, so it counts as a hint of the game.
     */
    public boolean canReplayAudio(int limit) {
        return limit > 0 || canSelect(gameId);
    }

    public boolean canCheckAnswers(int gameCode) {
        return true;
    }

    public void registerHintUse(int gameCode, int count) {
        if (getContext() != null) AppPreferences.addHintsTemp(getContext(), gameCode, -count);
    }

    // ---------------------------------------------------------------- views

    public void setAnswerBackground(View view, int drawableId) {
        if (view != null && getContext() != null) {
            view.setBackground(ContextCompat.getDrawable(getContext(), drawableId));
        }
    }

    public void setCardBackground(LinearLayout card, int drawableId) {
        setAnswerBackground(card, drawableId);
    }

    /**
     * Marks the answer to notice with a short pulse.
     */
    public void highlightView(View view, boolean highlight) {
        if (view == null) return;
        if (highlight) {
            view.animate().scaleX(1.05f).scaleY(1.05f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
                }
            }).start();
        } else {
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
    }

    public void highlightView(View view, TextView text, boolean highlight) {
        highlightView(view, highlight);
    }

    public void highlightView(View view, int id, boolean highlight) {
        highlightView(view, highlight);
    }

    public void highlightCard(View card, boolean highlight) {
        highlightView(card, highlight);
    }

    public void showHintPair(View first, View second, boolean highlight) {
        highlightView(first, highlight);
        highlightView(second, highlight);
    }

    public void selectLetter(View view, int id, boolean correct) {
        highlightView(view, correct);
    }

    public void animateChip(View view, int id, boolean animate) {
        highlightView(view, animate);
    }

    /**
     * Shakes a wrong answer sideways.
     */
    public void shakeView(View view) {
        if (view == null) return;
        android.animation.ObjectAnimator.ofFloat(view, "translationX", 0, 20, -20, 15, -15, 6, -6, 0)
                .setDuration(400).start();
    }

    // ---------------------------------------------------------------- buttons and hints

    /**
     * Background of a game button: 0 the answer button, 1 pressed/right.
     */
    public int getButtonBackground(int state) {
        return state == 0 ? DrawableIds.answerBackground : DrawableIds.answerCorrect;
    }

    public int getBackgroundId(int state) {
        return state == 0 ? DrawableIds.nextButtonBackground : DrawableIds.answerDefault;
    }

    /**
     * Icon of the skip ("don't know") button.
     */
    public int getIconId(int state) {
        return getDontKnowIcon(state);
    }

    public int getDontKnowIcon(int state) {
        return DrawableIds.nextButtonBackground;
    }

    /**
     * 1 shows the pause state of the play button, -1 the play state. In a hands-free session the
     * stored play state follows, which the session's poll keeps playback in line with.
     */
    public void setPlayState(ImageView button, int state) {
        if (button != null && getContext() != null) {
            button.setBackground(ContextCompat.getDrawable(getContext(), state == 1 ? DrawableIds.pauseButtonBackground : DrawableIds.playButtonBackground));
            if (handsFree) AppPreferences.setHandsFreePlayState(getContext(), state == 1);
        }
    }

    public void setViewerState(ImageViewer viewer, int wordId, boolean show) {
        if (viewer != null) viewer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * After a pause the word of the layout is played again and its text shown.
     */
    public void scheduleAudio(final View layout, final TextView text, final boolean play) {
        if (nextHandler == null) nextHandler = new Handler();
        nextHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || host() == null || currentWord == null) return;
                if (text != null) text.setVisibility(View.VISIBLE);
                if (play) host().playSound(gameType, currentWord.getAudioId(), false, 0L);
            }
        }, 600L);
    }

    public void moveWriteIndex(int step) {
        writeIndex += step;
    }

    /**
     * The hand hint of a kind (HintController.SWIPE ...) over the screen.
     */
    public void showHint(int kind, int value) {
        if (getActivity() == null || getView() == null) return;
        if (hintController == null) hintController = new HintController();
        hintController.showHint(getActivity(), new HintOptions(gameType, gameId, getView(), kind == HintController.SWIPE ? getView() : null, true, null, -1, -1), 300L);
    }

    public void hideHint(int hintId) {
        if (hintController != null) hintController.dismissHint(getActivity(), hintId, 0);
    }

    public void selectWord(WordEntry word) {
        if (word != null) {
            phrase = database.loadPresentationDetail(word.getType(), word.getId());
            gameSession = gameData = item = currentWord = placed(phrase);
            phraseId = word.getId();
        }
    }

    public int getHiddenWordCount() {
        return hiddenWords;
    }

    /**
     * Counts the words of the round the user has hidden (already known).
     */
    public void updateHiddenWords() {
        int count = 0;
        for (WordEntry entry : allEntries) {
            if (entry.isHidden()) count++;
        }
        hiddenWords = count;
    }

    /**
     * The choice at optionId is right when it is the asked word.
     */
    public boolean isItemUnlocked(Context context, int wordId, int optionId) {
        return wordId == optionId;
    }

    public boolean isCorrectChoice(Context context, int wordId, int optionId) {
        return wordId == optionId;
    }

    public void showGameResult(long delay) {
        scheduleNext(delay);
    }

    public void startTimer(long delay) {
        scheduleNext(delay);
    }

    public void saveAnswer(int type, PhraseEntry entry, int wordId, int answer) {
        logAnswer(type, level, wordId, answer);
    }

    /**
     * The item with the topic, subtopic and level of this game.
     */
    public final PhraseEntry placed(PhraseEntry entry) {
        if (entry != null) {
            entry.groupId = topicId;
            entry.categoryId = subtopicId;
            entry.subtopicId = subtopicId;
            entry.level = levelId;
            entry.type = gameType;
        }
        return entry;
    }

    private static int firstLevel(String levels) {
        try {
            return Integer.parseInt(levels.split(",")[0].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public boolean isViewReady() {
        return isAdded() && getView() != null;
    }

    /**
     * x and y of view inside root.
     */
    public int[] getRelativePosition(RelativeLayout root, View view) {
        int[] rootPos = new int[2];
        int[] viewPos = new int[2];
        root.getLocationOnScreen(rootPos);
        view.getLocationOnScreen(viewPos);
        return new int[]{viewPos[0] - rootPos[0], viewPos[1] - rootPos[1]};
    }

    public void setProgressValue(int value) {
        if (host() != null && value >= 0) host().updateProgress(value);
    }

    // ---------------------------------------------------------------- letters

    /**
     * Letters match regardless of case.
     */
    public boolean lettersMatch(Character a, Character b) {
        return a != null && b != null && Character.toLowerCase(a.charValue()) == Character.toLowerCase(b.charValue());
    }

    public int countLetters(String text) {
        int count = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (Character.isLetter(text.charAt(i))) count++;
            }
        }
        return count;
    }

    /**
     * The highest level of the chosen levels (0 when none); games restricted to a level are
     * listed from it on.
     */
    public int computeLevelLimit() {
        int limit = 0;
        if (progressFilter != null) {
            for (String part : progressFilter.split(",")) {
                try {
                    limit = Math.max(limit, Integer.parseInt(part.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return limit;
    }

    /**
     * Icon of a game by its number within the course (game id minus the course base).
     */
    public int getGameIconRes(int index) {
        return DrawableIds.gameIcon;
    }

    // ---------------------------------------------------------------- leaving

    public void navigateBack() {
        leaveGame();
    }


    public void handleBackPressed() {
        leaveGame();
    }

    public void handleBack() {
        leaveGame();
    }

    public void exitGame() {
        leaveGame();
    }

    public void leaveGame() {
        if (getActivity() instanceof AbstractActivity) {
            ((AbstractActivity) getActivity()).closeGame();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
