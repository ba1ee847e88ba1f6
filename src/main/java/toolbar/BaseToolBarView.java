package toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of tabs that remembers which tab is selected.
 */
public class BaseToolBarView extends LinearLayout {

    private int currentItem;

    public BaseToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
    }
}
