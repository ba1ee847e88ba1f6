/*
 * Holds a second set of animation ids from this package's R class, as static fields named after
 * the resources. Some of these names overlap AnimIds and point at the same R.anim entries, such as
 * enter, exit, enterAnimation and fragment_enter. Reading either class gives the same id until a
 * field is reassigned.
 */
package app.res2;

/** Resource ids read by name; each field points at the generated R. */
public abstract class AnimRes
{
    public static int C = R.anim.c;
    public static int activityEnter = R.anim.activity_enter;
    public static int activityEnterRtl = R.anim.activity_enter_rtl;
    public static int activityExit = R.anim.activity_exit;
    public static int activityExitRtl = R.anim.activity_exit_rtl;
    /**
     * The back and game transitions each come as a plain and an _rtl resource. Nothing here
     * chooses between them, so a caller must test the layout direction itself.
     */
    public static int back_enter = R.anim.back_enter;
    public static int back_enter_rtl = R.anim.back_enter_rtl;
    public static int back_exit = R.anim.back_exit;
    public static int back_exit_rtl = R.anim.back_exit_rtl;
    public static int closeEnter = R.anim.close_enter;
    public static int closeExit = R.anim.close_exit;
    public static int enter = R.anim.enter;
    public static int enterAnim = R.anim.enter_anim;
    public static int enterAnimation = R.anim.enter_animation;
    public static int enterReversed = R.anim.enter_reversed;
    public static int enterRtl = R.anim.enter_rtl;
    public static int exit = R.anim.exit;
    public static int exitAnim = R.anim.exit_anim;
    public static int exitAnimation = R.anim.exit_animation;
    public static int exitReversed = R.anim.exit_reversed;
    public static int exitRtl = R.anim.exit_rtl;
    /**
     * fragmentEnter and fragment_enter are the same id. fragment_exit has no camel-case twin in
     * this class, though AnimIds has one.
     */
    public static int fragmentEnter = R.anim.fragment_enter;
    public static int fragment_enter = R.anim.fragment_enter;
    public static int fragment_exit = R.anim.fragment_exit;
    public static int game_enter = R.anim.game_enter;
    public static int game_enter_rtl = R.anim.game_enter_rtl;
    public static int game_exit = R.anim.game_exit;
    public static int game_exit_rtl = R.anim.game_exit_rtl;
    public static int options_enter = R.anim.options_enter;
    public static int options_exit = R.anim.options_exit;
    public static int y = R.anim.y;
}
