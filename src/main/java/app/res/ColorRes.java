package app.res;

import com.norvotix.dutch.R;

/** Resource ids read by name; each field points at the generated R. */
public abstract class ColorRes
{
    public static int colorHighlight = R.color.colorHighlight;
    public static int colorSelectedBg = R.color.colorSelectedBg;
    public static int colorSelectedCard = R.color.colorSelectedCard;
    public static int colorUnselectedBg = R.color.colorUnselectedBg;
    public static int colorUnselectedCard = R.color.colorUnselectedCard;
}
