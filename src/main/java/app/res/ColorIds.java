package app.res;

import com.norvotix.dutch.R;

/** Resource ids read by name; each field points at the generated R. */
public abstract class ColorIds
{
    public static int cardBackground = R.color.cardBackground;
    public static int textColor = R.color.textColor;
}
