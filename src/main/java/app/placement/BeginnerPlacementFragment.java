/*
 * Shows a portrait-locked beginner placement screen, and both its single button and the back key
 * end the host activity. onViewCreated reads the "splash" argument into fromSplash before binding
 * the button. finishWithResult later uses that flag to decide whether result code 888 is set. On a
 * configuration change the layout is re-inflated and the button rebound in place, so the fragment
 * itself is kept.
 */
package app.placement;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.baseGames.AbstractActivity;

import app.media.TouchFadeListener;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;

/** Shows the beginner placement screen. */
public class BeginnerPlacementFragment extends Fragment
{
    public boolean fromSplash;

    /** Finishes the activity and returns the requested result. */
    private void finishWithResult()
    {
        // Nothing happens unless the host is an AbstractActivity, because closing goes through its
        // closeActivity. The orientation goes back to the user setting first, which undoes the
        // portrait lock applied in onCreateView.
        if (getActivity() instanceof AbstractActivity)
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            // The result is set only on the splash path; otherwise no result is set here.
            if (fromSplash)
                getActivity().setResult(888);

            ((AbstractActivity) getActivity()).closeActivity();
        }
    }

    /** Binds the close action. */
    private void bindCloseButton(View view)
    {
        LinearLayout closeBt = (LinearLayout) view.findViewById(ResourceIds.placement_beginner_button);
        new TouchFadeListener(closeBt, true).setClickFilter(new TouchFadeListener.TouchFilter()
        {
            @Override
            public boolean accept(View view)
            {
                finishWithResult();
                return false;
            }
        });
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
                // Old children are removed and a fresh layout is inflated through onCreateView,
                // which also reapplies the portrait lock. The close button must then be bound
                // again, because the new views carry no listener. A NullPointerException during
                // this rebuild is caught and ignored.
                grContainer.removeAllViewsInLayout();

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View view = onCreateView(inflater, grContainer, null);
                if (view != null)
                {
                    bindCloseButton(view);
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

        return inflater.inflate(ResourceIdsPrimary.fragment_placement_beginner, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getView() != null)
        {
            // Key events reach only the focused view, so the root is made focusable and focused
            // before the back-key listener is attached; this repeats on each resume.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only the release of the back key is handled and consumed; every other key
                    // event is passed on.
                    if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK))
                    {
                        finishWithResult();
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
        // fromSplash stays false when no arguments were supplied.
        if (getArguments() != null)
            fromSplash = getArguments().getBoolean("splash", false);

        bindCloseButton(view);
    }

    //endregion

}
