/*
 * Shows the flower total after a game and offers again and next. Again and back both replay the
 * level, while next opens the next level and posts a type-3 GameEvent 500 ms later. Between
 * onStart and onStop the fragment is subscribed to EventBus and also replays on a type-4 event.
 * Routing uses appId and gameType from the arguments: app 1 goes to an Abc host for game type 1 or
 * else a Rules host, other apps go to a wpActivity, and any other host gets this fragment shown
 * again.
 */
package endgame;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.billing.ProgressCalculator;
import events.GameEvent;
import events.GameEvent;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;

import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameFlowersFragment extends Fragment {
    //region Property
    private int appId;
    /**
     * Only value 1 matters here: it selects the Abc route when the host is an AbcActivity.
     */
    private int gameType;
    //endregion


    //region Fragment Override

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.endGameFlowers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {

            if (getArguments() != null) {
                // Missing keys default to app id 2 and game type 0. Without arguments both stay 0,
                // which routes like any app other than 1.
                appId = getArguments().getInt("AppID", 2);
                gameType = getArguments().getInt("gameType", 0);
            }

            TextView textViewWords = view.findViewById(ResourceIds.wordsCountText);

            LinearLayout linNextLayout = view.findViewById(ResourceIds.nextButton);
            LinearLayout linAgainLayout = view.findViewById(ResourceIds.againButton);

            // getTotals returns an int array; only index 0 is shown, as the flower count.
            int data[] = new ProgressCalculator().getTotals(getContext());
            textViewWords.setText(getResources().getString(StringIds.flowersCount, String.valueOf(data[0])));

            TouchFadeListener again = new TouchFadeListener(linAgainLayout, true);
            again.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    replayLevel();

                    return false;
                }
            });

            TouchFadeListener next = new TouchFadeListener(linNextLayout, true);
            next.setClickFilter(new TouchFadeListener.TouchFilter() {
                @Override
                public boolean accept(View v) {
                    goToNext();

                    // The Handler uses the looper of the click's thread. The type-3 event goes out
                    // half a second after goToNext is called.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new GameEvent(3));
                        }
                    }, 500);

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
    public void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber registers twice, hence the check. onStop
        // unregisters, so events only arrive while the fragment is started.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().trackScreen(getActivity(), "screen_end_game_20k_flowers");

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            replayLevel();

                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }
    //endregion

    //region Methods

    private void replayLevel() {

        if (appId == 1) {

            // The Abc route needs both game type 1 and an AbcActivity host. A RulesActivity host
            // is tried in every other case.
            if (gameType == 1 && getContext() instanceof AbcActivity) {
                ((AbcActivity) getContext()).replayAbcLevel(-1, 0);
            } else if (getContext() instanceof RulesActivity) {
                ((RulesActivity) getContext()).replayRulesLevel(-1,0);
            } else {
                // Fallback for any other host: it is cast to FragmentActivity and this fragment is
                // shown again.
                AppUtils.showFragment(((FragmentActivity) getContext()), this);
            }

        } else {
            if (getContext() instanceof wpActivity) {
                ((wpActivity) getContext()).navigateTo(23, 1);
            } else {
                AppUtils.showFragment(((FragmentActivity) getContext()), this);
            }
        }

    }

    /**
     * Routes the same way as replayLevel, but every matching host gets openNextLevel instead.
     */
    private void goToNext() {
        if (appId == 1) {

            if (gameType == 1 && getContext() instanceof AbcActivity) {
                ((AbcActivity) getContext()).openNextLevel();
            } else if (getContext() instanceof RulesActivity) {
                ((RulesActivity) getContext()).openNextLevel();
            } else {
                AppUtils.showFragment(((FragmentActivity) getContext()), this);
            }

        } else {
            if (getContext() instanceof wpActivity) {
                ((wpActivity) getContext()).openNextLevel();
            } else {
                AppUtils.showFragment(((FragmentActivity) getContext()), this);
            }
        }

    }
    //endregion

    //region Events
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        // Runs on the main thread. Null events and every type other than 4 are ignored.
        if (event != null) {
            // type 4 asks for the level to be replayed
            if (event.getType() == 4) {
                replayLevel();
            }
        }
    }
    //endregion
}
