/*
 * Lets the user pick which lessons to learn from two lists, storing the chosen ids in preferences
 * on each toggle. onViewCreated loads both lists and counts their selected items. It hands each
 * list to bindList, which attaches a ToggleAdapter after the current message finishes. The field
 * selectedIds is shared by every toggle listener and is written back in full on each change. When
 * the view is destroyed after any change, progress is uploaded and several events are posted so
 * other screens refresh.
 */
package app.settings;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import adapters.ToggleAdapter;
import app.progress.SyncManager;
import app.res2.ResourceIds;
import app.res2.ResourceIdsPrimary;
import app.res2.StringIds;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import lessons.LessonItem;
import events.ListEvent;
import events.MessageEvent;

public class LessonSelectFragment extends BaseFragment {

    /**
     * Kept from onCreateView because the adapters are built later in a posted Runnable and need
     * it.
     */
    public LayoutInflater inflater;
    /**
     * Interrupted in onDestroyView if still running, so background loading does not outlive the
     * view.
     */
    public Thread loader;

    /**
     * Ids of lessons chosen across both lists. It is replaced by the stored list in onViewCreated
     * and mutated by every toggle.
     */
    public List<Integer> selectedIds = new ArrayList<>();
    public long startTime = 0;

    /**
     * Set on any toggle, and it gates the upload and refresh events in onDestroyView.
     */
    public boolean changed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(ResourceIdsPrimary.fragment_lesson_select, container, false);
    }

    @Override
    public void onDestroyView() {
        if (loader != null && loader.isAlive()) {
            loader.interrupt();
        }
        // These steps run before super.onDestroyView, while a context is still available for the
        // upload and preference read.
        if (changed && getContext() != null) {
            // The upload sends the list as read back from preferences, which every toggle has
            // already updated.
            new SyncManager().uploadProgress(getContext(), "ga", AppPreferences.getLearnGames(getContext()));
            org.greenrobot.eventbus.EventBus.getDefault().post(new ListEvent(1));
            org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(16));
            org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(17));
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is handled on key release only, and the release is consumed.
                    if (event.getAction() == KeyEvent.ACTION_UP) if (keyCode == KeyEvent.KEYCODE_BACK) {
                        navigateBack(48);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        if (getContext() != null) {
            setPageShown(48);

            View oProgress = view.findViewById(ResourceIds.lessons_container);
            TextView oTxt1 = view.findViewById(ResourceIds.first_count_text);
            TextView oTxt2 = view.findViewById(ResourceIds.second_count_text);
            RecyclerView oRecyclerView1 = (RecyclerView) view.findViewById(ResourceIds.first_lessons_list);
            RecyclerView oRecyclerView2 = (RecyclerView) view.findViewById(ResourceIds.second_lessons_list);

            oRecyclerView1.setLayoutManager(new LinearLayoutManager(getContext()));
            oRecyclerView2.setLayoutManager(new LinearLayoutManager(getContext()));

            // The container stays invisible until bindList has attached an adapter, so empty lists
            // are not shown.
            oProgress.setVisibility(View.INVISIBLE);

            startTime = AppUtils.getCurrentTime();
            selectedIds = AppPreferences.getLearnGames(getContext());
            // One counter per list. For example, a first list of 5 lessons with 3 selected gives a
            // first counter of 3.
            final int[] count1 = {0}, count2 = {0};

            ArrayList<LessonItem> oLessons1 = AppUtils.loadGameList(getContext(), 2);
            for (LessonItem item : oLessons1) {
                if (item.isSelected()) {
                    count1[0]++;
                }
            }

            ArrayList<LessonItem> oLessons2 = AppUtils.loadGameList(getContext(), 3);
            for (LessonItem item : oLessons2) {
                if (item.isSelected()) {
                    count2[0]++;
                }
            }

            // bindList only posts work, so both adapters attach after this method returns, after
            // the defaults below are filled in.
            bindList(oProgress, oRecyclerView1, oTxt1, count1[0], oLessons1);
            bindList(oProgress, oRecyclerView2, oTxt2, count2[0], oLessons2);

            // nothing stored yet: every lesson counts as selected
            if (selectedIds.isEmpty()) {
                for (LessonItem item : oLessons1) {
                    selectedIds.add(item.getId());
                }

                for (LessonItem item : oLessons2) {
                    selectedIds.add(item.getId());
                }

                AppPreferences.setLearnGames(getContext(), selectedIds);
            }
        }
    }

    /**
     * Posting with a 0 ms delay on a Handler for the current thread defers binding until the
     * current message finishes. Each call makes the shared container visible, so it appears as
     * soon as the first list is bound.
     */
    public final void bindList(View oProgress, RecyclerView oRecyclerView1, TextView oTxt1, int count1, ArrayList<LessonItem> oLessons1) {
        if (getContext() != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (oTxt1 != null) {
                        // The header starts from the count passed in and is then updated from the
                        // adapter's selected value on each toggle.
                        oTxt1.setText(getResources().getString(StringIds.selected_count_format, String.valueOf(count1)));
                    }

                    ToggleAdapter oToggle = new ToggleAdapter(inflater, oLessons1);
                    oToggle.setOnToggleListener(new ToggleAdapter.OnToggleListener() {
                        @Override
                        public void onToggle(LessonItem item, int selected, int max) {
                            // Any toggle marks the screen as changed, even if the stored list ends
                            // up the same.
                            changed = true;
                            if (oTxt1 != null) {
                                oTxt1.setText(getResources().getString(StringIds.selected_count_format, String.valueOf(selected)));
                            }

                            if (item.isSelected()) {
                                selectedIds.add(item.getId());
                            } else {
                                // at least one lesson stays selected
                                if (selectedIds.size() > 1) {
                                    // The loop removes only the first matching entry and stops
                                    // there.
                                    for (int i = 0; i < selectedIds.size(); i++) {
                                        if (selectedIds.get(i) == item.getId()) {
                                            selectedIds.remove(i);
                                            break;
                                        }
                                    }
                                }
                            }
                            // Preferences are rewritten with the whole list on each toggle, not
                            // just the changed id.
                            AppPreferences.setLearnGames(getContext(), selectedIds);
                        }
                    });

                    oRecyclerView1.setAdapter(oToggle);
                    // Layout is suppressed after the adapter is set, since the list content stays
                    // the same while it is shown.
                    oRecyclerView1.suppressLayout(true);
                    oProgress.setVisibility(View.VISIBLE);

                }
            }, 0L);
        }
    }

}
