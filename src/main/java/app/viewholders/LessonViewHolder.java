package app.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.dutch.R;

/**
 * A report list row of app.adapters2.LessonAdapter (type, reported text, status icon and label), or
 * its loading row (the animation). Views a layout lacks stay null.
 */
public class LessonViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final TextView titleView, subtitleView, statusView;
    public final ImageView iconView;
    public final LottieAnimationView animationView;

    public LessonViewHolder(View itemView) {
        super(itemView);
        rootView = itemView.findViewById(R.id.reportRowRoot);
        titleView = itemView.findViewById(R.id.reportRowTitle);
        subtitleView = itemView.findViewById(R.id.reportRowSubtitle);
        statusView = itemView.findViewById(R.id.reportRowStatus);
        iconView = itemView.findViewById(R.id.reportRowIcon);
        animationView = itemView.findViewById(R.id.reportRowLoading);
    }
}
