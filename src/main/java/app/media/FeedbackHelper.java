package app.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.res2.DrawableIds;

/**
 * Short tap feedback of the letter chips: a mark drawn over the touched chip inside the feedback
 * layout, which grows and fades out. Kind 1 is the plain press, 2 a right letter, 3 a wrong one.
 */
public class FeedbackHelper {

    public final Context context;
    public final ViewGroup layout;

    public FeedbackHelper(Context context, ViewGroup layout) {
        this.context = context;
        this.layout = layout;
    }

    public void showFeedback(View anchor, int action, int kind) {
        if (layout == null || anchor == null || context == null) return;

        int[] anchorPos = new int[2];
        int[] layoutPos = new int[2];
        anchor.getLocationInWindow(anchorPos);
        layout.getLocationInWindow(layoutPos);

        final ImageView mark = new ImageView(context);
        mark.setImageResource(kind == 2 ? DrawableIds.answerCorrect : (kind == 3 ? DrawableIds.answerWrong : DrawableIds.answerDefault));
        mark.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.max(anchor.getWidth(), 1), Math.max(anchor.getHeight(), 1));
        params.leftMargin = anchorPos[0] - layoutPos[0];
        params.topMargin = anchorPos[1] - layoutPos[1];
        mark.setAlpha(action == 0 ? 0.4f : 0.8f);
        layout.addView(mark, params);

        mark.animate().scaleX(1.3f).scaleY(1.3f).alpha(0f).setDuration(kind == 1 ? 200 : 400)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        layout.removeView(mark);
                    }
                }).start();
    }
}
