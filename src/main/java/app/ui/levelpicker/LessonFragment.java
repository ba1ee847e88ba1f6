/*
 * Builds one page of the level picker from the local course databases. onViewCreated reads the
 * course id and content type from the arguments, or falls back to defaults when there are none.
 * loadSections then turns the grouped Category rows into LessonInfo sections, and levelTitle names
 * each level in the interface language. Both are handed, with the course's subscription state, to
 * SectionListAdapter. onResume reads that state again and redraws the list.
 */
package app.ui.levelpicker;

import android.database.Cursor;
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
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import app.billing.SubscriptionManager;
import app.storage.Database;
import app.storage.PhrasesDatabase;
import app.storage.WordsDatabase;
import app.ui.levels.SectionListAdapter;
import lessons.LessonInfo;

/**
 * One page of the level picker: the levels of a course for one content type (2 words, 3 phrases),
 * in sections by lesson group (GroupID of the Category table), each level with its state
 * (SectionListAdapter and LevelAdapter). The course's default-selected levels are the marked ones.
 */
public class LessonFragment extends Fragment {

    public Integer courseId;
    public int type;
    public RecyclerView sectionList;
    public SectionListAdapter adapter;

    /**
     * The argument keys must match the ones onViewCreated reads back; a fragment made without this
     * factory takes the defaults there.
     */
    public static LessonFragment newInstance(Integer courseId, int type) {
        LessonFragment fragment = new LessonFragment();
        Bundle args = new Bundle();
        args.putInt("courseId", courseId);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_level_sections, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the stored course id is used and the type falls back to 2, the words
        // page.
        courseId = args != null ? args.getInt("courseId") : AppUtils.getOrCreateStoredValue(getActivity());
        type = args != null ? args.getInt("type", 2) : 2;

        // Read once for the adapter's construction; onResume refreshes it on the same adapter
        // instead of building a new one.
        boolean isPremium = SubscriptionManager.getInstance(getActivity()).isCurrentStatusActive(courseId);
        sectionList = view.findViewById(R.id.levelSectionList);
        sectionList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // loadSections and the per-level title queries run synchronously here, before the list is
        // first shown.
        adapter = new SectionListAdapter(getActivity(), courseId, loadSections(), type, isPremium);
        sectionList.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Downloads and a purchase made meanwhile change the level states.
        if (adapter != null) {
            adapter.setEnabled2(SubscriptionManager.getInstance(getActivity()).isCurrentStatusActive(courseId));
            adapter.notifyDataSetChanged();
        }
    }

    /** The lesson groups of the course with their levels, in group and level order. */
    public ArrayList<LessonInfo> loadSections() {
        ArrayList<LessonInfo> sections = new ArrayList<>();
        // Type 3 reads the phrases database; every other type reads the words database.
        Database db = type == 3 ? PhrasesDatabase.getInstance(getActivity()) : WordsDatabase.getInstance(getActivity());
        // Grouping collapses duplicate Category rows into one level, marked default if any of its
        // rows has DefaultSelected 1. The ordering keeps each group's rows together, which the
        // section break below depends on.
        Cursor cursor = db.getReadableDatabase().rawQuery(
                "Select GroupID, LevelID, max(DefaultSelected) from Category where LanguageID = ? group by GroupID, LevelID order by GroupID, LevelID",
                new String[]{String.valueOf(courseId)});
        if (cursor != null) {
            LessonInfo section = null;
            while (cursor.moveToNext()) {
                int groupId = cursor.getInt(0);
                // A new section starts whenever the group id changes from the previous row. For
                // example, rows (1,1), (1,2), (2,5) give section 1 with levels 1 and 2, then
                // section 2 with level 5.
                if (section == null || section.getId() != groupId) {
                    section = new LessonInfo(groupId);
                    sections.add(section);
                }
                int levelId = cursor.getInt(1);
                // Only a value of exactly 1 marks the level as selected by default. Each level
                // costs one extra title query.
                section.getLevels().add(new LessonInfo.LevelItem(levelId, levelTitle(db, levelId), cursor.getInt(2) == 1));
            }
            cursor.close();
        }
        return sections;
    }

    /** The level's name in the interface language (LevelTranslations). */
    public String levelTitle(Database db, int levelId) {
        // When no translation row exists, the level id itself is the title; for example, level 7
        // shows as "7".
        String title = String.valueOf(levelId);
        Cursor cursor = db.getReadableDatabase().rawQuery(
                "Select LanguageTranslation from LevelTranslations where LevelID = ? and LanguageID = ?",
                new String[]{String.valueOf(levelId), String.valueOf(AppUtils.getLanguageId(getActivity()))});
        if (cursor != null) {
            // Only the first matching translation row is used.
            if (cursor.moveToFirst()) title = cursor.getString(0);
            cursor.close();
        }
        return title;
    }
}
