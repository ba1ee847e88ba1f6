/*
 * Shows the final survey page, whose look depends on the in-app review flag that NpsFragment sets
 * for scores above 8. When the flag is set, the page shows a close button that posts a type 6
 * event and uses the review image and text. When it is not set, the page hides the close button
 * and uses the default image and text. The stored orientation lets a configuration change rebuild
 * the layout only when the orientation actually changed.
 */
package app.rating;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import org.greenrobot.eventbus.EventBus;

public class StatusFragment extends Fragment {

    /**
     * Refreshed in onViewCreated, so each rebuild records the orientation it was built for.
     */
    public int orientation;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;
        // Configuration changes that keep the same orientation leave the page untouched.
        if(newOrientation != orientation) {
            orientation = newOrientation;
            try {
                ViewGroup parent = ((ViewGroup) getView());
                if(getActivity() == null || parent == null){
                    return;
                }
                // The root is emptied and a new layout is added before onViewCreated runs, so the
                // listeners and images are set on the views on screen.
                parent.removeAllViewsInLayout();
                View newView = onCreateView(getActivity().getLayoutInflater(), parent, null);
                parent.addView(newView);
                onViewCreated(newView, null);
            }catch (NullPointerException e){}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.npsStatusFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        orientation = AppUtils.getOrientation(getActivity());

        // Read on each view creation, so a rebuild picks up the flag's current value.
        boolean needShowGoogleInAppRateDialog = AppPreferences.isNeedShowGoogleInAppReview(getActivity());

        ImageView btnClose = view.findViewById(ResourceIds.npsCloseButton);
        if (needShowGoogleInAppRateDialog) {
            AppUtils.expandTouchArea(getActivity(), btnClose, 2);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // close the survey
                    EventBus.getDefault().post(new MessageEvent(6));
                }
            });
        } else {
            // Without the review flag the page has no close button, and leaving it is handled by
            // the host's footer, back key or drag gesture.
            btnClose.setVisibility(View.GONE);
        }

        ImageView imageView = view.findViewById(ResourceIds.npsStatusImage);
        imageView.setImageResource(needShowGoogleInAppRateDialog ? DrawableIds.npsStatusReviewImage : DrawableIds.npsStatusDefaultImage);

        TextView headlineText = view.findViewById(ResourceIds.npsStatusText);
        headlineText.setText(needShowGoogleInAppRateDialog ? StringIds.npsStatusReview : StringIds.npsStatusDefault);
    }
}
