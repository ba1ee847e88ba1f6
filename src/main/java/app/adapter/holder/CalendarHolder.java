/*
 * The streak row's views are looked up once per inflated row from the app.res2 resource ids. The
 * binder then fills them in directly through the public final fields.
 */
package app.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.widgets.textview.TextViewCustom;

import app.res2.R;

/** Streak row: the week list, its loader, the no-activity panel and the streak counters. */
public class CalendarHolder extends RecyclerView.ViewHolder {

    /**
     * A nested list; it shows nothing until the binder gives it an adapter and a layout manager.
     */
    public final RecyclerView weekList;
    public final View panel;
    public final View clickArea;
    public final LottieAnimationView lottieView;
    public final TextViewCustom hintText;
    public final TextView countText;
    public final TextView labelText;
    public final View background;
    public final View emptyView;

    public CalendarHolder(View itemView) {
        super(itemView);
        weekList = itemView.findViewById(R.id.calendarWeekList);
        panel = itemView.findViewById(R.id.calendarPanel);
        clickArea = itemView.findViewById(R.id.calendarClickArea);
        lottieView = itemView.findViewById(R.id.calendarLottie);
        hintText = itemView.findViewById(R.id.calendarHintText);
        countText = itemView.findViewById(R.id.calendarCountText);
        labelText = itemView.findViewById(R.id.calendarLabelText);
        background = itemView.findViewById(R.id.calendarBackground);
        emptyView = itemView.findViewById(R.id.calendarEmptyView);
    }
}
