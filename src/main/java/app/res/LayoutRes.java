package app.res;

import com.norvotix.dutch.R;

/** Resource ids read by name; each field points at the generated R. */
public abstract class LayoutRes
{
    public static int planItemFeatured = R.layout.plan_item_featured;
    public static int planItemStandard = R.layout.plan_item_standard;
    public static int planItemTrial = R.layout.plan_item_trial;
}
