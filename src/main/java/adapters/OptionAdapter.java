package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;
import com.norvotix.widgets.linearLayout.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import app.model.GameItem;

/**
 * The picture options of the listen-and-choose game, each itemWidth x itemHeight. A tap reports
 * the option's picture, its text view (the word is written there once answered) and position.
 */
public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionHolder> {

    public interface OnOptionClickListener {
        void onOptionClick(ImageViewer viewer, TextViewCustom customTextView, int position);
    }

    public static class OptionHolder extends RecyclerView.ViewHolder {
        public final ImageViewer viewer;
        public final TextViewCustom text;

        public OptionHolder(View itemView) {
            super(itemView);
            viewer = itemView.findViewById(R.id.imagePlayer);
            text = itemView.findViewById(R.id.wordOption);
        }
    }

    public final Context context;
    public final int gameType;
    public final ArrayList<GameItem> items;
    public final int wordId;
    public final int courseId;
    public final int lessonType;
    public final int itemWidth;
    public final int itemHeight;
    public OnOptionClickListener listener;

    public OptionAdapter(Context context, int gameType, ArrayList<GameItem> items, int wordId, int courseId, int lessonType, int itemWidth, int itemHeight) {
        this.context = context;
        this.gameType = gameType;
        this.items = items;
        this.wordId = wordId;
        this.courseId = courseId;
        this.lessonType = lessonType;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    public void setOnOptionClickListener(OnOptionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_quiz_option, parent, false);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = itemWidth;
        params.height = itemHeight;
        view.setLayoutParams(params);
        return new OptionHolder(view);
    }

    @Override
    public void onBindViewHolder(final OptionHolder holder, int position) {
        GameItem item = items.get(position);
        holder.viewer.setTag("option_" + item.getWordId());
        holder.viewer.showImage(false, courseId, lessonType, item.getMediaData());
        holder.text.setText("");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getBindingAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onOptionClick(holder.viewer, holder.text, pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
