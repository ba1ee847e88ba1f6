package app.animation;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Animates the rows of a results list: a row moved out of the right list (mode 1) slides away to
 * the left, one out of the wrong list (mode 2) to the right.
 */
public class ResultItemAnimator extends DefaultItemAnimator {

    private final int mode;

    public ResultItemAnimator(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean animateRemove(final RecyclerView.ViewHolder holder) {
        float distance = holder.itemView.getWidth() * (mode == 1 ? -1f : 1f);
        holder.itemView.animate().translationX(distance).alpha(0f).setDuration(getRemoveDuration())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        holder.itemView.setTranslationX(0f);
                        holder.itemView.setAlpha(1f);
                        dispatchRemoveFinished(holder);
                    }
                }).start();
        return false;
    }
}
