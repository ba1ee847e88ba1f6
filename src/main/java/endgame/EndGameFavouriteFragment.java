/*
 * Shows the favourites end screen. It stamps the current time as the end-game rate time, shows how
 * many favourites this session added and the app's favourite total, and offers a checkbox whose
 * state feeds the end-game favourite preference. Move-next stores the opposite of the box, closes
 * the end game and posts a GameEvent 200 ms later. Close and back write false only when the box is
 * checked, then open screen 24 on the host wpActivity. appId, gameContents and activityReference
 * are inherited, not set here.
 */
package endgame;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.course.CourseContentManager;
import events.GameEvent;
import app.model.WordEntry;
import app.games.screens.BaseGameFragment;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;

public class EndGameFavouriteFragment extends BaseGameFragment {

    /**
     * Captured in onViewCreated and reused by the click handlers and data methods, so those rely
     * on the view having been created.
     */
    private Context context;
    private CheckBox checkBoxCourse;

    //region Fragment Override

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.endGameFavourite, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();
        if (context != null) {

            int countCurSes = 0;
            if (getArguments() != null) {
                // Pending favourites already counted when the session began, default 0;
                // countNewFavourites subtracts this value.
                countCurSes = getArguments().getInt("curSesFavCount", 0);
            }

            // Written every time the view is created, including recreation after a restore.
            AppPreferences.setEndGameRate(context, AppUtils.getCurrentTime());

            LinearLayout linMoveNext = (LinearLayout) view.findViewById(ResourceIds.moveNextButton);
            LinearLayout linClose = (LinearLayout) view.findViewById(ResourceIds.closeButton);
            LinearLayout layoutCheckBox = (LinearLayout) view.findViewById(ResourceIds.checkBoxLayout);
            checkBoxCourse = (CheckBox) view.findViewById(ResourceIds.checkBox);
            TextView txtEndGame = (TextView) view.findViewById(ResourceIds.endGameText);
            TextView txtViewWords = (TextView) view.findViewById(ResourceIds.wordsCountText);


            // For example, 5 game contents with a pending sync and a curSesFavCount of 2 give
            // "+3".
            String txtCollections = "+" + countNewFavourites(countCurSes);
            txtEndGame.setText(txtCollections);

            // App id 2 selects the primary string and any other app the secondary one. Both are
            // filled with the total favourite count for this app's type.
            txtViewWords.setText(getResources().getString(appId == 2 ? StringIds.favouritesCountPrimary : StringIds.favouritesCountSecondary, String.valueOf(countFavourites())));

            checkBoxCourse.setChecked(false);

            TouchFadeListener touchCheckBox = new TouchFadeListener(layoutCheckBox, true);
            touchCheckBox.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    // A tap anywhere on the row toggles the box.
                    checkBoxCourse.toggle();
                    return false;
                }
            });
            TouchFadeListener touchMove = new TouchFadeListener(linMoveNext, true);
            touchMove.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    // Stores the opposite of the box: unchecked saves true, checked saves false.
                    if(checkBoxCourse != null)
                        AppPreferences.setEndGameFavorite(context, !checkBoxCourse.isChecked());

                    ((AbstractActivity) context).closeEndGame();

                    // A Handler built here uses the looper of the thread running this click. The
                    // event is posted 200 ms after closeEndGame is called.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new GameEvent(13, 14));
                        }
                    }, 200);

                    return false;
                }
            });
            TouchFadeListener touchClose = new TouchFadeListener(linClose, true);
            touchClose.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    applyFavourite();

                    return false;
                }
            });
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().trackScreen(getActivity(), "screen_end_game_favourite");

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            applyFavourite();

                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }
    //endregion

    //region Other Methods
    private void applyFavourite() {
        // Unlike move-next, only a checked box writes anything, and it always writes false. An
        // unchecked box leaves the preference as it was.
        if (checkBoxCourse != null && checkBoxCourse.isChecked())
            AppPreferences.setEndGameFavorite(context, false);

        ((wpActivity) activityReference.get()).showScreen(appId, 24, -1, 1, true);
    }
    //endregion

    //region Data
    private int countFavourites() {
        // Total favourites of this app's type for the stored user value. A fresh manager is built
        // on each call.
        return new CourseContentManager(context, AppUtils.getOrCreateStoredValue(context)).getFavoriteIdsOfType(appId).size();
    }

    private int countNewFavourites(int countAtSessionStart) {
        int countNow = 0;
        // A null or empty gameContents gives 0. Otherwise each item is cast to WordEntry and
        // counts when its id has a pending sync for this app.
        if (gameContents != null && !gameContents.isEmpty()) {
            CourseContentManager manager = new CourseContentManager(context, AppUtils.getOrCreateStoredValue(context));
            int pendingAdds = 0;
            for (Object item : gameContents) {
                WordEntry gameContent = (WordEntry) item;
                if (manager.hasPendingSync(context, appId, gameContent.getId())) {
                    pendingAdds++;
                }
            }
            countNow = pendingAdds;
        }


        // The result drops below zero when fewer pending items remain than at session start; for
        // example, 1 now and 3 at the start gives -2.
        return countNow - countAtSessionStart;
    }
    //endregion
}
