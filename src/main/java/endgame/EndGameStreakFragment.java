/*
 * Shows the user's study streak when a game ends, then sends them on to the right next screen.
 * onViewCreated reads the arguments and starts a loading animation. It waits for the list's first
 * layout so it can size seven day cells. It then asks StudyTracker for the week's durations and
 * fills the streak count, the goal text and a horizontal list in the callback. The close button,
 * the hardware back key and an AppEvent with action 4 all go through navigateNext. That method
 * picks the exit from appId, gameType and the type of the hosting activity. EventBus registration
 * follows onStart/onStop, so events only arrive while the fragment is started.
 */
package endgame;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SpeedyLinearLayoutManager;

import java.util.ArrayList;

import app.adapter.CardAdapter;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import events.GameEvent;
import events.AppEvent;
import res.R;
import app.billing.StudyTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameStreakFragment extends Fragment {

    /**
     * In navigateNext, showGoal only matters for gameType 13 inside a wpActivity, where it opens
     * screen 31 instead of closing the game. seeStats is then either forwarded in that screen's
     * bundle or triggers a delayed GameEvent(36).
     */
    public boolean showGoal;
    public boolean seeStats;

    /* ================= ARGUMENTS ================= */

    public int gameType;
    /**
     * Arguments give this a default of 2 when the "AppID" key is absent, and a value of 1 selects
     * the first branch of navigateNext.
     */
    public int appId;

    public EndGameStreakFragment() {}

    /* ================= UI ================= */

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The resource and AppUtils calls below need a context, so a detached fragment builds
        // nothing.
        if(getContext() == null) return;

        // Without an arguments bundle the fields keep their Java defaults, so appId stays 0 rather
        // than 2.
        if(getArguments() != null) {
            appId = getArguments().getInt("AppID", 2);
            gameType = getArguments().getInt("gameType");
            showGoal = getArguments().getBoolean("showGoal", false);
            seeStats = getArguments().getBoolean("seeStats", false);
        }

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        View imgClose = view.findViewById(R.id.linLeft);
        TextView txtStreakNr = view.findViewById(R.id.txtStreakNr);
        TextView txtMetaDesc = view.findViewById(R.id.txtMetaDesc);

        LottieAnimationView animationView = view.findViewById(R.id.animationView);
        // The loading animation stays on screen until the tracker callback hides it.
        animationView.setAnimation(AppUtils.getLoadingAnimationName(getContext()));
        animationView.playAnimation();
        animationView.setVisibility(View.VISIBLE);
        animationView.animate().alpha(1f).setDuration(350).start();

        recyclerView.setLayoutManager(new SpeedyLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        // The text shows "0" as a placeholder until the real streak is known.
        txtMetaDesc.setText(getResources().getString(R.string.stats_study_goal_describer, "0"));

        /*
        * Width of one item in the recycler view: full width / 7
        * */
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so that the measuring and the tracker request run
                // once, not on every later layout pass.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The width of one item
                int itemWidth = recyclerView.getMeasuredWidth() / 7;

                // itemWidth is read inside the layout callback because the measured width is 0
                // before the first layout. For example, a 1050 px list gives 150 px per cell.
                StudyTracker tracker = new StudyTracker();
                tracker.setListener(new StudyTracker.StudyCallback() {
                    @Override public void onResult(ArrayList list) {
                        // The result can arrive after the fragment has been detached, and the
                        // resource lookups below would then fail.
                        if (getContext() == null) return;

                        // Only streak[1] is shown. A value of 1 picks the singular title string,
                        // and any other value picks the describer formatted with the number, e.g.
                        // "3".
                        int[] streak = new StudyTracker().getStreak(getContext(), AppUtils.getOrCreateStoredValue(getContext()));
                        txtStreakNr.setText(String.valueOf(streak[1]));
                        txtMetaDesc.setText(getResources().getString(streak[1] == 1 ? R.string.stats_study_goal_title : R.string.stats_study_goal_describer, String.valueOf(streak[1])));

                        // The loader is removed once data has arrived.
                        animationView.cancelAnimation();
                        animationView.setVisibility(View.GONE);
                        animationView.animate().alpha(0f).setDuration(350).start();

                        // Fire the adapter and set it to our recycler view
                        CardAdapter adapter = new CardAdapter(getContext(), list, itemWidth, savedInstanceState == null, true);
                        // The adapter also gets savedInstanceState == null, which is true on a
                        // fresh creation and false after a restore.
                        recyclerView.setAdapter(adapter);
                        // Freezing layout keeps the placed week cells from being re-laid out or
                        // scrolled after the adapter is set.
                        recyclerView.suppressLayout(true);
                    }
                });
                tracker.requestWeekDurations(getContext());
            }
        });


        // Click -> back navigation
        new TouchFadeListener(imgClose, true).setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                // The close button uses the same exit path as the hardware back key.
                goBack(EndGameStreakFragment.this);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_end_game_streak, container, false);
    }

    /* ================= BACK NAV ================= */

    private static void goBack(EndGameStreakFragment host) {
        // The helper only forwards to navigateNext on the given fragment.
        host.navigateNext();
    }

    /* ================= NAVIGATION ================= */

    private void navigateNext() {

        // For appId 1 the order of checks matters. An AbcActivity with gameType 1 exits the game,
        // any RulesActivity exits the rules, and everything else passes this fragment to
        // AppUtils.showFragment.
        if(appId == 1 ) {
            if(gameType == 1 && getContext() instanceof AbcActivity){
                ((AbcActivity)getContext()).exitGame(-1, 0);
            }else if (getContext() instanceof RulesActivity) {
                ((RulesActivity)getContext()).exitRules(-1, 0);
            }else{
                AppUtils.showFragment((FragmentActivity) getContext(), EndGameStreakFragment.this);
            }
        }else{
            // Game type 13 in a wpActivity either opens the goal screen or closes the game. Any
            // other AbstractActivity just closes the game.
            if( gameType == 13 ){
                if(getContext() instanceof wpActivity){
                    if(showGoal){
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("seeStats", seeStats);
                        ((wpActivity)getContext()).showFragmentScreen(appId, 31, -1, 1, true, bundle);
                    }else{
                        ((wpActivity)getContext()).closeGame();

                        // The event is posted 150 ms after closeGame on a Handler bound to the
                        // calling thread, so it does not run inside the close call.
                        if(seeStats)
                            new Handler().postDelayed(new Runnable() {
                                @Override public void run() {
                                    EventBus.getDefault().post(new GameEvent(36));
                                }
                            }, 150);
                    }
                }else if(getContext() instanceof AbstractActivity){
                    ((AbstractActivity)getContext()).closeGame();
                }
            }else{
                // Any other game type in a wpActivity shows screen 24. Otherwise this fragment is
                // handed to AppUtils.showFragment.
                if(getContext() instanceof  wpActivity){
                    ((wpActivity)getContext()).showScreen(appId, 24, -1, 1, true);
                }else{
                    AppUtils.showFragment((FragmentActivity) getContext(), EndGameStreakFragment.this);
                }
            }
        }
    }

    /* ================= HW BACK BUTTON ================= */

    @Override
    public void onResume() {
        super.onResume();

        // The screen is logged on every resume, not only on first display.
        new ScreenTracker().trackScreen(getActivity(), "screen_end_game_streak");

        // Listen for the back button
        if (getView() != null) {
            // The root view must be focusable and focused to receive the key events handled below.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting only on ACTION_UP fires one exit per press. Returning true consumes
                    // the key so the activity's own back handling does not also run.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == android.view.KeyEvent.KEYCODE_BACK) {

                        goBack(EndGameStreakFragment.this);

                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /* ================= EVENTBUS ================= */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final AppEvent message){
        // Action 4 is treated the same as pressing back.
        if(message != null){
            if(message.getAction() == 4){
                navigateNext();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in onStop pairs with the registration in onStart.
        EventBus.getDefault().unregister(this);
    }
}
