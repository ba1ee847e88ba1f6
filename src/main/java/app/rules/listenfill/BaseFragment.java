package app.rules.listenfill;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.media.SoundEffectPlayer;
import app.model.MediaItem;
import app.res2.DrawableIds;

/**
 * Base of the alphabet rules screens. Reads the screen's arguments ("gameType" 2 rules or 4 the
 * alphabet, "reviewAppID", "SubtopicID" the lesson (else "TopicID", the word's lesson), "wordId", "word",
 * "formName", "formType", "mediaItems"), holds the host (its game session) and plays the words.
 */
public class BaseFragment extends Fragment {

    public AbstractActivity session;
    public RulesActivity rulesActivity;
    public int gameType = 2;
    public int courseId = 1;
    public int parentId;
    public int parentMediaId;
    public int lessonMediaId;
    public int ruleId;
    public ArrayList<AbstractActivity.WordState> wordEntries = new ArrayList<>();
    public int totalStars;
    public boolean clickPending = true;
    public boolean animateIntro = true;
    public boolean interactive = true;
    public int currentPosition;

    public int wordId;
    public String word = "";
    public String formName;
    public String formType;
    public int infoType;
    public ArrayList mediaItems = new ArrayList();

    public SoundEffectPlayer soundPlayer;
    public long lastTap;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AbstractActivity) {
            session = (AbstractActivity) context;
            wordEntries = session.wordStates;
            totalStars = session.getTotalStars();
        }
        if (context instanceof RulesActivity) {
            rulesActivity = (RulesActivity) context;
        }
        soundPlayer = new SoundEffectPlayer(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        gameType = args.getInt("gameType", gameType);
        courseId = args.getInt("reviewAppID", courseId);
        parentMediaId = args.getInt("SubtopicID", args.getInt("TopicID", args.getInt("TopicsID", 0)));
        parentId = parentMediaId;
        lessonMediaId = args.getInt("SubtopicID", 0);
        wordId = args.getInt("wordId", 0);
        word = args.getString("word", "");
        formName = args.getString("formName");
        formType = args.getString("formType");
        ArrayList items = (ArrayList) args.getSerializable("mediaItems");
        if (items != null) {
            mediaItems = items;
            if (wordId == 0 && !items.isEmpty()) {
                MediaItem first = (MediaItem) items.get(0);
                wordId = first.getId();
                ruleId = first.getParentId();
                word = first.getWord();
                formName = first.getFormName();
                formType = first.getFormType();
                infoType = first.getInfoType();
            }
        }
        if (savedInstanceState != null) {
            animateIntro = false;
            currentPosition = savedInstanceState.getInt("currentPosition");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentPosition", currentPosition);
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    /**
     * The word's rule name in the header.
     */
    public void updateTitle(int mediaId) {
        if (rulesActivity != null && getContext() != null) {
            rulesActivity.updateTitle(AppUtils.getMediaOrGameName(getContext(), 1, gameType == 2 ? 101 : 117), false);
        }
    }

    /**
     * Plays the word's audio (its media id), slowly when asked, after delay ms.
     */
    public void playWord(int mediaId, boolean slow, int delay) {
        if (soundPlayer != null && getContext() != null) {
            soundPlayer.playSound(AppUtils.getOrCreateStoredValue(getContext()), 1, null, mediaId, slow ? 0.75f : 1f, delay);
        }
    }

    public void playWordAudio(int mediaId) {
        playWord(mediaId, false, 0);
    }

    public void stopPlayback() {
        if (soundPlayer != null) soundPlayer.cancelPendingPlayback();
    }

    /**
     * Keeps the answer (1 right, 2 shown) for the end screen and stores it in alphabetWordsState.
     */
    public void updateWordState(int mediaId, int state) {
        if (session != null) {
            session.recordWordState(courseId, parentMediaId, ruleId, gameType, mediaId, state);
        }
    }

    /**
     * What the screen reports to its host: 106 the word is done (the next screen follows).
     */
    public void showMessage(int message) {
        interactive = false;
        if (session != null) session.onScreenMessage(message);
    }

    /**
     * Chip look: 1 answered (correct background, no longer tappable), else the plain chip.
     */
    public void setChipState(LinearLayout layout, TextViewCustom text, int state) {
        if (layout == null) return;
        layout.setBackgroundResource(state == 1 ? DrawableIds.choice_correct_background : DrawableIds.chipBackground);
        layout.setClickable(state != 1);
    }

    /**
     * Taps closer than 500 ms apart are ignored.
     */
    public boolean canHandleTap() {
        long now = System.currentTimeMillis();
        if (now - lastTap < 500) return false;
        lastTap = now;
        return true;
    }

    public void highlightView(View view, boolean highlight) {
        if (view == null) return;
        view.animate().scaleX(highlight ? 1.1f : 1f).scaleY(highlight ? 1.1f : 1f).setDuration(300).start();
    }

    /**
     * A word page came into view: its audio is played.
     */
    public void onWordSelected(int mediaId) {
        playWord(mediaId, false, 300);
    }

    /**
     * Which end-screen button is pulsing: 1 continue.
     */
    public void setAnimatedButton(int button) {
        clickPending = true;
    }
}
