/*
 * Shows an end-of-game rating prompt and then asks the host activity to show the next screen.
 * Building the view stores the current time as the rate preference. The rate button starts the
 * Play in-app review flow as two chained asynchronous tasks, and "later" schedules a repeat
 * notification. Both buttons, the Back key and a GameEvent of type 4 received between onStart and
 * onStop all end in openRateScreen, which does nothing when the activity is gone.
 */
package endgame;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.games.screens.BaseGameFragment;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import events.GameEvent;

import java.util.Objects;

import org.greenrobot.eventbus.ThreadMode;

public class EndGameRateFragment extends BaseGameFragment
{
    /**
     * Captured in onViewCreated and reused by the click lambdas and the review callbacks, which
     * may run after the tap returns.
     */
    public Context context;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsPrimary.fragmentEndGameRate, container, false);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event)
    {
        if (event != null)
        {
            if (event.getType() == 4)
            {
                openRateScreen();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();
        if (context != null)
        {
            // The timestamp is written every time the view is built, before any button is tapped.
            AppPreferences.setEndGameRate(context, AppUtils.getCurrentTime());

            LinearLayout find = view.findViewById(ResourceIds.rateButton);
            LinearLayout later = view.findViewById(ResourceIds.laterButton);

            new TouchFadeListener(find, true).setClickFilter(clickedView ->
            {
                com.google.android.play.core.review.ReviewManager manager = com.google.android.play.core.review.ReviewManagerFactory.create(context);

                // requestReviewFlow completes asynchronously. The screen changes only in its
                // listener, not on the tap itself.
                manager.requestReviewFlow().addOnCompleteListener(task ->
                {
                    if (task.isSuccessful())
                    {
                        com.google.android.play.core.review.ReviewInfo reviewInfo = task.getResult();
                        reviewInfo.describeContents();

                        // launchReviewFlow needs an Activity, so the context is cast, and the host
                        // context must be one.
                        manager.launchReviewFlow(((Activity) context), reviewInfo).addOnCompleteListener(launchTask ->
                        {
                            if (launchTask.isSuccessful())
                            {
                                // The timestamp written at view creation is replaced by -1L only
                                // when the launch task succeeds.
                                AppPreferences.setEndGameRate(context, -1L);

                                Objects.toString(launchTask.getResult());
                            }
                            else
                            {
                                launchTask.getException().getMessage();
                            }
                            // This moves on whether the flow succeeded or failed. Navigation
                            // follows the completion of this second task, or a failed first task.
                            goToNextScreen();
                        });
                    }
                    else
                    {
                        task.getException().getMessage();

                        // A failed request still moves on, so the user is not left on this screen.
                        goToNextScreen();
                    }
                });

                return false;
            });

            new TouchFadeListener(later, true).setClickFilter(clickedView ->
            {
                // The product is computed as a long because the last factor is 1000L, and it
                // equals 864,000,000 ms.
                new InAppNotifications().checkRepeatNotification(context, 10 * 24 * 60 * 60 * 1000L); /// 10 days

                goToNextScreen();

                return false;
            });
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

        new ScreenTracker().trackScreen(getActivity(), "screen_end_game_rate");

        if(getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Acting on the release only, and returning true, makes one Back press
                    // navigate once and stops the default back handling.
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            goToNextScreen();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    private void goToNextScreen()
    {
        openRateScreen();
    }

    private void openRateScreen()
    {
        // Returns without navigating when activityRef or the activity it holds is null, as can
        // happen when a review callback completes after the fragment has lost its activity.
        if(activityRef == null || activityRef.get() == null)
            return;

        ((wpActivity) activityRef.get()).showScreen(gameType, 23, -1, 1, true);
    }
}
