/*
 * Shows the survey's choice page with two buttons, and each button only posts a MessageEvent for
 * the host NpsFragment to act on. The improve button sends type 3, so the host moves the pager to
 * the feedback page. The skip button sends type 6, so the host finishes the screen with the
 * current score as its result.
 */
package app.rating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import org.greenrobot.eventbus.EventBus;

public class ChoiceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.npsChoiceFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView btnNeedImprove = view.findViewById(ResourceIds.npsImproveButton);
        btnNeedImprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open the feedback page
                EventBus.getDefault().post(new MessageEvent(3));
            }
        });

        // Bound to the skip button, so this listener ends the survey rather than opening feedback.
        TextView btnSendFeedback = view.findViewById(ResourceIds.npsSkipButton);
        btnSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // close the survey
                EventBus.getDefault().post(new MessageEvent(6));
            }
        });
    }
}
