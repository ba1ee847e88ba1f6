package app.res2;

/** Resource ids read by name; each field points at the generated R. */
public abstract class AnimationIds
{
    public static int slideInLeftAnimation = R.anim.slide_in_left_animation;
    public static int slideInRightAnimation = R.anim.slide_in_right_animation;
    public static int slideOutLeftAnimation = R.anim.slide_out_left_animation;
    public static int slideOutRightAnimation = R.anim.slide_out_right_animation;
}
