/*
 * Holds Android integer resource IDs as public static int fields of an abstract class, so callers
 * read them as IntegerRes.NAME without an instance. The first group stores literal ID numbers,
 * while the rest copy the same-named R.integer entries.
 */
package app.res2;

// Each field is named after its resource's entry index within the type.
public abstract class IntegerRes
{
	/**
	 * The literal IDs rise with the index in each name: INTEGER_12 minus INTEGER_9 is 3, matching
	 * 12 minus 9, and INTEGER_78 through INTEGER_81 are consecutive.
	 */
	public static int INTEGER_9 = 2131427337;
	public static int INTEGER_12 = 2131427340;
	public static int INTEGER_13 = 2131427341;
	public static int INTEGER_15 = 2131427343;
	public static int INTEGER_55 = 2131427383;
	public static int INTEGER_78 = 2131427406;
	public static int INTEGER_79 = 2131427407;
	public static int INTEGER_80 = 2131427408;
	public static int INTEGER_81 = 2131427409;
	public static int INTEGER_85 = 2131427413;
	/**
	 * Each field below copies its R.integer value once, at class initialization; because none is
	 * final, any code may reassign it afterwards.
	 */
	public static int animationDuration = R.integer.animationDuration;
	public static int content_animator = R.integer.content_animator;
	public static int deviceType = R.integer.deviceType;
	/**
	 * Similar pairs such as deviceType and device_type each read their own R.integer entry, so
	 * they are distinct IDs.
	 */
	public static int device_type = R.integer.device_type;
	public static int foldableSupport = R.integer.foldableSupport;
	public static int fragment_animator = R.integer.fragment_animator;
	public static int hintAnimationDelay = R.integer.hintAnimationDelay;
	public static int hintAnimationDuration = R.integer.hintAnimationDuration;
	public static int integerResId = R.integer.integerResId;
	public static int isTablet = R.integer.isTablet;
	public static int is_wide_layout = R.integer.is_wide_layout;
	public static int landscapeGridMode = R.integer.landscapeGridMode;
	public static int layoutModel = R.integer.layoutModel;
	public static int layoutType = R.integer.layoutType;
	public static int layout_mode = R.integer.layout_mode;
	public static int letterMarkWidth = R.integer.letterMarkWidth;
	public static int portraitLayout = R.integer.portraitLayout;
	public static int screenType = R.integer.screenType;
	public static int sw = R.integer.sw;
	public static int tabletFlag = R.integer.tabletFlag;
	public static int text_width_base = R.integer.text_width_base;
	public static int text_width_extra = R.integer.text_width_extra;
}
