/*
 * Shows the placement result and branches to one of three destinations, based on the difficulty
 * reported by PlacementTest and the subscription status. With a difficulty of 1, the primary
 * button closes the activity and the secondary opens the course list. Otherwise the primary opens
 * TrialPlacementFragment unless a subscription is already active, and the secondary closes. New
 * screens are added on top of this one in the shared fragment container and receive fromSplash as
 * the "splash" argument. Closing, back key and configuration handling follow the same pattern as
 * the other placement fragments.
 */
package app.placement;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;

import app.billing.SubscriptionManager;
import app.media.PlacementTest;
import app.media.TouchFadeListener;
import app.res2.AnimRes;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.ui.levelpicker.LevelsMainFragment;

/** Presents the main placement branch options. */
public class PlacementChoiceFragment extends Fragment
{
    /**
     * Set from the "splash" argument in onViewCreated. It controls result code 888 on close and
     * the header visibility, and is forwarded to each screen opened from here.
     */
    public boolean fromSplash;

    /** Binds the placement options. */
    private void bindPlacementOptions(View view)
    {
        // The difficulty is read once per binding and captured by both click handlers, so the
        // branch taken on a click matches the texts shown.
        final int courseCount = PlacementTest.getInstance(getActivity()).getDifficulty();
        // Title and message embed this count as text. A count of 1 uses a single-course message
        // without the count and switches the secondary label to the course-choice string.
        final String courseCountText = String.valueOf(courseCount);

        ((TextView) view.findViewById(ResourceIds.placement_choice_title)).setText(Html.fromHtml(getString(StringIds.placement_choice_title, courseCountText), Html.FROM_HTML_MODE_LEGACY));
        ((TextView) view.findViewById(ResourceIds.placement_choice_message)).setText(courseCount == 1 ? getString(StringIds.placement_choice_single_message) : Html.fromHtml(getString(StringIds.placement_choice_message, courseCountText), Html.FROM_HTML_MODE_LEGACY));
        ((TextView) view.findViewById(ResourceIds.placement_choice_secondary_text)).setText(getString(courseCount == 1 ? StringIds.placement_choose_course : StringIds.placement_continue));

        LinearLayout closeBt = (LinearLayout) view.findViewById(ResourceIds.placement_choice_primary_button);
        new TouchFadeListener(closeBt, true).setClickFilter(new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View view)
            {
                // Example: difficulty 3 with no active subscription for the stored account opens
                // the trial screen. Difficulty 3 with an active subscription, or difficulty 1,
                // closes the activity.
                if (courseCount != 1 && !SubscriptionManager.getInstance(getContext()).isCurrentStatusActive(AppUtils.getOrCreateStoredValue(getContext())))
                    openTrial(PlacementChoiceFragment.this);
                else
                    close(PlacementChoiceFragment.this);

                return false;
            }
        });

        LinearLayout trialBt = (LinearLayout) view.findViewById(ResourceIds.placement_choice_secondary_button);
        new TouchFadeListener(trialBt, true).setClickFilter(new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View view)
            {
                // The secondary button mirrors the primary: difficulty 1 opens the full course
                // list, and any other value closes.
                if (courseCount == 1)
                    openCourses(PlacementChoiceFragment.this);
                else
                    close(PlacementChoiceFragment.this);

                return false;
            }
        });
    }

    /** Opens the trial placement screen. */
    public static void openTrial(PlacementChoiceFragment fragment)
    {
        // The static helpers only forward to the instance methods, giving the click and key
        // handlers one entry point each.
        fragment.showTrialFragment();
    }

    /** Opens the course list screen. */
    public static void openCourses(PlacementChoiceFragment fragment)
    {
        fragment.showCoursesList();
    }

    /** Closes the screen. */
    public static void close(PlacementChoiceFragment fragment)
    {
        fragment.finishWithResult();
    }

    /** Shows the course list screen. */
    public final void showCoursesList()
    {
        if (getActivity() != null)
        {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit);
            // add keeps this fragment underneath in the container instead of replacing it. The
            // commit runs asynchronously, and nothing happens while the fragment has no activity.
            ft.add(ResourceIds.fragment_container, LevelsMainFragment.newInstance(AppUtils.getOrCreateStoredValue(getActivity()), 2, false, fromSplash), "courses_all_list_fragment").commit();
        }
    }

    /** Shows the trial test screen. */
    public final void showTrialFragment()
    {
        if (getActivity() != null)
        {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit);
            Fragment fragment = new TrialPlacementFragment();
            Bundle arg = new Bundle();
            // TrialPlacementFragment reads this key in its own onViewCreated, so the splash path
            // and its result code carry through the chain.
            arg.putBoolean("splash", fromSplash);
            fragment.setArguments(arg);
            ft.add(ResourceIds.fragment_container, fragment, "placement_trial_fragment_tag").commit();
        }
    }

    /** Finishes the activity and returns the requested result. */
    private void finishWithResult()
    {
        // Only an AbstractActivity host is closed. The orientation is released first to undo the
        // portrait lock, and result 888 is set only on the splash path.
        if (getActivity() instanceof AbstractActivity)
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            if (fromSplash)
                getActivity().setResult(888);

            ((AbstractActivity) getActivity()).closeActivity();
        }
    }

    //region Lifecycle

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        try
        {
            ViewGroup grContainer = (ViewGroup) getView();
            if (grContainer != null && getActivity() != null)
            {
                // Rebuilds the layout in place: onCreateView re-inflates and re-locks portrait.
                // The options are then bound again, so the new texts and buttons reflect the
                // current difficulty. A NullPointerException while rebuilding is caught and
                // ignored.
                grContainer.removeAllViewsInLayout();

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View view = onCreateView(inflater, grContainer, null);
                if (view != null)
                {
                    bindPlacementOptions(view);
                    grContainer.addView(view);
                }
            }
        }
        catch (NullPointerException ex)
        {
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        return inflater.inflate(ResourceIdsPrimary.fragment_placement_choice, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getView() != null)
        {
            // The root needs focus to receive key events; releasing the back key closes the
            // activity through the same close helper.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK))
                    {
                        close(PlacementChoiceFragment.this);
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // The options are bound before fromSplash is read; the handlers look at the field only
        // when clicked, by which time it has been set.
        bindPlacementOptions(view);

        if (getArguments() != null)
            fromSplash = getArguments().getBoolean("splash", false);

        // Outside the splash path the host is cast to wpActivity to hide its header, so that path
        // expects a wpActivity host.
        if (!fromSplash && getActivity() != null)
            ((wpActivity) getActivity()).headerView.setVisibility(View.GONE);
    }

    //endregion
}
