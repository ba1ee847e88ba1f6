/*
 * Exposes drawable resource ids as public static int fields, so callers can read them by field
 * name. Each field is copied from the generated R class when this class is first initialized, and
 * it stays assignable because it is not final.
 */
package app.res;

import com.norvotix.dutch.R;

/** Resource ids read by name; each field points at the generated R. */
public abstract class DrawableRes
{
    public static int firstItemIcon = R.drawable.first_item_icon;
    public static int item30Icon = R.drawable.item30_icon;
    public static int item5000Icon = R.drawable.item5000_icon;
    public static int item6000Icon = R.drawable.item6000_icon;
    public static int itemFifthIcon = R.drawable.item_fifth_icon;
    public static int itemFourthIcon = R.drawable.item_fourth_icon;
    public static int itemThirdIcon = R.drawable.item_third_icon;
    public static int selectedPlanBackground = R.drawable.selected_plan_background;
    public static int unselectedPlanBackground = R.drawable.unselected_plan_background;
}
