/*
 * Shows an end-of-game screen about levels, for words when gameType is 2 and for phrases
 * otherwise. The title shows the stored count of available items, and the description is HTML with
 * a highlighted second part. Next saves progress in a LearningProgressTask, closes the end game
 * and posts an AppEvent half a second later. Replay, Close, the Back key and a leftward swipe of
 * the root view all lead to startLevel. Replay gets there through a GameEvent of type 4 that this
 * fragment receives itself while it is registered between onStart and onStop.
 */
package endgame;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.billing.LearningProgressTask;
import app.games.screens.BaseGameFragment;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.res2.ColorIds;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import events.AppEvent;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import events.GameEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class EndGameLevelsFragment extends BaseGameFragment
{
    /**
     * Kept so that SwipeDismissListener can move the whole screen.
     */
    public View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsPrimary.fragmentEndGameLevels, container, false);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event)
    {
        if (event != null)
        {
            if (event.getType() == 4)
            {
                startLevel();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        LinearLayout next = view.findViewById(ResourceIds.nextButton);
        TextView levelTitle_tv = view.findViewById(ResourceIds.levelTitle);
        TextViewCustom levelDescription_tv = view.findViewById(ResourceIds.levelDescription);
        LinearLayout laterKnow = view.findViewById(ResourceIds.checkBoxContainer);
        final CheckBox checkBox = view.findViewById(ResourceIds.checkBox);
        LinearLayout closeGame = view.findViewById(ResourceIds.closeButton);
        ImageView book = view.findViewById(ResourceIds.bookImage);
        LinearLayout replayLevel = view.findViewById(ResourceIds.replayLevelButton);

        // The preference key follows the same choice as the title: "words" for gameType 2,
        // otherwise "phrases".
        int size = AppPreferences.getAvailableResource(getContext(), (gameType == 2) ? ("words") : ("phrases"));

        levelTitle_tv.setText(getResources().getString((gameType == 2) ? StringIds.wordsLevelsTitle : StringIds.phrasesLevelsTitle, String.valueOf(size)));

        // The colour is read as a string so it can go into the HTML font tag.
        String colorCode = getResources().getString(ColorIds.highlightColor);

        // With description A, colour C and highlight B, the text becomes "A<br><font
        // color='C'>B</font>", which puts B on its own line in colour C.
        levelDescription_tv.setTextHtml(getResources().getString(StringIds.levelsDescription) + "<br><font color=" + "'" + colorCode + "'" + ">" + getResources().getString(StringIds.levelsDescriptionHighlight) + "</font>");

        book.setBackgroundResource(DrawableIds.bookBackground);

        new TouchFadeListener(next, true).setClickFilter(clickedView ->
        {
            // The words are copied into a new ArrayList, so the task gets its own list and not the
            // fragment's.
            new LearningProgressTask(getActivity(), AppUtils.getOrCreateStoredValue(getContext()), new ArrayList<>(words), levelCount).execute();

            ((wpActivity) activityRef.get()).closeEndGame();

            // A no-argument Handler posts to the looper of the calling thread, here the UI thread.
            // AppEvent(3) is posted 500 ms after the end game is closed.
            new Handler().postDelayed(() -> org.greenrobot.eventbus.EventBus.getDefault().post(new AppEvent(3)), 500);
            return false;
        });

        new TouchFadeListener(replayLevel, true).setClickFilter(clickedView ->
        {
            // Every subscriber receives this event, including this fragment, whose onMessageEvent
            // then calls startLevel.
            org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(targetId, 4));
            return false;
        });

        if(getContext() != null)
        {
            checkBox.setButtonDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), DrawableIds.checkBoxButton));
        }

        // The row flips the checkbox, then stores the opposite of its new state. For example,
        // unchecked becomes checked and false is stored.
        new TouchFadeListener(laterKnow, true).setClickFilter(clickedView ->
        {
            checkBox.setChecked(!checkBox.isChecked());
            AppPreferences.setEndGameLevel(getContext(), !checkBox.isChecked());
            return false;
        });

        // A CompoundButton toggles itself before its click listener runs, so a direct tap also
        // stores the opposite of the new checked state, just as the row does.
        checkBox.setOnClickListener(v -> AppPreferences.setEndGameLevel(getContext(), !checkBox.isChecked()));

        new TouchFadeListener(closeGame, true).setClickFilter(v -> {
            goToNextScreenFromKey();
            return false;
        });

        // The swipe listener is attached to the root, so touches that no child handles drive the
        // drag.
        rootView.setOnTouchListener(new SwipeDismissListener());
    }

    /**
     * Lets the view follow the finger only to the left. A release after moving only leftward
     * slides the screen off and starts the level, and any other release slides it back.
     */
    public class SwipeDismissListener implements View.OnTouchListener
    {
        /**
         * The offset between the view's x and the finger's raw x at ACTION_DOWN, so the view keeps
         * the point where it was grabbed.
         */
        public float diffX = 0;
        /**
         * The leftmost x reached during the drag. A move is followed only if it goes further left
         * than this.
         */
        public float endX = 0;
        /**
         * The resting screen x, read on the first touch. The value 0 means "not read yet", so a
         * view resting at screen x 0 is read again on each touch.
         */
        public float xOrig = 0;
        /**
         * Set true when a move does not go further left, and cleared only by a move that does. It
         * keeps its value from one gesture to the next.
         */
        public boolean startedMove = false;

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            event.getAction();

            if(xOrig == 0)
            {
                int[] screenPos = new int[2];
                v.getLocationOnScreen(screenPos);
                xOrig = screenPos[0];
            }

            switch (event.getAction())
            {
                // Returning true here is what makes the later MOVE and UP events arrive at this
                // listener.
                case MotionEvent.ACTION_DOWN:

                    endX = v.getX();
                    diffX = v.getX() - event.getRawX();

                    return true;

                case MotionEvent.ACTION_MOVE:
                {
                    // Example: down at raw x 300 with view x 0 gives diffX -300. A move to 250
                    // puts the view at -50, and a later move to 260 gives -40, which is not left
                    // of -50, so startedMove becomes true.
                    if ((event.getRawX() + diffX) < endX)
                    {
                        startedMove = false;
                        endX = event.getRawX() + diffX;

                        rootView.animate()
                                .x(event.getRawX() + diffX)
                                .setDuration(0)
                                .start();

                        return true;
                    }
                    else
                    {
                        startedMove = true;
                    }

                    break;
                }

                // If startedMove is still false at release, including a tap with no move, the
                // screen slides to x -1000 over 500 ms and startLevel runs right away, without
                // waiting for the animation.
                case MotionEvent.ACTION_UP:
                {
                    if (!startedMove)
                    {
                        rootView.animate()
                                .x(-1000)
                                .setDuration(500)
                                .setInterpolator(new LinearInterpolator())
                                .start();

                        goToNextScreenFromKey();

                        return true;
                    }
                    break;
                }
            }

            // Any other case slides the view back to where it started
            rootView.animate()
                    .x(xOrig)
                    .setDuration(500)
                    .start();
            // After a snap back the event is not consumed.
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this))
        {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        new ScreenTracker().trackScreen(getActivity(), "screen_end_game_levels");

        if(getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            goToNextScreenFromKey();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    private void goToNextScreenFromKey()
    {
        startLevel();
    }

    private void startLevel()
    {
        // Both fields are set, to 201 for words and 301 otherwise, before the screen change is
        // requested.
        targetId = (gameType == 2) ? 201 : 301;
        levelId = targetId;

        ((wpActivity) activityRef.get()).showScreen(gameType, 24, -1, 1, true);
    }
}
