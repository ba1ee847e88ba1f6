package app.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.dutch.R;

/**
 * A reported exercise row of app.adapters2.ExerciseAdapter: the text row (primary and secondary
 * text), the image row (image and its missing-image view) or the audio row (rootView plays the
 * sound), each with an optional caption (the suggested value) and extra text (the comment). Views a
 * layout lacks stay null.
 */
public class ExerciseViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final TextView primaryText, secondaryText;
    public final ImageView imageView;
    public final View errorView;
    public final View captionLayout, extraLayout;
    public final TextView captionText, extraText;

    public ExerciseViewHolder(View itemView) {
        super(itemView);
        rootView = itemView.findViewById(R.id.exerciseRoot);
        primaryText = itemView.findViewById(R.id.exercisePrimaryText);
        secondaryText = itemView.findViewById(R.id.exerciseSecondaryText);
        imageView = itemView.findViewById(R.id.exerciseImage);
        errorView = itemView.findViewById(R.id.exerciseImageError);
        captionLayout = itemView.findViewById(R.id.exerciseCaptionLayout);
        captionText = itemView.findViewById(R.id.exerciseCaptionText);
        extraLayout = itemView.findViewById(R.id.exerciseExtraLayout);
        extraText = itemView.findViewById(R.id.exerciseExtraText);
    }
}
