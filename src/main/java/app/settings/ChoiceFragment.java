/*
 * Shows a two-entry list for picking the text size and saves the picked value. When the view is
 * created the list is built with each entry flagged by whether its number matches the stored font
 * dimension. A click stores the new value, uploads it under the key "ts", rebuilds the flags in
 * the same list object and marks the fragment as changed. On destruction a ListEvent is posted
 * only if a change was made, and while resumed the back key-up is consumed to record the screen
 * exit.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppPreferences;

import app.model.Exercise;
import app.res2.DrawableIds;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import app.progress.SyncManager;

import events.ListEvent;
import app.adapters.ItemAdapter;
import endgame.InAppNotifications;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class ChoiceFragment extends BaseFragment {

    /**
     * Set only by a click and read in onDestroy; it is never reset, so a single click during a
     * visit is enough for the event to be posted.
     */
    public boolean changed = false;
    public ArrayList<Exercise> items;

    public static ArrayList<Exercise> getItems(ChoiceFragment fragment) {
        return fragment.items;
    }

    public static void setChanged(ChoiceFragment fragment, boolean changed) {
        fragment.changed = changed;
    }

    public static ArrayList<Exercise> buildItems(ChoiceFragment fragment, Context context) {
        return fragment.buildItems(context);
    }

    /**
     * For example, with a stored dimension of 2 the small entry (1) gets false and the big entry
     * (2) gets true.
     */
    public final boolean isCurrentChoice(int dimension) {
        return dimension == AppPreferences.getTextFontDimension(getContext());
    }

    private ArrayList<Exercise> buildItems(Context context) {
        ArrayList<Exercise> items = new ArrayList<>();
        items.add(new Exercise(1, 3, context.getResources().getString(StringIds.m_text_size_small), DrawableIds.ic_size_small, isCurrentChoice(1)));
        items.add(new Exercise(2, 3, context.getResources().getString(StringIds.m_text_size_big), DrawableIds.ic_size_big, isCurrentChoice(2)));

        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsPrimary.fragment_text_size, container, false);
    }

    @Override
    public void onDestroy() {
        // Nothing is posted when no choice was clicked during this fragment's life.
        if (changed) {
            EventBus.getDefault().post(new ListEvent(1));
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null)
            return;

        // The key listener only receives events while the view holds focus, so the view is made
        // focusable and given focus first.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of back is consumed; key-down and every other key return false
                // and pass on.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    trackScreenBack(15);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() == null)
            return;

        trackScreenOpen(15);

        items = buildItems(getContext());
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(ResourceIds.rvTextSizeChoice);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        final ItemAdapter adapter = new ItemAdapter(getContext(), items, 15);
        recyclerView.setAdapter(adapter);

        adapter.setItemClickListener(new ItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (getContext() == null) {
                    return;
                }

                int prevSize = AppPreferences.getTextFontDimension(getContext());

                // The click value is stored as the dimension as is, and isCurrentChoice later
                // compares it against the entry numbers 1 and 2.
                AppPreferences.setTextFontDimension(getContext(), position);
                new SyncManager().uploadProgress(getContext(), "ts", position);
                int newSize = AppPreferences.getTextFontDimension(getContext());

                // The list is refilled in place rather than replaced, keeping the same object that
                // was handed to the adapter at creation.
                items.clear();
                items.addAll(buildItems(getContext()));
                changed = true;
                // Setting the same adapter again makes the RecyclerView rebind its rows, so the
                // new selection flags show.
                recyclerView.setAdapter(adapter);

                trackScreenOpen(15);

                new InAppNotifications().removeGlobalNotification(getContext(), 48);
            }
        });

    }
}
