package app.game.base;

import android.content.Context;

import com.norvotix.utils.AppUtils;

/**
 * Base of the match board: the context and the course language it works in.
 */
public class BaseBoard {

    public Context context;
    public int languageId;

    public BaseBoard(Context context) {
        this.context = context;
        this.languageId = AppUtils.getOrCreateStoredValue(context);
    }
}
