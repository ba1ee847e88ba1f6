package app.res;

import com.norvotix.dutch.R;

/** Resource ids read by name; each field points at the generated R. */
public abstract class StringRes
{
    /**
     * Each of these is an R.string id, so month_singular and month_plural are two separate strings
     * rather than one plurals resource. The family_ and subscription_ ids come as current and
     * default pairs. Like every field here, they are plain ints resolved through Resources or
     * Context.getString, not text.
     */
    public static int family_current = R.string.family_current;
    public static int family_default = R.string.family_default;
    public static int firstItemLabel = R.string.firstItemLabel;
    public static int item30 = R.string.item30;
    public static int item5000 = R.string.item5000;
    public static int item6000 = R.string.item6000;
    public static int itemFifth = R.string.itemFifth;
    public static int itemFourth = R.string.itemFourth;
    public static int itemThird = R.string.itemThird;
    public static int month_plural = R.string.month_plural;
    public static int month_singular = R.string.month_singular;
    public static int months_label = R.string.months_label;
    public static int price_format = R.string.price_format;
    public static int savings_format = R.string.savings_format;
    public static int savings_trial_text = R.string.savings_trial_text;
    public static int subscription_current = R.string.subscription_current;
    public static int subscription_default = R.string.subscription_default;
    public static int trial_label = R.string.trial_label;
}
