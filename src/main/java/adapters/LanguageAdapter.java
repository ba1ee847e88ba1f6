package adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import app.storage.CoursesDatabase;

/**
 * Native-language list of the onboarding language step: every native language of the course
 * database, titled in itself, with its flag. A tap stores the language as the native language and
 * tells the callback. When no native language was stored yet, the shown default is stored at once.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageHolder> {

    public interface LanguageAdapterCallback {
        void onListReady();

        void onLanguageSelected();
    }

    private final Context context;
    private final LanguageAdapterCallback callback;
    private final ArrayList<Integer> ids = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();
    private int selectedId;

    public LanguageAdapter(Context context, LanguageAdapterCallback callback, boolean nativeLanguageMissing) {
        this.context = context;
        this.callback = callback;
        this.selectedId = AppPreferences.getNativeLanguageCodeForDb(context);
        if (nativeLanguageMissing) {
            AppPreferences.setNativeLanguageCode(context, selectedId);
        }
        Cursor c = CoursesDatabase.getInstance(context).rawQuery("Select LanguageID, (Select LanguageTitle from LanguageTranslations "
                + "where LanguageIDFrom = LanguageDescriptors.LanguageID and LanguageIDTo = LanguageDescriptors.LanguageID) "
                + "from LanguageDescriptors where AppID = 4 and DescriptorID = 2 order by ParamID1");
        if (c != null) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
                titles.add(c.getString(1));
            }
            c.close();
        }
    }

    /** Row of the stored native language, or -1 when it is not in the list. */
    public int getSelectedIndex() {
        return ids.indexOf(selectedId);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (callback != null) {
            callback.onListReady();
        }
    }

    static class LanguageHolder extends RecyclerView.ViewHolder {
        final ImageView flag;
        final TextView title;

        LanguageHolder(LinearLayout root, ImageView flag, TextView title) {
            super(root);
            this.flag = flag;
            this.title = title;
        }
    }

    @NonNull
    @Override
    public LanguageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView flag = new ImageView(context);
        root.addView(flag, new LinearLayout.LayoutParams(pad * 3, pad * 3));
        TextView title = new TextView(context);
        title.setPadding(pad, 0, pad, 0);
        root.addView(title);
        return new LanguageHolder(root, flag, title);
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageHolder holder, int position) {
        boolean isSelected = ids.get(position) == selectedId;
        holder.title.setText(titles.get(position));
        holder.title.setTypeface(isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.itemView.setSelected(isSelected);
        holder.flag.setImageResource(AppUtils.getDrawableIdOrTransparent(context, "flag_" + ids.get(position)));
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            selectedId = ids.get(pos);
            AppPreferences.setNativeLanguageCode(context, selectedId);
            notifyDataSetChanged();
            if (callback != null) {
                callback.onLanguageSelected();
            }
        });
    }

    @Override
    public int getItemCount() {
        return ids.size();
    }
}
