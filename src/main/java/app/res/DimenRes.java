package app.res;

import com.norvotix.dutch.R;

/** Resource ids read by name; each field points at the generated R. */
public abstract class DimenRes
{
    public static int cardMargin = R.dimen.cardMargin;
    public static int optionMarginEnd = R.dimen.optionMarginEnd;
    public static int paywallPriceTextSize = R.dimen.paywallPriceTextSize;
    public static int picker_text_size = R.dimen.picker_text_size;
    public static int picker_text_size_alt = R.dimen.picker_text_size_alt;
}
