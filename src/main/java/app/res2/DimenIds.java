/*
 * Exposes dimension resource ids from this package's R class as static fields. The values are
 * resource ids, not sizes: a caller must turn them into pixels through Resources.getDimension or
 * getDimensionPixelSize, which also applies the density and any screen-size qualifiers.
 */
package app.res2;

/** Resource ids read by name; each field points at the generated R. */
public abstract class DimenIds
{
    /**
     * This is its own dimension resource, not computed in code from activity_horizontal_margin.
     * Changing one of the two does not change the other.
     */
    public static int activity_double_horizontal_margin = R.dimen.activity_double_horizontal_margin;
    public static int activity_horizontal_margin = R.dimen.activity_horizontal_margin;
    public static int bottom_bar_height = R.dimen.bottom_bar_height;
    public static int bottom_item_size = R.dimen.bottom_item_size;
    /**
     * The resting and active sizes of a bottom item are two separate resources. A view that
     * switches state has to read whichever id matches that state.
     */
    public static int bottom_item_size_active = R.dimen.bottom_item_size_active;
    public static int buttonSpacing = R.dimen.buttonSpacing;
    public static int flowItemPaddingHorizontal = R.dimen.flowItemPaddingHorizontal;
    public static int flowItemPaddingVertical = R.dimen.flowItemPaddingVertical;
    public static int flowTextSize = R.dimen.flowTextSize;
    public static int handHintTopOffset = R.dimen.handHintTopOffset;
    public static int itemSpacing = R.dimen.itemSpacing;
    public static int largeTextSize = R.dimen.largeTextSize;
    public static int lastCardMargin = R.dimen.lastCardMargin;
    public static int layoutTinyPadding = R.dimen.layoutTinyPadding;
    public static int listBottomPadding = R.dimen.listBottomPadding;
    public static int listItemPadding = R.dimen.listItemPadding;
    public static int listTopPadding = R.dimen.listTopPadding;
    public static int loadingTopMargin = R.dimen.loadingTopMargin;
    public static int notificationIconPadding = R.dimen.notificationIconPadding;
    /**
     * Each field is assignable, and any size read from it is read at the moment of use.
     * Reassigning a field therefore only affects lookups made afterwards.
     */
    public static int numberCellSize = R.dimen.numberCellSize;
    public static int pagerExtraHeight = R.dimen.pagerExtraHeight;
    public static int smallGap = R.dimen.smallGap;
    public static int smallTextSize = R.dimen.smallTextSize;
    public static int transferButtonHeight = R.dimen.transferButtonHeight;
}
