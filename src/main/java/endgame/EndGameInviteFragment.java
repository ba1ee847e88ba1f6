/*
 * Shows an end-of-game screen that invites the user to share an invite link, then asks the host
 * activity to show the next screen. onViewCreated reads the referrer reward from remote config to
 * build the title, clears the invite-session preference, and wires the checkbox row, the share
 * button and the decline button. The fragment listens on the default EventBus only between onStart
 * and onStop. A GameEvent of type 4, the decline button and the Back key all end in
 * openNextScreen, while sharing leaves the user on this screen.
 */
package endgame;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.games.screens.BaseGameFragment;
import app.media.CloudSession;
import app.media.RemoteConfigReader;
import app.media.ScreenTracker;
import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import com.norvotix.activities.AuthOnboardingActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import events.GameEvent;

import org.greenrobot.eventbus.ThreadMode;

public class EndGameInviteFragment extends BaseGameFragment
{
    /**
     * Set in onViewCreated and read later by the click lambdas, so those lambdas use the context
     * captured when the view was built.
     */
    public Context context;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsPrimary.fragmentEndGameInvite, container, false);
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so it can change screens directly. Null
     * events and every type other than 4 are ignored.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event)
    {
        if (event != null)
        {
            if (event.getType() == 4)
            {
                openNextScreen();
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
            // The same reward string fills both format arguments of the title.
            String referrerReward = new RemoteConfigReader().getReferrerReward(context);

            // Cleared as soon as the screen is built, before the user taps anything.
            AppPreferences.setEndGameInviteSession(context, false);

            LinearLayout share = view.findViewById(ResourceIds.checkBoxContainer);
            CheckBox checkBox = view.findViewById(ResourceIds.checkBox);
            LinearLayout shareAndEarn = view.findViewById(ResourceIds.shareAndEarnButton);
            LinearLayout noThanks = view.findViewById(ResourceIds.noThanksButton);
            TextView levelTitle_tv = view.findViewById(ResourceIds.inviteTitle);

            levelTitle_tv.setText(getResources().getString(StringIds.inviteRewardTitle, referrerReward, referrerReward));

            // A tap anywhere on the row flips the checkbox. Nothing is stored here.
            new TouchFadeListener(share, true).setClickFilter(clickedView ->
            {
                checkBox.toggle();
                return false;
            });

            // Sharing clears the invite preference but does not navigate, so the user stays on
            // this screen after the share call.
            new TouchFadeListener(shareAndEarn, true).setClickFilter(clickedView ->
            {
                AppPreferences.setEndGameInvite(context, false);

                new CloudSession().shareInvite(context, AppUtils.getUserId(context, ((AuthOnboardingActivity) context).getSignedInUser()), false);

                // The share is logged under the fixed label only when the context is an
                // AuthOnboardingActivity.
                if (context instanceof AuthOnboardingActivity)
                {
                    ((AuthOnboardingActivity) context).logShare("Share and Earn");
                }
                return false;
            });

            // Declining clears the same invite preference as sharing, then moves on.
            new TouchFadeListener(noThanks, true).setClickFilter(clickedView ->
            {
                AppPreferences.setEndGameInvite(context, false);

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

        // The check avoids a second registration, which EventBus rejects with an exception.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this))
        {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Pairs with onStart, so events posted while the fragment is stopped do not reach it.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        new ScreenTracker().trackScreen(getActivity(), "screen_end_game_invite");

        if(getView() != null)
        {
            // The root view must be focusable and focused to receive key events such as Back.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only the key release is handled, so one press navigates once. The press
                    // itself returns false.
                    if (event.getAction() == KeyEvent.ACTION_UP)
                    {
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            goToNextScreen();
                            // Returning true consumes Back, so the activity's default back
                            // handling does not also run.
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
        openNextScreen();
    }

    /**
     * Casts the held activity to wpActivity without a check, so the host must be that type.
     */
    private void openNextScreen()
    {
        ((wpActivity) activityRef.get()).showScreen(gameType, 24, -1, 1, true);
    }
}
