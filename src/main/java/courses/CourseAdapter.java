/*
 * Lists every course from AppUtils.getFilteredLanguages as a row built in code, and keeps in
 * selected a copy of the course ids stored in CompletedCourses. A row tap adds or removes that id
 * in storage, reads the ids back, rebinds every row and reports the new count. The adapter never
 * edits selected itself; it only replaces it with what storage returns, so the check marks, the
 * bold titles and the reported count all follow the stored list.
 */
package courses;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import app.billing.CompletedCourses;
import app.model.LanguageItem;
import onboarding.CourseSelectFragment;

/**
 * Course list of the onboarding course step. Each row is a course (flag and title); a tap adds
 * the course to the user's courses or removes it, and the listener gets the number of courses
 * the user now has. saveSelection makes the last chosen course the current one.
 */
public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseHolder> {

    private final Context context;
    private final CourseSelectFragment.CourseChangeListener listener;
    private final CompletedCourses courses;
    private final ArrayList<LanguageItem> items = new ArrayList<>();
    /**
     * Replaced on each reload rather than edited; onBindViewHolder only tests whether a row's id
     * is in it.
     */
    private ArrayList<Integer> selected = new ArrayList<>();

    public CourseAdapter(Context context, CourseSelectFragment.CourseChangeListener listener) {
        this.context = context;
        this.listener = listener;
        this.courses = new CompletedCourses(context);
        // Called here so the rows and the stored selection are loaded before the first layout
        // pass.
        refreshCourses();
    }

    /** Reloads the course list and the user's courses. */
    public void refreshCourses() {
        items.clear();
        for (Object item : AppUtils.getFilteredLanguages(context)) {
            // Every element must be a LanguageItem; any other type makes this cast throw
            // ClassCastException.
            items.add((LanguageItem) item);
        }
        selected = courses.getCourses();
        // Redraws every row, because both the course list and the selection may have changed.
        notifyDataSetChanged();
    }

    /** Makes the last chosen course the current course. */
    public void saveSelection() {
        ArrayList<Integer> chosen = courses.getCourses();
        if (!chosen.isEmpty()) {
            // Takes the id last in the stored order: with stored ids [3, 7], course 7 is saved.
            // With no stored ids nothing is saved.
            courses.save(chosen.get(chosen.size() - 1));
        }
    }

    static class CourseHolder extends RecyclerView.ViewHolder {
        final ImageView flag;
        final TextView title;
        final CheckBox check;

        CourseHolder(LinearLayout root, ImageView flag, TextView title, CheckBox check) {
            super(root);
            this.flag = flag;
            this.title = title;
            this.check = check;
        }
    }

    @NonNull
    @Override
    public CourseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 12dp converted to pixels: at density 2.0 pad is 24 px, so the flag below is 72 px
        // square.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView flag = new ImageView(context);
        int size = pad * 3;
        root.addView(flag, new LinearLayout.LayoutParams(size, size));
        TextView title = new TextView(context);
        title.setPadding(pad, 0, pad, 0);
        // Zero width with weight 1 lets the title take all the width left between the flag and the
        // checkbox.
        root.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        CheckBox check = new CheckBox(context);
        // A non-clickable checkbox does not take the tap, so the row's listener handles it and the
        // check only changes when the row is rebound.
        check.setClickable(false);
        root.addView(check);
        return new CourseHolder(root, flag, title, check);
    }

    @Override
    public void onBindViewHolder(@NonNull CourseHolder holder, int position) {
        LanguageItem item = items.get(position);
        boolean isSelected = selected.contains(item.getId());
        holder.title.setText(item.getName());
        holder.title.setTypeface(isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.check.setChecked(isSelected);
        // The flag is found by name from the course id, so course 5 looks for "flag_5".
        holder.flag.setImageResource(AppUtils.getDrawableIdOrTransparent(context, "flag_" + item.getId()));
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            // The position is read at tap time, since rows may have moved since binding;
            // NO_POSITION means the row is being removed, so the tap is ignored.
            if (pos == RecyclerView.NO_POSITION) return;
            int courseId = items.get(pos).getId();
            if (selected.contains(courseId)) {
                courses.removeCompleted(courseId);
            } else {
                courses.addCompleted(courseId);
            }
            // Read back from storage, so the count passed to the listener is the stored count.
            selected = courses.getCourses();
            notifyDataSetChanged();
            if (listener != null) {
                listener.onCourseChanged(selected.size());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
