package app.tutorial;

import android.content.Context;
import android.widget.RelativeLayout;

/** Full-screen layer of the tutorial overlay: holds the drawing surface, the finger icon and the hint views. */
public class OverlayLayout extends RelativeLayout {

    public OverlayLayout(Context context) {
        super(context);
    }
}
