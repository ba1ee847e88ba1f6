/*
 * Shows the course list inside the level picker and keeps its edit and close buttons in step with
 * it. onViewCreated builds a CourseListAdapter2 from the language settings. Its listener scrolls
 * to a clicked course and re-checks the edit button whenever the items change. The edit button
 * toggles the adapter's delete mode. The ImageBatch callbacks either only redraw the list or
 * reload it first and then redraw.
 */
package app.ui.levelpicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;
import com.norvotix.utils.AppPreferences;

import app.ui.levels.CourseListAdapter2;

/**
 * The course list the level picker opens over itself (LevelsMainFragment.showCoursesFragment):
 * the current course with its progress and level entries, the other courses to switch to, and a
 * delete mode that removes a course's files (CourseListAdapter2). The close button removes it.
 */
public class LevelsListFragment extends Fragment implements ImageBatch {

    public RecyclerView courseList;
    public CourseListAdapter2 adapter;
    public View editButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_levels_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        courseList = view.findViewById(R.id.levelsCourseList);
        courseList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The language settings are read once, when the adapter is created; reload refreshes the
        // adapter's data afterwards.
        adapter = new CourseListAdapter2(getActivity(), AppPreferences.getLanguageSettings(getActivity()));
        adapter.setListener(new CourseListAdapter2.Listener() {
            @Override
            public void onItemClicked(int position) {
                courseList.smoothScrollToPosition(position);
            }

            @Override
            public void onItemsChanged() {
                // Deleting a course changes the item count, which decides whether the edit button
                // stays visible.
                updateEditButton();
            }
        });
        courseList.setAdapter(adapter);

        editButton = view.findViewById(R.id.levelsCoursesEdit);
        editButton.setOnClickListener(v -> {
            // The adapter keeps the delete-mode state, so one button switches it on and off.
            if (adapter.getDeleteModeValue()) adapter.hideDeleteMode();
            else adapter.showDeleteMode();
        });
        // Sets the initial visibility before any change event arrives.
        updateEditButton();
        view.findViewById(R.id.levelsCoursesClose).setOnClickListener(v -> close());
    }

    /** Deleting needs a course besides the current one. */
    public void updateEditButton() {
        // With a single course, for example, the button is GONE, because there is nothing else to
        // delete.
        editButton.setVisibility(adapter.getItemCount() > 1 ? View.VISIBLE : View.GONE);
    }

    public void close() {
        // getParentFragmentManager throws when the fragment is detached. commitAllowingStateLoss
        // also lets the removal go through after the activity has saved its state.
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onLevelsClosed() {
        // Closing the levels screen only redraws the list; it does not read the courses again.
        refresh();
    }

    @Override
    public void reloadCourses() {
        // The data is reloaded before the redraw, so notifyDataSetChanged sees the new courses.
        reload();
        refresh();
    }

    @Override
    public void reload() {
        // These callbacks can arrive before onViewCreated has created the adapter, so a null
        // adapter is ignored.
        if (adapter != null) adapter.loadData();
    }

    @Override
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // The redraw may follow a reload that changed the number of courses.
            updateEditButton();
        }
    }
}
