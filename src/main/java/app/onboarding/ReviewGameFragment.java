/*
 * Starts the placement game from the onboarding flow and moves on once it returns. The navigator
 * button resets PlacementTest and launches wpActivity for a result, and onActivityResult calls
 * next when the request code matches.
 */
package app.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import onboarding.BaseFragment;
import onboarding.OnboardingItem;
import app.media.TouchFadeListener;
import app.media.PlacementTest;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.res.ResourceIds3;
import app.res.ViewIds;

import com.norvotix.activities.baseGames.wpActivity;

public class ReviewGameFragment extends BaseFragment {
    //region Fragment Lifecycle
    public ReviewGameFragment() {
    }

    @Override
    public void configurePage() {
        OnboardingItem message = new OnboardingItem("placement_start", ResourceIds.pageImage, 765, null, getString(ResourceIds3.placementStartButton));
        message.setClickListener(new BaseFragment.ClickListener() {
            @Override
            public void onClick(@Nullable View view) {
                if (getActivity() != null) {
                    // The shared PlacementTest instance is reset before every launch; the result
                    // pages read their difficulty from the same instance.
                    PlacementTest.getInstance(getActivity()).reset(getActivity());

                    Intent intent = new Intent(getActivity(), wpActivity.class);
                    Bundle reviewBundle = new Bundle();
                    // The four extras are fixed values read by the launched activity under these
                    // keys.
                    reviewBundle.putInt("reviewAppID", 2);
                    reviewBundle.putInt("gameTypeFlag", 11);
                    reviewBundle.putInt("reviewType", 77);
                    reviewBundle.putInt("TopicID", 666);
                    intent.putExtras(reviewBundle);

                    // Request code 777 ties this launch to the check in onActivityResult; any
                    // other code is ignored there.
                    startActivityForResult(intent, 777);
                }
            }
        });
        navigator.showPage(message);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds2.fragmentReviewGame, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        View buttonNext = view.findViewById(ViewIds.startButton);

        TouchFadeListener btnGetStartedHandler = new TouchFadeListener(buttonNext, true);
        btnGetStartedHandler.setClickFilter(new TouchFadeListener.TouchFilter() {
            @Override
            public boolean accept(View view) {
                // The start button skips the game and opens the last page (27). It is ignored
                // when no navigator is attached.
                if (navigator != null) {
                    navigator.openPage(27);
                }
                return false;
            }
        });

        TextView textNext = buttonNext.findViewById(ViewIds.buttonText);
        textNext.setText(ResourceIds3.placementStartNext);
    }

    /** The placement game has ended: its result page comes next. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is tested: any result code, with or without data, advances to the
        // next page when a navigator is attached.
        if (requestCode == 777 && navigator != null) {
            navigator.next();
        }
    }
    //endregion
}
