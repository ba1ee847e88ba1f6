/*
 * Shows the first survey page: a question, a close button and a single row of scores 0 to 10.
 * Touches on the row are turned into hold and release callbacks by RecyclerTouchListener. Each
 * callback posts a type 1 event with the score for NpsFragment and updates the cell highlight
 * through NumberAdapter.setSelection. A score given before the view exists is shown as chosen and
 * posted again, so the host's footer state matches after the pages are recreated.
 */
package app.rating;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class RatingFragment extends Fragment {

    /**
     * Set by NpsPagerAdapter before the view is created; -1 means no score yet.
     */
    public int selectedValue;

    public final void close(){
        if (getActivity() != null) {
            if (getActivity() instanceof AbstractActivity) {
                ((AbstractActivity) getActivity()).closeScreen();
            } else {
                getActivity().finish();
            }
        }
    }

    public void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextViewCustom txtRateHeadline = view.findViewById(ResourceIds.npsQuestion);
        // The question string is formatted with the current text colour and rendered as HTML.
        txtRateHeadline.setTextHtml(getActivity().getResources().getString(StringIds.npsQuestion, AppUtils.getTextColor(getActivity())));

        LinearLayout cvContainer = view.findViewById(ResourceIds.npsRatingContainer);

        ImageView close = view.findViewById(ResourceIds.npsCloseButton);
        // Enlarges the close icon's touch target.
        AppUtils.expandTouchArea(getActivity(), close, 2);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rating container slides down to twice its current y over 100 ms, and the
                // screen is closed once that animation has had time to finish.
                cvContainer.animate().x(cvContainer.getX()).y(cvContainer.getY() * 2).setDuration(100).start();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                }, 100);
            }
        });

        RecyclerView recyclerView = view.findViewById(ResourceIds.npsNumberList);
        ArrayList<String> items = new ArrayList<>();
        // Eleven entries, 0 through 10, so an item's position equals its score.
        for (int i = 0; i <= 10; i++) {
            items.add(String.valueOf(i));
        }

        NumberAdapter adapter = new NumberAdapter(getActivity(), items, selectedValue);
        // The span count equals the item count, so all eleven scores sit in one row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), items.size()));
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemHold(int position) {

                // Each move over a cell posts the score at once, so the host enables its footer
                // while the finger is still down.
                EventBus.getDefault().post(new MessageEvent(1, String.valueOf(position)));
                adapter.setSelection(position, true);
            }

            @Override
            public void onItemRelease(int position) {

                EventBus.getDefault().post(new MessageEvent(1, String.valueOf(position)));
                // Release keeps the score selected but switches the cell to the released look.
                adapter.setSelection(position, false);
            }
        }));

        // Re-posting the preset score makes the host set rated again and show the footer.
        if (selectedValue != -1)
            EventBus.getDefault().post(new MessageEvent(1, String.valueOf(selectedValue)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.npsRatingFragment, container, false);
    }
}
